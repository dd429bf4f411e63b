/*
 * Shows BLE devices from a MAC-keyed map as a list sorted by strongest signal first. refreshBLE
 * keeps the caller's map, rebuilds the list from its values, sorts the list and redraws.
 * AddDeviceActivity uses getMeshStringData to turn a tapped position into a MAC and
 * getMeshBeaconData to check what is listed. Row clicks are forwarded by adapter position to the
 * registered OnItemListener.
 */
package com.gartalin.smartcur.device.add;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.model.BleDeviceMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddDeviceAdapter extends RecyclerView.Adapter<AddDeviceAdapter.ScanViewHolder> {


    private Context mContext;
    /**
     * Rebuilt in full on every refreshBLE and sorted by descending RSSI, so rows follow this order
     * rather than the map's order.
     */
    private List<BleDeviceMethod> meshBeaconList = new ArrayList<>();
    /**
     * Holds the caller's map itself, not a copy, so the caller's later changes are visible here.
     */
    private Map<String, BleDeviceMethod> meshBeaconData = new HashMap<>();
    private OnItemListener onItemListener;

    interface OnItemListener {
        void onClick(int position);
    }

    void setOnItemListener(OnItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }

    public AddDeviceAdapter(Context context) {
        mContext = context;
    }


    public void refreshBLE(Map<String, BleDeviceMethod> msg) {
        meshBeaconData = msg;
        meshBeaconList = new ArrayList<>();
        Set<String> aa = msg.keySet();
        for (String a : aa) {
            BleDeviceMethod device = msg.get(a);
            meshBeaconList.add(device);
        }

        Collections.sort(meshBeaconList, new Comparator<BleDeviceMethod>() {
            @Override
            public int compare(BleDeviceMethod o1, BleDeviceMethod o2) {
                // Sorts in descending order; with o1 at -70 and o2 at -50 the result is 20, so -50
                // sorts ahead of -70. The subtraction cannot overflow for RSSI-sized values.
                return o2.getRssi() - o1.getRssi();
            }
        });
        notifyDataSetChanged();
    }

    public Map<String, BleDeviceMethod> getMeshBeaconData() {
        return meshBeaconData;
    }

    public List<BleDeviceMethod> getMeshStringData() {
        return meshBeaconList;
    }

    @Override
    public ScanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View groupItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_add, parent, false);
        return new ScanViewHolder(groupItem);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(ScanViewHolder holderView, int position) {


        BleDeviceMethod bleDeviceMethod = meshBeaconList.get(position);

        // The localized label is prefixed to the raw name and MAC.
        holderView.deviceNameTx.setText(mContext.getString(R.string.adddevicename) + bleDeviceMethod.getName());
        holderView.macTx.setText(mContext.getString(R.string.adddevicemac) + bleDeviceMethod.getMac());

        // Buckets: -65 and above gives signal05, -69 to -65 signal04, -74 to -70 signal03, and -79
        // to -75 signal02. Exactly -80 falls to the final else, so it shows signal01 like anything
        // below it. For example, -72 gives signal03.
        if (bleDeviceMethod.getRssi() >= -65) {
            holderView.rssiIcon.setImageResource(R.drawable.signal05);
        }else if (bleDeviceMethod.getRssi() > -70 && bleDeviceMethod.getRssi() <= -65) {
            holderView.rssiIcon.setImageResource(R.drawable.signal04);
        } else if (bleDeviceMethod.getRssi() > -75 && bleDeviceMethod.getRssi() <= -70) {
            holderView.rssiIcon.setImageResource(R.drawable.signal03);
        } else if (bleDeviceMethod.getRssi() > -80 && bleDeviceMethod.getRssi() <= -75) {
            holderView.rssiIcon.setImageResource(R.drawable.signal02);
        } else if (bleDeviceMethod.getRssi() < -80) {
            holderView.rssiIcon.setImageResource(R.drawable.signal01);
        } else {
            holderView.rssiIcon.setImageResource(R.drawable.signal01);
        }


    }

    @Override
    public int getItemCount() {
        // The count comes from the map, which matches the list length only while the map is
        // unchanged since the last refreshBLE.
        return meshBeaconData.size();
    }

    class ScanViewHolder extends RecyclerView.ViewHolder {

        TextView deviceNameTx;
        TextView macTx;
        ImageView rssiIcon;

        ScanViewHolder(View itemView) {
            super(itemView);
            deviceNameTx = itemView.findViewById(R.id.deviceNameTx);
            macTx = itemView.findViewById(R.id.macTx);
            rssiIcon = itemView.findViewById(R.id.rssiIcon);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener must be set before any click; AddDeviceActivity sets it in
                    // initView.
                    onItemListener.onClick(getAdapterPosition());
                }
            });
        }
    }
}
