/*
 * Shows the saved favourites for the current device and user in a swipeable list, lets the user
 * rename or delete each one, and posts a tapped favourite's value on RxBus as a ControlEvent.
 * onCreate binds the views, gets the DBFlow adapter for Collect and calls initView, which loads
 * the list from the local database and attaches the adapter. A rename or delete first changes the
 * in-memory list and the local row. Then saveToNet serialises the whole list as JSON and uploads
 * it with the device info, updating the local device row only once the server answers. The list
 * field collects is shared by the adapter, its holders and saveToNet.
 */
package com.gartalin.smartcur.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.Collect;
import com.gartalin.smartcur.model.Collect_Table;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Group_Table;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.gson.Gson;
import com.valroLio.ControlEvent;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.valbevan.EditDialogFragment;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CollectActivity extends AppCompatActivity {

    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.deviceNameTx)
    TextView deviceNameTx;
    @BindView(R.id.collect_list)
    RecyclerView collectList;
    private CollectAdapter collectAdapter;
    /**
     * Backing list for the rows, indexed by adapter position; saveToNet uploads this same list, so
     * each edit must be applied here before that call.
     */
    private List<Collect> collects;
    /**
     * Set in onCreate before initView; used by the rename and delete paths to write Collect rows.
     */
    private ModelAdapter<Collect> modelAdapter;
    /**
     * Assigned after initView and used only in the upload's success callback.
     */
    private ModelAdapter<Device> modelDeviceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);
        APP.getInstance().addActivity(this);
        // Must run before quite is used below, since bind fills the annotated fields.
        ButterKnife.bind(this);
        modelAdapter = FlowManager.getModelAdapter(Collect.class);
        quite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
        modelDeviceAdapter = FlowManager.getModelAdapter(Device.class);
    }

    private void initView() {
        // Filters by the current device's MAC and the logged-in user name, both read from
        // GlobalCache, so the cache must hold a device before this screen opens.
        collects = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(GlobalCache.getInstance().
                getDevice().device_mac)).and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName())).queryList();
        collectAdapter = new CollectAdapter();
        collectList.setHasFixedSize(true);
        collectList.setItemAnimator(new DefaultItemAnimator());
        collectList.setLayoutManager(new LinearLayoutManager(this));
        collectList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        collectList.setAdapter(collectAdapter);
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, CollectActivity.class);
        context.startActivity(starter);
    }

    /**
     * The swipe library's adapter; its mItemManger tracks which rows are swiped open, so binding
     * and closing rows go through it.
     */
    class CollectAdapter extends RecyclerSwipeAdapter<CollectAdapter.MyViewHolder> {
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collect, parent, false);
            return new MyViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            holder.collectName.setText(collects.get(position).n);
            // Registers the row's SwipeLayout with the manager, so the open or closed state
            // follows the position when views are recycled.
            mItemManger.bindView(holder.swipe, position);
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows, and so does an empty query result.
            return collects == null ? 0 : collects.size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe;
        }

        /**
         * The new name is written into the same Collect object held in collects, so the row shows
         * it after notifyDataSetChanged without a reload.
         */
        private void showEditNameDialog(Collect collect, int position) {
            final EditDialogFragment editDialogFragment = EditDialogFragment.newInstance("edit collect n", collect.n);
            editDialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
                @Override
                public void onCancel() {
                    editDialogFragment.dismiss();
                }

                @Override
                public void onSubmit() {
                    // Empty input shows a warning and leaves the dialog open.
                    if (!TextUtils.isEmpty(editDialogFragment.getEditString())) {
                        // The duplicate check compares against every favourite listed for this
                        // device and user. If no row exists, submit does nothing and the dialog
                        // stays open.
                        Collect collect1 = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(GlobalCache.getInstance().
                                getDevice().device_mac)).and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName())).querySingle();
                        if (collect1 != null) {
                            // nameExists checks every entry, the edited favourite's own name
                            // included, so submitting an unchanged name shows the name-exists
                            // warning.
                            if (nameExists(editDialogFragment.getEditString())) {
                                Toasty.warning(CollectActivity.this, getString(R.string.nameexist)).show();
                            } else {
                                Log.e("onSubmit", "onSubmit: ");
                                collect.n = editDialogFragment.getEditString();
                                // The local row is saved before the upload starts, so the database
                                // keeps the new name whatever the network does.
                                modelAdapter.update(collect);
                                if (mItemManger != null) {
                                    // Closes the swiped-open row that exposed the edit button.
                                    mItemManger.closeItem(position);
                                }
                                Toasty.success(CollectActivity.this, getString(R.string.updatesuccess)).show();
                                CollectActivity.this.saveToNet();
                                notifyDataSetChanged();
                                editDialogFragment.dismiss();
                            }
                        }
                    } else {
                        Toasty.warning(CollectActivity.this, getString(R.string.namenotnull)).show();
                    }
                }
            });
            editDialogFragment.show(getSupportFragmentManager(), "");
        }

        /**
         * A linear, case-sensitive scan of the in-memory list; for example, "Home" and "home"
         * count as different names.
         */
        private boolean nameExists(String name) {
            for (Collect c : collects) {
                if (name.equals(c.n)) {
                    return true;
                }
            }
            return false;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.collectName)
            TextView collectName;
            @BindView(R.id.collectDel)
            ImageView collectDel;
            @BindView(R.id.ll)
            LinearLayout ll;
            @BindView(R.id.collectEdit)
            ImageView collectEdit;

            @BindView(R.id.swipe)
            SwipeLayout swipe;

            public MyViewHolder(View itemView) {
                super(itemView);
                // Binding runs first so the listeners attached below see non-null views.
                ButterKnife.bind(this, itemView);
                collectDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Collect collect = collects.get(getAdapterPosition());
                        // The row is deleted from the local database and the list before
                        // saveToNet, so the upload carries the list without it.
                        modelAdapter.delete(collect);
                        collects.remove(getAdapterPosition());
                        notifyItemRemoved(getAdapterPosition());
                        saveToNet();
                        if (mItemManger != null) {
                            mItemManger.closeAllItems();
                        }
                        // A full refresh after the removal animation redraws all rows, with their
                        // swipe states closed.
                        notifyDataSetChanged();
                    }
                });
                collectEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is passed so the dialog can close this row's swipe after a
                        // successful save.
                        showEditNameDialog(collects.get(getAdapterPosition()), getAdapterPosition());
                    }
                });
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The favourite's r value goes through DataCommon.getMorePosData, and the
                        // result is posted as a ControlEvent for any RxBus subscriber to act on.
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(collects.get(getAdapterPosition()).r)));
                    }
                });
            }

        }
    }

    /**
     * Builds a map with the single key "fav", so two favourites upload as a JSON object whose
     * "fav" array holds both serialised Collect objects.
     */
    private void saveToNet() {
        HashMap<String, List<Collect>> stringListHashMap = new HashMap<>();
        stringListHashMap.put("fav", collects);
        String json = new Gson().toJson(stringListHashMap);
        Log.e("saveToNet", "saveToNet: " + json);
        // Looks up the stored row for the current device's did, because the upload needs its name,
        // room and type as well as the new fav text.
        Device device = SQLite.select().
                from(Device.class).
                where(Device_Table.did.eq(GlobalCache.getInstance().getDevice().did)).
                and(Group_Table.user_email.eq(GlobalCache.getInstance().getUserName())).
                querySingle();
        device.fav = json;
        // The name is sent as name + ":" + room_did; for example, name "Curtain" and room "r1"
        // give "Curtain:r1". The type is sent as text.
        GizHttpMethod.getInstance().updateDevicInfo(device.did, device.name + ":"
                + device.room_did, "" + device.deviceType, device.fav)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        // The Device row stores the new fav JSON locally only after the server has
                        // replied.
                        modelDeviceAdapter.update(device);
                    }
                });
    }
}
