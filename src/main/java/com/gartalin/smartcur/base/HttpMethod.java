/*
 * Wraps the platform's HTTP API in RxJava Observables that emit the JSON reply of each call,
 * holding one Retrofit Api built from a service date kept in GlobalCache. Almost every call goes
 * through applySchedulers, which passes replies with code 1 on and turns other codes into errors.
 * A -1009 reply first runs reLogin, which refreshes the tokens. Login and reLogin go through
 * HandleAccountFunc instead, which stores the account and tokens in the User table and
 * GlobalCache. It also derives the 8-byte pass key kept in DataCommon.blePass. An HTTP 401 starts
 * getTime, which resyncs the service date from the server's Date header and rebuilds api.
 */
package com.gartalin.smartcur.base;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.model.User;
import com.gartalin.smartcur.model.User_Table;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.talrania.HYIOTParameter;
import com.talrania.MD5;
import com.talrania.http.Api;
import com.talrania.http.HyIotClient;
import com.talrania.http.RequestCodeUtils;
import com.talrania.http.exception.LoggedOutException;
import com.talrania.http.exception.RefreshTokenException;
import com.talrania.http.exception.TokenException;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * String.format below fills %d numbers without an explicit Locale; this suppresses the lint
 * warning about that.
 */
@SuppressLint("DefaultLocale")
public class HttpMethod {
    private static final String TAG = "HttpMethod";

    public static final int SET_TYPE_TIMER = 2001;
    public static final int SET_TYPE_GROUP = 2002;
    public static final int SET_TYPE_SCENE = 2003;
    public static final int SET_TYPE_ROOM = 2004;

    public static final int TYPE_ALL_DEVICE = 1;
    public static final int TYPE_UNBIND_DEVICE = 2;

    /**
     * Every request body here is JSON text, but it is sent with this form-urlencoded content type.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    /**
     * Built in the constructor and replaced by getTime whenever the server time is resynced, so
     * later calls on this instance use the new date.
     */
    private Api api;

    /**
     * Used by saveUserToDb to insert and update User rows.
     */
    private ModelAdapter<User> modelAdapter;

    public static HttpMethod newInstance() {
        return new HttpMethod();
    }

    /**
     * The date passed to HyIotClient.getRetrofit comes from GlobalCache, so every instance reuses
     * the last synced server time; only when none is cached is the device clock used and cached.
     */
    private HttpMethod() {
        String X_HYIOT_DATE = GlobalCache.getInstance().getServiceDate();
        if (TextUtils.isEmpty(X_HYIOT_DATE)) {
            SimpleDateFormat UTCFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
            X_HYIOT_DATE = UTCFormat.format(new Date());
            GlobalCache.getInstance().setServiceDate(X_HYIOT_DATE);
        }
        // Reads GlobalCache at construction, so an instance made before a resync keeps its old api
        // until its own getTime runs.
        api = HyIotClient.getRetrofit(X_HYIOT_DATE).create(Api.class);
        modelAdapter = FlowManager.getModelAdapter(User.class);
    }

