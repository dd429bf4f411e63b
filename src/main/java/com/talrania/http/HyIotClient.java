/*
 * Builds a Retrofit for the cloud that turns JSON answers into Gson objects and calls into RxJava
 * Observables. It adds an X-HYIOT-DATE header to every request.
 */
package com.talrania.http;

import com.talrania.HYIOTParameter;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * HYIoT云的Retrofit，每个请求带上X-HYIOT-DATE
 */
public class HyIotClient {

    /**
     * Each call makes a new OkHttpClient and Retrofit. The date is fixed for all requests made
     * through the result, so a new date needs a new call.
     */
    public static Retrofit getRetrofit(final String xHyiotDate) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("X-HYIOT-DATE", xHyiotDate)
                        .build()))
                .build();
        // Adding Gson and the RxJava adapter lets Api return Observable of JsonObject.
        return new Retrofit.Builder()
                .baseUrl(HYIOTParameter.getHttpServiceUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }
}
