/*
 * Shows six fixed scene slots, each with a built-in icon and a default label, and replaces a
 * slot's label with the name of a saved scene when one exists for it. Scenes live in a SparseArray
 * keyed by scene_id, with slot position p reading id p + 1. setNewData loads the current user's
 * scenes from the database and sets the model adapter, so it has to run before
 * refreshSceneAndSaveDB, which writes through that adapter. Icon taps and long taps go to the
 * listener given to setListener, which must be set before a slot is tapped.
 */
package com.gartalin.smartcur.scene;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.Scene;
import com.gartalin.smartcur.model.Scene_Table;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SceneAdapter extends RecyclerView.Adapter<SceneAdapter.MyViewHolder> {

    /**
     * Keyed by scene_id; ids 1 to 6 land in slots 0 to 5, and any other id is kept but never
     * shown.
     */
    private SparseArray<Scene> sceneSparseArray = new SparseArray<>();
    private ModelAdapter<Scene> sceneModelAdapter;

    public void setNewData() {
        sceneSparseArray.clear();
        // The query runs on the calling thread and filters by the email of the cached user, which
        // must be present.
        List<Scene> sceneList = SQLite.select().from(Scene.class).where(Scene_Table.user_email.eq((GlobalCache.getInstance().getUser().email))).queryList();
        for (Scene scene : sceneList) {
            // If two rows share a scene_id, the later one overwrites the earlier.
            sceneSparseArray.put(scene.scene_id, scene);
            Log.e("SceneAdapter", "SceneAdapter: " + scene.scene_id);
        }
        sceneModelAdapter = FlowManager.getModelAdapter(Scene.class);
        notifyDataSetChanged();
    }


    interface onItemClickListener {
        void onItemClick(int position);
        void onItemLongClick(int post);
    }

    /**
     * sceneImg and sceneTx are parallel tables; getItemCount uses sceneImg's length, so sceneTx
     * must be at least as long.
     */
    public int[] sceneImg = {
            R.drawable.scene_home,
            R.drawable.scene_sleep,
            R.drawable.scene_rain,
            R.drawable.scene_eat,
            R.drawable.scene_tv,
            R.drawable.scene_book,
    };
    public int[] sceneTx = {
            R.string.work,
            R.string.sleep,
            R.string.rain,
            R.string.eat,
            R.string.tv,
            R.string.read,
    };

    private Object data;

    private onItemClickListener onItemClickListener;

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Position 0 reads scene_id 1; if no scene has that id, the slot falls back to sceneTx[0].
        Scene scene = sceneSparseArray.get(position + 1);
        if (scene != null) {
            holder.tv.setText(scene.name);
        } else {
            holder.tv.setText(sceneTx[position]);
        }

        // The icon always comes from the built-in table, even when a saved scene supplies the
        // label.
        holder.iv.setImageResource(sceneImg[position]);
    }

    void setListener(onItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    @Override
    public int getItemCount() {
        return sceneImg.length;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView iv;
        TextView tv;

        public MyViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.sceneIv);
            tv = itemView.findViewById(R.id.sceneTx);
            iv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION during layout changes
                    // and is passed on unchanged.
                    onItemClickListener.onItemLongClick(getAdapterPosition());
                    return true;
                }
            });
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(getAdapterPosition());
                }
            });
        }
    }

    /**
     * Returns the adapter's own array, so changes a caller makes show up on the next bind.
     */
    public SparseArray<Scene> getSceneSparseArray() {
        return sceneSparseArray;
    }

    /**
     * A new scene_id is stored and inserted on a background thread before a full redraw; an
     * existing one is replaced and written straight through the model adapter, then either
     * rewritten the same way when set_id matches or updated in the background with only its slot
     * redrawn.
     */
    public void refreshSceneAndSaveDB(Scene scene) {
        Scene oldScene = sceneSparseArray.get(scene.scene_id);
        if (oldScene == null) { //不存在该scene 存数据库
            Log.e("refreshSceneAndSaveDB", "refreshSceneAndSaveDB1: ");
            sceneSparseArray.put(scene.scene_id, scene);
            saveSceneToDB(true, scene);
            notifyDataSetChanged();
        } else {//存在该scene更新sparseArray 判断是否需要更新数据库  不更新 数据库  则更新数据库
            Log.e("refreshSceneAndSaveDB", "refreshSceneAndSaveDB2: ");
            sceneSparseArray.put(scene.scene_id, scene);
            // These delete and insert calls run synchronously on the caller's thread, unlike
            // saveSceneToDB.
            sceneModelAdapter.delete(oldScene);
            sceneModelAdapter.insert(scene);
            notifyDataSetChanged();
            // equals is called on the old scene's set_id, so it must be non-null.
            if (oldScene.set_id.equals(scene.set_id)) {  //相同 更新
                sceneSparseArray.put(scene.scene_id, scene);
                sceneModelAdapter.delete(oldScene);
                sceneModelAdapter.insert(scene);
            } else {//不相同 更新
                sceneSparseArray.put(scene.scene_id, scene);
                saveSceneToDB(false, scene);
                // The slot position is scene_id minus one, as in onBindViewHolder.
                notifyItemChanged(scene.scene_id - 1);
            }
        }

    }

    /**
     * observeOn(Schedulers.newThread()) moves the map step, and so the write, off the calling
     * thread; true inserts and false updates.
     */
    private void saveSceneToDB(final boolean insertOrUpdate, final Scene scene) {
        Observable.just(scene)
                .observeOn(Schedulers.newThread())
                .map(new Func1<Scene, Scene>() {
                    @Override
                    public Scene call(Scene scene1) {
                        if (insertOrUpdate) {
                            sceneModelAdapter.insert(scene);
                        } else {
                            sceneModelAdapter.update(scene);
                        }
                        return scene;
                    }
                }).subscribe(new Subscriber<Scene>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Scene scene) {

                    }
                });
    }
}
