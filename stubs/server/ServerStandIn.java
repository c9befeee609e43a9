// Stand-in for the app's server, for trying the app where the real server cannot be had. It serves
// the JSON commands (handlerUrl), the online translation files (staticBaseUrl) and the alarm text
// protocol version 3 (communicationUrl), keeps what it is told in memory and prints each request and
// answer on one line. Plain Java 17, JDK only. Start from the repo root:
//     java stubs/server/ServerStandIn.java <port>
// Operator commands are read from standard input; type "help".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ServerStandIn {
    static final int MAX_SHOWN = 600;
    static final List<String> ALARM_REASONS = List.of("CareDefault", "CareAlternate", "CareWander",
            "CareAssistance", "CareService", "CareTechnical", "CareBatteryLow", "CareTest", "CareMedical",
            "CareAcoustic", "CareClosed", "AccessVisitor", "AccessTechnical", "AccessClosed", "SecurityFire",
            "SecurityCO", "SecurityIntruder", "SecurityPS", "SecurityTechnical", "SecurityBatteryLow",
            "SecurityClosed", "GeneralUserDefined1", "GeneralUserDefined2", "GeneralUserDefined3",
            "ControlTechnical", "ControlClosed", "CareEmergency", "CareMonitoring");
    static final Pattern TRANSLATION_PATH =
            Pattern.compile("/Languages/([\\w-][\\w .-]*)/App\\.Online\\.([\\w-]+)\\.json\\.ashx");

    static Path home;
    static final Object lock = new Object();
    static Map<String, Object> locationSettings = Map.of("LocationUpdatesEnabled", false);
    static final Map<String, Device> devices = new LinkedHashMap<>();
    static final Deque<Task> anyDeviceTasks = new ArrayDeque<>();
    static final Map<String, Task> sentTasks = new LinkedHashMap<>();
    static final Map<String, String> answers = new LinkedHashMap<>() {
        protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > 1000; }
    };
    static String lastUuid;
    static String lastAlarmId;
    static boolean refuseAlarms;

    public static void main(String[] args) throws IOException {
        if (args.length != 1 || !args[0].matches("\\d+")) {
            System.err.println("usage: java stubs/server/ServerStandIn.java <port>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        home = Files.exists(Path.of("stubs/server/location-settings.json")) ? Path.of("stubs/server") : Path.of(".");
        loadLocationSettings(home.resolve("location-settings.json"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/handler", ex -> serve(ex, ServerStandIn::handleJson));
        server.createContext("/alarm", ex -> serve(ex, ServerStandIn::handleAlarm));
        server.createContext("/Languages/", ex -> serve(ex, ServerStandIn::handleTranslation));
        server.createContext("/", ex -> serve(ex, e -> {
            log("<- " + e.getRequestMethod() + " " + e.getRequestURI());
            log("-> 404 (the stand-in serves /handler, /alarm and /Languages/)");
            return reply(404, "text/plain", "not here");
        }));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + port;
        log("server stand-in listening on " + base + " (files in " + home.toAbsolutePath().normalize() + ")");
        log("  JSON commands: POST " + base + "/handler   translations: GET " + base + "/Languages/<app>/App.Online.<code>.json.ashx");
        log("  alarm protocol: POST " + base + "/alarm?protocolVersion=3&uuid=<id>   type \"help\" for operator commands");
        operatorLoop();
    }

    // ---- HTTP plumbing -----------------------------------------------------------------------

    interface Handler { Reply handle(HttpExchange ex) throws Exception; }

    record Reply(int status, String type, String body) {}

    static Reply reply(int status, String type, String body) { return new Reply(status, type, body); }

    static Reply json(int status, Object body) {
        Reply r = reply(status, "application/json; charset=utf-8", Json.write(body));
        log("-> " + status + " " + r.body());
        return r;
    }

    static void serve(HttpExchange ex, Handler handler) throws IOException {
        Reply r;
        try {
            r = handler.handle(ex);
        } catch (Exception e) {
            log("-> 500 " + e);
            r = reply(500, "text/plain", "stand-in error: " + e);
        }
        byte[] body = r.body() == null ? new byte[0] : r.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        }
        ex.close();
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void log(String line) {
        System.out.println(line);
    }

    static String shown(String text) {
        String s = text.replace("\r", "\\r").replace("\n", "\\n");
        return s.length() <= MAX_SHOWN ? s : s.substring(0, MAX_SHOWN) + "... (" + s.length() + " chars)";
    }

    // ---- JSON commands (handlerUrl) -------------------------------------------------------------

    static Reply handleJson(HttpExchange ex) throws IOException {
        String text = body(ex);
        synchronized (lock) {
            if (!ex.getRequestMethod().equals("POST")) {
                log("<- " + ex.getRequestMethod() + " /handler");
                return json(405, Map.of("error", "POST a {\"cmd\", \"data\"} object"));
            }
            Object parsed;
            try {
                parsed = Json.parse(text);
            } catch (IllegalArgumentException e) {
                log("<- POST /handler " + shown(text));
                return json(400, Map.of("error", "body is not JSON: " + e.getMessage()));
            }
            if (!(parsed instanceof Map<?, ?> request) || !(request.get("cmd") instanceof String cmd)
                    || !(request.get("data") instanceof Map<?, ?> data)) {
                log("<- POST /handler " + shown(text));
                return json(400, Map.of("error", "expected {\"cmd\": string, \"data\": object}"));
            }
            log("<- POST /handler " + cmd + " " + shown(Json.write(data)));
            String missing = switch (cmd) {
                case "RegisterMobileApp", "PushMessageDelivered", "GetLocationSettings" -> null;
                case "RegisterPushDevice" -> data.get("DeviceToken") instanceof String t && !t.isEmpty() ? null : "DeviceToken";
                case "LocationUpdate" -> Stream.of("Latitude", "Longitude", "Accuracy", "Provider", "Timestamp")
                        .filter(k -> !data.containsKey(k)).findFirst().orElse(null);
                default -> "";
            };
            if (missing != null)
                return json(400, Map.of("error", missing.isEmpty() ? "unknown cmd " + cmd : missing + " missing"));
            Device device = device(data.get("UUID") instanceof String s ? s : "");
            if (data.get("ApplicationName") instanceof String app) device.applicationName = app;
            switch (cmd) {
                case "RegisterMobileApp" -> device.nativeVersion = String.valueOf(data.get("NativeVersion"));
                case "RegisterPushDevice" -> device.pushToken = (String) data.get("DeviceToken");
                case "PushMessageDelivered" ->
                        device.deliveryReports.add(data.get("MessageId") + " (Failed " + data.get("Failed") + ")");
                case "LocationUpdate" -> {
                    device.position = data.get("Latitude") + "," + data.get("Longitude") + " +-" + data.get("Accuracy")
                            + "m " + data.get("Provider") + " at " + data.get("Timestamp")
                            + (data.containsKey("AlarmId") ? " during alarm " + data.get("AlarmId") : "");
                    device.positions++;
                }
                default -> { }
            }
            if (!cmd.equals("LocationUpdate") && !cmd.equals("GetLocationSettings")) return json(200, Map.of());
            log("-> 200 the location settings (LocationUpdatesEnabled " + locationSettings.get("LocationUpdatesEnabled")
                    + ", " + locationSettings.size() + " keys; \"show\" prints them)");
            return reply(200, "application/json; charset=utf-8", Json.write(locationSettings));
        }
    }

    static void loadLocationSettings(Path file) {
        try {
            Object parsed = Json.parse(Files.readString(file));
            if (!(parsed instanceof Map<?, ?> map) || !(map.get("LocationUpdatesEnabled") instanceof Boolean)) {
                log("! " + file + ": needs an object with a boolean LocationUpdatesEnabled; settings unchanged");
                return;
            }
            locationSettings = withoutComment(map);
            log("location settings from " + file + ": " + Json.write(locationSettings));
        } catch (IOException | IllegalArgumentException e) {
            log("! cannot read location settings " + file + ": " + e.getMessage());
        }
    }

    // ---- Translations (staticBaseUrl) -----------------------------------------------------------

    static Reply handleTranslation(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        log("<- " + ex.getRequestMethod() + " " + ex.getRequestURI());
        Matcher m = TRANSLATION_PATH.matcher(path);
        if (!ex.getRequestMethod().equals("GET") || !m.matches() || m.group(1).contains("..")) {
            log("-> 404 (not a translation file path)");
            return reply(404, "text/plain", "not found");
        }
        Path file = home.resolve("translations").resolve(m.group(1)).resolve(m.group(2) + ".json");
        if (!Files.isRegularFile(file)) {
            log("-> 404 (no " + home.relativize(file) + ")");
            return reply(404, "text/plain", "no translations for " + m.group(1) + " in " + m.group(2));
        }
        Object parsed = Json.parse(Files.readString(file));
        if (!(parsed instanceof Map<?, ?> map) || map.isEmpty())
            throw new IllegalStateException(file + " is not a non-empty JSON object");
        Map<String, Object> translations = withoutComment(map);
        log("-> 200 " + home.relativize(file) + " (" + translations.size() + " entries, __LastModifiedDateTime "
                + translations.get("__LastModifiedDateTime") + ")");
        return reply(200, "application/json; charset=utf-8", Json.write(translations));
    }

    /** The shipped JSON files say what they are in a "_comment" entry, which is not passed on. */
    static Map<String, Object> withoutComment(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((k, v) -> { if (!"_comment".equals(k)) copy.put(String.valueOf(k), v); });
        return copy;
    }

    // ---- Alarm protocol (communicationUrl) ------------------------------------------------------

    static Reply handleAlarm(HttpExchange ex) throws IOException {
        String text = body(ex);
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String uuid = query.getOrDefault("uuid", "");
        synchronized (lock) {
            String who = "/alarm [uuid=" + uuid + " v" + query.getOrDefault("protocolVersion", "?") + "]";
            if (!ex.getRequestMethod().equals("POST")) {
                log("<- " + ex.getRequestMethod() + " " + who);
                return alarmReply(405, "POST the message text");
            }
            if (!uuid.isEmpty()) lastUuid = uuid;
            Device device = device(uuid);
            if (text.isBlank()) {
                log("<- POST " + who + " (poll for tasks)");
                Task task = device.tasks.isEmpty() ? anyDeviceTasks.poll() : device.tasks.poll();
                if (task == null) return alarmReply(200, "");
                sentTasks.put(task.id, task);
                return alarmReply(200, task.text);
            }
            log("<- POST " + who + " " + shown(text));
            Wire.Msg msg;
            try {
                msg = Wire.parse(text);
            } catch (RuntimeException e) {
                return alarmReply(400, "cannot parse message: " + e.getMessage());
            }
            if (msg.iface().equals("2") && msg.name().contains(".")) {
                Task task = sentTasks.remove(msg.id());
                String what = task == null ? "unknown task" : task.name + " task";
                if (msg.name().equals("B.OKResponse")) device.configHash = (String) msg.fields().get("b");
                device.taskReplies.add(msg.name() + " " + msg.id());
                log("   (reply to " + what + " " + msg.id() + ": " + msg.fields() + ")");
                return alarmReply(200, "");
            }
            if (!msg.iface().equals("1") || !msg.name().matches("[A-Q]")) {
                return alarmReply(400, "not a request the server takes: " + msg.iface() + "|" + msg.name());
            }
            String key = uuid + "|" + msg.name() + "|" + msg.id();
            String answer = answers.get(key);
            if (answer != null) {
                log("   (repeated id: same answer again)");
                return alarmReply(200, answer);
            }
            answer = answerRequest(device, msg);
            answers.put(key, answer);
            return alarmReply(200, answer);
        }
    }

    static String answerRequest(Device device, Wire.Msg msg) {
        Map<String, Object> f = msg.fields();
        String id = msg.id();
        String alarmId = f.get("a") instanceof String s ? s : null;
        switch (msg.name()) {
            case "A":
                device.alarms.put(alarmId, "pre-alarm " + f.get("b"));
                lastAlarmId = alarmId;
                return Wire.message("1", "A.OKResponse", id, new Wire.Obj().put("a", alarmId));
            case "B":
                lastAlarmId = alarmId;
                if (refuseAlarms) {
                    device.alarms.put(alarmId, "alarm " + f.get("b") + " REFUSED");
                    return Wire.message("1", "B.ExceptionResponse", id, new Wire.Obj()
                            .put("ExceptionName", "StandIn.AlarmRefused")
                            .put("MessageText", "alarms are refused by the operator (refuse on)"));
                }
                device.alarms.put(alarmId, "alarm " + f.get("b") + " accepted");
                return Wire.message("1", "B.OKResponse", id, new Wire.Obj().put("a", alarmId).put("c", true));
            case "C":
                device.alarms.put(alarmId, "reset " + f.get("b"));
                return Wire.message("1", "C.OKResponse", id, new Wire.Obj().put("a", alarmId));
            case "F":
                device.appVersion = (String) f.get("a");
                device.configHash = (String) f.get("b");
                device.additionalInfo.clear();
                for (Object o : Wire.list(f, "h"))
                    if (o instanceof Map<?, ?> e) device.additionalInfo.put(String.valueOf(e.get("a")), String.valueOf(e.get("b")));
                boolean waiting = !device.tasks.isEmpty() || !anyDeviceTasks.isEmpty();
                return Wire.message("1", "F.OKResponse", id, new Wire.Obj().put("i", waiting ? "GetTasks" : "None"));
            case "H":
                device.status.clear();
                for (Object o : Wire.list(f, "a"))
                    if (o instanceof Map<?, ?> e)
                        device.status.add(e.get("b") + "=" + e.get("c") + " " + e.get("d")
                                + ("".equals(e.get("e")) || e.get("e") == null ? "" : " " + e.get("e")));
                return Wire.message("1", "H.OKResponse", id, new Wire.Obj());
            case "D":
            case "E":
                device.conversations.add(msg.name() + " " + f);
                return Wire.message("1", msg.name() + ".OKResponse", id, new Wire.Obj());
            default:
                return Wire.message("1", msg.name() + ".OKResponse", id, new Wire.Obj());
        }
    }

    static Reply alarmReply(int status, String text) {
        log("-> " + status + " " + (text.isEmpty() ? "(empty)" : shown(text)));
        return reply(status, "text/plain; charset=utf-8", text);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- State -------------------------------------------------------------------------------

    static final class Device {
        final String uuid;
        String applicationName, nativeVersion, pushToken, position, appVersion, configHash;
        int positions;
        final List<String> deliveryReports = new ArrayList<>();
        final Map<String, String> alarms = new LinkedHashMap<>();
        final Map<String, String> additionalInfo = new LinkedHashMap<>();
        final List<String> status = new ArrayList<>();
        final List<String> conversations = new ArrayList<>();
        final List<String> taskReplies = new ArrayList<>();
        final Deque<Task> tasks = new ArrayDeque<>();

        Device(String uuid) { this.uuid = uuid; }
    }

    record Task(String id, String name, String text) {}

    static Device device(String uuid) {
        return devices.computeIfAbsent(uuid, Device::new);
    }

    // ---- Operator commands on standard input ------------------------------------------------------

    static final String HELP = String.join("\n",
            "operator commands (tasks go to the device that last used /alarm, or to the first device that asks):",
            "  configure [file]   queue a Configure task (2|B) built from alarm-configuration.json or the file",
            "  reset [alarmId]    queue a remote AlarmReset task (2|A); default: the last alarm id seen",
            "  getstatus          queue a GetStatus task (2|D)",
            "  refuse on|off      refuse alarms (1|B gets an ExceptionResponse, so the app falls back to SMS)",
            "  location [file]    read the location settings again from location-settings.json or the file",
            "  show               print what the stand-in holds (devices, positions, alarms, queued tasks)",
            "  help | quit");

    static void operatorLoop() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1].trim() : null;
            synchronized (lock) {
                try {
                    switch (words[0]) {
                        case "" -> { }
                        case "help" -> log(HELP);
                        case "configure" -> queue("Configure", configureTask(arg == null
                                ? home.resolve("alarm-configuration.json") : Path.of(arg)));
                        case "reset" -> {
                            String alarmId = arg != null ? arg : lastAlarmId;
                            if (alarmId == null) log("! no alarm id seen yet: reset <alarmId>");
                            else queue("AlarmReset", new Wire.Obj().put("a", alarmId));
                        }
                        case "getstatus" -> queue("GetStatus", new Wire.Obj());
                        case "refuse" -> {
                            if (!"on".equals(arg) && !"off".equals(arg)) log("! refuse on|off");
                            else log("alarms are " + ((refuseAlarms = arg.equals("on")) ? "refused" : "accepted") + " now");
                        }
                        case "location" -> loadLocationSettings(arg == null
                                ? home.resolve("location-settings.json") : Path.of(arg));
                        case "show" -> show();
                        case "quit" -> System.exit(0);
                        default -> log("! unknown command " + words[0] + "; type help");
                    }
                } catch (IOException e) {
                    log("! cannot read " + e);
                } catch (RuntimeException e) {
                    log("! " + e.getMessage());
                }
            }
        }
        log("(standard input closed: no operator commands; the server keeps running)");
    }

    static final Map<String, String> TASK_CODES = Map.of("AlarmReset", "A", "Configure", "B", "GetStatus", "D");

    static void queue(String name, Wire.Obj body) {
        String id = UUID.randomUUID().toString();
        Task task = new Task(id, name, Wire.message("2", TASK_CODES.get(name), id, body));
        Device device = lastUuid == null ? null : devices.get(lastUuid);
        if (device == null) anyDeviceTasks.add(task);
        else device.tasks.add(task);
        log("queued " + name + " task for " + (device == null ? "the first device that asks" : "device " + lastUuid)
                + ": " + shown(task.text));
    }

    static Wire.Obj configureTask(Path file) throws IOException {
        Object parsed = Json.parse(Files.readString(file));
        if (!(parsed instanceof Map<?, ?> c)) throw new IllegalArgumentException(file + ": not a JSON object");
        for (String key : List.of("clientName", "clientPhoneNumber", "alarmReason", "alarmReasonTranslation"))
            if (!(c.get(key) instanceof String)) throw new IllegalArgumentException(file + ": string " + key + " missing");
        if (!ALARM_REASONS.contains(c.get("alarmReason")))
            throw new IllegalArgumentException(file + ": alarmReason must be one of " + ALARM_REASONS);
        Wire.Obj config = new Wire.Obj().put("a", c.get("clientName")).put("b", c.get("clientPhoneNumber"))
                .put("c", c.get("alarmReason")).put("d", c.get("alarmReasonTranslation"));
        String[][] flags = {{"e", "sound"}, {"f", "vibration"}, {"g", "visual"}, {"h", "peripheralVisual"},
                {"i", "resetOnCallDisconnect"}, {"j", "continuousLocationTracking"}};
        for (String[] flag : flags)
            config.put(flag[0], c.containsKey(flag[1]) ? Boolean.TRUE.equals(c.get(flag[1])) : !flag[1].startsWith("continuous"));
        List<Wire.Obj> settings = new ArrayList<>();
        if (c.get("settings") instanceof Map<?, ?> s)
            s.forEach((k, v) -> settings.add(new Wire.Obj().put("a", k).put("b", v instanceof String ? v : Json.write(v))));
        List<Wire.Obj> contacts = new ArrayList<>();
        if (c.get("contacts") instanceof List<?> list)
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> p) || !(p.get("name") instanceof String) || !(p.get("mobileNumber") instanceof String))
                    throw new IllegalArgumentException(file + ": each contact needs name and mobileNumber strings");
                contacts.add(new Wire.Obj().put("a", p.get("name")).put("b", p.get("mobileNumber")));
            }
        config.list("k", settings).list("l", contacts);
        return new Wire.Obj().put("a", hash(config.toString())).obj("c", config);
    }

    static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void show() {
        log("refuse alarms: " + (refuseAlarms ? "on" : "off") + "; last alarm id: " + lastAlarmId
                + "; tasks for the first device that asks: " + anyDeviceTasks.size());
        log("location settings: " + Json.write(locationSettings));
        for (Device d : devices.values()) {
            log("device " + (d.uuid.isEmpty() ? "(no uuid)" : d.uuid) + ": app " + d.applicationName
                    + ", native version " + d.nativeVersion + ", alarm app version " + d.appVersion
                    + ", config hash " + d.configHash);
            log("  push token: " + d.pushToken + "; delivery reports: " + d.deliveryReports);
            log("  last position (" + d.positions + " updates): " + d.position);
            log("  alarms: " + d.alarms + "; conversations: " + d.conversations);
            log("  status: " + d.status);
            log("  additional info: " + shown(d.additionalInfo.toString()));
            log("  queued tasks: " + d.tasks.stream().map(Task::name).toList() + "; task replies: " + d.taskReplies);
        }
    }
}

