// Stand-in for the device cloud's data (not a library): the in-memory users and device bindings that the
// Gizwits SDK stand-in (com.gizwits.gizwifisdk) and the cloud HTTP stand-in server share, so that a device
// registered or unbound through the SDK shows in the server's GET bindings and the other way round.
package standin.cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in: the in-memory data of the device cloud (users, bindings), shared by the SDK stand-in and the HTTP stand-in server. */
public final class CloudStore {

    private static CloudStore instance;

    public static synchronized CloudStore get() {
        if (instance == null) {
            instance = new CloudStore();
        }
        return instance;
    }

    public static final class User {
        public String uid, username, password, token;
        public final Map<String, Object> info = new LinkedHashMap<>();
    }

    public static final class Binding {
        public String did, mac, productKey, alias = "", remark = "", passcode, uid, gatewayDid;
        public boolean online = true, subDevice;
        public long createdAt;
    }

    private final Map<String, User> usersByName = new LinkedHashMap<>();
    private final Map<String, Binding> bindingsByDid = new LinkedHashMap<>();
    private long didCounter;

    private CloudStore() {
    }

    /** Tests: forget every user and binding. */
    public synchronized void reset() {
        usersByName.clear();
        bindingsByDid.clear();
        didCounter = 0;
    }

    /** uid = the first 32 hex digits of SHA-256("uid:" + username); stable for a username. */
    public static String uidOf(String username) {
        return hex("uid:" + username).substring(0, 32);
    }

    /** token = the first 32 hex digits of SHA-256("token:" + username); stable across logins. */
    public static String tokenOf(String username) {
        return hex("token:" + username).substring(0, 32);
    }

    /** The SHA-256 of the text, in lower-case hex. */
    public static String hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private User newUser(String username, String password) {
        User u = new User();
        u.username = username;
        u.password = password;
        u.uid = uidOf(username);
        u.token = tokenOf(username);
        usersByName.put(username, u);
        return u;
    }

    /** Null if the username is taken. */
    public synchronized User register(String username, String password) {
        if (username == null || usersByName.containsKey(username)) {
            return null;
        }
        return newUser(username, password);
    }

    /** Null for an unknown username or a wrong password. */
    public synchronized User login(String username, String password) {
        if (username == null) {
            return null;
        }
        User u = usersByName.get(username);
        if (u == null) {
            return null;
        }
        if (u.password != null && !u.password.equals(password)) {
            return null;
        }
        return u;
    }

    public synchronized User user(String username) {
        return usersByName.get(username);
    }

    public synchronized User byToken(String token) {
        if (token == null) {
            return null;
        }
        for (User u : usersByName.values()) {
            if (token.equals(u.token)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User byUid(String uid) {
        if (uid == null) {
            return null;
        }
        for (User u : usersByName.values()) {
            if (uid.equals(u.uid)) {
                return u;
            }
        }
        return null;
    }

    /** A new unique did; the same mac + productKey for the same user gives the same binding. */
    public synchronized Binding bind(String uid, String productKey, String mac, String alias) {
        for (Binding b : bindingsByDid.values()) {
            if (eq(b.uid, uid) && eq(b.productKey, productKey) && eq(b.mac, mac)) {
                if (alias != null && !alias.isEmpty()) {
                    b.alias = alias;
                }
                return b;
            }
        }
        Binding b = new Binding();
        b.did = newDid();
        b.uid = uid;
        b.productKey = productKey;
        b.mac = mac;
        b.alias = alias == null ? "" : alias;
        b.passcode = hex("passcode:" + b.did).substring(0, 10);
        b.createdAt = System.currentTimeMillis();
        bindingsByDid.put(b.did, b);
        return b;
    }

    private String newDid() {
        String did;
        do {
            didCounter++;
            did = hex("did:" + didCounter + ":" + System.nanoTime()).substring(0, 22);
        } while (bindingsByDid.containsKey(did));
        return did;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public synchronized boolean unbind(String uid, String did) {
        Binding b = bindingsByDid.get(did);
        if (b == null || !eq(b.uid, uid)) {
            return false;
        }
        bindingsByDid.remove(did);
        return true;
    }

    public synchronized List<Binding> bindings(String uid) {
        List<Binding> list = new ArrayList<>();
        for (Binding b : bindingsByDid.values()) {
            if (eq(b.uid, uid)) {
                list.add(b);
            }
        }
        return list;
    }

    public synchronized Binding find(String did) {
        return did == null ? null : bindingsByDid.get(did);
    }
}
