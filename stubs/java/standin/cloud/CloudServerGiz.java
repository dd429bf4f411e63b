// Stand-in for the Gizwits OpenAPI (a host not rebuilt here), the part of CloudServer under /app/: users,
// bind_mac, bindings, group and group/{id}/devices, scene, devices/{did}/scheduler and common_scheduler, as
// base/ApiCloud names them. Users and bindings come from CloudStore; the rest is kept here, per user.
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.cloud.CloudServer.Req;
import standin.cloud.CloudServer.Resp;

/** The Gizwits OpenAPI part of the cloud stand-in server; called under CloudServer.LOCK. */
final class CloudServerGiz {

    /** id -> group as posted, plus id, uid, created_at, updated_at. */
    final Map<String, JsonObject> groups = new LinkedHashMap<>();
    /** group id -> member dids. */
    final Map<String, Set<String>> groupDevices = new LinkedHashMap<>();
    final Map<String, JsonObject> scenes = new LinkedHashMap<>();
    /** id -> scheduler as posted, plus id, did, uid, created_at, updated_at. */
    final Map<String, JsonObject> schedulers = new LinkedHashMap<>();
    final Map<String, JsonObject> commonSchedulers = new LinkedHashMap<>();

    void reset() {
        groups.clear();
        groupDevices.clear();
        scenes.clear();
        schedulers.clear();
        commonSchedulers.clear();
    }

