/*
 * Shows one row per channel of a single remote, derived by parsing the macName extra, and sends a
 * learn sequence for the tapped channel. initView assigns macName before building the list,
 * because getALLGroupName reads that field. Tapping a row asks for confirmation. On submit, a
 * general study event goes out on RxBus, followed 400 ms later by one carrying that channel's two
 * address strings and number.
 */
package com.gartalin.smartcur.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.remote.db.DBUtil;
import com.gartalin.smartcur.remote.widght.ItemRemoteAdapter;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.valroLio.ControlEvent;
import com.valroLio.PromptDialog;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RemoteMainActivity extends RxAppCompatActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private DBUtil dbUtil = null;
    @BindView(R.id.recycler_view)
    ListView listView;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;
    private ItemRemoteAdapter itemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_itemremote);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        dbUtil = DBUtil.getInstance(this);
        initView();
    }

    /**
     * Stays empty when the activity starts without extras; getALLGroupName then yields no rows.
     */
    String macName = "";

    private void initView() {
        Bundle bundle = getIntent().getExtras();
        // Without extras, no adapter or listeners are attached, and the list stays blank.
        if (bundle != null) {
            macName = bundle.getString("macName");
            itemAdapter = new ItemRemoteAdapter(this, getALLGroupName());
            listView.setAdapter(itemAdapter);
            listView.setOnItemClickListener(this);
            refreshLayout.setOnRefreshListener(this);
        }
    }

    public static void start(Context context, String name) {
        Intent starter = new Intent(context, RemoteMainActivity.class);
        starter.putExtra("macName", name);
        context.startActivity(starter);
    }

    List<Map<String, String>> mDatas = new ArrayList<>();

    /**
     * Splits on ':' and needs at least four parts. Parts 0 and 1 become the address strings, each
     * padded to two characters when it is one character long. Part 2 is parsed as hexadecimal for
     * the channel count. For example, "5:1B:03:00" gives addr1 "05", addr2 "1B" and three rows.
     * Fewer parts yield an empty list, and a non-hex third part throws NumberFormatException.
     */
    private List<Map<String, String>> getALLGroupName() {
        mDatas = new ArrayList<>();
        Map<String, String> map = new LinkedHashMap<>();
        if (macName.length() > 0) {
            String[] arr = macName.split(":");
            if (arr.length > 3) {
                String addr1 = arr[0];
                String addr2 = arr[1];
                if (addr1.trim().length() == 1) {
                    addr1 = "0" + addr1;
                }
                if (addr2.trim().length() == 1) {
                    addr2 = "0" + addr2;
                }
                Integer cl = Integer.parseInt(arr[2], 16);
                // the channel count is a single byte field of the address
                if (cl > 0xFF) {
                    return mDatas;
                }
                // Channels are numbered from 1 to cl inclusive and stored as decimal strings; a
                // count of 0 adds no rows.
                for (int i = 1; i < cl + 1; i++) {
                    map = new LinkedHashMap<String, String>();
                    map.put("macName", macName);
                    map.put("addr1", addr1 + "");
                    map.put("addr2", addr2 + "");
                    map.put("channelName", i + "");
                    mDatas.add(map);
                }
            }
        }
        return mDatas;
    }

    @Override
    public void onRefresh() {
        // Reloads nothing; it only stops the spinner after 1000 ms if it is still showing.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        }, 1000);
    }

    @OnClick({R.id.back_btn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The size check keeps a stale position from indexing past mDatas, and Integer.valueOf
        // reads back the decimal channel string written by getALLGroupName.
        if (null != mDatas && mDatas.size() > position) {
            Map<String, String> map = mDatas.get(position);
            int channel = Integer.valueOf(map.get("channelName"));
            String addr1 = map.get("addr1");
            String addr2 = map.get("addr2");
            showReserveDialog(addr1, addr2, channel, getString(R.string.study) + "?");
        }
    }

    private void showReserveDialog(final String addr1, final String addr2, final int channel, String msg) {
        final PromptDialog promptDialog = PromptDialog.newInstance(msg);
        promptDialog.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                promptDialog.dismiss();
            }

            @Override
            public void onSubmit() {
                // controlType 2 selects the two-argument ControlEvent with 1 as the second value;
                // other types use the single-argument form. The delayed event makes the same
                // choice.
                if(DataCommon.controlType == 2){
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getStudyData(),1));
                }else
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getStudyData()));
                // The channel-specific event follows the general study event by 400 ms, so
                // subscribers receive them in that order. The Handler posts to the thread that
                // runs onSubmit.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(DataCommon.controlType == 2){
                            RxBus.getInstance().post(new ControlEvent(DataCommon.getStudyDataByChannel(addr1, addr2, channel),1));
                        }else
                            RxBus.getInstance().post(new ControlEvent(DataCommon.getStudyDataByChannel(addr1, addr2, channel)));
                    }
                },400);
            }
        });
        promptDialog.show(getSupportFragmentManager(), "");

    }
}
