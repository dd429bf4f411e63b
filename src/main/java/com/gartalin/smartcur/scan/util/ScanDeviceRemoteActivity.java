package com.gartalin.smartcur.scan.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.remote.GroupRemoteMainActivity;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

/**
 * Reads a remote's code, typed in since no camera scan is to be had here. A code ending in
 * "AA:55" is handed on to GroupRemoteMainActivity, which asks for a name and saves it, and is
 * also returned as the "result_string" result; any other code shows a scan error. Its callers
 * start it for a result (AddMoreDeviceActivity with the "activity" extra and APP.scanMain set,
 * GroupRemoteMainActivity.scanView).
 */
public class ScanDeviceRemoteActivity extends RxAppCompatActivity {

    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.code_et)
    EditText codeEt;
    @BindView(R.id.ok_btn)
    Button okBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_device_remote);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
    }

    @OnClick({R.id.quite, R.id.ok_btn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_btn:
                String result = codeEt.getText().toString().trim();
                if (result.toUpperCase().endsWith("AA:55")) {
                    setResult(RESULT_OK, new Intent().putExtra("result_string", result));
                    GroupRemoteMainActivity.start(this, result);
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.scan_error), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.quite:
            default:
                finish();
                break;
        }
    }
}
