/*
 * Renders the same timer rows on top of BaseQuickAdapter, which keeps the item list and calls
 * convert for each row with a BaseViewHolder that finds views by id. The device lookup,
 * zero-padded time and grey-for-inactive styling work as in NewTimerAdapter. The switch, delete
 * and body handlers report to OnItemListener, the callback interface declared here that
 * NewTimerAdapter also uses. Unlike NewTimerAdapter, convert copies the device name into the
 * timer, and the switch forwards every change.
 */
package com.gartalin.smartcur.timer;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Timer;
import com.gartalin.smartcur.weight.SwitchButton;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.List;

public class TimerAdapter extends BaseQuickAdapter<Timer, BaseViewHolder> {
    /**
     * Set in the constructor and by refresh; rows are drawn from the list held by
     * BaseQuickAdapter.
     */
    private List<Timer> allData = new ArrayList<>();

    private OnItemListener onItemListener;

    public TimerAdapter(int layoutResId, @Nullable List<Timer> datas) {
        super(layoutResId, datas);
        this.allData = datas;
    }

    @Override
    protected void convert(BaseViewHolder helper, Timer timer) {
        if (timer == null)
            return;

        int hour = timer.hour;
        int min = timer.min;
        Device device = SQLite.select().from(Device.class).where(Device_Table.user_email.eq(GlobalCache.getInstance().getUserName()))
                .and(Device_Table.device_mac.eq(timer.mac)).querySingle();
        // With no device for this user and mac, the texts are emptied and the switch and body
        // listeners are removed, so a reused row cannot act on an earlier timer.
        if (device == null) {
            helper.setText(R.id.room_name_tx, "");
            helper.setText(R.id.time_text, "");
            ((SwitchButton) helper.getView(R.id.recycler_item_sb)).setOnCheckedChangeListener(null);
            helper.getView(R.id.content_layout).setOnClickListener(null);
            return;
        }

        String hourString = String.valueOf(hour);
        if (hour < 10)
            hourString = "0" + hour;

        String minString = String.valueOf(min);
        if (min < 10)
            minString = "0" + min;

        TextView roomNameTx = helper.getView(R.id.room_name_tx);
        TextView timeText = helper.getView(R.id.time_text);
        SwitchButton recyclerItemSb = helper.getView(R.id.recycler_item_sb);

        roomNameTx.setText(String.format(roomNameTx.getContext().getString(R.string.timerlocation), device.name, timer.rate) + "%");
        // Stores the device name on the Timer, so the object later passed to enable carries it.
        timer.name = device.name;
        // Cleared first so the setChecked below cannot reach a listener from an earlier bind of
        // this reused row.
        recyclerItemSb.setOnCheckedChangeListener(null);
        if (timer.status == 0) {
            //未激活
            timeText.setTextColor(Color.GRAY);
            recyclerItemSb.setChecked(false);
        } else {
            timeText.setTextColor(Color.BLACK);
            recyclerItemSb.setChecked(true);
        }

        // Sets status from the switch (on gives 1, off gives 0) and calls enable on every change,
        // with no comparison to the previous status.
        recyclerItemSb.setOnCheckedChangeListener((view, isChecked) -> {
            if (onItemListener != null) {
                timer.status = isChecked ? 1 : 0;
                onItemListener.enable(timer, recyclerItemSb, helper.getAdapterPosition(), timeText);
            }
        });
        timeText.setText(hourString + ":" + minString);
        Log.e("convert", "convert: " + timer.status + "~~~~" + timer.hour + "~~~~" + timer.min);
        helper.getView(R.id.del_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemListener != null) {
                    // Passes the position at the time of the click, which stays correct after
                    // earlier rows are removed.
                    onItemListener.remove(helper.getAdapterPosition());
                }
            }
        });
        helper.getView(R.id.content_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemListener != null) {
                    // Passes the timer's set_id rather than a position.
                    onItemListener.edit(timer.set_id);
                }
            }
        });
    }

    private void refresh(List<Timer> data) {
        allData = data;
    }

    public void setOnItemListener(OnItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }

    /**
     * enable gets the timer with its status already updated, plus the switch and time view of its
     * row; remove gets an adapter position; edit gets a set_id.
     */
    interface OnItemListener {
        void enable(Timer timer, SwitchButton recyclerItemSb, int position, TextView textView);

        void remove(int position);

        void edit(String id);
    }

}