    Resp handle(Req req) {
        if (req.header("X-Gizwits-Application-Id") == null) {
            return error(400, "X-Gizwits-Application-Id required");
        }
        CloudStore.User user = CloudStore.get().byToken(req.header("X-Gizwits-User-token"));
        if (user == null) {
            return error(401, "token invalid");
        }
        List<String> s = req.segments;
        String first = s.isEmpty() ? "" : s.get(0);
        String m = req.method;
        JsonObject body = null;
        if (m.equals("POST") || m.equals("PUT") || (m.equals("DELETE") && !req.body.isEmpty())) {
            JsonElement json = req.json();
            if (json == null || !json.isJsonObject()) {
                return error(400, "body must be a JSON object");
            }
            body = json.getAsJsonObject();
        }
        switch (first) {
            case "users":
                if (s.size() == 1 && m.equals("GET")) {
                    return ok(userJson(user));
                }
                if (s.size() == 1 && m.equals("PUT")) {
                    for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                        user.info.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                    }
                    JsonObject answer = new JsonObject();
                    answer.addProperty("updated_at", CloudServer.now());
                    return ok(answer);
                }
                break;
            case "bind_mac":
                if (s.size() == 1 && m.equals("POST")) {
                    return bindMac(user, body);
                }
                break;
            case "bindings":
                if (s.size() == 1 && m.equals("GET")) {
                    return bindings(user, req);
                }
                if (s.size() == 2 && m.equals("PUT")) {
                    return updateBinding(user, s.get(1), body);
                }
                break;
            case "group":
                return group(user, req, body);
            case "scene":
                return scene(user, req, body);
            case "devices":
                if (s.size() >= 3 && s.get(2).equals("scheduler")) {
                    return scheduler(user, req, body);
                }
                break;
            case "common_scheduler":
                return commonScheduler(user, req, body);
            default:
                break;
        }
        return error(404, "no such endpoint: " + m + " " + req.path());
    }

    // ---- users and bindings ----

    private JsonObject userJson(CloudStore.User user) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Object> e : user.info.entrySet()) {
            json.addProperty(e.getKey(), String.valueOf(e.getValue()));
        }
        json.addProperty("uid", user.uid);
        if (!json.has("username")) {
            json.addProperty("username", user.username);
        }
        if (!json.has("email")) {
            json.addProperty("email", user.username != null && user.username.contains("@") ? user.username : "");
        }
        return json;
    }

    /**
     * This stub checks no X-Gizwits-Timestamp or X-Gizwits-Signature header. The Gizwits OpenAPI
     * requires both on bind_mac, with a signature derived from the product secret.
     */
    private Resp bindMac(CloudStore.User user, JsonObject body) {
        String productKey = str(body, "product_key");
        String mac = str(body, "mac");
        if (mac == null) {
            // The app sends the device's MAC (hex) as the remark.
            mac = str(body, "remark");
        }
        if (productKey == null || mac == null || mac.isEmpty()) {
            return error(400, "product_key and mac required");
        }
        CloudStore.Binding binding = CloudStore.get().bind(user.uid, productKey, mac.replace(":", "").toLowerCase(), str(body, "dev_alias"));
        if (str(body, "remark") != null) {
            binding.remark = str(body, "remark");
        }
        return ok(bindingJson(binding));
    }

    private Resp bindings(CloudStore.User user, Req req) {
        int limit = intQuery(req, "limit", 20);
        int skip = intQuery(req, "skip", 0);
        List<CloudStore.Binding> all = CloudStore.get().bindings(user.uid);
        JsonArray devices = new JsonArray();
        for (int i = skip; i < all.size() && i < skip + limit; i++) {
            devices.add(bindingJson(all.get(i)));
        }
        JsonObject answer = new JsonObject();
        answer.add("devices", devices);
        return ok(answer);
    }

    private Resp updateBinding(CloudStore.User user, String did, JsonObject body) {
        CloudStore.Binding binding = ownBinding(user, did);
        if (binding == null) {
            return error(404, "device not bound: " + did);
        }
        if (body.has("dev_alias")) {
            binding.alias = str(body, "dev_alias");
        }
        if (body.has("remark")) {
            binding.remark = str(body, "remark");
        }
        return ok(bindingJson(binding));
    }

    static CloudStore.Binding ownBinding(CloudStore.User user, String did) {
        CloudStore.Binding binding = CloudStore.get().find(did);
        return binding != null && user.uid.equals(binding.uid) ? binding : null;
    }

    static JsonObject bindingJson(CloudStore.Binding b) {
        JsonObject json = new JsonObject();
        json.addProperty("did", b.did);
        json.addProperty("mac", b.mac == null ? "" : b.mac.replace(":", ""));
        json.addProperty("product_key", b.productKey);
        json.addProperty("dev_alias", b.alias == null ? "" : b.alias);
        json.addProperty("remark", b.remark == null ? "" : b.remark);
        json.addProperty("passcode", b.passcode);
        json.addProperty("is_online", b.online);
        if (b.gatewayDid == null) {
            json.add("gw_did", JsonNull.INSTANCE);
        } else {
            json.addProperty("gw_did", b.gatewayDid);
        }
        json.addProperty("type", b.subDevice ? "sub_dev" : "normal");
        return json;
    }

    // ---- groups ----

    private Resp group(CloudStore.User user, Req req, JsonObject body) {
        List<String> s = req.segments;
        String m = req.method;
        if (s.size() == 1) {
            if (m.equals("GET")) {
                JsonArray list = new JsonArray();
                for (JsonObject g : groups.values()) {
                    if (user.uid.equals(str(g, "uid"))) {
                        list.add(view(g));
                    }
                }
                return ok(list);
            }
            if (m.equals("POST")) {
                String name = str(body, "group_name");
                if (name == null || name.isEmpty()) {
                    return error(400, "group_name required");
                }
                JsonObject g = created(user, body);
                groups.put(str(g, "id"), g);
                groupDevices.put(str(g, "id"), new LinkedHashSet<String>());
                return ok(idOf(g));
            }
        }
        JsonObject g = s.size() >= 2 ? groups.get(s.get(1)) : null;
        if (g == null || !user.uid.equals(str(g, "uid"))) {
            return error(404, "no such group");
        }
        String id = s.get(1);
        if (s.size() == 2) {
            if (m.equals("PUT")) {
                return ok(update(g, body));
            }
            if (m.equals("DELETE")) {
                groups.remove(id);
                groupDevices.remove(id);
                return ok(new JsonObject());
            }
        }
        if (s.size() == 3 && s.get(2).equals("devices")) {
            Set<String> members = groupDevices.get(id);
            if (m.equals("GET")) {
                JsonArray list = new JsonArray();
                for (String did : members) {
                    CloudStore.Binding binding = ownBinding(user, did);
                    if (binding != null) {
                        list.add(bindingJson(binding));
                    }
                }
                return ok(list);
            }
            if (m.equals("POST") || m.equals("DELETE")) {
                if (body == null || !body.has("dids") || !body.get("dids").isJsonArray()) {
                    return error(400, "dids required");
                }
                JsonArray success = new JsonArray();
                JsonArray failed = new JsonArray();
                for (JsonElement e : body.getAsJsonArray("dids")) {
                    String did = e.getAsString();
                    boolean done;
                    if (m.equals("POST")) {
                        done = ownBinding(user, did) != null;
                        if (done) {
                            members.add(did);
                        }
                    } else {
                        done = members.remove(did);
                    }
                    (done ? success : failed).add(did);
                }
                JsonObject answer = new JsonObject();
                answer.add("success", success);
                answer.add("failed", failed);
                return ok(answer);
            }
        }
        return error(404, "no such endpoint: " + m + " " + req.path());
    }

    // ---- scenes ----

    private Resp scene(CloudStore.User user, Req req, JsonObject body) {
        List<String> s = req.segments;
        String m = req.method;
        if (s.size() == 1) {
            if (m.equals("GET")) {
                JsonArray list = new JsonArray();
                for (JsonObject scene : scenes.values()) {
                    if (user.uid.equals(str(scene, "uid"))) {
                        list.add(sceneView(user, scene));
                    }
                }
                return ok(list);
            }
            if (m.equals("POST")) {
                if (str(body, "scene_name") == null) {
                    return error(400, "scene_name required");
                }
                if (!body.has("tasks")) {
                    body.add("tasks", new JsonArray());
                }
                JsonObject scene = created(user, body);
                scenes.put(str(scene, "id"), scene);
                return ok(idOf(scene));
            }
        }
        JsonObject scene = s.size() == 2 ? scenes.get(s.get(1)) : null;
        if (scene == null || !user.uid.equals(str(scene, "uid"))) {
            return error(404, "no such scene");
        }
        if (m.equals("PUT")) {
            return ok(sceneView(user, update(scene, body)));
        }
        if (m.equals("DELETE")) {
            scenes.remove(s.get(1));
            return ok(new JsonObject());
        }
        return error(404, "no such endpoint: " + m + " " + req.path());
    }

    /** A scene as GET shows it: each device task also names the device's product key, alias and remark. */
    private JsonObject sceneView(CloudStore.User user, JsonObject scene) {
        JsonObject view = view(scene);
        if (view.has("tasks") && view.get("tasks").isJsonArray()) {
            for (JsonElement e : view.getAsJsonArray("tasks")) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject task = e.getAsJsonObject();
                CloudStore.Binding binding = ownBinding(user, str(task, "did"));
                if (binding != null) {
                    task.addProperty("product_key", binding.productKey);
                    task.addProperty("dev_alias", binding.alias);
                    task.addProperty("dev_remark", binding.remark);
                }
            }
        }
        return view;
    }

    // ---- schedulers ----

    private Resp scheduler(CloudStore.User user, Req req, JsonObject body) {
        List<String> s = req.segments;
        String m = req.method;
        String did = s.get(1);
        if (ownBinding(user, did) == null) {
            return error(404, "device not bound: " + did);
        }
        if (s.size() == 3) {
            if (m.equals("GET")) {
                JsonArray list = new JsonArray();
                for (JsonObject o : schedulers.values()) {
                    if (did.equals(str(o, "did"))) {
                        list.add(view(o));
                    }
                }
                return ok(list);
            }
            if (m.equals("POST")) {
                if (str(body, "time") == null) {
                    return error(400, "time required");
                }
                JsonObject o = created(user, body);
                o.addProperty("did", did);
                schedulers.put(str(o, "id"), o);
                return ok(idOf(o));
            }
        }
        JsonObject o = s.size() == 4 ? schedulers.get(s.get(3)) : null;
        if (o == null || !did.equals(str(o, "did"))) {
            return error(404, "no such scheduler");
        }
        if (m.equals("PUT")) {
            return ok(update(o, body));
        }
        if (m.equals("DELETE")) {
            schedulers.remove(s.get(3));
            return ok(new JsonObject());
        }
        return error(404, "no such endpoint: " + m + " " + req.path());
    }

    private Resp commonScheduler(CloudStore.User user, Req req, JsonObject body) {
        List<String> s = req.segments;
        String m = req.method;
        if (s.size() == 1) {
            if (m.equals("GET")) {
                String groupId = req.query.get("group_id");
                JsonArray list = new JsonArray();
                for (JsonObject o : commonSchedulers.values()) {
                    if (user.uid.equals(str(o, "uid")) && (groupId == null || groupId.equals(str(o, "group_id")))) {
                        list.add(view(o));
                    }
                }
                return ok(list);
            }
            if (m.equals("POST")) {
                JsonObject o = created(user, body);
                commonSchedulers.put(str(o, "id"), o);
                return ok(idOf(o));
            }
        }
        JsonObject o = s.size() == 2 ? commonSchedulers.get(s.get(1)) : null;
        if (o == null || !user.uid.equals(str(o, "uid"))) {
            return error(404, "no such scheduler");
        }
        if (m.equals("PUT")) {
            return ok(update(o, body));
        }
        if (m.equals("DELETE")) {
            commonSchedulers.remove(s.get(1));
            return ok(new JsonObject());
        }
        return error(404, "no such endpoint: " + m + " " + req.path());
    }

    // ---- helpers ----

    /** A new record: the posted fields plus id, uid, created_at and updated_at. */
    private static JsonObject created(CloudStore.User user, JsonObject body) {
        JsonObject o = body.deepCopy();
        String now = CloudServer.now();
        o.addProperty("id", CloudServer.newId());
        o.addProperty("uid", user.uid);
        o.addProperty("created_at", now);
        o.addProperty("updated_at", now);
        return o;
    }

    /** Takes the posted fields over (id, uid and created_at stay). */
    private static JsonObject update(JsonObject o, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getKey().equals("id") && !e.getKey().equals("uid") && !e.getKey().equals("created_at")) {
                o.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        o.addProperty("updated_at", CloudServer.now());
        return view(o);
    }

    /** A record as the API shows it: without the owner. */
    private static JsonObject view(JsonObject o) {
        JsonObject copy = o.deepCopy();
        copy.remove("uid");
        return copy;
    }

    private static JsonObject idOf(JsonObject o) {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", str(o, "id"));
        return answer;
    }

    JsonArray dump(Map<String, JsonObject> map) {
        JsonArray array = new JsonArray();
        for (JsonObject o : map.values()) {
            array.add(o.deepCopy());
        }
        return array;
    }

    JsonArray dumpGroups() {
        JsonArray array = new JsonArray();
        for (Map.Entry<String, JsonObject> e : groups.entrySet()) {
            JsonObject g = e.getValue().deepCopy();
            JsonArray dids = new JsonArray();
            for (String did : groupDevices.get(e.getKey())) {
                dids.add(did);
            }
            g.add("dids", dids);
            array.add(g);
        }
        return array;
    }

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int intQuery(Req req, String key, int fallback) {
        try {
            return Integer.parseInt(req.query.get(key));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static Resp ok(JsonElement element) {
        return Resp.json(200, element);
    }

    /**
     * Errors from this stub carry only error_message. The Gizwits OpenAPI also sends a numeric
     * error_code and a detail_message with each error.
     */
    private static Resp error(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error_message", message);
        return Resp.json(status, json);
    }
}
