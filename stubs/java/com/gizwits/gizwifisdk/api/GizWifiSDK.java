// Stand-in for the Gizwits SDK's GizWifiSDK (the SDK is not served by any registry): an in-memory device cloud
// on standin.cloud.CloudStore, which it shares with the cloud HTTP stand-in server. It contacts no host. Every
// answer reaches the listener asynchronously on the main thread, as the app expects:
// start -> didNotifyEvent(GIZ_SDK_START_SUCCESS); userLogin -> didUserLogin with the account's uid and token
// (CloudStore.uidOf/tokenOf), or an unknown-user or password error; resetPassword -> didChangeUserPassword (success for a known
// account); getBoundDevices -> didDiscovered; deviceSafetyRegister -> didDeviceSafetyRegister (a new sub-device
// did); unbindDevice -> didUnbindDevice; setDeviceOnboardingDeploy -> didSetDeviceOnboarding (an online gateway)
// and didBindDevice.
package com.gizwits.gizwifisdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gizwits.gizwifisdk.enumration.GizEventType;
import com.gizwits.gizwifisdk.enumration.GizLogPrintLevel;
import com.gizwits.gizwifisdk.enumration.GizUserAccountType;
import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.enumration.GizWifiGAgentType;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.cloud.CloudStore;

public class GizWifiSDK {

    /** How long a Wi-Fi configuration (onboarding) takes before it answers. */
    static final long ONBOARDING_MS = 500;

    private static GizWifiSDK instance;

    private volatile GizWifiSDKListener listener;
    private GizLogPrintLevel logLevel;
    private boolean lanDisabled;
    /** Product keys given to startWithAppInfo, in order; null until the SDK is started. */
    private List<String> productKeys;
    private CloudStore.User currentUser;
    private boolean onboardingRunning;
    /** The bound device objects handed to the app, by did, so that the app keeps the same objects across calls. */
    private final Map<String, GizWifiDevice> devices = new LinkedHashMap<>();
    /** Gateways set up on this phone's LAN without binding, by did. */
    private final Map<String, GizWifiDevice> lanDevices = new LinkedHashMap<>();

    public static synchronized GizWifiSDK sharedInstance() {
        if (instance == null) {
            instance = new GizWifiSDK();
        }
        return instance;
    }

    private GizWifiSDK() {
    }

