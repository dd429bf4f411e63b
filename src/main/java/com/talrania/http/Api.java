/*
 * A Retrofit description of the cloud's user, device and set endpoints, built through HyIotClient.
 * Each method returns an Observable of the raw JSON answer, and the caller reads the code and data
 * from it. POST methods take a body the caller has already encoded. Apart from login, relogin,
 * register, findpwd and getAuthCode, every call carries the login token in the X-HYIOT-TOKEN
 * header.
 */
package com.talrania.http;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 * HYIoT云接口，应答中的code为1表示成功
 */
public interface Api {

    /**
     * Paths are relative to the base URL given to Retrofit. With the RxJava adapter, the request
     * is sent when the Observable is subscribed to.
     */
    @POST("user/login")
    Observable<JsonObject> login(@Body RequestBody body);

    @POST("user/relogin")
    Observable<JsonObject> relogin(@Body RequestBody body);

    /**
     * Only the token identifies the user here, so there is no body or query.
     */
    @GET("user/info")
    Observable<JsonObject> getUserInfo(@Header("X-HYIOT-TOKEN") String token);

    @POST("user/register")
    Observable<JsonObject> register(@Body RequestBody body);

    @POST("user/findpwd")
    Observable<JsonObject> findpwd(@Body RequestBody body);

    @POST("user/authcode")
    Observable<JsonObject> getAuthCode(@Body RequestBody body);

    @POST("device/add")
    Observable<JsonObject> addDevice(@Body RequestBody body, @Header("X-HYIOT-TOKEN") String token);

    @POST("device/update")
    Observable<JsonObject> updateDevice(@Body RequestBody body, @Header("X-HYIOT-TOKEN") String token);

    @POST("device/bind")
    Observable<JsonObject> bindDevice(@Body RequestBody body, @Header("X-HYIOT-TOKEN") String token);

    @POST("device/unbind")
    Observable<JsonObject> unbindDevice(@Body RequestBody body, @Header("X-HYIOT-TOKEN") String token);

    /**
     * type is passed through unchanged as the type query parameter, for both this list and the set
     * list.
     */
    @GET("device/list")
    Observable<JsonObject> getDeviceListWithInfos(@Query("type") int type, @Header("X-HYIOT-TOKEN") String token);

    /**
     * The device code goes out under the query name did.
     */
    @GET("device/status")
    Observable<JsonObject> getDeviceStatus(@Query("did") String deviceCode, @Header("X-HYIOT-TOKEN") String token);

    @POST("device/remove")
    Observable<JsonObject> removeDevice(@Body RequestBody body, @Header("X-HYIOT-TOKEN") String token);

    /**
     * Reads a device's licence. The matching activation is a POST whose body the caller builds.
     */
    @GET("device/license")
    Observable<JsonObject> getDeviceLicense(@Query("did") String code, @Query("type") int type, @Header("X-HYIOT-TOKEN") String token);

    @POST("device/license/active")
    Observable<JsonObject> activeDeviceLicense(@Body RequestBody body, @Header("X-HYIOT-TOKEN") String token);

    @POST("set/add")
    Observable<JsonObject> addSet(@Body RequestBody body, @Header("X-HYIOT-TOKEN") String token);

    @POST("set/update")
    Observable<JsonObject> updateSet(@Body RequestBody body, @Header("X-HYIOT-TOKEN") String token);

    @POST("set/remove")
    Observable<JsonObject> removeSet(@Body RequestBody body, @Header("X-HYIOT-TOKEN") String token);

    @GET("set/list")
    Observable<JsonObject> getSetListWithInfo(@Query("type") int type, @Header("X-HYIOT-TOKEN") String token);

    /**
     * The set id is sent under the query name room_did, both here and for a set's devices.
     */
    @GET("set/info")
    Observable<JsonObject> getSet(@Query("room_did") int setId, @Header("X-HYIOT-TOKEN") String token);

    @GET("set/devices")
    Observable<JsonObject> getSetDevicesWithInfos(@Query("room_did") int setId, @Header("X-HYIOT-TOKEN") String token);
}
