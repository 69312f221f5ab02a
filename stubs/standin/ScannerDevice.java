/*
 * Stand-in for a device: the fingerscanner's memory and request handling, behind ScannerStandIn's
 * radio. It replaces the real scanner's firmware. It reads the app's requests
 * ("msgId/ACTION/path?k=v&k=v" + optional "\n"+entity + EOT) and answers "msgId/status[\nJSON]" + EOT
 * from its own state, which every request changes as a scanner would: device settings and codes,
 * users, relays, access rights (fingers and RFID), relay openings and firmware packages.
 * Errors come back as the scanner's status codes. Tests and the start command read and seed the
 * state through the public methods.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public final class ScannerDevice {

    // the scanner's status codes
    static final int OK = 200, LAST_ACCESS_DELETED = 205, ACCESS_DENIED = 401, NOT_FOUND = 404,
            FUNCTION_NOT_ALLOWED = 405, SCAN_TIMEOUT = 408, CODE_IDENTICAL = 409, ACCESS_BLOCKED = 429,
            UNKNOWN = 500, MAX_REACHED = 507;
    private static final char EOT = 4;
    private static final int WRONG_CODES_BEFORE_BLOCK = 3;
    private static final int BRIGHTNESS_DIMMED = 1;
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String serial;
    private final String mac;
    private final String factoryCode;
    private String swVersion = "6150100";
    private String controllerSerial;
    private String controllerSwVersion = "1493231";
    private int company = 1;
    private int brightness = BRIGHTNESS_DIMMED;
    private boolean bluetoothAlwaysVisible = true;
    private String couplingCode;
    private String userCode = "";
    private String hwCode = "";
    private int wrongCodes;
    private int maxUsers = 99;
    private int maxFingers = 200;
    private long enrolmentMillis = 1500;
    private boolean nextScanFails;
    private final TreeMap<Integer, ObjectNode> users = new TreeMap<Integer, ObjectNode>();
    private final TreeMap<Integer, ObjectNode> relays = new TreeMap<Integer, ObjectNode>();
    private final List<ObjectNode> accesses = new ArrayList<ObjectNode>();
    private final Map<Integer, Integer> relayOpenings = new HashMap<Integer, Integer>();
    private int firmwarePackages;
    private int firmwareType = -1;
    private StringBuilder firmwareImage = new StringBuilder();

    ScannerDevice(String serial, String mac, String couplingCode) {
        this.serial = serial;
        this.mac = mac;
        this.factoryCode = couplingCode;
        this.couplingCode = couplingCode;
        this.controllerSerial = "8000" + serial.substring(4);
        factoryRelays();
    }

    private void factoryRelays() {
        relays.clear();
        for (int id = 0; id < 4; id++) {
            ObjectNode relay = JSON.createObjectNode();
            relay.put("id", id);
            relay.put("switchedOffAfterBoot", true);
            relay.put("used", id < 3);
            relay.put("switchTime", 6);
            relays.put(id, relay);
        }
    }

    // ---- state for tests and the start command

    public String serial() {
        return serial;
    }

    public String mac() {
        return mac;
    }

    public synchronized String couplingCode() {
        return couplingCode;
    }

    public synchronized String hwCode() {
        return hwCode;
    }

    public synchronized String userCode() {
        return userCode;
    }

    /** LED bar position: 0 on, 1 dimmed, 2 off. */
    public synchronized int brightness() {
        return brightness;
    }

    public synchronized boolean isBluetoothAlwaysVisible() {
        return bluetoothAlwaysVisible;
    }

    /** Users by id -> name. */
    public synchronized Map<Integer, String> users() {
        Map<Integer, String> copy = new LinkedHashMap<Integer, String>();
        for (ObjectNode user : users.values()) {
            copy.put(user.get("id").getIntValue(), user.get("name").getTextValue());
        }
        return copy;
    }

    public synchronized boolean isUserActive(int userId) {
        return users.containsKey(userId) && "ACTIVE".equals(users.get(userId).get("state").getTextValue());
    }

    /** Access rights as {userId, fingerId, relayId}. */
    public synchronized List<int[]> accessRights() {
        List<int[]> copy = new ArrayList<int[]>();
        for (ObjectNode a : accesses) {
            copy.add(new int[] {a.get("userId").getIntValue(), a.get("fingerId").getIntValue(), a.get("relayId").getIntValue()});
        }
        return copy;
    }

    /** Switch time in half seconds. */
    public synchronized int relaySwitchTime(int relayId) {
        return relays.get(relayId).get("switchTime").getIntValue();
    }

    public synchronized int relayOpenings(int relayId) {
        Integer n = relayOpenings.get(relayId);
        return n == null ? 0 : n;
    }

    public synchronized int firmwarePackages() {
        return firmwarePackages;
    }

    /** The image of the current firmware transfer, as far as received. */
    public synchronized byte[] firmwareImage() {
        try {
            return firmwareImage.toString().getBytes("ISO-8859-1");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized int firmwareType() {
        return firmwareType;
    }

    /** Adds a user as if enrolled earlier; returns its id. */
    public synchronized int addUser(String name) {
        int id = freeUserId();
        users.put(id, userNode(id, name));
        return id;
    }

    public synchronized void addAccessRight(int userId, int fingerId, int relayId) {
        accesses.add(accessNode(userId, fingerId, relayId));
    }

    /** Memory size: at most this many users and enrolled fingers/RFID tags. */
    public synchronized void setMemory(int users, int fingers) {
        maxUsers = users;
        maxFingers = fingers;
    }

    /** How long a finger or RFID enrolment takes once started. */
    public synchronized void setEnrolmentMillis(long millis) {
        enrolmentMillis = millis;
    }

    /** Nobody puts a finger on the scanner: the next enrolment ends with a scan timeout. */
    public synchronized void failNextScan() {
        nextScanFails = true;
    }

    /** Another phone has set a new coupling code. */
    public synchronized void setCouplingCode(String code) {
        couplingCode = code;
    }

    public synchronized void setSwVersion(String fsVersion) {
        swVersion = fsVersion;
    }

    // ---- protocol

    Session openSession() {
        return new Session();
    }

    /** One connection: its input buffer, whether a code was accepted on it, answers to send. */
    final class Session {
        private final StringBuilder in = new StringBuilder();
        private final List<String> answers = new ArrayList<String>();
        private boolean authorised;
        private String enrolId;
        private ObjectNode enrolAccess;
        private long enrolDue;
        private boolean enrolFails;

        void receive(String chunk) {
            in.append(chunk);
            while (true) {
                int eot = in.indexOf(String.valueOf(EOT));
                int nl = in.indexOf("\n");
                if (eot < 0) {
                    return;
                }
                String head;
                String entity = null;
                int end;
                if (nl >= 0 && nl < eot) {
                    head = in.substring(0, nl);
                    Map<String, String> q = query(head);
                    int len = number(q.get("Len"));
                    if (head.contains("/device/firmware") && len >= 0) {
                        if (in.length() < nl + 1 + len + 1) {
                            return;
                        }
                        end = nl + 1 + len;
                    } else {
                        end = eot;
                    }
                    entity = in.substring(nl + 1, end);
                } else {
                    head = in.substring(0, eot);
                    end = eot;
                }
                in.delete(0, end + 1);
                handle(head, entity);
            }
        }

        String nextAnswer() {
            synchronized (ScannerDevice.this) {
                if (enrolId != null && System.currentTimeMillis() >= enrolDue) {
                    finishEnrolment();
                }
            }
            return answers.isEmpty() ? null : answers.remove(0);
        }

        private void answer(String id, int status, JsonNode json) {
            String msg = id + "/" + status;
            if (json != null) {
                try {
                    msg += "\n" + JSON.writeValueAsString(json);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            answers.add(msg + EOT);
        }

        private void handle(String head, String entity) {
            int slash = head.indexOf('/');
            if (slash < 0) {
                return; // no message id: nobody to answer
            }
            String id = head.substring(0, slash);
            String rest = head.substring(slash + 1);
            int q = rest.indexOf('?');
            String request = q < 0 ? rest : rest.substring(0, q);
            Map<String, String> params = query(rest);
            synchronized (ScannerDevice.this) {
                JsonNode body = null;
                try {
                    body = entity == null || entity.trim().isEmpty() || request.endsWith("firmware")
                            ? null : JSON.readTree(entity);
                } catch (IOException e) {
                    answer(id, UNKNOWN, null);
                    return;
                }
                int status = authorise(request, params);
                if (status != OK) {
                    answer(id, status, null);
                    return;
                }
                String[] path = request.split("/");
                String action = path[0];
                String what = path.length > 2 ? path[2] : "";
                if (path.length < 2 || !"device".equals(path[1])) {
                    answer(id, NOT_FOUND, null);
                } else if ("".equals(what)) {
                    device(id, action, params, body);
                } else if ("heartbeat".equals(what) && "POST".equals(action)) {
                    answer(id, OK, null);
                } else if ("user".equals(what) && path.length == 5 && "access".equals(path[4]) && "POST".equals(action)) {
                    enrol(id, number(path[3]), body);
                } else if ("user".equals(what)) {
                    user(id, action, params, body);
                } else if ("access".equals(what)) {
                    access(id, action, params);
                } else if ("relay".equals(what)) {
                    relay(id, action, path, body);
                } else if ("firmware".equals(what) && "POST".equals(action)) {
                    firmware(id, params, entity);
                } else {
                    answer(id, NOT_FOUND, null);
                }
            }
        }

        /** A code in the request must be the coupling code; without one, an earlier code on this link counts. */
        private int authorise(String request, Map<String, String> params) {
            String code = params.containsKey("AppCode") ? params.get("AppCode")
                    : "GET/device".equals(request) ? params.get("appCode") : null;
            if (code == null) {
                return authorised ? OK : ACCESS_DENIED;
            }
            if (code.equals(couplingCode)) {
                wrongCodes = 0;
                authorised = true;
                return OK;
            }
            authorised = false;
            return ++wrongCodes >= WRONG_CODES_BEFORE_BLOCK ? ACCESS_BLOCKED : ACCESS_DENIED;
        }

        private void device(String id, String action, Map<String, String> params, JsonNode body) {
            if (("GET".equals(action) || "DELETE".equals(action)) && !serial.equals(params.get("serialNumber"))) {
                answer(id, NOT_FOUND, null);
            } else if ("GET".equals(action)) {
                answer(id, OK, deviceJson());
            } else if ("DELETE".equals(action)) {
                factoryReset();
                answer(id, OK, null);
            } else if ("PUT".equals(action) && body != null) {
                brightness = body.path("brightness").getIntValue();
                String features = body.path("features").getTextValue();
                bluetoothAlwaysVisible = features != null && features.length() > 8 && features.charAt(8) == '1';
                answer(id, OK, null);
            } else if ("PUT".equals(action)) {
                changeCodes(id, params);
            } else {
                answer(id, NOT_FOUND, null);
            }
        }

        private void changeCodes(String id, Map<String, String> params) {
            String newCoupling = params.containsKey("appCode") ? params.get("appCode") : couplingCode;
            String newUser = params.containsKey("UserCode") ? params.get("UserCode") : userCode;
            if ("0".equals(newUser)) {
                newUser = "";
            }
            if (newCoupling.equals(newUser)) {
                answer(id, CODE_IDENTICAL, null);
                return;
            }
            couplingCode = newCoupling;
            userCode = newUser;
            if (params.containsKey("hwCode")) {
                hwCode = params.get("hwCode");
            }
            answer(id, OK, null);
        }

        private void user(String id, String action, Map<String, String> params, JsonNode body) {
            if ("GET".equals(action)) {
                answer(id, OK, array(users.values()));
            } else if ("POST".equals(action)) {
                if (users.size() >= maxUsers) {
                    answer(id, MAX_REACHED, null);
                    return;
                }
                ObjectNode user = userNode(freeUserId(), params.get("userName"));
                users.put(user.get("id").getIntValue(), user);
                answer(id, OK, user);
            } else if ("PUT".equals(action) && body != null && users.containsKey(body.path("id").getIntValue())) {
                ObjectNode user = users.get(body.path("id").getIntValue());
                user.put("name", body.path("name").getTextValue());
                user.put("state", "INACTIVE".equals(body.path("state").getTextValue()) ? "INACTIVE" : "ACTIVE");
                answer(id, OK, null);
            } else if ("DELETE".equals(action) && users.containsKey(number(params.get("userId")))) {
                int userId = number(params.get("userId"));
                users.remove(userId);
                for (Iterator<ObjectNode> it = accesses.iterator(); it.hasNext();) {
                    if (it.next().get("userId").getIntValue() == userId) {
                        it.remove();
                    }
                }
                answer(id, OK, null);
            } else {
                answer(id, NOT_FOUND, null);
            }
        }

        private void access(String id, String action, Map<String, String> params) {
            if ("GET".equals(action)) {
                String key = params.containsKey("userId") ? "userId" : "relayId";
                int value = number(params.get(key));
                if ("userId".equals(key) ? !users.containsKey(value) : !relays.containsKey(value)) {
                    answer(id, NOT_FOUND, null);
                    return;
                }
                ArrayNode list = JSON.createArrayNode();
                for (ObjectNode a : accesses) {
                    if (a.get(key).getIntValue() == value) {
                        list.add(a);
                    }
                }
                answer(id, OK, list);
            } else if ("DELETE".equals(action) && !params.containsKey("userId")) {
                // cancel the running enrolment: it ends without a finger
                if (enrolId != null) {
                    answer(enrolId, SCAN_TIMEOUT, null);
                    enrolId = null;
                }
                answer(id, OK, null);
            } else if ("DELETE".equals(action)) {
                int userId = number(params.get("userId"));
                ObjectNode gone = null;
                for (ObjectNode a : accesses) {
                    if (a.equals(accessNode(userId, number(params.get("fingerId")), number(params.get("relayId"))))) {
                        gone = a;
                    }
                }
                if (gone == null) {
                    answer(id, NOT_FOUND, null);
                    return;
                }
                accesses.remove(gone);
                for (ObjectNode a : accesses) {
                    if (a.get("userId").getIntValue() == userId) {
                        answer(id, OK, null);
                        return;
                    }
                }
                // the user's last right: the scanner forgets the user as well
                users.remove(userId);
                answer(id, LAST_ACCESS_DELETED, null);
            } else {
                answer(id, NOT_FOUND, null);
            }
        }

        private void enrol(String id, int userId, JsonNode body) {
            if (!users.containsKey(userId) || body == null || !relays.containsKey(body.path("relayId").getIntValue())) {
                answer(id, NOT_FOUND, null);
                return;
            }
            int finger = body.path("fingerId").getIntValue();
            boolean known = false;
            int fingers = 0;
            List<String> seen = new ArrayList<String>();
            for (ObjectNode a : accesses) {
                String key = a.get("userId").getIntValue() + "/" + a.get("fingerId").getIntValue();
                if (!seen.contains(key)) {
                    seen.add(key);
                    fingers++;
                }
                known |= key.equals(userId + "/" + finger);
            }
            if (!known && fingers >= maxFingers) {
                answer(id, MAX_REACHED, null);
                return;
            }
            if (enrolId != null) {
                answer(enrolId, SCAN_TIMEOUT, null);
            }
            enrolId = id;
            enrolAccess = accessNode(userId, finger, body.path("relayId").getIntValue());
            enrolDue = System.currentTimeMillis() + enrolmentMillis;
            enrolFails = nextScanFails;
            nextScanFails = false;
        }

        private void finishEnrolment() {
            if (enrolFails) {
                answer(enrolId, SCAN_TIMEOUT, null);
            } else {
                if (!accesses.contains(enrolAccess)) {
                    accesses.add(enrolAccess);
                }
                answer(enrolId, OK, null);
            }
            enrolId = null;
        }

        private void relay(String id, String action, String[] path, JsonNode body) {
            if ("GET".equals(action) && path.length == 3) {
                answer(id, OK, array(relays.values()));
            } else if ("PUT".equals(action) && body != null && relays.containsKey(body.path("id").getIntValue())) {
                ObjectNode relay = relays.get(body.path("id").getIntValue());
                relay.put("switchTime", body.path("switchTime").getIntValue());
                relay.put("switchedOffAfterBoot", body.path("switchedOffAfterBoot").getBooleanValue());
                answer(id, OK, null);
            } else if ("POST".equals(action) && path.length == 5 && "open".equals(path[4])
                    && relays.containsKey(number(path[3])) && relays.get(number(path[3])).get("used").getBooleanValue()) {
                relayOpenings.put(number(path[3]), relayOpenings(number(path[3])) + 1);
                answer(id, OK, null);
            } else {
                answer(id, NOT_FOUND, null);
            }
        }

        private void firmware(String id, Map<String, String> params, String data) {
            String n = params.containsKey("Id") ? params.get("Id") : params.get("id");
            if ("1".equals(n)) {
                firmwareImage = new StringBuilder();
                firmwareType = number(params.get("Typ"));
            }
            firmwareImage.append(data);
            firmwarePackages++;
            answer(id, OK, null);
        }
    }

    // ---- helpers

    private static Map<String, String> query(String head) {
        Map<String, String> params = new HashMap<String, String>();
        int q = head.indexOf('?');
        if (q >= 0) {
            for (String pair : head.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static ArrayNode array(Iterable<ObjectNode> nodes) {
        ArrayNode list = JSON.createArrayNode();
        for (ObjectNode node : nodes) {
            list.add(node);
        }
        return list;
    }

    private int freeUserId() {
        int id = 0;
        while (users.containsKey(id)) {
            id++;
        }
        return id;
    }

    private static ObjectNode userNode(int id, String name) {
        ObjectNode user = JSON.createObjectNode();
        user.put("id", id);
        user.put("name", name);
        user.put("state", "ACTIVE");
        return user;
    }

    private static ObjectNode accessNode(int userId, int fingerId, int relayId) {
        ObjectNode a = JSON.createObjectNode();
        a.put("userId", userId);
        a.put("fingerId", fingerId);
        a.put("relayId", relayId);
        return a;
    }

    private ObjectNode deviceJson() {
        ObjectNode d = JSON.createObjectNode();
        d.put("id", Long.parseLong(mac.replace(":", ""), 16));
        d.put("serialNumber", serial);
        d.put("swVersion", swVersion);
        d.put("deviceSerialNumber", controllerSerial);
        d.put("deviceSwVersion", controllerSwVersion);
        d.putNull("extFSSerialNumber");
        d.putNull("extFSSwVersion");
        d.put("configuredHW", 4);
        d.put("microPlus", false);
        d.put("brightness", brightness);
        // relay settings, admin finger, user code, -, RFID, invisibility supported, -, BT on, BT always on
        d.put("features", "11" + (userCode.isEmpty() ? "0" : "1") + "0110" + "1" + (bluetoothAlwaysVisible ? "1" : "0") + "0000000");
        d.put("company", company);
        return d;
    }

    private void factoryReset() {
        users.clear();
        accesses.clear();
        factoryRelays();
        couplingCode = factoryCode;
        userCode = "";
        hwCode = "";
        brightness = BRIGHTNESS_DIMMED;
        bluetoothAlwaysVisible = true;
    }
}
