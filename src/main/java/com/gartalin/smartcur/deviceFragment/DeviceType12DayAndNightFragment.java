/*
 * Shows and controls a two-layer day/night curtain, drawing each layer by stretching one of two
 * source bitmaps to a height derived from a 0–100 percentage. Device status arrives from BLE
 * notifications on the current device's status characteristic and from NotifyData events on RxBus.
 * Both are parsed into a layer flag, a percentage and battery bits, then passed to setCurPos,
 * which redraws the images, seekbars, labels and the DayNightCurtain view. User input from the
 * buttons, the three seekbars and saved presets becomes DataCommon command bytes posted as
 * ControlEvent on RxBus. Presets are Collect rows kept per device mac and user in DBFlow SQLite
 * and uploaded as JSON in Device.fav. initView must run before any status is applied because it
 * sets the bitmaps, widths and windowHeight that every redraw uses.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.gartalin.mesh.DataCommon;
import com.gartalin.mesh.MeshAgreement;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.Index.IndexActivity;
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
import com.gartalin.smartcur.weight.CurImagView;
import com.gartalin.smartcur.weight.DayNightCurtain;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.exception.BleException;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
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
 * The three seekbars (curPos, curPosNight, curPosRi) share this one listener and are told apart by
 * view id in each callback.
 */
