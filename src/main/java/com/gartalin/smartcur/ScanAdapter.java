/*
 * Binds each Device to a list row: name, MAC, and click listeners for the row, edit and delete
 * views. A one-shot cur flag colours the next bound row's name green, while other rows get their
 * original text colours back.
 */
package com.gartalin.smartcur;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.gartalin.smartcur.model.Device;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class ScanAdapter extends BaseQuickAdapter<Device, BaseViewHolder> {
    private boolean cur;
    public ScanAdapter(int layoutResId, @Nullable List<Device> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Device item) {
        TextView nameTx = helper.getView(R.id.deviceNameTx);
        // The view's original text colours are stored in its tag on first bind, so a recycled row
        // that was highlighted can be restored later.
        if (nameTx.getTag(R.id.deviceNameTx) == null) {
            nameTx.setTag(R.id.deviceNameTx, nameTx.getTextColors());
        }
        // setCur(true) affects only the next convert call: that row turns green and the flag
        // resets, so every later row is restored.
        if (cur) {
            helper.setTextColor(R.id.deviceNameTx, Color.parseColor("#31c27c"));
            cur = false;
        } else {
            nameTx.setTextColor((ColorStateList) nameTx.getTag(R.id.deviceNameTx));
        }
        helper.setText(R.id.deviceNameTx, item.name)
                .addOnClickListener(R.id.rl)
                .addOnClickListener(R.id.deviceEdit)
                .addOnClickListener(R.id.deviceDel);
        helper.setText(R.id.macTx, item.device_mac);
    }


    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    public void setCur(boolean cur) {
        this.cur = cur;
    }

}
