package et.cqnl.mobile.alarm;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import console.Console;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.BooleanSupplier;

/**
 * The alarm server for the tests, on loopback: answers the app's requests as the protocol says,
 * hands out queued tasks on a poll, and keeps every request body it got.
 */
final class AlarmServer {

    /** A Configure task: the client, two contacts, and a pre-alarm of one second. */
    static final String CONFIGURE = "2|B|task-1|2|a=hash-1|obj:c|12|a=Anna de Vries|b=0201234567|c=CareDefault|d=Zorgoproep"
            + "|e=true|f=true|g=true|h=true|i=true|j=false|objlist:k|1|2|a=preAlarmTimeoutInSeconds|b=1"
            + "|objlist:l|2|2|a=Peter|b=0612345678|2|a=Els|b=0687654321|";

    /** The states the page gets on its callback (setCallback is the page's first call). */
    static final String PENDING = "< CQAlarmingPlugin1 OK {\"state\":\"AlarmPending\"";
    static final String ALARM = "< CQAlarmingPlugin1 OK {\"state\":\"Alarm\"} keepCallback=true";
    static final String NO_ALARM = "< CQAlarmingPlugin1 OK {\"state\":\"NoAlarm\",\"reason\":\"NORMAL\"} keepCallback=true";

    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final Deque<String> tasks = new ConcurrentLinkedDeque<>();
    /** The answer to an Alarm: "true" or "false" (accepted), "exception", or "none" (status 500). */
    volatile String alarmAnswer = "true";
    volatile boolean notAuthorized;
    private final HttpServer server;

    AlarmServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = exchange.getRequestURI().getPath().equals("/alarm") ? answer(body) : "{}";
            byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The page's setConfiguration of the mobile plugin, which starts CQService. */
    String mobileConfiguration() {
        return "CQMobilePlugin setConfiguration [\"test\", {\"handlerUrl\": \"" + url("/handler")
                + "\", \"staticBaseUrl\": \"" + url("/") + "\", \"applicationName\": \"Demo\"}]";
    }

    /** The page's setConfiguration of the alarm plugin, with this server's URL. */
    String alarmConfiguration() {
        return "CQAlarmingPlugin setConfiguration [{\"communicationUrl\": \"" + url("/alarm") + "\"}]";
    }

    /** Starts the app, sets the page's callback, points the app at this server, and lets it fetch a Configure task. */
    Console startApp() throws Exception {
        return startApp(CONFIGURE);
    }

    Console startApp(String configure) throws Exception {
        tasks.add(configure);
        Console console = new Console();
        console.start();
        console.execute("CQAlarmingPlugin setCallback []");
        console.execute(mobileConfiguration());
        console.execute(alarmConfiguration());
        awaitRequest(console, "2|B.OKResponse|task-1|");
        return console;
    }

    private String answer(String body) {
        if (body.isEmpty()) {
            String task = tasks.poll();
            return task == null ? "" : task;
        }
        requests.add(body);
        String[] fields = body.split("\\|");
        if (!fields[0].equals("1")) {
            return "";
        }
        String name = "1|" + fields[1];
        String id = "|" + fields[2] + "|";
        if (notAuthorized) {
            return name + ".NotAuthorizedResponse" + id + "0|";
        }
        switch (fields[1]) {
            case "A":
            case "C":
                return name + ".OKResponse" + id + "1|" + fields[4] + "|";
            case "B":
                if (alarmAnswer.equals("none")) {
                    return null;
                }
                return alarmAnswer.equals("exception")
                        ? name + ".ExceptionResponse" + id + "2|ExceptionName=Refused|MessageText=refused|"
                        : name + ".OKResponse" + id + "2|" + fields[4] + "|c=" + alarmAnswer + "|";
            case "F":
                return name + ".OKResponse" + id + "1|i=" + (tasks.isEmpty() ? "None" : "GetTasks") + "|";
            default:
                return name + ".OKResponse" + id + "0|";
        }
    }

    /** The request that starts with this text, once it has come. */
    String awaitRequest(Console console, String start) throws Exception {
        await(console, "request " + start, () -> find(start) != null);
        return find(start);
    }

    private String find(String start) {
        synchronized (requests) {
            return requests.stream().filter(r -> r.startsWith(start)).findFirst().orElse(null);
        }
    }

    /** Lets the app run until the console has printed a line that starts with this text, and returns it. */
    static String awaitPrinted(Console console, String start) throws Exception {
        await(console, start, () -> printed(start) != null);
        return printed(start);
    }

    private static String printed(String start) {
        synchronized (Console.class) {
            return Console.printed.stream().filter(line -> line.startsWith(start)).findFirst().orElse(null);
        }
    }

    /** How often the console has printed this line. */
    static int printedTimes(String line) {
        synchronized (Console.class) {
            return Collections.frequency(Console.printed, line);
        }
    }

    /** Lets the app run until it is done. */
    static void await(Console console, String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            console.execute("wait 0.1");
        }
        assertTrue("never came: " + what, done.getAsBoolean());
    }
}
