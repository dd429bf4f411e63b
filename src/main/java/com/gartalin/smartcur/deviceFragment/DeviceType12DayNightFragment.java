/*
 * Drives a day-and-night dual curtain from one screen. Button presses, slider drags and saved
 * presets become command payloads, which are posted as ControlEvent objects on RxBus. Status comes
 * back either as BLE notifications from the current device or as NotifyData events on RxBus, and
 * both paths end in setCurPos. setCurPos moves the upper (day) or lower (night) line of the
 * DayNightCurtain view and updates the battery icon. Notifications start in onResume and stop in
 * onPause, and presets are kept in SQLite per device MAC and user name, then pushed to the server
 * as JSON.
 */
package com.gartalin.smartcur.deviceFragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.gartalin.mesh.DataCommon;
import com.gartalin.mesh.MeshAgreement;
import com.gartalin.smartcur.Index.IndexActivity;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.main.MyBleManager;
import com.gartalin.smartcur.model.CheckUp;
import com.gartalin.smartcur.model.Collect;
import com.gartalin.smartcur.model.Collect_Table;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.PRIORITY;
import com.gartalin.smartcur.model.Scene;
import com.gartalin.smartcur.setting.SettingActivity;
import com.gartalin.smartcur.weight.DayNightCurtain;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.exception.BleException;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.gson.Gson;
import com.valroLio.ControlEvent;
import com.valroLio.NotifyData;
import com.valroLio.PromptDialog;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.telink.util.ArraysUtils;
import com.trello.rxlifecycle.android.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;
import com.valbevan.EditDialogFragment;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Create it through newInstance so the isScene argument is present; without arguments isScene
 * stays false.
 */
public class DeviceType12DayNightFragment extends RxFragment {


    @BindView(R.id.eletc)
    ImageView eletcImg;
    @BindView(R.id.collect)
    ImageView collectImg;

    /**
     * Holds the ButterKnife binding made in onCreateView; it is released in onDestroyView so bound
     * views are not used after the view is gone.
     */
    Unbinder unbinder;
    @BindView(R.id.dayNightCurtainView)
    DayNightCurtain dayNightCurtainView;

    /**
     * Refreshed from GlobalCache on every onResume; supplies the MAC for preset rows, the name for
     * the settings screen and the record sent to the server.
     */
    private Device device;
    private Scene scene;

    private BottomSheetDialog bottomSheetDialog;
    private ImageView closeList;
    private RecyclerView collectList;

    private CollectAdapter collectAdapter;

    /**
     * Shared by setupCollectListView, which fills it for the adapter, and saveToNet, which
     * reassigns it after an insert; the adapter always reads whatever list is current.
     */
    private List<Collect> collects;
    private ModelAdapter<Collect> modelAdapterCollect;

    /**
     * Chooses which curtain line setCurPos moves; every status path sets it just before calling
     * setCurPos.
     */
    boolean isNight;
    /**
     * Ensures the password and location requests are queued once; it is set in either notify
     * callback and nothing in this class clears it, so later resumes do not resend them.
     */
    boolean isNotify;
    private boolean isScene;
    boolean isSoll;

    /**
     * Starts at -1 so the first setCurPos call always updates the icon, because the masked battery
     * value can only be 0, 8, 16 or 24.
     */
    private int eletc = -1;

    /**
     * SETPASS and GETLOCATION are message codes for the handler; the three ELETC values are the
     * battery levels produced by masking status byte 5 with 0x18.
     */
    public static final int  SETPASS = 5;
    public static final int GETLOCATION = 6;
    public static final int ELETCENOUGH = 0;
    public static final int ELETCMIDE = 8;
    public static final int ELETCLESS = 16;
    boolean isFirst = true;

