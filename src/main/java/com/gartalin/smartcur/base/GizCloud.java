/*
 * Keeps one shared Retrofit instance and checks it on every getRetrofit call, rebuilding it when
 * none exists yet or when its base address no longer equals GizParameter's current one. The OkHttp
 * interceptor reads the user from GlobalCache each time a request is sent, not when the client is
 * built, so a login after the build still reaches later requests.
 */
package com.gartalin.smartcur.base;

import com.gartalin.smartcur.model.User;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 机智云OpenAPI的Retrofit：地址取自GizParameter，每个请求带上应用ID与当前用户的token
 */
public class GizCloud {

    private static Retrofit retrofit;

    public static synchronized Retrofit getRetrofit() {
        // The check compares the two addresses as text. Either a first call (null) or a changed
        // address leads to a rebuild.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(GizParameter.getHttpServiceUrl())) {
            newRetrofit();
        }
        return retrofit;
    }

    /**
     * 服务器区域改变后重建
     */
    public static synchronized void newRetrofit() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    Request.Builder builder = request.newBuilder()
                            .header("X-Gizwits-Application-Id", GlobalCache.APPID);
                    User user = GlobalCache.getInstance().getUser();
                    // A token header that the caller already set is kept. Otherwise the token is
                    // added only when a user with a token exists, so requests made before login go
                    // out without it.
                    if (request.header("X-Gizwits-User-token") == null && user != null && user.accessToken != null) {
                        builder.header("X-Gizwits-User-token", user.accessToken);
                    }
                    return chain.proceed(builder.build());
                })
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(GizParameter.getHttpServiceUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }
}
