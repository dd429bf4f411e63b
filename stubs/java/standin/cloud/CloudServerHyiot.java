// Stand-in for the HYIoT API (a host not rebuilt here), the part of CloudServer under /hyiot/: the paths of
// com.talrania.http.Api (user, device and set calls), each answered with "code" 1 and the data that base/HttpMethod
// and its callers read, or with the error codes that com.talrania.http.RequestCodeUtils knows; and the bare POST
// that HttpMethod.getTime() sends for the server's Date header. Users come from CloudStore (the same accounts as
// the Gizwits side; access and refresh token are the user's token); devices and sets are kept here.
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import standin.cloud.CloudServer.Req;
import standin.cloud.CloudServer.Resp;

/** The HYIoT part of the cloud stand-in server; called under CloudServer.LOCK. */
final class CloudServerHyiot {

    /** Token lifetimes in milliseconds: one day, and seven days for the refresh token. */
    static final int TIMEOUT = 24 * 3600 * 1000;
    static final int REF_TIMEOUT = 7 * 24 * 3600 * 1000;

    /** did -> {did, n, tpl_code, device_sn, online, info, uid}. */
    final Map<String, JsonObject> devices = new LinkedHashMap<>();
    /** did -> the room_dids of the sets that it is bound to. */
    final Map<String, Set<String>> deviceSets = new LinkedHashMap<>();
    /** room_did (as text) -> {room_did, n, type, tpl_code, info, uid}. */
    final Map<String, JsonObject> sets = new LinkedHashMap<>();
    /** email -> confirmation code issued by user/authcode. */
    final Map<String, String> authCodes = new LinkedHashMap<>();
    /** did + "/" + type -> {license, active}. */
    final Map<String, JsonObject> licenses = new LinkedHashMap<>();
    private int setCounter;
    private int meshCounter;
    private final Random random = new Random();

    void reset() {
        devices.clear();
        deviceSets.clear();
        sets.clear();
        authCodes.clear();
        licenses.clear();
        setCounter = 0;
        meshCounter = 0;
    }

    Resp handle(Req req) {
        if (req.segments.isEmpty()) {
            // HttpMethod.getTime(): only the Date header of the answer is read.
            return ok(new JsonObject());
        }
        if (req.header("X-HYIOT-DATE") == null) {
            JsonObject json = new JsonObject();
            json.addProperty("code", -1023);
            json.addProperty("msg", "X-HYIOT-DATE required");
            return Resp.json(401, json);
        }
        JsonObject body = null;
        if (req.method.equals("POST")) {
            JsonElement json = req.json();
            if (json == null || !json.isJsonObject()) {
                return fail(-1001);
            }
            body = json.getAsJsonObject();
        }
        String path = req.path();
        switch (path) {
            case "user/login":
                return login(body);
            case "user/relogin":
                return relogin(body);
            case "user/register":
                return register(body);
            case "user/authcode":
                return authCode(body);
            case "user/findpwd":
                return findPassword(body);
            default:
                break;
        }
        CloudStore.User user = CloudStore.get().byToken(req.header("X-HYIOT-TOKEN"));
        if (user == null) {
            return fail(-1009);
        }
        switch (path) {
            case "user/info":
                return userInfo(user);
            case "device/add":
                return addDevice(user, body);
            case "device/update":
                return updateDevice(user, body);
            case "device/bind":
                return bindDevice(user, body, true);
            case "device/unbind":
                return bindDevice(user, body, false);
            case "device/list":
                return deviceList(user, req.query.get("type"));
            case "device/status":
                return deviceStatus(user, req.query.get("did"));
            case "device/remove":
                return removeDevice(user, body);
            case "device/license":
                return license(user, req.query.get("did"), req.query.get("type"));
            case "device/license/active":
                return activeLicense(user, body);
            case "set/add":
                return addSet(user, body);
            case "set/update":
                return updateSet(user, body);
            case "set/remove":
                return removeSet(user, body);
            case "set/list":
                return setList(user, req.query.get("type"));
            case "set/info":
                return setInfo(user, req.query.get("room_did"));
            case "set/devices":
                return setDevices(user, req.query.get("room_did"));
            default:
                return Resp.json(404, error(-1001));
        }
    }

    // ---- users ----

    private Resp login(JsonObject body) {
        String email = str(body, "email");
        String pwd = str(body, "pwd");
        if (email == null || pwd == null) {
            return fail(-86);
        }
        CloudStore.User user = CloudStore.get().user(email);
        if (user == null) {
            return fail(-1005);
        }
        if (user.password != null && !user.password.equals(pwd)) {
            return fail(-1003);
        }
        return tokens(user);
    }

    private Resp relogin(JsonObject body) {
        CloudStore.User user = CloudStore.get().byToken(str(body, "refresh_token"));
        if (user == null) {
            return fail(-1019);
        }
        return tokens(user);
    }

