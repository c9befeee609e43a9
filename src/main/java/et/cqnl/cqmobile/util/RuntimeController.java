package et.cqnl.cqmobile.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import et.cqnl.cqmobile.ConfigureLog4J;
import et.cqnl.cqmobile.R;
import et.cqnl.cqmobile.connectivity.HttpRunnable;
import et.cqnl.cqmobile.connectivity.RegistrationController;
import et.cqnl.cqmobile.push.NotificationController;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.CommonConfiguration;
import et.cqnl.mobile.service.CQServiceLifecycleController;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class works as a central access point in the app.
 * It supplies methods for the following functionality:
 * - Logging
 * - Getting application settings
 * - Changing the lifecycle of background services.
 * - Reliable access to the application context.
 */
public class RuntimeController implements ILogger {

    /*
    Internal constants.
     */
    public static final String CQAlert = "CQ-Alert";
    public static final String CQMobile = "CQ-Mobile";
    private static final String TAG = "RuntimeController";
    private static final String PushLock = "cqmobile:PushLock";
    /**
     * With SINGLE_TOP, a main activity already at the top of its task receives the intent through
     * onNewIntent instead of being started again.
     */
    private static final int ACTIVITY_FLAGS = Intent.FLAG_ACTIVITY_SINGLE_TOP;
    /**
     * FORCE_LOGGING is the key in the "CQPreferences" file; its value is written by
     * updateForceLogging and read by checkLogging.
     */
    public static final String FORCE_LOGGING = "forceLogging";
    public static final String TEST_PORTAL = "testportal";
    public static final String DEVELOPMENT_PORTAL = "developmentportal";

    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(RuntimeController.class);

    /**
     * The onForeGround boolean is true when the main-activity is in the opened 'state' (this does not
     * include resuming, because it still might he hidden by a lockscreen or another activity).
     */
    private Boolean onForeGround = false;
    /**
     * The 'real' application context.
     */
    private Context applicationContext = null;
    /**
     * Wake lock used to turn the screen on.
     */
    private PowerManager.WakeLock wakeLock;

    /*
    Service controller.
     */
    private CQServiceLifecycleController serviceController;

    /*
    Private constructor. To prevent construction of this class from the outside and to enforce that the getInstance
    method is used.
     */
    private RuntimeController() {
    }

    /**
     * The local instance of this class.
     */
    private static RuntimeController ourInstance = new RuntimeController();

    /**
     * Returns the instance of this class.
     *
     * @return The instance.
     */
    public static RuntimeController getInstance() {
        // The instance exists from class load, but applicationContext stays null until initialize.
        // Almost every method dereferences it, so initialize must run first.
        return ourInstance;
    }

    /**
     * Returns whether the application is on foreground and not just resuming.
     *
     * @return True if on foreground.
     */
    public Boolean isOnForeGround() {
        // This stays false until the first resumeActivity, and pauseActivity sets it back.
        return onForeGround;
    }

