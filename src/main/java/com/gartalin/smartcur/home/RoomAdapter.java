/*
 * Fills a grid with room tiles from a list of rooms, plus one trailing tile for adding a room.
 * Each holder's click reports its adapter position to a single listener, which decides whether to
 * open a room or add one.
 */
package com.gartalin.smartcur.home;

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
import com.gartalin.smartcur.model.Room;

import java.util.ArrayList;
import java.util.List;

public class RoomAdapter extends RecyclerView.Adapter<RoomAdapter.MyViewHolder> {

  private List<Room> roomList = new ArrayList<>();
  @Override public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_fragment_room, parent, false);
    return new MyViewHolder(view);
  }


  OnItemListener onItemListener;


  public void setListener(OnItemListener onItemListener) {
    this.onItemListener = onItemListener;
  }


  List<Room> getRoomList() {
    return roomList;
  }

  /**
   * The given list is kept, not copied, so later addRoom calls append to the caller's list; a null
   * list fails at the size log.
   */
  void setRoomList(List<Room> roomList) {
    this.roomList = roomList;
    Log.e("setRoomList", "setRoomList: "+roomList.size()   );
    notifyDataSetChanged();
  }

  void addRoom(Room room) {
    this.roomList.add(room);
    notifyDataSetChanged();
  }





  @Override public void onBindViewHolder(MyViewHolder holder, int position) {

    // With rooms A and B the count is 3: positions 0 and 1 show the rooms, and position 2 shows
    // the add tile.
    if (position == getItemCount() - 1) {
      holder.roomIcon.setImageResource(R.drawable.room_btn_add_group);
      holder.roomTx.setText(R.string.add_room);
    } else {
      holder.roomIcon.setImageResource(
          DeviceProductHelper.getRoomIcon(roomList.get(position).groupId));
      holder.roomTx.setText(roomList.get(position).name);
    }
  }

  /**
   * The extra slot is the add tile, so an empty room list still shows one item.
   */
  @Override public int getItemCount() {
    return roomList.size() + 1;
  }

  public class MyViewHolder extends RecyclerView.ViewHolder {

     @BindView(R.id.room_icon)
    ImageView roomIcon;
     @BindView(R.id.room_tx)
     TextView roomTx;


    public MyViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          // The listener must be set before the first click; the position can be NO_POSITION while
          // the item is being removed.
          onItemListener.onClick(getAdapterPosition());

        }
      });
    }
  }

  interface OnItemListener {
    void onClick(int position);
  }

}