    /**
     * 超时、结果码处理与线程切换；401 时重新同步服务器时间
     */
    private Observable.Transformer<JsonObject, JsonObject> applySchedulers() {
        // Shared pipeline for every call except login and reLogin: a 7 second timeout, result-code
        // handling, work on a new thread and delivery on the Android main thread.
        return new Observable.Transformer<JsonObject, JsonObject>() {
            @Override
            public Observable<JsonObject> call(Observable<JsonObject> observable) {
                // Only the 7 second timeout here guards the call; if no reply arrives in time the
                // stream errors with a timeout instead of an HTTP error.
                return observable.timeout(7, TimeUnit.SECONDS)
                        .flatMap(new HandleResultFunc(observable))
                        .doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Log.e(TAG, "call: " + throwable);
                                if (throwable instanceof HttpException) {
                                    HttpException exception = ((HttpException) throwable);
                                    // A 401 is taken as a clock mismatch with the server; getTime
                                    // resyncs in the background while the current call still fails
                                    // to its subscriber.
                                    if (exception.code() == 401) {
                                        getTime();
                                    }
                                }
                            }

                        })
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Runs on its own new thread and is never returned to a caller; its only effects are the new
     * service date in GlobalCache and a rebuilt api on this instance.
     */
    private void getTime() {
        Log.d(TAG, "getTime() called");
        Observable.just(1)
                .flatMap(new Func1<Integer, Observable<String>>() {
                    @Override
                    public Observable<String> call(Integer integer) {
                        // A plain OkHttpClient, not the Retrofit one, so this request does not
                        // depend on the service date being resynced.
                        OkHttpClient client = new OkHttpClient().newBuilder().build();
                        RequestBody body =
                                new FormBody.Builder()
                                        .add("useName", "addd")
                                        .add("pwd", "123")
                                        .build();
                        Request request = new Request.Builder()
                                .url(HYIOTParameter.getHttpServiceUrl())
                                .post(body)
                                .build();
                        Observable<String> observable;
                        try {
                            Response response = client.newCall(request).execute();
                            // Only the response's Date header is used; the body is closed unread.
                            String timeStr = response.header("Date");
                            response.body().close();
                            Log.e("tag", "weqwe: " + timeStr);
                            // Parses the HTTP Date header format in GMT with a US locale so
                            // English day and month names parse on any device locale.
                            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                            SimpleDateFormat UTCFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");

                            TimeZone timeZoneZero = TimeZone.getTimeZone("GMT+0");
                            TimeZone timeZoneEight = TimeZone.getTimeZone("GMT+8");
                            sdf.setTimeZone(timeZoneZero);

                            ParsePosition pos = new ParsePosition(0);

                            Date date = sdf.parse(timeStr, pos);
                            long milsTime = date.getTime();
                            date.setTime(milsTime);
                            // Re-formats the server time at a +08:00 offset in the same pattern
                            // the constructor uses, e.g. a header hour of 08 GMT becomes hour 16
                            // with a +0800 suffix.
                            UTCFormat.setTimeZone(timeZoneEight);
                            observable = Observable.just(UTCFormat.format(date));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An IOException becomes an error, which lands in onError below and
                            // falls back to the device clock.
                            observable = Observable.error(new Throwable("123"));
                        }
                        return observable;
                    }
                })
                .timeout(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Fallback for a failed request or the 5 second timeout: the device clock
                        // becomes the new service date, as in the constructor.
                        Log.e("tag", "onError: " + e);
                        SimpleDateFormat UTCFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
                        String X_HYIOT_DATE = UTCFormat.format(new Date());
                        GlobalCache.getInstance().setServiceDate(X_HYIOT_DATE);
                        api = HyIotClient.getRetrofit(X_HYIOT_DATE).create(Api.class);
                    }

                    @Override
                    public void onNext(String s) {
                        Log.d("tag", "onNext: " + s);
                        // Success path: the server-derived date is cached for future instances and
                        // api is rebuilt with it.
                        GlobalCache.getInstance().setServiceDate(s);
                        api = HyIotClient.getRetrofit(s).create(Api.class);
                    }
                });
    }

    /**
     * 登录
     */
    public Observable<JsonObject> login(final String email, final String pwd) {
        // Deferred so the body is built and api is read only on subscribe, picking up an api
        // replaced by getTime after this call.
        return Observable.defer(new Func0<Observable<JsonObject>>() {
            @Override
            public Observable<JsonObject> call() {
                JsonObject bodyJson = new JsonObject();
                bodyJson.addProperty("email", email);
                bodyJson.addProperty("pwd", pwd);
                String bodyStr = bodyJson.toString();
                RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, bodyStr);
                // Skips applySchedulers: HandleAccountFunc saves the account on code 1, and there
                // is no timeout or 401 resync here.
                return api.login(body)
                        .flatMap(new HandleAccountFunc(email, pwd))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        });

    }

    /**
     * 用refresh_token 重新登录
     */
    private Observable<JsonObject> reLogin() {
        User user = GlobalCache.getInstance().getUser();
        return reLogin(user);

    }

    /**
     * 用refresh_token 重新登录
     */
    public Observable<JsonObject> reLogin(User user) {
        // Refreshing is attempted only while the last login is within refreshTimeout, e.g. 5000 ms
        // since lastLoginTime with refreshTimeout 3600 fails and yields LoggedOutException with no
        // request sent.
        if (!checkRefreshTokenReady(user)) {
            return Observable.error(new LoggedOutException());
        }
        // The refresh_token field is filled from user.accessToken, as last written by
        // saveUserToDb.
        String bodyStr = String.format("{\"refresh_token\":\"%s\"}", user.accessToken);
        Log.e(TAG, "reLogin called");
        return api.relogin(RequestBody.create(MEDIA_TYPE_JSON, bodyStr))
                .flatMap(new HandleAccountFunc(user.email, user.password))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private boolean checkRefreshTokenReady(User user) {
        // Math.abs also rejects a lastLoginTime lying far in the future, such as after the device
        // clock was set back; a null user counts as not ready.
        return null != user && (Math.abs(System.currentTimeMillis() - user.lastLoginTime) < user.refreshTimeout);
    }

    /**
     * 用户类接口
     */

    public Observable<JsonObject> getUserInfo() {
        // Like every call below that takes accessToken, this reads GlobalCache's user when the
        // method is called, not on subscribe, so a cached user must exist first.
        return api
                .getUserInfo(GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    public Observable<JsonObject> register(String email, String pwd, String userName) {
        JsonObject bodyJson = new JsonObject();
        bodyJson.addProperty("email", email);
        bodyJson.addProperty("pwd", pwd);
        bodyJson.addProperty("tpl_code", HYIOTParameter.getTemplateUser());
        JsonObject info = new JsonObject();
        info.addProperty("meshname", userName);
        bodyJson.add("info", info);
        String bodyStr = bodyJson.toString();
        Log.e("register", "register: " + email);

        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, bodyStr);
        return api.register(body)
                .compose(this.<JsonObject>applySchedulers());
    }

    public Observable<JsonObject> findpwd(String email, String pwd, String confirmCode) {
        String bodyStr = String.format("{\"email\":\"%s\",\"pwd\":\"%s\",\"confirm_code\":\"%s\"}", email, pwd, confirmCode);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, bodyStr);
        return api.findpwd(body)
                .compose(this.<JsonObject>applySchedulers());
    }

    public Observable<JsonObject> getAuthCode(String email) {
        String bodyStr = String.format("{\"email\":\"%s\"}", email);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, bodyStr);
        return api.getAuthCode(body)
                .compose(this.<JsonObject>applySchedulers());
    }

    /**
     * 设备类接口
     */
    public Observable<JsonObject> addDevice(String name, String mac_sn) {
        // Gson's toJson quotes and escapes name and mac_sn, so their %s slots carry no quotes of
        // their own.
        String bodyStr = String.format("{\"n\": %s, \"tpl_code\": \"%s\",\"device_sn\": %s}", new Gson().toJson(name),
                HYIOTParameter.getTemplateDevice(), new Gson().toJson(mac_sn));
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, bodyStr);
        return api.addDevice(body, GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    public Observable<JsonObject> setDeviceInfo(String deviceCode,
                                                int deviceType,
                                                int pid,
                                                String mac,
                                                int setId,
                                                int reserve,
                                                int share) {
        // mac goes into the remark field and setId into room_did; every info field except remark
        // is sent as a JSON number.
        String bodyStr = String.format("{\"did\":\"%s\", \"info\": " +
                        "{\"device_type\": %d," +
                        "\"product_key\": %d," +
                        "\"remark\": \"%s\"," +
                        "\"room_did\": %d," +
                        "\"reverse\": %d," +
                        "\"share\": %d}" +
                        "}",
                deviceCode,
                deviceType,
                pid,
                mac,
                setId,
                reserve,
                share
        );
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, bodyStr);
        return api.updateDevice(body, GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    public Observable<JsonObject> updateDeviceInfo(String deviceCode,
                                                   int deviceType,
                                                   int pid,
                                                   String mac,
                                                   String name,
                                                   int setId) {
        // Same fields as setDeviceInfo plus the name n, but without reverse and share.
        String bodyStr = String.format("{\"did\":\"%s\", \"n\":\"%s\",\"info\": " +
                        "{\"device_type\": %d," +
                        "\"product_key\": %d," +
                        "\"remark\": \"%s\"," +
                        "\"room_did\": %d}" +
                        "}",
                deviceCode,
                name,
                deviceType,
                pid,
                mac,
                setId
        );
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, bodyStr);
        return api.updateDevice(body, GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }


    public Observable<JsonObject> updateDeviceName(String deviceCode, String name) {
        String bodyStr = String.format("{\"did\":\"%s\", \"n\":\"%s\"}",
                deviceCode,
                name
        );
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, bodyStr);
        return api.updateDevice(body, GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    /**
     * 将设备加入一个set
     */
    public Observable<JsonObject> bindDevice(String devicesCode, int setId) {
        // Binding into a set sends the set id as room_did.
        String str = String.format("{\"did\": \"%s\", \"room_did\": %d}", devicesCode, setId);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, str);
        return api.bindDevice(body, GlobalCache.getInstance().getUser().accessToken).compose(applySchedulers());
    }

    public Observable<JsonObject> getDeviceList(int type) {

        return api.getDeviceListWithInfos(type, GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    public Observable<JsonObject> getDeviceStatus(String device_code) {
        return api.getDeviceStatus(device_code, GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    public Observable<JsonObject> removeDevice(String device_code) {
        String bodyStr = String.format("{\"did\":\"%s\"}", device_code);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, bodyStr);
        return api.removeDevice(body, GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    public Observable<JsonObject> getDeviceLicense(String code, int type) {
        return api.getDeviceLicense(code, type, GlobalCache.getInstance().getUser().accessToken).compose(applySchedulers());
    }

    public Observable<JsonObject> activeDeviceLicense(String deviceCode, int type) {
        String bodyStr = String.format("{\"did\": \"%s\", \"type\": %d}",
                deviceCode, type);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, bodyStr);
        return api.activeDeviceLicense(body, GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    /**
     * 设置Set接口
     */
    public Observable<JsonObject> addSet(String name, int type, String tpl_code) {
        String bodyStr = String.format("{\"n\":\"%s\", \"type\":%d, \"tpl_code\":\"%s\"}", name, type, tpl_code);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, bodyStr);
        return api.addSet(body, GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    /**
     * The caller supplies the whole JSON body, which is sent unchanged to updateSet.
     */
    public Observable<JsonObject> updateScene(String update) {
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, update);
        return api.updateSet(body, GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    public Observable<JsonObject> updateSet(int setId, String name, int groupId) {

        // setId is the set's room_did; groupId goes inside info as room_id.
        String str = String.format("{\"room_did\":%d, \"n\":\"%s\",\"info\":{\"room_id\": %d}}",
                setId, name, groupId);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, str);
        return api.updateSet(body, GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    public Observable<JsonObject> updateTimerSet(int setId,
                                                 int timerId,
                                                 int status,
                                                 int rate,
                                                 int hour,
                                                 int min,
                                                 int repeatDay,
                                                 String device_code,
                                                 String mac,
                                                 int angle
    ) {
        // The set name is always "Timer"; the timer fields sit in info, with r carrying rate, a
        // carrying angle and remark carrying mac.
        String str = String.format("{\"room_did\":%d, \"n\":\"%s\"," +
                        "\"info\":" +
                        "{\"timer_id\":%d," +
                        "\"status\":%d," +
                        "\"r\":%d," +
                        "\"hour\":%d," +
                        "\"min\":%d," +
                        "\"repeatDay\":%d," +
                        "\"did\":\"%s\"," +
                        "\"remark\":\"%s\"," +
                        "\"a\":%d}" +
                        "}",
                setId, "Timer",
                timerId,
                status,
                rate,
                hour,
                min,
                repeatDay,
                device_code,
                mac,
                angle
        );
        Log.e("updateTimerSet", "updateTimerSet: " + str);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, str);
        return api.updateSet(body, GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());

    }

    public Observable<JsonObject> getSetList(int type) {
        return api.getSetListWithInfo(type, GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    public Observable<JsonObject> getSet(int set_id) {
        return api.getSet(set_id, GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    public Observable<JsonObject> getSetDevices(int id) {
        return api.getSetDevicesWithInfos(id, GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    public Observable<JsonObject> removeSet(int set_id) {
        String bodyStr = String.format("{\"room_did\":\"%d\"}", set_id);

        return api.removeSet(RequestBody.create(MEDIA_TYPE_JSON, bodyStr), GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    public Observable<JsonObject> unBindDevices(String deviceCode, int setid) {
        String bodyStr = String.format("{\"did\":\"%s\",\"room_did\":\"%d\"}", deviceCode, setid);
        return api.unbindDevice(RequestBody.create(MEDIA_TYPE_JSON, bodyStr), GlobalCache.getInstance().getUser().accessToken)
                .compose(this.<JsonObject>applySchedulers());
    }

    /**
     * 保存账号，密码，iot.token,iot.refresh_token 到数据库
     */
    private void saveUserToDb(String email, String password, JsonObject jsonObject) {
        // Accounts are matched on both email and password, so a new password creates a new row
        // rather than updating the old one.
        User user = queryUser(email, password);
        if (user == null) {
            user = new User();
            user.email = email;
            user.password = password;
            // A new row is inserted with only email and password, then filled by the update below.
            modelAdapter.insert(user);
        }
        // Token fields from the login reply; get(...) on a missing key returns null, so a code 1
        // reply must carry all four.
        user.accessToken = jsonObject.get("access_token").getAsString();
        user.timeout = jsonObject.get("timeout").getAsInt();
        user.accessToken = jsonObject.get("refresh_token").getAsString();
        user.refreshTimeout = jsonObject.get("ref_timeout").getAsInt();
        user.lastLoginTime = System.currentTimeMillis();

        // lastLoginTime is set just before this update; checkRefreshTokenReady measures the
        // refresh window from it.
        modelAdapter.update(user);

        GlobalCache.getInstance().setUserName(email);
        GlobalCache.getInstance().setPassword(password);

        // The pass key comes from MD5.getMD5 of email followed by password.
        StringBuffer stringBuffer = new StringBuffer();
        String s = stringBuffer.append(email).append(password).toString();
        byte[] md5XBytes = MD5.getMD5(s).getBytes();
        // Keeps the first 8 bytes of the digest string's bytes as the key.
        byte[] keyBytes = Arrays.copyOfRange(md5XBytes, 0, 8);
        GlobalCache.getInstance().setUser(user);
        MD5.getMD5(s);
        GlobalCache.getInstance().setPassData(keyBytes);
        // The same 8 bytes go to GlobalCache and to DataCommon.blePass.
        DataCommon.blePass = keyBytes;
    }

    private User queryUser(String email, String password) {
        return SQLite.select().from(User.class).where(User_Table.email.eq(email))
                .and(User_Table.password.eq(password)).querySingle();
    }

    /**
     * Maps a reply's code field to a value or an error; used by applySchedulers through flatMap.
     */
    private class HandleResultFunc implements Func1<JsonObject, Observable<JsonObject>> {
        Observable<JsonObject> observable;

        HandleResultFunc(Observable<JsonObject> observable) {
            this.observable = observable;
        }

        @Override
        public Observable<JsonObject> call(JsonObject jsonObject) {
            Log.i(TAG, "HandleResultFunc called with: jsonObject = [" + jsonObject.toString() + "]");
            // A reply without a code field fails here before the switch.
            int code = jsonObject.get("code").getAsInt();
            switch (code) {
                case 1:
                    return Observable.just(jsonObject);
                // The access token is refreshed, but the caller still gets TokenException rather
                // than data and must repeat the call; if the refresh window has passed, reLogin's
                // LoggedOutException comes through instead.
                case -1009:
                    return reLogin()
                            .flatMap(new Func1<JsonObject, Observable<JsonObject>>() {
                                @Override
                                public Observable<JsonObject> call(JsonObject jsonObject) {
                                    return Observable.error(new TokenException());
                                }
                            });
                // The refresh token was rejected, so no reLogin is tried.
                case -1019:
                    return Observable.error(new RefreshTokenException());
            }

            // Any other code is turned into an exception by RequestCodeUtils using the app
            // context.
            RequestCodeUtils requestCodeUtils = new RequestCodeUtils();
            return Observable.error(requestCodeUtils.getException(APP.getInstance(), code));
        }
    }

    /**
     * Result handler for login and reLogin; it keeps the credentials so a successful reply can be
     * saved with them.
     */
    private class HandleAccountFunc implements Func1<JsonObject, Observable<JsonObject>> {
        String email;
        String password;

        HandleAccountFunc(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        public Observable<JsonObject> call(JsonObject jsonObject) {
            int code = jsonObject.get("code").getAsInt();
            switch (code) {
                case 1:
                    // Saving runs before the reply is emitted, so subscribers see the updated user
                    // in GlobalCache.
                    saveUserToDb(email, password, jsonObject);
                    return Observable.just(jsonObject);
            }

            RequestCodeUtils requestCodeUtils = new RequestCodeUtils();
            return Observable.error(requestCodeUtils.getException(APP.getInstance(), code));
        }
    }
}
