/*
 * Controls one curtain-type device: it shows its position on a 16-step arc (0 to 15), a battery
 * icon, and a list of saved positions, and it sends commands. Commands never go to the radio
 * directly; each one is posted on RxBus as a ControlEvent carrying bytes from DataCommon. Device
 * state comes in two ways: raw BLE notifications on the curtain status characteristic, and
 * NotifyData events on RxBus. Both end in setCurPos, which keeps the shared pos field in step with
 * the arc and the label. onResume loads the Device and Scene from GlobalCache and starts
 * notifications, and onPause stops them. Saved positions are Collect rows keyed by device MAC and
 * user name, and each change is also pushed to the server as the device's fav JSON.
 */
package com.gartalin.smartcur.deviceFragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.gartalin.smartcur.base.HttpMethod;
import com.gartalin.smartcur.main.MyBleManager;
import com.gartalin.smartcur.model.CheckUp;
import com.gartalin.smartcur.model.Collect;
import com.gartalin.smartcur.model.Collect_Table;
import com.gartalin.smartcur.model.Cur_SubScene;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.PRIORITY;
import com.gartalin.smartcur.model.Scene;
import com.gartalin.smartcur.setting.SettingActivity;
import com.gartalin.smartcur.utils.Base64Utils;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valroLio.ControlEvent;
import com.valroLio.NotifyData;
import com.valroLio.PromptDialog;
import com.marcinmoskala.arcseekbar.ArcSeekBar;
import com.marcinmoskala.arcseekbar.ProgressListener;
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
 * Registered as the arc's stop-tracking listener in onViewCreated, so invoke receives the step
 * where a drag ends. The host activity must be IndexActivity, because setCurPos and invoke cast to
 * it.
 */
public class DeviceType8VerticalFragment extends RxFragment implements ProgressListener {

    /**
     * Stores the flag in the arguments Bundle; onViewCreated reads it back under the same
     * "isScene" key.
     */
    public static DeviceType8VerticalFragment newInstance(boolean isScene) {

        Bundle args = new Bundle();
        DeviceType8VerticalFragment fragment = new DeviceType8VerticalFragment();
        args.putBoolean("isScene", isScene);
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.collect)
    ImageView collect;
    @BindView(R.id.curPos_rate)
    ArcSeekBar curPosRate;
    @BindView(R.id.prgTx)
    TextView prgTx;
    @BindView(R.id.et)
    EditText et;
    @BindView(R.id.btn_debug)
    Button btnDebug;
    @BindView(R.id.up)
    ImageView up;
    @BindView(R.id.pause)
    ImageView pause;
    @BindView(R.id.down)
    ImageView down;
    @BindView(R.id.sub_reduce)
    ImageView subReduce;
    @BindView(R.id.add_increase)
    ImageView addIncrease;
    @BindView(R.id.eletcIm)
    ImageView eletcIm;
    @BindView(R.id.cur_add)
    ImageView curAdd;
    @BindView(R.id.cur_sub)
    ImageView curSub;
    Unbinder unbinder;
    @BindView(R.id.add)
    TextView add;
    @BindView(R.id.sub)
    TextView sub;
    private int angle;
    public int type;
    private int height;
    private int Oldheight;
    private Bitmap btm1;


    private Device device;
    Snackbar snackbar;
    private boolean isScene;
    private ModelAdapter<Device> modelAdapter;
    private Scene scene;
    private ModelAdapter<Collect> modelAdapterCollect;


