/*
 * Checks how DefaultSocketPool turns configuration into one commons-pool GenericObjectPool per
 * destination. Each pool is keyed by its "host:port" string in the map that getPoolObject returns.
 * Settings arrive either as child elements whose property attribute holds the full class-prefixed
 * key, or as prefixed Properties built by LoopbackPeer.pool. In both cases configure is called
 * before initialize.
 */
package com.hs.net.sopool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.Test;

public class DefaultSocketPoolTest {

	@Test
	public void configureFromAvalonConfigurationSkipsChildrenWithoutProperty() {
		SoPoolConfiguration config = new SoPoolConfiguration("sopool");
		// property() wraps the value in a child element whose property attribute carries the
		// prefixed key.
		config.addChild(property("destinations.0", "h:1"));
		config.addChild(property("defMaxActive", "3"));
		// This child has the key only as its name and no property attribute, so it is skipped and
		// h:2 never becomes a destination.
		config.addChild(new SoPoolConfiguration(LoopbackPeer.PREFIX + "destinations.1", "h:2"));

		DefaultSocketPool sockPool = new DefaultSocketPool();
		sockPool.configure(config);
		sockPool.initialize();

		assertEquals(new HashSet(Arrays.asList(new String[] { "h:1" })),
				((Map) sockPool.getPoolObject()).keySet());
		assertEquals(3, LoopbackPeer.poolOf(sockPool, "h:1").getMaxActive());
	}

	@Test
	public void destinationsExpandPortRangesAndDropWhatDoesNotParse() {
		// Traced: "a:3-5,9" gives a:3, a:4, a:5 and a:9, and the reversed "b:5-3" still gives
		// ports 3 to 5. "nocolon" and "c:x" do not parse and are dropped, while ';' separates
		// hosts. e:1 under index 3 is absent because index 2 is missing.
		DefaultSocketPool sockPool = LoopbackPeer.pool(new String[] {
				"destinations.0", "a:3-5,9;b:5-3;nocolon;c:x",
				"destinations.1", "d:1",
				"destinations.3", "e:1" });
		assertEquals(new HashSet(Arrays.asList(new String[] {
				"a:3", "a:4", "a:5", "a:9", "b:3", "b:4", "b:5", "d:1" })),
				((Map) sockPool.getPoolObject()).keySet());
	}

	@Test
	public void settingsReachEveryPool() {
		// Each row pairs an exhausted-action word with the expected constant. Matching ignores
		// case ("BLOCK", "Fail"), and an unrecognised word such as "shrink" gives
		// WHEN_EXHAUSTED_GROW.
		String[][] actions = {
				{ "BLOCK", "" + DefaultSocketPool.WHEN_EXHAUSTED_BLOCK },
				{ "Fail", "" + DefaultSocketPool.WHEN_EXHAUSTED_FAIL },
				{ "shrink", "" + DefaultSocketPool.WHEN_EXHAUSTED_GROW } };
		for (int i = 0; i < actions.length; i++) {
			DefaultSocketPool sockPool = LoopbackPeer.pool(new String[] {
					"destinations.0", "h:1",
					"defMaxActive", "3",
					"defMaxIdle", "2",
					"defMaxWait", "500",
					"defMinEvictableIdleTimeMillis", "700",
					"defTestOnBorrow", "true",
					"defExhaustedActionOption", actions[i][0] });
			GenericObjectPool pool = LoopbackPeer.poolOf(sockPool, "h:1");
			assertEquals(3, pool.getMaxActive());
			assertEquals(2, pool.getMaxIdle());
			assertEquals(500, pool.getMaxWait());
			assertEquals(700, pool.getMinEvictableIdleTimeMillis());
			assertTrue(pool.getTestOnBorrow());
			// The action word is the assertion message, so a failing row names itself.
			assertEquals(actions[i][0], actions[i][1], "" + pool.getWhenExhaustedAction());
		}
	}

	@Test
	public void closeReallyClosesIdleSockets() throws Exception {
		LoopbackPeer peer = new LoopbackPeer();
		DefaultSocketPool sockPool = LoopbackPeer.pool(new String[] {
				"destinations.0", "127.0.0.1:" + peer.port() });
		// Closing a socket from the pooling factory returns it to the pool idle, so the peer's end
		// stays open until the pool itself is closed.
		new PoolableSocketFactory(sockPool).createSocket("127.0.0.1", peer.port()).close();
		Socket accepted = peer.next();

		sockPool.close();
		// -1 at the server end proves sockPool.close really closed the idle socket's connection.
		assertEquals(-1, accepted.getInputStream().read());
		peer.close();
	}

	/**
	 * Builds a child named "property" whose text is the value and whose property attribute is the
	 * class-prefixed key.
	 */
	private static SoPoolConfiguration property(String key, String value) {
		SoPoolConfiguration child = new SoPoolConfiguration("property", value);
		child.setAttribute("property", LoopbackPeer.PREFIX + key);
		return child;
	}
}
