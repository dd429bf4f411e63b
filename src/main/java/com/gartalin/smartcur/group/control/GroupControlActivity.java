/*
 * Every button and the seek bar build a command with DataCommon and pass it to send, which only
 * posts it on the RxBus. Nothing here opens a BLE link or waits for a reply. The layout, the
 * position encoding and sending are protected methods, so a subclass such as the vertical-blind
 * screen can swap the first two and still reuse this flow. setId is used only to open the settings
 * screen.
 */
package com.gartalin.smartcur.group.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.utils.RxBus;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.valroLio.ControlEvent;

/**
 * Controls every curtain of a group of type 2 (the members GlobalCache.getSubGroup() holds): up,
 * down, pause and a position. Each command is posted as ControlEvent(bytes, 1), which
 * ControlManager sends to the whole group list.
 */
public class GroupControlActivity extends RxAppCompatActivity {

    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.nametx)
    TextView nametx;
    @BindView(R.id.setting)
    ImageView setting;
    @BindView(R.id.prgTx)
    TextView prgTx;
    @BindView(R.id.seekbar)
    SeekBar seekBar;
    @BindView(R.id.up)
    Button up;
    @BindView(R.id.pause)
    Button pause;
    @BindView(R.id.down)
    Button down;

    private String setId;

    public static void start(Context context, String name, String setId) {
        Intent starter = new Intent(context, GroupControlActivity.class);
        starter.putExtra("name", name);
        starter.putExtra("setId", setId);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutId is called before ButterKnife.bind, so a subclass layout must still hold
        // every view bound here, or binding fails.
        setContentView(getLayoutId());
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        setId = getIntent().getStringExtra("setId");
        nametx.setText(getIntent().getStringExtra("name"));
        // Shows the starting value once; after that, the listener keeps the label in step while
        // the bar is dragged.
        prgTx.setText(seekBar.getProgress() + "%");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prgTx.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends only when the finger is lifted. Dragging from 10 to 60 therefore sends one
                // position command for 60, not one per step.
                send(getPositionData(seekBar.getProgress()));
            }
        });
    }

    @OnClick({R.id.quite, R.id.setting, R.id.up, R.id.pause, R.id.down})
    public void onClick(View view) {
        // quite and any unknown id both close the screen through the default branch.
        switch (view.getId()) {
            case R.id.up:
                send(DataCommon.getUpData());
                break;
            case R.id.pause:
                send(DataCommon.getPauseData());
                break;
            case R.id.down:
                send(DataCommon.getDownData());
                break;
            case R.id.setting:
                // Passes only setId; the settings screen loads the group and its members itself.
                GroupControlSettingActivity.start(this, setId);
                break;
            case R.id.quite:
            default:
                finish();
                break;
        }
    }

    protected int getLayoutId() {
        return R.layout.activity_group_control;
    }

    protected byte[] getPositionData(int position) {
        return DataCommon.getMorePosData(position);
    }

    protected void send(byte[] data) {
        // Every command from this screen and from its subclasses leaves through here, so a change
        // to the event or its second argument affects all of them.
        RxBus.getInstance().post(new ControlEvent(data, 1));
    }
}
