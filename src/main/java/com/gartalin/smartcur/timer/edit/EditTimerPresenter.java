/*
 * Builds Timer objects from edit-screen values and turns server calls into Observables of Timer.
 * addTimer sends a new timer and fills set_id from the id in the reply. _updateTimer sends an
 * edited timer that already carries its set id. getTimer reads one set and maps its JSON to a
 * Timer with Gson.
 */
package com.gartalin.smartcur.timer.edit;

import android.util.Log;

import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.HttpMethod;
import com.gartalin.smartcur.model.Timer;
import com.gartalin.smartcur.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Func1;

class EditTimerPresenter {
    private final User user;
    private final ModelAdapter<Timer> modelAdapter;

    public EditTimerPresenter() {
        // Captures the GlobalCache user once, at construction; a later change there is not seen
        // through this field.
        user = GlobalCache.getInstance().getUser();
        this.modelAdapter = FlowManager.getModelAdapter(Timer.class);
    }

    Observable<Timer> getTimer(int set_id) {
        return HttpMethod.newInstance().getSet(set_id).map(new Func1<JsonObject, Timer>() {
            @Override
            public Timer call(JsonObject jsonObject) {
                final Gson gson = new Gson();
                // Gson fills the Timer fields whose names match JSON keys. Keys without a matching
                // field are skipped, and fields without a key keep their defaults.
                return gson.fromJson(jsonObject, Timer.class);
            }
        });
    }

    /**
     * 提交一条向服务器增加定时器的请求，服务器返回的id写入setId。
     */
    Observable<Timer> addTimer(final int timer_id, int status, int rate, int hour, int min, int repeat, String did, String mac, int angle) {
        // Built before the request and captured as final, so the map step can fill set_id on this
        // same object and emit it.
        final Timer timer = new Timer();
        timer.timer_id = timer_id;
        timer.angle = angle;
        timer.device_code = did;
        timer.hour = hour;
        timer.mac = mac;
        timer.min = min;
        timer.rate = rate;
        timer.repeatDay = repeat;
        timer.status = status;
        timer.user = GlobalCache.getInstance().getUser();

        return GizHttpMethod.getInstance().addScheduler(did, timer).map(new Func1<ResponseBody, Timer>() {
            @Override
            public Timer call(ResponseBody responseBody) {
                try {
                    // The body can be read only once, so it is read into a string before logging
                    // and parsing.
                    String result = new String(responseBody.string());
                    Log.e("addTimer", "addTimer: " + result);
                    JSONObject jsonObject = new JSONObject(result);
                    // A reply without an id key makes getString throw, and the catch below turns
                    // that into an error.
                    String id = jsonObject.getString("id");
                    timer.set_id = id;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure reading or parsing the reply is passed on as an error, and no
                    // timer is emitted.
                    throw new RuntimeException(e);
                }
                return timer;
            }
        });
    }

    /**
     * 根据编辑修改的内容向服务器提交一条修改定时器的请求。
     *
     * @param timerSetId 该定时器在服务器端的唯一id
     * @param timerId    该定时在设备上的id
     */
    Observable<Timer> _updateTimer(String timerSetId, int timerId, int status, int rate, int hour, int min, int repeat, String did, String mac,
                                           int angle) {
        final Timer timer = new Timer();
        timer.timer_id = timerId;
        // Unlike addTimer, the server id is known up front and is placed on the timer before the
        // request.
        timer.set_id = timerSetId;
        timer.angle = angle;
        timer.device_code = did;
        timer.hour = hour;
        timer.mac = mac;
        timer.min = min;
        timer.rate = rate;
        timer.repeatDay = repeat;
        timer.status = status;
        timer.user = GlobalCache.getInstance().getUser();
        // Emits the timer built here, not a copy from the server. A Response with an error status
        // is passed on as an error.
        return GizHttpMethod.getInstance().updateScheduler(did, timer).map(new Func1<Response<Void>, Timer>() {
            @Override
            public Timer call(Response<Void> voidResponse) {
                if (!voidResponse.isSuccessful()) {
                    // For a 404 reply the error message reads updateScheduler failed: HTTP 404.
                    throw new RuntimeException("updateScheduler failed: HTTP " + voidResponse.code());
                }
                return timer;
            }
        });
    }
}
