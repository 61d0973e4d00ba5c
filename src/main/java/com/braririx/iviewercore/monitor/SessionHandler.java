/*
 * Runs one server-side WebSocket connection on an already accepted socket: the handshake reply, an
 * incremental frame parser, and frame output. The constructor prepares a Looper on the calling
 * thread, and serve must then run on that same thread. serve starts a ReceiveThread, writes the
 * handshake, and blocks in Looper.loop until close quits the loop. The reader thread only reads
 * and posts byte chunks. All parsing, socket writes and close handling run as messages on the
 * looper thread, so the parser fields are touched by one thread only. Complete text or binary
 * messages reach onMessage, which subclasses override, and sendText and sendBinary queue frames
 * for that same thread.
 */
package com.braririx.iviewercore.monitor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.nativecode.Hash;
import com.braririx.iviewercore.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;

/**
 * Serves a WebSocket session on a connected socket.
 */
public class SessionHandler {

	/**
	 * Steps of parseFrames. The current step is kept in state between chunks, so one frame may be
	 * split across any number of reads.
	 */
	private enum FrameState {
		READ_FRAME_HEADER,
		READ_PAYLOAD,
		READ_PAYLOAD_MASK,
		DISTRIBUTE_PAYLOAD
	}

	private final Socket socket;
	/**
	 * The thread that built this object, which is also the thread whose Looper MessageHandler is
	 * bound to.
	 */
	private final Thread thread = Thread.currentThread();

	private ReceiveThread receiveThread;
	private Handler handler;

	/**
	 * Holds up to 10 header bytes: two fixed bytes plus at most 8 extended length bytes.
	 * headerBytes counts how many are filled.
	 */
	private final byte[] headerBuffer = new byte[10];
	private final byte[] maskKey = new byte[4];

	private FrameState state;
	private int headerBytes;
	private int payloadLength;
	/**
	 * Nonzero only while skipping a frame whose 64-bit length does not fit in 32 bits. Such
	 * payloads are discarded, not delivered.
	 */
	private long payloadRemaining;
	private boolean masked;
	private int maskBytes;
	private byte[] payload;
	private int opcode;
	private boolean fin;
	private int payloadRead;
	/**
	 * Text or binary fragments collected from frames without the FIN bit, joined with the final
	 * frame before onMessage.
	 */
	private byte[] message;

	/**
	 * Blocking reader that forwards every chunk read from the socket as message 0. After end of
	 * stream or any exception, it closes the socket and posts message 1.
	 */
	private class ReceiveThread extends Thread {

		private volatile Socket socket;
		private volatile InputStream input;

		private volatile boolean closed;

		private final Handler messageHandler;

