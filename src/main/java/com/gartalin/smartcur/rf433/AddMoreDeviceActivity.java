/*
 * Shows a menu of add options and sends each tapped row to the matching screen, or closes itself.
 * onCreate registers the activity with APP, inflates the layout and then binds the views, and a
 * single click handler switches on the tapped view's id to pick the target.
 */
package com.gartalin.smartcur.rf433;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.device.add.AddDeviceActivity;
import com.gartalin.smartcur.gateway.add.Step1Activity;
import com.gartalin.smartcur.scan.util.ScanDeviceRemoteActivity;

public class AddMoreDeviceActivity extends AppCompatActivity {


    @BindView(R.id.item_addRemote)
    LinearLayout item_addRemote;
    @BindView(R.id.item_adddevice)
    LinearLayout item_adddevice;
    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.item_addgetway)
    LinearLayout item_addgetway;
    @BindView(R.id.item_addRF)
    LinearLayout item_addRF;
    @BindView(R.id.deviceNameTx)
    TextView deviceNameTx;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adddevice);
        APP.getInstance().addActivity(this);
        // Binding has to come after setContentView, since the bound fields are looked up in the
        // layout it inflates.
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Static launcher so callers can open this menu from any Context without building the Intent
     * themselves.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, AddMoreDeviceActivity.class);
        context.startActivity(starter);
    }

    @OnClick({R.id.item_addRemote, R.id.item_adddevice, R.id.quite, R.id.item_addgetway, R.id.item_addRF})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_addRemote:
                // The APP.scanMain flag is set before the scan screen starts, and the launch
                // carries the extra "activity" with value "NavActivity".
                APP.scanMain = true;
                Intent intent = new Intent(this, ScanDeviceRemoteActivity.class);
                intent.putExtra("activity", "NavActivity");
                // Both result-based launches here share request code 100.
                startActivityForResult(intent, 100);
                break;
            case R.id.item_adddevice:
                Intent intent2 = new Intent(this, AddDeviceActivity.class);
                startActivityForResult(intent2, 100);
                break;
            case R.id.quite:
                finish();
                break;
            case R.id.item_addgetway:
                Step1Activity.start(this);
                break;
            case R.id.item_addRF:
                // An empty string goes in as the result extra of the RF433 list screen.
                RF433ItemActivity.start(this,"");
                break;

        }
    }
}
