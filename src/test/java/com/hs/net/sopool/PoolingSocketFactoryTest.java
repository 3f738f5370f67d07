/*
 * Checks PoolingSocketFactory's makeObject, validateObject and destroyObject for one destination.
 * When startSignalBytes and startServerSignalBytes are configured, a new connection sends the
 * start bytes and must read back exactly the server bytes; otherwise it is closed and no socket is
 * given. validateObject rejects a socket in real-close mode or older than the maximum duration.
 * destroyObject really closes the connection.
 */
package com.hs.net.sopool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.Socket;

import org.junit.Test;

public class PoolingSocketFactoryTest {

	/**
	 * The peer sends these on accept; they match the configured startServerSignalBytes
	 * "0x0D,0x0A".
	 */
	private static final byte[] SERVER_BYTES = { 0x0D, 0x0A };

	@Test
	public void matchingServerBytesGiveASocketAndTheStartBytesReachTheServer() throws Exception {
		LoopbackPeer peer = new LoopbackPeer(SERVER_BYTES, false);
		assertNotNull(startBytesFactory(peer).createSocket("127.0.0.1", peer.port()));

		byte[] received = new byte[2];
		new DataInputStream(peer.next().getInputStream()).readFully(received);
		// The configured "0x39,0xFF" arrive as '9' (0x39) and 0xFF, so the hex settings are sent
		// as raw bytes.
		assertArrayEquals(new byte[] { '9', (byte) 0xFF }, received);
		peer.close();
	}

	/**
	 * The timeout keeps a read of server bytes that never arrive from hanging the build.
	 */
	@Test(timeout = 20000)
	public void differentOrMissingServerBytesGiveNoSocketAndCloseIt() throws Exception {
		LoopbackPeer differing = new LoopbackPeer(new byte[] { 0x0D, 0x0B }, false);
		assertNull(startBytesFactory(differing).createSocket("127.0.0.1", differing.port()));
		// -1 at the server end shows the client closed the connection whose second byte did not
		// match.
		assertEquals(-1, differing.next().getInputStream().read());
		differing.close();

		// The peer sends only one of the two expected bytes and then closes, so the read ends
		// early and no socket is returned.
		LoopbackPeer closing = new LoopbackPeer(new byte[] { 0x0D }, true);
		assertNull(startBytesFactory(closing).createSocket("127.0.0.1", closing.port()));
		closing.close();
	}

	@Test
	public void realCloseModeOrAgeInvalidateASocket() throws Exception {
		LoopbackPeer peer = new LoopbackPeer();
		PoolingSocketFactory factory = new PoolingSocketFactory("127.0.0.1", peer.port());
		factory.setMaxDuration(60000);
		PoolableSocket soc = (PoolableSocket) factory.makeObject();
		assertTrue(factory.validateObject(soc));

		soc.setRealCloseMode(true);
		assertFalse(factory.validateObject(soc));

		soc.setRealCloseMode(false);
		// A 1 ms maximum duration and a 20 ms sleep make the socket too old, even though it is
		// open and not in real-close mode.
		factory.setMaxDuration(1);
		Thread.sleep(20);
		assertFalse(factory.validateObject(soc));
		soc.dispose();
		peer.close();
	}

	@Test
	public void destroyObjectReallyClosesTheConnection() throws Exception {
		LoopbackPeer peer = new LoopbackPeer();
		// This constructor takes host and port as one "host:port" string, where the other test
		// passes them separately.
		PoolingSocketFactory factory = new PoolingSocketFactory("127.0.0.1:" + peer.port());
		PoolableSocket soc = (PoolableSocket) factory.makeObject();
		// The server end is taken before destroyObject so it can be read afterwards.
		Socket accepted = peer.next();

		factory.destroyObject(soc);
		assertTrue(soc.isClosed());
		// -1 at the server end shows destroyObject closed the connection, not only the client
		// handle.
		assertEquals(-1, accepted.getInputStream().read());
		peer.close();
	}

	/**
	 * The start-byte settings are given by appending their names to the destinations.0 key.
	 */
	private static PoolableSocketFactory startBytesFactory(LoopbackPeer peer) {
		return new PoolableSocketFactory(LoopbackPeer.pool(new String[] {
				"destinations.0", "127.0.0.1:" + peer.port(),
				"destinations.0.startServerSignalBytes", "0x0D,0x0A",
				"destinations.0.startSignalBytes", "0x39,0xFF" }));
	}
}
