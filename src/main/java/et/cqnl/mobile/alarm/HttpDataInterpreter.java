/*
 * Sends message text as bytes unchanged and wraps received bytes as one message.
 */
package et.cqnl.mobile.alarm;

import et.cqnl.mobile.connectivity.DataInterpreter;

import java.util.Vector;

public final class HttpDataInterpreter implements DataInterpreter {

    @Override
    public byte[] transform(String serverProtocolVersion, String deviceId, String data) {
        return data.getBytes();
    }

    @Override
    public Vector createMessages(byte[] bytes, int packetLen) {
        Vector result = new Vector();
        result.add(new PersonalAlarmingMessageData("", bytes));
        return result;
    }

}
