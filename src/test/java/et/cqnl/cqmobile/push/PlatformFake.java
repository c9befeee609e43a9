package et.cqnl.cqmobile.push;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import console.Console;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The platform's JSON handler for the push tests: keeps each command it is sent and answers {}, or
 * 500 while failing. Also the tests' ways to wait for the app and to lengthen a sound.
 */
final class PlatformFake {

    final List<String> received = new CopyOnWriteArrayList<>();
    volatile boolean failing;
    private final HttpServer server;

    PlatformFake() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/handler", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(failing ? 500 : 200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
    }

    String configuration() {
        return "CQMobilePlugin setConfiguration [\"test\", {\"handlerUrl\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/handler\", \"staticBaseUrl\": \"http://127.0.0.1/\", \"applicationName\": \"Demo\"}]";
    }

    /** The commands received that hold all the given parts. */
    long count(String... parts) {
        return received.stream().filter(body -> List.of(parts).stream().allMatch(body::contains)).count();
    }

    /** What was printed since the given line. */
    static List<String> since(int line) {
        synchronized (Console.class) {
            return List.copyOf(Console.printed.subList(line, Console.printed.size()));
        }
    }

    static void await(Console console, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            console.execute("wait 0.1");
        }
        assertTrue(done.getAsBoolean());
    }

    /** The raw sound plays for a minute instead of its 0.4 s, so that it is still running when the test acts. */
    static void lengthen(String rawSound) {
        Context app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(rawSound, "raw", app.getPackageName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }
}
