/*
 * Turns received bytes into messages and outgoing string data into bytes.
 */
package et.cqnl.mobile.connectivity;

import java.util.Vector;

public interface DataInterpreter {
	
	Vector createMessages(byte[] data, int length);
	
	byte[] transform(String serverProtocolVersion, String deviceId, String data);
	
}
