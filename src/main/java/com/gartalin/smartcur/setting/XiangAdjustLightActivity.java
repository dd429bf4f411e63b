/*
 * Lets the user move a device to a position with a vertical seek bar or step buttons, and send
 * rate-up, rate-down and pause commands. Every command is built by DataCommon, wrapped in a
 * ControlEvent and posted on the RxBus singleton, so this screen only produces events and never
 * talks to the device itself. The field pos mirrors the seek bar: dragging updates it through
 * onProgressChanged, and the add and sub buttons step it and move the bar. A position is sent when
 * a drag ends or after each accepted step.
 */
package com.gartalin.smartcur.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.utils.RxBus;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.valroLio.ControlEvent;

public class XiangAdjustLightActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.deviceNameTx)
    TextView deviceNameTx;
    @BindView(R.id.add)
    ImageView add;
    @BindView(R.id.curPos)
    VerticalSeekBar curPos;
    @BindView(R.id.cur_rate_tx)
    TextView curRateTx;
    @BindView(R.id.sub)
    ImageView sub;
    @BindView(R.id.add_rate)
    ImageView addRate;
    @BindView(R.id.pause)
    ImageView pause;
    @BindView(R.id.sub_rate)
    ImageView subRate;

    /**
     * Shared by add and sub, so one 800 ms window throttles both; it starts at 0, so the first
     * press always passes.
     */
    long lastTime;
    /**
     * Kept in step with the seek bar's progress; the step buttons hold it within 0 to 100.
     */
    int pos;
    public static void start(Context context) {
        Intent starter = new Intent(context, XiangAdjustLightActivity.class);
        context.startActivity(starter);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiang_adjust_light);
        ButterKnife.bind(this);
        // Registered after binding, because curPos is null until ButterKnife.bind has run.
        curPos.setOnSeekBarChangeListener(this);
    }

    @OnClick({R.id.add_rate, R.id.add, R.id.sub_rate, R.id.sub,R.id.pause,R.id.quite})
    public void onClick(View view) {
      switch (view.getId()){
          case R.id.add_rate:
              // Rate commands are not throttled, unlike the single-step buttons.
              RxBus.getInstance().post(new com.valroLio.ControlEvent( com.gartalin.mesh.DataCommon.getXiangLongUpContextData()));
              break;
          case R.id.add:
              // step buttons are throttled to one command per 800 ms
              if(System.currentTimeMillis()-lastTime>=800){
                  lastTime=System.currentTimeMillis();
                  // At pos 99 a press moves to 100 and sends 100; at 100 the press is ignored but
                  // still consumes the throttle window.
                  if(pos<100){
                      ++pos;
                      // setProgress also fires onProgressChanged, which rewrites pos and refreshes
                      // the percentage label.
                      curPos.setProgress(pos);
                      RxBus.getInstance().post(new com.valroLio.ControlEvent( com.gartalin.mesh.DataCommon.getMorePosData(pos)));
                  }
              }
              break;
          case R.id.sub_rate:
              RxBus.getInstance().post(new com.valroLio.ControlEvent( com.gartalin.mesh.DataCommon.getXiangLongDomnContextData()));
              break;
          case R.id.sub:
              if(System.currentTimeMillis()-lastTime>=800){
                  lastTime=System.currentTimeMillis();
                  if(pos>0){
                      --pos;
                      curPos.setProgress(pos);
                      RxBus.getInstance().post(new com.valroLio.ControlEvent( com.gartalin.mesh.DataCommon.getMorePosData(pos)));
                  }
              }
              break;
          case R.id.pause:
              RxBus.getInstance().post(new com.valroLio.ControlEvent(com.gartalin.mesh.DataCommon.getPauseData()));
              break;
          case R.id.quite:
              finish();
              break;
      }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Runs for both user drags and setProgress calls, e.g. progress 42 shows "42%".
        pos=i;
        curRateTx.setText(i+"%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // This local pos shadows the field, which keeps the value set by onProgressChanged.
        int pos=seekBar.getProgress();
        // A drag is held within 1 to 99: ending at 100 sends 99 and ending at 0 sends 1, while the
        // step buttons can still send 0 or 100.
        if(pos==100){
            pos=99;
        }
        if(pos==0){
            pos=1;
        }
        RxBus.getInstance().post(new com.valroLio.ControlEvent( com.gartalin.mesh.DataCommon.getMorePosData(pos)));
    }
}
