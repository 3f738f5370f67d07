/*
 * Checks PoolableSocketFactory over a DefaultSocketPool. It serves only destinations listed in the
 * pool and returns null for others. release puts a borrowed socket back into the pool for the host
 * and port it was created with, instead of closing it.
 */
package com.hs.net.sopool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.Test;

public class PoolableSocketFactoryTest {

	@Test
	public void aDestinationThatIsNotConfiguredGivesNoSocket() throws Exception {
		PoolableSocketFactory factory = new PoolableSocketFactory(LoopbackPeer.pool(new String[] {
				"destinations.0", "127.0.0.1:1" }));
		assertTrue(factory.containsDestination("127.0.0.1", 1));
		assertFalse(factory.containsDestination("127.0.0.1", 2));
		// An unlisted port yields null rather than an exception, so callers have to check the
		// result.
		assertNull(factory.createSocket("127.0.0.1", 2));
	}

	@Test
	public void releaseReturnsTheSocketUnderTheHostAndPortItWasBorrowedBy() throws Exception {
		LoopbackPeer peer = new LoopbackPeer();
		DefaultSocketPool sockPool = LoopbackPeer.pool(new String[] {
				"destinations.0", "localhost:" + peer.port() });
		PoolableSocketFactory factory = new PoolableSocketFactory(sockPool);
		// "localhost" is used both to borrow and in the pool key, so release has to find the pool
		// under that same name.
		Socket soc = factory.createSocket("localhost", peer.port());

		factory.release(soc);
		GenericObjectPool pool = LoopbackPeer.poolOf(sockPool, "localhost:" + peer.port());
		assertEquals(1, pool.getNumIdle());
		// The socket stays open after release; sockPool.close does the real close.
		assertFalse(soc.isClosed());
		sockPool.close();
		peer.close();
	}
}
