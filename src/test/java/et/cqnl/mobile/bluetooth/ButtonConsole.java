package et.cqnl.mobile.bluetooth;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import console.Console;

import et.cqnl.mobile.configuration.cq.AlarmConfiguration;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

/**
 * The console on a phone in use: an alarm server set (a tiny one here that keeps what it is sent)
 * and connection sounds on. CQService runs and the page has set its peripheral callback.
 */
final class ButtonConsole {

    static final List<String> alarmServer = Collections.synchronizedList(new ArrayList<>());

    static Console start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            alarmServer.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(AlarmConfiguration.class.getName(), 0).edit()
                .putString(AlarmConfiguration.KEY_COMMUNICATION_URL, url + "alarm")
                .putBoolean("notifyPeripheralConnectionStateChange", true).commit();

        Console console = new Console();
        console.start();
        console.execute("CQMobilePlugin setConfiguration [\"test\", {\"handlerUrl\": \"" + url + "handler\", \"staticBaseUrl\": \"" + url + "\", \"applicationName\": \"Demo\"}]");
        console.execute("CQPeripheralPlugin setCallback []");
        return console;
    }

    /** Pairs the advertising stand-in button and waits until it is connected. */
    static void pair(Console console) throws Exception {
        console.execute("bluetooth on");
        console.execute("cq1 advertise");
        console.execute("CQPeripheralPlugin pair []");
        until(console, entered("CONNECTED", 1));
    }

    /** Lets time pass until done; fails after 30 s. */
    static void until(Console console, BooleanSupplier done) throws Exception {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("not reached; states: " + states(), i < 150);
            console.execute("wait 0.2");
        }
    }

    /** The page has been told of the state this many times. */
    static BooleanSupplier entered(String state, int times) {
        return () -> Collections.frequency(states(), state) >= times;
    }

    /** A line holding this has been printed. */
    static BooleanSupplier shown(String text) {
        return () -> printed().stream().anyMatch(line -> line.contains(text));
    }

    /** Each state the page was told, in order, once per change. */
    static List<String> states() {
        List<String> states = new ArrayList<>();
        for (String line : printed()) {
            Matcher state = Pattern.compile("\"State\":\"(\\w+)\"").matcher(line);
            if (state.find() && (states.isEmpty() || !states.get(states.size() - 1).equals(state.group(1)))) {
                states.add(state.group(1));
            }
        }
        return states;
    }

    /** The last state the page got. */
    static String lastState() {
        List<String> printed = printed();
        for (int i = printed.size() - 1; i >= 0; i--) {
            if (printed.get(i).contains("\"State\":")) {
                return printed.get(i);
            }
        }
        return "";
    }

    static List<String> printed() {
        synchronized (Console.class) {
            return new ArrayList<>(Console.printed);
        }
    }
}
