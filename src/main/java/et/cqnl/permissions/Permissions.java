/*
 * Asks at runtime for the permissions the app still lacks: location for every app, plus SMS
 * sending for the alert app. checkRequiredPermissions gathers the missing permissions, and
 * requestRequiredPermissions either requests them directly or first shows a rationale dialog whose
 * OK button triggers the request. A single static dialog is kept across calls, and a
 * shared-preferences flag records that the rationale has been shown. The system delivers the
 * answer through the activity's permission-result callback with request code
 * MY_PERMISSION_REQUEST.
 */
package et.cqnl.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import et.cqnl.cqmobile.R;
import et.cqnl.cqmobile.util.RuntimeController;

import java.util.ArrayList;
import java.util.List;

public final class Permissions {

    public static final String HAS_PRESENTED_PERMISSIONS_RATIONALE = "hasPresentedPermissionsRationale";
    /**
     * Static, so it outlives the activity it was built on; it is rebuilt whenever the calling
     * activity differs from its owner.
     */
    private static AlertDialog rationale;
    public static final int MY_PERMISSION_REQUEST = 0;

    public static void checkRequiredPermissions(final Activity activity) {
        final RuntimeController runtimeController = RuntimeController.getInstance();
        final Context context = runtimeController.getApplicationContext();
        final List<String> requiredPermissions = new ArrayList<>();
        final boolean isCQAlert = runtimeController.isApplicationName("CQ-Alert");

        // SMS permission is requested only when the application name matches the alert app.
        if (isCQAlert && ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.SEND_SMS);
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        requestRequiredPermissions(activity, requiredPermissions);
    }

    private static void requestRequiredPermissions(final Activity activity, final List<String> requiredPermissions) {
        // When nothing is missing, neither a dialog nor a request is made.
        if (requiredPermissions.isEmpty()) {
            return;
        }

        // If there is currently a visible dialog on this activity, don't spawn another one. One
        // left on an activity that was destroyed, e.g. by a rotation, doesn't count.
        if (rationale != null && rationale.isShowing() && rationale.getOwnerActivity() == activity) {
            return;
        }

        // Show the own rationale before requesting SMS permission if Android asks for it or it was never shown.
        if (requiredPermissions.contains(Manifest.permission.SEND_SMS)
                && (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.SEND_SMS)
                    || !havePresentedRationale(activity))) {

            // The request waits for the user's OK, so the system prompt doesn't appear over the
            // rationale.
            final DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    showPermissionMessages(activity, requiredPermissions);
                }
            };
            showRationaleDialog(activity, okButtonListener);
        }
        else {
            // Example: when only location is missing, or when SMS is missing but the rationale was
            // already shown once and Android doesn't ask for it, the code goes straight to the
            // system request.
            showPermissionMessages(activity, requiredPermissions);
        }
    }

    private static boolean havePresentedRationale(final Activity activity) {
        // Uses the same preference file and key as storeHasPresentedRationale; the default of
        // false means a fresh install shows the rationale.
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("CQPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(Permissions.HAS_PRESENTED_PERMISSIONS_RATIONALE, false);
    }

    private static void storeHasPresentedRationale(final Activity activity) {
        final String preferenceStoreName = "CQPreferences";
        final SharedPreferences sharedPreferences = activity.getSharedPreferences(preferenceStoreName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(Permissions.HAS_PRESENTED_PERMISSIONS_RATIONALE, true);
        editor.apply();
    }

    private static void showRationaleDialog(final Activity activity, final DialogInterface.OnClickListener okButtonListener) {
        // Built once per activity and then reused by later calls on that activity.
        if (rationale == null || rationale.getOwnerActivity() != activity) {
            // The dialog can't be cancelled, so its only way out is the OK button, which continues
            // to the request.
            rationale = new AlertDialog.Builder(activity)
                    .setMessage(R.string.permissions_rationale)
                    .setPositiveButton(R.string.permissions_rationale_confirmation, okButtonListener)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.permissions_rationale_title)
                    .setCancelable(false)
                    .create();
            rationale.setOwnerActivity(activity);
        }

        if (!rationale.isShowing()) {
            rationale.show();
            // The flag is stored as soon as the dialog is shown, not when OK is pressed.
            storeHasPresentedRationale(activity);
        }
    }

    private static void showPermissionMessages(final Activity activity, final List<String> requiredPermissions) {
        // All missing permissions go into one request, so the user answers the system prompts in a
        // single sequence.
        ActivityCompat.requestPermissions(activity, requiredPermissions.toArray(new String[requiredPermissions.size()]), Permissions.MY_PERMISSION_REQUEST);
    }
}
