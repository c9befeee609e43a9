/*
 * Drives several plugin actions through the test console in one run and checks each side effect:
 * the web view's cache cleared with its disk files, cookies removed, stored notifications dropped,
 * the start-up message id handed out once, and the alarm volume saved. The console numbers the
 * calls in order, so the expected replies 4 and 5 depend on the three calls before them.
 */
package et.cqnl.cqmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import console.Console;

import et.cqnl.cqmobile.push.Notification;
import et.cqnl.cqmobile.push.NotificationStore;
import et.cqnl.cqmobile.push.NotificationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {

    @Test
    public void cacheCookiesNotificationsMessageIdAndVolume() throws Exception {
        Console console = new Console();
        console.start();
        console.execute("CQMobilePlugin clearCache []");
        assertTrue(shadowOf((WebView) console.webView().getView()).didClearCacheIncludeDiskFiles());
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "session=1");
        console.execute("CQMobilePlugin clearCookies []");
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));

        // One notification is stored first, so the empty list afterwards shows that
        // cancelNotification removed it rather than finding nothing.
        NotificationStore.getInstance().logMessage(new Notification("m1", NotificationType.normal, "", "Hello"));
        console.execute("CQMobilePlugin cancelNotification []");
        assertTrue(NotificationStore.getInstance().getLatestNotifications().isEmpty());

        // The start-up message id is handed out once.
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("CQPreferences", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once, so the plugin's next call reads m7.
        preferences.edit().putString("StartUpMessageId", "m7").apply();
        console.execute("CQMobilePlugin getMessageId []");
        console.execute("CQMobilePlugin getMessageId []");
        // Call 4 gets m7 and call 5 an empty string, so reading the id also clears it.
        assertTrue(Console.printed.contains("< CQMobilePlugin4 OK \"m7\" keepCallback=false"));
        assertTrue(Console.printed.contains("< CQMobilePlugin5 OK \"\" keepCallback=false"));

        console.execute("CQMobilePlugin setVolume [80]");
        assertEquals(80, preferences.getInt("pushAlarmVolume", 0));
        // Six OK replies, one for each plugin call made here; the pattern takes a single digit, so
        // this count only holds while the calls are numbered 1 to 9.
        assertEquals(6, Console.printed.stream().filter(line -> line.matches("< CQMobilePlugin\\d OK .*")).count());
    }
}
