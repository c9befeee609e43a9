/*
 * Checks how a parsed message is routed. A server's answer (A.OKResponse) makes process return
 * null and reaches the registered Portal engine as preAlarmConfirmed. A server task (D) is
 * answered with its own OKResponse message. A dynamic proxy stands in for the engine and records
 * the name of each method called on it.
 */
package et.cqnl.mobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import et.cqnl.mobile.alarm.engines.AlarmingEngineFactory;
import et.cqnl.mobile.alarm.engines.IAlarming;
import et.cqnl.mobile.alarm.engines.IAlarmingResult;
import et.cqnl.mobile.connectivity.MessageData;
import et.cqnl.mobile.messagehandling.Direction;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonalAlarmingMessageDataTest {

    /**
     * Parses the text with an empty device id and returns what process gives, which is null when
     * there is nothing to send back.
     */
    private static MessageData process(String text) {
        return new PersonalAlarmingMessageData("", text.getBytes()).process(new HttpDataInterpreter());
    }

    @Test
    public void serverAnswersGoToTheServerHandlerAndTasksToTheDeviceHandler() {
        final List<String> engineCalls = new ArrayList<>();
        // The proxy implements both IAlarming and IAlarmingResult, so a cast to either succeeds,
        // and each call adds the invoked method's name to engineCalls.
        AlarmingEngineFactory.add(IAlarming.AlarmingType.Portal, (IAlarming) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAlarming.class, IAlarmingResult.class}, (proxy, method, args) -> engineCalls.add(method.getName())));

        // The direction of a parsed message is compared with a new Direction(0): only value
        // equality sends the server's answer to the server handler, and on to the engine.
        assertNull(process("1|A.OKResponse|id-1|1|a=alarm-1|"));
        assertEquals(List.of("preAlarmConfirmed"), engineCalls);
        assertEquals("2|D.OKResponse|task-1|0|", new String(process("2|D|task-1|0|").data()));
        // fromString must give a value equal to a newly built Direction for the same constant,
        // because the routing above relies on that equality.
        assertEquals(new Direction(Direction.TODEVICE), Direction.fromString("todevice"));
    }
}
