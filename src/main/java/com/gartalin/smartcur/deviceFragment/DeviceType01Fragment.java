/*
 * Controls one curtain motor from a screen with a position slider, step and open/close/pause
 * buttons, two draggable curtain images, a battery icon and a list of saved favourite positions.
 * Status arrives as notifications from a Bluetooth characteristic and as NotifyData events on
 * RxBus, and both paths end in setCurPos, which updates the slider, the shared pos field and the
 * width of the curtain bitmaps. User actions go the other way as ControlEvent objects posted on
 * RxBus, with positions mirrored as |p - 100| when DataCommon.versionType is 2. A Handler and one
 * Runnable share the type and newWith fields to animate the curtain images, and drags, status
 * updates and pause cancel that loop. Favourites are stored locally with DBFlow, and their full
 * list is pushed to the server with the device record.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.gartalin.smartcur.weight.CurKaiLeftView;
import com.gartalin.smartcur.weight.CurKaiRightView;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.exception.BleException;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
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

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Must be hosted by IndexActivity, because setCurPos and onProgressChanged cast getActivity() to
 * it and write its pos field. The three listener interfaces route slider and curtain-drag
 * callbacks to this fragment.
 */
public class DeviceType01Fragment extends RxFragment implements SeekBar.OnSeekBarChangeListener, CurKaiLeftView.onCurListener, CurKaiRightView.onCurListener {

    /**
     * Message codes for the handler: UPSETTING narrows the curtain images, DOWNSETTING widens them
     * and MIDDSETTING stops the loop. The handler treats any other code not listed in its switch
     * as UPSETTING.
     */
    public static final int UPSETTING = 1;
    public static final int MIDDSETTING = 2;
    public static final int DOWNSETTING = 3;
    public static final int SETPASS = 5;//发送密码

    /**
     * Battery levels as they come out of status byte 5 masked with 0x18, so only 0, 8, 16 and 24
     * occur; setCurPos shows the green icon for both 0 and 24.
     */
    public static final int ELETCENOUGH = 0; //电量充足
    public static final int GETLOCATION = 6;//获取位置
    public static final int ELETCMIDE = 8; //电量中等

    public static final int ELETCLESS = 16; //电量较少


    /**
     * Slider whose progress mirrors pos; onProgressChanged redraws the curtain from it, and
     * onStopTrackingTouch sends the released value.
     */
    @BindView(R.id.curPos)
    SeekBar curPos;

    @BindView(R.id.add)
    ImageView add;
    @BindView(R.id.sub)
    ImageView sub;
    @BindView(R.id.down)
    ImageView down;

    private BottomSheetDialog bottomSheetDialog;
    private RecyclerView collectList;

    @BindView(R.id.cur_left)
    CurKaiLeftView curLeft;
    @BindView(R.id.cur_right)
    CurKaiRightView curRight;
    /**
     * Time of the last accepted add/sub click; further clicks within 800 ms of it are ignored.
     */
    long lastTime;
    private ImageView closeList;
    /**
     * Favourites of the current device and user, shared by setupCollectListView, saveToNet and
     * CollectAdapter; it stays null until the list is opened or a favourite is saved.
     */
    private List<Collect> collects;
    private CollectAdapter collectAdapter;

    @BindView(R.id.up)
    ImageView up;

    @BindView(R.id.pause)
    ImageView pause;
    @BindView(R.id.eletc)
    ImageView eletcIm;
    @BindView(R.id.rg)
    RadioGroup rg;
    @BindView(R.id.type1)
    RadioButton type1;
    @BindView(R.id.type2)
    RadioButton type2;
    @BindView(R.id.window)
    ImageView window;
    /**
     * Full-width source bitmaps decoded once in initView; every redraw scales btm1Left to newWith
     * and shows the result in both curtain views.
     */
    Bitmap btm1Left;
    Bitmap btm1Right;
    private ModelAdapter<Collect> modelAdapterCollect;
    private Device device;
    private String name;
    /**
     * Animation mode read by runnable; the handler sets it from the message code.
     */
    public int type;