    /** Stand-in only (through GizStandIn.reset()): forgets the listener, start, user and devices. */
    synchronized void reset() {
        listener = null;
        logLevel = null;
        lanDisabled = false;
        productKeys = null;
        currentUser = null;
        onboardingRunning = false;
        devices.clear();
        lanDevices.clear();
    }

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void onMain(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    public void setListener(GizWifiSDKListener listener) {
        this.listener = listener;
    }

    public synchronized void setLogLevel(GizLogPrintLevel level) {
        this.logLevel = level;
    }

    public synchronized void disableLAN(boolean disabled) {
        this.lanDisabled = disabled;
    }

    public void startWithAppInfo(Context context, ConcurrentHashMap<String, String> appInfo,
                                 List<ConcurrentHashMap<String, String>> productInfo,
                                 ConcurrentHashMap<String, String> cloudServiceInfo, boolean autoSetDeviceDomain) {
        synchronized (this) {
            productKeys = new ArrayList<>();
            if (productInfo != null) {
                for (ConcurrentHashMap<String, String> p : productInfo) {
                    String key = p.get("productKey");
                    if (key != null) {
                        productKeys.add(key);
                    }
                }
            }
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                GizWifiSDKListener l = listener;
                if (l != null) {
                    l.didNotifyEvent(GizEventType.GizEventSDK, null, GizWifiErrorCode.GIZ_SDK_START_SUCCESS, "started");
                }
            }
        });
    }

    public void userLogin(String username, String password) {
        final GizWifiErrorCode result;
        final String uid;
        final String token;
        if (username == null || username.isEmpty() || CloudStore.get().user(username) == null) {
            result = GizWifiErrorCode.GIZ_OPENAPI_USER_NOT_EXIST;
            uid = null;
            token = null;
        } else {
            CloudStore.User user = CloudStore.get().login(username, password);
            if (user == null) {
                result = GizWifiErrorCode.GIZ_OPENAPI_USERNAME_PASSWORD_ERROR;
                uid = null;
                token = null;
            } else {
                synchronized (this) {
                    currentUser = user;
                }
                result = GizWifiErrorCode.GIZ_SDK_SUCCESS;
                uid = user.uid;
                token = user.token;
            }
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                GizWifiSDKListener l = listener;
                if (l != null) {
                    l.didUserLogin(result, uid, token);
                }
            }
        });
    }

    /**
     * With no code, asks the cloud to send the account a reset message (an e-mail for GizUserEmail): the
     * request is accepted for a known account and refused with GIZ_OPENAPI_USER_NOT_EXIST for any other.
     */
    public void resetPassword(String username, String code, String newPassword, GizUserAccountType accountType) {
        final GizWifiErrorCode result = username != null && CloudStore.get().user(username) != null
                ? GizWifiErrorCode.GIZ_SDK_SUCCESS : GizWifiErrorCode.GIZ_OPENAPI_USER_NOT_EXIST;
        onMain(new Runnable() {
            @Override
            public void run() {
                GizWifiSDKListener l = listener;
                if (l != null) {
                    l.didChangeUserPassword(result);
                }
            }
        });
    }

    /** True when token is not the token of the known user uid. */
    private static boolean tokenRejected(String uid, String token) {
        CloudStore.User user = CloudStore.get().byUid(uid);
        return user != null && (token == null || !token.equals(user.token));
    }

    synchronized GizWifiDevice deviceFor(CloudStore.Binding binding) {
        GizWifiDevice device = devices.get(binding.did);
        if (device == null) {
            device = new GizWifiDevice(binding.did, binding.mac, binding.productKey, binding.alias, !binding.subDevice);
            devices.put(binding.did, device);
        }
        return device;
    }

    /** Answers didDiscovered with the devices bound to uid, and the unbound devices set up on this phone's LAN. */
    public void getBoundDevices(String uid, String token) {
        final GizWifiErrorCode result;
        final List<GizWifiDevice> list = new ArrayList<>();
        if (tokenRejected(uid, token)) {
            result = GizWifiErrorCode.GIZ_OPENAPI_TOKEN_INVALID;
        } else {
            result = GizWifiErrorCode.GIZ_SDK_SUCCESS;
            for (CloudStore.Binding b : CloudStore.get().bindings(uid)) {
                list.add(deviceFor(b));
            }
            synchronized (this) {
                // Devices no longer bound (unbound through the cloud) are dropped from the cache.
                for (java.util.Iterator<String> it = devices.keySet().iterator(); it.hasNext(); ) {
                    if (CloudStore.get().find(it.next()) == null) {
                        it.remove();
                    }
                }
                if (!lanDisabled) {
                    list.addAll(lanDevices.values());
                }
            }
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                GizWifiSDKListener l = listener;
                if (l != null) {
                    l.didDiscovered(result, list);
                }
            }
        });
    }

    /**
     * Registers each device of devicesInfo ("mac", optional "alias" and "meshID") as a sub-device under
     * productKey, bound to the logged-in user and attached to gateway (which may be null). Each success entry
     * carries "did", "mac" and "productKey"; each failure "mac" and "errorCode".
     */
    public void deviceSafetyRegister(GizWifiDevice gateway, String productKey,
                                     List<ConcurrentHashMap<String, String>> devicesInfo) {
        final List<ConcurrentHashMap<String, String>> success = new ArrayList<>();
        final List<ConcurrentHashMap<String, Object>> failed = new ArrayList<>();
        CloudStore.User user;
        synchronized (this) {
            user = currentUser;
        }
        if (devicesInfo != null) {
            for (ConcurrentHashMap<String, String> info : devicesInfo) {
                String mac = info.get("mac");
                if (user == null || mac == null || mac.isEmpty() || productKey == null) {
                    ConcurrentHashMap<String, Object> f = new ConcurrentHashMap<>();
                    if (mac != null) {
                        f.put("mac", mac);
                    }
                    f.put("errorCode", user == null ? GizWifiErrorCode.GIZ_OPENAPI_TOKEN_INVALID
                            : GizWifiErrorCode.GIZ_OPENAPI_DEVICE_NOT_BOUND);
                    failed.add(f);
                    continue;
                }
                CloudStore.Binding b = CloudStore.get().bind(user.uid, productKey, mac, info.get("alias"));
                synchronized (CloudStore.get()) {
                    b.subDevice = true;
                    b.gatewayDid = gateway == null ? null : gateway.getDid();
                    b.online = gateway == null || gateway.isOnline();
                }
                ConcurrentHashMap<String, String> s = new ConcurrentHashMap<>();
                s.put("did", b.did);
                s.put("mac", mac);
                s.put("productKey", productKey);
                success.add(s);
            }
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                GizWifiSDKListener l = listener;
                if (l != null) {
                    l.didDeviceSafetyRegister(success, failed);
                }
            }
        });
    }

    public void unbindDevice(String uid, String token, final String did) {
        final GizWifiErrorCode result;
        if (tokenRejected(uid, token)) {
            result = GizWifiErrorCode.GIZ_OPENAPI_TOKEN_INVALID;
        } else if (CloudStore.get().unbind(uid, did)) {
            result = GizWifiErrorCode.GIZ_SDK_SUCCESS;
            synchronized (this) {
                devices.remove(did);
            }
        } else {
            result = GizWifiErrorCode.GIZ_OPENAPI_DEVICE_NOT_BOUND;
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                GizWifiSDKListener l = listener;
                if (l != null) {
                    l.didUnbindDevice(result, did);
                }
            }
        });
    }

    /**
     * Puts the gateway on the Wi-Fi network ssid. The gateway's MAC follows from the network (one gateway per
     * network) and its product key is the first one given to startWithAppInfo. After ONBOARDING_MS it answers
     * didSetDeviceOnboarding with the online gateway, bound to the logged-in user when bind is true (then
     * didBindDevice follows). A second call while one runs answers GIZ_SDK_DEVICE_CONFIG_IS_RUNNING; a call
     * before the start answers GIZ_SDK_SDK_NOT_STARTED.
     */
    public void setDeviceOnboardingDeploy(String ssid, String key, GizWifiConfigureMode mode, String softAPSSIDPrefix,
                                          int timeout, List<GizWifiGAgentType> gagentTypes, final boolean bind) {
        final GizWifiErrorCode refusal;
        final String gatewayKey;
        final CloudStore.User user;
        synchronized (this) {
            user = currentUser;
            if (productKeys == null || productKeys.isEmpty()) {
                refusal = GizWifiErrorCode.GIZ_SDK_SDK_NOT_STARTED;
                gatewayKey = null;
            } else if (onboardingRunning) {
                refusal = GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING;
                gatewayKey = null;
            } else {
                refusal = null;
                gatewayKey = productKeys.get(0);
                onboardingRunning = true;
            }
        }
        if (refusal != null) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    GizWifiSDKListener l = listener;
                    if (l != null) {
                        l.didSetDeviceOnboarding(refusal, null);
                    }
                }
            });
            return;
        }
        final String mac = gatewayMac(ssid);
        onMain(new Runnable() {
            @Override
            public void run() {
                final GizWifiDevice device;
                boolean bound = false;
                if (bind && user != null) {
                    CloudStore.Binding b = CloudStore.get().bind(user.uid, gatewayKey, mac, "");
                    synchronized (CloudStore.get()) {
                        b.subDevice = false;
                        b.gatewayDid = null;
                        b.online = true;
                    }
                    device = deviceFor(b);
                    synchronized (GizWifiSDK.this) {
                        lanDevices.remove(localDid(gatewayKey, mac));
                    }
                    bound = true;
                } else {
                    synchronized (GizWifiSDK.this) {
                        String did = localDid(gatewayKey, mac);
                        GizWifiDevice local = lanDevices.get(did);
                        if (local == null) {
                            local = new GizWifiDevice(did, mac, gatewayKey, "", true);
                            lanDevices.put(did, local);
                        }
                        device = local;
                    }
                }
                synchronized (GizWifiSDK.this) {
                    onboardingRunning = false;
                }
                GizWifiSDKListener l = listener;
                if (l != null) {
                    l.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_SUCCESS, device);
                    if (bound) {
                        l.didBindDevice(GizWifiErrorCode.GIZ_SDK_SUCCESS, device.getDid());
                    }
                }
            }
        }, ONBOARDING_MS);
    }

    /** Twelve lower-case hex digits (a locally administered MAC) that follow from the network's name. */
    static String gatewayMac(String ssid) {
        String h = CloudStore.hex("gateway:" + ssid);
        int first = (Integer.parseInt(h.substring(0, 2), 16) | 0x02) & 0xfe;
        return String.format("%02x", first) + h.substring(2, 12);
    }

    private static String localDid(String productKey, String mac) {
        return "lan" + CloudStore.hex("lan:" + productKey + ":" + mac).substring(0, 19);
    }
}
