/*
 * Screen of settings for one group, opened by start with the group id. Each of the four bound
 * views is routed through onClick: collect opens the collect screen for that id, study shows a
 * two-entry bottom menu, delete-remote asks for confirmation, and the back image closes the
 * screen. Confirmed actions are not carried out here. Each one is posted as a ControlEvent on the
 * shared RxBus, with a payload built by DataCommon, for whatever subscriber listens there.
 */
package com.gartalin.smartcur.group.control;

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

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.group.collect.GroupCollectActivity;
import com.gartalin.smartcur.remote.GroupRemoteMainActivity;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.valroLio.ControlEvent;
import com.valroLio.PromptDialog;
import com.kongzue.dialog.listener.OnMenuItemClickListener;
import com.kongzue.dialog.v2.BottomMenu;

import java.util.ArrayList;
import java.util.List;

public class GroupControlSettingActivity extends AppCompatActivity {

    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.deviceNameTx)
    TextView deviceNameTx;
    @BindView(R.id.study)
    LinearLayout study;
    @BindView(R.id.delremote)
    LinearLayout delremote;
    @BindView(R.id.collect)
    LinearLayout collect;
    /**
     * Group id read from the "setId" extra in onCreate. It is null if the screen was started
     * without that extra, and it is handed on unchanged to the collect screen.
     */
    private String setId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_control_setting);
        setId = getIntent().getStringExtra("setId");
        APP.getInstance().addActivity(this);
        // Binding has to follow setContentView, because the bound views are looked up in the
        // inflated layout.
        ButterKnife.bind(this);
    }

    /**
     * The extra key here must match the one read in onCreate, or setId stays null.
     */
    public static void start(Context context, String setId) {
        Intent starter = new Intent(context, GroupControlSettingActivity.class);
        starter.putExtra("setId", setId);
        context.startActivity(starter);
    }

    @OnClick({R.id.collect, R.id.study, R.id.delremote, R.id.quite})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.collect:
                GroupCollectActivity.start(this, setId);
                break;
            case R.id.study:
                showHubList();
                break;
            case R.id.delremote:
                // Type 2 selects the clear branch of showReserveDialog. The prompt is the
                // localized label with a question mark appended.
                showReserveDialog(2, getString(R.string.delremote) + "?");
                break;
            case R.id.quite:
                finish();
                break;

        }
    }

    /**
     * Builds a confirm dialog whose submit posts exactly one event. Type 1 posts the study data,
     * and any other type posts the clear-child-control data. Only type 2 is passed from this
     * screen.
     */
    private void showReserveDialog(int type, String msg) {
        if (type == 1) {
            PromptDialog promptDialog = PromptDialog.newInstance(msg);
            promptDialog.setOnDialogButtonListener(new OnDialogButtonListener() {
                @Override
                public void onCancel() {
                    // The anonymous listener can use promptDialog because the local is never
                    // reassigned.
                    promptDialog.dismiss();
                }

                @Override
                public void onSubmit() {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getStudyData(), 1));
                }
            });
            promptDialog.show(getSupportFragmentManager(), "");
        } else {
            PromptDialog promptDialog = PromptDialog.newInstance(msg);
            promptDialog.setOnDialogButtonListener(new OnDialogButtonListener() {
                @Override
                public void onCancel() {
                    promptDialog.dismiss();
                }

                @Override
                public void onSubmit() {
                    // Same event shape as the study branch; only the DataCommon payload differs.
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getClearChildControlData(), 1));
                }
            });
            promptDialog.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Index 0 posts the study data to the whole group, as the second ControlEvent argument 1 does.
     * Any other index clears APP.scanMain and sets control type 2, so that the remote's channels
     * are taught to the whole group, before opening GroupRemoteMainActivity with an empty id.
     */
    private void showHubList() {
        List<String> stringlist = new ArrayList<String>();
        stringlist.add(getString(R.string.study_remote));
        stringlist.add(getString(R.string.study_scanremote));
        // The index follows the order of stringlist, with 0 for the study-remote entry and 1 for
        // the scan-remote entry. The two add calls and the branches below must stay in step.
        BottomMenu.show(GroupControlSettingActivity.this, stringlist, new OnMenuItemClickListener() {
            @Override
            public void onClick(String text, int index) {
                if (index == 0) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getStudyData(), 1));
                } else {
                    // Both static flags are set before the remote screen starts, so they are
                    // already in place when it is created.
                    APP.scanMain=false;
                    DataCommon.setType(2);
                    GroupRemoteMainActivity.start(GroupControlSettingActivity.this, "");
                }
            }
        }, true, getString(R.string.cancel));
    }
}
