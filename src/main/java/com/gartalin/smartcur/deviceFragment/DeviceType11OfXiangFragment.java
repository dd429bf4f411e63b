/*
 * Drives a screen that sets and shows the position, from 0 to 100, of a Bluetooth LE device, drawn
 * as a bitmap whose height shrinks as the position rises. Buttons, two seek bars and dragging the
 * image each post a ControlEvent command on RxBus. Status comes back by two routes: the BLE
 * indication callback and NotifyData events on RxBus. Both end in setCurPos, which moves the seek
 * bar and rescales the image. A Handler and a Runnable animate the image after up, down and pause.
 * Named favourite positions are kept in the local Collect table per device MAC and user, listed in
 * a bottom sheet, and uploaded as JSON in device.fav.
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
import com.gartalin.smartcur.model.Scene;
import com.gartalin.smartcur.setting.SettingActivity;
import com.gartalin.smartcur.utils.Base64Utils;
import com.gartalin.smartcur.weight.CurImagView;
import com.gartalin.smartcur.weight.MyImgView;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleIndicateCallback;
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

/**
 * The fragment is its own listener for drags on the CurImagView and for both seek bars. The two
 * seek bars are told apart by view id in onProgressChanged and onStopTrackingTouch.
 */
public class DeviceType11OfXiangFragment extends RxFragment implements CurImagView.onCurListener, SeekBar.OnSeekBarChangeListener {
    /**
     * This second seek bar only updates its own label while moving. When the user releases it, the
     * position is sent with getMorePosXiangData rather than getMorePosData.
     */
    @BindView(R.id.curPos_rate)
    SeekBar curPosRate;
    @BindView(R.id.prgTx_rate)
    TextView prgTxRate;
    @BindView(R.id.add_rate)
    MyImgView addRate;
    @BindView(R.id.sub_rate)
    MyImgView subRate;
    /**
     * Built once in onViewCreated and reused by showSnakeBar, so showSnakeBar must not run before
     * the view exists.
     */
    Snackbar snackbar;
    private Scene scene;
    private boolean isScene;
    private RecyclerView collectList;
    private ImageView closeList;
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Shared by setupCollectListView, CollectAdapter and saveToNet. Each of them replaces it with
     * a fresh query, so the adapter always shows the result of the latest query.
     */
    private List<Collect> collects;
    private CollectAdapter collectAdapter;
    /**
     * The decoded bitmap's full height. Position 0 maps to this height, and higher positions map
     * to a shorter image.
     */
    private int Oldheight;
    /**
     * Used both as the Message.what codes sent to the handler and as the animation mode kept in
     * type.
     */
    public static final int UPSETTING = 1, MIDDSETTING = 2, DOWNSETTING = 3;
    /**
     * Written by the handler and read by the runnable to choose the direction of the next
     * animation step.
     */
    public int type;
    boolean isMove;

