/*
 * Shows one group's saved favourite entries for the signed-in user in a swipeable list, and lets
 * the user rename, delete or trigger each one. setId arrives through the intent extra written by
 * start, and initView loads the matching local rows into collects, which the adapter reads and
 * edits in place. After every delete or rename, saveToNet serialises the whole list to JSON, puts
 * it in the group's fav field and sends it through editGroup, then writes the returned group to
 * the local table. Tapping a row body posts a ControlEvent on RxBus that is built from the entry's
 * r value.
 */
package com.gartalin.smartcur.group.collect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.gartalin.smartcur.model.Group;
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
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.valbevan.EditDialogFragment;

import es.dmoral.toasty.Toasty;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GroupCollectActivity extends RxAppCompatActivity {

    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.deviceNameTx)
    TextView deviceNameTx;

    @BindView(R.id.collect_list)
    RecyclerView collectList;
    private List<Collect> collects;
    private ModelAdapter<Collect> modelAdapter;
    private String setId;
    private CollectAdapter collectAdapter;
    private ModelAdapter<Group> groupModelAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_collect);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        // Assigned before initView so that the delete and rename handlers, which call
        // modelAdapter, always find it set.
        modelAdapter = FlowManager.getModelAdapter(Collect.class);
        setId = getIntent().getStringExtra("setId");
        quite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
        // Set after the list is built; it is only read in saveToNet's onNext, which runs after a
        // user action and a network reply.
        groupModelAdapter = FlowManager.getModelAdapter(Group.class);

    }

    private void initView() {
        // The list holds rows whose mac equals setId and whose username is the cached user name;
        // if the extra is absent, setId + "" gives the text "null", so the query matches mac
        // "null".
        collects = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(setId + "")).and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                .queryList();
        collectAdapter = new CollectAdapter();
        // Tells RecyclerView that item changes do not resize the list itself, so it can skip a
        // full layout pass on inserts and removals.
        collectList.setHasFixedSize(true);
        collectList.setItemAnimator(new DefaultItemAnimator());
        collectList.setLayoutManager(new LinearLayoutManager(this));
        collectList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        collectList.setAdapter(collectAdapter);

    }

    /**
     * Non-static, so it reads and changes the activity's collects, setId and modelAdapter
     * directly; RecyclerSwipeAdapter supplies mItemManger, which tracks which rows are swiped
     * open.
     */
    class CollectAdapter extends RecyclerSwipeAdapter<CollectAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collect, parent, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            holder.collectName.setText(collects.get(position).n);
            // Lets the swipe item manager restore the open or closed state of a recycled row for
            // this position.
            mItemManger.bindView(holder.swipe, position);
        }

        @Override
        public int getItemCount() {
            // Returns 0 while collects is still null, before initView has run.
            return collects == null ? 0 : collects.size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Tells the swipe library which child of each row is the SwipeLayout it should track.
            return R.id.swipe;
        }

        private void saveToNet() {
            Gson gson = new Gson();
            // The whole current list is sent, so the server copy is replaced rather than patched;
            // an empty list becomes "[]".
            String s = gson.toJson(collects);
            Group group = SQLite.select().from(Group.class).where(Group_Table.set_id.eq(setId)).and(Group_Table.user_email.eq(GlobalCache.getInstance().getUserName())).querySingle();
            group.fav = s;

            // The request runs on an io thread and its result comes back on the main thread; the
            // local group row is updated only if the server call emits, and an error is only
            // logged.
            updateGroup(group).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Group>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("onError", "onError: " + e);
                        }

                        @Override
                        public void onNext(Group o) {
                            groupModelAdapter.update(o);
                        }
                    });

        }

        /**
         * Listeners are attached once per holder, and each reads getAdapterPosition when clicked,
         * so it acts on whichever entry the recycled holder shows at that moment.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.collectDel)
            ImageView collectDel;
            @BindView(R.id.collectName)
            TextView collectName;
            @BindView(R.id.ll)
            LinearLayout ll;
            @BindView(R.id.swipe)
            SwipeLayout swipe;
            @BindView(R.id.collectEdit)
            ImageView collectEdit;

            public MyViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                collectDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Collect collect = collects.get(getAdapterPosition());
                        // The local row is deleted and the entry removed from collects before
                        // saveToNet, so the JSON sent to the server no longer contains it.
                        modelAdapter.delete(collect);
                        collects.remove(getAdapterPosition());
                        notifyItemRemoved(getAdapterPosition());
                        saveToNet();
                        // Closes every swiped-open row, then redraws the whole list so the
                        // remaining rows and their positions are refreshed.
                        if (mItemManger != null) mItemManger.closeAllItems();
                        notifyDataSetChanged();

                    }
                });

                collectEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Collect collect = collects.get(getAdapterPosition());
                        showEditNameDialog(collect, getAdapterPosition());
                    }
                });

                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The entry's r is turned into data by DataCommon.getMorePosData and
                        // posted with 1 to any RxBus subscriber; nothing here waits for a reply.
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getMorePosData(collects.get(getAdapterPosition()).r), 1));
                    }
                });
            }
        }

        /**
         * 修改模式名dialog
         */
        private void showEditNameDialog(Collect collect, int pos) {
            // The dialog opens with the entry's current name already filled in.
            EditDialogFragment dialogFragment = EditDialogFragment.newInstance("edit collect n", collect.n);
            dialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
                @Override
                public void onCancel() {
                    dialogFragment.dismiss();
                }

                @Override
                public void onSubmit() {
                    String str = dialogFragment.getEditString();
                    // An empty or null input only shows a warning, and the dialog stays open for
                    // another try.
                    if (!TextUtils.isEmpty(str)) {
                        // The entry being edited is also in the table, so submitting its unchanged
                        // name matches it and is refused as a duplicate.
                        Collect collect1 = SQLite.select().from(Collect.class)
                                .where(Collect_Table.mac.eq(setId + ""))
                                .and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                                .and(Collect_Table.n.eq(str))
                                .querySingle();
                            // The new name is compared with the stored entries for this group and
                            // user. If one already has it, the rename is refused and the dialog
                            // stays open.
                            if (collect1 != null) {
                                Toasty.warning(GroupCollectActivity.this, getString(R.string.nameexist)).show();
                            } else {
                                Log.e("onSubmit", "onSubmit: ");
                                // collect is the same object held in collects, so changing n here
                                // also updates the list the adapter draws and the JSON that
                                // saveToNet sends.
                                collect.n = str;
                                modelAdapter.update(collect);
                                // The order matters: the row is closed and redrawn from the
                                // updated list before the full list is pushed to the server and
                                // the dialog is dismissed.
                                if (mItemManger != null) mItemManger.closeItem(pos);
                                Toasty.success(GroupCollectActivity.this, getString(R.string.updatesuccess)).show();
                                notifyItemChanged(pos);
                                saveToNet();
                                dialogFragment.dismiss();
                            }
                    } else {
                        Toasty.warning(GroupCollectActivity.this, getString(R.string.namenotnull)).show();
                    }
                }
            });
            dialogFragment.show(getSupportFragmentManager(), "");
        }

    }

    /**
     * The "setId" key written here must match the key that onCreate reads.
     */
    public static void start(Context context, String set_id) {
        Intent starter = new Intent(context, GroupCollectActivity.class);
        starter.putExtra("setId", set_id);
        context.startActivity(starter);
    }

    /**
     * editGroup receives the group's set_id, name and fav; map drops the response and emits the
     * same group object, so the caller can store it locally. Nothing is sent until something
     * subscribes.
     */
    public Observable<Group> updateGroup(Group group) {
        return GizHttpMethod.getInstance().editGroup(group.set_id, group.name, group.fav).map(voidResponse -> group);
    }

}