    /**
     * Gets whether or not the screen turned on.
     *
     * @return Whether or not the screen turned on.
     */
    public Boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);

        return powerManager.isScreenOn();
    }

    /**
     * Gets whether or not the device is locked.
     *
     * @return Whether or not the device is locked.
     */
    public Boolean isDeviceLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) applicationContext.getSystemService(Context.KEYGUARD_SERVICE);

        // This is true while the keyguard is showing; startActivity uses it to decide whether to
        // wake the screen.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Adjusts the state of this class when the app is on resume. Only the 'real' mainActivity can be sent
     * as the activity attribute.
     *
     * @param activity The activity calling this method.
     */
    public void resumeActivity(Activity activity) {
        this.onForeGround = true;
    }

    /**
     * Adjusts the state of this class when the app is on pause.
     */
    public void pauseActivity() {
        this.onForeGround = false;
    }

    /**
     * Gets the application context.
     *
     * @return Application context.
     */
    public Context getApplicationContext() {
        return this.applicationContext;
    }

    /**
     * Checks if the application name matches the provided one.
     *
     * @param applicationName  The name of the application.
     * @return True or false.
     */
    public boolean isApplicationName(String applicationName) {
        /*
        Get reference to the RuntimeController.
         */
        RuntimeController runtimeController = RuntimeController.getInstance();

        /*
        Compare application names.
         */
        return runtimeController.getApplicationName().equals(applicationName);
    }

    /**
     * Get's the application name.
     *
     * @return  The application name.
     */
    public String getApplicationName() {
        // The app name comes from the app_name string resource, so it follows the current resource
        // configuration.
        return getInstance().getStringResource(R.string.app_name);
    }

    /**
     * Gets an integer from the resources.
     *
     * @param resourceId   The id of the resource to retrieve.
     * @return  The integer value.
     */
    public int getIntegerResource(int resourceId) {
        // An id that is not in the resources makes the Resources getters throw; the same holds for
        // the boolean and string getters below.
        Resources resources = applicationContext.getResources();

        return resources.getInteger(resourceId);
    }

    /**
     * Gets an boolean from the resources.
     *
     * @param resourceId   The id of the resource to retrieve.
     * @return  The boolean value.
     */
    public boolean getBooleanResource(int resourceId) {
        Resources resources = applicationContext.getResources();

        return resources.getBoolean(resourceId);
    }

    /**
     * Get's a string value from the application resources.
     *
     * @param resourceId  The resource id to retrieve a value for.
     * @return  The value.
     */
    public String getStringResource(int resourceId) {
        Resources resources = applicationContext.getResources();

        return resources.getString(resourceId);
    }

    /**
     * Forces a reload of the main-activity. Informing it of a (push) callback if provided.
     *
     * @param sourceContext Where there application is send
     * @param extras Bundle of extra information (usually provided in an intent by the system)
     * @param pushCallback The push callback.
     */
    @SuppressWarnings("SameParameterValue")
    public void forceMainActivityReload(Context sourceContext, Bundle extras, String pushCallback) {
        // The package must declare a launcher activity; getLaunchIntentForPackage returns null
        // otherwise.
        Intent callbackIntent = getLaunchIntent(sourceContext);
        if (pushCallback != null) {
            callbackIntent.putExtra("callback", pushCallback);
        }

        if (extras != null) {
            // The extras are added after the callback, so a "callback" key inside extras replaces
            // pushCallback.
            callbackIntent.putExtras(extras);
        }

        callbackIntent.addFlags(RuntimeController.ACTIVITY_FLAGS);
        sourceContext.startActivity(callbackIntent);
    }

    /**
     * Returns an intent for the main activity.
     *
     * @param packageContext The package context.
     * @return  The intent for launching the main activity.
     */
    public Intent getLaunchIntent(Context packageContext) {
        PackageManager pm = packageContext.getPackageManager();
        String packageName = packageContext.getApplicationContext().getPackageName();

        return pm.getLaunchIntentForPackage(packageName);
    }

    /**
     * Shows a toast on the main thread, either always or only on the development and test portals.
     *
     * @param message The message to show.
     */
    private void showToast(final String message, final int duration, boolean showOnAllConfigurations) {
        // The configuration name is read fresh on each call. A missing name defaults to "", which
        // matches neither portal constant, so only toasts with showOnAllConfigurations appear.
        String configurationName = applicationContext .getSharedPreferences("CQPreferences",
                Context.MODE_PRIVATE).getString("configurationName", "");

        if (showOnAllConfigurations || configurationName.equals(DEVELOPMENT_PORTAL) || configurationName.equals(TEST_PORTAL)) {
            // This uses debugLog's default NONE option, which asks for no toast, so logging here
            // cannot loop back into showToast.
            debugLog("RuntimeController", "showToast(" + configurationName + "): " + message);
            // Toast must be shown on a thread with a Looper. Posting to the main looper lets every
            // log method request a toast from any thread.
            Handler handler = new Handler(applicationContext.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The application context is used so the toast still shows when no activity is
                    // in front.
                    Toast.makeText(applicationContext, message, duration).show();
                }
            });
        }
    }

    /**
     * Initializes the runtime controller. Applies the application context.
     *
     * @param applicationContext    The application context.
     */
    public void initialize(Context applicationContext) {
        /*
        Set the application context (only once).
         */
        if (this.applicationContext == null) {
            /*
            Get the application context.
             */
            this.applicationContext = applicationContext.getApplicationContext();

            /*
            Instantiate the service controller.
             */
            serviceController = new CQServiceLifecycleController(this.applicationContext, this);

            /*
            Initialize other components.
             */
            RegistrationController.getInstance().initialize();
            // These run only on the first initialize call, after applicationContext and
            // serviceController are set. Later calls with any context change nothing.
            NotificationController.getInstance().initialize();

            /*
            Check the application logging.
             */
            checkLogging();
        }
    }

    /**
     * Specifies whether or not forcelogging should be activated. Attaches it to the internal
     * shared preferences.
     *
     * @param forceLogging Whether or not to force logging.
     */
    public void updateForceLogging(boolean forceLogging) {
        SharedPreferences.Editor editor = this.applicationContext.getSharedPreferences(
                "CQPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean(FORCE_LOGGING, forceLogging);
        // apply() writes to disk in the background but updates the in-memory preferences at once.
        // So the checkLogging call below already reads the new flag.
        editor.apply();

        /*
        Update.
         */
        checkLogging();
    }

    /**
     * Checks the application logging configuration. Enables/ disables log4j based on use of the
     * force logging flag and on the value of the CQ logging flag.
     */
    public synchronized void checkLogging() {
        // This is synchronized so that two callers cannot both see the same old state and both
        // enable or both disable log4j.
        SharedPreferences sharedPreferences = this.applicationContext.getSharedPreferences(
                "CQPreferences", Context.MODE_PRIVATE);

        /*
        Update configuration name (depends on configuration).
         */
        String configurationName = sharedPreferences.getString("configurationName", "");

        /*
        Get common configuration to retrieve the d.o.p. defined logging configuration value.
         */
        CommonConfiguration cqConfiguration = (CommonConfiguration) CommonConfiguration.get(ConfigurationComponent.COMMON);

        /*
        Load it from storage.
         */
        cqConfiguration.load(this.applicationContext);

        /*
        Check if 'forceLogging' is set in sharedPreferences, if that is the case,
        force logging to be enabled.
         */
        boolean enforceLoggingSet = sharedPreferences.getBoolean(FORCE_LOGGING, false);
        // Either flag is enough to enable logging. For example, forceLogging false with the
        // configured logging flag true gives enabled; only both false gives disabled.
        boolean loggingConfigurationSet = cqConfiguration.getLogging();

        /*
        Should logging be enabled?
         */
        boolean shouldBeEnabled = enforceLoggingSet || loggingConfigurationSet;

        /*
        Load current state from the ConfigureLog4J class.
         */
        Boolean isEnabled = ConfigureLog4J.getEnabled();

        /*
        Print debug information and check for the difference.
         */
        debugLog(TAG, String.format("Evaluating if logging should be enabled/ disabled. Should be: %s, currently is: %s",
                shouldBeEnabled, isEnabled));

        // Log4j is switched only when the wanted state differs from the current state, so repeated
        // calls leave a running configuration alone.
        if (shouldBeEnabled && !isEnabled) {
            /*
            Enable the logging.
             */
            debugLog(TAG, "Enabling logging");
            // The log name is the app name and the configuration name joined by a dash. For
            // example, "<app_name>" with "testportal" gives "<app_name>-testportal". With no
            // stored configuration name it ends in a bare dash.
            ConfigureLog4J.enable(String.format("%s-%s", getApplicationName(), configurationName));

            /*
            Check if the state is now enabled.
             */
            if (ConfigureLog4J.getEnabled()) {
                // This line is written only if enabling took effect; nothing is logged when it did
                // not.
                debugLog(TAG, "Enabled logging");
            }
        } else if (!shouldBeEnabled && isEnabled) {
            /*
            Disable the logging.
             */
            debugLog(TAG, "Disabling logging");
            ConfigureLog4J.disable();
            debugLog(TAG, "Disabled logging");

        } else {
            debugLog(TAG, "Logging is already configured correctly. Not enabling/ disabling.");
        }
    }

    /**
     * Starts the service(s) (if they were not already started).
     *
     */
    public void startServices() {
        /*
        Start the services.
         */
        this.serviceController.updateServiceLifecycle();
    }


    @Override
    public void verboseLog(String tag, String message) {
        verboseLog(tag, message, EnumSet.of(LogOptions.NONE));
    }

    @Override
    public void verboseLog(String tag, String message, EnumSet<LogOptions> logOptions) {
        /*
        Log toast.
         */
        handleLogToast(message, logOptions);

        // While log4j is enabled, every message goes to it whatever the options. Android Log is
        // only the fallback, and only with LOG_ALWAYS. With neither, the message is dropped,
        // although a requested toast is still shown.
        if (ConfigureLog4J.getEnabled()) {
            // The output format is tag(threadId): message, for example "RuntimeController(12):
            // text".
            logger.trace("{}({}): {}", tag, Thread.currentThread().getId(), message);
        } else if (logOptions != null && logOptions.contains(LogOptions.LOG_ALWAYS)) {
            android.util.Log.v(tag, message);
        }
    }

    @Override
    public void debugLog(String tag, String message) {
        debugLog(tag, message, EnumSet.of(LogOptions.NONE));
    }

    @Override
    public void debugLog(String tag, String message, EnumSet<LogOptions> logOptions) {
        /*
        Log toast.
         */
        handleLogToast(message, logOptions);

        if (ConfigureLog4J.getEnabled()) {
            logger.debug("{}({}): {}", tag, Thread.currentThread().getId(), message);
        } else if (logOptions != null && logOptions.contains(LogOptions.LOG_ALWAYS)) {
            android.util.Log.d(tag, message);
        }
    }

    /**
     * Shows the message as a toast if the log options ask for one.
     *
     * @param toastMessage The message to display to the user.
     * @param logOptions The logoptions, which contain the specified toast length.
     */
    public void handleLogToast(String toastMessage, EnumSet<LogOptions> logOptions) {
        // TOAST_ALLOW_ALWAYS lifts the portal restriction; without it, toasts appear only on the
        // development and test portals.
        boolean showOnAllConfigurations = logOptions != null && logOptions.contains(LogOptions.TOAST_ALLOW_ALWAYS);

        /*
        Check the show toast options.
         */
        if (logOptions != null && logOptions.contains(LogOptions.TOAST_SHOW_LONG)) {
            // When both lengths are requested, the long toast wins and only one toast is shown.
            showToast(toastMessage, Toast.LENGTH_LONG, showOnAllConfigurations);
        }
        else if (logOptions != null && logOptions.contains(LogOptions.TOAST_SHOW_SHORT)) {
            showToast(toastMessage, Toast.LENGTH_SHORT, showOnAllConfigurations);
        }
    }

    /**
     * Shorthand for starting an activity (most important one for opening the application when receiving a push).
     *
     * @param context         The current application context.
     * @param hideApplication Whether to hide the application or not.
     */
    public void startActivity(Context context, boolean hideApplication) {
        // The screen is turned on by default when the device is locked.
        startActivity(context, hideApplication, true);
    }

    /**
     * Shorthand for starting an activity (most important one for opening the application when receiving a push).
     *
     * @param context              The current application context.
     * @param hideApplication      Whether to hide the application or not.
     * @param turnOnScreenIfLocked (When hideApplication is false) Whether the screen (device) of the device should be
     *                             turned on.
     */
    public void startActivity(Context context, boolean hideApplication, boolean turnOnScreenIfLocked) {
        // A hidden start returns before the screen check, so it never wakes the device.
        if (hideApplication) {
            /*
            Do not open the application.
             */
            return;
        } else {
            /*
            Check if the device is locked.
             */
            if (turnOnScreenIfLocked && isDeviceLocked()) {
                /*
                Turn on screen.
                 */
                turnOnScreen();
            }

            String packageName = context.getPackageName();

            /*
            Start the activity using the package name.
             */
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

            // The same SINGLE_TOP rule as forceMainActivityReload applies, so a main activity
            // already in front is reused.
            intent.addFlags(RuntimeController.ACTIVITY_FLAGS);

            context.startActivity(intent);
        }
    }

    /**
     * Power button.
     */
    public void turnOnScreen() {
        /*
        Create a screen wake lock for full wake. Screen should be turned back off again.
         */
        createScreenWakeLock(true);

        /*
        Make sure the screen turns off.
         */
        releaseScreenWakelock();
    }

    /**
     * Creates a wakelock for the screen.
     *
     * @param keepScreenOn Whether or not to keep the screen on.
     */
    public void createScreenWakeLock(boolean keepScreenOn) {
        /*
        Flags.
         */
        int flags = keepScreenOn
                ? (PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE)
                : (PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
        /*
        Check if a wake lock needs to be created.
         */
        if (this.wakeLock == null || !this.wakeLock.isHeld() ||
                this.wakeLock.isHeld() && !isScreenOn()) {
            /*
            Release current lock (if one exists).
             */
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                /*
                Release it.
             */
                releaseScreenWakelock();
            }

            /*
            Create.
             */
            if (this.wakeLock == null) {
                // The wake lock is created once and then reused, so its flags are fixed by the
                // first createScreenWakeLock call. A later call with a different keepScreenOn
                // still acquires the lock with the first call's flags. A new lock is acquired only
                // when none is held, or when one is held but the screen is off; in the second case
                // it is released first, so acquire and release stay paired.
                PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
                // PushLock is the tag the system shows for this lock. With ACQUIRE_CAUSES_WAKEUP,
                // acquiring turns the screen on. With ON_AFTER_RELEASE, the screen stays on for a
                // while after release, which is what lets turnOnScreen acquire and release
                // immediately.
                this.wakeLock = powerManager.newWakeLock(flags, PushLock);
            }

            /*
            Acquire.
             */
            this.wakeLock.acquire();

            /*
            Log.
             */
            debugLog(TAG, "Acquired screen wake lock");
        }
    }

    /**
     * Releases the wake lock.
     */
    public void releaseScreenWakelock() {
        /*
        Release the wake lock (used by when needing to let the screen flash).
         */
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            /*
            Release.
             */
            this.wakeLock.release();

            /*
            Log.
             */
            debugLog(TAG, "Released screen wake lock");
        } else {
            /*
            Log no lock released.
             */
            debugLog(TAG, "Can't release screen wake lock because it's not held");
        }
    }

    /**
     * Log at the info level.
     *
     * @param message The message to log.
     */
    @Override
    public void infoLog(String tag, String message) {
        infoLog(tag, message, EnumSet.of(LogOptions.NONE));
    }

    @Override
    public void infoLog(String tag, String message, EnumSet<LogOptions> logOptions) {
        /*
        Log toast.
         */
        handleLogToast(message, logOptions);

        if (ConfigureLog4J.getEnabled()) {
            logger.info("{}({}): {}", tag, Thread.currentThread().getId(), message);
        } else if (logOptions != null && logOptions.contains(LogOptions.LOG_ALWAYS)) {
            android.util.Log.i(tag, message);
        }
    }

    /**
     * @param logOptions The logoptions, which contain the specified toast length.
     */
    @Override
    public void errorLog(String tag, String message, EnumSet<LogOptions> logOptions) {
        // No throwable is passed, so only the message is logged; the caller's options decide on
        // the toast and LOG_ALWAYS.
        errorLog(tag, message, null, logOptions);
    }


    /**
     * Logs a message at the ERROR level.
     *
     * @param toastMessage The message to log.
     */
    @Override
    public void errorLog(String tag, String toastMessage) {
        // An error logged without options shows a long toast, but only on the development and test
        // portals.
        errorLog(tag, toastMessage, null, EnumSet.of(LogOptions.TOAST_SHOW_LONG));
    }

    /**
     * Logs a message at the ERROR level, also logs the stacktrace for the provided throwable, if not null.
     *
     * @param tag The tag.
     * @param toastMessage The message to log.
     * @param throwable The throwable containing the stack trace (will be added to the log). Can be null.
     */
    @Override
    public void errorLog(String tag, String toastMessage, Throwable throwable) {
        // Same default as above: a long toast on the development and test portals, and the
        // throwable is kept.
        errorLog(tag, toastMessage, throwable, EnumSet.of(LogOptions.TOAST_SHOW_LONG));
    }

    /**
     * Logs a message at the ERROR level, also logs the stacktrace for the provided throwable, if not null.
     *
     * @param tag The tag.
     * @param toastMessage The message to log.
     * @param throwable The throwable containing the stack trace (will be added to the log). Can be null.
     */
    @Override
    public void errorLog(String tag, String toastMessage, Throwable throwable, EnumSet<LogOptions> logOptions) {
        // With a throwable the message gains a suffix, for example "Upload failed" becomes "Upload
        // failed. Exception: timeout". A throwable without a message gives "Exception: null".
        String messageWithException = toastMessage;

        /*
        If a throwable exists.
         */
        if (throwable != null) {
            /*
            Add the message to the toast.
             */
            messageWithException += String.format(". Exception: %s", throwable.getMessage());
        }

        /*
        Log toast.
         */
        handleLogToast(messageWithException, logOptions);

        if (ConfigureLog4J.getEnabled()) {
            if (throwable != null) {
                // The stack trace is appended as text so that it lands in the same log4j entry.
                logger.error(
                        "{}({}): {}, {}", tag, Thread.currentThread().getId(), messageWithException, Log.getStackTraceString(throwable));
            } else {
                // Without a throwable a trailing period is added, for example "tag(12): Upload
                // failed.".
                logger.error("{}({}): {}.", tag, Thread.currentThread().getId(), toastMessage);
            }
            
        } else if (logOptions != null && logOptions.contains(LogOptions.LOG_ALWAYS)) {
            // The fallback passes the message without the exception suffix; Log.e prints the
            // throwable's own message and stack trace.
            android.util.Log.e(tag, toastMessage, throwable);
        }
    }

    /**
     * Logs a message at the WARN level.
     */
    @Override
    public void warningLog(String tag, String message) {
        warningLog(tag, message, EnumSet.of(LogOptions.NONE));
    }

    @Override
    public void warningLog(String tag, String message, EnumSet<LogOptions> logOptions) {
        /*
        Log toast.
         */
        handleLogToast(message, logOptions);

        if (ConfigureLog4J.getEnabled()) {
            logger.warn("{}({}): {}", tag, Thread.currentThread().getId(), message);
        } else if (logOptions != null && logOptions.contains(LogOptions.LOG_ALWAYS)) {
            android.util.Log.w(tag, message);
        }
    }

    /**
     * Prefix a specific name i.e. "locationservice_active" so that it becomes applicable
     * to the mobile application.
     * (i.e. "et.cqnl.cqnetmobile.locationservice_active")
     *
     * @param intentToPrefix The non-prefixed intent name, i.e. "locationservice_active".
     * @return The non-prefixed intent name, prefixed with the application package name, i.e.
     * "et.cqnl.cqnetmobile.locationservice_active".
     */
    public String prefixIntentName(String intentToPrefix) {
        // The prefix is a fixed literal, so the result does not follow the running package name.
        // For example, "locationservice_active" gives
        // "et.cqnl.cqnetmobile.locationservice_active".
        return String.format("%s.%s", "et.cqnl.cqnetmobile", intentToPrefix);
    }

    /**
     * Gets the network operator name.
     *
     * @return The network operator name.
     */
    public String getNetworkOperatorName() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.applicationContext.getSystemService(
                    Context.TELEPHONY_SERVICE);

            // Any exception while reading is logged, and the method returns null instead;
            // logBasicInformation then logs the text "null".
            return telephonyManager.getNetworkOperatorName();
        } catch (Exception ex) {
            /*
            Log.
             */
            errorLog(TAG, "Could not retrieve network operator name.", ex);
        }

        /*
        Return null.
         */
        return null;
    }

    /**
     * Gets the SIM card operator name.
     *
     * @return The SIM card operator name.
     */
    public String getSimOperatorName() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.applicationContext.getSystemService(
                    Context.TELEPHONY_SERVICE);

            return telephonyManager.getSimOperatorName();
        } catch (Exception ex) {
            /*
            Log.
             */
            errorLog(TAG, "Could not retrieve SIM operator name.", ex);
        }

        /*
        Return null.
         */
        return null;
    }

    /**
     * Gets the country of the SIM card.
     *
     * @return The country of the SIM card as a 2-character ISO 3166-1 alpha-2 string.
     */
    public String getSimCountryIso() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.applicationContext.getSystemService(
                    Context.TELEPHONY_SERVICE);

            return telephonyManager.getSimCountryIso();
        } catch (Exception ex) {
            /*
            Log.
             */
            errorLog(TAG, "Could not retrieve SIM country ISO.", ex);
        }

        /*
        Return null.
         */
        return null;
    }

    /**
     * Log basic android/ physical device information as soon as possible.
     */
    public void logBasicInformation() {
        // Each section below has its own try, so a failure in one section does not skip the later
        // ones. This outer catch takes whatever escapes the sections, such as building the
        // formatter.
        try {
            debugLog(TAG, "Logging basic information");

            /**
             * Create a formatter for the period.
             */
            PeriodFormatter periodFormatter = new PeriodFormatterBuilder().appendDays().appendSuffix(" days, ")
                    .appendHours().appendSuffix(" hours, ").appendMinutes()
                    .appendSuffix(" minutes, ").appendSeconds().appendSuffix(" seconds ").toFormatter();

            /**
             * Application info.
             */
            try {
                debugLog(TAG, String.format("Application name: %s", getApplicationName()));
                debugLog(TAG, String.format("Application native version: %s", getApplicationVersion()));
            } catch (Exception ex) {
                /**
                 * Log that an error occurred.
                 */
                errorLog(TAG, "An error occurred while logging application information", ex);
            }

            /**
             * General boot/ uptime information.
             */
            try {
                final Duration upTime = new Duration(SystemClock.elapsedRealtime());
                // The boot time is the wall clock minus the time since boot. For example, a clock
                // of 1,000,000,000 ms with 3,600,000 ms uptime gives a boot time of 996,400,000
                // ms. elapsedRealtime is read separately for each value, so the logged numbers can
                // differ by a few milliseconds.
                final DateTime bootDate = new DateTime(System.currentTimeMillis() - SystemClock.elapsedRealtime());

                /**
                 * Log basic boot information.
                 */
                debugLog(TAG, String.format("Time since boot (ms): %s", SystemClock.elapsedRealtime()));
                // Duration.toPeriod fills only hours and smaller fields, so days stay zero and are
                // not printed. For example, 90,061,000 ms prints "25 hours, 1 minutes, 1 seconds
                // ".
                debugLog(TAG, String.format("Time since boot: %s", periodFormatter.print(upTime.toPeriod())));
                debugLog(TAG, String.format("Boot date/time: %s", bootDate));
            } catch (Exception ex) {
                /**
                 * Log that an error occurred.
                 */
                errorLog(TAG, "An error occurred while logging boot information", ex);
            }

            /**
             * System memory information.
             */
            try {
                /**
                 *  Log basic memory information.
                 */
                debugLog(TAG, String.format("Used app memory size: %s mb", getUsedMemorySizeByApp() / (1024 * 1024)));

                // Byte counts below are cut to whole megabytes by integer division. For example,
                // 3,221,225,472 bytes gives 3072.
                ActivityManager.MemoryInfo memoryInfo = getMemoryInfo();

                debugLog(TAG, String.format("OS Used memory size: %s mb", memoryInfo.availMem / (1024 * 1024)));
                debugLog(TAG, String.format("OS Total memory size: %s mb", memoryInfo.totalMem / (1024 * 1024)));
            } catch (Exception ex) {
                /**
                 * Log that an error occurred.
                 */
                errorLog(TAG, "An error occurred while logging memory information", ex);
            }

            /**
             * Disk space information.
             */
            try {
                /**
                 *  Log basic disk space information.
                 */
                debugLog(TAG, String.format("Available diskspace (ExternalStorage): %s mb",
                        getAvailableDiskSpace(Environment.getExternalStorageDirectory())));
                // getAvailableDiskSpace already returns megabytes, so no further division is done
                // here.
                debugLog(TAG, String.format("Available diskspace (Root): %s mb",
                        getAvailableDiskSpace(Environment.getRootDirectory())));
                debugLog(TAG, String.format("Available diskspace (Data): %s mb",
                        getAvailableDiskSpace(Environment.getDataDirectory())));
            } catch (Exception ex) {
                /**
                 * Log that an error occurred.
                 */
                errorLog(TAG, "An error occurred while logging disk space information", ex);
            }

            /**
             * Android information.
             */
            try {
                /**
                 *  Log basic android information.
                 */
                debugLog(TAG, String.format("Device uuid: %s", getDeviceUUID()));
                debugLog(TAG, String.format("android.os.Build.VERSION.CODENAME: %s", Build.VERSION.CODENAME));
                debugLog(TAG, String.format("android.os.Build.VERSION.INCREMENTAL: %s", Build.VERSION.INCREMENTAL));
                debugLog(TAG, String.format("android.os.Build.VERSION.RELEASE: %s", Build.VERSION.RELEASE));
                debugLog(TAG, String.format("android.os.Build.VERSION.SDK_INT: %s", Build.VERSION.SDK_INT));
                debugLog(TAG, String.format("android.os.Build.MODEL: %s", Build.MODEL));
                debugLog(TAG, String.format("android.os.Build.BRAND: %s", Build.BRAND));
                debugLog(TAG, String.format("android.os.Build.DEVICE: %s", Build.DEVICE));
                debugLog(TAG, String.format("android.os.Build.DISPLAY: %s", Build.DISPLAY));
                debugLog(TAG, String.format("android.os.Build.MANUFACTURER: %s", Build.MANUFACTURER));
                debugLog(TAG, String.format("android.os.Build.SERIAL: %s", Build.SERIAL));
                debugLog(TAG, String.format("android.os.Build.USER: %s", Build.USER));
                debugLog(TAG, String.format("android.os.Build.BOARD: %s", Build.BOARD));
                debugLog(TAG, String.format("android.os.Build.BOOTLOADER: %s", Build.BOOTLOADER));
                debugLog(TAG, String.format("android.os.Build.FINGERPRINT: %s", Build.FINGERPRINT));
                debugLog(TAG, String.format("android.os.Build.HARDWARE: %s", Build.HARDWARE));
                debugLog(TAG, String.format("android.os.Build.HOST: %s", Build.HOST));
                debugLog(TAG, String.format("android.os.Build.ID: %s", Build.ID));
                debugLog(TAG, String.format("android.os.Build.PRODUCT: %s", Build.PRODUCT));
                debugLog(TAG, String.format("android.os.Build.TAGS: %s", Build.TAGS));
            } catch (Exception ex) {
                /**
                 * Log that an error occurred.
                 */
                errorLog(TAG, "An error occurred while logging android information", ex);
            }

            /**
             * Sim information.
             */
            try {
                /**
                 *  Log basic sim information.
                 */
                debugLog(TAG, String.format("Network operator name: %s", getNetworkOperatorName()));
                debugLog(TAG, String.format("Sim country iso: %s", getSimCountryIso()));
                debugLog(TAG, String.format("Sim operator name: %s", getSimOperatorName()));
            } catch (Exception ex) {
                /**
                 * Log that an error occurred.
                 */
                errorLog(TAG, "An error occurred while logging sim information", ex);
            }

            /**
             * Network info.
             */
            try {
                /**
                 * Get network connection information.
                 */
                NetworkInfo networkInfo = getNetworkInfo();

                /**
                 *  Log basic network connection information.
                 */
                debugLog(TAG, String.format("NetworkInfo.isAvailable: %s", networkInfo.isAvailable()));
                debugLog(TAG, String.format("NetworkInfo.isConnected: %s", networkInfo.isConnected()));
                debugLog(TAG, String.format("NetworkInfo.isConnectedOrConnecting: %s", networkInfo.isConnectedOrConnecting()));
                debugLog(TAG, String.format("NetworkInfo.isFailover: %s", networkInfo.isFailover()));
                debugLog(TAG, String.format("NetworkInfo.isRoaming: %s", networkInfo.isRoaming()));
                debugLog(TAG, String.format("NetworkInfo.getTypeName: %s", networkInfo.getTypeName()));
                debugLog(TAG, String.format("NetworkInfo.getSubtypeName: %s", networkInfo.getSubtypeName()));
                debugLog(TAG, String.format("NetworkInfo.getExtraInfo: %s", networkInfo.getExtraInfo()));
                debugLog(TAG, String.format("NetworkInfo.getReason: %s", networkInfo.getReason()));
            } catch (Exception ex) {
                /**
                 * Log that an error occurred.
                 */
                errorLog(TAG, "An error occurred while logging network information", ex);
            }

            /**
             * Network interfaces/ adapters.
             */
            try {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

                while (networkInterfaces.hasMoreElements()) {
                    /**
                     * Get the network interface.
                     */
                    NetworkInterface networkInterface = networkInterfaces.nextElement();

                    /**
                     * Log the name.
                     */
                    debugLog(TAG, String.format("Network interface: %s", networkInterface.getDisplayName()));

                    /**
                     * Iterate through the addresses associated with the network adapter.
                     */
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

                    while (inetAddresses.hasMoreElements()) {
                        /**
                         * Get the network address.
                         */
                        InetAddress inetAddress = inetAddresses.nextElement();

                        /**
                         * Log the name.
                         */
                        debugLog(TAG, String.format("- InetAddress: %s", inetAddress.toString()));
                    }
                }
            } catch (Exception ex) {
                /**
                 * Log that an error occurred.
                 */
                errorLog(TAG, "An error occurred while logging network interface information", ex);
            }

            /**
             * Audio information.
             */
            try {
                /**
                 *  Log stream volume information.
                 */
                debugLog(TAG, String.format("Stream volume percentage(STREAM_ALARM): %s%%",
                        SoundManager.getStreamVolumePercentage(android.media.AudioManager.STREAM_ALARM)));
                debugLog(TAG, String.format("Stream volume percentage(STREAM_DTMF): %s%%",
                        SoundManager.getStreamVolumePercentage(android.media.AudioManager.STREAM_DTMF)));
                debugLog(TAG, String.format("Stream volume percentage(STREAM_MUSIC): %s%%",
                        SoundManager.getStreamVolumePercentage(android.media.AudioManager.STREAM_MUSIC)));
                debugLog(TAG, String.format("Stream volume percentage(STREAM_NOTIFICATION): %s%%",
                        SoundManager.getStreamVolumePercentage(android.media.AudioManager.STREAM_NOTIFICATION)));
                debugLog(TAG, String.format("Stream volume percentage(STREAM_RING): %s%%",
                        SoundManager.getStreamVolumePercentage(android.media.AudioManager.STREAM_RING)));
                debugLog(TAG, String.format("Stream volume percentage(STREAM_SYSTEM): %s%%",
                        SoundManager.getStreamVolumePercentage(android.media.AudioManager.STREAM_SYSTEM)));
                debugLog(TAG, String.format("Stream volume percentage(STREAM_VOICE_CALL): %s%%",
                        SoundManager.getStreamVolumePercentage(android.media.AudioManager.STREAM_VOICE_CALL)));
            } catch (Exception ex) {
                /**
                 * Log that an error occurred.
                 */
                errorLog(TAG, "An error occurred while logging audio stream information", ex);
            }

            /**
             * Cookie store.
             */
            try {
                /**
                 *  Log the cookie store contents.
                 */
                debugLog(TAG, String.format("HttpRunnable.getCookieStore: %s", HttpRunnable.getCookieStore().toString()));
            } catch (Exception ex) {
                /**
                 * Log that an error occurred.
                 */
                errorLog(TAG, "An error occurred while logging cookie store information", ex);
            }

            /**
             * Configurations.
             */
            try {
                /**
                 * Iterate through the configurations.
                 */
                Iterator<Configuration> it = Configuration.getConfigurations().iterator();

                while (it.hasNext()) {
                    /**
                     * Get the configuration.
                     */
                    Configuration configuration = it.next();

                    /**
                     *  Log the basic contents.
                     */
                    debugLog(TAG, String.format("Configuration: %s", configuration.getJSONObject()));
                }
            } catch (Exception ex) {
                /**
                 * Log that an error occurred.
                 */
                errorLog(TAG, "An error occurred while logging configurations", ex);
            }
        } catch (Exception ex) {
            /**
             * Log that an error occurred.
             */
            errorLog(TAG, "An error occurred while logging basic information", ex);
        }
    }

    /**
     * Gets the version name of the application package.
     */
    public String getApplicationVersion() {
        /*
        Try-catch.
         */
        try {
            /*
            Get package manager.
             */
            PackageManager packageManager = this.applicationContext.getPackageManager();

            /*
            Get the package info.
             */
            PackageInfo packageInfo = packageManager.getPackageInfo(this.applicationContext.getPackageName(), 0);

            /*
            Return the version name.
             */
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the error is logged and null is returned.
            errorLog(TAG, "Package name not found", e);
        }

        /**
         * Return null.
         */
        return null;
    }

    /**
     * Shares a file through an app chooser.
     * @param subject   The file selection subject.
     * @param emailTo   The recipient
     * @param title      The title to use.
     * @param content  The description to use.
     * @param fileAttachment The attachment (should exist, this is not checked).
     */
    public void sendFile(String subject, String emailTo, String title, String content, File fileAttachment) {
        /*
        Check the attachment.
         */
        if (fileAttachment == null) {
            // Only null is rejected; whether the file exists is not checked.
            throw new IllegalArgumentException("attachment is required");
        }

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        /*
        Setup the mail intent.
         */
        emailIntent.setType("application/octet-stream");

        if (emailTo != null) {
            // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in one.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        }
        if (title != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        if (content != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        }

        // The attachment is passed as a file Uri built from its path.
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileAttachment));

        /*
        Send.
         */
        Intent shareIntent = Intent.createChooser(emailIntent, subject);
        // NEW_TASK is needed because the chooser is started from the application context, not from
        // an activity.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(shareIntent);
    }

    /**
     * Returns the path to the standard cq mobile folder on External Storage.
     *
     * @return The path to the standard cq mobile folder on External Storage.
     */
    public String getExternalStorageDirectory() {
        // The path is the external storage root followed by "CQMobile". The folder is not created
        // here.
        return Environment.getExternalStorageDirectory() + File.separator + "CQMobile";
    }

    /**
     * Gets the directory to temporary store the content in.
     * @return  String
     */
    public String getTemporaryStorageDirectory() {
        // The path is the CQMobile folder followed by "Temp"; it is also not created here.
        return getExternalStorageDirectory() + File.separator + "Temp";
    }

    /**
     * Gets the device uuid (unique settings.secure android id).
     * @return  The device uuid (unique settings.secure android id).
     */
    private String getDeviceUUID() {
        // ANDROID_ID comes from secure settings and is used only for the basic information log.
        return Settings.Secure.getString(this.applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Gets the used memory size for this app.
     * @return  The used memory size for this app.
     */
    private long getUsedMemorySizeByApp() {
        // -1 marks that the size could not be read. The caller divides it to MB, where it shows as
        // 0.
        long realSize = -1L;

        try {
            Runtime runtime = Runtime.getRuntime();

            long freeSize = runtime.freeMemory();
            long totalSize = runtime.totalMemory();

            // This is Java heap only: the heap currently reserved minus its free part. For
            // example, 64 MB total with 24 MB free gives 40 MB. The value stays -1 if the runtime
            // query throws.
            realSize = totalSize - freeSize;
        } catch (Exception ex) {
            /*
            Log.
             */
            errorLog(TAG, "An error occurred while getting the used memory size for this app", ex);
        }

        /*
        Return
         */
        return realSize;
    }

    /**
     * Gets information about the memory state of the device.
     * @return  Information about the memory state of the device.
     */
    private ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) this.applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        // The MemoryInfo object is filled in place by this call.
        activityManager.getMemoryInfo(memoryInfo);

        /**
         * Return.
         */
        return memoryInfo;
    }

    /**
     * Get's the current (active) network connection information.
     * @return  The current (active) network connection information.
     */
    private NetworkInfo getNetworkInfo() {
        /*
        Get network info.
         */
        ConnectivityManager connectivityManager = (ConnectivityManager) this.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active. In logBasicInformation the
        // first call on it then throws, the section's catch logs the error, and the rest of the
        // network lines are skipped.
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Gets the available diskspace in megabytes for the provided path.
     * @param path  The destination path.
     * @return  The available diskspace in megabytes.
     */
    private long getAvailableDiskSpace(File path) {
        // StatFs needs an existing path. The result is available blocks times block size, in whole
        // MB. For example, 4096-byte blocks × 262,144 available blocks = 1,073,741,824 bytes,
        // which gives 1024. The long getters keep large volumes from overflowing an int.
        StatFs statFs = new StatFs(path.getPath());

        /*
        Return.
         */
        return (statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong()) / (1024 * 1024);
    }
}
