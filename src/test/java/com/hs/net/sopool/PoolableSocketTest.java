/*
 * Exercises PoolableSocket against a LoopbackPeer that is started before each test and closed
 * after it. With a pool, close returns the socket to that pool; without one, close acts only in
 * real-close mode. A failing stream call turns real-close mode on. An optional in-memory output
 * buffer holds writes until they are fetched or cleared.
 */
package com.hs.net.sopool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PoolableSocketTest {

	private LoopbackPeer peer;

	@Before
	public void startPeer() throws IOException {
		peer = new LoopbackPeer();
	}

	@After
	public void stopPeer() throws IOException {
		peer.close();
	}

	@Test
	public void closeWithAPoolReturnsItUnderHostAndPortAndLeavesItOpen() throws Exception {
		DefaultSocketPool sockPool = LoopbackPeer.pool(new String[] {
				"destinations.0", "127.0.0.1:" + peer.port() });
		PoolableSocket soc = (PoolableSocket) new PoolableSocketFactory(sockPool)
				.createSocket("127.0.0.1", peer.port());
		// Even with real-close mode on, close on a pooled socket hands it back to the pool and
		// leaves it open.
		soc.setRealCloseMode(true);
		soc.close();

		assertFalse(soc.isClosed());
		GenericObjectPool pool = LoopbackPeer.poolOf(sockPool, "127.0.0.1:" + peer.port());
		assertEquals(1, pool.getNumIdle());
		soc.dispose();
	}

	@Test
	public void closeWithoutAPoolClosesOnlyInRealCloseMode() throws Exception {
		PoolableSocket soc = new PoolableSocket("127.0.0.1", peer.port());
		// With no pool and real-close mode off, close leaves the socket open.
		soc.setRealCloseMode(false);
		soc.close();
		assertFalse(soc.isClosed());

		soc.setRealCloseMode(true);
		soc.close();
		assertTrue(soc.isClosed());
	}

	@Test
	public void aConnectThatFailsInTheConstructorLeavesNoDescriptorOpen() throws Exception {
		// Counts this process's open descriptors through the Linux /proc filesystem, so the test
		// needs that filesystem.
		File descriptors = new File("/proc/self/fd");
		int before = 0;
		// Counting starts before attempt 1, leaving 20 measured attempts, so a leak of one
		// descriptor per failed connect would raise the count by at least 20.
		for (int i = 0; i <= 20; i++) {
			// the first attempt may open what later ones reuse, so counting starts after it
			if (1 == i) {
				before = descriptors.list().length;
			}
			try {
				// "[::1" has an unclosed bracket, so the host lookup fails with
				// UnknownHostException inside the constructor.
				new PoolableSocket("[::1", peer.port());
				fail("an invalid host connected");
			} catch (UnknownHostException e) {
				// expected
			}
		}
		// The count must not have grown, showing a failed constructor releases whatever it opened.
		assertTrue(descriptors.list().length <= before);
	}

	@Test
	public void anIOExceptionFromAStreamSwitchesToRealCloseMode() throws Exception {
		PoolableSocket soc = new PoolableSocket("127.0.0.1", peer.port());
		soc.setRealCloseMode(false);
		InputStream in = soc.getInputStream();
		OutputStream out = soc.getOutputStream();
		// realClose closes the socket while the streams are still held, so their next call throws.
		soc.realClose();
		try {
			in.read();
			fail("read on a closed socket");
		} catch (IOException e) {
			assertTrue(soc.getRealCloseMode());
		}

		// The mode is cleared again so the write shows on its own that a failing write also sets
		// it.
		soc.setRealCloseMode(false);
		try {
			out.write(1);
			fail("write on a closed socket");
		} catch (IOException e) {
			assertTrue(soc.getRealCloseMode());
		}
	}

	@Test
	public void outBufferKeepsWritesOffTheWireUntilFlushed() throws Exception {
		PoolableSocket soc = new PoolableSocket("127.0.0.1", peer.port());
		soc.setUseOutBuffer(true);
		soc.getOutputStream().write(new byte[] { 1, 2, 3 });
		soc.setUseOutBuffer(false);
		// Buffering is off now, so this byte goes to the connection and the peer's first byte is
		// 9, not 1.
		soc.getOutputStream().write(9);

		assertEquals(9, peer.next().getInputStream().read());
		// flushOutBufferBytes returns the buffered 1, 2, 3 and drops the buffer, so
		// getOutBufferBytes then gives null.
		assertArrayEquals(new byte[] { 1, 2, 3 }, soc.flushOutBufferBytes());
		assertNull(soc.getOutBufferBytes());
		soc.dispose();
	}

	@Test
	public void clearWithResetKeepsTheBufferUnlessItGrewPast128KiB() throws Exception {
		// The no-argument constructor opens no connection; only the output buffer is exercised.
		PoolableSocket soc = new PoolableSocket();
		soc.setResetWhenClearBuffer(true);
		soc.setUseOutBuffer(true);
		OutputStream buffer = soc.getOutputStream();
		// Exactly 128 KiB (131072 bytes) is within the limit, so clearing resets the same stream
		// to zero length.
		buffer.write(new byte[128 * 1024]);
		soc.clearOutBufferBytes();
		assertSame(buffer, soc.getOutputStream());
		assertEquals(0, soc.getOutBufferBytes().length);

		// This pushes the buffer to 131073 bytes, one past the limit. Clearing then drops the
		// stream, so getOutBufferBytes gives null and getOutputStream hands out a new one.
		buffer.write(new byte[128 * 1024 + 1]);
		soc.clearOutBufferBytes();
		assertNull(soc.getOutBufferBytes());
		assertNotSame(buffer, soc.getOutputStream());
	}
}
