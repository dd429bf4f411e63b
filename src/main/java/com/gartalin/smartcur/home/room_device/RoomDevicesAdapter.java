/*
 * Feeds a RecyclerView with one row per device plus one trailing row for adding a device. Each
 * device row shows an icon chosen from the device type, and the device name. setDeviceList swaps
 * the whole list, rebuilds the did index and redraws every row. A tap on a row reports the adapter
 * position to a listener that must be set beforehand.
 */
package com.gartalin.smartcur.home.room_device;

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
import java.util.HashMap;
import java.util.List;

public class RoomDevicesAdapter extends RecyclerView.Adapter<RoomDevicesAdapter.MyViewHolder> {

    private List<Device> deviceList = new ArrayList<>();
    /**
     * Indexes devices by did, so devices sharing a did keep one entry here, while the list still
     * holds every entry.
     */
    private HashMap<String,Device> deviceHashMap = new HashMap<>();

    private OnItemListener onItemListener;

    List<Device> getDeviceList() {
        return deviceList;
    }

    /**
     * Keeps the given list itself, not a copy, and rebuilds the did index from it; when two
     * devices share a did, the later one replaces the earlier one in the index.
     */
    void setDeviceList(List<Device> list){
        deviceHashMap.clear();
        deviceList = list;
        for (Device device:list){
            deviceHashMap.put(device.did,device);
        }
        notifyDataSetChanged();
    }

    void setOnItemListener(OnItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room_device, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // the last item is the "add device" entry
        if (position == getItemCount()-1){
            holder.deviceIcon.setImageResource(R.drawable.room_btn_add_group);
            holder.deviceTx.setText(R.string.add_device);
        }else {
            holder.deviceIcon.setImageResource(DeviceProductHelper.getCurIcon(this.deviceList.get(position).deviceType));
            holder.deviceTx.setText(this.deviceList.get(position).name);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the device count, for the add row: an empty list still shows one row, and
        // positions 0 to size-1 index deviceList.
        return deviceList.size() + 1;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        @BindView(R.id.device_tx)
        TextView deviceTx;
        @BindView(R.id.device_icon)
        ImageView deviceIcon;

        public MyViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it must be set before any row is
                    // tapped; a position equal to getItemCount()-1 means the add row.
                    onItemListener.onClick(getAdapterPosition());
                }
            });
        }
    }

    interface OnItemListener{
        void onClick(int position);
    }
}
