/*
 * Checks, as an RxJava emitter source, whether the app can use Bluetooth: location permission
 * granted, an adapter present and Bluetooth switched on. If permission is missing, it is requested
 * through AndPermission and the same adapter checks run in the grant callback. Success emits true
 * and then completes; each failure emits a BleNotReadyException whose code gives the reason.
 */
package com.gartalin.utils.prepare;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.List;

import rx.Emitter;
import rx.functions.Action1;

public class BlePrepareEmitter implements Action1<Emitter<Boolean>> {
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Both location permissions are requested together, and call checks the same pair before
     * deciding whether to ask.
     */
    private String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    public BlePrepareEmitter(Context context) {
        this.context = context;
        // Null when the device has no Bluetooth adapter, which call reports as
        // NOT_SUPPORT_BLUETOOTH.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void call(Emitter<Boolean> permissionsResultEmitter) {
        if (AndPermission.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (bluetoothAdapter == null) {
                permissionsResultEmitter.onError(new BleNotReadyException(BleNotReadyException.NOT_SUPPORT_BLUETOOTH));
                permissionsResultEmitter.onCompleted();
            } else if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The request code 1 only identifies this request in the activity's
                // onActivityResult; the cast requires the context to be a FragmentActivity, or it
                // throws ClassCastException.
                int REQUEST_ENABLE_BT = 1;
                ((FragmentActivity) context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                // The stream fails at once rather than waiting for the user to enable Bluetooth,
                // so a caller that needs Bluetooth has to subscribe again afterwards.
                permissionsResultEmitter.onError(new BleNotReadyException(BleNotReadyException.BLUETOOTH_NOT_OPEN));
                permissionsResultEmitter.onCompleted();
            } else {
                permissionsResultEmitter.onNext(true);
                permissionsResultEmitter.onCompleted();
            }
        } else {
            // Request code 100 tags this permission request; nothing is emitted until one of the
            // callbacks below runs.
            AndPermission.with(context).requestCode(100).permission(permissions).rationale(new RationaleListener() {
                @Override
                public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                    // Shows AndPermission's rationale dialog when the system indicates an
                    // explanation is due before asking again.
                    AndPermission.rationaleDialog(context, rationale).show();
                }
            }).callback(new PermissionListener() {
                @Override
                public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                    // Repeats the adapter checks from the already-granted path, because permission
                    // has only just been obtained.
                    if (bluetoothAdapter == null) {
                        permissionsResultEmitter.onError(new BleNotReadyException(BleNotReadyException.NOT_SUPPORT_BLUETOOTH));
                        permissionsResultEmitter.onCompleted();
                    } else if(!bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        int REQUEST_ENABLE_BT = 1;
                        ((FragmentActivity) context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        permissionsResultEmitter.onError(new BleNotReadyException(BleNotReadyException.BLUETOOTH_NOT_OPEN));
                        permissionsResultEmitter.onCompleted();
                    } else {
                        permissionsResultEmitter.onNext(true);
                        permissionsResultEmitter.onCompleted();
                    }
                }

                @Override
                public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                    // 用户否勾选了不再提示并且拒绝了权限，那么提示用户到设置中授权。
                    if (AndPermission.hasAlwaysDeniedPermission(context, deniedPermissions)) {
                        AndPermission.defaultSettingDialog(context).show();
                    }
                    // The stream fails with LOCATION_PERMISSIONS_HAS_DENIED whether or not the
                    // settings dialog was shown, so permission granted later in settings takes
                    // effect only on a new subscription.
                    permissionsResultEmitter.onError(new BleNotReadyException(BleNotReadyException.LOCATION_PERMISSIONS_HAS_DENIED));
                    permissionsResultEmitter.onCompleted();
                }
            }).start();
        }
    }
}
