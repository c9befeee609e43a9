package et.cqnl.mobile.alarm;

import et.cqnl.mobile.connectivity.DataInterpreter;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is used to create messages from raw data which is send and received over the tcp connection.
 * A Dedicated class is needed to build up the tcp messages from chunks.
 * 
 */
public final class TcpDataInterpreter implements DataInterpreter {
	
	/**
	 * The largest amount of unprocessed data kept between calls; one frame can be at most 65535
	 * plus four bytes, so several fit.
	 */
	private static final int BUFFERSIZE = 256000;
	
	/**
	 * Holds bytes of frames that are not yet complete between calls, so one instance must serve
	 * exactly one incoming stream.
	 */
	private byte[] inputBuffer = new byte[BUFFERSIZE];

	/**
	 * Never written, so it stays all zeros and is used only to blank the unused tail of the input
	 * buffer.
	 */
	private byte[] clearBuffer = new byte[BUFFERSIZE];

	private int inputBufferWriteOffset = 0;
	
	public final Vector createMessages(byte[] buffer, int nrBytesFilled) {
		Vector messages = new Vector();
		
		Vector messageBytesContainer = processRawData(buffer, nrBytesFilled);
		Enumeration elements = messageBytesContainer.elements();
		while (elements.hasMoreElements()) {
			MessageBytesContainer element = (MessageBytesContainer) elements.nextElement();
			messages.addElement(new PersonalAlarmingMessageData(element.deviceId, element.messageBytes));
		}
		messageBytesContainer.removeAllElements();
		return messages;
	}
	
	public final byte[] transform(String serverProtocolVersion, String deviceId, String data) {
		return TcpMessageFrame.wrapMessageIntoFrame(serverProtocolVersion, deviceId, data);
	}
	
	private Vector processRawData(byte[] buffer, int nrBytesFilled) {
 
		// if Buffer Overflow: error. the input buffer is to small.
		if (inputBufferWriteOffset >= BUFFERSIZE || nrBytesFilled > BUFFERSIZE - inputBufferWriteOffset) {
			// On overflow, everything buffered so far is dropped before throwing, so the next call
			// starts from an empty buffer.
			inputBufferWriteOffset = 0;
			throw new RuntimeException("Buffer overflow");
		}

		// Copy incoming bytes in local inputBuffer, at proper offset.
		System.arraycopy(buffer, 0, inputBuffer, inputBufferWriteOffset, nrBytesFilled);
		inputBufferWriteOffset += nrBytesFilled;

		Vector messageBytesContainers = new Vector();

		// Search for the first preamble byte in the buffer.
		int startOfMessage = indexOf(inputBuffer, TcpMessageFrame.PREAMBLE, 0, inputBufferWriteOffset);
		while (startOfMessage != -1) {

			// Check if bufposition > length of frameheader. yes: retrieve
			// Length of Message.
			if (inputBufferWriteOffset < startOfMessage + TcpMessageFrame.HEADER_SIZE) {
				// To little bytes in the buffer
				startOfMessage = -1;
				// Length bytes not yet received; the partial frame stays buffered for the next
				// call.
				continue;
			}
			// Value of the length field (version, device id and message).
			int lengthOfMessage = (0x0000ff00 & (inputBuffer[startOfMessage + TcpMessageFrame.PREAMBLE_SIZE])<<8) | (0x000000ff & (inputBuffer[startOfMessage + TcpMessageFrame.PREAMBLE_SIZE + TcpMessageFrame.LENGTH_SIZE - 1]));

			// Adds the preamble, the length bytes and the checksum byte, e.g. a 100-byte message
			// gives length 118 and frame size 122.
			int frameSize = lengthOfMessage	+ TcpMessageFrame.HEADER_SIZE + TcpMessageFrame.CHECKSUM_SIZE;

			// Not a complete message in the buffer
			if (inputBufferWriteOffset < startOfMessage + frameSize) {
				startOfMessage = -1;
				continue;
			}

			// Is the message in the buffer complete inclusive error
			// checking bytes?
			// Calculate the checkSum of the message: two's complement of
			// the byte sum after the preamble.
			byte checkSum = TcpMessageFrame.calculateChecksum(inputBuffer,
					startOfMessage + TcpMessageFrame.PREAMBLE_SIZE, frameSize - TcpMessageFrame.CHECKSUM_SIZE - TcpMessageFrame.PREAMBLE_SIZE);

			// Compare calculated checkSum with checkSumByte in
			// frame. The length field must at least cover version and device id.
			if (lengthOfMessage >= TcpMessageFrame.VERSION_SIZE + TcpMessageFrame.DEVICEID_SIZE
					&& checkSum == inputBuffer[frameSize
					+ startOfMessage - 1]) {


				// Frames with a bad checksum or a too-short length are skipped without error; the
				// search continues after them.
				byte[] deviceIdBytes = TcpMessageFrame.extractDeviceIdFromFrame(inputBuffer, startOfMessage);
				byte[] messageBytes = TcpMessageFrame.extractMessageFromFrame(inputBuffer, startOfMessage);
				
				// Store message in list for delivery.
				try {
					// A device id that cannot be decoded drops only this frame.
					messageBytesContainers.addElement(new MessageBytesContainer(deviceIdBytes, messageBytes));
				} catch (UnsupportedEncodingException e) {
				}
				

			}

			// check on possible subsequent message in buffer.
			startOfMessage = indexOf(inputBuffer, TcpMessageFrame.PREAMBLE, startOfMessage + frameSize, inputBufferWriteOffset
							- (startOfMessage + frameSize));
			// no chars in buffer
			if (startOfMessage == -1) {
				inputBufferWriteOffset = 0;
				continue;
			}

			// Bytes before the next preamble are discarded, and the rest is moved to the front so
			// offsets start at zero again.
			inputBufferWriteOffset -= startOfMessage;
			System.arraycopy(inputBuffer, startOfMessage, inputBuffer, 0, inputBufferWriteOffset);
			System.arraycopy(clearBuffer, 0, inputBuffer, inputBufferWriteOffset, BUFFERSIZE - inputBufferWriteOffset);
			startOfMessage = 0;

		}

		return messageBytesContainers;
	}
	
	private static final class MessageBytesContainer {
		MessageBytesContainer(byte[] deviceId, byte[] messageBytes) throws UnsupportedEncodingException{
			// The decoded id still contains the left padding added by the sender.
			this.deviceId = new String(deviceId, "UTF8");
			this.messageBytes = messageBytes;
		}
		
		String deviceId;
		byte[] messageBytes;
		
	}
	
	/**
	 * The length is counted from beginPos; zero length returns -1.
	 */
	private static int indexOf(byte[] array, byte value, int beginPos, int length) {
		int endPos = beginPos + length;
		for (int i = beginPos; i < endPos; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}
	

}
