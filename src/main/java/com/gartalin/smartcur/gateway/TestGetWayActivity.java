package com.gartalin.smartcur.gateway;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TestGetWayActivity extends AppCompatActivity {

    @BindView(R.id.link)
    Button link;
    @BindView(R.id.send)
    Button send;
    @BindView(R.id.edit)
    EditText edit;
    /**
     * Read once per instance, so a property change only takes effect for activities created after
     * it.
     */
    private final String url="http://" + System.getProperty("smartcur.gateway", "192.168.7.1:25000");
    OkHttpClient client;

    public TestGetWayActivity() {
         // Built in the constructor so that every click on this screen reuses one OkHttpClient and
         // its connection pool.
         client = new OkHttpClient();
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, TestGetWayActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_get_way);
        ButterKnife.bind(this);
    }

    @OnClick({R.id.link, R.id.send})
    public void onClick(View view) {
        // Only link gets its own case; send, the other id bound below, falls to default and posts
        // to the unmodified address.
        switch (view.getId()) {
            case R.id.link:
                String url1 = url + "?Ssid=RAK477abc&Security+Type=wpa2-aes&Password=12345678&Channel=3";
                net(url1);
                break;
            default:
                net(url);
                break;
        }
    }

    private void net(String url) {
        // execute blocks, and Android rejects network calls on the main thread, so each click
        // starts a separate worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 以空表单POST到网关并记录响应
                    FormBody.Builder formBody = new FormBody.Builder();
                    Log.e("run", "run: " );
                    Request request = new Request.Builder().url(url).post(formBody.build()).build();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        Log.d("xin", "response.code()==" + response.code());
                        Log.d("xin", "response.message()==" + response.message());
                        // string() reads the whole body into memory, so it can be called only once
                        // per response.
                        Log.d("xin", "res==" + response.body().string());
                    }
                    // Closing here releases the connection for both successful and unsuccessful
                    // responses. Any exception, including an I/O failure, is only printed.
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
