/*
 * Callback that receives the JSON response to a location server request.
 */
package et.cqnl.cqmobile.location;

import org.json.JSONObject;

public interface ILocationSettingsListener {
    void handleJsonResponse(JSONObject response);
}