/** The alarm protocol's text form, as the app's TextSerializingContext writes it and its TextDeserializingContext reads it. */
final class Wire {
    record Msg(String iface, String name, String id, Map<String, Object> fields) {}

    /** "iface|name|id|" then the entries; text after the message is ignored, as the app does. */
    static Msg parse(String text) {
        Cursor c = new Cursor(text);
        String iface = c.to('|'), name = c.to('|'), id = c.to('|');
        if (iface.isEmpty() || name.isEmpty() || id.isEmpty()) throw new IllegalArgumentException("empty header field");
        return new Msg(iface, name, id, entries(c));
    }

    /** Values are strings (unescaped), obj:k a map, objlist:k a list of maps, typelist:k a list of strings. */
    static Map<String, Object> entries(Cursor c) {
        int n = Integer.parseInt(c.to('|'));
        Map<String, Object> map = new LinkedHashMap<>();
        for (int p = 0; p < n; p++) {
            if (c.at("objlist:") || c.at("typelist:")) {
                boolean objects = c.at("objlist:");
                String key = c.to('|').substring(objects ? 8 : 9);
                int count = Integer.parseInt(c.to('|'));
                if (count < 0) throw new IllegalArgumentException("negative count");
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < count; i++) list.add(objects ? entries(c) : c.to('|'));
                map.put(key, list);
            } else if (c.at("obj:")) {
                map.put(c.to('|').substring(4), entries(c));
            } else {
                String key = c.to('=');
                map.put(key, unescape(c.to('|')));
            }
        }
        for (String prefix : List.of("_PLL=", "_BPLL=")) {
            if (c.at(prefix)) {
                c.i += prefix.length();
                int length = Integer.parseInt(c.to('|'));
                if (c.i + length > c.s.length()) throw new IllegalArgumentException("payload runs past the end");
                map.put(prefix.substring(0, prefix.length() - 1), c.s.substring(c.i, c.i + length));
                c.i += length + 1;
            }
        }
        return map;
    }

    static List<?> list(Map<String, Object> fields, String key) {
        return fields.get(key) instanceof List<?> l ? l : List.of();
    }

    static String unescape(String v) {
        return v.replace("@p", "|").replace("@e", "=").replace("@a", "@");
    }

    /** The app unescapes '@' codes and then HTML entities, so a literal '&' is sent as "&amp;". */
    static String escape(String v) {
        return v.replace("@", "@a").replace("|", "@p").replace("=", "@e").replace("&", "&amp;");
    }

    static String message(String iface, String name, String id, Obj body) {
        return iface + "|" + name + "|" + id + "|" + body;
    }

    static final class Cursor {
        final String s;
        int i;

        Cursor(String s) { this.s = s; }

        boolean at(String token) { return s.startsWith(token, i); }

        String to(char delimiter) {
            int j = s.indexOf(delimiter, i);
            if (j < 0) throw new IllegalArgumentException("unexpected end of message");
            String part = s.substring(i, j);
            i = j + 1;
            return part;
        }
    }

    /** A message body or nested object: "N|" and the N entries; null values and empty lists are left out. */
    static final class Obj {
        private final StringBuilder entries = new StringBuilder();
        private int count;

        Obj put(String key, Object value) {
            if (value == null) return this;
            entries.append(key).append('=').append(escape(String.valueOf(value))).append('|');
            count++;
            return this;
        }

        Obj obj(String key, Obj value) {
            entries.append("obj:").append(key).append('|').append(value);
            count++;
            return this;
        }

        Obj list(String key, List<Obj> values) {
            if (values.isEmpty()) return this;
            entries.append("objlist:").append(key).append('|').append(values.size()).append('|');
            values.forEach(entries::append);
            count++;
            return this;
        }

        public String toString() { return count + "|" + entries; }
    }
}