    /**
     * Each message first cancels any pending runnable, so at most one animation step is ever
     * waiting. For the three animation codes the runnable runs 300 ms later. Because the runnable
     * re-sends its own code after 10 ms, every step passes through here again and waits another
     * 300 ms, about 310 ms per 5-pixel step.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            handler.removeCallbacks(runnable);
            switch (what) {
                case UPSETTING:
                    type = what;
                    handler.postDelayed(runnable, 300);
                    break;
                case MIDDSETTING:
                    type = MIDDSETTING;
                    handler.postDelayed(runnable, 300);
                    break;
                case DOWNSETTING:
                    type = DOWNSETTING;
                    handler.postDelayed(runnable, 300);
                    break;
                case SETPASS:
                    // The stored password is sent only while Bluetooth is the active control path.
                    if (GlobalCache.getInstance().getControlState() == PRIORITY.BLE) {
                        RxBus.getInstance().post(new ControlEvent(DataCommon.pass(GlobalCache.getInstance().getPassData())));
                    }
                    break;
                case GETLOCATION:
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getLocation()));
                    break;
                default:
                    type = UPSETTING;
                    handler.postDelayed(runnable, 300);
                    break;
            }
        }
    };
    private Scene scene;
    private boolean isScene;


    /**
     * The flag is read back in onViewCreated; a fragment built with the plain constructor keeps
     * isScene false.
     */
    public static DeviceType01Fragment newInstance(boolean isScene) {
        Bundle args = new Bundle();
        DeviceType01Fragment fragment = new DeviceType01Fragment();
        args.putBoolean("isScene", isScene);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the animation so no queued step touches the curtain views after they are
        // unbound.
        handler.removeCallbacks(runnable);
        handler.removeMessages(UPSETTING);
        handler.removeMessages(MIDDSETTING);
        handler.removeMessages(DOWNSETTING);
        if (isScene) {
        }
        unbinder.unbind();
    }

