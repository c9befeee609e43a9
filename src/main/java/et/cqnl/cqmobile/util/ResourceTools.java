package et.cqnl.cqmobile.util;

import android.net.Uri;

/**
 * Class for handling the Android resources.
 *
 */
public class ResourceTools {

    /**
     * Get an android resource URI for a resource ID.
     *
     * @param resource Resource ID.
     * @return URI of CQClient resource for providing to third party apps.
     */
    public static Uri getUri(int resource) {
        // The resource ID is written as a decimal number after the package name, so the URI points
        // to the resource by ID.
        return Uri.parse(String.format("android.resource://%s/%s"
                , RuntimeController.getInstance().getApplicationContext().getPackageName()
                , resource));
    }

}
