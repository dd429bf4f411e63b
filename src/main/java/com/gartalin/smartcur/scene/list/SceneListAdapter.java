/*
 * Feeds the scene grid with one tile per sub-scene whose device exists for the signed-in user,
 * followed by one add tile. setSubSceneList filters the incoming list against the device table and
 * caches each matched Device by id. It also reports whether anything was dropped, so the caller
 * can rewrite the stored scene. Binding reads the cached device for icon and name, shows the
 * sub-scene's encoded raw value as a percentage, and forwards taps by adapter position to the
 * registered listener.
 */
package com.gartalin.smartcur.scene.list;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.DeviceProductHelper;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.Cur_SubScene;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.utils.Base64Utils;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneListAdapter extends RecyclerView.Adapter<SceneListAdapter.MyViewHolder> {

    /**
     * Holds only sub-scenes whose device was found, so every entry has a deviceMap key when it is
     * bound.
     */
    private List<Cur_SubScene> subSceneList = new ArrayList<>();
    private Map<String, Device> deviceMap = new HashMap<>();
    /**
     * Must be set before any tile is clicked, since clicks call it directly.
     */
    private onItemClickListener onItemClickListener;
    private int sceneId;
    private List<Device> deviceList=new ArrayList<>();

    public SceneListAdapter(int sceneId) {
        this.sceneId = sceneId;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene_list, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SceneListAdapter.MyViewHolder holder, int position) {
        /*判断点击的是Plus*/
        if (position == getItemCount() - 1) {
            // The last position is the add tile, with no sub-scene behind it.
            holder.sceneIcon.setImageResource(R.drawable.room_btn_add_group);
            holder.sceneTx.setText(R.string.add_device);
            holder.sceneData.setText("");
        } else {
            Cur_SubScene subScene = subSceneList.get(position);
            // Present here because setSubSceneList keeps only the sub-scenes it put into this map.
            Device device = deviceMap.get(subScene.did);
            //2.匹配图标。
            holder.sceneIcon.setImageResource(DeviceProductHelper.getCurIcon(device.deviceType));
            //3.1 匹配名称。
            holder.sceneTx.setText(device.name);
            //3.5 存入对应数量。
            int rate = Integer.parseInt(new String(Base64Utils.decode(subScene.raw)));
            // rate comes from Base64-decoding raw and parsing the text as an int, so a decoded
            // "75" shows as 75%.
            holder.sceneData.setText(rate + "%");
        }
    }


    @Override
    public int getItemCount() {
        // One extra slot holds the add tile, so an empty list still shows one tile.
        return subSceneList.size() + 1;
    }

    /**
     * @param subSceneList
     * @return 是否需要更新场景存储数据。
     */
    boolean setSubSceneList(List<Cur_SubScene> subSceneList) {
        // Clearing first makes each call a full replacement of the shown list.
        this.subSceneList.clear();
        boolean needUpdateScene = false;
        // Each sub-scene's device id is queried for the current user; misses are dropped and flag
        // the stored scene for rewriting. For example, ids A, B and C with B unknown leave A and C
        // and return true.
        for (Cur_SubScene subScene : subSceneList) {
            String did = subScene.did;
            //1. 是否匹配deviceid
            Device device = SQLite.select()
                    .from(Device.class)
                    .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                    .and(Device_Table.did.eq(did))
                    .querySingle();
            if (device != null) {
                deviceMap.put(did, device);
                Log.e("setSubSceneList: ", did);
                this.subSceneList.add(subScene);
            } else {
                //1. 未匹配-标记修改
                needUpdateScene = true;
                continue;
            }
        }
        // Redraws once after filtering is done.
        notifyDataSetChanged();
        for (int i = 0; i < subSceneList.size(); i++) {
            String device_code = subSceneList.get(i).did;
            Device device = SQLite.select()
                    .from(Device.class)
                    .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                    .and(Device_Table.did.eq(device_code))
                    .querySingle();
            deviceList.add(device);
        }

        return needUpdateScene;
    }

    /**
     * Returns the adapter's own list, not a copy, so callers share the filtered entries.
     */
    public List<Cur_SubScene> getSubSceneList() {
        return subSceneList;
    }

    void setListener(onItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    interface onItemClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.scene_icon)
        ImageView sceneIcon;
        @BindView(R.id.scene_tx)
        TextView sceneTx;
        @BindView(R.id.scene_data)
        TextView sceneData;

        public MyViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the holder's current position, which is -1 when it is no longer laid
                    // out.
                    onItemClickListener.onItemClick(getAdapterPosition());
                }
            });
        }
    }
}
