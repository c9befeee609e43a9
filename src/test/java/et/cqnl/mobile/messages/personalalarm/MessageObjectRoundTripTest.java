/*
 * Checks the message text form in both directions. MessageFactory reads a text into its message,
 * and that message's serialize must give back the same text, including nested objects, lists and
 * '@' codes. Further tests show that a null date is left out of what is written and that a date
 * ending in Z is written back with -00:00. A last test checks that ids made on two threads at once
 * are all distinct and UUID-shaped.
 */
package et.cqnl.mobile.messages.personalalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.TextSerializingContext;
import et.cqnl.mobile.messages.personalalarm.toserver.ConversationStartedMessage;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class MessageObjectRoundTripTest {

    /** Reads the text into its message and writes that message again. */
    private static String roundTrip(String text) throws Exception {
        StringBuffer written = new StringBuffer();
        // createMessage picks the message class from the text, and serialize writes that message
        // into the buffer through the context.
        new MessageFactory().createMessage(text).serialize(new TextSerializingContext(written));
        return written.toString();
    }

    @Test
    public void eachMessageObjectWritesBackWhatWasRead() throws Exception {
        // Each text holds the interface, message name, id and entry count, then the entries. In
        // "1|H|s1|1|...", for example, the one entry is objlist a, which holds 1 object of 5
        // entries. Values such as Client@pName and x@ey carry '@' codes, which must come back
        // unchanged.
        String[] texts = {
            // Setting (k) and Contact (l) of the CQ-Alert configuration, Coordinate (l) of the CQ5's
            "2|B|t1|3|a=hash|obj:c|12|a=Client@pName|b=0201234567|c=CareDefault|d=Zorgoproep|e=true|f=true|g=true|h=false|i=true|j=false|objlist:k|1|2|a=preAlarmTimeoutInSeconds|b=7|objlist:l|2|2|a=Mum|b=0611111111|2|a=Dad|b=0622222222|"
                + "obj:d|6|c=true|d=true|e=true|f=true|g=true|objlist:l|1|2|a=52.1|b=4.9|",
            // Beacon in a Beacons message, CellTower in a CellTowers message
            "1|M|m1|4|objlist:a|1|2|a=beacon-1|b=-70|b=alarm-1|d=Location|e=2001-01-01T01:01:01-00:00|",
            "1|O|c1|7|a=alarm-1|b=204|c=8|d=Gsm|e=KPN|objlist:f|1|3|a=10|b=20|c=-90|g=2024-03-15T10:20:30-00:00|",
            // AdditionalInfoElement in a Register
            "1|F|r1|8|a=5.6.4|b=hash|c=PNSN|d=AA:BB:CC:DD:EE:FF|e=|f=|g=|objlist:h|2|2|a=DeviceModel|b=x@ey|2|a=AlarmCounter|b=3|",
            // StatusElement in a Status
            "1|H|s1|1|objlist:a|1|5|a=CqAlert|b=CqAlertStatus.LocationStatus|c=|d=Error|e=CqAlertStatus.LocationOff|",
            // GeoLocation in a CellTowers answer
            "1|O.OKResponse|o1|1|obj:h|3|a=52.1|b=5.25|c=30.0|",
            // SafeBeacon in UpdateSafeBeacons
            "2|F|f1|1|objlist:a|2|1|a=beacon-1|1|a=beacon-2|",
        };
        for (String text : texts) {
            // The text is compared whole, so entry order, counts and escape codes all have to
            // match.
            assertEquals(text, roundTrip(text));
        }
    }

    @Test
    public void aDateNotSetIsLeftOutAndOneInUtcIsRead() throws Exception {
        StringBuffer written = new StringBuffer();
        // The last argument, a date, is null, so the written body has only the 3 entries a to c.
        new ConversationStartedMessage(new MessageContextBase("d1"), "c1", "0201234567", "alarm-1", null)
                .serialize(new TextSerializingContext(written));
        assertEquals("1|D|d1|3|a=c1|b=0201234567|c=alarm-1|", written.toString());
        String cellTowers = "1|O|c1|7|a=alarm-1|b=204|c=8|d=Gsm|e=KPN|objlist:f|1|3|a=10|b=20|c=-90|g=2024-03-15T10:20:30";
        // The input ends in Z and the expected output ends in -00:00, which is the same UTC
        // offset.
        assertEquals(cellTowers + "-00:00|", roundTrip(cellTowers + "Z|"));
    }

    @Test
    public void messagesMadeOnTwoThreadsAtOnceGetWholeIdsOfTheirOwn() throws Exception {
        Set<String> ids = ConcurrentHashMap.newKeySet();
        // Each thread makes 20000 ids at the same time as the other. 40000 distinct ids means none
        // was repeated, and the pattern means none came out torn or mixed.
        Runnable make = () -> {
            for (int i = 0; i < 20000; i++) {
                ids.add(new MessageContextBase().getId());
            }
        };
        Thread other = new Thread(make);
        other.start();
        // The test thread makes its ids while the other thread makes its own, and it joins that
        // thread before counting.
        make.run();
        other.join();
        assertEquals(40000, ids.size());
        assertTrue(ids.stream().allMatch(id -> id.matches("\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}")));
    }
}
