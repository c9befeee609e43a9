/*
 * Runs PlatformAlarmingStateEngine over a real HTTP session to the AlarmServer. A proxied
 * AlarmingResultListener queues the name of each callback it gets. A preAlarm followed by alarm
 * must give alarmDelivered, and resetAlarm must give resetAlarmDelivered. Switching the server's
 * alarmAnswer then gives the rejected and not-delivered outcomes. Last, a failed result coming
 * from the session's thread must wait while the test holds the engine's monitor.
 */
package et.cqnl.mobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import et.cqnl.mobile.alarm.engines.AlarmingEngineFactory;
import et.cqnl.mobile.alarm.engines.IAlarming;
import et.cqnl.mobile.alarm.engines.PlatformAlarmingStateEngine;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.connectivity.MessageBroker;
import et.cqnl.mobile.connectivity.Session;
import et.cqnl.mobile.connectivity.http.URLHostAddress;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The platform engine's outcome for each answer the server gives to an alarm. */
@RunWith(RobolectricTestRunner.class)
public class PlatformEngineTest {

    @Test
    public void eachAnswerToTheAlarmGivesItsOutcome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Configuration configuration = Configuration.get(ConfigurationComponent.ALARM);
        configuration.load(app);
        // A short send timeout and a single retry keep the unanswered cases well within the
        // 30-second polls below.
        configuration.setValue(app, "sendMsgTimeout", 500);
        configuration.setValue(app, "maxNrSendMsgRetries", 1);
        AlarmServer server = new AlarmServer();
        BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
        AlarmingResultListener listener = (AlarmingResultListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AlarmingResultListener.class}, (proxy, method, args) -> outcomes.add(method.getName()));
        Session session = MessageBroker.get(new MessageBroker.Protocol(3)).getSession(
                new URLHostAddress(server.url("/alarm")), new PersonalAlarmingMessageDataFactory(new HttpDataInterpreter()));
        PlatformAlarmingStateEngine engine = new PlatformAlarmingStateEngine(new HttpDataInterpreter(), "device", session, listener);
        // Registering the engine as the Portal engine lets the answers that the session's message
        // data parses reach it.
        AlarmingEngineFactory.add(IAlarming.AlarmingType.Portal, engine);

        engine.preAlarm("alarm-1");
        engine.alarm();
        assertEquals("alarmDelivered", outcomes.poll(30, TimeUnit.SECONDS));
        engine.resetAlarm();
        assertEquals("resetAlarmDelivered", outcomes.poll(30, TimeUnit.SECONDS));

        // Accepted false, an exception answer, and no answer at all (the write fails).
        String[][] cases = {{"false", "alarmRejected"}, {"exception", "alarmNotDelivered"}, {"none", "alarmNotDelivered"}};
        for (String[] answerAndOutcome : cases) {
            // alarmAnswer sets how the server replies to the next alarm, and each case uses a
            // fresh alarm id.
            server.alarmAnswer = answerAndOutcome[0];
            engine.preAlarm("alarm-" + answerAndOutcome[0]);
            engine.alarm();
            // The answer name is the assertion message, so a failure shows which case went wrong.
            assertEquals(answerAndOutcome[0], answerAndOutcome[1], outcomes.poll(30, TimeUnit.SECONDS));
        }

        // The failed write's result, on the session's thread, waits while a public call holds the engine.
        engine.preAlarm("alarm-busy");
        Thread.sleep(2000);
        // The test thread holds the engine's monitor while it calls alarm, and nothing arrives for
        // 3 s. This shows that the result from the session's thread needs the same monitor.
        // Because alarmAnswer is still none, alarmNotDelivered arrives once the block ends.
        synchronized (engine) {
            engine.alarm();
            assertNull(outcomes.poll(3, TimeUnit.SECONDS));
        }
        assertEquals("alarmNotDelivered", outcomes.poll(30, TimeUnit.SECONDS));
    }
}
