/*
 * First step of gateway setup: the next button works only while a confirmation box is ticked, and
 * moving on opens Step2Activity and closes this screen.
 */
package com.gartalin.smartcur.gateway.add;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.utils.WifiTools;

public class Step1Activity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    @BindView(R.id.checkbox)
    CheckBox checkbox;
    @BindView(R.id.next_btn)
    Button nextBtn;

    WifiTools wifiTools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step1);
        ButterKnife.bind(this);
        checkbox.setOnCheckedChangeListener(this);
        // Starts a Wi‑Fi scan through WifiTools as soon as the screen is created.
        wifiTools = new WifiTools(this);
        wifiTools.startScan();
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, Step1Activity.class);
        context.startActivity(starter);
    }


    @OnClick({R.id.back_btn, R.id.next_btn})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            // Calling finish after start removes this screen from the back stack, so pressing back
            // in the next step does not return here.
            case R.id.next_btn:
                Step2Activity.start(this);
                finish();
                break;
        }
    }

    /**
     * Keeps the next button enabled exactly while the box is ticked; its starting state comes from
     * the layout.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        nextBtn.setEnabled(isChecked);
    }

}
