/*
 * Drives one remote motor device from a single screen. Button taps and two seek bars, one for
 * position and one for angle, become `ControlEvent` commands posted on `RxBus`. BLE status
 * notifications from the current device are parsed into a position and a battery level, which move
 * the seek bars and the `BaiCurImg` view. A `Handler` and `Runnable` pair steps the `height` field
 * in 15-pixel increments so an up or down press is followed by a gradual change. Named presets
 * (`Collect` rows holding position and angle) are stored locally per device MAC and user, listed
 * in a bottom sheet, and uploaded as JSON in `device.fav`. `onResume` reloads the device and scene
 * from `GlobalCache` and starts notifications, and `onPause` stops them.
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

/**
 * One listener object serves both seek bars, which are told apart by view id. It also handles the
 * `CurImagView` drag callbacks `onSollStart`, `OnSolling` and `onSollEnd`.
 */
public class DeviceType13BaiYeFragment extends RxFragment implements CurImagView.onCurListener,
        SeekBar.OnSeekBarChangeListener {
    Unbinder unbinder;
    /**
     * Full pixel height of the `btn_curtain` bitmap, set once in `initView`. It is the 100%
     * reference when converting between `height` and a position percentage.
     */
    private int Oldheight;
    /**
     * Current pixel height. A smaller height means a larger position: 0% matches `Oldheight`, and
     * positions near 100% approach the lower clamps.
     */
    private int height;
    @BindView(R.id.baicur)
    BaiCurImg baicur;
    /**
     * Message codes for `handler`. `UPSETTING` is also the fallback for any code without its own
     * case.
     */
    public final static int UPSETTING = 1;
    public final static int MIDDSETTING = 2;
    public final static int DOWNSETTING = 3;
    public final static int SETPASS = 5;
    public final static int GETLOCATION = 6;
    /**
     * Compared against `data & 24` from a notification. Those two bits can only yield 0, 8, 16 or
     * 24, and 24 has no constant, so it falls into the default icon branch of `setCurPos`.
     */
    public final static int ELETCENOUGH = 0;
    public final static int ELETCMIDE = 8;
    public final static int ELETCLESS = 16;
    @BindView(R.id.up)
    ImageView up;
    @BindView(R.id.pause)
    ImageView pause;
    @BindView(R.id.down)
    ImageView down;
    @BindView(R.id.collect)
    ImageView collect;
    @BindView(R.id.curPos)
    SeekBar curPos;
    @BindView(R.id.curPos_rate)
    VerticalSeekBar curPosRate;
    @BindView(R.id.sub)
    TextView sub;
    @BindView(R.id.prgTx)
    TextView prgTx;
    @BindView(R.id.add)
    TextView add;
    @BindView(R.id.prgTx_rate)
    TextView prgTxRate;
    @BindView(R.id.sub_rate)
    ImageView subRate;
    @BindView(R.id.add_rate)
    ImageView addRate;
    private RelativeLayout.LayoutParams layoutParams;
    private BottomSheetDialog bottomSheetDialog;
    private ImageView closeList;
    private RecyclerView collectList;
    private CollectAdapter collectAdapter;
    private ModelAdapter<Device> modelAdapter;
    private Device device;
    @BindView(R.id.eletcIm)
    ImageView eletcIm;
    boolean isCollect;
    private Scene scene;
    private ModelAdapter<Collect> modelAdapterCollect;
    private List<Collect> collects;
    /**
     * Position percentage, 0..100, sent with `getMorePosData`. It is written by the +/- buttons,
     * by `onProgressChanged`, by `setCurPos` and by `onStopTrackingTouch`.
     */
    private int pos;
    private Bitmap btm1;
    int xiangUp;
    int xiangDown;
    /**
     * Angle value from `curPosRate`, sent with `getMorePosXiangData` and saved with presets.
     */
    private int angle;
    private String name;
    Snackbar snackbar;
    /**
     * Time of the last accepted +/- click. All four step buttons share it, so any two of them
     * pressed within 800 ms drop the second press.
     */
    long lastTime;
    /**
     * Set on the first notify success or failure, so the password and location requests are
     * scheduled only once per fragment instance.
     */
    boolean isNotify;

    /**
     * Runs on the looper of the thread that builds the fragment. `SETPASS` and `GETLOCATION` send
     * one command each. The other codes pick the animation direction in `type` and run one
     * `runnable` step 300 ms later.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            // Cancels any queued step first, so at most one animation step is pending whatever
            // message arrives.
            handler.removeCallbacks(runnable);
            switch (what) {
                case GETLOCATION:
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getLocation()));
                    break;
                case SETPASS:
                    // The password frame is only sent while BLE has control priority; otherwise
                    // this message does nothing.
                    if (GlobalCache.getInstance().getControlState() == PRIORITY.BLE) {
                        RxBus.getInstance().post(new ControlEvent(DataCommon.pass
                                (GlobalCache.getInstance().getPassData())));
                    }
                    break;
                case DOWNSETTING:
                    type = DOWNSETTING;
                    handler.postDelayed(runnable, 300);
                    break;
                case MIDDSETTING:
                    type = MIDDSETTING;
                    handler.postDelayed(runnable, 300);
                    break;
                default:
                    type = UPSETTING;
                    handler.postDelayed(runnable, 300);
                    break;

            }
        }
    };
    private boolean isScene;
    /**
     * Lower bound for `height` in the up animation.
     */
    private int initHeight = 50;
    /**
     * Branch selector for `runnable`, written by `handler` just before each step is scheduled.
     */
    public int type;
    /**
     * One animation step. After moving `height`, it sends the same code again with a 10 ms delay,
     * and `handler` then schedules the next step 300 ms later, about 310 ms per step. Example:
     * `Oldheight` 300 going up, 300→285→…→60, then 45 is clamped to 50, 17 steps in all.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Cleared on every step, so the next drag event in `OnSolling` cancels the runnable
            // again.
            isSoll = false;
            switch (type) {
                default:
                    if (height > initHeight) {
                        height -= 15;
                        if (!(height >= initHeight)) {
                            height = initHeight;
                        }
                        Bitmap bm2 = Bitmap.createScaledBitmap(btm1, btm1.getWidth(), height, false);
                        handler.sendEmptyMessageDelayed(UPSETTING, 10);
                    }
                    break;
                case MIDDSETTING:
                    // Pause ends the loop simply by not re-sending a message.
                    handler.removeCallbacks(runnable);
                    break;
                case DOWNSETTING:
                    // Grows by 15 until `Oldheight` is reached. This branch has no clamp, so the
                    // last step can end up to 14 pixels past `Oldheight`.
                    if (height < Oldheight) {
                        height += 15;
                        handler.sendEmptyMessageDelayed(DOWNSETTING, 10);
                    }
                    break;
            }
        }
    };
    /**
     * True between the first `OnSolling` call of a drag and the next animation step.
     */
    boolean isSoll;

    public DeviceType13BaiYeFragment() {
    }

    /**
     * `isScene` travels through the arguments bundle and is read back in `onViewCreated`, so it
     * survives fragment re-creation.
     */
    public static DeviceType13BaiYeFragment newInstance(boolean isScene) {
        Bundle args = new Bundle();
        DeviceType13BaiYeFragment fragment = new DeviceType13BaiYeFragment();
        args.putBoolean("isScene", isScene);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Either button closes the host activity. It is shown when the password reply frame carries a
     * zero result byte.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reloads every preset for this device's MAC and the current user and wraps them as
     * `{"fav":[...]}` in `device.fav`. It then uploads the device and, on success, rewrites the
     * local `Device` row. Errors are only logged, so the local row keeps the new `fav` value only
     * in memory.
     */
    private void saveToNet() {
        // A local adapter that shadows the field of the same name; the subscriber below uses this
        // one.
        ModelAdapter<Device> modelAdapter = FlowManager.getModelAdapter(Device.class);
        collects = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(device.device_mac))
                .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                .queryList();
        HashMap<String, List<Collect>> stringListHashMap = new HashMap<>();
        stringListHashMap.put("fav", collects);
        String s = new Gson().toJson(stringListHashMap);
        device.fav = s;
        // The network call runs on the io scheduler and the database update on the main thread.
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
     * The name is sent joined to `room_did` with a colon, and the device type as a decimal string.
     * The response body is discarded and the same `Device` instance is emitted.
     */
    private Observable<Device> updateDevice(Device device) {
        return GizHttpMethod.getInstance().updateDevicInfo(device.did, device.name + ":" + device.room_did,
                device.deviceType + "", device.fav).map(new Func1<ResponseBody, Device>() {
            @Override
            public Device call(ResponseBody responseBody) {
                return device;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isScene) {
        }
        // Drops a queued animation step so `runnable` does not keep stepping after the view is
        // gone.
        handler.removeCallbacks(runnable);

        // Releases the binding made in `onCreateView`.
        unbinder.unbind();
    }

    /**
     * Parses `scene.json` into sub-scenes. Every entry whose `remark` equals the current BLE
     * device MAC gets `raw` set to the Base64 of `pos` as decimal text, for example the two
     * characters "45", and `time` set to `angle`. The list is serialised back, uploaded, and
     * written to the local `Scene` table on success.
     */
    private void sysScene() {
        Gson gson = new Gson();

        List<Cur_SubScene> subScenes = gson.fromJson(scene.json, new TypeToken<List<Cur_SubScene>>() {
        }.getType());
        for (int i = 0; i < subScenes.size(); i++) {
            // No match leaves the list unchanged, but it is still uploaded.
            if (subScenes.get(i).remark.equals(GlobalCache.getInstance().getCurBleDevice().getMac())) {
                Cur_SubScene cur_subScene = subScenes.get(i);
                cur_subScene.raw = Base64Utils.encode(("" + pos).getBytes());
                Log.e("sysScene", "sysScene: " + cur_subScene.raw);
                cur_subScene.time = angle;
            }
        }
        String json = gson.toJson(subScenes);

        scene.json = json;
        final ModelAdapter<Scene> modelAdapter = FlowManager.getModelAdapter(Scene.class);

        // Both callbacks unsubscribe, so a single reply ends the subscription.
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
     * Builds the request body by hand. `room_did` uses `%d`, so `set_id` must be an integral type
     * or `String.format` throws. `n` is the name run through Gson, which quotes and escapes it as
     * a JSON string. `info` is the whole scene serialised.
     */
    public Observable<Scene> updateScene(Scene scene) {
        Gson gson = new Gson();
        String str = String.format("{\"room_did\":%d,\"n\":%s,\"info\":%s}", scene.set_id, gson.toJson(scene.name), gson.toJson
                (scene));
        Log.e("updateScene", "updateScene: " + str);
        return HttpMethod.newInstance().updateScene(str).map(new Func1<JsonObject, Scene>() {
            @Override
            public Scene call(JsonObject jsonObject) {
                return scene;
            }
        });
    }

    /**
     * Runs on every return to the screen, so a device or scene changed elsewhere in `GlobalCache`
     * is picked up before notifications restart.
     */
    @Override
    public void onResume() {
        super.onResume();
        device = GlobalCache.getInstance().getDevice();
        int deviceType = device.deviceType;
        scene = GlobalCache.getInstance().getScene();
        down.setImageResource(R.drawable.btn_down);
        up.setImageResource(R.drawable.btn_up);
        notification();
    }

    /**
     * Uses the same service and characteristic pair as `notification()`, pairing each resume's
     * subscription with a stop.
     */
    @Override
    public void onPause() {
        super.onPause();
        BleManager.getInstance().stopNotify(GlobalCache.getInstance().getCurBleDevice(),
                MeshAgreement.CHARA_SERVERS_CUR().toString(),
                MeshAgreement.CHARA_STATUS_CUR().toString());
    }

    /**
     * Reuses the single indefinite snackbar built in `onViewCreated`, so it must not be called
     * before that.
     */
    void showSnakeBar(String msg) {
        snackbar.setText(msg);
        snackbar.show();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_type13, container, false);
        // The `Device` adapter is kept for the fragment's lifetime.
        modelAdapter = FlowManager.getModelAdapter(Device.class);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds a second time; `onDestroyView` releases the unbinder from `onCreateView`.
        ButterKnife.bind(this, view);
        // Indefinite until dismissed. Its action opens settings for the current device name and
        // dismisses the bar.
        snackbar = Snackbar.make(up, "snackbar", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("go to setting", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.start(getContext(), device.name);
                snackbar.dismiss();
            }
        });
        // Without arguments, for example when built through the empty constructor, `isScene` stays
        // false.
        if (getArguments() != null) {
            isScene = getArguments().getBoolean("isScene");
            Log.e("onViewCreated", "onViewCreated: " + isScene);
        }
        Log.e("onViewCreated", "onViewCreated: " + isScene);

        initView();

        // Saving a preset needs a network connection, because a successful save is followed by an
        // upload in `saveToNet`.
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
     * Decodes the bitmap first, because `height` and `Oldheight` both come from it and start
     * equal, meaning position 0.
     */
    private void initView() {
        btm1 = BitmapFactory.decodeResource(getResources(), R.drawable.btn_curtain);
        height = btm1.getHeight();
        Oldheight = btm1.getHeight();
        curPos.setOnSeekBarChangeListener(this);

        modelAdapterCollect = FlowManager.getModelAdapter(Collect.class);
        // `DATA` events carry a position and battery value for `setCurPos`; any other event type
        // re-requests the BLE notification.
        RxBus.getInstance().toObserverable(NotifyData.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(DeviceType13BaiYeFragment.this.bindUntilEvent(FragmentEvent.DESTROY_VIEW))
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
     * Launches `IndexActivity` with the name as the `remark` extra.
     */
    public static void start(Context context, String name) {
        Intent starter = new Intent(context, IndexActivity.class);
        starter.putExtra("remark", name);
        context.startActivity(starter);
    }

    /**
     * Every control path posts a `ControlEvent` on `RxBus` rather than writing to BLE directly.
     */
    @OnClick({R.id.sub_rate, R.id.up, R.id.pause, R.id.down, R.id.collect, R.id.add_rate, R.id.sub, R.id.add})
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.collect:
                _handleColletList();
                break;
            case R.id.up:
            // Ids without their own case take the up path.
            default:
                // Starts the up animation 10 ms later alongside the up command.
                handler.sendEmptyMessageDelayed(UPSETTING, 10);
                RxBus.getInstance().post(new ControlEvent(DataCommon.getUpData()));
                isMove = true;
                break;
            case R.id.down:
                handler.sendEmptyMessageDelayed(DOWNSETTING, 10);
                RxBus.getInstance().post(new ControlEvent(DataCommon.getDownData()));
                isMove = true;
                break;
            case R.id.pause:
                isCollect = false;
                RxBus.getInstance().post(new ControlEvent(DataCommon.getPauseData()));
                // `MIDDSETTING` makes the next step stop the animation loop.
                handler.sendEmptyMessageDelayed(MIDDSETTING, 0);
                break;
            case R.id.add:
                // `lastTime` starts at 0, so the first press always passes.
                if (System.currentTimeMillis() - lastTime < 800) {
                    return;
                }
                lastTime = System.currentTimeMillis();
                // Steps `pos` by one within 0..100. `setProgress` also triggers
                // `onProgressChanged`, which updates the label and image.
                if (pos < 100) {
                    pos++;
                    curPos.setProgress(pos);
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos)));
                }
                break;
            case R.id.add_rate:
                if (System.currentTimeMillis() - lastTime < 800) {
                    return;
                }
                lastTime = System.currentTimeMillis();
                // The upper bound is the seek bar's own max, not a fixed 100.
                if (angle < curPosRate.getMax()) {
                    angle++;
                    curPosRate.setProgress(angle);
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosXiangData(angle)));
                }
                break;
            case R.id.sub:
                if (System.currentTimeMillis() - lastTime < 800) {
                    return;
                }
                lastTime = System.currentTimeMillis();
                if (pos > 0) {
                    pos--;
                    curPos.setProgress(pos);
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos)));
                }
                break;
            case R.id.sub_rate:
                if (System.currentTimeMillis() - lastTime < 800) {
                    return;
                }
                lastTime = System.currentTimeMillis();
                if (angle > 0) {
                    angle--;
                    curPosRate.setProgress(angle);
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosXiangData(angle)));
                }
                break;

        }
    }

    /**
     * Builds a fresh bottom sheet and list on every open, so the list reflects the database at
     * that moment.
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
        // Replaces the shared `collects` field; the adapter reads that field directly, as does
        // `saveToNet`.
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

    /**
     * Backed by the outer `collects` list, not a copy, so reassigning that field changes what this
     * adapter shows.
     */
    class CollectAdapter extends RecyclerSwipeAdapter<CollectAdapter.MyViewHolder> {

        @Override
        public CollectAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_index_collect, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder viewHolder, final int position) {
            viewHolder.collectName.setText(collects.get(position).n);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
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
                // A tap sends the saved position after 100 ms and the saved angle 600 ms after the
                // tap, keeping the two commands about 500 ms apart. The sheet is dismissed at
                // once. The label and seek bar are updated in the second callback.
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData
                                        (collects.get(getAdapterPosition()).r)));
                            }
                        }, 100);
                        collectName.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int r = collects.get(getAdapterPosition()).r;
                                prgTx.setText(r + "%");
                                curPos.setProgress(r);
                                RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosXiangData
                                        (collects.get(getAdapterPosition()).a)));
                            }
                        }, 600);

                        bottomSheetDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Rejects an empty name, more than 4 presets per device and user, and a duplicate name; the
     * dialog stays open in those cases. A new preset stores the current `pos` and `angle`, is
     * inserted locally, and is then uploaded through `saveToNet`.
     */
    private void showEditNameDialog() {
        final EditDialogFragment editDialogFragment = EditDialogFragment.newInstance(getString(R.string
                .collect_name), "");
        editDialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                editDialogFragment.dismiss();
            }

            @Override
            public void onSubmit() {
                if (TextUtils.isEmpty(editDialogFragment.getEditString())) {
                    Toasty.warning(getContext(), getContext().getString(R.string.namenotnull)).show();
                } else {
                    List<Collect> collects = SQLite.select()
                            .from(Collect.class)
                            .where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac))
                            .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                            .queryList();
                    // The count is checked before the name, so with 4 presets a duplicate name
                    // also gets the limit message.
                    if (collects.size() >= 4) {
                        Toast.makeText(getContext(), getString(R.string.collect_max_num), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Collect collect = SQLite.select()
                                .from(Collect.class)
                                .where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac))
                                .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                                .and(Collect_Table.n.eq(editDialogFragment.getEditString()))
                                .querySingle();

                        if (collect != null) {
                            if (collect.n.equals(editDialogFragment.getEditString())) {
                                Toasty.warning(getContext(), getContext().getString(R.string.nameexist)).show();
                            }
                        } else {
                            collect = new Collect();
                            // The MAC comes from the `device` field loaded in `onResume`, while
                            // the queries above read the device from `GlobalCache`.
                            collect.mac = device.device_mac;
                            collect.n = editDialogFragment.getEditString();
                            collect.r = pos;
                            collect.a = angle;
                            collect.username = GlobalCache.getInstance().getUserName();
                            modelAdapterCollect.insert(collect);
                            isCollect = true;
                            isMove = false;
                            Toasty.success(getContext(), getContext().getString(R.string.collectsuc)).show();
                            saveToNet();
                            editDialogFragment.dismiss();
                        }

                    }
                }
            }
        });


        editDialogFragment.show(getFragmentManager(), "");
    }

    /**
     * A drag start cancels any queued animation step so it cannot fight the finger.
     */
    @Override
    public void onSollStart() {
        handler.removeCallbacks(runnable);
    }

    boolean isMove;

    /**
     * Accepts heights from 50 to `Oldheight` and converts them with integer division. Example:
     * `Oldheight` 300, height 120 gives 120*100/300 = 40, so position 60. `setProgress` then
     * updates the `pos` field through `onProgressChanged`; the local `pos` here shadows it.
     */
    @Override
    public void OnSolling(int hight) {
        Log.e("onBitHight", "onBitHight: " + hight);
        if (!isSoll) {
            isSoll = true;
            handler.removeCallbacks(runnable);
        }
        if (hight >= 50 && hight <= Oldheight) {
            height = hight;
            Bitmap bm2 = Bitmap.createScaledBitmap(btm1, btm1.getWidth(), hight, false);
            int pos = 100 - (height * 100 / Oldheight);
            curPos.setProgress(pos);
        }
    }

    /**
     * Sends the final position, computed with a different rounding than `OnSolling`. With
     * `Oldheight` 300 and height 121, `OnSolling` shows 100 − 12100/300 = 60, while this sends
     * 17900/300 = 59.
     */
    @Override
    public void onSollEnd() {
        Log.e("onSetData", "onSetData: " + ((Oldheight - height) * 100 / Oldheight));
        int pos = (Oldheight - height) * 100 / Oldheight;
        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(pos)));
    }

    /**
     * Starts at -1, which matches no reported value, so the first report always sets the battery
     * icon.
     */
    private int eletc = -1;

    /**
     * The icon and any low-battery snackbar change only when the battery value differs from the
     * last one. The position is normalised, shown, and turned back into a height: with `Oldheight`
     * 300 and pos 40, height = 300 − 120 = 180, with a floor of 30.
     */
    public void setCurPos(int pos, int eletc1) {
        Log.e("setCurPos", "setCurPos: " + pos);

        // `versionType` swaps which of 8 and 16 counts as low, meaning the red icon plus a
        // snackbar, and which shows yellow.
        if (eletc != eletc1) {
            switch (eletc1) {
                // Covers 0 (`ELETCENOUGH`) and 24.
                default:
                    eletcIm.setImageResource(R.drawable.icon_green_electric_quantity);
                    break;
                case ELETCMIDE:
                    if (DataCommon.versionType == 1) {
                        eletcIm.setImageResource(R.drawable.icon_red_electric_quantity);
                        final Snackbar snackbar = Snackbar.make(up, getString(R.string.noelect), Snackbar
                                .LENGTH_INDEFINITE);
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
                        final Snackbar snackbar = Snackbar.make(up, getString(R.string.noelect), Snackbar
                                .LENGTH_INDEFINITE);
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
        eletc = eletc1;

        // Values above 100 lose 128, for example 130 becomes 2.
        if (pos > 100) {
            pos = pos - 128;
        }

        // Mirrors `onStopTrackingTouch`, which sends 99 in place of 100, so a reported 99 is shown
        // as 100.
        if (pos == 99) {
            pos = 100;
        }
        this.pos = pos;
        // If the value changes, this fires `onProgressChanged`, which rewrites `pos` and refreshes
        // the label, `baicur` and the activity fields.
        curPos.setProgress(pos);
        height = Oldheight - Oldheight * pos / 100;
        if (height < 30) {
            height = 30;
        }
        Bitmap bm2 = Bitmap.createScaledBitmap(btm1, btm1.getWidth(), height, false);
        // Drops a pending step so the animation does not move `height` away from the reported
        // position.
        handler.removeCallbacks(runnable);
    }

    /**
     * Fires for user and programmatic changes alike, since the flag is ignored. It casts the host
     * to `IndexActivity`, so any other host activity throws. The default branch serves `curPos`.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        IndexActivity activity = (IndexActivity) getActivity();
        int id = seekBar.getId();
        switch (id) {
            case R.id.curPos_rate:
                angle = i;
                activity.angle = angle;
                baicur.onRangleChange(angle);
                break;
            default:
                pos = i;
                baicur.onHeightChange(pos);
                activity.pos = pos;
                prgTx.setText(i + "%");
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    boolean isFirst = true;

    /**
     * Both bars send only values from 1 to 99: 100 becomes 99 and 0 becomes 1. In the position
     * branch the field `pos` is assigned, so after dragging to 100 the field holds 99 while the
     * bar still shows 100. The angle branch uses a local variable instead.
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
     * Subscribes to status notifications from the current BLE device. The first success or failure
     * schedules the password at 100 ms and the location request at 400 ms, so the password goes
     * first. A failure with code 102 also reconnects the current device when one is set.
     */
    void notification() {

        BleManager.getInstance().notify(
                GlobalCache.getInstance().getCurBleDevice(),
                MeshAgreement.CHARA_SERVERS_CUR().toString(),
                MeshAgreement.CHARA_STATUS_CUR().toString(),
                new BleNotifyCallback() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onNotifySuccess() {
                        Log.e("onNotifySuccess", "onNotifySuccess: ");
                        if (!isNotify) {
                            isNotify = true;
                            handler.sendEmptyMessageDelayed(SETPASS, 100);
                            handler.sendEmptyMessageDelayed(GETLOCATION, 400);
                        }
                    }

                    @SuppressLint("MissingPermission")
                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.e("onNotifyFailure", "onNotifyFailure: " + exception);
                        if (exception.getCode() == 102) {
                            if (GlobalCache.getInstance().getCurBleDevice() != null) {
                                MyBleManager.getInstance().connectOne(GlobalCache.getInstance()
                                        .getCurBleDevice(), true);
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
                        // A frame with this four-byte header and 0x01 as its fourth byte carries a
                        // result byte at index 4.
                        if ((data[0] & 0xff) == 0xe4
                                && (data[1] & 0xff) == 0x11
                                && (data[2] & 0xff) == 0x02
                                && (data[3] & 0xff) == 0x01) {
                            if ((data[4] & 0xff) == 0) {//密码错误
                                showPassWrongDialog();
                            }
                        } else if ((data[0] & 0xff) == 0xe4
                                && (data[1] & 0xff) == 0x11
                                && (data[2] & 0xff) == 0x02
                                && (data[3] & 0xff) == 0xfd) {
                            // The raw bytes, header included, are shown as text decoded with the
                            // platform default charset.
                            Toasty.warning(getContext(), new String(data)).show();
                        } else {
                            Log.d("setupNotification", "onNext: " + ArraysUtils.bytesToHexString(data, ","));
                            // Other frames need at least two bytes and a nonzero first byte. The
                            // last byte is the position, bits 3–4 of the second-to-last byte are
                            // the battery level, and its bit 1 is a flag.
                            if (data.length >= 2 && data[0] != 0) {

                                // The last byte is read unsigned, so 0x80 or above arrives here
                                // as 128 or more.
                                int pos = (int) data[data.length - 1] & 0xff;
                                int eletc = (int) data[data.length - 2] & 24;
                                int isSetting = (int) data[data.length - 2] & 2;
                                // The flag is checked only when the third-from-last byte is 0xd2.
                                // Example: a frame ending 0xd2, 0x0A, 0x32 gives position 50,
                                // battery 0x0A & 24 = 8, and flag 0x0A & 2 = 2, which prompts for
                                // settings when `versionType` is 1.
                                if (data.length >= 3 && data[data.length - 3] == (byte) 0xd2) {
                                    if ((DataCommon.versionType == 1 && isSetting == 2)
                                            || (DataCommon.versionType == 2 && isSetting == 0)) {
                                        showSnakeBar(getString(R.string.needtosetting));
                                    }
                                }
                                // Reached for every frame that passes the length and first-byte
                                // check, with or without 0xd2.
                                setCurPos(pos, eletc);
                            }
                        }
                    }
                });
    }
}
