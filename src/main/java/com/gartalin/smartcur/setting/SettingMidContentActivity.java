/*
 * Limit-setting screen that reuses the down-content layout to jog the motor with up, down and
 * pause, each posted on RxBus as a ControlEvent, with no background polling. The setting button
 * posts the middle-position command and opens SettingActivity; quit just closes the screen.
 */
package com.gartalin.smartcur.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.utils.RxBus;
import com.valroLio.ControlEvent;

public class SettingMidContentActivity extends AppCompatActivity {


    @BindView(R.id.setting)
    TextView setting;
    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.pause)
    ImageView pause;
    @BindView(R.id.up)
    ImageView up;
    @BindView(R.id.down)
    ImageView down;
    @BindView(R.id.deviceNameTx)
    TextView deviceNameTx;
    private int type;
    boolean isSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_downcontent);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        type = getIntent().getIntExtra("type", 0);
        initView();
    }

    private void initView() {

    }

    /**
     * Packs type into the Intent extra that onCreate reads back, defaulting to 0.
     */
    public static void start(Context context, int type) {
        Intent starter = new Intent(context, SettingMidContentActivity.class);
        starter.putExtra("type", type);
        context.startActivity(starter);
    }

    @OnClick({R.id.setting, R.id.quite, R.id.pause, R.id.up, R.id.down})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting:
                // The mid command is posted straight away, then SettingActivity opens; there is no
                // delay here.
                RxBus.getInstance().post(new ControlEvent(DataCommon.getMidData()));
                SettingActivity.start(SettingMidContentActivity.this, getString(R.string.setting));
                break;
            case R.id.quite:
                finish();
                break;
            case R.id.pause:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getPauseData()));
                break;
            case R.id.up:
                // Records that the motor has been jogged at least once; the same happens for down.
                isSetting = true;
                RxBus.getInstance().post(new ControlEvent(DataCommon.getUpData()));
                break;
            case R.id.down:
                isSetting = true;
                RxBus.getInstance().post(new ControlEvent(DataCommon.getDownData()));
                break;
        }
    }
}
