/*
 * Shows the signed-in user's rooms as a three-column grid and reloads them on resume, on
 * pull-to-refresh and whenever a RoomEvent is posted on the bus. Tapping a room opens its device
 * screen. The trailing tile opens a name dialog, which checks the local database for a duplicate
 * before asking the presenter to create the room. Loads run on the io scheduler and deliver
 * results on the main thread, where they replace or extend the adapter's list.
 */
package com.gartalin.smartcur.home;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.event.RoomEvent;
import com.gartalin.smartcur.home.room_device.RoomDevicesActivity;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Room;
import com.gartalin.smartcur.model.Room_Table;
import com.gartalin.smartcur.utils.StringRegularUtils;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.trello.rxlifecycle.android.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;
import com.valbevan.EditDialogFragment;

import es.dmoral.toasty.Toasty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RoomFragment extends RxFragment
    implements RoomAdapter.OnItemListener, SwipeRefreshLayout.OnRefreshListener {

  @BindView(R.id.home_list)
  RecyclerView homeList;
  @BindView(R.id.refresh_layout)
  SwipeRefreshLayout refreshLayout;
  Unbinder unbinder;
  private RoomAdapter roomAdapter;
  private RoomPresenter roomPresenter;
  private Object roomListOfDevice;


  @Override public void onCreate( @Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created once per fragment instance, so it survives view recreation, while the adapter is
    // rebuilt in initView.
    roomPresenter = new RoomPresenter();
  }

  @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View inflate = LayoutInflater.from(getContext()).inflate(R.layout.fragment_home, container, false);
    unbinder = ButterKnife.bind(this, inflate);
    return inflate;
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initView();
    refreshLayout.setOnRefreshListener(this);

//    监听房间列表变更通知
    RxBus.getInstance()
        .toObserverable(RoomEvent.class)
        .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<RoomEvent>() {
          @Override public void onCompleted() {

          }


          @Override public void onError(Throwable e) {

          }

          // Every RoomEvent triggers a full refresh. The subscription ends at DESTROY_VIEW because
          // the refresh touches views that unbind clears.
          @Override public void onNext(RoomEvent roomEvent) {
            onRefresh();
          }
        });
  }

  /**
   * Returns the fixed timestamp literal as epoch milliseconds in the device's default time zone,
   * or 1 if parsing fails.
   */
  long getCreatTime() {
    SimpleDateFormat sdf =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");//注意月份是MM
    Long time = 1L;
    try {

      time = sdf.parse("2018-08-31T08:15:03").getTime();
    } catch (ParseException e) {

    }
    return time;
  }

  @Override public void onResume() {
    super.onResume();
    // Each return to this screen reloads the rooms and disconnects BLE devices through onRefresh.
    onRefresh();
  }




  private void initView() {

    roomAdapter = new RoomAdapter();
    roomAdapter.setListener(this);
    homeList.setHasFixedSize(true);
    // Three columns: with five rooms plus the add tile, the grid shows two full rows.
    homeList.setLayoutManager(new GridLayoutManager(getContext(), 3));
    homeList.setAdapter(roomAdapter);
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }

  /**
   * recycleviewItem 点击事件
   */
  @Override public void onClick(int position) {
    // The holder reports NO_POSITION when its item is no longer in the adapter, so the click is
    // dropped.
    if (position == RecyclerView.NO_POSITION) {
      return;
    }
    // Matches the adapter's extra trailing slot; every lower position indexes roomList directly.
    if (position == roomAdapter.getItemCount() - 1) {
      //显示添加房间对话框
      showEditNameDialog();

    } else {

      Room room = roomAdapter.getRoomList().get(position);
      Log.e("onClick", "onClick: "+room.set_id   );
      RoomDevicesActivity.start(getContext(), room.set_id,room.name);
    }
  }

  /**
   * 添加房间对话框
   */
  private void showEditNameDialog() {
    final EditDialogFragment editDialogFragment =
        EditDialogFragment.newInstance(getString(R.string.input_room_name), "", true);
    editDialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
      @Override public void onCancel() {
        editDialogFragment.dismiss();
      }

      @Override public void onSubmit() {
        // The name must be non-empty and pass canUseName; otherwise a warning is shown and nothing
        // is added.
        if (!TextUtils.isEmpty(editDialogFragment.getEditString()) &&
            StringRegularUtils.canUseName(editDialogFragment.getEditString())) {
          addRoom(editDialogFragment.getEditString());
        } else {
          Toasty.warning(getContext(), getString(R.string.namenotnull_input)).show();
        }
      }
    });
    editDialogFragment.show(getActivity().getSupportFragmentManager(), "");
  }

  //根据用户邮箱判断房间名是否已存在
  private boolean _isRoomNameExist(String name) {
    // The duplicate check matches on the user's email and the exact name; querySingle yields null
    // when no row matches.
    Room room = SQLite.select()
        .from(Room.class)
        .where(Room_Table.user_email
            .eq(GlobalCache.getInstance().getUser().email))
        .and(Room_Table.name.eq(name))
        .querySingle();
    return room == null ? false : true;
  }

  private void addRoom(String name) {
    boolean roomNameExist = _isRoomNameExist(name);
    if (roomNameExist) {
      Toast.makeText(getContext(), getString(R.string.room_group_name_already_exists),
          Toast.LENGTH_SHORT)
          .show();
    } else {
      // The new room is appended after the sorted list without re-sorting, so it sits just before
      // the add tile until the next refresh sorts it in.
      roomPresenter.addRoom(getContext(), name)
          .compose(this.<Room>bindUntilEvent(FragmentEvent.DESTROY))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Subscriber<Room>() {
            @Override public void onCompleted() {

            }

            @Override public void onError(Throwable e) {
              Toasty.warning(getContext(), getString(R.string.nonet)).show();
            }

            @Override public void onNext(Room room) {

              //        刷新主页数据
              roomAdapter.addRoom(room);
            }
          });
    }
  }

  /**
   * 下拉刷新请求数据
   */
  @Override public void onRefresh() {
    // Both loads start without waiting for each other; the timer below stops the spinner, not
    // their results.
    getRoomList();
    getRoomListOfDevice();

    refreshLayout.postDelayed(new Runnable() {
      @Override public void run() {
        // After 1500 ms the view may already be unbound, which leaves refreshLayout null.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
          refreshLayout.setRefreshing(false);
        }
      }
    }, 1500);

        //取消蓝牙连接
    for ( BleDevice device : BleManager.getInstance().getAllConnectedDevice()) {
      // Every refresh, including those from onResume and RoomEvent, drops every BLE connection the
      // manager holds.
      BleManager.getInstance().disconnect(device);
    }
  }

  //获取房间设备列表
  public void getRoomListOfDevice() {
    // The device list is fetched but onNext ignores it, and this call is not bound to the
    // fragment's lifecycle.
    roomPresenter.getRoomListOfDevice(getContext())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber< List<Device>>() {
          @Override public void onCompleted() {

          }

          @Override public void onError(Throwable e) {

          }

          @Override public void onNext( List<Device> rooms) {

          }
        });
  }

  //获取房间列表
  public void getRoomList() {

    roomPresenter.getRoomList(getContext())
        .compose(this.<List<Room>>bindUntilEvent(FragmentEvent.DESTROY))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber< List<Room>>() {
          @Override public void onStart() {
            super.onStart();
          }

          @Override public void onCompleted() {

          }

          @Override public void onError(Throwable e) {
            // A failed load shows the no-network warning and leaves the grid as it was.
            Toasty.warning(getContext(), getString(R.string.nonet)).show();
          }

          @Override public void onNext( List<Room> rooms) {
            // A first room with a null name leaves the rooms already shown in place; an empty
            // result (the last room deleted) empties the grid.
            if (rooms != null && (rooms.isEmpty() || rooms.get(0).name != null)) {
              // The list is sorted before display. The adapter keeps this same list object, so a
              // later addRoom appends to it.
              roomPresenter.sortList(rooms);
              roomAdapter.setRoomList(rooms);
            }
          }
        });
  }
}
