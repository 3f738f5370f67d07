/*
 * Runs one SocketClients.SocketCall against a SocketServer on a free loopback port, using a socket
 * borrowed from the pool. It checks that the reply is printed and that the socket goes back to the
 * pool to be handed out again.
 */
package com.hs.net.sopool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.Test;

public class SocketClientsTest {

	@Test
	public void callPrintsTheReplyAndReturnsItsSocketToThePool() throws Exception {
		int port = LoopbackPeer.startSocketServer();
		DefaultSocketPool sockPool = LoopbackPeer.pool(new String[] {
				"destinations.0", "127.0.0.1:" + port,
				"destinations.0.startSignalBytes", "0x39,0x39" });
		PoolableSocketFactory soFactory = new PoolableSocketFactory(sockPool);
		Socket soc = soFactory.createSocket("127.0.0.1", port);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer to capture what the call prints, and the finally
		// block restores it even if the call throws.
		System.setOut(new PrintStream(printed, true));
		try {
			SocketClients.SocketCall call = new SocketClients.SocketCall(
					new SocketClients("127.0.0.1", port, 1, 1), soc);
			call.start();
			// The wait is capped at 10 s, so a stuck call cannot hang the test.
			call.join(10000);
		} finally {
			System.setOut(out);
		}

		assertTrue(printed.toString(), printed.toString().contains("java.util.Date"));
		GenericObjectPool pool = LoopbackPeer.poolOf(sockPool, "127.0.0.1:" + port);
		assertEquals(1, pool.getNumIdle());
		// Getting back the same object proves the call returned the socket to the pool instead of
		// closing it.
		assertSame(soc, soFactory.createSocket("127.0.0.1", port));
		sockPool.close();
	}
}