    private Resp tokens(CloudStore.User user) {
        JsonObject json = new JsonObject();
        json.addProperty("uid", user.uid);
        json.addProperty("access_token", user.token);
        json.addProperty("timeout", TIMEOUT);
        json.addProperty("refresh_token", user.token);
        json.addProperty("ref_timeout", REF_TIMEOUT);
        return ok(json);
    }

    private Resp register(JsonObject body) {
        String email = str(body, "email");
        String pwd = str(body, "pwd");
        if (email == null || pwd == null || str(body, "tpl_code") == null) {
            return fail(-86);
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail(-1002);
        }
        if (pwd.isEmpty()) {
            return fail(-1011);
        }
        CloudStore.User user = CloudStore.get().register(email, pwd);
        if (user == null) {
            return fail(-1004);
        }
        if (body.has("info") && body.get("info").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("info").entrySet()) {
                user.info.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("uid", user.uid);
        return ok(json);
    }

    private Resp authCode(JsonObject body) {
        String email = str(body, "email");
        if (email == null) {
            return fail(-86);
        }
        if (CloudStore.get().user(email) == null) {
            return fail(-1005);
        }
        authCodes.put(email, String.format("%06d", random.nextInt(1000000)));
        return ok(new JsonObject());
    }

    private Resp findPassword(JsonObject body) {
        String email = str(body, "email");
        String pwd = str(body, "pwd");
        if (email == null || pwd == null) {
            return fail(-86);
        }
        CloudStore.User user = CloudStore.get().user(email);
        if (user == null) {
            return fail(-1005);
        }
        String code = authCodes.get(email);
        if (code == null || !code.equals(str(body, "confirm_code"))) {
            return fail(-1017);
        }
        if (pwd.isEmpty()) {
            return fail(-1011);
        }
        if (pwd.equals(user.password)) {
            return fail(-1012);
        }
        user.password = pwd;
        authCodes.remove(email);
        return ok(new JsonObject());
    }

    private Resp userInfo(CloudStore.User user) {
        JsonObject info = new JsonObject();
        info.addProperty("meshname", "");
        for (Map.Entry<String, Object> e : user.info.entrySet()) {
            info.addProperty(e.getKey(), String.valueOf(e.getValue()));
        }
        JsonObject json = new JsonObject();
        json.addProperty("uid", user.uid);
        json.addProperty("email", user.username);
        json.add("info", info);
        return ok(json);
    }

    // ---- devices ----

    private Resp addDevice(CloudStore.User user, JsonObject body) {
        String sn = str(body, "device_sn");
        String name = str(body, "n");
        if (sn == null || sn.isEmpty()) {
            return fail(-32);
        }
        if (name == null || name.isEmpty()) {
            return fail(-31);
        }
        if (str(body, "tpl_code") == null) {
            return fail(-85);
        }
        for (JsonObject device : devices.values()) {
            if (user.uid.equals(str(device, "uid")) && sn.equals(str(device, "device_sn"))) {
                device.addProperty("n", name);
                return ok(didOf(device));
            }
        }
        JsonObject device = newDevice(user, CloudServer.newId(), name, sn);
        device.addProperty("tpl_code", str(body, "tpl_code"));
        return ok(didOf(device));
    }

    private JsonObject newDevice(CloudStore.User user, String did, String name, String sn) {
        JsonObject device = new JsonObject();
        device.addProperty("did", did);
        device.addProperty("n", name);
        device.addProperty("device_sn", sn);
        device.addProperty("online", false);
        JsonObject info = new JsonObject();
        // The server gives every device its own mesh address.
        info.addProperty("mesh_address", ++meshCounter);
        device.add("info", info);
        device.addProperty("uid", user.uid);
        devices.put(did, device);
        deviceSets.put(did, new LinkedHashSet<String>());
        return device;
    }

    /**
     * The user's HYIoT device; a device bound to the user on the Gizwits side (a gateway onboarded through the SDK)
     * gets its HYIoT record on first use.
     */
    private JsonObject ownDevice(CloudStore.User user, String did, boolean create) {
        JsonObject device = did == null ? null : devices.get(did);
        if (device != null) {
            return user.uid.equals(str(device, "uid")) ? device : null;
        }
        CloudStore.Binding binding = create ? CloudServerGiz.ownBinding(user, did) : null;
        if (binding == null) {
            return null;
        }
        device = newDevice(user, did, binding.alias, binding.mac);
        device.addProperty("online", binding.online);
        return device;
    }

    private Resp updateDevice(CloudStore.User user, JsonObject body) {
        JsonObject device = ownDevice(user, str(body, "did"), true);
        if (device == null) {
            return fail(-29);
        }
        if (body.has("n")) {
            String name = str(body, "n");
            if (name == null || name.isEmpty()) {
                return fail(-31);
            }
            device.addProperty("n", name);
        }
        if (body.has("info")) {
            if (!body.get("info").isJsonObject()) {
                return fail(-30);
            }
            JsonObject info = device.getAsJsonObject("info");
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("info").entrySet()) {
                info.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return ok(didOf(device));
    }

    private Resp bindDevice(CloudStore.User user, JsonObject body, boolean bind) {
        JsonObject device = ownDevice(user, str(body, "did"), true);
        if (device == null) {
            return fail(-29);
        }
        JsonObject set = ownSet(user, str(body, "room_did"));
        if (set == null) {
            return fail(-93);
        }
        Set<String> links = deviceSets.get(str(device, "did"));
        String roomDid = str(set, "room_did");
        if (bind) {
            links.add(roomDid);
        } else if (!links.remove(roomDid)) {
            return fail(-95);
        }
        return ok(new JsonObject());
    }

    private Resp deviceList(CloudStore.User user, String type) {
        boolean unbound;
        if ("1".equals(type)) {
            unbound = false;
        } else if ("2".equals(type)) {
            unbound = true;
        } else {
            return fail(-73);
        }
        JsonArray infos = new JsonArray();
        for (JsonObject device : devices.values()) {
            if (user.uid.equals(str(device, "uid")) && (!unbound || deviceSets.get(str(device, "did")).isEmpty())) {
                infos.add(deviceView(device));
            }
        }
        JsonObject json = new JsonObject();
        json.add("infos", infos);
        return ok(json);
    }

    private Resp deviceStatus(CloudStore.User user, String did) {
        // A device that the Gizwits side knows (a gateway onboarded through the SDK) is online as it says there.
        CloudStore.Binding binding = CloudServerGiz.ownBinding(user, did);
        JsonObject device = ownDevice(user, did, false);
        if (binding == null && device == null) {
            return fail(-29);
        }
        boolean online = binding != null ? binding.online : device.get("online").getAsBoolean();
        JsonObject json = new JsonObject();
        json.addProperty("did", did);
        json.addProperty("online", online);
        return ok(json);
    }

    private Resp removeDevice(CloudStore.User user, JsonObject body) {
        JsonObject device = ownDevice(user, str(body, "did"), false);
        if (device == null) {
            return fail(-29);
        }
        String did = str(device, "did");
        devices.remove(did);
        deviceSets.remove(did);
        return ok(new JsonObject());
    }

    private Resp license(CloudStore.User user, String did, String type) {
        if (ownDevice(user, did, true) == null) {
            return fail(-29);
        }
        if (type == null || !type.matches("-?\\d+")) {
            return fail(-92);
        }
        String key = did + "/" + type;
        JsonObject license = licenses.get(key);
        if (license == null) {
            license = new JsonObject();
            license.addProperty("license", CloudServer.newId());
            license.addProperty("active", false);
            licenses.put(key, license);
        }
        JsonObject json = license.deepCopy();
        json.addProperty("did", did);
        json.addProperty("type", Integer.parseInt(type));
        return ok(json);
    }

    private Resp activeLicense(CloudStore.User user, JsonObject body) {
        String did = str(body, "did");
        if (ownDevice(user, did, false) == null) {
            return fail(-29);
        }
        JsonObject license = licenses.get(did + "/" + str(body, "type"));
        if (license == null) {
            return fail(-41);
        }
        license.addProperty("active", true);
        return ok(new JsonObject());
    }

    /** Marks online the device that this licence was issued for; false if no device holds it. */
    boolean moduleOnline(String license) {
        for (Map.Entry<String, JsonObject> e : licenses.entrySet()) {
            JsonObject device = devices.get(e.getKey().substring(0, e.getKey().lastIndexOf('/')));
            if (device != null && str(e.getValue(), "license").equals(license)) {
                device.addProperty("online", true);
                return true;
            }
        }
        return false;
    }

    private JsonObject deviceView(JsonObject device) {
        JsonObject view = device.deepCopy();
        view.remove("uid");
        return view;
    }

    private static JsonObject didOf(JsonObject device) {
        JsonObject json = new JsonObject();
        json.addProperty("did", str(device, "did"));
        return json;
    }

    // ---- sets ----

    private JsonObject ownSet(CloudStore.User user, String roomDid) {
        JsonObject set = roomDid == null ? null : sets.get(roomDid);
        return set != null && user.uid.equals(str(set, "uid")) ? set : null;
    }

    private Resp addSet(CloudStore.User user, JsonObject body) {
        String name = str(body, "n");
        if (name == null || name.isEmpty()) {
            return fail(-89);
        }
        if (!body.has("type") || !str(body, "type").matches("-?\\d+")) {
            return fail(-88);
        }
        String roomDid;
        do {
            roomDid = String.valueOf(++setCounter);
        } while (sets.containsKey(roomDid));
        JsonObject set = new JsonObject();
        set.addProperty("room_did", setCounter);
        set.addProperty("n", name);
        set.addProperty("type", Integer.parseInt(str(body, "type")));
        set.addProperty("tpl_code", str(body, "tpl_code"));
        set.add("info", new JsonObject());
        set.addProperty("uid", user.uid);
        sets.put(roomDid, set);
        JsonObject json = new JsonObject();
        json.addProperty("room_did", setCounter);
        return ok(json);
    }

    /**
     * Writes name and info of the set that room_did names; a room_did that the account has no set under yet gets
     * one (the app keeps its scenes and groups here under their cloud ids).
     */
    private Resp updateSet(CloudStore.User user, JsonObject body) {
        String roomDid = str(body, "room_did");
        if (roomDid == null || roomDid.isEmpty()) {
            return fail(-86);
        }
        JsonObject set = sets.get(roomDid);
        if (set != null && !user.uid.equals(str(set, "uid"))) {
            return fail(-93);
        }
        if (body.has("info") && !body.get("info").isJsonObject()) {
            return fail(-91);
        }
        if (set == null) {
            set = new JsonObject();
            set.add("room_did", body.get("room_did").deepCopy());
            set.add("info", new JsonObject());
            set.addProperty("uid", user.uid);
            sets.put(roomDid, set);
        }
        String name = body.has("n") ? str(body, "n") : str(body, "name");
        if (name != null) {
            set.addProperty("n", name);
        }
        if (body.has("info")) {
            set.add("info", body.get("info").deepCopy());
        }
        JsonObject json = new JsonObject();
        json.add("room_did", set.get("room_did").deepCopy());
        return ok(json);
    }

    private Resp removeSet(CloudStore.User user, JsonObject body) {
        JsonObject set = ownSet(user, str(body, "room_did"));
        if (set == null) {
            return fail(-93);
        }
        String roomDid = str(set, "room_did");
        sets.remove(roomDid);
        for (Set<String> links : deviceSets.values()) {
            links.remove(roomDid);
        }
        return ok(new JsonObject());
    }

    private Resp setList(CloudStore.User user, String type) {
        if (type == null || !type.matches("-?\\d+")) {
            return fail(-88);
        }
        JsonArray infos = new JsonArray();
        for (JsonObject set : sets.values()) {
            if (user.uid.equals(str(set, "uid")) && type.equals(str(set, "type"))) {
                infos.add(setView(set));
            }
        }
        JsonObject json = new JsonObject();
        json.add("infos", infos);
        return ok(json);
    }

    private Resp setInfo(CloudStore.User user, String roomDid) {
        JsonObject set = ownSet(user, roomDid);
        if (set == null) {
            return fail(-93);
        }
        JsonObject json = setView(set);
        json.addProperty("code", 1);
        return Resp.json(200, json);
    }

    private Resp setDevices(CloudStore.User user, String roomDid) {
        JsonObject set = ownSet(user, roomDid);
        if (set == null) {
            return fail(-93);
        }
        JsonArray infos = new JsonArray();
        for (JsonObject device : devices.values()) {
            if (deviceSets.get(str(device, "did")).contains(str(set, "room_did"))) {
                infos.add(deviceView(device));
            }
        }
        JsonObject json = new JsonObject();
        json.add("infos", infos);
        return ok(json);
    }

    private static JsonObject setView(JsonObject set) {
        JsonObject view = set.deepCopy();
        view.remove("uid");
        return view;
    }

    // ---- helpers ----

    JsonArray dumpDevices() {
        JsonArray array = new JsonArray();
        for (JsonObject device : devices.values()) {
            JsonObject copy = device.deepCopy();
            JsonArray links = new JsonArray();
            for (String roomDid : deviceSets.get(str(device, "did"))) {
                links.add(roomDid);
            }
            copy.add("room_dids", links);
            array.add(copy);
        }
        return array;
    }

    JsonArray dumpSets() {
        JsonArray array = new JsonArray();
        for (JsonObject set : sets.values()) {
            array.add(set.deepCopy());
        }
        return array;
    }

    private static String str(JsonObject o, String key) {
        return CloudServerGiz.str(o, key);
    }

    /** {"code": 1, ...data}. */
    private static Resp ok(JsonObject data) {
        JsonObject json = new JsonObject();
        json.addProperty("code", 1);
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            json.add(e.getKey(), e.getValue());
        }
        return Resp.json(200, json);
    }

    private static JsonObject error(int code) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        return json;
    }

    /** A failed call: HTTP 200 with the HYIoT error code, which the app reads from the body. */
    private static Resp fail(int code) {
        return Resp.json(200, error(code));
    }
}
