/*
 * Talks to one SocketServer, started once for the class on a free loopback port. The tests show
 * its wire format. A leading '9','9' makes a connection long-lived, and each '1','2' header plus a
 * serialized object then gets back a four-byte length and the serialized reply. Without that
 * leading header, the server echoes one object and closes. A StringBuffer gets no echo in either
 * mode.
 */
package com.hs.net.sopool;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class SocketServerTest {

	/**
	 * Static because the server is started once in startServer and shared by all tests.
	 */
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		port = LoopbackPeer.startSocketServer();
	}

	@Test
	public void longLivedConnectionAnswersEachCallWithLengthAndSerializedMessage() throws Exception {
		Socket soc = connect();
		OutputStream os = soc.getOutputStream();
		DataInputStream dis = new DataInputStream(soc.getInputStream());
		// '9','9' is sent once at the start, so that several calls can follow on the same
		// connection.
		os.write(new byte[] { '9', '9' });
		for (int i = 0; i < 2; i++) {
			os.write(new byte[] { '1', '2' });
			os.write(serialize("call " + i));
			os.flush();
			// Each reply is a four-byte big-endian length, read with readInt, followed by that
			// many bytes of serialized object.
			byte[] reply = new byte[dis.readInt()];
			dis.readFully(reply);
			assertEquals("call " + i,
					new ObjectInputStream(new ByteArrayInputStream(reply)).readObject());
		}
		soc.close();
	}

	@Test
	public void oneShotConnectionEchoesTheObjectThenCloses() throws Exception {
		Socket soc = send(new byte[] { '1', '2' }, "once");
		InputStream is = soc.getInputStream();
		assertEquals("once", new ObjectInputStream(is).readObject());
		// -1 right after the object shows the server closes a one-shot connection.
		assertEquals(-1, is.read());
		soc.close();
	}

	@Test
	public void anIdleConnectionDoesNotHoldUpTheNextOne() throws Exception {
		// This connection is opened but never sent anything, so the one-shot call still completing
		// shows the server does not wait on it.
		Socket idle = connect();
		oneShotConnectionEchoesTheObjectThenCloses();
		idle.close();
	}

	@Test
	public void objectsOfOtherClassesAreNotRead() throws Exception {
		Socket soc = send(new byte[] { '1', '2' }, new StringBuffer("once"));
		// One-shot: the StringBuffer gets no reply and the connection just closes.
		assertEquals(-1, soc.getInputStream().read());
		soc.close();

		soc = send(new byte[] { '9', '9', '1', '2' }, new StringBuffer("call"));
		// Long-lived: the reply length is 0, so no object bytes follow.
		assertEquals(0, new DataInputStream(soc.getInputStream()).readInt());
		soc.close();
	}

	private static Socket connect() throws Exception {
		Socket soc = new Socket("127.0.0.1", port);
		// The 5 s read timeout makes a missing reply fail the test instead of hanging it.
		soc.setSoTimeout(5000);
		return soc;
	}

	/**
	 * A new connection that has sent the header bytes and then the serialized message.
	 */
	private static Socket send(byte[] header, Object msg) throws Exception {
		Socket soc = connect();
		OutputStream os = soc.getOutputStream();
		os.write(header);
		os.write(serialize(msg));
		os.flush();
		return soc;
	}

	private static byte[] serialize(Object msg) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.writeObject(msg);
		// Closing the ObjectOutputStream flushes its buffered bytes before toByteArray takes them.
		oos.close();
		return bytes.toByteArray();
	}
}