    /**
     * Each message cancels any pending step, records the mode and schedules one step 300 ms later.
     * A burst of messages therefore restarts the delay instead of queueing several steps. The
     * runnable posts the next message 10 ms after a step, so each further step comes about 310 ms
     * after the previous one.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            handler.removeCallbacks(runnable);
            switch (what) {
                case MIDDSETTING:
                    type = MIDDSETTING;
                    break;
                case DOWNSETTING:
                    type = DOWNSETTING;
                    break;
                // UPSETTING and any other what value fall here, so an unknown code animates
                // upwards.
                default:
                    type = UPSETTING;
                    break;
            }
            handler.postDelayed(runnable, 300);
        }
    };
    /**
     * The smallest height the up animation and a drag will accept. setCurPos and onProgressChanged
     * use 30 as their floor instead.
     */
    private int initHeight = 50;
    /**
     * Performs one animation step. isSoll is cleared so that the next drag callback cancels the
     * loop again.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            isSoll = false;
            switch (type) {
                case MIDDSETTING:
                    // No message is posted here, so the loop ends and the image keeps its current
                    // height.
                    handler.removeCallbacks(runnable);
                    break;

                case DOWNSETTING:
                    // The image grows by 15 pixels per step and keeps stepping while it is still
                    // below Oldheight.
                    if (height < Oldheight) {
                        height = height + 15;
                        Bitmap btm2 = Bitmap.createScaledBitmap(btm1, btm1.getWidth(), height, false);
                        cur.setImageBitmap(btm2);
                        handler.sendEmptyMessageDelayed(DOWNSETTING, 10);
                    }
                    break;
                default:
                    // The image shrinks by 15 pixels per step and is clamped at initHeight. For
                    // example, 60 becomes 45, which is clamped to 50, and the next step stops
                    // because 50 is not above 50.
                    if (height > initHeight) {
                        height = height - 15;
                        if (height < initHeight) {
                            height = initHeight;
                        }
                        Bitmap btm2 = Bitmap.createScaledBitmap(btm1, btm1.getWidth(), height, false);
                        cur.setImageBitmap(btm2);
                        handler.sendEmptyMessageDelayed(UPSETTING, 10);
                    }
                    break;
            }
        }
    };
    /**
     * These three values match what the 0x18 mask on the battery byte can yield. The fourth
     * result, 24, falls to the default branch in setCurPos.
     */
    public static final int ELETCENOUGH = 0;
    public static final int ELETCMIDE = 8;
    public static final int ELETCLESS = 16;
    /**
     * Starts at -1, which the 0x18 mask never yields, so the first status update always sets the
     * battery icon.
     */
    private int eletc = -1;
    private String name;
    @BindView(R.id.eletcIm)
    ImageView eletcIm;
    @BindView(R.id.prgTx)
    TextView prgTx;
    @BindView(R.id.cur_sun)
    CurImagView cur;
    @BindView(R.id.curPos)
    VerticalSeekBar curPos;
    @BindView(R.id.up)
    ImageView up;
    @BindView(R.id.pause)
    ImageView pause;
    @BindView(R.id.down)
    ImageView down;
    @BindView(R.id.add)
    ImageView add;
    @BindView(R.id.sub)
    ImageView sub;
    @BindView(R.id.collect)
    ImageView collectImg;
    private Bitmap btm1;
    /**
     * The last known position, read by the add and sub buttons, by new favourites and by the
     * long-press limit saves.
     */
    private int pos;
    /**
     * The displayed image height, shared by the runnable, drag callbacks, setCurPos and the main
     * seek bar. Whichever runs last decides what is shown.
     */
    private int height;
    private Device device;
    private RelativeLayout.LayoutParams layoutParams;
    boolean isSoll, isCollect, isFirst = true;
    /**
     * The time of the last accepted add or sub press, used for the 800 ms debounce.
     */
    long lastTime;
    /**
     * Positions saved by long-pressing sub_rate and add_rate. Both start at 0, so the first save
     * packs 0 for the limit not yet saved.
     */
    int xiangUp, xiangDown;

    /**
     * The flag is stored in the arguments Bundle, which the system keeps when it recreates the
     * fragment.
     */
    public static DeviceType11OfXiangFragment newInstance(boolean isScene) {
        Bundle args = new Bundle();
        DeviceType11OfXiangFragment fragment = new DeviceType11OfXiangFragment();
        args.putBoolean("isScene", isScene);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Writes the device back to the local table, then removes every pending message and callback
     * so no animation step touches views after they are destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves deviceType changes made by the long-press limit handlers to the local table.
        sysDevice();
        handler.removeCallbacksAndMessages(null);
        if (isScene) {
        }
    }


