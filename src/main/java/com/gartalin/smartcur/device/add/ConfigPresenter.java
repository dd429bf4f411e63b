/*
 * Thin wrapper that passes bind-status and first-bind rename requests to GizHttpMethod. It returns
 * the observables unchanged, so callers choose threads and subscribe.
 */
package com.gartalin.smartcur.device.add;

import com.gartalin.smartcur.base.GizHttpMethod;

import okhttp3.ResponseBody;

import rx.Observable;

public class ConfigPresenter {

    public Observable<ResponseBody> checkNet() {
        return GizHttpMethod.getInstance().getBodyBindDevice();
    }

    public Observable<ResponseBody> updateDeviceInfo(String did, String newName, int versionType) {
        return GizHttpMethod.getInstance().updateInfoForFirstBind(did, newName, versionType);
    }
}
