package com.gartalin.smartcur.group.control;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.OnClick;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;

/**
 * Controls every curtain of a group of type 3, vertical blinds, as GroupControlActivity does, with
 * the vertical position command and two buttons that turn the slats.
 */
public class VerticalGroupControlActivity extends GroupControlActivity {

    @BindView(R.id.shun)
    Button shun;
    @BindView(R.id.ni)
    Button ni;

    public static void start(Context context, String name, String setId) {
        Intent starter = new Intent(context, VerticalGroupControlActivity.class);
        starter.putExtra("name", name);
        starter.putExtra("setId", setId);
        context.startActivity(starter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vertical_group_control;
    }

    @Override
    protected byte[] getPositionData(int position) {
        return DataCommon.getMorePosVerticalData(position);
    }

    @OnClick({R.id.shun, R.id.ni})
    public void onSlatsClick(View view) {
        send(view.getId() == R.id.shun ? DataCommon.getVerticalShun() : DataCommon.getVerticalNi());
    }
}
