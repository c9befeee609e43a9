package et.cqnl.mobile.alarm;

import et.cqnl.util.StringTools;

import java.io.UnsupportedEncodingException;

/**
* 
 * Class which is responsible for construction the framed body for data
 * which has to be send over the TCP connection. It is also responsible for
 * extracting the data from the received data buffer.
 * 
 *         The class uses a fixed length blocks:
 * 
 *  HEADER
 * __________________________________________________________________________________________
| PREAMBLE (1 bytes) | LENGTH (2 bytes)	| VERSION (2 bytes)		|
|__________________________________________________|_______________________|
 * 
 *  BODY
 * __________________________________________________________________________________________
| DEVICE ID (16 bytes) |  MESSAGE (variable length)	| CHECKSUM (1 byte)	|
|______________________|_______________________________________________|

 *
 */
 abstract class TcpMessageFrame {
	
	/**
	 * The checksum byte closes the frame and covers all bytes between the preamble and itself.
	 */
	static final int CHECKSUM_SIZE = 1;

	/**
	 * Preamble plus length field; the length value does not include these bytes or the checksum.
	 */
	static final int HEADER_SIZE = 3;
	
	static final int PREAMBLE_SIZE 	= 1;
	
	static final int LENGTH_SIZE = 2;
	
	/**
	 * Only this byte value starts a frame; the receiver skips anything before it.
	 */
	static final byte PREAMBLE = 0x02;
	
	static final int VERSION_SIZE = 2;

	static final int DEVICEID_SIZE = 16;
	
	
	
	/**
	 * 
	 * @param serverProtocolVersion protocol version as decimal string
	 * @param deviceId device id, left padded to 16 characters
	 * @param message message body
	 * @return the framed bytes
	 */
	static byte[] wrapMessageIntoFrame(String serverProtocolVersion, String deviceId, String message) {
		
		// The version must be a decimal string; anything else throws NumberFormatException.
		int protocolVersion = Integer.parseInt(serverProtocolVersion);
		if (protocolVersion > 65536) {
			throw new IllegalArgumentException("Version cannot exceed 2 bytes");
		}

		byte[] deviceIdBytes = null;
		byte[] messageBytes = null;
		
		try {
			// The padded id must encode to exactly 16 bytes; multi-byte characters can push it
			// over, which the check below rejects.
			deviceIdBytes = StringTools.leftPad(deviceId, DEVICEID_SIZE).getBytes("UTF8");
			messageBytes = message.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
		}
		
		if (deviceIdBytes == null || messageBytes == null) {
			throw new RuntimeException("Used wrong encoding");
		}

		if (deviceIdBytes.length > DEVICEID_SIZE) {
			throw new IllegalArgumentException("DeviceId cannot exceed "+DEVICEID_SIZE+" bytes");
		}
		
		// The header is the preamble plus the two length bytes, so the version starts at index 3
		// and the device id at 5.
		byte[] framedBytes = new byte[HEADER_SIZE + VERSION_SIZE + DEVICEID_SIZE + messageBytes.length + CHECKSUM_SIZE];
				
		framedBytes[0] = PREAMBLE;
		// The length field counts version, device id and message, e.g. a 100-byte message is
		// written as 118 (0x00 0x76).
		framedBytes[1] = (byte)((messageBytes.length + VERSION_SIZE + DEVICEID_SIZE) >> 8 & 0xff);
		framedBytes[2] = (byte)((messageBytes.length + VERSION_SIZE + DEVICEID_SIZE) & 0xff);
		// add protocol version to frame
		framedBytes[3] = (byte) ( (protocolVersion >> 8) & 0xff);
		framedBytes[4] = (byte) (protocolVersion & 0xff);
		// add deviceId to frame
		System.arraycopy(deviceIdBytes, 0, framedBytes, HEADER_SIZE + VERSION_SIZE, DEVICEID_SIZE);
		// add message to frame
		System.arraycopy(messageBytes, 0, framedBytes, HEADER_SIZE + VERSION_SIZE + DEVICEID_SIZE, messageBytes.length);
		
		// This range must match the one TcpDataInterpreter checks on receipt, or the receiver
		// drops every frame.
		byte checkSum = calculateChecksum(framedBytes,
				PREAMBLE_SIZE, LENGTH_SIZE + VERSION_SIZE + DEVICEID_SIZE + messageBytes.length);
			// add checkSum to frame
		framedBytes[HEADER_SIZE + VERSION_SIZE + DEVICEID_SIZE + messageBytes.length] = checkSum;
		return framedBytes;
	}
	
	/**
	 * Assumes the frame is complete and the length is at least 18; the interpreter checks both
	 * before calling.
	 */
	static byte[] extractMessageFromFrame(byte[] array, int startOfMessage) {
		int lengthOfMessage = (0x0000ff00 & (array[startOfMessage + TcpMessageFrame.PREAMBLE_SIZE])<<8) | (0x000000ff & (array[startOfMessage + TcpMessageFrame.PREAMBLE_SIZE + TcpMessageFrame.LENGTH_SIZE - 1]));
		
		byte[] messageBytes = new byte[lengthOfMessage - VERSION_SIZE - DEVICEID_SIZE];
		System.arraycopy(array, startOfMessage + PREAMBLE_SIZE + LENGTH_SIZE + VERSION_SIZE + DEVICEID_SIZE, messageBytes, 0, messageBytes.length);
		
		return messageBytes;
		
	}

	static byte[] extractDeviceIdFromFrame(byte[] array, int startOfMessage) {
		byte[] deviceIdBytes = new byte[DEVICEID_SIZE];
		System.arraycopy(array, startOfMessage + PREAMBLE_SIZE + LENGTH_SIZE + VERSION_SIZE, deviceIdBytes, 0, DEVICEID_SIZE);
		return deviceIdBytes;
	}

	/**
	 * Calculates the checksum of a block of bytes.
	 * 
	 * @param array buffer holding the bytes
	 * @param offset index of the first byte
	 * @param length number of bytes summed from offset
	 * @return two's complement of the byte sum
	 */
	 static byte calculateChecksum(byte[] array, int offset, int length) {
		int i;
		byte checksum = (byte) 0x00;

		// The sum wraps modulo 256 because it is kept in a byte.
		for (i = offset; i < offset + length; i++) {
			checksum += array[i];
		}

		/* complement checksum */
		checksum = (byte) ((~((int) checksum) + 1) & 0x0ff);
		return checksum;
	}
}
