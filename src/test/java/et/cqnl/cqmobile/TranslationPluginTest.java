package et.cqnl.cqmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import console.Console;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslationPluginTest {

    static boolean printed(Predicate<String> line) {
        synchronized (Console.class) {
            return Console.printed.stream().anyMatch(line);
        }
    }

    static void await(Console console, Predicate<String> line) throws Exception {
        await(console, () -> printed(line));
    }

    /** Lets the app run until done; fails after 10 s. */
    static void await(Console console, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            console.execute("wait 0.2");
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void thePageGetsItsTranslationsAndTheServersFileWhenItIsNeeded() throws Exception {
        PlatformServer server = new PlatformServer();
        Console console = new Console();
        console.start();
        console.execute(server.configuration("test"));

        // The offline translations at once.
        console.execute("CQTranslationPlugin setTranslationChangedCallback []");
        await(console, line -> line.startsWith("< CQTranslationPlugin2 OK {\"currentLanguageCode\":\"en\",\"translations\":{\"App\":{\"Offline\":{\"SingleMessage\":\"There is 1 message\""));
        // Dutch has no offline file, so the English one stands in; its online file comes from the server.
        console.execute("CQTranslationPlugin setCurrentLanguage [\"nl\", null]");
        await(console, line -> line.startsWith("< CQTranslationPlugin2 OK {\"currentLanguageCode\":\"nl\",\"translations\":{\"App\":{\"Offline\":{\"SingleMessage\":\"There is 1 message\"") && line.contains("\"Online\":{\"__LastModifiedDateTime\":\"2024-05-01T12:00:00Z\",\"SingleMessage\":\"Er is 1 bericht\"}"));
        assertEquals(1, server.downloads());

        // The cached file stays for an older date and is fetched again for a newer one.
        console.execute("CQTranslationPlugin setCurrentLanguage [\"nl\", \"2024-01-01T00:00:00Z\"]");
        await(console, line -> line.equals("< CQTranslationPlugin4 OK \"OK\" keepCallback=false"));
        console.execute("wait 1");
        assertEquals(1, server.downloads());
        console.execute("CQTranslationPlugin setCurrentLanguage [\"nl\", \"2024-06-01T00:00:00Z\"]");
        await(console, () -> server.downloads() >= 2);
        assertEquals(2, server.downloads());

        console.execute("CQTranslationPlugin nosuchaction []");
        await(console, line -> line.equals("< CQTranslationPlugin6 ERROR \"'nosuchaction' is not a valid action\" keepCallback=false"));

        // A language without a cached online set is not sent the Dutch one under its own code.
        console.execute("CQTranslationPlugin setCurrentLanguage [\"de\", null]");
        await(console, line -> line.startsWith("< CQTranslationPlugin7 "));
        assertFalse(printed(line -> line.contains("\"currentLanguageCode\":\"de\"") && line.contains("Er is 1 bericht")));
    }
}