    /**
     * Rewrites the stored scene so each sub-scene whose remark equals the current device MAC gets
     * the current pos as Base64 of its decimal text, so 45 becomes the encoding of "45", with time
     * reset to 0. The edited list is serialised back into scene.json and sent through updateScene.
     * On success the same Scene is updated in the local database. Requires scene to be set, as
     * onResume does.
     */
    private void sysScene() {
        Gson gson = new Gson();
        List<Cur_SubScene> subScenes = gson.fromJson(scene.json, new TypeToken<List<Cur_SubScene>>() {
        }.getType());
        for (int i = 0; i < subScenes.size(); i++) {
            Log.e("sysScene", "sysScene: "+subScenes.get(i).remark+"Sdsa"+GlobalCache.getInstance().getCurBleDevice().getMac());
            if (subScenes.get(i).remark.equals(GlobalCache.getInstance().getCurBleDevice().getMac())) {
                Cur_SubScene cur_subScene = subScenes.get(i);
                cur_subScene.raw = Base64Utils.encode((pos + "").getBytes());
                Log.e("sysScene", "sysScene: "+cur_subScene.raw );
                cur_subScene.time = 0;
            }
        }
        String json = gson.toJson(subScenes);
        scene.json = json;
        final ModelAdapter<Scene> modelAdapter = FlowManager.getModelAdapter(Scene.class);
        updateScene(scene)
                .subscribeOn(Schedulers.io())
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
     * Builds the request body with set_id as room_did, the JSON-quoted name as n and the whole
     * scene as info; %d needs set_id to be an integer type. The response body is ignored, and the
     * input scene is emitted unchanged.
     */
    public Observable<Scene> updateScene(final Scene scene) {
        Gson gson = new Gson();
        String str = String.format("{\"room_did\":%d,\"n\":%s,\"info\":%s}", scene.set_id, gson.toJson(scene.name), gson.toJson(scene));
        Log.e("updateScene", "updateScene: " + str);
        return HttpMethod.newInstance()
                .updateScene(str)
                .map(new Func1<JsonObject, Scene>() {
                    @Override
                    public Scene call(JsonObject jsonObject) {
                        return scene;
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Device and scene are re-read on each resume, so later code uses whatever GlobalCache
        // holds at that moment.
        device = GlobalCache.getInstance().getDevice();
        scene = GlobalCache.getInstance().getScene();
        curRight.setListener(this);
        curLeft.setListener(this);
        // Paired with stopNotify in onPause, so notifications run only while the fragment is in
        // the foreground.
        notification();
    }

    int versionCode;
    /**
     * Set on the first notify result, so the password is scheduled once per fragment instance
     * while the location request repeats on every subscribe.
     */
    boolean isNotify;

    /**
     * Subscribes to the curtain status characteristic of the cached Bluetooth device. Success and
     * failure lead to the same follow-up: the password after 100 ms the first time, then a
     * location request after 400 ms. Incoming frames are sorted by their first four bytes into a
     * password result, a version reply, or a status frame passed to setCurPos.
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
                            //只执行一次
                            isNotify = true;
                            handler.sendEmptyMessageDelayed(SETPASS, 100);
                        }
                        handler.sendEmptyMessageDelayed(GETLOCATION, 400);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.e("onNotifyFailure", "onNotifyFailure: " + exception);
                        // Only this failure code triggers a reconnect of the cached device; with
                        // other codes the method goes straight on to schedule the requests below.
                        if (exception.getCode() == 102) {
                            if (GlobalCache.getInstance().getCurBleDevice() != null) {
                                MyBleManager.getInstance().connectOne(GlobalCache.getInstance().getCurBleDevice(), true);
                            }
                        }
                        if (!isNotify) {
                            //只执行一次
                            isNotify = true;
                            handler.sendEmptyMessageDelayed(SETPASS, 100);
                        }
                        handler.sendEmptyMessageDelayed(GETLOCATION, 400);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // A zero in byte 4 of this reply opens the dialog that closes the screen;
                        // any other value is ignored.
                        if ((data[0] & 0xff) == 228 && (data[1] & 0xff) == 0x11
                                && (data[2] & 0xff) == 0x02 && (data[3] & 0xff) == 0x01) {
                            if ((data[4] & 0xff) == 0) {
                                showPassWrongDialog();
                            }
                        } else {
                            Log.d("setupNotification", "onNext: " + ArraysUtils.bytesToHexString(data, ","));
                            if ((data[0] & 0xff) == 228 && (data[1] & 0xff) == 0x11
                                    && (data[2] & 0xff) == 0x02 && (data[3] & 0xff) == 0xfd) {
                                // Bytes 4 to 9 are read as text, and dots and the letter v are
                                // stripped before parsing, so "v1.2.3" becomes 123; any other
                                // character left over makes Integer.valueOf throw. SETPASS is then
                                // handled at once with no delay.
                                byte[] versionData = Arrays.copyOfRange(data, 4, 10);
                                String s = null;
                                try {
                                    s = new String(versionData, "utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                s = s.replace("v", "").replace(".", "");
                                versionCode = Integer.valueOf(s);
                                handler.sendEmptyMessage(SETPASS);
                                Log.e("onCharacteristicChanged", "onCharacteristicChanged: " + s);
                            } else {
                                // Status frames need a non-zero first byte and at least seven
                                // bytes; other frames are dropped.
                                if (data.length >= 2) {
                                    if (data[0] != 0) {
                                        if (data.length >= 7) {
                                            // 解析数据
                                            int pos = data[6] & 0xff;
                                            // Bits 3 and 4 of byte 5 give the battery level (0, 8,
                                            // 16 or 24) and bit 1 the setting flag (0 or 2);
                                            // together with pos above, these locals shadow the
                                            // fields of the same names.
                                            int eletc = data[5] & 0x18;
                                            int isSetting = data[5] & 0x2;
                                            // data[4] is a signed byte, so its value is
                                            // sign-extended: 0xD2 arrives as -46, which equals the
                                            // int constant 0xFFFFFFD2 tested below.
                                            int type = data[4];
                                            ArraysUtils.bytesToHexString(data, ",");
                                            Log.e("onCharacteristicChanged", "onCharacteristicChanged: " + isSetting);

                                            if (type == 0xFFFFFFD2) {
                                                // Version 1 devices prompt when the flag is set and
                                                // version 2 devices when it is clear; the snackbar's
                                                // action opens the settings screen.
                                                if ((DataCommon.versionType == 1
                                                        && isSetting == 2) || (DataCommon.versionType == 2
                                                        && isSetting == 0)) {
                                                    showSnakeBar(getString(R.string.needtosetting));
                                                }
                                            }


                                            // Version 2 devices report the position reversed: 30
                                            // becomes |30 - 100| = 70. Values above 100 first lose
                                            // 128, as in setCurPos. The same mapping is applied
                                            // before every position command that is sent.
                                            if (DataCommon.versionType == 2) {
                                                if (pos > 100) {
                                                    pos -= 128;
                                                }
                                                pos = pos - 100;
                                                pos = Math.abs(pos);
                                            }

                                            setCurPos(pos, eletc);

                                        }
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Either button closes the host activity, so the user leaves the screen after this reply.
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
    public void onPause() {
        super.onPause();
        // Ends the subscription made by notification() in onResume, using the same characteristic
        // UUIDs.
        BleManager.getInstance().stopNotify(GlobalCache.getInstance().getCurBleDevice(),
                MeshAgreement.CHARA_SERVERS_CUR().toString(),
                MeshAgreement.CHARA_STATUS_CUR().toString());
    }

    Snackbar snackbar;

    /**
     * snackbar is created in onViewCreated, so this must not run before the view exists.
     */
    void showSnakeBar(String msg) {
        snackbar.setText(msg);
        snackbar.show();
    }


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_type01, container, false);
        // The Unbinder is kept so onDestroyView can release these bindings.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    Unbinder unbinder;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        // Each new view starts in mode 4, the same as the radio listener's default branch;
        // checking type2 selects 5, and any other id selects 4.
        DataCommon.setType(4);
        if (getArguments() != null) {
            isScene = getArguments().getBoolean("isScene");
        }
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.type2:
                        DataCommon.setType(5);
                        break;
                    default:
                        DataCommon.setType(4);
                        break;
                }
            }
        });

        // One indefinite snackbar anchored to the up button is reused by showSnakeBar; its action
        // opens settings for the device's name, which onResume must already have loaded.
        snackbar = Snackbar.make(up, "snackbar", Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction("go to setting", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.start(getContext(), device.name);
                snackbar.dismiss();
            }
        });
        initView();
        // A long press on the favourite button saves the current position under a new name, but
        // only when the network check passes.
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
     * Must run before any redraw, since setCurPos, the drags and the animation all scale btm1Left
     * and divide by oldWidthLeft. The RxBus subscription lives until DESTROY. NotifyData events of
     * type DATA go to setCurPos, and any other type restarts the Bluetooth notification.
     */
    private void initView() {
        btm1Left = BitmapFactory.decodeResource(getResources(), R.drawable.btn_curtain_left_h);
        btm1Right = BitmapFactory.decodeResource(getResources(), R.drawable.btn_curtain_right_h);
        oldWidthLeft = btm1Left.getWidth();
        oldWidthRight = btm1Right.getWidth();
        curPos.setOnSeekBarChangeListener(this);
        Log.e("initView", "initView: " + right);
        // 刷新UI
        modelAdapterCollect = FlowManager.getModelAdapter(Collect.class);
        RxBus.getInstance().toObserverable(
                NotifyData.class).subscribeOn(
                Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).compose(
                bindUntilEvent(FragmentEvent.DESTROY))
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
    }

    /**
     * Opens IndexActivity with the given name as its remark extra.
     */
    public static void start(Context context, String name) {
        Intent starter = new Intent(context, IndexActivity.class);
        starter.putExtra("remark", name);
        context.startActivity(starter);
    }


    /**
     * Current position in app orientation, 0 to 100, before the version 2 mirroring that is
     * applied to sent commands.
     */
    private int pos;

    @OnClick({R.id.down, R.id.pause, R.id.add, R.id.sub, R.id.collect, R.id.up})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add:
                // Steps of one are accepted at most once per 800 ms. The slider is moved first so
                // onProgressChanged redraws the curtain before the command goes out.
                if (System.currentTimeMillis() - lastTime >= 800) {
                    lastTime = System.currentTimeMillis();
                    if (pos < 100) {
                        pos += 1;
                        curPos.setProgress(pos);
                        //逆序
                        int p = pos;
                        // For version 2 the value is mirrored, so pos 31 is sent as 69.
                        if (DataCommon.versionType == 2) {
                            p = pos - 100;
                            p = Math.abs(p);
                        }
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(p)));
                    }
                }
                break;
            case R.id.sub:
                if (System.currentTimeMillis() - lastTime >= 800) {
                    lastTime = System.currentTimeMillis();
                    if (pos > 0) {
                        pos -= 1;
                        curPos.setProgress(pos);
                        //逆序
                        int p = pos;
                        if (DataCommon.versionType == 2) {
                            p = pos - 100;
                            p = Math.abs(p);
                        }
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(p)));
                    }
                }
                break;
            case R.id.down:
                // The down button starts the narrowing animation and the up button below starts
                // the widening one; for version 2 the up and down commands are swapped.
                handler.sendEmptyMessageDelayed(UPSETTING, 10);
                //逆序

                if (DataCommon.versionType == 2) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getUpData()));
                } else {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getDownData()));
                }
                break;
            case R.id.up:
                handler.sendEmptyMessageDelayed(DOWNSETTING, 10);

                if (DataCommon.versionType == 2) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getDownData()));
                } else {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getUpData()));
                }
                break;
            case R.id.pause:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getPauseData()));
                // The MIDDSETTING message cancels the pending animation step and schedules one
                // that only cancels itself.
                handler.sendEmptyMessageDelayed(MIDDSETTING, 0);
                break;
            case R.id.collect:
                _handleColletList();
                break;
        }

    }


    /**
     * Builds a fresh bottom sheet on each press and fills it from the database, so it lists the
     * favourites saved so far.
     */
    void _handleColletList() {
        bottomSheetDialog = new BottomSheetDialog(getContext());
        @SuppressLint("InflateParams") View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_list_collect, null);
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
        // Favourites are filtered by both the cached device MAC and the user name, so each user
        // sees only their own entries for this device.
        collects = SQLite.select().from(Collect.class)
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

    @BindView(R.id.collect)
    ImageView collectImg;


    /**
     * Narrowest width the UPSETTING animation reaches; drags and status updates use 20 instead.
     */
    private int initWidth = 5;
    /**
     * Runs one 5-pixel step: UPSETTING shrinks newWith down to initWidth, DOWNSETTING grows it
     * while it is below oldWidthLeft, and each step re-sends its own message to schedule the next.
     * The loop ends at its limit, on MIDDSETTING, or when another path calls removeCallbacks. It
     * also clears isSoll, so the next drag cancels the handler again.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            isSoll = false;
            Bitmap btm2 = null;
            switch (type) {
                case UPSETTING:
                default:


                    if (newWith > initWidth) {
                        newWith -= 5;

                        // Clamps so the last step lands exactly on initWidth: 8 becomes 3 and is
                        // raised to 5.
                        if (newWith < initWidth) {
                            newWith = initWidth;
                        }
                        btm2 = Bitmap.createScaledBitmap(btm1Left, newWith, btm1Left.getHeight(), false);
                        curLeft.setImageBitmap(btm2);
                        curRight.setImageBitmap(btm2);
                        handler.sendEmptyMessageDelayed(UPSETTING, 10);
                    }

                    break;
                case DOWNSETTING:
                    if (newWith < oldWidthLeft) {
                        newWith += 5;
                        btm2 = Bitmap.createScaledBitmap(btm1Left, newWith, btm1Left.getHeight(), false);
                        curLeft.setImageBitmap(btm2);
                        curRight.setImageBitmap(btm2);
                        handler.sendEmptyMessageDelayed(DOWNSETTING, 10);
                    }
                    break;
                case MIDDSETTING:
                    handler.removeCallbacks(runnable);
                    break;
            }
        }
    };

    boolean isFirst = true;
    /**
     * Current curtain image width in pixels, shared by the animation, setCurPos, both drags and
     * the drag-end handlers that turn it back into a position.
     */
    int newWith;
    int oldWidthLeft;   //左帘图片原始宽度
    int oldWidthRight;
    /**
     * -1 never matches a device level, so the first call always sets the battery icon; later calls
     * redraw it only when the level changes.
     */
    private int eletc = -1;

    /**
     * Sets the battery icon, with a dismissible warning for a low level, then normalises pos,
     * stores it here and in IndexActivity, moves the slider and redraws the curtain at the
     * matching width. The Bluetooth path mirrors version 2 positions before calling.
     */
    public void setCurPos(int pos, int eletc) {
        Log.e("onClick", "onClick: " + eletc);
        if (this.eletc != eletc) {
            // Versions 1 and 2 swap which of 8 and 16 shows red: for version 1, 16 is yellow and 8
            // is red with a warning; for version 2, 16 is red with a warning and 8 is yellow.
            switch (eletc) {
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
            }
        }
        this.eletc = eletc;
        // Values above 100 lose 128, so 178 becomes 50. A 99 is shown as 100, the counterpart of
        // senders turning 100 into 99.
        if (pos > 100) {
            pos -= 128;
        }

        if (pos == 99) {
            pos = 100;
        }
        this.pos = pos;

        // Requires an attached IndexActivity host, since the result is cast and written to
        // directly.
        IndexActivity activity = (IndexActivity) getActivity();
        activity.pos = pos;
        // A changed progress also triggers onProgressChanged, which redraws again and updates the
        // percentage text.
        curPos.setProgress(pos);

        // Width shrinks linearly with pos but never below 20: an original width of 300 gives 150
        // at pos 50 and 20 at pos 100.
        newWith = oldWidthLeft - oldWidthLeft * pos / 100;
        if (newWith < 20) {
            newWith = 20;
        }
        Bitmap btm2 = Bitmap.createScaledBitmap(btm1Left, newWith, btm1Left.getHeight(), false);
        curLeft.setImageBitmap(btm2);
        curRight.setImageBitmap(btm2);
        // Drops any queued animation step so the loop cannot overwrite the reported position.
        handler.removeCallbacks(runnable);
    }

    private int right;

    /**
     * Runs for user drags and for progress changes made in code, so pos, the host's pos, the
     * curtain width and the percentage label follow the slider.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        pos = i;
        IndexActivity activity = (IndexActivity) getActivity();
        activity.pos = pos;
        newWith = oldWidthLeft - pos * oldWidthLeft / 100;
        if (newWith < 20) {
            newWith = 20;
        }
        Bitmap btm2 = Bitmap.createScaledBitmap(btm1Left, newWith, btm1Left.getHeight(), false);
        curLeft.setImageBitmap(btm2);
        curRight.setImageBitmap(btm2);

        prgTx.setText(i + "%");

    }

    @BindView(R.id.prgTx)
    TextView prgTx;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Only the released position is sent, not each value along the way. 100 is sent as 99 and then
     * mirrored for version 2, so 100 goes out as 1.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        if (progress == 100) {
            progress = 99;
        }
        int p = progress;
        if (DataCommon.versionType == 2) {
            p = progress - 100;
            p = Math.abs(p);
        }
        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(p)));
    }

    @Override
    public void onLeftSollStart() {
        handler.removeCallbacks(runnable);
    }

    /**
     * Set by the first drag callback and cleared by the runnable, so a drag cancels the animation
     * only once until a new step runs.
     */
    boolean isSoll;

    /**
     * The argument is used directly as the left image width, and values outside 20 to oldWidthLeft
     * are ignored. The slider gets 100 - width*100/oldWidthLeft, so 120 of 300 gives 60.
     */
    @Override
    public void OnLeftSolling(int width) {
        Log.e("OnSolling", "OnSolling: " + width);
        if (!isSoll) {
            isSoll = true;
            handler.removeCallbacks(runnable);
        }

        if (width >= 20 && width <= oldWidthLeft) {
            newWith = width;
            Bitmap btm2 = Bitmap.createScaledBitmap(btm1Left, width, btm1Left.getHeight(), false);
            curLeft.setImageBitmap(btm2);
            curRight.setImageBitmap(btm2);
            int i = 100 - width * 100 / oldWidthLeft;
            curPos.setProgress(i);
        }
    }

    @Override
    public void onLeftSollEnd() {
        // Turns the last drawn width back into a position, so (300 - 120)*100/300 = 60, stores it
        // in pos and sends it, mirrored for version 2.
        int p = (oldWidthLeft - newWith) * 100 / oldWidthLeft;
        pos = p;

        if (DataCommon.versionType == 2) {
            p = pos - 100;
            p = Math.abs(p);
        }
        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(p)));
    }

    @Override
    public void onSollStart() {
        handler.removeCallbacks(runnable);
    }

    @Override
    public void OnSolling(int width) {
        if (!isSoll) {
            isSoll = true;
            handler.removeCallbacks(runnable);
        }
        // The width is measured back from the right curtain view's right edge, then limited to the
        // same 20 to oldWidthLeft range as the left drag.
        int newWithwi = curRight.getRight() - width;
        if (newWithwi >= 20 && newWithwi <= oldWidthLeft) {
            newWith = newWithwi;
            Log.e("OnSolling", "OnSolling: " + newWithwi);
            Bitmap btm2 = Bitmap.createScaledBitmap(btm1Left, newWithwi, btm1Left.getHeight(), false);
            curLeft.setImageBitmap(btm2);
            curRight.setImageBitmap(btm2);
            int i = 100 - newWithwi * 100 / oldWidthLeft;
            // Snapping moves the slider, and its change handler then redraws at the snapped width
            // and overwrites newWith. With an original width of 1000 and a width of 30, the slider
            // shows 100, newWith becomes 20, and onSollEnd sends 98.
            if (i > 95) {
                i = 100;
            }
            if (i < 2) {
                i = 0;
            }
            curPos.setProgress(i);
        }
    }

    @Override
    public void onSollEnd() {
        int p = (oldWidthLeft - newWith) * 100 / oldWidthLeft;
        pos = p;

        if (DataCommon.versionType == 2) {
            p = pos - 100;
            p = Math.abs(p);
        }
        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(p)));
    }


    //编辑框
    private void showEditNameDialog() {

        // Names a favourite for the current pos. Empty names are rejected, at most four favourites
        // may exist per device and user, and a name already in use keeps the dialog open with a
        // warning. Otherwise the row is inserted, the whole list is synced by saveToNet and the
        // dialog closes.
        final EditDialogFragment editDialogFragment = EditDialogFragment.newInstance(getString(R.string.collect_name), "");
        editDialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                editDialogFragment.dismiss();
            }

            @Override
            public void onSubmit() {
                if (!TextUtils.isEmpty(editDialogFragment.getEditString())) {
                    List<Collect> collects = SQLite.select().from(Collect.class)
                            .where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac))
                            .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                            .queryList();
                    // The count is taken before inserting, so a fifth entry is refused.
                    if (collects.size() >= 4) {
                        Toast.makeText(getContext(), getString(R.string.collect_max_num), Toast.LENGTH_SHORT).show();
                    } else {
                        Collect collect = SQLite.select().from(Collect.class)
                                .where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac))
                                .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                                .and(Collect_Table.n.eq(editDialogFragment.getEditString()))
                                .querySingle();
                        if (collect != null) {
                            if (collect.n.equals(editDialogFragment.getEditString())) {
                                Toasty.warning(getContext(), getContext().getString(R.string.nameexist)).show();
                            }
                        } else {
                            Collect collect1 = new Collect();
                            collect1.mac = device.device_mac;
                            collect1.n = editDialogFragment.getEditString();
                            collect1.r = pos;
                            collect1.username = GlobalCache.getInstance().getUserName();
                            modelAdapterCollect.insert(collect1);
                            Toasty.success(getContext(), getContext().getString(R.string.collectsuc)).show();

                            saveToNet();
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
     * Reloads the favourites, wraps them as a JSON object with a single fav array, stores that on
     * the device record and pushes it. Only a successful response updates the local Device row;
     * errors are just logged.
     */
    private void saveToNet() {
        final ModelAdapter<Device> modelAdapter = FlowManager.getModelAdapter(Device.class);
        collects = SQLite.select().from(Collect.class)
                .where(Collect_Table.mac.eq(device.device_mac))
                .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                .queryList();
        HashMap<String, List<Collect>> stringListHashMap = new HashMap<>();
        stringListHashMap.put("fav", collects);
        String s = new Gson().toJson(stringListHashMap);
        device.fav = s;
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
     * Sends the device id, the name joined to room_did with a colon, the type as text and the
     * favourites JSON. The response body is discarded and the input device is emitted.
     */
    private Observable<Device> updateDevice(final Device device) {
        return GizHttpMethod.getInstance()
                .updateDevicInfo(device.did, device.name + ":" + device.room_did, device.deviceType + "", device.fav)
                .map(new Func1<ResponseBody, Device>() {
                    @Override
                    public Device call(ResponseBody responseBody) {
                        return device;
                    }
                });

    }

    /**
     * Reads the fragment's collects list directly, so it must be set before the adapter is
     * attached, as setupCollectListView does.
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
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a favourite shows its stored position, moves the slider and
                        // sends it with the same 100-to-99 step and version 2 mirroring as the
                        // slider, so 100 goes out as 1, then closes the sheet.
                        int r = collects.get(getAdapterPosition()).r;
                        prgTx.setText(r + "%");
                        curPos.setProgress(r);
                        int p = r == 100 ? 99 : r;
                        if (DataCommon.versionType == 2) {
                            p = Math.abs(p - 100);
                        }
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(p)));
                        bottomSheetDialog.dismiss();
                    }
                });
            }
        }
    }
}
