/*
 * Tests the message layer's sessions against loopback peers: a ServerSocket for TCP and HTTP, and
 * a DatagramSocket for UDP. Each session made by session() feeds the test instance's shared
 * received queue, write-result queue and read-error counter. The tests poll these with timeouts.
 * The TCP tests check the frame layout in both directions and the reader's behaviour after a
 * connection reset. The UDP test checks pending writes and reconnecting, and the HTTP test checks
 * a failed poll.
 */
package et.cqnl.mobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import et.cqnl.mobile.connectivity.LogListener;
import et.cqnl.mobile.connectivity.MessageBroker;
import et.cqnl.mobile.connectivity.MessageData;
import et.cqnl.mobile.connectivity.Session;
import et.cqnl.mobile.connectivity.SessionListener;
import et.cqnl.mobile.connectivity.http.URLHostAddress;
import et.cqnl.mobile.connectivity.tcp.SocketHostAddress;
import et.cqnl.mobile.messages.personalalarm.AlarmReason;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message layer's TCP, UDP and HTTP sessions, against sockets on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    /**
     * Each incoming message as UTF-8 text. The session's thread fills it and the test thread polls
     * it.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * The value of each write result the session reports, in order.
     */
    private final BlockingQueue<Integer> writeResults = new LinkedBlockingQueue<>();
    /**
     * Counts only the errors logged as "Socket read", which shows how often the reader failed.
     */
    private final AtomicInteger readErrors = new AtomicInteger();

    /**
     * Uses an http URL on the given port for HTTP_JSE and a host and port otherwise. Message data
     * is made by a PersonalAlarmingMessageDataFactory over the given interpreter.
     */
    private Session session(int protocol, int port, et.cqnl.mobile.connectivity.DataInterpreter interpreter) {
        Session session = MessageBroker.get(new MessageBroker.Protocol(protocol)).getSession(protocol == MessageBroker.Protocol.HTTP_JSE
                ? new URLHostAddress("http://127.0.0.1:" + port + "/alarm") : new SocketHostAddress("127.0.0.1", port),
                new PersonalAlarmingMessageDataFactory(interpreter));
        session.registerListener(new LogListener() {
            public void info(String message) { }
            public void debug(String message) { }
            public void error(String message) { }
            public void error(String message, Exception e) {
                if (message.equals("Socket read")) readErrors.incrementAndGet();
            }
        });
        session.registerListener(new SessionListener() {
            public void connectionStateChanged(Session s, ConnectionStateResult state) { }
            public void writeResult(Session s, WriteResult state) {
                writeResults.add(state.value());
            }
            public String dataAvailable(Session s, MessageData data) {
                received.add(new String(data.data(), StandardCharsets.UTF_8));
                return null;
            }
        });
        return session;
    }

    @Test
    public void tcpCarriesFramedMessagesBothWays() throws Exception {
        // Port 0 takes a free port, and a backlog of 1 is enough because the session opens one
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Session session = session(MessageBroker.Protocol.TCP_JSE, server.getLocalPort(), new TcpDataInterpreter());
            session.connect(1, 5000);
            session.write(session.getFactory().createPreAlarmMessage("dev1", "alarm-1", new AlarmReason(AlarmReason.CAREDEFAULT)), 1, 1000);
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(20000);
                DataInputStream in = new DataInputStream(peer.getInputStream());
                byte[] frame = new byte[3];
                in.readFully(frame);
                // The header is a preamble byte followed by a big-endian 16-bit length. The frame
                // then has length more bytes plus one checksum byte; for example, a header of 02
                // 00 30 gives length 48 and 49 bytes still to read.
                int length = (frame[1] & 0xff) << 8 | frame[2] & 0xff;
                frame = Arrays.copyOf(frame, 3 + length + 1);
                in.readFully(frame, 3, length + 1);

                // 0x02, length, version 3, the device id padded to 16, the message, and a checksum
                // that makes every byte between the preamble and itself sum to zero.
                assertEquals(2, frame[0]);
                // Bytes 3 and 4 hold the version, which must be 3.
                assertEquals(3, frame[3] << 8 | frame[4]);
                assertEquals("            dev1", new String(frame, 5, 16, StandardCharsets.UTF_8));
                // The message starts at 21, after the 2-byte version and the 16-byte device id,
                // and is length - 18 bytes long. So length counts the version, the id and the
                // message, but not the checksum.
                String message = new String(frame, 21, length - 18, StandardCharsets.UTF_8);
                // Only the end is compared, because the last 24 characters hold the alarm id and
                // the reason.
                assertEquals("a=alarm-1|b=CareDefault|", message.substring(message.length() - 24));
                int sum = 0;
                // Sums from index 1, after the preamble, through the checksum. Sign-extended
                // negative bytes still give the correct low 8 bits.
                for (int i = 1; i < frame.length; i++) {
                    sum += frame[i];
                }
                assertEquals(0, sum & 0xff);

                // The server's frames, the first after bytes that are not a frame, come back as
                // two messages.
                OutputStream out = peer.getOutputStream();
                // Bytes that are not a frame come first; the reader must skip them and still
                // deliver the frames that follow.
                out.write("noise".getBytes(StandardCharsets.UTF_8));
                out.write(TcpMessageFrame.wrapMessageIntoFrame("3", "server", "1|A.OKResponse|id-1|1|a=alarm-1|"));
                out.write(TcpMessageFrame.wrapMessageIntoFrame("3", "server", "2|D|task-1|0|"));
                out.flush();
                // Both frames arrive in one burst, and each must come out as its own message, in
                // order.
                assertEquals("1|A.OKResponse|id-1|1|a=alarm-1|", received.poll(20, TimeUnit.SECONDS));
                assertEquals("2|D|task-1|0|", received.poll(20, TimeUnit.SECONDS));
            }
            session.destroy();
        }
    }

    @Test
    public void tcpReaderStopsAtAResetAndAFailedWriteIsReported() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Session session = session(MessageBroker.Protocol.TCP_JSE, server.getLocalPort(), new TcpDataInterpreter());
            session.connect(1, 5000);
            Socket peer = server.accept();
            // Once the app reads what the server sent, the server resets the connection.
            peer.getOutputStream().write(TcpMessageFrame.wrapMessageIntoFrame("3", "server", "2|D|task-1|0|"));
            assertEquals("2|D|task-1|0|", received.poll(20, TimeUnit.SECONDS));
            // SO_LINGER with a zero time makes close send a reset instead of a normal close, so
            // the reader gets an error rather than end of stream.
            peer.setSoLinger(true, 0);
            peer.close();
            // The reset is logged once: the reader does not read the dead socket again and again.
            for (int i = 0; i < 100 && readErrors.get() == 0; i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);
            assertEquals(1, readErrors.get());
            // A reply (no answer awaited) cannot be written, and the listener hears of it.
            session.write(new PersonalAlarmingMessageData("dev1", "2|D.OKResponse|task-1|0|".getBytes()), 1, 1000);
            // The cast boxes the int constant, so the Object overload compares it with the polled
            // Integer, which is null if nothing came within 20 s.
            assertEquals((Integer) SessionListener.WriteResult.WRITE_FAILED, writeResults.poll(20, TimeUnit.SECONDS));
            session.destroy();
        }
    }

    @Test
    public void udpCarriesMessagesAcrossAReconnect() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The 20-second receive timeout makes a lost datagram fail the test instead of hanging
            // it.
            server.setSoTimeout(20000);
            Session session = session(MessageBroker.Protocol.UDP_JSE, server.getLocalPort(), new HttpDataInterpreter());
            session.connect(1, 1000);
            // The ü makes the alarm id non-ASCII, so the check below can show that the UTF-8 bytes
            // are sent unchanged.
            MessageData preAlarm = session.getFactory().createPreAlarmMessage("dev1", "alarm-\u00fc", new AlarmReason(AlarmReason.CAREDEFAULT));
            session.write(preAlarm, 1, 5000);
            // A 512-byte buffer; a longer datagram would be cut to fit.
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            server.receive(packet);
            // The message's own bytes, not turned into ASCII.
            assertTrue(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).endsWith("|a=alarm-\u00fc|b=CareDefault|"));
            // Waiting for its answer, the write is pending, also as an equal copy; once it has failed, not.
            assertTrue(session.containsWriteRequest(new PersonalAlarmingMessageData("dev1", preAlarm.data().clone())));
            // Polls for up to 20 s until the unanswered write times out and is no longer pending.
            for (int i = 0; i < 200 && session.containsWriteRequest(preAlarm); i++) {
                Thread.sleep(100);
            }
            assertFalse(session.containsWriteRequest(preAlarm));
            // After a disconnect the next connect can send again.
            session.disconnect();
            session.connect(1, 1000);
            session.write(session.getFactory().createUnRegisterMessage("dev1"), 1, 1000);
            server.receive(packet);
            // Only the first four bytes are checked, because the unregister message starts with
            // 1|G|.
            assertEquals("1|G|", new String(packet.getData(), 0, 4, StandardCharsets.US_ASCII));
            session.destroy();
        }
    }

    @Test
    public void httpReportsAFailedPollAndClosesItsConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Session session = session(MessageBroker.Protocol.HTTP_JSE, server.getLocalPort(), new HttpDataInterpreter());
            session.connect(1, 5000);
            // A null write makes the HTTP session send a request with no message: the poll that
            // this test answers with an error.
            session.write(null, 1, 5000);
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                InputStream in = peer.getInputStream();
                String request = "";
                // Reads the request one byte at a time up to the blank line that ends its headers.
                while (!request.endsWith("\r\n\r\n")) {
                    request += (char) in.read();
                }
                // A 500 status with a 5-byte body must end in WRITE_FAILED.
                peer.getOutputStream().write("HTTP/1.1 500 Server Error\r\nContent-Length: 5\r\n\r\nerror".getBytes(StandardCharsets.US_ASCII));
                assertEquals((Integer) SessionListener.WriteResult.WRITE_FAILED, writeResults.poll(20, TimeUnit.SECONDS));
                // The app closes the connection, whose answer it did not read.
                assertEquals(-1, in.read());
            }
            session.destroy();
        }
    }
}
