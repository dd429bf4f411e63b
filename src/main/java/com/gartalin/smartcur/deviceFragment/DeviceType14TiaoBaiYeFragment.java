/*
 * Android fragment that controls one blind over Bluetooth and shows its state. Position, up, down
 * and pause commands go out as ControlEvent posts on RxBus; device status comes back through a BLE
 * notify subscription or NotifyData bus events, and both paths end in setCurPos, which updates the
 * seekbars, the battery icon and the height field. A Handler and a Runnable pass messages back and
 * forth to step that height while the blind moves. Saved positions are Collect rows in the local
 * DBFlow store, shown in a bottom sheet and uploaded as JSON in the device's fav field. Lifecycle
 * order: onCreateView binds the views, onViewCreated builds the snackbar and listeners, onResume
 * loads device and scene from GlobalCache and subscribes, onPause unsubscribes, and onDestroyView
 * saves the device and unbinds.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
import com.gartalin.smartcur.weight.BaiCurImg;
import com.gartalin.smartcur.weight.CurImagView;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.exception.BleException;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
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

public class DeviceType14TiaoBaiYeFragment extends RxFragment implements CurImagView.onCurListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set true after the first notify success or failure so the password and location requests are
     * scheduled only once. Nothing in this class ever clears it.
     */
    boolean isNotify;
    //记录上次点击时间
    long lastTime;
    private RecyclerView collectList;
    int xiangUp;
    int xiangDown;
    Snackbar snackbar;
    @BindView(R.id.baicur)
    BaiCurImg baicur;
    Unbinder unbinder;
    private boolean isScene;
    /**
     * Messages start and stop the height animation and send the delayed BLE password and location
     * requests. For every message, any pending runnable is removed first, so only one animation
     * step is ever queued. UPSETTING (1) has no case of its own and falls into default.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            handler.removeCallbacks(runnable);
            switch (what) {
                // Sets direction 3 and runs a step 300 ms later. The runnable sends DOWNSETTING
                // back after 10 ms, so height changes by 15 about every 310 ms.
                case DOWNSETTING:
                    //下拉,方向向下
                    type = 3;
                    handler.postDelayed(runnable, 300);
                    break;
                case MIDDSETTING:
                    // Direction 2 makes the next runnable run stop the loop without changing
                    // height.
                    type = 2;
                    handler.postDelayed(runnable, 300);
                    break;

                case GETLOCATION:
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getLocation()));
                    break;
                // The password is only pushed when the current control path is BLE; under any
                // other priority the message does nothing.
                case SETPASS:
                    //发送插件连接密码
                    if (GlobalCache.getInstance().getControlState() == PRIORITY.BLE)
                        RxBus.getInstance().post(new ControlEvent(DataCommon.pass(GlobalCache.getInstance().getPassData())));
                    break;
                default:
                    //抬起,方向向上
                    type = 1;
                    handler.postDelayed(runnable, 300);
                    break;

            }
        }
    };
    private int pos;
    private Bitmap btm1;
    /**
     * Bitmap height read once in initView. It is the full-down reference that position percentages
     * are scaled against.
     */
    private int Oldheight;
    /**
     * Only read by sysScene, where it becomes the sub-scene's time value. Nothing in this class
     * assigns it.
     */
    private int angle;
    private int height;
    private String name;
    private Scene scene;
    /**
     * Animation direction read by runnable: 3 lowers, 2 pauses, and any other value raises.
     */
    public int type;
    public static final int UPSETTING = 1;
    public static final int MIDDSETTING = 2;
    public static final int DOWNSETTING = 3;
    public static final int GETLOCATION = 6;
    public static final int SETPASS = 5;
    //电量充足
    public static final int ELETCENOUGH = 0;
    //电量不足
    public static final int ELETCLESS = 0b10000;
    //电量中
    public static final int ELETCMIDE = 0b1000;
    /**
     * Set while a drag on the curtain image is in progress so the first OnSolling call cancels the
     * animation. The next runnable run clears it.
     */
    boolean isSoll;
    /**
     * Lower bound for the rising animation. Height is clamped here, e.g. 60 minus 15 gives 45,
     * which becomes 50.
     */
    private int initHeight = 50;
    @BindView(R.id.eletcIm)
    ImageView eletcIm;
    @BindView(R.id.curPos_rate)
    VerticalSeekBar curPosRate;
    @BindView(R.id.prgTx_rate)
    TextView prgTxRate;
    @BindView(R.id.add_rate)
    ImageView addRate;
    @BindView(R.id.sub_rate)
    ImageView subRate;
    private BottomSheetDialog bottomSheetDialog;
    private ImageView closeList;
    private RelativeLayout.LayoutParams layoutParams;
    //逐步改变窗帘图片高度
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            isSoll = false;
            if (type != DeviceType14TiaoBaiYeFragment.MIDDSETTING && type != DeviceType14TiaoBaiYeFragment.DOWNSETTING) {
                //抬起
                if (height > initHeight) {
                    height -= 15;
                    if (height < initHeight) {
                        height = initHeight;
                    }
                    Bitmap.createScaledBitmap(btm1, btm1.getWidth(), height, false);
                    handler.sendEmptyMessageDelayed(UPSETTING, 10);
                }

            } else if (type == DeviceType14TiaoBaiYeFragment.DOWNSETTING) {
                //放下
                if (height < Oldheight) {
                    height += 15;
                    Bitmap.createScaledBitmap(btm1, btm1.getWidth(), height, false);
                    handler.sendEmptyMessageDelayed(DeviceType14TiaoBaiYeFragment.DOWNSETTING, 10);
                }
            } else {
                //暂停
                handler.removeCallbacks(runnable);
            }
        }
    };
    boolean isFirst = true;
    boolean isMove;
    private Device device;
    private List<Collect> collects;
    private CollectAdapter collectAdapter;
    private ModelAdapter<Device> modelAdapter;
    private ModelAdapter<Collect> modelAdapterCollect;
    boolean isCollect;
    /**
     * Starts at -1, a value the 0x18 mask can never produce, so the first setCurPos always sets a
     * battery icon.
     */
    private int eletc = -1;
    @BindView(R.id.prgTx)
    TextView prgTx;
    @BindView(R.id.sub)
    TextView sub;
    @BindView(R.id.curPos)
    SeekBar curPos;
    @BindView(R.id.add)
    TextView add;
    @BindView(R.id.up)
    ImageView up;
    @BindView(R.id.down)
    ImageView down;
    @BindView(R.id.pause)
    ImageView pause;
    @BindView(R.id.collect)
    ImageView collect;

    /**
     * The isScene flag travels in the arguments Bundle and is read back in onViewCreated.
     */
    public static DeviceType14TiaoBaiYeFragment newInstance(boolean isScene) {

        Bundle args = new Bundle();

        DeviceType14TiaoBaiYeFragment fragment = new DeviceType14TiaoBaiYeFragment();
        args.putBoolean("isScene", isScene);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Either button closes the host activity. This is shown when the device reports an empty
     * password.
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


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //将数据发送到服务器
    private void saveToNet() {
        final ModelAdapter<Device> modelAdapter = FlowManager.getModelAdapter(Device.class);
        collects = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(device.device_mac)).and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName())).queryList();
        HashMap<String, List<Collect>> stringListHashMap = new HashMap<>();
        stringListHashMap.put("fav", collects);
        String s = new Gson().toJson(stringListHashMap);
        device.fav = s;
        updateDevice(device).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Device>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e("onError", "onError: " + e);
            }

            @Override
            public void onNext(Device device) {
                //将本地数据更新
                modelAdapter.update(device);
            }
        });

    }

    /**
     * Sends did, name joined to room_did with a colon, the device type as text, and fav. The
     * response body is ignored, and the same Device object is emitted.
     */
    private Observable<Device> updateDevice(final Device device) {
        return GizHttpMethod.getInstance().updateDevicInfo(device.did, device.name + ":" + device.room_did, device.deviceType + "", device.fav).map(new Func1<ResponseBody, Device>() {
            @Override
            public Device call(ResponseBody responseBody) {

                return device;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //将数据保存
        sysDevice();
        if (isScene) {
        }
        // Drops any queued animation step before the views are unbound, so runnable never touches
        // a detached fragment.
        handler.removeCallbacks(runnable);
        unbinder.unbind();
    }

    private void sysDevice() {
        modelAdapter.update(device);
    }

    /**
     * Parses scene.json as a list of sub-scenes. For each one whose remark matches the connected
     * BLE MAC, it stores pos as Base64 of its decimal text (pos 45 encodes the bytes of "45") and
     * angle as time. It then uploads and updates the local Scene row only on success.
     */
    private void sysScene() {
        Gson gson = new Gson();
        //遍历场景找到当前位置
        List<Cur_SubScene> subScenes = gson.fromJson(scene.json, new TypeToken<List<Cur_SubScene>>() {
        }.getType());
        for (int i = 0; i < subScenes.size(); i++) {
            if (subScenes.get(i).remark.equals(GlobalCache.getInstance().getCurBleDevice().getMac())) {
                Cur_SubScene cur_subScene = subScenes.get(i);
                //更新该子场景的raw数据
                cur_subScene.raw = Base64Utils.encode((pos + "").getBytes());
                cur_subScene.time = angle;
            }
        }
        String json = gson.toJson(subScenes);
        scene.json = json;
        final ModelAdapter<Scene> modelAdapter = FlowManager.getModelAdapter(Scene.class);
        updateScene(scene).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Scene>() {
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
     * The body is {"room_did":set_id,"n":name,"info":scene}. The name and scene go through Gson,
     * so the name is quoted and escaped. Only set_id is inserted raw, as a number.
     */
    public Observable<Scene> updateScene(final Scene scene) {
        Gson gson = new Gson();
        String str = String.format("{\"room_did\":%d,\"n\":%s,\"info\":%s}", scene.set_id, gson.toJson(scene.name), gson.toJson(scene));
        Log.e("updateScene", "updateScene: " + str);
        return HttpMethod.newInstance().updateScene(str).map(new Func1<JsonObject, Scene>() {
            @Override
            public Scene call(JsonObject jsonObject) {
                return scene;
            }
        });
    }

    /**
     * Device and scene are fetched fresh from GlobalCache on every resume, so a change made
     * elsewhere is picked up when the fragment returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        //获取要操作的设备
        device = GlobalCache.getInstance().getDevice();
        int device_id = device.deviceType;
        //获取要操作的场景
        scene = GlobalCache.getInstance().getScene();
        //刷新按钮
        down.setImageResource(R.drawable.btn_down);
        up.setImageResource(R.drawable.btn_up);
        notification();
    }

    /**
     * Subscribes to the curtain status characteristic. Success and failure both schedule SETPASS
     * after 100 ms and GETLOCATION after 400 ms, so the password is sent before the position
     * query.
     */
    void notification() {
        BleManager.getInstance().notify(GlobalCache.getInstance().getCurBleDevice(), MeshAgreement.CHARA_SERVERS_CUR().toString(), MeshAgreement.CHARA_STATUS_CUR().toString(), new BleNotifyCallback() {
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
            public void onNotifyFailure(final BleException exception) {
                Log.e("onNotifyFailure", "onNotifyFailure: " + exception);
                // Error code 102 triggers a reconnect of the current BLE device, when one is
                // cached.
                if (exception.getCode() == 102) {
                    //执行重连
                    if (GlobalCache.getInstance().getCurBleDevice() != null) {
                        MyBleManager.getInstance().connectOne(GlobalCache.getInstance().getCurBleDevice(), true);
                    }
                }
                if (!isNotify) {
                    isNotify = true;
                    handler.sendEmptyMessageDelayed(SETPASS, 100);
                    handler.sendEmptyMessageDelayed(GETLOCATION, 400);
                }
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // A reply starting e4 11 02 01 answers the password query. A zero in byte 4 means
                // no password is set, which ends the screen through showPassWrongDialog.
                if ((data[0] & 0xff) == 0xe4 && (data[1] & 0xff) == 0x11 && (data[2] & 0xff) == 0x02 && (data[3] & 0xff) == 0x01) {
                    if ((data[4] & 0xff) == 0) {
                        //查询到空密码
                        //弹框提示
                        showPassWrongDialog();
                    }
                } else if ((data[0] & 0xff) == 0xe4 && (data[1] & 0xff) == 0x11 && (data[2] & 0xff) == 0x02 && (data[3] & 0xff) == 0xfd) {
                    Toasty.warning(getContext(), new String(data)).show();
                } else {
                    Log.d("setupNotification", "onNext: " + ArraysUtils.bytesToHexString(data, ","));
                    // Any other frame with a non-zero first byte is a status frame read from its
                    // tail. For example, a tail of D2 0A 32 gives position 0x32 = 50, battery 0x0A
                    // & 0x18 = 8 (medium) and config bit 0x0A & 0x02 = 2.
                    if (data.length >= 2 && data[0] != 0) {

                        int pos = data[data.length - 1] & 0xff;
                        //获取电量状态
                        int eletc = (data[data.length - 2] & 0x18);
                        //获取是否配置
                        int isSetting = data[data.length - 2] & 0x02;
                        // The config bit is only checked when the third-to-last byte is 0xD2. Its
                        // meaning depends on versionType: version 1 needs setup when the bit is
                        // set, and version 2 needs setup when it is clear.
                        if (data.length >= 3 && data[data.length - 3] == (byte) 0xD2) {
                            if ((DataCommon.versionType == 1 && isSetting == 2) || (DataCommon.versionType == 2 && isSetting == 0)) {
                                showSnakeBar(getString(R.string.needtosetting));
                            }
                        }

                        //设置位置与电量提示
                        setCurPos(pos, eletc);
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the same service and characteristic pair that notification() subscribed to, so
        // status frames arrive only while the fragment is resumed.
        BleManager.getInstance().stopNotify(GlobalCache.getInstance().getCurBleDevice(), MeshAgreement.CHARA_SERVERS_CUR().toString(), MeshAgreement.CHARA_STATUS_CUR().toString());
    }

    /**
     * Reuses the single indefinite snackbar built in onViewCreated, so it must not be called
     * before that.
     */
    void showSnakeBar(String msg) {
        snackbar.setText(msg);
        snackbar.show();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_type14, container, false);
        unbinder = ButterKnife.bind(this, view);
        // This adapter is the one sysDevice uses when the view is destroyed.
        modelAdapter = FlowManager.getModelAdapter(Device.class);
        return view;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        if (getArguments() != null) {
            isScene = getArguments().getBoolean("isScene");
            Log.e("onViewCreated", "onViewCreated: " + isScene);
        }
        // The snackbar is anchored to the up button. Its action opens settings for the current
        // device name.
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
        // A long press on the star saves the current position as a named favorite, but only when
        // CheckUp reports a network, because saving also uploads.
        collect.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!CheckUp.checkNet(getContext())) {
                    Toasty.warning(getContext(), getString(R.string.nonet)).show();
                } else {
                    showEditNameDialog();
                }
                return true;
            }
        });
    }

    /**
     * Both height and Oldheight start at the bitmap's height, which the position formulas read as
     * 0%. NotifyData events arrive on the main thread until DESTROY. A DATA event updates the
     * position, and any other type re-subscribes to BLE notifications.
     */
    private void initView() {
        btm1 = BitmapFactory.decodeResource(getResources(), R.drawable.btn_curtain);
        height = btm1.getHeight();
        Oldheight = btm1.getHeight();
        curPos.setOnSeekBarChangeListener(this);
        modelAdapterCollect = FlowManager.getModelAdapter(Collect.class);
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
                        int type = notifyData.getType();
                        switch (type) {
                            case NotifyData.DATA:
                                setCurPos(notifyData.getPos(), notifyData.getElect());
                                break;
                            default:
                                notification();
                                break;
                        }

                    }
                });
        curPosRate.setOnSeekBarChangeListener(this);
    }

    /**
     * Opens IndexActivity with the given name in the "remark" extra.
     */
    public static void start(Context context, String name) {
        Intent starter = new Intent(context, IndexActivity.class);
        starter.putExtra("remark", name);
        context.startActivity(starter);
    }

    //用户操作
    @OnClick({R.id.add_rate
            , R.id.sub_rate, R.id.sub, R.id.add, R.id.up, R.id.down, R.id.pause, R.id.collect})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sub:
            case R.id.sub_rate:
                //防止过快点击
                if (System.currentTimeMillis() - lastTime >= 800) {
                    lastTime = System.currentTimeMillis();
                    //比率减
                    if (pos > 0) {
                        pos--;
                        curPos.setProgress(pos);
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos)));
                    }
                }
                break;
            case R.id.add:
            case R.id.add_rate:
                if (System.currentTimeMillis() - lastTime >= 800) {
                    lastTime = System.currentTimeMillis();
                    //比率加
                    if (pos < 100) {
                        pos++;
                        curPos.setProgress(pos);
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos)));
                    }
                }
                break;
            default:
                //显示上升动画
                handler.sendEmptyMessageDelayed(DeviceType14TiaoBaiYeFragment.UPSETTING, 10);
                RxBus.getInstance().post(new ControlEvent(DataCommon.getUpData()));
                isMove = true;
                break;
            case R.id.pause:
                // Pause sends the stop command and posts MIDDSETTING immediately, which sets
                // direction 2 so the next animation step ends the loop.
                isCollect = false;
                //暂停
                RxBus.getInstance().post(new ControlEvent(DataCommon.getPauseData()));
                handler.sendEmptyMessageDelayed(DeviceType14TiaoBaiYeFragment.MIDDSETTING, 0);
                break;
            case R.id.down:
                //显示下降动画
                handler.sendEmptyMessageDelayed(DeviceType14TiaoBaiYeFragment.DOWNSETTING, 10);
                RxBus.getInstance().post(new ControlEvent(DataCommon.getDownData()));
                isMove = true;
                break;
            case R.id.collect:
                //收藏列表
                _handleColletList();
                break;
        }
    }

    /**
     * Builds a new bottom sheet on each tap. The list is filled before show, and the close icon
     * dismisses it.
     */
    void _handleColletList() {
        bottomSheetDialog = new BottomSheetDialog(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_list_collect, null);
        bottomSheetDialog.setContentView(view);
        closeList = view.findViewById(R.id.close_list);
        collectList = view.findViewById(R.id.collect_list_view);
        closeList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });
        setupCollectListView();
        bottomSheetDialog.show();
    }

    /**
     * Reassigns the shared collects field that CollectAdapter reads directly. Favorites are
     * filtered by the current device MAC and user name.
     */
    private void setupCollectListView() {
        collects = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac)).and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName())).queryList();
        collectAdapter = new CollectAdapter();
        collectList.setHasFixedSize(true);
        collectList.setItemAnimator(new DefaultItemAnimator());
        collectList.setLayoutManager(new LinearLayoutManager(getContext()));
        collectList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        collectList.setAdapter(collectAdapter);
    }

    /**
     * Validation runs in order: an empty name warns, four or more saved favorites blocks the save,
     * and an existing name for this device and user warns. In all three cases the dialog stays
     * open. Only a new name is inserted with the current pos, uploaded with saveToNet, and the
     * dialog dismissed.
     */
    private void showEditNameDialog() {
        final EditDialogFragment editDialogFragment = EditDialogFragment.newInstance(getString(R.string.collect_name), "");
        editDialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                editDialogFragment.dismiss();
            }

            @Override
            public void onSubmit() {
                if (!TextUtils.isEmpty(editDialogFragment.getEditString())) {
                    List<Collect> collects = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac)).and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName())).queryList();
                    if (collects.size() >= 4) {
                        Toast.makeText(getContext(), getString(R.string.collect_max_num), Toast.LENGTH_SHORT).show();
                    } else {
                        //判断名字是否重复
                        Collect collect1 = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac)).and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName())).and(Collect_Table.n.eq(editDialogFragment.getEditString())).querySingle();
                        if (collect1 != null) {
                            if (collect1.n.equals(editDialogFragment.getEditString())) {
                                //名字重复
                                Toasty.warning(getContext(), getContext().getString(R.string.nameexist)).show();
                            }
                        } else {
                            Collect collect = new Collect();
                            collect.mac = device.device_mac;
                            collect.n = editDialogFragment.getEditString();
                            collect.r = pos;
                            collect.username = GlobalCache.getInstance().getUserName();
                            modelAdapterCollect.insert(collect);
                            isCollect = true;
                            isMove = false;
                            Toasty.success(getContext(), getContext().getString(R.string.collectsuc)).show();
                            saveToNet();
                            editDialogFragment.dismiss();
                        }
                    }
                } else {
                    //名字不能为空
                    Toasty.warning(getContext(), getContext().getString(R.string.namenotnull)).show();
                }
            }
        });
        editDialogFragment.show(getFragmentManager(), "");
    }

    //曲线开始时的回调
    @Override
    public void onSollStart() {
        handler.removeCallbacks(runnable);
    }

    //运行曲线时的回调
    @Override
    public void OnSolling(int hight) {
        Log.e("onBitHight", "onBitHight: " + hight);
        //开发发送数据去抖，使其在运行过程中不改变图片
        if (!isSoll) {
            isSoll = true;
            handler.removeCallbacks(runnable);
        }
        if (hight >= 50 && hight <= Oldheight) {
            height = hight;
            Bitmap.createScaledBitmap(btm1, btm1.getWidth(), hight, false);
            int pos = 100 - (height * 100 / Oldheight);
            curPos.setProgress(pos);
        }
    }

    //曲线结束由上层通知发送数据
    @Override
    public void onSollEnd() {
        Log.e("onSetData", "onSetData: " + ((Oldheight - height) * 100 / Oldheight));
        int pos = ((Oldheight - height) * 100 / Oldheight);
        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos)));
    }

    /**
     * Shared sink for BLE frames, bus events and nothing else in this class. It updates the icon,
     * pos, height and both seekbars, and cancels any running animation, because the reported
     * position replaces the animated one.
     */
    public void setCurPos(int pos, int eletc) {
        Log.e("setCurPos", "setCurPos: " + pos);
        // The icon and snackbar change only when the battery value differs from the last one, so
        // repeated frames do not pile up snackbars.
        if (this.eletc != eletc) {
            switch (eletc) {
                case DeviceType14TiaoBaiYeFragment.ELETCLESS:
                    // versionType swaps the meaning of the two bits. Version 1 shows low as yellow
                    // and medium as red with a warning; other versions show low as red with the
                    // warning and medium as yellow.
                    if (DataCommon.versionType == 1) {
                        eletcIm.setImageResource(R.drawable.icon_yellow_electric_quantity);
                    } else {
                        eletcIm.setImageResource(R.drawable.icon_red_electric_quantity);
                        final Snackbar snackbar = Snackbar.make(up, getString(R.string.noelect), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("I Know", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();
                            }
                        });
                        snackbar.show();
                    }
                    break;
                case DeviceType14TiaoBaiYeFragment.ELETCMIDE:
                    if (DataCommon.versionType == 1) {
                        eletcIm.setImageResource(R.drawable.icon_red_electric_quantity);
                        final Snackbar snackbar = Snackbar.make(up, getString(R.string.noelect), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("I Know", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();
                            }
                        });
                        snackbar.show();
                    } else {
                        eletcIm.setImageResource(R.drawable.icon_yellow_electric_quantity);
                    }
                    break;
                default:
                    eletcIm.setImageResource(R.drawable.icon_green_electric_quantity);
                    break;

            }
        }
        this.eletc = eletc;
        // Values above 100 carry a flag of 128 that is removed, e.g. 0xB2 = 178 becomes 50.
        if (pos > 100) {
            pos -= 128;
        }
        //发送时100被降为99，此处还原
        if (pos == 99) {
            pos = 100;
        }
        this.pos = pos;
        curPos.setProgress(pos);
        // Height is the uncovered share of Oldheight, with a floor of 30. Oldheight 400 at pos 75
        // gives 100.
        height = Oldheight - Oldheight * pos / 100;
        if (height < 30) {
            height = 30;
        }
        Bitmap.createScaledBitmap(btm1, btm1.getWidth(), height, false);
        handler.removeCallbacks(runnable);
        // setProgress on either bar can run onProgressChanged, which also writes pos and the
        // activity's pos.
        curPosRate.setProgress(pos);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        baicur.onRangleChange(i);
        IndexActivity activity = (IndexActivity) getActivity();
        activity.pos = i;
        switch (seekBar.getId()) {
            case R.id.curPos_rate:
                prgTx.setText(i + "%");
                //垂直滑动条
                pos = i;
                break;
            default:
                pos = i;
                prgTxRate.setText(i + "%");
                break;

        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Before sending, 0 becomes 1 and 100 becomes 99. setCurPos shows a reported 99 as 100. Only
     * the horizontal branch also stores the clamped value in pos.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.curPos_rate:
                int pos = seekBar.getProgress();
                if (pos == 100) {
                    pos = 99;
                }
                if (pos == 0) {
                    pos = 1;
                }
                RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos)));
                break;
            default:
                pos = seekBar.getProgress();
                if (pos == 100) {
                    pos = 99;
                }
                if (pos == 0) {
                    pos = 1;
                }
                RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos)));
                break;
        }

    }

    /**
     * Reads the outer collects list rather than a copy, so setupCollectListView must load it
     * before the adapter is attached. Each row uses R.id.swipe as its swipe layout.
     */
    class CollectAdapter extends RecyclerSwipeAdapter<CollectAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_index_collect, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder viewHolder, int position) {
            viewHolder.collectName.setText(collects.get(position).n);
        }

        @Override
        public int getItemCount() {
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
                // Tapping a row shows and sends that favorite's stored position, then closes the
                // sheet. The row index is read at click time through getAdapterPosition.
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int r = collects.get(getAdapterPosition()).r;
                        prgTx.setText(r + "%");
                        curPos.setProgress(r);
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(collects.get(getAdapterPosition()).r)));
                        bottomSheetDialog.dismiss();
                    }
                });
            }
        }
    }
}
