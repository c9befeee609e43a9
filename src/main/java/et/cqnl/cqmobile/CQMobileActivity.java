/*
 * Main Cordova activity: it sets up the runtime controller and crash handler, loads the bundled
 * cqmobile properties, and once Cordova's web view exists forces its text zoom to 100% and loads
 * the index URL named in those properties. Resume and pause are forwarded to RuntimeController,
 * and each start checks permissions. Volume keys cancel notifications, and new intents with the
 * x-simplex-host scheme bring the activity back to the front when the app is not in the
 * foreground.
 */
package et.cqnl.cqmobile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import et.cqnl.cqmobile.push.NotificationController;
import et.cqnl.cqmobile.util.CQCrashHandler;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.permissions.Permissions;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

@SuppressWarnings("WeakerAccess")
public class CQMobileActivity extends CordovaActivity
{
  public static final String PREFERENCES_NAME = "CQPreferences";

  private final static String TAG = "CQMobileActivity";

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The runtime controller needs to be set up early so it can log and hold a reference to the context.
    final RuntimeController controller = RuntimeController.getInstance();
    controller.initialize(this);

    CQCrashHandler crashHandler = new CQCrashHandler();
    crashHandler.init(this);

    // Read before the web view is created; the Runnable below captures it to look up the index
    // URL.
    final Properties props = this.loadProperties();

    super.onCreate(savedInstanceState);

    // init() creates appView, which must exist before it is captured on the next lines.
    super.init();

    // Hardware volume keys adjust the ringer stream while this activity is shown.
    setVolumeControlStream(AudioManager.STREAM_RING);

    final CordovaWebView webView = this.appView;

    // Posted to the UI thread because WebView settings and page loads must happen there.
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        WebView view = null;

        // Set text-zoom to 100%.
        try
        {
          // The Cordova web view may itself be a WebView.
          view = (WebView) webView;
        }
        catch (final ClassCastException e)
        {
          // Otherwise the WebView is obtained through its public "getView()" method.
          try
          {
            // Looked up by reflection, so any web view engine exposing a public no-argument
            // getView() that returns a WebView works.
            Method getView = webView.getClass().getMethod("getView");
            view = (WebView) getView.invoke(webView);
          }
          catch (Exception e1)
          {
            controller.errorLog(TAG, "An exception occurred while getting webview to set the text zoom.", e1);
          }
        }

        if (view != null)
        {
          view.getSettings().setTextZoom(100);

          // Retrieve the index URL from properties, falling back to the configured start URL.
          String indexUrl = props.getProperty("cqmobile.index.url", Config.getStartUrl());

          // CQMobileActivity.super reaches CordovaActivity.loadUrl from inside the anonymous
          // Runnable, where plain super would refer to Object.
          CQMobileActivity.super.loadUrl(indexUrl);
        }
        else
        {
          controller.errorLog(TAG, "An exception occurred while getting webview to set the text zoom.");
        }
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    RuntimeController controller;
    Context context;

    boolean deeplinkSchemeEnabled = false;
    // Only intents with this exact scheme are acted on; any other new intent is handled by
    // CordovaActivity alone.
    if ("x-simplex-host".equals(intent.getScheme())) deeplinkSchemeEnabled = true;

    if (deeplinkSchemeEnabled)
    {
      controller = RuntimeController.getInstance();
      context = controller.getApplicationContext();

      if (!controller.isOnForeGround())
      {
        Intent runMainActivity = new Intent(context, CQMobileActivity.class);
        // NEW_TASK is required when starting an activity from the application context, and
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
        runMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(runMainActivity);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Paired with pauseActivity in onPause so RuntimeController is told of each resume and pause
    // of this activity.
    RuntimeController.getInstance().resumeActivity(this);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    RuntimeController.getInstance().pauseActivity();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
    {
      // Pressing a volume key cancels all notifications.
      NotificationController.getInstance().cancelAllNotifications("KEYCODE_VOLUME");
    }

    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Runs on every start, so permissions changed while the app was in the background are checked
    // again on return.
    Permissions.checkRequiredPermissions(this);
  }

  private Properties loadProperties()
  {
    Properties properties = new Properties();
    Resources resources = this.getResources();

    // try-with-resources closes the raw resource stream on both success and failure.
    try (InputStream stream = resources.openRawResource(R.raw.cqmobile))
    {
      properties.load(stream);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return null;
    }

    return properties;
  }

  @Override
  public Object onMessage(String id, Object data)
  {
    // The onReceivedError message is consumed here instead of being passed to
    // CordovaActivity.onMessage.
    if ("onReceivedError".equals(id))
    {
      return null;
    }
    return super.onMessage(id, data);
  }
}