    private BottomSheetDialog bottomSheetDialog;
    private ImageView closeList;
    private RecyclerView collectList;
    /**
     * Values that the two battery bits (mask 0x18) of a status frame can take. setCurPos compares
     * the masked value with these; 0 and 0x18 both fall to its default branch.
     */
    public static final int ELETCENOUGH = 0;
    public static final int ELETCLESS = 0X10;
    public static final int ELETCMIDE = 0x08;
    private List<Collect> collects;
    private CollectAdapter collectAdapter;
    private int initHeight = 50;
    /**
     * Message codes for the handler. SETPASS has no case of its own and is served by the default
     * branch.
     */
    public static final int SETPASS = 0x05;
    public static final int GETLOCATION = 0X06;
    /**
     * Runs on the looper of the thread that creates the fragment. notification() schedules SETPASS
     * and then GETLOCATION on it, so the password frame is queued 300 ms before the location
     * query.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                case GETLOCATION:
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getLocation()));
                    break;
                default:
                    // The password frame is posted only while GlobalCache says control is over
                    // BLE; otherwise this message does nothing.
                    if (GlobalCache.getInstance().getControlState() == PRIORITY.BLE)
                        RxBus.getInstance().post(new ControlEvent(DataCommon.pass(GlobalCache.getInstance().getPassData())));
                    break;
            }
        }
    };
    boolean isFirst = true;
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * Starts at -1, which matches no masked battery value, so the first setCurPos call always sets
     * the icon.
     */
    private int eletc = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebuilds the full saved-position list for this device and user, stores it as JSON in
     * device.fav, and uploads it. The local Device row is updated only after the server call
     * succeeds; a failure is logged and the local row keeps its old fav.
     */
    private void saveToNet() {
        ModelAdapter<Device> modelAdapter = FlowManager.getModelAdapter(Device.class);

        collects = SQLite.select()
                .from(Collect.class)
                .where(Collect_Table.mac.eq(device.device_mac))
                .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                .queryList();
        // The list is wrapped so that the JSON has the shape {"fav":[...]}; an empty list gives
        // {"fav":[]}.
        HashMap<String, List<Collect>> stringListHashMap = new HashMap<>();

        stringListHashMap.put("fav", collects);

        String s = new Gson().toJson(stringListHashMap);
        device.fav = s;
        // The network call runs on the IO scheduler and the callbacks run on the main thread,
        // where the local update happens.
        updateDevice(device)
                .subscribeOn(Schedulers.io())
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
                        // The Device passed in is the same object updateDevice was given, so this
                        // writes the new fav value into the database.
                        modelAdapter.update(device);
                    }
                });
    }

    /**
     * Sends the device id, the name joined to room_did with ":", the type as a decimal string and
     * the fav JSON. For example, name "Living" and room_did 3 give "Living:3". The response body
     * is ignored and the input Device is emitted unchanged.
     */
    private Observable<Device> updateDevice(Device device) {
        return GizHttpMethod
                .getInstance()
                .updateDevicInfo(device.did, device.name + ":" + device.room_did, device.deviceType + "", device.fav)
                .map(new Func1<ResponseBody, Device>() {
                    @Override
                    public Device call(ResponseBody responseBody) {
                        return device;
                    }
                });
    }

    /**
     * Writes the current Device back to the local database before the views are unbound.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sysDevice();
        if (isScene) {

        }
        unbinder.unbind();

    }

    /**
     * A local database update only; nothing is sent to the server here.
     */
    private void sysDevice() {
        modelAdapter.update(device);
    }

    /**
     * Decodes the scene's JSON into sub-scenes and changes only those whose remark equals the MAC
     * of the current BLE device. It then uploads the scene and, on success, updates the local
     * Scene row. A remark that is null would throw in the equals call.
     */
    private void sysScene() {
        Gson gson = new Gson();
        List<Cur_SubScene> subScenes = gson.fromJson(scene.json, new TypeToken<List<Cur_SubScene>>() {
        }.getType());

        for (int i = 0; i < subScenes.size(); i++) {
            if (subScenes.get(i).remark.equals(GlobalCache.getInstance().getCurBleDevice().getMac())) {
                Cur_SubScene cur_subScene = subScenes.get(i);
                // Stores the step as decimal text, Base64-encoded; for example, step 7 is encoded
                // from the bytes of "7".
                cur_subScene.raw = Base64Utils.encode((pos + "").getBytes());
                cur_subScene.time = angle;

            }
        }

        // The edited list replaces scene.json before upload, so the local object changes even if
        // the request fails.
        String json = gson.toJson(subScenes);
        scene.json = json;

        ModelAdapter<Scene> modelAdapter = FlowManager.getModelAdapter(Scene.class);
        updateScene(scene).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Scene>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        unsubscribe();
                    }

                    @Override
                    public void onNext(Scene scene) {
                        modelAdapter.update(scene);
                        unsubscribe();
                    }
                });

    }

    /**
     * Builds the request body by hand. room_did is the scene's set_id (formatted with %d, so it
     * must be an integral type), n is the name as a JSON string with quotes and escapes, and info
     * is the whole Scene serialised by Gson. The server's reply is ignored and the same Scene is
     * emitted.
     */
    public Observable<Scene> updateScene(Scene scene) {
        Gson gson = new Gson();
        String str = String.format("{\"room_did\":%d,\"n\":%s,\"info\":%s}", scene.set_id, gson.toJson(scene.name), gson.toJson(scene));
        Log.e("updateScene", "updateScene: " + str);
        return HttpMethod
                .newInstance()
                .updateScene(str)
                .map(new Func1<JsonObject, Scene>() {
                    @Override
                    public Scene call(JsonObject jsonObject) {
                        return scene;
                    }
                });
    }

    /**
     * The Device and Scene are read from GlobalCache again on each resume, so changes made
     * elsewhere are picked up. Notifications are then re-registered, because onPause stops them.
     */
    @Override
    public void onResume() {
        super.onResume();
        device = GlobalCache.getInstance().getDevice();
        int deviceType = device.deviceType;
        scene = GlobalCache.getInstance().getScene();
        notification();
    }

    /**
     * Both buttons close the host activity, so the user cannot stay on this screen after this
     * dialog.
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
        promptDialog.show(getFragmentManager(), "");
    }

    /**
     * Set the first time notify succeeds or fails, and never cleared in this class. The password
     * and location frames are therefore scheduled at most once per fragment instance, even across
     * later resumes.
     */
    boolean isNotify;

    /**
     * Subscribes to the curtain status characteristic of the current BLE device. Whether
     * subscribing succeeds or fails, the password and location requests are scheduled, so the
     * device is queried even when notify reports an error.
     */
    void notification() {

        BleManager.getInstance().notify(GlobalCache.getInstance().getCurBleDevice()
                , MeshAgreement.CHARA_SERVERS_CUR().toString(),
                MeshAgreement.CHARA_STATUS_CUR().toString()
                , new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.e("onNotifySuccess", "onNotifySuccess: ");
                        if (!isNotify) {
                            isNotify = true;
                            handler.sendEmptyMessageDelayed(SETPASS, 100);
                            handler.sendEmptyMessageDelayed(GETLOCATION, 400);
                        }

                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.e("onNotifyFailure", "onNotifyFailure: " + exception);
                        // Error code 102 makes MyBleManager reconnect to the cached device, but
                        // only if one is set.
                        if (exception.getCode() == 102) {
                            //exception.getCode()  这个状态是 设备没连接上
                            if (GlobalCache.getInstance().getCurBleDevice() != null)
                                MyBleManager.getInstance().connectOne(GlobalCache.getInstance().getCurBleDevice(), true);
                        }

                        if (!isNotify) {
                            isNotify = true;
                            handler.sendEmptyMessageDelayed(SETPASS, 100);
                            handler.sendEmptyMessageDelayed(GETLOCATION, 400);
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Frames beginning E4 11 02 01 carry a result in byte 4; a zero there
                        // opens the dialog that closes the activity.
                        if (((data[0] & 0xFF) == 0xE4 && (data[1] & 0xFF) == 0x11 && (data[2] & 0xFF) == 0x02 && (data[3] & 0xFF) == 0x01)) {
                            if ((data[4] & 0xFF) == 0x00) {
                                showPassWrongDialog();
                            }
                        }
                        else if (((data[0] & 0xFF) == 0xE4 && (data[1] & 0xFF) == 0x11 && (data[2] & 0xFF) == 0x02 && (data[3] & 0xFF) == 0xFD)) {
                            // For frames beginning E4 11 02 FD, the whole frame is shown as text
                            // in a warning toast.
                            Toasty.warning(getContext(), new String(data)).show();
                        }
                        else {
                            Log.d("setupNotification", "onNext: " + ArraysUtils.bytesToHexString(data, ","));

                            // Any other frame is treated as a status report. Frames shorter than
                            // two bytes, or starting with a zero byte, are dropped before the
                            // position bytes are read.
                            if (data.length < 2) return;
                            if (data[0] == 0) return;
                            // The last byte is the position step, read unsigned. The byte before
                            // it holds the battery bits (mask 0x18) and the setting bit (0x02).
                            // The byte before that, if any, is the frame type.
                            int pos = data[data.length - 1] & 0xFF;
                            int eletc = data[data.length - 2] & 0x18;
                            int isSetting = data[data.length - 2] & 0x02;
                            // This is read as a signed byte and compared with (byte) 0xD2, so both
                            // sides are the same negative value. Masking with 0xFF here would make
                            // the test fail.
                            int type = data.length >= 3 ? data[data.length - 3] : 0;

                            Log.e("onCharacteristicChanged", "onCharacteristicChanged: " + isSetting);
                            // The setting bit has opposite meanings by version: versionType 1 asks
                            // for setup when the bit is set (value 2), and versionType 2 asks when
                            // it is clear (value 0). Other versions never show the prompt.
                            if (type == (byte) 0xD2 && ((DataCommon.versionType == 1 && isSetting == 2) || ((DataCommon.versionType == 2 && isSetting == 0)))) {
                                showSnakeBar(getString(R.string.needtosetting));
                            }
                            // The local pos and eletc declared above shadow the fields; setCurPos
                            // is what stores them.
                            setCurPos(pos, eletc);
                        }
                    }

                });

    }

    /**
     * Stops the notification started in onResume on the same service and characteristic.
     */
    @Override
    public void onPause() {
        super.onPause();
        BleManager.getInstance().stopNotify(GlobalCache.getInstance().getCurBleDevice(), MeshAgreement.CHARA_SERVERS_CUR().toString(),
                MeshAgreement.CHARA_STATUS_CUR().toString());
    }

    /**
     * Reuses the single indefinite snackbar made in onViewCreated, so it must not be called before
     * that method has run.
     */
    void showSnakeBar(String msg) {
        snackbar.setText(msg);
        snackbar.show();
    }

    /**
     * The ModelAdapter for Device is fetched here because onDestroyView calls sysDevice through
     * it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_type8, container, false);
        modelAdapter = FlowManager.getModelAdapter(Device.class);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Reads the isScene argument, prepares the settings snackbar, loads the bitmap and the RxBus
     * subscription, and then attaches the arc listener and the long-press handler for saving.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        if (getArguments() != null) {
            isScene = getArguments().getBoolean("isScene");
            Log.e("onViewCreated", "onViewCreated: " + isScene);

        }

        // The snackbar is anchored to the up button and has no timeout. Its action opens settings
        // with device.name; device is assigned in onResume, which runs before the user can see
        // this snackbar.
        snackbar = Snackbar.make(up, "snackbar", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("go to setting", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.start(getContext(), device.name);
                snackbar.dismiss();
            }
        });
        Log.e("onViewCreated", "onViewCreated: " + isScene);
        initView();
        curPosRate.setOnStopTrackingTouch(this);

        // A long press saves the current position under a name. Without a network connection it
        // only shows a warning, and it returns true in both cases so that no normal click follows.
        collect.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!CheckUp.checkNet(getContext())) {
                    Toasty.warning(getContext(), getString(R.string.nonet)).show();
                    return true;
                }
                showEditNameDialog();
                return true;
            }
        });

    }

    /**
     * Records the curtain bitmap's height, gets the ModelAdapter for Collect, and listens for
     * NotifyData on RxBus until the fragment is destroyed.
     */
    private void initView() {
        btm1 = BitmapFactory.decodeResource(getResources(), R.drawable.btn_curtain);
        height = btm1.getHeight();
        Oldheight = btm1.getHeight();
        modelAdapterCollect = FlowManager.getModelAdapter(Collect.class);
        // bindUntilEvent(DESTROY) ends this subscription with the fragment. Because of it, the
        // subscription outlives onPause, and position updates still reach the views while the
        // fragment is only paused.
        RxBus.getInstance().toObserverable(NotifyData.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(new Subscriber<NotifyData>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(NotifyData notifyData) {
                        int type = notifyData.getType();
                        switch (type) {
                            case NotifyData.DATA:
                                setCurPos(notifyData.getPos(),notifyData.getElect());
                                break;
                            // Any NotifyData type other than DATA registers the BLE notification
                            // again, which also covers the case where the link was rebuilt.
                            default:
                                notification();
                                break;

                        }
                    }
                });
    }

    /**
     * Opens IndexActivity with the given name in the "remark" extra; it does not open this
     * fragment.
     */
    public static void start(Context context, String name) {
        Intent starter = new Intent(context, IndexActivity.class);
        starter.putExtra("remark", name);
        context.startActivity(starter);
    }

    /**
     * Each button case returns after posting its command. Only btn_debug breaks out of the switch
     * and reaches the raw hex send at the end.
     */
    @OnClick({R.id.add_increase, R.id.btn_debug, R.id.collect, R.id.cur_add, R.id.cur_sub, R.id.down, R.id.pause, R.id.sub_reduce, R.id.up})
    public void onClick(View view) {
        switch (view.getId()) {
            // These two buttons move the arc to its ends (15 or 0) and send the vertical direction
            // frames. The pos field is not changed here.
            case R.id.cur_add:
                curPosRate.setProgress(15);
                prgTx.setText("100%");
                RxBus.getInstance().post(new ControlEvent(DataCommon.getVerticalShun()));
                return;
            case R.id.cur_sub:
                curPosRate.setProgress(0);
                prgTx.setText("0%");
                RxBus.getInstance().post(new ControlEvent(DataCommon.getVerticalNi()));
                return;
            // up and down set isMove; pause clears isCollect. These flags are only written, never
            // read, in this class.
            case R.id.up:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getUpData()));
                isMove = true;
                return;
            case R.id.down:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getDownData()));
                isMove = true;
                return;
            case R.id.pause:
                isCollect = false;
                RxBus.getInstance().post(new ControlEvent(DataCommon.getPauseData()));
                return;
            case R.id.collect:
                _handleColletList();
                return;
            // The step goes up by one and stops at 15. For example, step 14 becomes 15 and shows
            // "100%", while step 9 becomes 10 and shows "60%". The new step is sent first, and
            // then the arc and the label follow.
            case R.id.add_increase:
                if (pos < 15) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosVerticalData(++pos)));
                    curPosRate.setProgress(pos);
                    if (pos == 15) {
                        prgTx.setText("100%");
                    } else
                        prgTx.setText(pos * 6 + "%");
                }
                return;
            // The step goes down by one and stops at 0. For example, step 1 becomes 0 and shows
            // "0%". No value reached here can be 15, so the label always comes from step times 6.
            case R.id.sub_reduce:
                if (pos > 0) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosVerticalData(--pos)));
                    curPosRate.setProgress(pos);
                    if (pos == 15) {
                        prgTx.setText("100%");
                    } else
                        prgTx.setText(pos * 6 + "%");
                }
                return;
            case R.id.btn_debug:
                break;

        }
        // The EditText is read as a hex string and posted as raw bytes.
        if (et.getText().toString() != null)
            RxBus.getInstance().post(new ControlEvent(HexUtil.hexStringToBytes(et.getText().toString())));
    }

    /**
     * A new bottom sheet and list view are built on each tap, so the list always shows what is in
     * the database now.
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

    /**
     * Loads the saved positions for the cached device's MAC and the current user into the collects
     * field that CollectAdapter reads. A new adapter replaces any old one.
     */
    private void setupCollectListView() {
        collects = SQLite.select()
                .from(Collect.class)
                .where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac))
                .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                .queryList();

        collectAdapter = new CollectAdapter();
        collectList.setHasFixedSize(true);
        collectList.setItemAnimator(new DefaultItemAnimator());
        collectList.setLayoutManager(new LinearLayoutManager(getContext()));
        collectList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        collectList.setAdapter(collectAdapter);
    }

    /**
     * Asks for a name and saves the current step as a Collect row. An empty name, a fifth entry or
     * a duplicate name leaves the dialog open. A successful save closes it and uploads the list.
     */
    private void showEditNameDialog() {
        EditDialogFragment editDialogFragment = EditDialogFragment.newInstance(getString(R.string.collect_name), "");
        editDialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                editDialogFragment.dismiss();
            }

            @Override
            public void onSubmit() {
                if (!TextUtils.isEmpty(editDialogFragment.getEditString())) {
                    List<Collect> collects = SQLite.select()
                            .from(Collect.class)
                            .where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac))
                            .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                            .queryList();

                    // Each device and user may keep at most four saved positions.
                    if (collects.size() >= 4) {
                        Toast.makeText(getContext(), getString(R.string.collect_max_num), Toast.LENGTH_SHORT).show();
                    } else {
                        Collect collect = SQLite.select().from(Collect.class)
                                .where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac))
                                .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                                .and(Collect_Table.n.eq(editDialogFragment.getEditString()))
                                .querySingle();
                        // A row with the same name is only a warning and nothing is inserted, so
                        // names stay unique for each device and user.
                        if (collect != null) {
                            if (collect.n.equals(editDialogFragment.getEditString())) {
                                Toasty.warning(getContext(), getContext().getString(R.string.nameexist)).show();
                            }
                            return;
                        }
                        Collect collect1 = new Collect();
                        collect1.mac = device.device_mac;
                        collect1.n = editDialogFragment.getEditString();
                        // The step is stored as a percentage by multiplying by 6, with no 100%
                        // special case. Step 15 is stored as 90, and the list divides by 6 to get
                        // 15 back.
                        collect1.r = pos * 6;
                        collect1.username = GlobalCache.getInstance().getUserName();
                        modelAdapterCollect.insert(collect1);
                        isCollect = true;
                        isMove = false;
                        Toasty
                                .success(getContext(), getContext().getString(R.string.collectsuc))
                                .show();
                        // The row is inserted locally before the upload. If the upload fails, the
                        // local list still holds the new entry.
                        saveToNet();
                        editDialogFragment.dismiss();
                    }
                } else {
                    Toasty.warning(getContext(), getContext().getString(R.string.namenotnull)).show();
                }
            }
        });

        editDialogFragment.show(getFragmentManager(), "");
    }

    /**
     * pos is the current step from 0 to 15, shared by the buttons, the arc, the saved-position
     * list and setCurPos.
     */
    boolean isMove;
    boolean isCollect;
    private int pos;

    /**
     * Applies one status report: it updates the host activity's percentage, updates the battery
     * icon only when the battery bits change, then normalises the step and refreshes the arc and
     * the label.
     */
    public void setCurPos(int pos, int eletc) {
        IndexActivity activity = (IndexActivity) getActivity();
        // The activity gets the step times 6 without the 100% special case, so step 15 reports
        // 90. The host must be IndexActivity, or this cast throws.
        activity.pos = (pos > 100 ? pos - 128 : pos) * 6;
        Log.e("setCurPos", "setCurPos: " + pos);
        if (this.eletc != eletc)
            switch (eletc) {
                // In versionType 1 the 0x10 bits show a yellow icon. In other versions they show a
                // red icon and a low-battery snackbar that stays until dismissed.
                case ELETCLESS:
                    if (DataCommon.versionType == 1) {
                        eletcIm.setImageResource(R.drawable.icon_yellow_electric_quantity);
                    }
                    else {
                        eletcIm.setImageResource(R.drawable.icon_red_electric_quantity);
                        Snackbar snackbar = Snackbar.make(up, getString(R.string.noelect), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("I Know", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();
                            }
                        });
                        snackbar.show();

                    }
                    break;
                // Here the mapping is reversed: versionType 1 shows red and the snackbar for 0x08,
                // and other versions show yellow.
                case ELETCMIDE:
                    if (DataCommon.versionType == 1) {
                        eletcIm.setImageResource(R.drawable.icon_red_electric_quantity);
                        Snackbar snackbar = Snackbar.make(up, getString(R.string.noelect), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("I Know", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();
                            }
                        });
                        snackbar.show();
                    }
                    else {
                        eletcIm.setImageResource(R.drawable.icon_yellow_electric_quantity);
                    }

                    break;
                // Masked values 0 and 0x18 fall here and show a green icon.
                default:
                    eletcIm.setImageResource(R.drawable.icon_green_electric_quantity);
                    break;
            }
        this.eletc = eletc;
        // Steps above 100 are brought back by subtracting 128. For example, 138 becomes 10, which
        // shows "60%".
        if (pos > 100)
            pos = pos - 128;
        this.pos = pos;
        curPosRate.setProgress(pos);
        // Step 15 is shown as 100% because 15 times 6 would read 90%.
        if (pos == 15) {
            prgTx.setText("100%");
        } else
            prgTx.setText(pos * 6 + "%");
    }

    /**
     * Called with the step where an arc drag ends. It sets pos and the activity's percentage (step
     * times 6, so 15 gives 90), updates the label, and sends that step to the device.
     */
    @Override
    public void invoke(int i) {
        Log.e("invoke", "invoke: " + i);
        pos = i;
        IndexActivity activity = (IndexActivity) getActivity();
        activity.pos = pos * 6;
        if (pos == 15) {
            prgTx.setText("100%");
        } else
            prgTx.setText(pos * 6 + "%");
        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosVerticalData(i)));
    }

    /**
     * Shows the fragment's collects list by name; it reads that list each time rather than keeping
     * a copy.
     */
    class CollectAdapter extends RecyclerSwipeAdapter<CollectAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_index_collect, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder viewHolder, final int position) {
            viewHolder.collectName.setText(collects.get(position).n);
        }

        @Override
        public int getItemCount() {
            // A null list, before any query has run, counts as empty.
            return collects == null ? 0 : collects.size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe;
        }

        /**
         * Tapping a row moves the curtain to that saved position and closes the bottom sheet.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.collectName)
            TextView collectName;
            @BindView(R.id.ll)
            LinearLayout ll;

            public MyViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The stored percentage is turned back into a step by dividing by 6. For
                        // example, 42 gives step 7 and 90 gives step 15, which shows "100%".
                        int r = collects.get(getAdapterPosition()).r / 6;
                        pos = r;
                        if (r == 15) {
                            prgTx.setText("100%");
                        } else
                            prgTx.setText((r * 6 + "%"));
                        curPosRate.setProgress(r);
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosVerticalData(r)));
                        bottomSheetDialog.dismiss();
                    }
                });
            }
        }
    }
}