/** Just enough JSON: objects keep their key order, integral numbers become Long, others Double. */
final class Json {
    static Object parse(String text) {
        Json p = new Json(text);
        Object value = p.value();
        p.space();
        if (p.i != text.length()) throw p.error("text after the value");
        return value;
    }

    static String write(Object v) {
        if (v == null) return "null";
        if (v instanceof String s) {
            StringBuilder sb = new StringBuilder("\"");
            for (char ch : s.toCharArray()) {
                switch (ch) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    default -> sb.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
                }
            }
            return sb.append('"').toString();
        }
        if (v instanceof Map<?, ?> m) {
            List<String> parts = new ArrayList<>();
            m.forEach((k, x) -> parts.add(write(String.valueOf(k)) + ":" + write(x)));
            return "{" + String.join(",", parts) + "}";
        }
        if (v instanceof List<?> l) return "[" + String.join(",", l.stream().map(Json::write).toList()) + "]";
        return String.valueOf(v);
    }

    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at offset " + i);
    }

    /**
     * Character.isWhitespace also skips form feed, vertical tab and other Unicode spaces, which
     * JSON does not allow between tokens.
     */
    private void space() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private boolean take(char ch) {
        space();
        if (i < s.length() && s.charAt(i) == ch) { i++; return true; }
        return false;
    }

    private Object value() {
        space();
        if (i >= s.length()) throw error("missing value");
        char ch = s.charAt(i);
        if (ch == '{') {
            i++;
            Map<String, Object> map = new LinkedHashMap<>();
            if (take('}')) return map;
            do {
                space();
                if (i >= s.length() || s.charAt(i) != '"') throw error("expected a key");
                String key = string();
                if (!take(':')) throw error("expected ':'");
                map.put(key, value());
            } while (take(','));
            if (!take('}')) throw error("expected '}'");
            return map;
        }
        if (ch == '[') {
            i++;
            List<Object> list = new ArrayList<>();
            if (take(']')) return list;
            do list.add(value()); while (take(','));
            if (!take(']')) throw error("expected ']'");
            return list;
        }
        if (ch == '"') return string();
        for (String word : List.of("true", "false", "null")) {
            if (s.startsWith(word, i)) {
                i += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        // BigDecimal also takes a leading '+', leading zeros, and a number that begins or ends
        // with '.', all of which JSON rejects.
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        try {
            BigDecimal number = new BigDecimal(s.substring(start, i));
            if (number.stripTrailingZeros().scale() <= 0 && number.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0)
                return number.longValueExact();
            return number.doubleValue();
        } catch (NumberFormatException | ArithmeticException e) {
            i = start;
            throw error("bad value");
        }
    }

    private String string() {
        i++;
        StringBuilder sb = new StringBuilder();
        // Raw control characters are kept inside a string here, though JSON requires them to be
        // escaped.
        while (i < s.length() && s.charAt(i) != '"') {
            char ch = s.charAt(i++);
            if (ch != '\\') { sb.append(ch); continue; }
            if (i >= s.length()) break;
            char e = s.charAt(i++);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> {
                    if (i + 4 > s.length()) throw error("bad \\u escape");
                    sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                }
                // Apart from \" \\ and \/, which JSON defines, any other character after a
                // backslash is kept as it is, where JSON rejects the escape.
                default -> sb.append(e);
            }
        }
        if (i >= s.length()) throw error("unterminated string");
        i++;
        return sb.toString();
    }
}
