/*
 * Adapter for the device list. Each row shows a name, a MAC, an icon chosen from deviceType and a
 * checkbox. Checked devices are kept in a map keyed by MAC, which DevicesListActivity reads when
 * saving. Each holder has a binding flag so its checkbox listener ignores the setChecked call made
 * while binding.
 */
package com.gartalin.smartcur.device.add.list;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import java.util.Map;

public class DevicesListAdapter extends RecyclerView.Adapter<DevicesListAdapter.MyViewHolder> {
    private List<Device> data = new ArrayList<>();
    /**
     * Keyed by device_mac, so two devices with the same MAC would share one entry. The activity
     * removes duplicate MACs before building the list.
     */
    private Map<String, Device> checkedResult = new HashMap<>();


    public DevicesListAdapter(List<Device> data) {
        this.data = data;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_list, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * The checkbox is set here from checkedResult, so its checked state follows the device, not
     * the holder view.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Device beacon = data.get(position);
        holder.deviceNameTx.setText(beacon.name);
        holder.macTx.setText(beacon.device_mac);
        holder.devicetype.setImageResource(DeviceProductHelper.getCurIcon(beacon.deviceType));
        // setChecked fires the listener. The flag makes the listener return early, so binding a
        // recycled row does not add to or remove from checkedResult.
        holder.binding = true;
        holder.checkbox.setChecked(checkedResult.containsKey(beacon.device_mac));
        holder.binding = false;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.devicetype)
        ImageView devicetype;
        @BindView(R.id.deviceNameTx)
        TextView deviceNameTx;
        @BindView(R.id.macTx)
        TextView macTx;
        @BindView(R.id.checkbox)
        CheckBox checkbox;
        /**
         * This flag is true only while onBindViewHolder sets the checkbox.
         */
        boolean binding;

        public MyViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (binding) {
                        return;
                    }
                    // getAdapterPosition gives the row this holder currently shows, so a recycled
                    // holder updates the right device.
                    Device device = data.get(getAdapterPosition());
                    String mac = device.device_mac;
                    if (checked) {
                        checkedResult.put(mac, device);
                        Log.e("onCheckedChanged", "onCheckedChanged: " + checkedResult.size());
                    } else {
                        checkedResult.remove(mac);
                        Log.e("onCheckedChanged", "onCheckedChanged: " + checkedResult.size());
                    }
                }
            });
        }
    }

    /**
     * This returns the live map, not a copy. The activity copies its values into checkedDevices
     * before sending.
     */
    Map<String, Device> getCheckedResult() {
        return checkedResult;
    }


}
