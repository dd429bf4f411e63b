/*
 * Declares the Retrofit calls to the cloud REST service for users, device binding, scenes,
 * per-device schedulers, common schedulers and groups, each returned as an RxJava Observable.
 * ResponseBody results leave parsing to the caller, Response<Void> results carry only the status,
 * and List results depend on a JSON converter mapping into the model classes. Paths are relative
 * to the Retrofit base URL, and only bindDevice and updateUserInfo set headers here.
 * getBodyBindDevice fixes limit=100 and skip=0, so it requests at most the first 100 bindings.
 * removeDeviceFromGroup uses @HTTP with hasBody because Retrofit's @DELETE cannot carry a body.
 */
package com.gartalin.smartcur.base;

import com.gartalin.smartcur.model.giz.GizCommonTimer;
import com.gartalin.smartcur.model.giz.GizGroup;
import com.gartalin.smartcur.model.giz.GizGroupDevice;
import com.gartalin.smartcur.model.giz.GizScheduler;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * OpenApi
 */

public interface ApiCloud {


    /**
     * JSON media type for the RequestBody arguments these calls take. As an interface field it is
     * implicitly public static final, and the literal is a valid type, so parse does not return
     * null.
     */
    MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");

    /**
     * 获取用户信息
     *
     * @return
     */
    @GET("users")
    Observable<ResponseBody> getUserInfo();


    /**
     * 绑定机智云设备
     *
     * @return
     */
    @POST("bind_mac")
    Observable<ResponseBody> bindDevice(@Body RequestBody body, @Header("X-Gizwits-Timestamp") String timestamp, @Header("X-Gizwits-Signature") String signature);


    /**
     * 修改用户信息
     *
     * @return
     */
    @PUT("users")
    Observable<ResponseBody> updateUserInfo(@Body RequestBody body, @Header("X-Gizwits-User-token") String token);

    /**
     * 更新设备信息
     *
     * @param did
     * @param body
     * @return
     */
    @PUT("bindings/{did}")
    Observable<ResponseBody> updateDeviceInfo(@Path("did") String did, @Body RequestBody body);


    /**
     * 获取绑定的设备
     *
     * @return
     */
    @GET("bindings?limit=100&skip=0")
    Observable<ResponseBody> getBodyBindDevice();


    /**
     * 添加场景
     *
     * @param body
     * @return
     */
    @POST("scene")
    Observable<ResponseBody> addScene(@Body RequestBody body);

    /**
     * 获取场景列表
     *
     * @return
     */
    @GET("scene")
    Observable<ResponseBody> getSceneList();

    /**
     * 修改场景
     *
     * @param id
     * @param body
     * @return
     */
    @PUT("scene/{id}")
    Observable<Response<Void>> updateScene(@Path("id") String id, @Body RequestBody body);

    /**
     * 检测场景task
     *
     * @param id
     * @return
     */
    @GET("scene/{id}/task")
    Observable<ResponseBody> checkScene(@Path("id") String id);

    /**
     * 执行场景
     *
     * @param id
     * @return
     */
    @POST("scene/{id}/task")
    Observable<Response<Void>> startScene(@Path("id") String id);

    /**
     * 删除场景
     *
     * @param id
     * @return
     */
    @DELETE("scene/{id}")
    Observable<Response<Void>> delScene(@Path("id") String id);

    /**
     * 获取定时器
     *
     * @param did
     * @return
     */
    @GET("devices/{did}/scheduler")
    Observable<List<GizScheduler>> getSchedulerList(@Path("did") String did);

    /**
     * 新增定时器
     *
     * @param body
     * @return
     */
    @POST("devices/{did}/scheduler")
    Observable<ResponseBody> addScheduler(@Path("did") String did, @Body RequestBody body);

    /**
     * 修改定时器
     *
     * @param did
     * @param id
     * @param body
     * @return
     */
    @PUT("devices/{did}/scheduler/{id}")
    Observable<Response<Void>> updateScheduler(@Path("did") String did, @Path("id") String id, @Body RequestBody body);

    /**
     * 删除定时器
     *
     * @param did
     * @param id
     * @return
     */
    @DELETE("devices/{did}/scheduler/{id}")
    Observable<Response<Void>> delScheduler(@Path("did") String did, @Path("id") String id);

    /**
     * 获取common_scheduler定时器
     *
     * @return
     */
    @GET("common_scheduler")
    Observable<List<GizCommonTimer>> getCommonGroupSchedulerList(@Query("group_id") String group_id);

    /**
     * 新增common_scheduler定时器
     *
     * @param body
     * @return
     */
    @POST("common_scheduler")
    Observable<ResponseBody> addCommonScheduler(@Body RequestBody body);

    /**
     * 修改common_scheduler定时器
     *
     * @param id
     * @param body
     * @return
     */
    @PUT("common_scheduler/{id}")
    Observable<ResponseBody> updateCommonScheduler(@Path("id") String id, @Body RequestBody body);

    /**
     * 删除common_scheduler定时器
     *
     * @param id
     * @return
     */
    @DELETE("common_scheduler/{id}")
    Observable<Response<Void>> delCommonScheduler(@Path("id") String id);

    /**
     * 获取common_scheduler 场景定时器
     *
     * @return
     */
    @GET("common_scheduler")
    Observable<List<GizCommonTimer>> getCommonSceneSchedulerList(@Query("group_id") String group_id);

    /**
     * 获取group分组
     *
     * @return
     */
    @GET("group")
    Observable<List<GizGroup>> getGroupList();

    /**
     * 创建group分组
     *
     * @param body
     * @return
     */
    @POST("group")
    Observable<ResponseBody> addGroup(@Body RequestBody body);

    /**
     * 修改group分组
     *
     * @param id
     * @param body
     * @return
     */
    @PUT("group/{id}")
    Observable<Response<Void>> editGroup(@Path("id") String id, @Body RequestBody body);

    /**
     * 删除group分组
     *
     * @param id
     * @return
     */
    @DELETE("group/{id}")
    Observable<Response<Void>> delGroup(@Path("id") String id);

    /**
     * 获取group里面的设备
     *
     * @param id
     * @return
     */
    @GET("group/{id}/devices")
    Observable<List<GizGroupDevice>> getDeviceFromGroup(@Path("id") String id);

    /**
     * 从组中添加设备
     */
    @POST("group/{id}/devices")
    Observable<ResponseBody> addDeviceToGroup(@Path("id") String id, @Body RequestBody body);

    /**
     * 从组中移除设备
     */
    @HTTP(method = "DELETE", path = "group/{id}/devices", hasBody = true)
    Observable<ResponseBody> removeDeviceFromGroup(@Path("id") String id, @Body RequestBody body);

}
