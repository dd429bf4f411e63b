/*
 * Shows and edits the settings of the device held in GlobalCache. User choices become
 * ControlEvents posted on RxBus, DBFlow updates of the Device and Collect tables, and a remote
 * device-info update through GizHttpMethod. onCreate picks which rows are visible from the low
 * byte of deviceType. initView then fills the texts and switch state from the cached Device and
 * stores the model adapter that later handlers save through. Every dialog writes into that one
 * Device object in place, so name, speed, reverse, type and fav edits build up on it. For types
 * 0x01 and 0x08 on versionType 2, the limit-setting flow subscribes to a BLE notification and
 * keeps the user on this screen until a confirming packet arrives.
 */
package com.gartalin.smartcur.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.mesh.DataCommon;
import com.gartalin.mesh.MeshAgreement;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.DeviceProductHelper;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.CheckUp;
import com.gartalin.smartcur.model.Collect;
import com.gartalin.smartcur.model.Collect_Table;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.ota.OTAActivity;
import com.gartalin.smartcur.remote.GroupRemoteMainActivity;
import com.gartalin.smartcur.weight.ProgressFragment;
import com.gartalin.smartcur.weight.SwitchButton;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.exception.BleException;
import com.valroLio.ControlEvent;
import com.valroLio.EditDialogFragment;
import com.valroLio.PromptDialog;
import com.kongzue.dialog.listener.OnMenuItemClickListener;
import com.kongzue.dialog.v2.BottomMenu;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SettingActivity extends AppCompatActivity implements SwitchButton.OnCheckedChangeListener {

    /**
     * Mode codes handed to the limit content screens. UPSETTING goes to every type that opens one
     * except 0x0E, which gets MIDDSETTING.
     */
    public static final int UPSETTING = 1;
    public static final int MIDDSETTING = 2;
    public static final int DOWNSETTING = 3;
    @BindView(R.id.devicename)
    TextView devicename;
    @BindView(R.id.delremote)
    LinearLayout delremote;
    @BindView(R.id.collect)
    LinearLayout collect;
    @BindView(R.id.study)
    LinearLayout study;
    @BindView(R.id.ota)
    LinearLayout ota;
    @BindView(R.id.timer)
    LinearLayout timer;
    @BindView(R.id.deviceNameTx)
    TextView deviceNameTx;
    @BindView(R.id.list_devicename)
    RelativeLayout listDevicename;
    @BindView(R.id.bind_gateway_name)
    TextView bindGatewayName;
    @BindView(R.id.list_gateway)
    RelativeLayout listGateway;
    @BindView(R.id.speed)
    RelativeLayout speed;
    @BindView(R.id.speedTx)
    TextView speedTx;
    @BindView(R.id.curtype)
    ImageView curtype;
    @BindView(R.id.list_devicetype)
    RelativeLayout listDevicelist;
    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.verticaldevice)
    LinearLayout verticaldevice;
    @BindView(R.id.put)
    View putView;
    @BindView(R.id.upsetting)
    LinearLayout upsetting;
    @BindView(R.id.reverse)
    RelativeLayout reverse;
    @BindView(R.id.reverseonoff)
    SwitchButton reverseonoff;
    @BindView(R.id.hintline)
    View hintline;
    @BindView(R.id.adjustlight)
    LinearLayout adjustlight;
    @BindView(R.id.nightReverse)
    RelativeLayout nightReverse;
    @BindView(R.id.nightReverseSb)
    SwitchButton nightReverseSb;
    @BindView(R.id.dayReverse)
    RelativeLayout dayReverse;
    @BindView(R.id.dayReverseSb)
    SwitchButton dayReverseSb;
    /**
     * The Device taken from GlobalCache in initView. Every edit on this screen writes into this
     * object before it is saved with modelAdapter and sent with updateInfo.
     */
    private Device device;
    /**
     * Assigned in initView, so initView must run before any handler that saves the device.
     */
    private ModelAdapter<Device> modelAdapter;
    private String name;
    /**
     * Adapter for the Collect rows that delCollect deletes.
     */
    private ModelAdapter<Collect> modelAdapter1;
    /**
     * Progress dialog shown while waiting for the limit confirmation. showLoginDiag replaces it on
     * each show and can dismiss only the latest one.
     */
    ProgressFragment progressFragment;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        putView.setVisibility(View.GONE);
        // The low byte of deviceType is compared, as on the control screen. verticaldevice shows
        // only for 8, and adjustlight only for 11 and 13. putView shows only with one of them.
        // Type 12 swaps the single reverse row for the day and night rows.
        if ((GlobalCache.getInstance().getDevice().deviceType & 0xFF) == 8) {
            verticaldevice.setVisibility(View.VISIBLE);
            putView.setVisibility(View.VISIBLE);
        } else {
            verticaldevice.setVisibility(View.GONE);
        }

        if ((GlobalCache.getInstance().getDevice().deviceType & 0xFF) == 11
                || (GlobalCache.getInstance().getDevice().deviceType & 0xFF) == 13) {
            adjustlight.setVisibility(View.VISIBLE);
            putView.setVisibility(View.VISIBLE);
        } else {
            adjustlight.setVisibility(View.GONE);
        }

        if ((GlobalCache.getInstance().getDevice().deviceType & 0xFF) == 12) {
            reverse.setVisibility(View.GONE);
            dayReverse.setVisibility(View.VISIBLE);
            nightReverse.setVisibility(View.VISIBLE);
        } else {
            reverse.setVisibility(View.VISIBLE);
            dayReverse.setVisibility(View.GONE);
            nightReverse.setVisibility(View.GONE);
        }


        modelAdapter1 = FlowManager.getModelAdapter(Collect.class);
        name = getIntent().getStringExtra("remark");
        // initView runs before the three listeners below are attached. Its setChecked on
        // reverseonoff therefore has no listener to reach and cannot open the confirm dialog.
        initView();
        reverseonoff.setOnCheckedChangeListener(this);
        dayReverseSb.setOnCheckedChangeListener(this);
        nightReverseSb.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
        // Any of the three reverse switches lands here. The switch id lets showReserveDialog
        // choose the night command or the shared reverse command.
        showReserveDialog(isChecked, getString(R.string.settingreserve), view.getId());
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 反转校正
     *
     * @param isChecked
     * @param msg
     * @param viewId
     */
    private void showReserveDialog(boolean isChecked, String msg, int viewId) {
        // Asks for confirmation first. Cancelling only dismisses, so device.reverse and the stored
        // data stay as they were.
        PromptDialog promptDialog = PromptDialog.newInstance(msg);
        promptDialog.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                promptDialog.dismiss();
            }

            @Override
            public void onSubmit() {
                // fav is blanked first. If the network check passes, delCollect then replaces it
                // with an empty fav list before the upload.
                device.fav = "";
                // All three switches share the single reverse field, so the day and night switches
                // set it too: checked gives 1, unchecked 0.
                if (isChecked) {
                    device.reverse = 1;
                } else {
                    device.reverse = 0;
                }


                // Only the night switch has its own command. The day switch and the plain reverse
                // switch both send getReverseData.
                switch (viewId) {
                    case R.id.nightReverseSb:
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getNightReverseData()));
                        break;
                    case R.id.dayReverseSb:
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getReverseData()));
                        break;
                    default:
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getReverseData()));
                        break;
                }
                // The local save, the favourite removal and the upload all need CheckUp.checkNet
                // to pass. Offline, the command is still posted, but the device changes stay in
                // memory only.
                if (CheckUp.checkNet(SettingActivity.this)) {
                    modelAdapter.update(device);
                    delCollect();
                }
                promptDialog.dismiss();
            }
        });
        promptDialog.show(getSupportFragmentManager(), "");
    }

    private void delCollect() {
        // Selects favourites matching both this device's MAC and the current user name, so other
        // users' favourites for the same device are kept.
        List<Collect> collects = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac)).and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName())).queryList();
        modelAdapter1.deleteAll(collects);
        //清空云端
        device.fav = "{\"fav\":[]}";
        updateInfo();
    }

    private void initView() {
        modelAdapter = FlowManager.getModelAdapter(Device.class);
        // All later edits on this screen go through this reference.
        device = GlobalCache.getInstance().getDevice();
        devicename.setText(device.name);
        // Falls back to the nobindgateway text when gateway_did is null or empty.
        bindGatewayName.setText(TextUtils.isEmpty(device.gateway_did) ? getString(R.string.nobindgateway) : device.gateway_did);
        //默认0
        speedTx.setText(device.speed == 0 ? "100%" : device.speed + "%");
        curtype.setImageResource(DeviceProductHelper.getCurIcon(device.deviceType));

        // Reverse value 0 gives an unchecked switch; any other value gives a checked one.
        if (device.reverse == 0){
            reverseonoff.setChecked(false);
        }else {
            reverseonoff.setChecked(true);
        }
    }

    /**
     * Entry point. The name becomes the remark extra that onCreate reads.
     */
    public static void start(Context context, String name) {
        Intent starter = new Intent(context, SettingActivity.class);
        starter.putExtra("remark", name);
        context.startActivity(starter);
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RxBus.getInstance().post(new ControlEvent(DataCommon.getSettingData()));
        }
    };

    /**
     * list_devicename is the only id here without its own case, so it reaches default and opens
     * the name editor.
     */
    @OnClick({R.id.upsetting, R.id.quite, R.id.collect, R.id.list_devicetype, R.id.list_devicename, R.id.timer, R.id.study, R.id.delremote,
            R.id.speed, R.id.verticaldevice, R.id.ota, R.id.adjustlight})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.timer:
                TimerActivity.start(this);
                break;
            case R.id.collect:
                CollectActivity.start(this);
                break;
            case R.id.study:
                // The menu offers the study command or the list of scanned remotes.
                showHubList();
                break;
            case R.id.ota:
                OTAActivity.start(this);
                break;
            case R.id.list_devicetype:
                Intent intent = new Intent(this, DeviceTypeActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.verticaldevice:
                // Posts the long-pause command at once, with no confirmation.
                RxBus.getInstance().post(new ControlEvent(DataCommon.getLongPause()));
                break;
            case R.id.quite:
                // Leaving is held back only for types 0x08 and 0x01 on versionType 2 while isLimit
                // is false, that is, after a limit setting has started and before its confirming
                // packet. onKeyDown applies the same rule to Back.
                if ((GlobalCache.getInstance().getDevice().deviceType & 0xFF) == 0x08 ||
                        (GlobalCache.getInstance().getDevice().deviceType & 0xFF) == 0x01){
                    if (!isLimit && DataCommon.versionType == 2) {
                        Toast.makeText(this,getString(R.string.limitnofinish),Toast.LENGTH_SHORT).show();
                    }else {
                        finish();
                    }
                }else {
                    finish();
                }
                break;
            case  R.id.upsetting:
                showLimtSettingDialog();
                break;
            case R.id.delremote:
                // Any type other than 1 makes the int overload of showReserveDialog post the
                // clear-child-control command.
                showReserveDialog(2, getString(R.string.delremote) + "?");
                break;
            case R.id.speed:
                _handleSpeedList();
                break;
            case R.id.adjustlight:
                XiangAdjustLightActivity.start(this);
                break;
            default:
                showEditNameDialog();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted; only a null result skips the update. A missing position
        // extra gives type 0.
        if (data != null) {
            int position = data.getIntExtra("position", 0);
            // Only the icon follows the new type. The rows chosen in onCreate keep their
            // visibility until the screen is created again.
            device.deviceType = position;
            modelAdapter.update(device);
            GlobalCache.getInstance().setDevice(device);
            curtype.setImageResource(DeviceProductHelper.getCurIcon(position));
            updateInfo();

        }
    }

    /**
     * Called after a name edit, a type change and the clearing of favourites. Each call sends the
     * current name, room, type and fav together from the shared Device.
     */
    private void updateInfo() {
        // The remark field sends name and room joined by ':'. For example, name "Hall" and
        // room_did "r1" give "Hall:r1". The type goes as a decimal string. The success body is
        // not read, and errors are ignored.
        GizHttpMethod.getInstance().updateDevicInfo(device.did, device.name + ":" + device.room_did, device.deviceType + "", device.fav)
        .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ResponseBody>() {
            @Override
            public void call(ResponseBody responseBody) {

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

            }
        });
    }


    /**
     * Both are built anew each time the speed sheet opens, and the item click dismisses the
     * current sheet.
     */
    private BottomSheetDialog bottomSheetDialog;
    private RecyclerView collectList;

    /**
     * 处理速度列表
     */
    void _handleSpeedList() {
        bottomSheetDialog = new BottomSheetDialog(this);

        // Reuses the favourites list layout, with its title changed to Speed.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_list_collect, null);

        bottomSheetDialog.setContentView(view);
        collectList = view.findViewById(R.id.collect_list_view);
        ImageView closeIm = view.findViewById(R.id.close_list);
        closeIm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });
        TextView xx = view.findViewById(R.id.xx);
        xx.setText("Speed");
        setupSpeedListView();
        bottomSheetDialog.show();

    }

    /**
     * Speed labels, refilled in setupSpeedListView so that repeated opens do not duplicate
     * entries.
     */
    List<String> data = new ArrayList<>();

    private void setupSpeedListView() {
        data.clear();
        data.add("25%");
        data.add("50%");
        data.add("75%");
        data.add("100%");
        SpeedAdapter adapter = new SpeedAdapter(android.R.layout.simple_list_item_1, data);
        collectList.setHasFixedSize(true);
        collectList.setItemAnimator(new DefaultItemAnimator());
        collectList.setLayoutManager(new LinearLayoutManager(this));
        collectList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        collectList.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The label, the stored percent and the command byte all come from the position.
                // The byte falls from 0xF3 at 25% to 0xF0 at 100%.
                String s = data.get(position);
                speedTx.setText(s);
                modelAdapter.update(device);
                int speed;

                // Position 0 takes the default branch (25%, 0xF3). For example, tapping "75%" is
                // position 2, which gives speed 0xF1 and device.speed 75.
                switch (position) {

                    case 1:
                        speed = 0xF2;
                        device.speed = 50;
                        break;
                    case 2:
                        speed = 0xF1;
                        device.speed = 75;
                        break;
                    case 3:
                        speed = 0xF0;
                        device.speed = 100;
                        break;
                    default:
                        speed = 0xF3;
                        device.speed = 25;
                        break;

                }
                RxBus.getInstance().post(new ControlEvent(DataCommon.getSpeed(speed)));
                // This update is the one that stores the new speed, because device.speed is
                // assigned in the switch above.
                modelAdapter.update(device);
                bottomSheetDialog.dismiss();
            }
        });

    }

    /**
     * 学习、对码dialog
     *
     * @param type
     * @param msg
     */
    private void showReserveDialog(int type, String msg) {

        // Type 1 posts the study command, and any other value posts the clear-child-control
        // command. In both dialogs submit posts without dismissing, and only cancel closes the
        // dialog.
        if (type == 1) {
            PromptDialog promptDialog = PromptDialog.newInstance(msg);
            promptDialog.setOnDialogButtonListener(new OnDialogButtonListener() {
                @Override
                public void onCancel() {
                    promptDialog.dismiss();
                }

                @Override
                public void onSubmit() {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getStudyData()));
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
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getClearChildControlData()));
                }
            });
            promptDialog.show(getSupportFragmentManager(), "");
        }

    }


    private void showHubList() {
        List<String> stringlist = new ArrayList<>();
        stringlist.add(getString(R.string.study_remote));
        stringlist.add(getString(R.string.study_scanremote));

        // Index 0 posts the study command. Any other index opens the remote list.
        BottomMenu.show(this, stringlist, new OnMenuItemClickListener() {
            @Override
            public void onClick(String text, int index) {
                if (index == 0) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getStudyData()));
                } else {
                    // APP.scanMain is cleared before GroupRemoteMainActivity starts with an empty
                    // argument.
                    APP.scanMain = false;
                    GroupRemoteMainActivity.start(SettingActivity.this, "");
                }
            }
        }, true, getString(R.string.cancel));

    }

    /**
     * 修改名称
     */
    private void showEditNameDialog() {
        // The field starts empty rather than holding the current name.
        EditDialogFragment editDialogFragment = EditDialogFragment.newInstance(getString(R.string.edit_device_name), "");
        editDialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                editDialogFragment.dismiss();
            }

            @Override
            public void onSubmit() {
                // Empty input keeps the dialog open and shows a warning. A non-empty name is saved
                // locally, shown in devicename and uploaded.
                if (!(TextUtils.isEmpty(editDialogFragment.getEditString()))) {
                    device.name = editDialogFragment.getEditString();
                    modelAdapter.update(device);
                    devicename.setText(editDialogFragment.getEditString());
                    updateInfo();
                    editDialogFragment.dismiss();
                }else {
                    Toasty.warning(SettingActivity.this,getString(R.string.namenotnull)).show();
                }
            }
        });
        editDialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Binds each speed label into the text1 view of simple_list_item_1.
     */
    class SpeedAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public SpeedAdapter(int layoutResId, @Nullable List<String> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            helper.setText(android.R.id.text1, item);
        }
    }

    /**
     * 提示弹出
     */
    private void showLimtSettingDialog() {

        // Cancel only dismisses. Submit does not dismiss; it acts by device type.
        PromptDialog promptDialog = PromptDialog.newInstance(getString(R.string.limitseting));
        promptDialog.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                promptDialog.dismiss();
            }

            @Override
            public void onSubmit() {

                // Types are compared on the low byte. 0x08 and 0x01 set the limit in place, 0x0C
                // opens the RiLight screen, 0x0B and 0x0D (the shades with the light-angle screen)
                // the drag screen, 0x0E the middle-position screen with MIDDSETTING, and all others
                // open the up-setting screen with UPSETTING.
                if ((GlobalCache.getInstance().getDevice().deviceType & 0xFF) == 0x08 ||
                        (GlobalCache.getInstance().getDevice().deviceType & 0xFF) == 0x01) {
                    // This setup runs at most once per screen, because isNotify is only ever set
                    // here. It shows progress, marks the limit unfinished, subscribes to status
                    // notifications and resends the setting command after 300 ms.
                    if (!isNotify && DataCommon.versionType == 2) {
                        showLoginDiag(true);
                        isNotify = true;
                        isLimit = false;
                        notification();
                        handler.sendEmptyMessageDelayed(0,300);
                    }
                    // The setting command and its toast go out on every submit for these two
                    // types. The first submit is therefore followed by the handler's delayed
                    // resend.
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getSettingData()));
                    Toast.makeText(SettingActivity.this, getString(R.string.settingpos), Toast.LENGTH_SHORT).show();
                } else if ((GlobalCache.getInstance().getDevice().deviceType & 0xFF) == 0x0C) {
                    SettingRiLightContentActivity.start(SettingActivity.this, UPSETTING);
                } else if ((GlobalCache.getInstance().getDevice().deviceType & 0xFF) == 0x0B
                        || (GlobalCache.getInstance().getDevice().deviceType & 0xFF) == 0x0D) {
                    SettingDeviceContentActivity.start(SettingActivity.this, UPSETTING);
                } else if ((GlobalCache.getInstance().getDevice().deviceType & 0xFF) == 0x0E) {
                    SettingMidContentActivity.start(SettingActivity.this, MIDDSETTING);
                } else {
                    SettingUpContentActivity.start(SettingActivity.this, UPSETTING);
                }

            }
        });
        promptDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * isNotify records that the notification subscription exists. isLimit starts true and is false
     * only between the start of a limit setting and its confirming packet, which decides whether
     * the screen may be left.
     */
    boolean isNotify  = false;
    boolean isLimit = true;

    void notification() {

        // Subscribes on the current BLE device to the status characteristic under the service
        // named by MeshAgreement. Success and failure of the subscription itself are ignored.
        BleManager.getInstance().notify(
                GlobalCache.getInstance().getCurBleDevice(),
                MeshAgreement.CHARA_SERVERS_CUR().toString(),
                MeshAgreement.CHARA_STATUS_CUR().toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {

                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {

                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {


                        // Packets shorter than seven bytes are dropped before bytes 4 and 5 are
                        // read.
                        if (data.length < 7) {
                            return;
                        }
                        // Shift binds before &, so this is data[5] & 2, which gives 0 or 2 from
                        // bit 1 of byte 5.
                        int adorent_st = data[5] & 0x01 << 1;
                        // -46 is 0xD2 as a signed byte. On versionType 2 the packet confirms only
                        // when that bit is set; on other versions the byte-4 match alone is
                        // enough. Confirmation sets isLimit, which allows leaving, and hides the
                        // progress dialog.
                        if (data[4] == -46) {
                            if (DataCommon.versionType == 2 && adorent_st == 0) {
                                return;
                            }
                            isLimit = true;
                            showLoginDiag(false);
                            Toast.makeText(SettingActivity.this, "success", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


    }

    private void showLoginDiag(boolean isShow) {
        // Any exception from showing or dismissing is dropped, such as a fragment commit after the
        // state has been saved.
        try {
            if (isShow) {
                progressFragment = new ProgressFragment();
                progressFragment.setMessage("");
                progressFragment.show(getSupportFragmentManager(), "");
            } else {
                // Nothing to dismiss if no progress dialog was ever shown.
                if (progressFragment != null)
                    progressFragment.dismiss();
            }
        }catch (Exception e){

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A Back press returns true whether it finishes or is held back, so the default Back
        // handling never runs. Other keys go to super.
        boolean isParent = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((GlobalCache.getInstance().getDevice().deviceType & 0xFF) == 0x08 ||
                    (GlobalCache.getInstance().getDevice().deviceType & 0xFF) == 0x01){
                if (!isLimit && DataCommon.versionType == 2) {
                    Toast.makeText(this,getString(R.string.limitnofinish),Toast.LENGTH_SHORT).show();
                }else {
                    finish();
                }
            }else {
                finish();
            }
        } else {
            isParent = super.onKeyDown(keyCode, event);
        }
        return isParent;
    }
}
