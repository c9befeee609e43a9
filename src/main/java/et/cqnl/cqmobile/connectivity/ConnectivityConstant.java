/*
 * Key names used in the JSON messages sent to the server. CQNetLiveCommunication puts cmd and data
 * at the top level, and the request type, UUID and application name inside data.
 */
package et.cqnl.cqmobile.connectivity;

public class ConnectivityConstant {

	public static String KEY_STARTUP_MESSAGE_ID = "StartUpMessageId";
	public static String KEY_REQUEST_TYPE = "RequestType";
	public static String KEY_UUID = "UUID";
	public static String KEY_DEVICE_TOKEN = "DeviceToken";
	public static String KEY_CMD = "cmd";
	public static String KEY_DATA = "data";
	public static String KEY_MESSAGE_ID = "MessageId";
	public static String KEY_APPLICATION_NAME = "ApplicationName";
	public static String KEY_PLATFORM = "Platform";

	/**
	 * Same string as REQUEST_TYPE in RegistrationController.
	 */
	public static String REQUEST_TYPE_COMMON = "Common";
}