public class DeviceType12DayAndNightFragment extends RxFragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Animation direction read by runnable; the handler sets it from the UPSETTING, MIDDSETTING or
     * DOWNSETTING message it receives.
     */
    public int type;
    /**
     * These three codes are both handler message ids and values of type.
     */
    public static final int UPSETTING = 1;
    public static final int MIDDSETTING = 2;
    public static final int DOWNSETTING = 3;
    /**
     * Compared with data[5] & 0x18, which can only be 0, 8, 16 or 24; 0 and 24 both fall to the
     * default green icon in setCurPos.
     */
    public static final int ELETCENOUGH = 0;
    public static final int ELETCMIDE = 8;
    public static final int ELETCLESS = 16;
    /**
     * Handler message ids for the one-time password send and position request after notifications
     * start.
     */
    public static final int SETPASS = 5;
    public static final int GETLOCATION = 6;

    /**
     * Scratch pixel height of the most recently scaled image; depending on the path it holds
     * either the night or the day layer height.
     */
    private int height;
    private int Oldheight;
    /**
     * Lower bound in pixels for animated heights, because Bitmap.createScaledBitmap rejects a
     * height of zero or less.
     */
    private int initHeight = 5;
    /**
     * Sum of both source bitmap heights, set once in initView; day percentages scale against it.
     */
    private int windowHeight;

    /**
     * Full-scale height that night percentages are measured against; it starts at the day bitmap
     * height and is replaced by heightNight whenever the day layer is redrawn by the animation or
     * the day seekbar.
     */
    private int newNightHeight;
    private int heightNight;
    private boolean isScene;
    /**
     * Last day and night percentages; showEditNameDialog stores them as a preset's r and a.
     */
    private int riPos;
    private int nightPos;
    /**
     * Width for every scaled copy, so only the height of an image ever changes.
     */
    private int oldWidth;
    /**
     * Source bitmaps decoded once in initView; each redraw scales from these originals, so
     * repeated scaling never loses quality.
     */
    private Bitmap btm1;
    private Bitmap btm11;
    Unbinder unbinder;

    /**
     * Each message first removes any queued runnable, so at most one animation step is pending;
     * direction messages store type and queue the runnable after 300 ms.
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
                    type = UPSETTING;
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
                    // The password is only sent while the cached control state is BLE.
                    if (GlobalCache.getInstance().getControlState() == PRIORITY.BLE) {
                        RxBus.getInstance().post(new ControlEvent(DataCommon.pass(GlobalCache.getInstance().getPassData())));
                    }
                    break;
                case GETLOCATION:
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getLocation()));
                    break;
                // Unknown message ids animate like UPSETTING.
                default:
                    type = UPSETTING;
                    handler.postDelayed(runnable, 300);
                    break;
            }
        }
    };

    // Steps the curtain images by 15px per tick until the target state is reached
    Runnable runnable = new Runnable() {
        // The runnable re-sends its own message after 10 ms and the handler re-queues it after 300
        // ms, so each 15 px step takes about 310 ms.
        @Override
        public void run() {
            isSoll = false;
            switch (type) {
                case DOWNSETTING:
                    // Down keeps stepping while heightRi <= windowHeight; with windowHeight 500
                    // and heightRi 490 one more step gives 505 and the next tick stops.
                    if (heightRi <= windowHeight) {
                        height -= 15;
                        heightRi += 15;
                        if (height < initHeight) {
                            height = initHeight;
                        }
                        if (heightRi < initHeight) {
                            heightRi = initHeight;
                        }
                        // Night gets the rest of the window, floored at 5, and newNightHeight
                        // takes that value so later night percentages scale against the reduced
                        // space.
                        heightNight = windowHeight - height;
                        if (heightNight <= 0) {
                            heightNight = 5;
                        }
                        Bitmap btm2 = Bitmap.createScaledBitmap(btm1, oldWidth, heightRi, false);
                        Bitmap btm22 = Bitmap.createScaledBitmap(btm11, oldWidth, height, false);
                        newNightHeight = heightNight;
                        cur.setImageBitmap(btm2);
                        curNight.setImageBitmap(btm22);
                        dayNightCurtainView.setUpperLineRate(heightRi);
                        dayNightCurtainView.setLowerLineRate(height);
                        // Sending the same message again is what continues the loop; skipping the
                        // call ends the animation after this step.
                        handler.sendEmptyMessageDelayed(DOWNSETTING, 10);
                    }
                    break;
                case MIDDSETTING:
                    // A middle request only cancels the pending step, which freezes both images
                    // where they are.
                    handler.removeCallbacks(runnable);
                    break;
                default:
                    // Up shrinks both heights by 15 px per step, each clamped to initHeight.
                    if (height >= initHeight) {
                        height -= 15;
                        heightRi -= 15;
                        if (height < initHeight) {
                            height = initHeight;
                        }
                        if (heightRi < initHeight) {
                            heightRi = initHeight;
                        }
                        Bitmap btm2 = Bitmap.createScaledBitmap(btm1, oldWidth, heightRi, false);
                        Bitmap btm22 = Bitmap.createScaledBitmap(btm11, oldWidth, height, false);
                        curNight.setImageBitmap(btm22);
                        cur.setImageBitmap(btm2);
                        dayNightCurtainView.setUpperLineRate(heightRi);
                        dayNightCurtainView.setLowerLineRate(height);
                        handler.sendEmptyMessageDelayed(UPSETTING, 10);
                    }
                    break;
            }
        }
    };


    /**
     * Day and night curtain images; their bitmaps are replaced by scaled copies on every redraw.
     */
    @BindView(R.id.cur_sun)
    CurImagView cur;

    @BindView(R.id.cur_night)
    CurImagView curNight;

    @BindView(R.id.curPos)
    SeekBar curPos;

    @BindView(R.id.eletc)
    ImageView eletcIm;

    @BindView(R.id.prgTx)
    TextView prgTx;

    @BindView(R.id.window)
    ImageView window;

    @BindView(R.id.curPos_night)
    VerticalSeekBar curPosNight;


    @BindView(R.id.curPos_ri)
    VerticalSeekBar curPosRi;

    @BindView(R.id.curnight_tx)
    TextView curnightTx;

    @BindView(R.id.curri_tx)
    TextView curriTx;

    @BindView(R.id.dayNightCurtainView)
    DayNightCurtain dayNightCurtainView;

    @BindView(R.id.add)
    ImageView add;

    @BindView(R.id.down)
    ImageView down;

    /**
     * Besides sending the up command, this view anchors every Snackbar in the fragment.
     */
    @BindView(R.id.up)
    ImageView up;

    @BindView(R.id.sub)
    ImageView sub;

    @BindView(R.id.pause)
    ImageView pause;

    @BindView(R.id.collect)
    ImageView collectImg;

    private ImageView closeList;


    /**
     * Refreshed from GlobalCache in every onResume; the settings Snackbar action and saveToNet
     * read it.
     */
    private Device device;
    /**
     * DBFlow adapter for inserting Collect rows, obtained in initView.
     */
    private ModelAdapter<Collect> modelAdapterCollect;
    private BottomSheetDialog bottomSheetDialog;
    private RecyclerView collectList;
    private CollectAdapter collectAdapter;
    /**
     * Backing list for CollectAdapter; setupCollectListView and saveToNet both reload it from
     * SQLite.
     */
    private List<Collect> collects;

    /**
     * Day percentage stepped by the add and sub buttons, which keep it within 0–100; setCurPos and
     * the curPos seekbar also overwrite it.
     */
    private int pos;
    private Scene scene;

    /**
     * Stores isScene in the arguments Bundle so it survives fragment re-creation; onViewCreated
     * reads it back.
     */
    public static DeviceType12DayAndNightFragment newInstance(boolean isScene) {
        Bundle args = new Bundle();
        DeviceType12DayAndNightFragment fragment = new DeviceType12DayAndNightFragment();
        args.putBoolean("isScene", isScene);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the queued step first stops the runnable from touching views that unbind is
        // about to clear.
        handler.removeCallbacks(runnable);
        if (isScene) {
        }
        unbinder.unbind();
    }

    /**
     * The whole scene is serialised as the info object, and the name is JSON-encoded so it arrives
     * quoted and escaped; e.g. set_id 3 and name A give {"set_id":3,"name":"A","info":{...}}. The
     * response is mapped back to the same scene instance.
     */
    public Observable<Scene> updateScene(Scene scene) {
        Gson gson = new Gson();
        String s1 = gson.toJson(scene);
        String info = String.format("{\"set_id\":%d,\"name\":%s,\"info\":%s}", scene.set_id, gson.toJson(scene.name), s1);
        Log.e("updateScene", "updateScene: " + info);
        return HttpMethod.newInstance().updateScene(info).map(new Func1<JsonObject, Scene>() {
            @Override
            public Scene call(JsonObject jsonObject) {
                return scene;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Device and scene are re-read on every resume, and notifications are subscribed here and
        // stopped in onPause, so the subscription spans the visible lifetime.
        device = GlobalCache.getInstance().getDevice();
        scene = GlobalCache.getInstance().getScene();
        notification();
    }

    void notification() {
        // Subscribes to the status characteristic of the BLE device cached in GlobalCache; every
        // callback below runs against this fragment's state.
        BleManager.getInstance().notify(GlobalCache.getInstance().getCurBleDevice(), MeshAgreement.CHARA_SERVERS_CUR().toString(), MeshAgreement.CHARA_STATUS_CUR().toString(), new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.e("onNotifySuccess", "onNotifySuccess: ");
                        // isNotify limits the password and location requests to the first
                        // callback; the 100 ms and 400 ms delays put the password ahead of the
                        // position request.
                        if (!isNotify) {
                            isNotify = true;
                            handler.sendEmptyMessageDelayed(SETPASS, 100);
                            handler.sendEmptyMessageDelayed(GETLOCATION, 400);
                        }

                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.e("onNotifyFailure", "onNotifyFailure: " + exception);
                        // Exception code 102 triggers a reconnect of the cached device; the
                        // one-time password and location requests are still scheduled after a
                        // failure.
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
                    public void onCharacteristicChanged(final byte[] data) {
                        int pos;
                        // Frames with this four-byte header and 0x01 carry a result in byte 4; a
                        // zero result opens the permission dialog, which finishes the activity.
                        if (((data[0] & 0xff) == 0xE4 && (data[1] & 0xff) == 0x11 && (data[2] & 0xff) == 0x02 && (data[3] & 0xff) == 0x01)) {
                            if ((data[4] & 0xff) == 0)
                                showPassWrongDialog();

                        } else if ((data[0] & 0xff) == 0xE4 && (data[1] & 0xff) == 0x11 && (data[2] & 0xff) == 0x02 && (data[3] & 0xff) == 0xFD) {
                            // Frames with the same header and 0xFD are shown as raw text in a
                            // warning toast.
                            Toasty.warning(getContext(), new String(data)).show();
                        } else {
                            Log.d("setupNotification", "onNext: " + ArraysUtils.bytesToHexString(data, ","));
                            // Other frames need at least 7 bytes: byte 4 selects the layer (0x70
                            // means night), byte 6 is the percentage, and byte 5 packs the battery
                            // bits (0x18) and a setting flag (0x02).
                            if (data.length >= 7) {
                                if ((data[4] & 0xff) == 0x70) {
                                    isNight = true;
                                    pos = (data[6]);
                                } else {
                                    isNight = false;
                                    pos = (data[6]);
                                }
                                int eletc = (data[5] & 0x18);
                                int isSetting = (data[5] & 2);
                                // When the third-last byte is -46, the setting flag is read
                                // against DataCommon.versionType: version 1 prompts when the bit
                                // is set, version 2 when it is clear.
                                if (data[data.length - 3] == -46) {
                                    if ((DataCommon.versionType == 1 && isSetting == 2) || (DataCommon.versionType == 2 && isSetting == 0)) {
                                        showSnakeBar(getString(R.string.needtosetting));
                                    }
                                }

                                // isNight must be assigned before this call, because setCurPos
                                // uses it to choose the layer to redraw.
                                setCurPos(pos, eletc);
                            }
                        }
                    }
                }
        );

    }

    /**
     * Both dialog buttons finish the hosting activity, so the user cannot stay on this screen
     * after the check fails.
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
        // Stops the notification subscribed in onResume on the same device, service and
        // characteristic.
        BleManager.getInstance().stopNotify(GlobalCache.getInstance().getCurBleDevice(), MeshAgreement.CHARA_SERVERS_CUR().toString(), MeshAgreement.CHARA_STATUS_CUR().toString());

    }

    /**
     * Created once in setClick with an indefinite duration and a settings action; showSnakeBar
     * only changes its text, so it must not run before onViewCreated.
     */
    Snackbar snackbar;

    void showSnakeBar(String s) {
        snackbar.setText(s);
        snackbar.show();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The unbinder kept here is released in onDestroyView.
        View view = inflater.inflate(R.layout.fragment_type12, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        // Without arguments, such as when the fragment is built without newInstance, isScene stays
        // false.
        if (getArguments() != null) {
            isScene = getArguments().getBoolean("isScene");
        }
        // initView runs first so the bitmaps, windowHeight and listeners exist before setClick and
        // before any status event reaches setCurPos.
        initView();
        setClick();
    }

    private void setClick() {
        // A long press saves the current positions as a preset, but only with a network
        // connection, because saving also uploads the preset list.
        collectImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!CheckUp.checkNet(getContext())) {
                    Toasty.warning(getContext(), getString(R.string.nonet)).show();
                } else
                    showEditNameDialog();
                return true;
            }
        });

        // The settings action opens SettingActivity for the current device name and then dismisses
        // the bar.
        snackbar = Snackbar.make(up, "snackbar", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("go to setting", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingActivity.start(getContext(), device.name);
                snackbar.dismiss();
            }
        });
    }

    private void initView() {
        btm1 = BitmapFactory.decodeResource(getResources(), R.drawable.img_sun_cur);
        btm11 = BitmapFactory.decodeResource(getResources(), R.drawable.img_night_cur);
        // E.g. a 300 px day and 200 px night bitmap give windowHeight 500, height 300 and
        // newNightHeight 300.
        windowHeight = btm1.getHeight() + btm11.getHeight();
        height = btm1.getHeight();
        Oldheight = btm1.getHeight();
        newNightHeight = Oldheight;
        oldWidth = btm1.getWidth();
        curPos.setOnSeekBarChangeListener(this);
        cur.setImageBitmap(btm1);
        curNight.setImageBitmap(btm11);
        curPosNight.setOnSeekBarChangeListener(this);
        curPosRi.setOnSeekBarChangeListener(this);
        modelAdapterCollect = FlowManager.getModelAdapter(Collect.class);

        // The subscription lasts until the DESTROY event; DATA events go straight to setCurPos,
        // and any other type re-subscribes the BLE notification.
        RxBus.getInstance().toObserverable(NotifyData.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.bindUntilEvent(FragmentEvent.DESTROY))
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
     * Opens IndexActivity with the given name as the remark extra.
     */
    public static void start(Context context, String name) {
        Intent starter = new Intent(context, IndexActivity.class);
        starter.putExtra("remark", name);
        context.startActivity(starter);
    }

    boolean isSoll;

    /**
     * add and sub share lastTime, so the 800 ms throttle covers both: a sub tap within 800 ms of
     * an add tap is ignored.
     */
    long lastTime;
    @OnClick({R.id.add, R.id.collect, R.id.down, R.id.up, R.id.pause, R.id.sub})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add:
                if (System.currentTimeMillis() - lastTime >= 800) {
                    lastTime = System.currentTimeMillis();
                    // Raises pos by one up to 100, copies it to both layers and all three
                    // seekbars, then sends one combined command; e.g. 42 sends 43.
                    if (pos < 100) {
                        pos++;
                        riPos = pos;
                        nightPos = pos;
                        // setProgress from code reaches onProgressChanged with fromUser false,
                        // which that method ignores, so these calls only move the bars.
                        curPos.setProgress(pos);
                        curPosNight.setProgress(pos);
                        curPosRi.setProgress(pos);
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getMoreRiandNightPosData(pos)));
                    }
                }
                break;
            case R.id.collect:
                _handleColletList();
                break;
            case R.id.down:
                // down, pause and up only send fixed commands; the images change when the device
                // reports back through setCurPos.
                RxBus.getInstance().post(new ControlEvent(DataCommon.getRiAndNightDownData()));
                break;
            case R.id.pause:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getRiAndNightPauseData()));
                break;
            case R.id.sub:
                if (System.currentTimeMillis() - lastTime >= 800) {
                    lastTime = System.currentTimeMillis();
                    if (pos > 0) {
                        pos--;
                        riPos = pos;
                        nightPos = pos;
                        curPos.setProgress(pos);
                        curPosNight.setProgress(pos);
                        curPosRi.setProgress(pos);
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getMoreRiandNightPosData(pos)));
                    }
                }

                break;
            case R.id.up:
            // up and any unlisted id share the up command.
            default:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getRiAndNightUpData()));
                break;
        }
    }


    /**
     * A new bottom sheet and list are built on every tap, so decorations and adapters are never
     * stacked on an old list.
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

    private void setupCollectListView() {
        // Loads presets for the cached device's mac and the current user, the same filter used
        // when saving.
        collects = SQLite.select().from(Collect.class)
                .where(
                        Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac))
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
     * Reads the outer collects list directly, so that list must be loaded before the sheet is
     * shown.
     */
    class CollectAdapter extends RecyclerSwipeAdapter<CollectAdapter.MyViewHolder> {

        @Override
        public CollectAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_index_collect, viewGroup, false);
            return new CollectAdapter.MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CollectAdapter.MyViewHolder myViewHolder, int i) {
            myViewHolder.collectName.setText(collects.get(i).n);
        }

        @Override
        public int getItemCount() {
            return collects == null ? 0 : collects.size();
        }

        @Override
        public int getSwipeLayoutResourceId(int i) {
            // Id of the swipe layout inside each row, required by RecyclerSwipeAdapter.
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
                // Tapping a row shows its day value r on curPos and prgTx and sends r and a
                // together in one command; the layer images update only when the device reports
                // back.
                ll.setOnClickListener(view -> {
                    int r = (collects.get(getAdapterPosition()).r);
                    prgTx.setText(r + "%");
                    curPos.setProgress(r);
                    Log.e("dayNightCurtain", "日> " + collects.get(getAdapterPosition()).r + ";  夜>" + collects.get(getAdapterPosition()).a);
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getMoreRiAndNightPosData(collects.get(getAdapterPosition()).r, collects.get(getAdapterPosition()).a)));
                    bottomSheetDialog.dismiss();
                });
            }
        }
    }


    /**
     * Saves a preset only if the name is non-empty, fewer than 4 presets exist for this device and
     * user, and the name is not taken; the dialog stays open after any rejection.
     */
    private void showEditNameDialog() {
        EditDialogFragment editDialogFragment =
                EditDialogFragment.newInstance(
                        getString(R.string.collect_name), "");
        editDialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                editDialogFragment.dismiss();
            }

            @Override
            public void onSubmit() {
                if (!TextUtils.isEmpty(editDialogFragment.getEditString())) {
                    List<Collect> collects = SQLite.select().from(Collect.class)
                            .where(
                                    Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac))
                            .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                            .queryList();
                    // With 4 or more stored presets the save is refused and nothing is written.
                    if (collects.size() >= 4) {
                        Toast.makeText(getContext(), getString(R.string.collect_max_num), Toast.LENGTH_SHORT).show();
                    } else {
                        Collect collect1 = SQLite.select().from(Collect.class)
                                .where(
                                        Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac))
                                .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                                .and(Collect_Table.n.eq(editDialogFragment.getEditString()))
                                .querySingle();
                        if (collect1 != null) {
                            // A row matched on name can only be a duplicate, so the warning is
                            // shown and nothing is inserted.
                            if (collect1.n.equals(editDialogFragment.getEditString())) {
                                Toasty.warning(getContext(), getContext().getString(R.string.nameexist)).show();
                            }
                        } else {
                            Collect collect = new Collect();
                            collect.mac = device.device_mac;
                            collect.n = editDialogFragment.getEditString();
                            collect.r = riPos;
                            collect.a = nightPos;
                            collect.username = GlobalCache.getInstance().getUserName();
                            // The local insert comes first because saveToNet re-queries the list
                            // and must include the new row in the upload.
                            modelAdapterCollect.insert(collect);
                            Toasty.success(getContext(), getContext().getString(R.string.collectsuc)).show();
                            saveToNet();
                            editDialogFragment.dismiss();
                        }
                    }

                } else {
                    Toasty.warning(getContext(), getContext()
                            .getString(R.string.namenotnull)).show();
                }
            }
        });
        editDialogFragment.show(getFragmentManager(), "");
    }


    /**
     * Uploads every preset for this device and user as {"fav":[...]} in device.fav; on success the
     * Device row is updated locally, and on error it is only logged while the local Collect rows
     * remain.
     */
    private void saveToNet() {
        final ModelAdapter<Device> modelAdapter = FlowManager.getModelAdapter(Device.class);
        collects = SQLite.select().from(Collect.class)
                .where(
                        Collect_Table.mac.eq(device.device_mac))
                .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                .queryList();
        HashMap<String, List<Collect>> stringListHashMap = new HashMap<>();
        stringListHashMap.put("fav", collects);
        String s = new Gson().toJson(stringListHashMap);
        device.fav = s;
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

    private Observable<Device> updateDevice(final Device device) {
        // Sends did, the name joined to room_did with a colon, deviceType as text and the fav
        // JSON, then maps any response body back to the same Device instance.
        return GizHttpMethod.getInstance().updateDevicInfo(device.did, device.name + ":" + device.room_did, "" + device.deviceType, device.fav).map(new Func1<ResponseBody, Device>() {
            @Override
            public Device call(ResponseBody responseBody) {
                return device;
            }
        });
    }


    /**
     * Last battery bits applied; starting at -1 makes the first report always set the icon.
     */
    private int eletc = -1;

    public void setCurPos(int pos, int eletc) {
        IndexActivity activity = (IndexActivity) getActivity();
        Log.e("onClick", "onClick: " + pos);
        // The icon and low-battery Snackbar change only when the battery bits change, so repeated
        // frames don't stack Snackbars.
        if (this.eletc != eletc) {
            switch (eletc) {
                // Version 1 treats value 8 as low (red plus Snackbar) and 16 as medium (yellow);
                // other versions swap the two.
                case ELETCMIDE:
                    if (DataCommon.versionType == 1) {
                        eletcIm.setImageResource(R.drawable.icon_red_electric_quantity);
                        Snackbar snackbar = Snackbar.make(up, getString(R.string.noelect), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("I Know", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                snackbar.dismiss();
                            }
                        });
                        snackbar.show();
                    } else
                        eletcIm.setImageResource(R.drawable.icon_yellow_electric_quantity);
                    break;
                case ELETCLESS:
                    if (DataCommon.versionType == 1) {
                        eletcIm.setImageResource(R.drawable.icon_yellow_electric_quantity);
                    } else {
                        eletcIm.setImageResource(R.drawable.icon_red_electric_quantity);
                        Snackbar snackbar = Snackbar.make(up, getString(R.string.noelect), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("I Know", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                snackbar.dismiss();
                            }
                        });
                        snackbar.show();
                    }

                    break;
                default:
                    eletcIm.setImageResource(R.drawable.icon_green_electric_quantity);
                    break;
            }
        }
        this.eletc = eletc;
        // For the night layer, height = newNightHeight - pos × newNightHeight / 100; e.g. 300 px
        // at 40% gives 180, and 100% gives 0, which is raised to 5.
        if (isNight) {
            nightPos = pos;
            // The night percentage is copied to the activity's angle field, and the day percentage
            // below goes to its pos field.
            activity.angle = nightPos;
            height = newNightHeight - nightPos * newNightHeight / 100;
            if (height < 5) {
                height = 5;
            }
            Bitmap btm22 = Bitmap.createScaledBitmap(btm11, oldWidth, height, false);
            curNight.setImageBitmap(btm22);
            curPosNight.setProgress(nightPos);
            curnightTx.setText(nightPos + "%");
            Log.e("setCurPos", "setCurPos: 70");
            dayNightCurtainView.setLowerLineRate(1.0f - 0.01f * nightPos);
        } else {
            // A reported 99 is treated as 100, so a nearly full report draws as full.
            if (pos == 99)
                pos = 100;
            riPos = pos;
            this.pos = pos;
            activity.pos = pos;
            curPosRi.setProgress(pos);
            // For the day layer, height = windowHeight - windowHeight × pos / 100; e.g. 500 px at
            // 30% gives 350.
            height = windowHeight - windowHeight * pos / 100;
            if (height < 5) {
                height = 5;
            }
            Bitmap btm2 = Bitmap.createScaledBitmap(btm1, oldWidth, height, false);
            cur.setImageBitmap(btm2);
            curriTx.setText(riPos + "%");
            Log.e("setCurPos", "setCurPos: 50");
            // Line rates are the inverse fraction; 30% gives 0.7.
            dayNightCurtainView.setUpperLineRate(1.0f - 0.01f * riPos);
        }
        // A device report cancels any running animation so the screen follows the reported
        // position.
        handler.removeCallbacks(runnable);
    }

    /**
     * Day image height set by the animation and the day seekbar; totalHeight is the night plus day
     * height recorded when the night bar moves.
     */
    int heightRi;
    private int totalHeight;

    @Override
    public void onProgressChanged(SeekBar seekBar, int pos, boolean b) {
        IndexActivity activity = (IndexActivity) getActivity();
        // Only user drags are handled; progress changes from code arrive with b false and are
        // ignored.
        if (b)
            switch (seekBar.getId()) {
                case R.id.curPos_night: {
                    // The night percentage is scaled by the day percentage, e.g. riPos 80 and a
                    // bar at 50 give 40, while the image height uses the raw bar value.
                    nightPos = riPos * pos / 100;
                    activity.angle = nightPos;
                    height = newNightHeight - newNightHeight * pos / 100;
                    if (height <= 0) {
                        height = 5;
                    }
                    Log.e("onProgressChanged", "onProgressChanged: " + oldWidth + "s" + height);
                    Bitmap btm2 = Bitmap.createScaledBitmap(btm11, oldWidth, height, false);
                    curNight.setImageBitmap(btm2);
                    // Saved for the day bar, which splits this total between the two images.
                    totalHeight = height + heightRi;
                    curnightTx.setText(nightPos + "%");
                    dayNightCurtainView.setLowerLineRate(1.0f - 0.01f * nightPos);
                    break;
                }
                case R.id.curPos_ri:
                    // Day values below nightPos are ignored, although the bar itself stays where
                    // it was dragged.
                    if (pos >= nightPos) {
                        riPos = pos;
                        activity.pos = riPos;
                        // E.g. windowHeight 500 at 60% gives heightRi 200 and heightNight 300.
                        heightRi = windowHeight - windowHeight * pos / 100;
                        if (heightRi <= 0)
                            heightRi = 5;
                        heightNight = windowHeight - heightRi;
                        if (heightNight <= 0)
                            heightNight = 5;
                        // When the day image would be taller than totalHeight the redraw is
                        // skipped, though riPos and activity.pos have already changed.
                        if (heightRi > totalHeight)
                            break;
                        // The night image gets the remaining height, at least 1 px.
                        height = totalHeight - heightRi <= 0 ? 1 : totalHeight - heightRi;
                        Bitmap btm2 = Bitmap.createScaledBitmap(btm1, oldWidth, heightRi, false);
                        Bitmap btm22 = Bitmap.createScaledBitmap(btm11, oldWidth, height, false);
                        newNightHeight = heightNight;
                        cur.setImageBitmap(btm2);
                        curNight.setImageBitmap(btm22);
                        curriTx.setText(riPos + "%");
                        dayNightCurtainView.setUpperLineRate(1.0f - 0.01f * riPos);
                    }
                    break;
                default:
                    // The general bar only records the percentage and label; nothing is redrawn
                    // until the device reports.
                    this.pos = pos;
                    activity.pos = pos;
                    height = Oldheight - pos * Oldheight / 100;
                    this.prgTx.setText(pos + "%");
                    break;
            }

    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Commands go out once when a drag ends: night sends riPos × pos / 100, day sends riPos, and
     * the general bar sends pos for both layers.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int pos = seekBar.getProgress();
        switch (seekBar.getId()) {
            case R.id.curPos_night:
                int night = riPos * pos / 100;
                RxBus.getInstance().post(new ControlEvent(DataCommon.getMoreNightPosData(night)));
                break;
            case R.id.curPos_ri:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getMoreRiPosData(riPos)));
                break;
            default:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getMoreRiandNightPosData(pos)));
                break;
        }
    }

    /**
     * Set by the first notification callback, success or failure, so the password and location
     * requests go out once.
     */
    boolean isNotify;
    boolean isFirst = true;

    /**
     * Set from byte 4 of each status frame just before setCurPos, which uses it to pick the layer.
     */
    boolean isNight;
}
