/*
 * Backs a grid of groups followed by one trailing "add group" cell. The constructor loads the
 * signed-in user's groups from the DBFlow database, sorts them by name and indexes the same
 * instances by set_id in a map. allGroup supplies cells by position, while the map's size sets the
 * item count. Group events from RxBus remove the matching group from both on the main thread, and
 * the subscription follows the RecyclerView and its window. refreshSceneAndSaveDB writes edits to
 * the map and to the database on a new thread, and setGroup replaces the contents.
 */
package com.gartalin.smartcur.group;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.Group;
import com.gartalin.smartcur.model.Group_Table;
import com.gartalin.smartcur.model.User;
import com.gartalin.utils.RxBus;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.MyViewHolder> {

    private Object data;

    /**
     * Keyed by set_id. A second group with the same set_id replaces the first, so the item count
     * counts distinct set_ids.
     */
    private HashMap<String,Group> groupHashMap = new HashMap<>();
    private ModelAdapter<Group> sceneModelAdapter;
    private Subscription groupSubscription;

    /**
     * Sorts the given list in place with String.compareTo, which is case-sensitive: "Zone" sorts
     * before "attic". A null name throws.
     */
    public void sortList(List<Group> rooms){
        Collections.sort(rooms, new Comparator<Group>() {
            @Override
            public int compare(Group o1, Group o2) {
                return o1.name.compareTo(o2.name);
            }
        });
    }

    public GroupAdapter(){
        User user = GlobalCache.getInstance().getUser();
        // With no user or no email, the constructor returns here. allGroup stays null, the map
        // stays empty and nothing subscribes, so the grid shows only the add cell.
        if (user == null) return;

        String email = user.email;
        if (email == null) return;


        // The query runs on the calling thread.
        List<Group> groups = SQLite.select().from(Group.class).where(Group_Table.user_email.eq(GlobalCache.getInstance().getUser().email)).queryList();

        // allGroup is the queried list itself, so the map built below holds the same instances the
        // grid binds. The removal in onNext depends on this.
        allGroup=groups;
        if (allGroup != null && allGroup.size() > 0){
            sortList(allGroup);
        }

        for (Group s : groups) {
            groupHashMap.put(s.set_id,s);
        }

        sortList(groups);

        sceneModelAdapter = FlowManager.getModelAdapter(Group.class);


        //处理rxbus
        subscribeGroupEvents();
    }

    private void subscribeGroupEvents() {
        // Events are observed on the main thread, so the list changes and notifyDataSetChanged
        // happen on the thread that lays out the grid.
        groupSubscription = RxBus.getInstance().toObserverable(Group.class).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Group>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Group scene) {
                // The grid binds allGroup by position, so the group leaves both (same instances).
                allGroup.remove(groupHashMap.remove(scene.set_id));
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The list leaves the window when its screen is destroyed, without the adapter being detached
     * from it, so the subscription follows the list's window.
     */
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            // Resubscribes only if an earlier detach unsubscribed. A subscription that was never
            // created stays null.
            if (groupSubscription != null && groupSubscription.isUnsubscribed()) subscribeGroupEvents();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (groupSubscription != null) groupSubscription.unsubscribe();
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnAttachStateChangeListener(windowListener);
        // Covers the adapter being set on a RecyclerView again after onDetachedFromRecyclerView
        // unsubscribed.
        if (groupSubscription != null && groupSubscription.isUnsubscribed()) subscribeGroupEvents();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        if (groupSubscription != null) groupSubscription.unsubscribe();
    }

    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        android.view.View view=  LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_group,parent,false);
        return new MyViewHolder(view);
    }

    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The last position is always the add cell, and earlier positions bind allGroup by index.
        // For example, with 3 groups, positions 0 to 2 show groups and position 3 shows the add
        // cell. An index past the end of allGroup leaves the holder unchanged.
        if (position!= getItemCount()-1) {
            if(allGroup == null || allGroup.size() <= position) return;

            Group s = allGroup.get(position);

            if (s != null) {
                if (s.group_id == 2) {
                    holder.iv.getContext().getString(R.string.sanCurtain);
                } else if (s.group_id == 3) {
                    holder.iv.getContext().getString(R.string.devicetype8);
                }

                holder.tv.setText(s.name);
                holder.iv.setImageResource(R.drawable.group_control_btn_group_on);
            }
        }
        if(position == getItemCount()-1){
            holder.iv.setImageResource(R.drawable.group_control_btn_add_group);
            holder.tv.setText(R.string.addgroup);
        }
    }

    public int getItemCount() {
        // The extra cell is the add cell.
        return groupHashMap.size()+1;
    }

    private List<Group> allGroup;
    public List<Group> getGroupSparseArray(){
        return allGroup;
    }


    /**
     * 更新缓存中的分组并保存到数据库
     */
    public void refreshSceneAndSaveDB(Group group){
        // A set_id not yet in the map is inserted into the database. A known set_id replaces the
        // cached group and is updated in the database.
        Group oldGroup = groupHashMap.get(group.set_id);
        if (oldGroup == null){
            groupHashMap.put(group.set_id,group);
            saveGroupToDB(true,group);
            notifyDataSetChanged();
            return;
        }

        if (!TextUtils.equals(oldGroup.set_id, group.set_id)){
            groupHashMap.put(group.set_id,group);
            sceneModelAdapter.delete(oldGroup);

            sceneModelAdapter.insert(group);
        }else{
            groupHashMap.put(group.set_id,group);
            saveGroupToDB(false,group);
            notifyDataSetChanged();
        }

    }

    private void saveGroupToDB(final boolean insertOrUpdate, final Group group){

        // just emits at once, and the insert or update then runs on a new thread. A write that
        // throws reaches the empty onError, so the caller learns nothing either way.
        Observable.just(group).observeOn(Schedulers.newThread()).map(new Func1<Group, Group>() {
            @Override
            public Group call(Group scene) {
                if (insertOrUpdate){
                    sceneModelAdapter.insert(scene);
                }else{
                    sceneModelAdapter.update(scene);
                }
                return scene;
            }
        }).subscribe(new Subscriber<Group>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Group scene) {

            }
        });
    }

    /**
     * The caller's list is kept by reference and is not sorted. Later removal events therefore
     * change the caller's list too.
     */
    public void setGroup(List<Group> sceneList) {
        groupHashMap.clear();

        for (Group s : sceneList) {
            groupHashMap.put(s.set_id,s);
        }

        this.allGroup = sceneList;
        notifyDataSetChanged();
    }

    private GroupAdapter.onItemClickListener onItemClickListener;
     /**
      * Receives the adapter position of the tapped or long-pressed cell. The last position is the
      * add cell.
      */
     interface onItemClickListener{
        void onItemClick(int position);
        void onItemLongClick(int position);
    }

     /**
      * This must be called before any cell is clicked, because the click handlers call the
      * listener without a null check.
      */
     void setListener(GroupAdapter.onItemClickListener onItemClickListener){
        this.onItemClickListener=onItemClickListener;

    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        ImageView iv;
        TextView tv;
        public MyViewHolder(View itemView) {
            super(itemView);
            iv= itemView.findViewById(R.id.iv);
            tv= itemView.findViewById(R.id.tv);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the data
                    // is changing, and it is passed on as is. Returning true consumes the long
                    // press, so no click follows it.
                    onItemClickListener.onItemLongClick(getAdapterPosition());
                    return true;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(getAdapterPosition());
                }
            });

        }
    }
}
