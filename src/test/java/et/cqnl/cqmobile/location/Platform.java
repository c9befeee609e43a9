package et.cqnl.cqmobile.location;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import console.Console;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The platform's JSON handler for the location tests: keeps each command it gets and answers with
 * the location settings, as the server does. Also starts the app on it, logged in.
 */
final class Platform {

    final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    volatile String settings;
    private final String url;
    final Console console = new Console();

    Platform(String settings) throws Exception {
        this.settings = settings;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/handler", exchange -> {
            try {
                requests.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            byte[] body = this.settings.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        console.start();
        configure();
        console.execute("CQMobilePlugin fireEvent [\"Login\"]");
        await(() -> !data("GetLocationSettings").isEmpty());
    }

    /** The page points the app at the platform (which starts its services). */
    void configure() throws Exception {
        console.execute("CQMobilePlugin setConfiguration [\"test\", {\"handlerUrl\": \"" + url + "handler\", \"staticBaseUrl\": \"" + url + "\", \"applicationName\": \"Demo\"}]");
    }

    /** The data of each command of that name that came in, in order. */
    List<JSONObject> data(String cmd) {
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject request : requests) {
            if (request.optString("cmd").equals(cmd)) {
                data.add(request.optJSONObject("data"));
            }
        }
        return data;
    }

    /** Lets the app run (in real time, a few seconds at most) until done; then a little more. */
    void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            console.execute("wait 0.5");
        }
        console.execute("wait 0.2");
    }

    /** Fast-forwards the phone's clock: alarms due in that time go off. */
    static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
