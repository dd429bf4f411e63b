/*
 * Drives a single curtain device from one screen: buttons, a seek bar and a draggable curtain
 * picture set a position from 0 to 100 that is sent out as ControlEvent commands over RxBus.
 * Position and battery reports come back from BLE notifications or from NotifyData bus events, and
 * both paths end in setCurPos, which redraws the seek bar, the battery icon and the curtain. The
 * curtain is the btm1 bitmap scaled vertically: full bitmap height means position 0, and the
 * height shrinks toward a 30-pixel floor as the position grows. A Handler and a Runnable step the
 * picture up or down while the motor runs. Saved favourite positions are kept in the local
 * database per device MAC and user name, and are also pushed to the server as JSON.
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
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.PRIORITY;
import com.gartalin.smartcur.model.Scene;
import com.gartalin.smartcur.setting.SettingActivity;
import com.gartalin.smartcur.utils.DisplayUtils;
import com.gartalin.smartcur.weight.CurImagView;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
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

public class DeviceType0Fragment extends RxFragment implements CurImagView.onCurListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Handler message codes; the three SETTING values double as the animation direction stored in
     * type.
     */
    public static final int UPSETTING = 1;
    public static final int MIDDSETTING = 2;
    public static final int DOWNSETTING = 3;
    public static final int SETPASS = 5;
    public static final int GETLOCATION = 6;
    /**
     * Battery codes as they appear after masking the second-to-last notification byte with 0x18;
     * setCurPos maps each to an icon, and any other value (such as 0x18) gets the green icon.
     */
    public static final int ELETCENOUGH = 0X0;
    public static final int ELETCMIDE = 0X8;
    public static final int ELETCLESS = 0X10;
    Snackbar snackbar;

    /**
     * Set true on the first OnSolling callback of a drag and cleared whenever the animation
     * runnable runs.
     */
    boolean isSoll;
    /**
     * Makes the password and location requests go out once per registration; onResume clears it
     * before calling notification.
     */
    boolean isNotify;
    @BindView(R.id.cur_sun)
    CurImagView cur;
    @BindView(R.id.add)
    ImageView add;
    @BindView(R.id.down)
    ImageView down;
    @BindView(R.id.pause)
    ImageView pause;
    @BindView(R.id.curPos)
    SeekBar curPos;
    @BindView(R.id.sub)
    ImageView sub;
    @BindView(R.id.up)
    ImageView up;
    @BindView(R.id.prgTx)
    TextView prgTx;
    @BindView(R.id.collect)
    ImageView collectImg;
    @BindView(R.id.eletc)
    ImageView eletcIm;

    private BottomSheetDialog bottomSheetDialog;
    private ImageView closeList;
    private RecyclerView collectList;
    private ModelAdapter<Collect> modelAdapterCollect;
    private CollectAdapter collectAdapter;
    private List<Collect> collects;

    private Bitmap btm1;
    private Device device;
    private Scene scene;
    private String name;

    private boolean isScene;
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * Current curtain position in percent, kept between 0 and 100 by the add and sub buttons and
     * refreshed by seek bar and device reports.
     */
    private int pos;
    private int Oldheight;
    /**
     * Height in pixels currently drawn; Oldheight is the unscaled bitmap height and marks position
     * 0.
     */
    private int height;
    private int screenWidth = 0;

    /**
     * Time of the last accepted add or sub press; both buttons share it, so together they send at
     * most one step per 800 ms.
     */
    long lastTime;

    /**
     * Direction read by the runnable: 3 grows the curtain, 2 stops, and any other value shrinks
     * it.
     */
    public int type;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            handler.removeCallbacks(runnable);
            switch (what) {
                case UPSETTING:
                    //向上暂停
                    type = 1;
                    handler.postDelayed(runnable, 300);
                    break;
                case DOWNSETTING:
                    //向下暂停
                    type = 3;
                    handler.postDelayed(runnable, 300);

                    break;
                case MIDDSETTING:
                    //中间暂停
                    type = 2;
                    handler.postDelayed(runnable, 300);
                    break;
                case SETPASS:

                    // The password is sent only when the cached control mode is BLE.
                    if (GlobalCache.getInstance().getControlState() == PRIORITY.BLE){
                        RxBus.getInstance().post(new ControlEvent(DataCommon.pass(GlobalCache.getInstance().getPassData())));
                    }
                    break;
                case GETLOCATION:
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getLocation()));
                    break;
                default:
                    //向上暂停
                    type = 1;
                    handler.postDelayed(runnable, 300);
                    break;
            }
        }
    };


    /**
     * Lowest height the curtain picture is drawn at, used as the floor by the shrinking animation.
     */
    private int initHeight = 30;

    /**
     * One animation step. Shrinking removes 15 pixels down to initHeight, and growing adds 15 up
     * to Oldheight. Each step sends the same SETTING message after 10 ms, which reschedules the
     * runnable after another 300 ms. For example, with Oldheight 300 a shrink runs 18 steps (300
     * to 30), about 310 ms apart, and stops once the limit is reached.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            isSoll = false;
            switch (type) {
                default:

                    if (height > initHeight) {
                        height = height - 15;
                        if (height < initHeight) {
                            height = initHeight;
                        }
                        // The bitmap keeps its width and only its height is scaled, so the picture
                        // shortens from its own height rather than being cropped.
                        Bitmap btm2 = Bitmap.createScaledBitmap(btm1, btm1.getWidth(), height, false);
                        cur.setImageBitmap(btm2);
                        handler.sendEmptyMessageDelayed(UPSETTING, 10);
                    }
                    break;
                case DOWNSETTING:

                    if (height < Oldheight) {
                        height = height + 15;
                        if (height > Oldheight) {
                            height = Oldheight;
                        }
                        Bitmap btm2 = Bitmap.createScaledBitmap(btm1, btm1.getWidth(), height, false);
                        cur.setImageBitmap(btm2);
                        handler.sendEmptyMessageDelayed(DOWNSETTING, 10);
                    }
                    break;

                case MIDDSETTING:
                    // The stop direction only cancels; the handler has already dropped any pending
                    // step before scheduling this run.
                    handler.removeCallbacks(runnable);
                    break;


            }

        }
    };
    private int startPoint = 0;
    private int scrollPoint = 0;
    private int endPoint = 0;
    boolean isFirst = true;

    /**
     * Creates the fragment with the isScene flag in its arguments; onViewCreated reads it back.
     */
    public static DeviceType0Fragment newInstance(boolean isScene) {

        Bundle args = new Bundle();
        DeviceType0Fragment fragment = new DeviceType0Fragment();
        args.putBoolean("isScene", isScene);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    Unbinder unbinder;

    @Override
    public void onDestroyView() {
        // Cancels queued animation steps and messages before the views are unbound.
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        unbinder.unbind();
    }

    /**
     * Sends a scene update and emits the same Scene object once the server replies, ignoring the
     * reply body.
     */
    public Observable<Scene> updateScene(final Scene scene) {
        Gson gson = new Gson();
        // Builds the body by hand, with name and scene serialised by Gson; for set_id 3 and name A
        // the result is {"room_did":3,"n":"A","info":{...}}.
        String str = String.format("{\"room_did\":%d,\"n\":%s,\"info\":%s}", scene.set_id, gson.toJson(scene.name), gson.toJson(scene));
        Log.e("updateScene", "updateScene: " + str);
        return HttpMethod.newInstance().updateScene(str)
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
        // Device and scene are reloaded from the global cache on every resume, so later saves use
        // whatever device is current then.
        device = GlobalCache.getInstance().getDevice();
        scene = GlobalCache.getInstance().getScene();

        down.setImageResource(R.drawable.btn_down);
        up.setImageResource(R.drawable.btn_up);

        // Clearing isNotify first lets the next notify callback send the password and location
        // request again.
        isNotify = false;
        notification();
    }

    /**
     * Subscribes to status notifications from the current BLE device on the curtain service and
     * characteristic defined by MeshAgreement. Success and failure both end by scheduling SETPASS
     * after 100 ms and GETLOCATION after 400 ms, once per isNotify reset, so the password always
     * goes before the location request. onPause stops this subscription.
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
            public void onNotifyFailure(BleException exception) {

                Log.e("onNotifyFailure", "onNotifyFailure: " + exception);

                // Error code 102 from the BLE library triggers a reconnect of the cached device;
                // the password and location are still scheduled below.
                if (exception.getCode() == 102) {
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

                Log.e("onCharacteristicChanged", "onCharacteristicChanged: " + HexUtil.formatHexString(data, true));
                // Frames starting E4 11 02 report on the password: a 01 frame whose fifth byte is
                // 0 opens the no-permission dialog, and a FD frame is shown as text in a warning
                // toast.
                if ((data[0] & 0XFF) == 0XE4 && (data[1] & 0XFF) == 0X11 && (data[2] & 0XFF) == 0X2 && (data[3] & 0XFF) == 0X1) {
                    if ((data[4] & 0XFF) == 0) {
                        showPassWrongDialog();
                    }
                } else if ((data[0] & 0XFF) == 0XE4 && (data[1] & 0XFF) == 0X11 && (data[2] & 0XFF) == 0X2 && (data[3] & 0XFF) == 0XFD) {
                    Toasty.warning(getContext(), new String(data)).show();
                } else {
                    Log.d("setupNotification", "onNext: " + ArraysUtils.bytesToHexString(data, ","));
                    // Every other frame with at least two bytes and a non-zero first byte is read
                    // as a status report taken from its last three bytes.
                    if (data.length >= 2 && data[0] != 0) {
                        // The last byte is the position, read unsigned so setCurPos can clear a
                        // set high bit.
                        int pos = data[data.length - 1] & 0xFF;
                        // Bits 3 and 4 of the second-to-last byte give the battery code, so the
                        // result is 0, 8, 16 or 24.
                        int eletc = data[data.length - 2] & 0x18;
                        // Bit 1 of the same byte is 2 when set and 0 when clear; versions 1 and 2
                        // read it with opposite meanings.
                        int isSetting = data[data.length - 2] & 0x02;
                        // The third-from-last byte is kept signed, which is why it is compared
                        // with a negative constant below.
                        int type = data.length >= 3 ? data[data.length - 3] : 0;
                        Log.e("onCharacteristicChanged", "onCharacteristicChanged: " + isSetting);
                        String s = ArraysUtils.bytesToHexString(data, ",");

                        // When this byte matches, the device needs setting up, and the snackbar
                        // offers a jump to the settings screen.
                        if (type == -46) {
                            if (DataCommon.versionType == 1 && isSetting == 2) {
                                showSnakeBar(getString(R.string.needtosetting));
                            } else if (DataCommon.versionType == 2 && isSetting == 0) {
                                showSnakeBar(getString(R.string.needtosetting));

                            }
                        }
                        setCurPos(pos, eletc);
                    }
                }
            }

        });
    }

    /**
     * Both dialog buttons close the whole activity, so a rejected password leaves the screen.
     */
    private void showPassWrongDialog() {
        PromptDialog editDialogFragment = PromptDialog.newInstance(getString(R.string.noPer));
        editDialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                getActivity().finish();
            }

            @Override
            public void onSubmit() {
                getActivity().finish();
            }
        });
        editDialogFragment.show(getFragmentManager(), "");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with notification in onResume, so the screen only listens while it is visible.
        BleManager.getInstance().stopNotify(GlobalCache.getInstance().getCurBleDevice(), MeshAgreement.CHARA_SERVERS_CUR().toString(), MeshAgreement.CHARA_STATUS_CUR().toString());
    }


    /**
     * Reuses the indefinite snackbar built in onViewCreated, so it must not be called before the
     * view exists.
     */
    void showSnakeBar(String msg) {
        snackbar.setText(msg);
        snackbar.show();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_type1, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Half the screen width in pixels.
        screenWidth = DisplayUtils.getScreenWidth(getContext()) / 2;

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        if (getArguments() != null) {
            isScene = getArguments().getBoolean("isScene");
        }
        // Anchored on the up button and shown only through showSnakeBar; its action opens the
        // settings screen for the cached device name.
        snackbar = Snackbar.make(up, "snackbar", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("go to setting", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.start(getContext(), device.name);

                snackbar.dismiss();
            }
        });
        initView();

        // A long press on the favourites button asks for a name to save the current position
        // under, but only when a network is available, because saving also updates the server.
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
     * Must run before any position update, because every later height calculation scales btm1 and
     * divides by Oldheight.
     */
    private void initView() {
        btm1 = BitmapFactory.decodeResource(getResources(), R.drawable.btn_curtain);

        // Both heights start at the full bitmap height, which draws position 0.
        height = btm1.getHeight();
        Oldheight = btm1.getHeight();

        curPos.setOnSeekBarChangeListener(this);


        cur.setImageBitmap(btm1);
        cur.setListener(this);

        modelAdapterCollect = FlowManager.getModelAdapter(Collect.class);

        // Bus events stop at DESTROY_VIEW. Type 1 carries a position and battery code; any other type
        // re-registers notifications.
        RxBus.getInstance().toObserverable(NotifyData.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<NotifyData>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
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
     * Opens IndexActivity with the given name in the remark extra.
     */
    public static void start(Context context, String name) {
        Intent starter = new Intent(context, IndexActivity.class);
        starter.putExtra("remark", name);
        context.startActivity(starter);
    }


    @OnClick({R.id.pause, R.id.add, R.id.up, R.id.sub, R.id.down, R.id.collect})
    public void onClick(View view) {
        int i = view.getId();
        switch (i) {
            case R.id.add:


                // The add and sub buttons move the position one percent per press, capped to
                // 0..100 and throttled by lastTime; setProgress redraws the picture through
                // onProgressChanged, and the new position goes to the device.
                if (System.currentTimeMillis() - lastTime >= 800) {
                    lastTime = System.currentTimeMillis();
                    if (pos < 100) {
                        pos = pos + 1;
                        curPos.setProgress(pos);
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos)));
                    }
                }
                break;
            // Pause sends the stop command and at once cancels the running animation through
            // MIDDSETTING.
            case R.id.pause:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getPauseData()));
                handler.sendEmptyMessageDelayed(MIDDSETTING, 0);
                break;

            case R.id.up:
                // Up and down start the animation 10 ms later and send the matching motor command;
                // up shrinks the picture and down grows it back to full height.
                handler.sendEmptyMessageDelayed(UPSETTING, 10);
                RxBus.getInstance().post(new ControlEvent(DataCommon.getUpData()));
                break;

            case R.id.down:
                //向下
                handler.sendEmptyMessageDelayed(DOWNSETTING, 10);
                RxBus.getInstance().post(new ControlEvent(DataCommon.getDownData()));
                break;

            case R.id.sub:

                if (System.currentTimeMillis() - lastTime >= 800) {
                    lastTime = System.currentTimeMillis();
                    if (pos > 0) {
                        pos = pos - 1;
                        curPos.setProgress(pos);
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos)));

                    }
                }
                break;
            case R.id.collect:
                _handleColletList();
                break;
        }
    }

    /**
     * Builds a new bottom sheet on every tap and fills its list with the saved favourites of the
     * current device.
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
        // Reloads favourites for this device MAC and user; the adapter reads this shared field, so
        // it must be set before the adapter is attached.
        collects = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac)).and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName())).queryList();
        collectAdapter = new CollectAdapter();
        collectList.setHasFixedSize(true);
        collectList.setItemAnimator(new DefaultItemAnimator());
        collectList.setLayoutManager(new LinearLayoutManager(getContext()));
        collectList.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        collectList.setAdapter(collectAdapter);
    }


    private void showEditNameDialog() {
        final EditDialogFragment editDialogFragment = EditDialogFragment.newInstance(getString(R.string.collect_name), "");
        editDialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                editDialogFragment.dismiss();
            }

            @Override
            public void onSubmit() {
                List<Collect> collects = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac)).and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName())).queryList();
                // At most four favourites per device and user; when full, the toast shows and the
                // dialog stays open.
                if (collects.size() >= 4) {
                    Toast.makeText(getContext(), getString(R.string.collect_max_num), Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(editDialogFragment.getEditString())) {
                    // The lookup for an existing name is exact and scoped to the same device and
                    // user, so the same name may be reused on another device.
                    Collect collect1 = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac)).and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName())).and(Collect_Table.n.eq(editDialogFragment.getEditString())).querySingle();
                    if (collect1 != null) {
                        if (collect1.n.equals(editDialogFragment.getEditString())){
                            Toasty.warning(getContext(),getContext().getString(R.string.nameexist)).show();
                        }
                    }else {
                            // The new favourite stores the current pos as r, which a later tap on
                            // the list sends back as the target.
                            Collect collect = new Collect();
                        collect.mac = device.device_mac;
                        collect.n = editDialogFragment.getEditString();
                        collect.r = pos;
                        collect.username = GlobalCache.getInstance().getUserName();
                        modelAdapterCollect.insert(collect);
                        Toasty.success(getContext(), getContext().getString(R.string.collectsuc)).show();
                        // After the local insert, the whole favourites list is pushed to the
                        // server, and the dialog closes only on this path.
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
     * Pushes all favourites of this device and user to the server inside the device's fav field.
     * The list is reloaded into collects, wrapped as {"fav":[...]} by Gson and written to
     * device.fav, then sent on the IO scheduler. On success the local Device row is updated; on
     * failure the error is only logged, so the local favourite stays while the server keeps its
     * old list.
     */
    private void saveToNet() {
        final ModelAdapter<Device> modelAdapter = FlowManager.getModelAdapter(Device.class);
        collects = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(device.device_mac)).and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName())).queryList();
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
     * 更新设备信息到服务器
     */
    private Observable<Device> updateDevice(final Device device) {
        // The second argument joins name and room id with a colon, for example name Living and
        // room 7 give Living:7; the type is sent as a string, and the emitted value is the same
        // Device once the call succeeds.
        return GizHttpMethod.getInstance().updateDevicInfo(device.did, device.name + ":" + device.room_did, "" + device.deviceType, device.fav).
                map(new Func1<ResponseBody, Device>() {
                    @Override
                    public Device call(ResponseBody responseBody) {
                        return device;
                    }
                });
    }

    @Override
    public void onSollStart() {


        // Touching the curtain picture stops any running animation so the drag controls the
        // height.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void OnSolling(int hight) {
        // The runnable is cancelled only on the first move of a drag, with isSoll marking that it
        // has been done.
        if (!isSoll) {
            isSoll = true;
            handler.removeCallbacks(runnable);
        }
        // Drag heights outside 30..Oldheight are ignored, so the picture and the seek bar keep
        // their last values.
        if (hight >= 30 && hight <= Oldheight) {
            height = hight;
            Bitmap btm2 = Bitmap.createScaledBitmap(btm1, btm1.getWidth(), hight, false);
            cur.setImageBitmap(btm2);

            // The position is worked out from the height and snapped at both ends: with Oldheight
            // 300 and a height of 150, 100 - 15000/300 gives 50; values above 95 become 100 and
            // values below 2 become 0.
            int pos = 100 - height * 100 / Oldheight;
            if (pos > 95) {
                pos = 100;
            }
            if (pos < 2) {
                pos = 0;
            }
            curPos.setProgress(pos);
        }
    }

    @Override
    public void onSollEnd() {

        // On release the last drawn height is turned into a position and sent. With Oldheight 300
        // and height 150 this is 150*100/300 = 50. Values above 90 are sent as 99, matching the
        // seek bar's 100-to-99 rule, and values below 2 as 0.
        int pos = (Oldheight - height) * 100 / Oldheight;
        if (pos > 90) {
            pos = 99;
        }
        if (pos < 2) {
            pos = 0;
        }
        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos)));

    }

    /**
     * Applies a position and battery report to the screen and stops any running animation, so the
     * device report wins over the animation.
     */
    public void setCurPos(int pos, int eletc) {

        Log.e("onClick", "onClick: " + eletc);
        // The icon only changes when the battery code changes; eletc starts at -1, so the first
        // report always sets it.
        if (this.eletc != eletc) {
            switch (eletc) {
                // The middle and low codes swap meaning between versions: in version 1 the middle
                // code shows red with a warning, in version 2 the low code does.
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
        // A position above 100 has 128 taken off, for example 178 becomes 50.
        if (pos > 100) {
            pos = pos - 128;
        }
        // Reported 99 is shown as 100, mirroring the 100-to-99 change made when sending.
        if (pos == 99) {
            pos = 100;
        }
        this.pos = pos;

        ((IndexActivity) getActivity()).pos = pos;
        // If the value changes, the seek bar calls onProgressChanged, which redraws using its own
        // height rule; the lines below then redraw with the 30-pixel floor.
        curPos.setProgress(pos);

        // Height falls linearly with position: with Oldheight 300, position 50 gives 300 - 150 =
        // 150, and position 100 gives 0, raised to 30.
        int newheight = Oldheight - (pos) * Oldheight / 100;
        if (newheight < 30) {
            newheight = 30;
        }
        height = newheight;

        Bitmap btm2 = Bitmap.createScaledBitmap(btm1, btm1.getWidth(), height, false);
        cur.setImageBitmap(btm2);

        handler.removeCallbacks(runnable);
    }

    /**
     * Last battery code shown; -1 means none yet.
     */
    private int eletc = -1;

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        pos = i;
        ((IndexActivity) getActivity()).pos = pos;

        height = Oldheight - (pos) * Oldheight / 100;

        if(height<=0){
            height=30;
        }
        Bitmap btm2 = Bitmap.createScaledBitmap(btm1, btm1.getWidth(), height, false);
        cur.setImageBitmap(btm2);

        prgTx.setText(i + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // The device is only told the position when the seek bar is released; 100 is sent as 99.
        int pos = seekBar.getProgress();
        if (pos == 100) {
            pos = 99;
        }
        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos)));
    }


    /**
     * Lists the favourites held in collects, and a tap sends the saved position to the device and
     * closes the sheet.
     */
    class CollectAdapter extends RecyclerSwipeAdapter<CollectAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_index_collect, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder viewHolder, int position) {
            viewHolder.collectName.setText(collects.get(position).n);
        }
        @SuppressLint("SetTextI18n")
        @Override
        public int getItemCount() {
            // A null list counts as empty, since the adapter may exist before any query has filled
            // collects.
            return collects == null ? 0 : collects.size();
        }

        @Override
        public int getSwipeLayoutResourceId(int i) {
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
                        // The saved position is looked up by the holder's current adapter position
                        // and applied to the label, the seek bar and the device.
                        int r = collects.get(getAdapterPosition()).r;

                        prgTx.setText(r + "%");
                        curPos.setProgress(r);
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(r)));
                        bottomSheetDialog.dismiss();
                    }
                });
            }
        }
    }
}
