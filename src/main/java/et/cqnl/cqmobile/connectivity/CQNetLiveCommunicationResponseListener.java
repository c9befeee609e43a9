/*
 * Callback that receives a parsed server reply, or null when every attempt failed.
 */
package et.cqnl.cqmobile.connectivity;

import org.json.JSONObject;

public interface CQNetLiveCommunicationResponseListener {
	void handleResponse(JSONObject response);
}
