package et.cqnl.cqmobile;

import static org.junit.Assert.assertTrue;

import console.Console;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagePluginsTest {

    private static boolean printed(Predicate<String> line) {
        synchronized (Console.class) {
            return Console.printed.stream().anyMatch(line);
        }
    }

    private static void await(Console console, Predicate<String> line) throws Exception {
        for (int i = 0; i < 50 && !printed(line); i++) {
            console.execute("wait 0.2");
        }
        assertTrue(printed(line));
    }

    @Test
    public void thePageGetsTheTranslationsAndTheConfiguration() throws Exception {
        PlatformServer server = new PlatformServer();
        Console console = new Console();
        console.start();
        console.execute(server.configuration("test"));

        // The offline translations at once; another language brings its online ones from the server.
        console.execute("CQTranslationPlugin setTranslationChangedCallback []");
        await(console, line -> line.startsWith("< CQTranslationPlugin2 OK {\"currentLanguageCode\":\"en\",\"translations\":{\"App\":{\"Offline\":{\"SingleMessage\":\"There is 1 message\""));
        console.execute("CQTranslationPlugin setCurrentLanguage [\"nl\", null]");
        await(console, line -> line.startsWith("< CQTranslationPlugin2 OK {\"currentLanguageCode\":\"nl\"") && line.contains("\"Online\":{\"__LastModifiedDateTime\":\"2024-05-01T12:00:00Z\",\"SingleMessage\":\"Er is 1 bericht\"}"));

        // Each configuration component, kept open for its changes.
        console.execute("CQConfigurationPlugin setCallback []");
        for (String component : new String[] {"ALARM", "PERIPHERAL", "LOCATION", "STATISTIC"}) {
            await(console, line -> line.startsWith("< CQConfigurationPlugin4 OK {") && line.endsWith("\"component\":\"" + component + "\"} keepCallback=true"));
        }
    }
}
