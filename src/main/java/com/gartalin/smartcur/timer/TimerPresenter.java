/*
 * Turns the server's schedulers for one device into local Timer objects, and offers database
 * queries and remote calls for timers. getTimerList splits each scheduler's remark and time on
 * colons, parses its raw value and creation time, and looks up the device name in the local
 * database. It then sorts the list by creation time. The database queries filter on the current
 * user from GlobalCache, while remove and enable go straight to GizHttpMethod.
 */
package com.gartalin.smartcur.timer;

import android.util.Log;

import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Timer;
import com.gartalin.smartcur.model.Timer_Table;
import com.gartalin.smartcur.model.giz.GizScheduler;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Func1;

class TimerPresenter {
    Observable<List<Timer>> getTimerList(final Device device) {
        // The mapping runs when the request emits. A remark, time or raw value that doesn't parse
        // as integers throws here, and the subscriber receives it as an error.
        return GizHttpMethod.getInstance().getScheduler(device.did).map(new Func1<List<GizScheduler>, List<Timer>>() {
            @Override
            public List<Timer> call(List<GizScheduler> gizSchedulers) {
                List<Timer> timerList = new ArrayList<>();
                for (GizScheduler gizScheduler : gizSchedulers) {
                    Log.e("call", "gizScheduler: " + gizScheduler.toString());
                    Timer timer = new Timer();
                    timer.set_id = gizScheduler.getId();
                    // The remark holds two integers, timer id then repeat days: a remark of 3:127
                    // gives timer_id 3 and repeatDay 127.
                    timer.timer_id = Integer.parseInt(gizScheduler.getRemark().split(":")[0]);
                    timer.repeatDay = Integer.parseInt(gizScheduler.getRemark().split(":")[1]);
                    timer.angle = 0;
                    timer.device_code = device.did;
                    // The time is hour:minute, so 07:30 gives hour 7 and min 30.
                    timer.hour = Integer.parseInt(gizScheduler.getTime().split(":")[0]);
                    timer.mac = device.device_mac;
                    timer.min = Integer.parseInt(gizScheduler.getTime().split(":")[1]);
                    timer.rate = Integer.parseInt(gizScheduler.getRaw());
                    timer.status = gizScheduler.isEnabled() ? 1 : 0;
                    timer.user = GlobalCache.getInstance().getUser();
                    timer.createTime = getCreatTime(gizScheduler.getCreated_at());
                    timer.name = getName(timer);
                    timerList.add(timer);
                }
                Collections.sort(timerList, new Comparator<Timer>() {
                    @Override
                    public int compare(Timer o1, Timer o2) {
                        long hourPre = o1.createTime;
                        long hourNext = o2.createTime;
                        // Returns -1 when o1 was created earlier, so the list runs oldest first:
                        // createTimes 100 and 200 compare to -1, and 100 stays ahead.
                        return hourNext > hourPre ? -1 : (hourNext == hourPre ? 0 : 1);
                    }
                });
                return timerList;
            }
        });
    }

    private String getName(Timer timer) {
        // Matches on both the logged-in user name and the timer's MAC, so the name comes from the
        // current user's own device row.
        Device device = SQLite.select().from(Device.class).where(Device_Table.user_email.eq(GlobalCache.getInstance().getUserName())).and(Device_Table.device_mac.eq(timer.mac)).querySingle();
        return device.name;
    }

    public List<Timer> getTimerListFromSQL(Device device) {
        return SQLite.select().from(Timer.class).where(Timer_Table.user_email.eq(GlobalCache.getInstance().getUser().email)).and(Timer_Table.mac.eq(device.device_mac)).queryList();
    }
    Observable<List<Timer>> _getRTimerFromShare() {
        return Observable.just(0).map(new Func1<Integer, List<Timer>>() {
            @Override
            public List<Timer> call(Integer integer) {
                // Because this runs inside map over just(0), the query runs at subscription, on
                // the subscriber's scheduler, not when the Observable is built.
                return SQLite.select().from(Timer.class).where(Timer_Table.user_email.eq(GlobalCache.getInstance().getUser().email)).queryList();
            }
        });
    }
    long getCreatTime(String time) {
        // The pattern has no zone, so the string is read in the device's default time zone. On a
        // ParseException the method returns 1 instead of a real timestamp.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Long second = 1l;
        try {
            second = format.parse(time).getTime();
        } catch (ParseException e) {
        }
        return second;
    }

    Observable<Response<Void>> removeTimer(Timer timer){
        // Deletes by the timer's server-side set id on its device, so set_id must already be
        // filled, as getTimerList does.
        return GizHttpMethod.getInstance().delScheduler(timer.device_code, timer.set_id);
    }

    Observable<Response<Void>> enableTimer(Timer timer, boolean enable) {
        return _enableTimer(timer, enable);
    }
    private Observable<Response<Void>> _enableTimer(Timer timer, boolean enable) {
        return GizHttpMethod.getInstance().updateScheduler(timer.device_code, timer);
    }
}