    /**
     * Reloads this device's favourites for the current user and wraps them as {"fav":[...]}. The
     * JSON is stored in device.fav and sent to the server. Only after the server answers is the
     * device updated in the local table; errors are just logged.
     */
    private void saveToNet() {
        final ModelAdapter<Device> modelAdapter = FlowManager.getModelAdapter(Device.class);
        collects = SQLite.select().
                from(Collect.class)
                .where(Collect_Table.mac.eq(device.device_mac))
                .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                .queryList();
        HashMap<String, List<Collect>> stringListHashMap = new HashMap<>();
        stringListHashMap.put("fav", collects);
        String json = new Gson().toJson(stringListHashMap);
        device.fav = json;
        // The request runs on the io scheduler and the result is delivered on the main thread,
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
                        modelAdapter.update(device);
                    }
                });
    }

    /**
     * Sends the name field as name + ":" + room_did, and deviceType as decimal text. The response
     * body is ignored and the same Device object is passed downstream.
     */
    private Observable<Device> updateDevice(final Device device) {
        return GizHttpMethod.getInstance().updateDevicInfo(device.did, device.name + ":" + device.room_did, device.deviceType + "", device.fav).map(new Func1<ResponseBody, Device>() {
            @Override
            public Device call(ResponseBody responseBody) {
                return device;
            }
        });
    }

    /**
     * Depends on modelAdapter having been set in onCreateView.
     */
    private void sysDevice() {
        modelAdapter.update(device);
    }

    /**
     * Parses the scene's JSON list of sub-scenes. Each sub-scene whose remark equals the current
     * BLE device's MAC gets raw set to the Base64 of the decimal text of pos, and time set to 0.
     * The list is then uploaded, and the scene is updated locally on success. A null list skips
     * everything.
     */
    private void sysScene() {
        Gson gson = new Gson();
        List<Cur_SubScene> subScenes = gson.fromJson(scene.json, new TypeToken<List<Cur_SubScene>>() {
        }.getType());
        if (subScenes != null) {
            for (int i = 0; i < subScenes.size(); i++) {
                if (subScenes.get(i).remark.equals(GlobalCache.getInstance().getCurBleDevice().getMac())) {
                    Cur_SubScene cur_subScene = subScenes.get(i);
                    cur_subScene.raw = Base64Utils.encode((pos + "").getBytes());
                    Log.e("sysScene", "sysScene: " + cur_subScene.raw);
                    cur_subScene.time = 0;
                }
            }
            String json = gson.toJson(subScenes);
            scene.json = json;
            final ModelAdapter<Scene> modelAdapter = FlowManager.getModelAdapter(Scene.class);
            updateScene(scene).
                    subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread())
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
    }

    /**
     * The name and the whole scene are serialised with Gson, so they arrive quoted and escaped,
     * while set_id goes in as a bare number. For example, set_id 5 and name A give
     * {"room_did":5,"name":"A","info":{...}}.
     */
    public Observable<Scene> updateScene(final Scene scene) {
        Gson gson = new Gson();
        String body = String.format("{\"room_did\":%d,\"name\":%s,\"info\":%s}",
                scene.set_id, gson.toJson(scene.name), gson.toJson(scene));
        Log.e("updateScene", "updateScene: " + body);
        return HttpMethod.newInstance().updateScene(body).map(new Func1<JsonObject, Scene>() {
            @Override
            public Scene call(JsonObject jsonObject) {
                return scene;
            }
        });
    }


    /**
     * The device is refetched from the cache and indications resubscribed on every resume, because
     * onPause stops them.
     */
    @Override
    public void onResume() {
        super.onResume();
        device = GlobalCache.getInstance().getDevice();
        notification();
    }

    boolean isNotify;

    /**
     * Subscribes to indications from the current BLE device. Both success and failure lead to one
     * ControlEvent carrying getLocation. isNotify is only ever set to true, so that request is
     * posted at most once per fragment instance.
     */
    void notification() {
        BleManager.getInstance().indicate(GlobalCache.getInstance().getCurBleDevice(),
                MeshAgreement.CHARA_SERVERS_CUR().toString(),
                MeshAgreement.CHARA_STATUS_CUR().toString(),
                new BleIndicateCallback() {
                    @Override
                    public void onIndicateSuccess() {
                        Log.e("onIndicateSuccess", "onIndicateSuccess: ");
                        try {
                            // Waits 100 ms after the subscription succeeds before posting the
                            // location request.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!isNotify) {
                            isNotify = true;
                            RxBus.getInstance().post(new ControlEvent(DataCommon.getLocation()));
                        }
                    }

                    @Override
                    public void onIndicateFailure(BleException exception) {
                        Log.e("onIndicateFailure", "onIndicateFailure: ");
                        // Error code 102 with a current device triggers a reconnect. In every
                        // failure case the location request is still posted 300 ms later if it has
                        // not been sent yet.
                        if (exception.getCode() == 102 && GlobalCache.getInstance().getCurBleDevice() != null) {
                            MyBleManager.getInstance().connectOne(GlobalCache.getInstance().getCurBleDevice(), true);
                        }
                        // The down view's postDelayed runs the fallback on the main thread.
                        down.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isNotify) {
                                    isNotify = true;
                                    RxBus.getInstance().post(new ControlEvent(DataCommon.getLocation()));
                                }
                            }
                        }, 300);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        Log.e("onCharacteristicChanged", "onCharacteristicChanged: ");
                        // A packet with this four-byte header is a reply. A fifth byte of 0 opens
                        // the permission dialog, which closes the activity.
                        if ((data[0] & 0xff) == 0xE4 && (data[1] & 0xff) == 0x11 && (data[2] & 0xff) == 2 && (data[3] & 0xff) == 0x01) {
                            if ((data[4] & 0xff) == 0) {
                                showPassWrongDialog();
                            }
                        } else if ((data[0] & 0xff) == 0xE4 && (data[1] & 0xff) == 0x11 && (data[2] & 0xff) == 2 && (data[3] & 0xff) == 0xfd) {
                            Toasty.warning(getContext(), new String(data)).show();
                        }else {
                            Log.d("setupNotification", "onNext: " + ArraysUtils.bytesToHexString(data, ","));
                            if (data.length >= 2 && data[0] != (byte) 0) {
                                // The position is the last byte read unsigned, so it arrives in
                                // 0..255. The battery field is the 0x18 bits of the
                                // second-to-last byte, giving 0, 8, 16 or 24. The setting flag is
                                // its 0x02 bit, giving 0 or 2.
                                int pos = data[data.length - 1] & 0xff;
                                int eletc = data[data.length - 2] & 0x18;
                                int isSetting = data[data.length - 2] & 0x02;
                                // The setting prompt appears only when the third-to-last byte is
                                // 0xD2 and the flag matches the version. Version 1 prompts when
                                // the flag is set (2), and version 2 prompts when it is clear (0).
                                if (data.length >= 3 && data[data.length - 3] == (byte) 0xD2 && ((DataCommon.versionType == 1 && isSetting == 2) || (DataCommon.versionType == 2 && isSetting == 0))) {
                                    showSnakeBar(getString(R.string.needtosetting));
                                }
                                setCurPos(pos, eletc);
                            }
                        }
                    }
                });
    }

    /**
     * Both buttons finish the hosting activity, so the screen closes whichever one is chosen.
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
     * Stops the indications started in onResume so that no status callback arrives while the
     * fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        BleManager.getInstance().
                stopIndicate(GlobalCache.getInstance().getCurBleDevice(),
                        MeshAgreement.CHARA_SERVERS_CUR().toString(),
                        MeshAgreement.CHARA_STATUS_CUR().toString());
    }

    /**
     * Uses the snackbar built in onViewCreated.
     */
    void showSnakeBar(String msg) {
        snackbar.setText(msg);
        snackbar.show();
    }


    Unbinder unbinder;

    /**
     * Sets modelAdapter here, which runs before any path that reaches sysDevice.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_type11, container, false);
        modelAdapter = FlowManager.getModelAdapter(Device.class);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        // An indefinite snackbar anchored to the up button. Its action opens the settings screen
        // for this device's name and then closes the snackbar.
        snackbar = Snackbar.make(up, "snackbar", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("go to setting", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.start(getContext(), device.name);
                snackbar.dismiss();
            }
        });
        // Without arguments, for example when the fragment was made without newInstance, isScene
        // stays false.
        if (getArguments() != null) {
            isScene = getArguments().getBoolean("isScene");
            Log.e("onViewCreated", "onViewCreated: " + isScene);
        }
        Log.e("onViewCreated", "onViewCreated: " + isScene);
        initView();
        // A long press on the favourite button saves a new favourite, but only when the network is
        // available. A short press opens the favourites list through onClick.
        collectImg.setOnLongClickListener(new View.OnLongClickListener() {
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
     * Decodes the bitmap once. btm1 is never replaced, and every scaled copy is made from it, so
     * repeated scaling does not lose quality.
     */
    private void initView() {
        btm1 = BitmapFactory.decodeResource(getResources(), R.drawable.btn_curtain);
        height = btm1.getHeight();
        Oldheight = btm1.getHeight();
        curPos.setOnSeekBarChangeListener(this);
        cur.setImageBitmap(btm1);
        cur.setListener(this);
        modelAdapterCollect = FlowManager.getModelAdapter(Collect.class);
        // DATA events carry a position and a battery value and go to setCurPos. Every other type
        // resubscribes to indications. bindUntilEvent ends the subscription when the fragment is
        // destroyed.
        RxBus.getInstance().toObserverable(NotifyData.class).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(this.<NotifyData>bindUntilEvent(FragmentEvent.DESTROY)).subscribe(new Subscriber<NotifyData>() {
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
                    case NotifyData.OPEN:
                    default:
                        notification();
                        break;
                }
            }
        });
        // Sends a command, records the current pos as xiangDown and repacks deviceType. The new
        // value reaches the local table only through sysDevice when the view is destroyed.
        subRate.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                RxBus.getInstance().post(new ControlEvent(DataCommon.getXiangLongDomnContextData()));
                xiangDown = pos;
                // Packs both saved limits above the type: the low byte stays 11, which
                // getCurFragment reads, the next byte holds xiangDown and the one above it
                // xiangUp. For example, down 30 and up 70 give 11 + 0x1E00 + 0x460000.
                device.deviceType = 11 + xiangDown * 0x100 + xiangUp * 0x10000;
                Toast.makeText(getContext(), getString(R.string.savesuccess), Toast.LENGTH_SHORT).show();
                Log.e("onLongClick", "onLongClick: " + device.deviceType);
                return true;
            }
        });
        // Mirrors the sub_rate long press, but records the current pos as xiangUp.
        addRate.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                RxBus.getInstance().post(new ControlEvent(DataCommon.getXiangLongUpContextData()));
                xiangUp = pos;
                // Uses the same packing as the sub_rate handler, so each save keeps the limit
                // saved earlier by the other button.
                device.deviceType = 11 + xiangDown * 0x100 + xiangUp * 0x10000;
                Toast.makeText(getContext(), getString(R.string.savesuccess), Toast.LENGTH_SHORT).show();
                Log.e("onLongClick", "onLongClick: " + device.deviceType);
                return true;
            }
        });
        curPosRate.setOnSeekBarChangeListener(this);
    }

    /**
     * Opens IndexActivity with the name passed in the "remark" extra.
     */
    public static void start(Context context, String name) {
        Intent starter = new Intent(context, IndexActivity.class);
        starter.putExtra("remark", name);
        context.startActivity(starter);
    }


    private ModelAdapter<Device> modelAdapter;
    private ModelAdapter<Collect> modelAdapterCollect;

    /**
     * Buttons are dispatched by view id. The up button falls to the default branch.
     */
    @OnClick({R.id.down, R.id.up, R.id.sub, R.id.collect, R.id.pause, R.id.add, R.id.add_rate, R.id.sub_rate})
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Sends the command and moves the second seek bar to its end. setProgress only
            // triggers onProgressChanged, which updates the label, so no second command is sent.
            case R.id.add_rate:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getXiangUpContextData()));
                curPosRate.setProgress(100);
                break;
            case R.id.sub_rate:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getXiangDomnContextData()));
                curPosRate.setProgress(0);
                break;
            case R.id.add:
                // A press less than 800 ms after the last accepted one is ignored. For example,
                // presses at 1000, 1500 and 1900 ms give accepted, ignored, accepted.
                if (System.currentTimeMillis() - lastTime < 800) {
                    break;
                }
                lastTime = System.currentTimeMillis();
                // Position is kept within 0..100. setProgress also triggers onProgressChanged,
                // which redraws the image and label for the new pos.
                if (pos < 100) {
                    pos++;
                    curPos.setProgress(pos);
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos)));
                }
                break;
            case R.id.down:
                // Starts the growing animation 10 ms later, with the first step coming after the
                // handler's 300 ms delay, and sends the down command.
                handler.sendEmptyMessageDelayed(DOWNSETTING, 10);
                RxBus.getInstance().post(new ControlEvent(DataCommon.getDownData()));
                isMove = true;
                break;
            case R.id.sub:
                if (System.currentTimeMillis() - lastTime < 800) {
                    break;
                }
                lastTime = System.currentTimeMillis();
                if (pos > 0) {
                    pos--;
                    curPos.setProgress(pos);
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos)));
                }
                break;
            case R.id.collect:
                _handleColletList();
                break;
            case R.id.pause:
                // Sends the pause command, and the MIDDSETTING message ends the animation loop.
                isCollect = false;
                RxBus.getInstance().post(new ControlEvent(DataCommon.getPauseData()));
                handler.sendEmptyMessageDelayed(MIDDSETTING, 0);
                break;
            default:
                handler.sendEmptyMessageDelayed(UPSETTING, 10);
                RxBus.getInstance().post(new ControlEvent(DataCommon.getUpData()));
                isMove = true;
                break;
        }
    }

    /**
     * Builds a new bottom sheet on each press, so the list always reflects the current table.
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
     * Queries favourites by the cached device's MAC and the current user, replacing the shared
     * collects list.
     */
    private void setupCollectListView() {
        collects = SQLite.select().
                from(Collect.class)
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
     * Reads the fragment's collects list directly. A null list shows zero rows.
     */
    class CollectAdapter extends RecyclerSwipeAdapter<CollectAdapter.MyViewHolder> {

        @Override
        public CollectAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is read at click time, so the row that was tapped is
                        // used even after the list changes. Setting the main seek bar also redraws
                        // the image through onProgressChanged.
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

    /**
     * A new favourite needs a non-empty name, fewer than four existing favourites and a name not
     * already used. Only then is it inserted with the current pos and uploaded through saveToNet.
     * On any rejection a message is shown and the dialog stays open.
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
                    final List<Collect> collects = SQLite.select().
                            from(Collect.class)
                            .where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac))
                            .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                            .queryList();
                    // With four favourites saved, a fifth is refused; with three, the new one
                    // brings the total to four.
                    if (collects.size() >= 4) {
                        Toast.makeText(getContext(), getString(R.string.collect_max_num), Toast.LENGTH_SHORT).show();
                    } else {
                        Collect collect1 = SQLite.select().
                                from(Collect.class)
                                .where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac))
                                .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                                .and(Collect_Table.n.eq(editDialogFragment.getEditString()))
                                .querySingle();
                        // The query already matches on name, so any result means a duplicate.
                        if (collect1 != null) {
                            if (collect1.n.equals(editDialogFragment.getEditString())) {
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
                            DeviceType11OfXiangFragment.this.saveToNet();
                            editDialogFragment.dismiss();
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
     * Cancels a pending animation step so that it does not fight the user's finger.
     */
    @Override
    public void onSollStart() {
        handler.removeCallbacks(runnable);
    }

    @Override
    public void OnSolling(int hight) {
        Log.e("onBitHight", "onBitHight: " + hight);
        if (!isSoll) {
            isSoll = true;
            handler.removeCallbacks(runnable);
        }
        if (hight >= initHeight && hight <= Oldheight) {
            height = hight;
            Bitmap btm2 = Bitmap.createScaledBitmap(btm1, btm1.getWidth(), hight, false);
            cur.setImageBitmap(btm2);
            int pos = 100 - height * 100 / Oldheight;
            if (pos > 95) {
                pos = 99;
            }
            if (pos < 2) {
                pos = 1;
            }
            // setProgress also runs onProgressChanged, which recomputes height from the rounded
            // position.
            curPos.setProgress(pos);
        }
    }

    /**
     * Sends the position derived from the final height, using integer division and without the
     * 1..99 clamp. For example, Oldheight 200 and height 120 give 40.
     */
    @Override
    public void onSollEnd() {
        Log.e("onSetData", "onSetData: " + (Oldheight - height) * 100 / Oldheight);
        int pos = (Oldheight - height) * 100 / Oldheight;
        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos)));
    }

    /**
     * The battery icon changes only when the battery value differs from the previous one. Versions
     * 1 and others swap which of 8 and 16 shows red with a dismissable low-battery snackbar. Any
     * other value, such as 0 or 24, shows green.
     */
    public void setCurPos(int pos, int eletc) {
        Log.e("setCurPos", "setCurPos: " + pos);
        if (this.eletc != eletc) {
            switch (eletc) {
                case ELETCENOUGH:
                default:
                    eletcIm.setImageResource(R.drawable.icon_green_electric_quantity);
                    break;
                case ELETCMIDE:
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
                case ELETCLESS:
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
            }
        }
        this.eletc = eletc;
        // A position above 100 has 128 subtracted, so 192 becomes 64. A position of exactly 100 is
        // shown as 99.
        if (pos > 100) {
            pos = pos - 128;
        }
        if (pos == 100) {
            pos = 99;
        }
        this.pos = pos;
        curPos.setProgress(pos);
        // With Oldheight 200 and pos 40, the height is 200 - 80 = 120. The result never goes below
        // 30.
        height = Oldheight - Oldheight * pos / 100;
        if (height < 30) {
            height = 30;
        }
        Bitmap btm2 = Bitmap.createScaledBitmap(btm1, btm1.getWidth(), height, false);
        cur.setImageBitmap(btm2);
        // A status update cancels any pending animation step so that the image stays at the
        // reported position.
        handler.removeCallbacks(runnable);
    }

    /**
     * This also runs for changes made by setProgress in code. The main seek bar updates pos, the
     * hosting activity's pos (which requires an IndexActivity host), the image height and the
     * label.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int id = seekBar.getId();
        switch (id) {
            case R.id.curPos_rate:
                prgTxRate.setText(progress + "%");
                break;
            default:
                pos = progress;
                IndexActivity activity = (IndexActivity) getActivity();
                activity.pos = pos;
                height = Oldheight - pos * Oldheight / 100;
                if (height <= 0) {
                    height = 30;
                }
                Bitmap btm2 = Bitmap.createScaledBitmap(btm1, btm1.getWidth(), height, false);
                cur.setImageBitmap(btm2);
                prgTx.setText(progress + "%");
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Runs only when a drag is released, and sends the new position to the device. The ends are
     * sent as 1 and 99, so releasing at 100 sends 99 and releasing at 0 sends 1.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int id = seekBar.getId();
        switch (id) {
            case R.id.curPos_rate:
                int pos = seekBar.getProgress();
                if (pos == 100) {
                    pos = 99;
                }
                if (pos == 0) {
                    pos = 1;
                }
                RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosXiangData(pos)));
                break;
            default:
                int pos1 = seekBar.getProgress();
                if (pos1 == 100) {
                    pos1 = 99;
                }
                if (pos1 == 0) {
                    pos1 = 1;
                }
                RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos1)));
                break;
        }
    }
}