		public ReceiveThread(Socket socket, String threadName, Handler messageHandler) {

			this.messageHandler = messageHandler;

			// initialize
			try {
				setName(threadName + " Transport");
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.trace(1, "Instantiate ReceiveThread for %s", getName());
				}
				this.socket = socket;
				this.input = this.socket.getInputStream();
				this.socket.getOutputStream();
			}
			catch (IOException e) {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.logException(e);
				}
			}
		}

		public void closeSocket() {

			// Set before taking the lock so the read loop stops even while another thread holds
			// it. The second null check inside the lock lets only one caller close the socket.
			closed = true;

			if (socket != null) {
				synchronized (this) {
					if (socket != null) {
						Socket sock = socket;
						socket = null;
						input = null;
						try {
							sock.close();
						}
						catch (IOException e) {
							if (DebugUtils.DEBUG) {
								DebugUtils.logger.logException(e);
							}
						}
					}
				}
			}
		}

		@Override
		public void run() {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.trace(1, "Start running ReceiveThread for %s", getName());
			}

			final byte[] buf = new byte[4096];
			try {
				while (!closed) {

					// read
					int len = -1;
					// Read into a local so that a concurrent closeSocket nulling input cannot
					// cause a NullPointerException. A null stream ends the loop as if at end of
					// stream.
					InputStream in = input;
					if (in != null) {
						len = in.read(buf);
					}

					if (len == -1) {
						break;
					}

					// fire notification about received data
					if (!closed && len > 0) {
						// buf is overwritten by the next read, so each chunk is copied before it
						// is handed to the looper thread.
						final byte[] cpy = new byte[len];
						System.arraycopy(buf, 0, cpy, 0, len);
						messageHandler.sendMessage(messageHandler.obtainMessage(0, cpy));
					}
				}
			}
			catch (Exception e) {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.logException(e);
				}
			}

			// close socket
			closeSocket();

			try {
				// Message 1 carries this thread as obj, but handleMessage ignores obj and simply
				// calls close.
				final Message msg = messageHandler.obtainMessage(1, this);
				if (msg == null || msg.getTarget() == null) {
					return;
				}

				// propagate close to message handler
				messageHandler.sendMessage(msg);
			}
			catch (Exception e) {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.logException(e);
				}
			}
		}
	}

	/**
	 * Bound to the looper prepared in the constructor, so parsing, writing and closing run one
	 * after another on that thread.
	 */
	private class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// 0: data received, 1: transport closed, 2: data to send
			switch (msg.what) {
				case 0:
					parseFrames((byte[]) msg.obj);
					break;
				case 2:
					writeBytes((byte[]) msg.obj);
					break;
				case 1:
					close();
					break;
			}
		}
	}

	private Socket getSocket() {
		synchronized (this) {
			return socket;
		}
	}

	/**
	 * Returns -1 when the version header is missing or empty. Lookups use lowercase names, so the
	 * Properties must hold lowercase keys.
	 */
	public static int getVersion(Properties headers) {
		String wsKey = "sec-websocket-version";
		String version = headers.getProperty(wsKey, "");
		if (version.isEmpty()) {
			return -1;
		}

		return Strings.toInt(version);
	}

	/**
	 * True only when Upgrade and Connection match (ignoring case) and a non-empty key is present.
	 */
	public static boolean isUpgradeRequest(Properties headers) {
		return headers.getProperty("upgrade", "").equalsIgnoreCase("WebSocket")
				&& headers.getProperty("connection", "").equalsIgnoreCase("Upgrade")
				&& !headers.getProperty("sec-websocket-key", "").isEmpty();
	}

	/**
	 * Looper.prepare throws if the calling thread already has a Looper, so each handler needs a
	 * thread of its own.
	 */
	public SessionHandler(Socket socket, int socketTimeout) {
		this.socket = socket;
		Looper.prepare();
		handler = new MessageHandler();
	}

	/**
	 * Consumes one received chunk, advancing offset through the header, mask and payload steps. A
	 * step that needs more bytes returns and resumes with the next chunk, and one chunk may
	 * complete several frames.
	 */
	private void parseFrames(byte[] buffer) {

		final int length = buffer.length;
		int offset = 0;
		while (offset < length) {

			if (state == FrameState.READ_FRAME_HEADER) {

				// copy header+length bytes into buffer
				final int count = Math.min(length - offset, 10 - headerBytes);
				System.arraycopy(buffer, offset, headerBuffer, headerBytes, count);
				headerBytes += count;
				// Fewer than 2 bytes means the whole chunk was buffered, so nothing is left to
				// parse.
				if (headerBytes < 2) {

					// wait for next run
					return;
				}

				// determine payloadLength
				final int len = 0x7F & headerBuffer[1];
				if (len < 126) {
					payloadLength = len;
				}
				else if (len == 126 && headerBytes < 4) {

					// wait for next run
					return;
				}
				else if (len == 127 && headerBytes < 10) {

					// wait for next run
					return;
				}

				// remember opcode and masking of known frame types (text, binary, close, ping, pong)
				final byte firstByte = headerBuffer[0];
				final int opcode = 0x0F & firstByte;
				// FIN and MASK are the top bits, which make the signed byte negative.
				fin = firstByte < 0;
				final boolean isMasked = headerBuffer[1] < 0;
				// For other opcodes, including continuation (0), opcode and masked keep the
				// previous frame's values. A continuation frame therefore inherits the text or
				// binary opcode of the frame that started the message.
				switch (opcode) {
					case 1:
					case 2:
					case 8:
					case 9:
					case 10:
						this.opcode = opcode;
						masked = isMasked;
						break;
					default:

						// uninteresting, ignore
						break;
				}

				if (len == 126) {

					// it's in the next two bytes
					payloadLength = 0xFFFF & (((0xFF & headerBuffer[2]) << 8) | (0xFF & headerBuffer[3]));
					// headerBytes - count is how many header bytes came from earlier chunks, so
					// offset advances only by the header bytes taken from this chunk. For example,
					// 1 byte earlier and 9 now gives offset += 3 for a 4-byte header.
					offset += 4 - (headerBytes - count);
				}
				else if (len == 127) {

					// it's stored in the next 8 bytes; lengths beyond 32 bits are skipped
					payloadRemaining = ((0xFF & headerBuffer[2]) << 24) | ((0xFF & headerBuffer[3]) << 16)
							| ((0xFF & headerBuffer[4]) << 8)
							| (0xFF & headerBuffer[5]);
					payloadLength = ((0xFF & headerBuffer[6]) << 24) | ((0xFF & headerBuffer[7]) << 16)
							| ((0xFF & headerBuffer[8]) << 8)
							| (0xFF & headerBuffer[9]);
					if (payloadRemaining != 0) {
						payloadRemaining = (payloadRemaining << 32) | (payloadLength & 0xFFFFFFFFL);
					}
					offset += 10 - (headerBytes - count);
				}
				else {
					offset += 2 - (headerBytes - count);
				}
				// A low word at or above 2^31 makes payloadLength negative. The header is then
				// discarded along with the rest of this chunk, and parsing restarts with the next
				// chunk.
				if (payloadLength < 0) {

					// invalid length, drop the frame
					headerBytes = 0;
					state = FrameState.READ_FRAME_HEADER;
					return;
				}
				else {

					// whether we've a masking key
					state = masked ? FrameState.READ_PAYLOAD_MASK : FrameState.READ_PAYLOAD;
					maskBytes = 0;

					// create payload array, grown as data arrives
					payload = new byte[0];
					payloadRead = 0;
				}
			}

			if (state == FrameState.READ_PAYLOAD_MASK) {

				// complete masking key
				final int count = Math.min(length - offset, 4 - maskBytes);
				if (DebugUtils.DEBUG) {
					DebugUtils.checkAssertion(count >= 0);
				}
				// count is 0 when the chunk ended right after the header.
				if (count <= 0) {

					// mask bytes follow in the next run
					return;
				}
				System.arraycopy(buffer, offset, maskKey, maskBytes, count);
				offset += count;
				if ((maskBytes += count) == 4) {
					state = FrameState.READ_PAYLOAD;
				}
			}

			if (state == FrameState.READ_PAYLOAD) {
				if (payloadRemaining != 0L) {
					// we're dumping data

					final long dumpLen = Math.min(length - offset, payloadRemaining);
					payloadRemaining -= dumpLen;
					offset += dumpLen;
					if (payloadRemaining == 0L) {
						headerBytes = 0;
						state = FrameState.READ_FRAME_HEADER;
					}
				}
				else {
					// get payload

					final int toRead = payloadLength - payloadRead;
					final int availableInBuffer = Math.min(length - offset, toRead);

					// copy from buffer to payload array
					if (availableInBuffer > 0) {
						final int required = payloadRead + availableInBuffer;
						if (required > payload.length) {
							// Grows to at least the needed size, doubling otherwise, but never
							// beyond payloadLength, so the finished array is exactly payloadLength
							// long. For example, length 10000 in 4096-byte pieces gives sizes
							// 4096, 8192, then 10000.
							payload = Arrays.copyOf(payload,
									(int) Math.min(payloadLength, Math.max(required, 2L * payload.length)));
						}
						System.arraycopy(buffer, offset, payload, payloadRead, availableInBuffer);
						payloadRead += availableInBuffer;
						offset += availableInBuffer;
					}

					// whole payload read ?
					if (payloadRead == payloadLength) {
						// Byte i is XORed with key byte i & 3, so byte 5 uses maskKey[1].
						if (masked) {
							final int n = payload.length;
							for (int i = 0; i < n; ++i) {
								payload[i] ^= maskKey[i & 3];
							}
						}

						state = FrameState.DISTRIBUTE_PAYLOAD;
					}

				}

			}

			if (state == FrameState.DISTRIBUTE_PAYLOAD) {

				// dispatch based on opcode
				if (fin) {
					switch (opcode) {
						case 1:
						case 2:

							// pass along message producing a message object
							if (message != null) {
								payload = concat(message, payload);
								message = null;
							}
							onMessage(payload);
							break;
						case 9:
							// answer ping with pong
							sendFrame(10, null);
							break;
						default:
							break;
					}

					// don't keep a local copy of the payload
					payload = null;
				}
				else if (opcode == 1 || opcode == 2) {
					// keep fragment until the final frame arrives
					message = message == null ? payload : concat(message, payload);
				}

				// parse another frame
				headerBytes = 0;
				state = FrameState.READ_FRAME_HEADER;
			}
		}
	}

	private static byte[] concat(byte[] first, byte[] second) {
		final byte[] joined = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}

	/**
	 * Runs on the looper thread as message 2, so frames are written whole and in the order
	 * sendFrame queued them.
	 */
	private void writeBytes(byte[] buffer) {
		try {
			Socket sock = getSocket();
			OutputStream stream = socket.getOutputStream();
			if (stream != null) {

				// write out data
				stream.write(buffer, 0, buffer.length);
			}
		}
		catch (IOException e) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.logException(e);
			}
		}
	}

	/**
	 * Builds an unmasked frame with FIN set and queues it as message 2, and drops it once close
	 * has cleared handler. For example, 300 bytes give header bytes 0x80|opcode, 126, 0x01, 0x2C.
	 */
	private void sendFrame(int opcode, byte[] data) {

		// determine payload length encoding
		final int length = data == null ? 0 : data.length;
		final byte encodedLen;
		final int headerLen;
		if (length < 126) {
			encodedLen = (byte) length;
			headerLen = 2;
		}
		else if (length < 0x10000) {
			encodedLen = 126;
			headerLen = 2 + 2;
		}
		else {
			encodedLen = 127;
			headerLen = 2 + 8;
		}

		// prepare frame data
		final byte[] frame = new byte[headerLen + length];
		int idx = 0;
		frame[idx++] = (byte) (128 | opcode);
		frame[idx++] = encodedLen;

		// encode length
		if (encodedLen == 126) {
			frame[idx++] = (byte) (length >> 8);
			frame[idx++] = (byte) length;
		}
		else if (encodedLen == 127) {
			// length is an int, so the upper four of the eight length bytes are always zero.
			frame[idx++] = 0;
			frame[idx++] = 0;
			frame[idx++] = 0;
			frame[idx++] = 0;
			frame[idx++] = (byte) (length >> 24);
			frame[idx++] = (byte) (length >> 16);
			frame[idx++] = (byte) (length >> 8);
			frame[idx++] = (byte) length;
		}

		// copy data
		if (length > 0) {
			System.arraycopy(data, 0, frame, idx, length);
		}

		final Handler messageHandler = handler;
		if (messageHandler != null) {
			messageHandler.sendMessage(messageHandler.obtainMessage(2, frame));
		}
	}

	/**
	 * Replies with status 101 and Sec-WebSocket-Accept, the Base64 of the SHA-1 digest of the
	 * client key followed by the fixed WebSocket GUID. On a write error the socket is closed,
	 * which makes the reader's next read fail.
	 */
	private void sendHandshake(Properties headers) {

		try {
			StringBuilder hsBuilder = new StringBuilder(256);
			String wsKey = headers.getProperty("sec-websocket-key", "") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

			hsBuilder.append("HTTP/1.1 101 Switching Protocols\r\n")
					.append("Upgrade: WebSocket\r\n")
					.append("Connection: Upgrade\r\n")
					.append("Sec-WebSocket-Accept: ")
					.append(Base64.encodeToString(Hash.digest("SHA1", wsKey), Base64.NO_WRAP))
					.append("\r\n\r\n");

			OutputStream stream = socket.getOutputStream();
			byte[] rawBuffer = hsBuilder.toString().getBytes(Strings.CHARSET);
			stream.write(rawBuffer);
			stream.flush();
		}
		catch (IOException e) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.logException(e);
			}
			try {
				socket.close();
			}
			catch (Throwable ignored) {
			}
		}
	}

	public Thread getThread() {
		return thread;
	}

	/**
	 * Must run on the thread that built this object. Chunks the reader receives before the
	 * handshake is written wait in the queue until Looper.loop starts, and this method returns
	 * only after close.
	 */
	public void serve(final Properties headers) {

		// initialize transport
		state = FrameState.READ_FRAME_HEADER;
		receiveThread = new ReceiveThread(socket, getClass().getName(), handler);
		receiveThread.start();

		sendHandshake(headers);

		Looper.loop();
	}

	/**
	 * Called on the looper thread with the unmasked payload of each complete text or binary
	 * message, with its fragments already joined.
	 */
	protected void onMessage(byte[] data) {
	}

	public void sendText(String text) {
		if (text != null && !text.isEmpty()) {
			sendFrame(1, text.getBytes(Strings.CHARSET));
		}
	}

	/** An empty array goes out as an empty frame (the reply to "*"). */
	public void sendBinary(byte[] data) {
		if (data != null) {
			sendFrame(2, data);
		}
	}

	/**
	 * Closing the socket makes the reader post message 1, which calls close again. That second
	 * call finds handler null and repeats only the socket close, which by then does nothing.
	 */
	public void close() {

		// close Transport
		ReceiveThread recvThread = receiveThread;
		if (recvThread != null) {
			recvThread.closeSocket();
		}

		Handler messageHandler = handler;
		if (messageHandler != null) {
			handler = null;
			messageHandler.getLooper().quit();
		}
	}

}