    public static DeviceType12DayNightFragment newInstance(boolean isScene) {
        Bundle args = new Bundle();
        DeviceType12DayNightFragment fragment = new DeviceType12DayNightFragment();
        args.putBoolean("isScene", isScene);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_type12_day_night, container, false);
        // The binding must be made before onViewCreated, which uses the bound curtain view and
        // image views.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick({R.id.collect, R.id.up, R.id.pause, R.id.down})
    public void onViewClicked(View view) {
        // Up, pause and down each post a fixed payload; collect opens the preset sheet instead of
        // sending anything.
        switch (view.getId()) {
            case R.id.up:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getRiAndNightUpData()));
                break;
            case R.id.pause:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getRiAndNightPauseData()));
                break;
            case R.id.down:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getRiAndNightDownData()));
                break;
            case R.id.collect:
                _handleColletList();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        device = GlobalCache.getInstance().getDevice();
        scene = GlobalCache.getInstance().getScene();

        // Runs after the device and scene are re-read, so each resume subscribes against the
        // currently cached BLE device.
        notification();
    }

    /**
     * Subscribes to status notifications on the current BLE device. The success and failure
     * callbacks both schedule the one-time startup requests, so the password and location frames
     * are sent even when subscribing fails.
     */
    void notification() {
        BleManager.getInstance().notify(
                GlobalCache.getInstance().getCurBleDevice(),
                MeshAgreement.CHARA_SERVERS_CUR().toString(),
                MeshAgreement.CHARA_STATUS_CUR().toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.e("onNotifySuccess", "onNotifySuccess: ");
                        if (!isNotify) {
                            isNotify = true;
                            // The 100 ms and 400 ms delays make the password frame go out before
                            // the location query.
                            handler.sendEmptyMessageDelayed(SETPASS,100);
                            handler.sendEmptyMessageDelayed(GETLOCATION, 400);
                        }
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.e("onNotifyFailure", "onNotifyFailure: " + exception);
                        // On code 102 a reconnect is started when a device is cached; the startup
                        // frames are still queued below.
                        if (exception.getCode() == 102) {
                            if (GlobalCache.getInstance().getCurBleDevice() != null) {
                                MyBleManager.getInstance().connectOne(GlobalCache.getInstance().getCurBleDevice(), true);
                            }
                        }
                        if (!isNotify) {
                            isNotify = true;
                            handler.sendEmptyMessageDelayed(SETPASS,100);
                            handler.sendEmptyMessageDelayed(GETLOCATION, 400);
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // A frame with this four-byte header and byte 3 equal to 1 is a response
                        // where byte 4 of 0 opens the no-permission dialog, which closes the
                        // activity.
                        if ((data[0] & 0xff) == 228
                                && (data[1] & 0xff) == 17
                                && (data[2] & 0xff) == 2
                                && (data[3] & 0xFF) == 1) {
                            if ((data[4] & 0xFF) == 0) {
                                showPassWrongDialog();
                            }
                        }else  if ((data[0] & 0xff) == 228
                                && (data[1] & 0xff) == 17
                                && (data[2] & 0xff) == 2
                                && (data[3] & 0xff) == 253) {
                            // For the same header with byte 3 equal to 253, the raw payload is
                            // shown as text in a warning toast.
                            Toasty.warning(getContext()  , new String(data)).show();
                        } else {
                            Log.d("setupNotification", "position: " + ArraysUtils.bytesToHexString(data, ","));

                            if (data.length >= 2) {

                                // Byte 4 equal to 112 marks a night-curtain report; in either case
                                // the position is read from byte 6.
                                int type = data[4] & 0xFF;
                                int pos;
                                if (type == 112) {
                                    isNight = true;
                                    pos = data[6] & 0xFF;
                                } else {
                                    isNight = false;
                                    pos = data[6] & 0xFF;
                                }

                                //电量提示
                                int eletc = data[5] & 0x18;
                                int isSetting = data[5] & 0x2;  //是否已经配置
                                // The setup prompt only appears when the third byte from the end
                                // is 0xd2. Version 2 prompts when the configured bit is clear, and
                                // version 1 prompts when it is set.
                                if (data[data.length - 3] == (byte) 0xd2) {  //设备是否已经经行了调整
                                    if ((DataCommon.versionType == 2 && isSetting == 0) ||
                                            (DataCommon.versionType == 1 && isSetting == 2)) {
                                        showSnakeBar(getString(R.string.needtosetting));
                                    }
                                }
                                // Hands the position and battery level to setCurPos, which also
                                // serves the RxBus status path.
                                setCurPos(pos, eletc);
                            }

                        }
                    }
                }
        );
    }

    /**
     * Both buttons finish the host activity, so dismissing this prompt always leaves the screen.
     */
    private void showPassWrongDialog() {
        PromptDialog promptDialog = PromptDialog.newInstance(getString(R.string.noPer));
        promptDialog.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                getActivity().finish();
            }

            @Override
            public void onSubmit() {
                getActivity().finish();
            }
        });
        promptDialog.show(getFragmentManager(),"");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the subscription started in onResume, using the same device, service and
        // characteristic identifiers.
        BleManager.getInstance().stopNotify(GlobalCache.getInstance().getCurBleDevice()
                , MeshAgreement.CHARA_SERVERS_CUR().toString(), MeshAgreement.CHARA_STATUS_CUR().toString());
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SETPASS:
                    // The password frame is only sent while control is over BLE; the location
                    // query below is sent regardless of the control state.
                    if(GlobalCache.getInstance().getControlState() == PRIORITY.BLE) {
                        RxBus.getInstance().post(new ControlEvent(DataCommon.pass(GlobalCache.getInstance().getPassData())));
                    }
                    break;
                case GETLOCATION:
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getLocation()));
                    break;
            }
        }
    };

    Snackbar  snackbar;
    /**
     * Reuses the single snackbar built in setClick during onViewCreated, so it must not be called
     * before the view exists.
     */
    void showSnakeBar(String msg) {
        snackbar.setText(msg);
        snackbar.show();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no arguments, isScene keeps its default of false.
        if (getArguments() != null) {
            isScene = getArguments().getBoolean("isScene");
        }
        initView();

        // Must run after initView. Besides the long-press handler, it creates the snackbar that
        // showSnakeBar uses.
        setClick();

        dayNightCurtainView.setOnChangedListener(new DayNightCurtain.OnChangedListener() {
            @Override
            public void onDayChanged(int position) {
                // The view position is inverted before sending. For example, 30 gives send = 70,
                // and the log prints 100 - 70 = 30 again.
                int send = 100 - position;
                Log.e("dayNightCurtain", "日帘 发=======> " + (100-send));
                RxBus.getInstance().post(new ControlEvent(DataCommon.getMoreRiPosData(send)));
            }

            @Override
            public void onNightChanged(int position) {
                // Same inversion for the night line: a view position of 80 sends 20.
                int send = 100 - position;
                Log.e("dayNightCurtain", "夜帘 发=======> " + (100-send));
                RxBus.getInstance().post(new ControlEvent(DataCommon.getMoreNightPosData(send)));
            }
        });
    }

    private void setClick() {
        // Saving a preset needs a network connection, because a successful insert is followed by a
        // server upload; without one only a warning is shown.
        collectImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(!CheckUp.checkNet(getContext())){
                    Toasty.warning(getContext() ,getString(R.string.nonet)).show();
                }else {
                    showEditNameDialog();
                }
                // Returning true consumes the long press, so the plain click that opens the preset
                // list does not also fire.
                return true;
            }
        });

        // The snackbar stays up until dismissed; its action opens settings for the current device
        // name and then hides it.
        snackbar = Snackbar.make(eletcImg, "snackbar", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("go to setting", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.start(getContext() , device.name);
                snackbar.dismiss();
            }
        });
    }

    private void initView() {
        // Kept for inserting new presets in showEditNameDialog.
        modelAdapterCollect = FlowManager.getModelAdapter(Collect.class);

        // Status events from RxBus are received on the main thread until the fragment is
        // destroyed. DATA moves the day line and NiGHTANDRI moves the night line. Any other type
        // re-runs the BLE notify subscription.
        RxBus.getInstance()
                .toObserverable(NotifyData.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<NotifyData>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(new Subscriber<NotifyData>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(NotifyData notifyData) {
                        switch (notifyData.getType()) {
                            case NotifyData.DATA:
                                isNight = false;
                                setCurPos(notifyData.getPos(), notifyData.getElect());
                                break;
                            case NotifyData.NiGHTANDRI:
                                isNight = true;
                                setCurPos(notifyData.getPos(), notifyData.getElect());
                                break;
                            default:
                                notification();
                                break;
                        }
                    }
                });
    }

    /**
     * A new bottom sheet and list are built on every tap, so the list always shows the presets
     * currently in the database.
     */
    void _handleColletList() {
        bottomSheetDialog = new BottomSheetDialog(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_list_collect, null);
        bottomSheetDialog.setContentView(view);
        closeList = view.findViewById(R.id.close_list);
        collectList = view.findViewById(R.id.collect_list_view);

        closeList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });
        setupCollectListView();
        bottomSheetDialog.show();
    }

    private void setupCollectListView() {
        // Presets are scoped to both the cached device MAC and the logged-in user name.
        collects = SQLite.select().from(Collect.class)
                .where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac))
                .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName())).queryList();
        collectAdapter = new CollectAdapter();
        collectList.setHasFixedSize(true);
        collectList.setItemAnimator(new DefaultItemAnimator());
        collectList.setLayoutManager(new LinearLayoutManager(getContext()));
        collectList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        collectList.setAdapter(collectAdapter);
    }

    class CollectAdapter extends RecyclerSwipeAdapter<CollectAdapter.MyViewHolder> {
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_index_collect, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder viewHolder, int position) {
            // Shows the preset's n field, the name entered when it was saved.
            viewHolder.collectName.setText(collects.get(position).n);
        }

        @Override
        public int getItemCount() {
            // Reports zero items while collects has not been loaded.
            return collects == null ? 0 : collects.size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.collectName)
            TextView collectName;

            @BindView(R.id.ll)
            LinearLayout ll;

            public MyViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                // Tapping a row sends that preset's day (r) and night (a) positions together in
                // one payload, then closes the sheet.
                ll.setOnClickListener(view -> {
                    Log.e("dayNightCurtain", "日> "+collects.get(getAdapterPosition()).r + ";  夜>" + collects.get(getAdapterPosition()).a);
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getMoreRiAndNightPosData(collects.get(getAdapterPosition()).r ,  collects.get(getAdapterPosition()).a )));
                    bottomSheetDialog.dismiss();
                });
            }
        }
    }

    private void showEditNameDialog() {
        // Opens with an empty name field; the dialog stays open until a preset is saved or it is
        // cancelled.
        EditDialogFragment editDialogFragment = EditDialogFragment.newInstance(getString(R.string.collect_name), "");
        editDialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                editDialogFragment.dismiss();
            }

            @Override
            public void onSubmit() {
                // An empty name only shows a warning and leaves the dialog open.
                if (!TextUtils.isEmpty(editDialogFragment.getEditString())) {
                    List<Collect> collects = SQLite.select().from(Collect.class)
                            .where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac))
                            .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName())).queryList();
                    // Each device and user pair may hold at most four presets; a fifth is refused
                    // with a toast.
                    if (collects.size() >= 4) {
                        Toast.makeText(getContext(), getString(R.string.collect_max_num), Toast.LENGTH_SHORT).show();
                    } else {
                        // Looks for an existing preset with the same name for this device and
                        // user. When one is found, a warning is shown and the dialog stays open
                        // for a new name.
                        Collect collect = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac))
                                .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                                .and(Collect_Table.n.eq(editDialogFragment.getEditString())).querySingle();
                        if (collect == null) {
                            Collect collect1 = new Collect();
                            collect1.mac = device.device_mac;
                            collect1.n = editDialogFragment.getEditString();
                            // Stores inverted line rates as percentages. An upper rate of 0.25
                            // gives 100 - 25 = 75, so r = 75; the int cast truncates toward zero.
                            collect1.r = 100 - (int) (dayNightCurtainView.getUpperLineRate() * 100);
                            collect1.a = 100 - (int) (dayNightCurtainView.getLowerLineRate() * 100);
                            collect1.username = GlobalCache.getInstance().getUserName();
                            modelAdapterCollect.insert(collect1);
                            Toasty.success(getContext(), getContext().getString(R.string.collectsuc)).show();
                            //更新到服务器
                            saveToNet();
                            editDialogFragment.dismiss();
                        } else if (collect.n.equals(editDialogFragment.getEditString())) {
                            Toasty.warning(getContext(), getContext().getString(R.string.nameexist)).show();
                        }
                    }
                } else {
                    Toasty.warning(getContext(), getContext().getString(R.string.namenotnull)).show();
                }
            }
        });
        editDialogFragment.show(getFragmentManager(), "");
    }

    /**
     * Re-reads all presets for this device and user, serialises them into the device's fav field,
     * and sends the device record to the server. The local Device row is updated only after the
     * server call succeeds.
     */
    private void saveToNet() {
        ModelAdapter<Device> modelAdapter = FlowManager.getModelAdapter(Device.class);
        collects = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(device.device_mac))
                .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName())).queryList();
        HashMap<String, List<Collect>> stringListHashMap = new HashMap<>();
        // The JSON has one key, fav, whose value is the array of Collect rows, in the form
        // {"fav":[...]}.
        stringListHashMap.put("fav", collects);

        String s = new Gson().toJson(stringListHashMap);
        device.fav = s;
        // The request runs on an io thread and the result is handled on the main thread; on error
        // the failure is only logged, and the local Device row stays unchanged.
        updateDevice(device).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Device>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("onError", "onError: " + e);
                    }

                    @Override
                    public void onNext(Device device) {
                        modelAdapter.update(device);
                    }
                });
    }

    /**
     * Sends the device id, the name joined to room_did by a colon, the type as text, and fav. The
     * response body is ignored, and the same Device object passed in is emitted.
     */
    private Observable<Device> updateDevice(Device device) {
        return GizHttpMethod.getInstance()
                .updateDevicInfo(device.did, device.name + ":" + device.room_did, device.deviceType + "", device.fav).map(new Func1<ResponseBody, Device>() {
                    @Override
                    public Device call(ResponseBody responseBody) {
                        return device;
                    }
                });

    }

    /**
     * 设置当前位置以及电池电量信息
     *
     * @param pos
     * @param eletc 电量高中低分别为0，8， 16
     */
    public void setCurPos(int pos, int eletc) {
        // Updates the battery icon only when the level changes. It then moves one curtain line
        // from a position of 0 to 100; values above 100 leave both lines unchanged.
        IndexActivity activity = (IndexActivity) getActivity();

        Log.e("onClick", "onClick: " + pos);

        // Comparing with the previous level stops repeated reports from stacking snackbars.
        if(this.eletc != eletc){
            switch (eletc){
                // Every level other than 8 or 16, including 0 and 24, shows the green icon.
                default:
                    eletcImg.setImageResource(R.drawable.icon_green_electric_quantity);
                    break;
                case ELETCMIDE:
                    // Version 1 treats the middle level as low, with a red icon and a warning;
                    // other versions show yellow without a warning.
                    if(DataCommon.versionType == 1) {
                        eletcImg.setImageResource(R.drawable.icon_red_electric_quantity);
                        Snackbar snackbar = Snackbar.make(eletcImg, getString(R.string.noelect), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("I Know", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();
                            }
                        });
                        snackbar.show();
                    }else{
                        eletcImg.setImageResource(R.drawable.icon_yellow_electric_quantity);
                    }
                    break;
                case ELETCLESS:
                    // At the lowest level the mapping is reversed: version 1 shows yellow, and
                    // other versions show red with a warning that stays until dismissed.
                    if(DataCommon.versionType == 1){
                        eletcImg.setImageResource(R.drawable.icon_yellow_electric_quantity);
                    }else {
                        eletcImg.setImageResource(R.drawable.icon_red_electric_quantity);
                        final Snackbar snackbar = Snackbar.make(eletcImg, getString(R.string.noelect), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("I Know", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();

                            }
                        });
                        snackbar.show();
                    }
                    break;
            }
        }

        // Stored after the switch so the next call compares against this level.
        this.eletc = eletc;

        if (pos <= 100) {
            int realPosition = 100 - pos;
            if (isNight) {
                Log.e("dayNightCurtain", "夜帘 收=======> " + realPosition);
                // Night example: pos 30 sets the lower line to 1.0 - 0.30 = 0.70.
                dayNightCurtainView.setLowerLineRate(1.0F - pos * 0.01F);
            } else {
                if (pos == 99) {
                    pos = 100;
                }
                Log.e("dayNightCurtain", "日帘 收=======> " + realPosition);
                // Day example: pos 40 sets the upper line to 1.0 - 0.40 = 0.60.
                dayNightCurtainView.setUpperLineRate(1.0F - pos * 0.01F);
            }
        }
    }
}
