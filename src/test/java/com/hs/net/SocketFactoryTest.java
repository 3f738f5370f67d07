/*
 * Checks how SocketFactory.getInstance picks its factory from the system property named after the
 * SocketFactory class, falling back to DefaultSocketFactory. Also checks that the default
 * factory's sockets carry data both ways and really close on release. Tests change both the
 * property and the cached default factory, so restore puts back the value saved at construction
 * and clears the cache after each test.
 */
package com.hs.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import com.hs.net.sopool.PoolableSocketFactory;

public class SocketFactoryTest {

	/**
	 * The property key is the fully qualified class name of SocketFactory.
	 */
	private static final String PROPERTY = SocketFactory.class.getName();

	/**
	 * JUnit builds a new instance for each test method, so this captures the value before that
	 * test changes it.
	 */
	private final String savedProperty = System.getProperty(PROPERTY);

	@After
	public void restore() {
		if (null == savedProperty) {
			System.clearProperty(PROPERTY);
		} else {
			System.setProperty(PROPERTY, savedProperty);
		}
		// Clearing the cached factory makes the next getInstance read the property again.
		SocketFactory.setDefaultSocketFactory(null);
	}

	@Test
	public void getInstanceFollowsThePropertyAndFallsBackToDefault() {
		System.clearProperty(PROPERTY);
		// Each step clears the cache before calling getInstance, or it would return the factory
		// chosen in the previous step.
		SocketFactory.setDefaultSocketFactory(null);
		assertEquals(DefaultSocketFactory.class, SocketFactory.getInstance().getClass());

		System.setProperty(PROPERTY, PoolableSocketFactory.class.getName());
		SocketFactory.setDefaultSocketFactory(null);
		assertEquals(PoolableSocketFactory.class, SocketFactory.getInstance().getClass());

		// A class name that cannot be loaded falls back to DefaultSocketFactory instead of
		// throwing.
		System.setProperty(PROPERTY, "com.hs.net.NoSuchSocketFactory");
		SocketFactory.setDefaultSocketFactory(null);
		assertEquals(DefaultSocketFactory.class, SocketFactory.getInstance().getClass());
	}

	@Test
	public void defaultFactorySocketsCarryDataBothWaysAndReleaseClosesThem() throws Exception {
		SocketFactory factory = new DefaultSocketFactory();
		// Port 0 with a backlog of 1 on the loopback address gives a free port that only this
		// test's client connects to.
		ServerSocket server = factory.createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// A 5000 ms timeout on accept and on each read turns a stuck step into a failure instead
		// of a hang.
		server.setSoTimeout(5000);
		Socket client = factory.createSocket("127.0.0.1", server.getLocalPort());
		Socket peer = server.accept();
		peer.setSoTimeout(5000);
		client.setSoTimeout(5000);

		client.getOutputStream().write(1);
		assertEquals(1, peer.getInputStream().read());
		peer.getOutputStream().write(2);
		assertEquals(2, client.getInputStream().read());

		factory.release(client);
		assertTrue(client.isClosed());
		// Reading -1 at the server end shows release closed the connection itself, not just the
		// client's handle.
		assertEquals(-1, peer.getInputStream().read());
		peer.close();
		server.close();
	}
}
