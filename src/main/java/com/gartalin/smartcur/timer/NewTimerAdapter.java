/*
 * Shows a list of Timer entries in a RecyclerView, one row per timer with a location-and-rate
 * label, an HH:MM time, an on/off switch, a delete button and a clickable body. Each bind looks up
 * the timer's Device in the local database by the current user name and the timer's mac, and
 * blanks rows that have no match. User actions go to a TimerAdapter.OnItemListener: switch changes
 * go to enable, delete goes to remove, and row clicks go to edit. refreshData, setRoomList and
 * addRoom change the list and then redraw every row.
 */
package com.gartalin.smartcur.timer;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Timer;
import com.gartalin.smartcur.weight.SwitchButton;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.List;

public class NewTimerAdapter extends RecyclerView.Adapter<NewTimerAdapter.MyViewHolder> {
    private List<Timer> roomList = new ArrayList<>();
    /**
     * Null until setOnItemListener is called; every handler checks it, so rows do nothing before a
     * listener is set.
     */
    private TimerAdapter.OnItemListener onItemListener;
    /**
     * Only used to read the timerlocation format string while binding.
     */
    private Context mContext;

    public NewTimerAdapter(Context context, List<Timer> rooms) {
        mContext = context;
        roomList = rooms;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timer, parent, false);
        return new MyViewHolder(view);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.room_name_tx)
        TextView roomNameTx;
        @BindView(R.id.time_text)
        TextView timeText;
        @BindView(R.id.recycler_item_sb)
        SwitchButton recyclerItemSb;
        @BindView(R.id.del_btn)
        Button del_btn;

        @BindView(R.id.content_layout)
        RelativeLayout content_layout;

        public MyViewHolder(View view) {
            super(view);
            // Fills the @BindView fields from view by way of the MyViewHolder_ViewBinding class.
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Keeps the caller's list object itself, so later changes to it appear on the next redraw.
     */
    public void refreshData(List<Timer> rooms) {
        roomList = rooms;
        notifyDataSetChanged();
    }

    public void setOnItemListener(TimerAdapter.OnItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }

    interface OnItemListener {
        void onClick(int position);

    }

    List<Timer> getRoomList() {
        return roomList;
    }

    void setRoomList(List<Timer> rooms) {
        roomList = rooms;
        // Reads rooms.size(), so this method needs a non-null list, unlike refreshData.
        Log.e("setRoomList", "setRoomList: " + rooms.size());
        notifyDataSetChanged();
    }

    void addRoom(Timer room) {
        // Appends to whatever list is currently held, so that list must accept add; the whole list
        // is redrawn, not just one row.
        roomList.add(room);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        if (roomList == null || roomList.size() == 0)
            return;
        Timer timer = roomList.get(position);

        if (timer == null)
            return;

        int hour = timer.hour;
        int min = timer.min;
        // Runs one database query per bind on the calling thread; querySingle yields the matching
        // row or null.
        Device device = SQLite.select().from(Device.class).where(Device_Table.user_email.eq(GlobalCache.getInstance().getUserName()))
                .and(Device_Table.device_mac.eq(timer.mac)).querySingle();
        // Holders are reused, so this branch resets the text, colour, switch state and listeners;
        // otherwise a row would keep an earlier timer's content and handlers.
        if (device == null) {
            holder.recyclerItemSb.setOnCheckedChangeListener(null);
            holder.recyclerItemSb.setChecked(false);
            holder.timeText.setTextColor(Color.GRAY);
            holder.roomNameTx.setText("");
            holder.timeText.setText("");
            holder.content_layout.setOnClickListener(null);
            return;
        }

        // Pads single digits with a zero: hour 7 and min 5 give "07:05", while 12 and 30 stay
        // "12:30".
        String hourString = String.valueOf(hour);
        if (hour < 10)
            hourString = "0" + hour;

        String minString = String.valueOf(min);
        if (min < 10)
            minString = "0" + min;

        // The device name and rate are passed to the format; "%" is appended outside it, so the
        // format string needs no escaped percent sign.
        holder.roomNameTx.setText(String.format(mContext.getString(R.string.timerlocation), device.name, timer.rate) + "%");

        // Clearing the listener first means the setChecked call below cannot reach a listener left
        // over from an earlier bind of this holder.
        holder.recyclerItemSb.setOnCheckedChangeListener(null);
        // A status of 0 means inactive, shown with grey time and the switch off; any other value
        // is treated as active.
        if (timer.status == 0) {
            //未激活
            holder.timeText.setTextColor(Color.GRAY);
            holder.recyclerItemSb.setChecked(false);
        } else {
            holder.timeText.setTextColor(Color.BLACK);
            holder.recyclerItemSb.setChecked(true);
        }

        // Stores the new status before calling enable, so the listener sees it. Example: with
        // status 0, turning the switch on sets status to 1 and calls enable; turning it off again
        // sets 0 and calls enable. A change that matches the stored status, or a status other than
        // 0 or 1, is not forwarded.
        holder.recyclerItemSb.setOnCheckedChangeListener((view, isChecked) -> {
            if (onItemListener != null) {
                // only react when the switch state differs from the stored status
                if ((timer.status == 0 && isChecked) ||
                        (timer.status == 1 && !isChecked)
                ) {
                    timer.status = isChecked ? 1 : 0;
                    // getAdapterPosition gives the position at the time of the click, not at bind
                    // time, which may be stale after items move.
                    onItemListener.enable(timer, holder.recyclerItemSb, holder.getAdapterPosition(), holder.timeText);
                }
            }
        });
        holder.timeText.setText(hourString + ":" + minString);
        Log.e("convert", "convert: " + timer.status + "~~~~" + timer.hour + "~~~~" + timer.min);
        // The delete and body handlers are created on each bind so they hold this bind's timer,
        // not one from an earlier use of the holder.
        holder.del_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemListener != null) {
                    onItemListener.remove(holder.getAdapterPosition());
                }
            }
        });
        holder.content_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemListener != null) {
                    onItemListener.edit(timer.set_id);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Needs roomList to be non-null.
        return roomList.size();
    }
}
