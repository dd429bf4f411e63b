/*
 * Feeds the group grid with one tile per device plus a fixed add-device tile at the end. The count
 * is therefore the list size plus one, and an empty list still shows the add tile. Row taps pass
 * their adapter position to the listener set by setListener.
 */
package com.gartalin.smartcur.group.list;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.DeviceProductHelper;
import com.gartalin.smartcur.model.Device;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.MyViewHolder> {

    private List<Device> groupArrayList = new ArrayList<>();
    private onItemClickListener onItemClickListener;

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene_list, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The last position is the add tile: with 3 devices, positions 0 to 2 are devices and 3 is
        // the add tile.
        if (position == getItemCount() - 1) {
            holder.sceneIcon.setImageResource(R.drawable.room_btn_add_group);
            holder.sceneTx.setText(R.string.add_device);
        } else {
            Device device = groupArrayList.get(position);
            // The icon is chosen from the device's deviceType by DeviceProductHelper.
            holder.sceneIcon.setImageResource(DeviceProductHelper.getCurIcon(device.deviceType));
            holder.sceneTx.setText(device.name);
        }

    }

    @Override
    public int getItemCount() {
        return groupArrayList.size() + 1;
    }

    public List<Device> getGroupArrayList() {
        return groupArrayList;
    }

    public void setDeviceList(List<Device> deviceList) {
        // The caller's list is kept by reference, not copied, and the whole grid is redrawn.
        groupArrayList = deviceList;
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.scene_icon)
        ImageView sceneIcon;
        @BindView(R.id.scene_tx)
        TextView sceneTx;

        public MyViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called without a null check, so it must be set before the
                    // first tap. The position can be RecyclerView.NO_POSITION while a change is
                    // pending.
                    onItemClickListener.onItemClick(getAdapterPosition());
                }
            });
        }
    }

    void setListener(onItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    interface onItemClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}
