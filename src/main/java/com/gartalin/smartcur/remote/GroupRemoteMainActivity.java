/*
 * Lists saved remote groups from a local table and lets the user add one from a scanned code,
 * rename it, open it or delete it. The scanned string arrives as the "result_string" extra. When
 * it ends with "AA:55", a naming dialog opens, and submitting a valid name inserts or renames the
 * row keyed by that string, then rebuilds the list through init. getALLGroupName reloads the table
 * into mDatas, which serves both as the adapter's data and as the lookup for item clicks and
 * deletes, so list positions depend on that field matching what is shown.
 */
package com.gartalin.smartcur.remote;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.remote.db.DBUtil;
import com.gartalin.smartcur.remote.widght.Adapter;
import com.gartalin.smartcur.scan.util.ScanDeviceRemoteActivity;
import com.gartalin.smartcur.utils.StringRegularUtils;
import com.base.OnDialogButtonListener;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.valbevan.EditDialogFragment;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupRemoteMainActivity extends RxAppCompatActivity implements Adapter.IonSlidingViewClickListener, SwipeRefreshLayout.OnRefreshListener {
    private DBUtil dbUtil = null;
    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;
    /**
     * Holds the scanned string for the life of the activity; checkData uses it as the macName key
     * for both the lookup and the write.
     */
    private String result = "";
    private Adapter mAdapter;
    /**
     * Kept so that init adds the divider decoration once; since init runs again after every save,
     * adding it each time would stack dividers.
     */
    private DividerItemDecoration mDivider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_groupremote);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        dbUtil = DBUtil.getInstance(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            result = bundle.getString("result_string");
            // A null or blank result skips both the dialog and the error toast, but init still
            // runs and shows the stored groups.
            if (result != null && result.trim().length() > 0) {
                // The comparison is case-insensitive because the string is uppercased first, so a
                // result ending in "aa:55" also opens the dialog.
                if (result.toUpperCase().endsWith("AA:55")) {
                    showEditNameDialog();
                } else {
                    Toast.makeText(this, getString(R.string.scan_error), Toast.LENGTH_LONG).show();
                }
            }
            init();
        }
    }

    /**
     * The name argument becomes the scanned string that onCreate reads back from the
     * "result_string" extra.
     */
    public static void start(Context context, String name) {
        Intent starter = new Intent(context, GroupRemoteMainActivity.class);
        starter.putExtra("result_string", name);
        context.startActivity(starter);
    }

    public void scanView(View v) {
        Intent intent = new Intent(this, ScanDeviceRemoteActivity.class);
        startActivityForResult(intent, 100);
        finish();
    }

    private void showEditNameDialog() {
        final EditDialogFragment editDialogFragment = EditDialogFragment.newInstance(getString(R.string.input_remote_name), "", true);
        editDialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                editDialogFragment.dismiss();
            }

            @Override
            public void onSubmit() {
                // A name is accepted only when it is non-empty and StringRegularUtils.canUseName
                // approves it; otherwise a warning toast appears and nothing is written.
                if (!TextUtils.isEmpty(editDialogFragment.getEditString()) && StringRegularUtils.canUseName(editDialogFragment.getEditString())) {
                    updateUI(editDialogFragment.getEditString());
                } else
                    Toasty.warning(GroupRemoteMainActivity.this, getString(R.string.namenotnull_input)).show();
            }
        });
        editDialogFragment.show(getSupportFragmentManager(), "");
    }

    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String sqlEscape(String value) {
        // For example, Bob's becomes Bob''s; a null value passes through, and string concatenation
        // then writes the text null into the statement.
        return value == null ? null : value.replace("'", "''");
    }

    //检查数据库数据
    private boolean checkData(String strName) {
        // A row matching the address counts as existing. In that case only the row with this
        // address is renamed; otherwise a new row is inserted. The method returns
        // true in every case.
        String sql = "select count(*) from RemoteGroupTable where macName = '" + sqlEscape(result) + "'";
        // count stays 0 when the cursor is null, so a failed query falls through to the insert
        // branch.
        long count = 0;
        Cursor c = dbUtil.getCursor(sql);
        if (c != null) {
            c.moveToFirst();
            count = c.getLong(0);
            c.close();
        }
        if (count > 0) {
            dbUtil.execSQLDate("update RemoteGroupTable SET groupName = '" + sqlEscape(strName) + "' where macName = '" + sqlEscape(result) + "'");
        } else {
            dbUtil.execSQLDate("insert into RemoteGroupTable(groupName,macName) values('" + sqlEscape(strName) + "','" + sqlEscape(result) + "') ");
        }
        if (mAdapter != null) {
            mAdapter.refreshData(getALLGroupName());
        }
        return true;
    }

    List<Map<String, String>> mDatas = new ArrayList<>();

    /**
     * Reads every row in the order the query returns them, making one LinkedHashMap per row with
     * the keys "groupName" and "macName". mDatas is replaced only when the cursor is non-null;
     * otherwise the previous list is returned unchanged.
     */
    private List<Map<String, String>> getALLGroupName() {
        Cursor cursor = dbUtil.getCursor("select * from RemoteGroupTable");
        if (cursor != null) {
            mDatas = new ArrayList<>();
            Map<String, String> map = new LinkedHashMap<>();
            while (cursor.moveToNext()) {
                String goupName = cursor.getString(cursor.getColumnIndex("groupName"));
                String goupMac = cursor.getString(cursor.getColumnIndex("macName"));
                map = new LinkedHashMap<String, String>();
                map.put("groupName", goupName);
                map.put("macName", goupMac);
                mDatas.add(map);
            }
            cursor.close();
        }
        return mDatas;
    }

    private void updateUI(String strName) {
        //写入数据库
        checkData(strName);
        //刷新界面
        init();
    }

    /**
     * Creates a new adapter from a fresh table read each time, so the same method serves first
     * setup and the reload after a save.
     */
    private void init() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter = new Adapter(this, getALLGroupName()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        if (mDivider == null) {
            mRecyclerView.addItemDecoration(mDivider = new DividerItemDecoration(this,
                    DividerItemDecoration.VERTICAL));
        }
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Clicks do nothing while APP.scanMain is set; otherwise the row's macName is handed to
        // RemoteMainActivity as its key.
        if (null != mDatas&&!APP.scanMain) {
            Map<String, String> map = mDatas.get(position);
            if (null != map) {
                String macName = map.get("macName");
                RemoteMainActivity.start(this, macName);
            }
        }
    }

    @Override
    public void onDeleteBtnCilck(View view, int position) {
        if (null != mDatas) {
            Map<String, String> map = mDatas.get(position);
            if (null != map) {
                String goupName = map.get("groupName");
                // The delete matches on groupName, so every row with that name leaves the table,
                // while the adapter drops only the row at this position.
                dbUtil.execSQLDate("delete from RemoteGroupTable where groupName = '" + sqlEscape(goupName) + "'");
            }
        }
        mAdapter.removeData(position);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads no data; it only clears the spinner after 1000 ms. The null and
        // isRefreshing checks guard the delayed run.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        }, 1000);
    }

    public void backView(View view) {
        // The shared database helper is closed before leaving through the back button.
        dbUtil.close();
        finish();
    }
}
