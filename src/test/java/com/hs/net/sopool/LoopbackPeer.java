package com.hs.net.sopool;

import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Test helper: a server on a free loopback port that sends each connection it accepts the given
 * opening bytes, and closes it after them when asked to.
 */
class LoopbackPeer {

	static final String PREFIX = DefaultSocketPool.class.getName() + ".";

	final ServerSocket server;
	private final BlockingQueue accepted = new LinkedBlockingQueue();

	LoopbackPeer(final byte[] openingBytes, final boolean closeAfterOpening) throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread() {
			public void run() {
				try {
					while (true) {
						Socket soc = server.accept();
						soc.setSoTimeout(5000);
						soc.getOutputStream().write(openingBytes);
						if (closeAfterOpening) {
							soc.close();
						}
						accepted.add(soc);
					}
				} catch (IOException e) {
					// the server socket was closed
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	LoopbackPeer() throws IOException {
		this(new byte[0], false);
	}

	int port() {
		return server.getLocalPort();
	}

	/**
	 * The server side of the next connection, waited for at most five seconds.
	 */
	Socket next() throws InterruptedException {
		Socket soc = (Socket) accepted.poll(5, TimeUnit.SECONDS);
		assertNotNull("no connection accepted", soc);
		return soc;
	}

	void close() throws IOException {
		server.close();
	}

	/**
	 * A configured and initialized pool; each pair of settings is a key without the class-name
	 * prefix and its value.
	 */
	static DefaultSocketPool pool(String[] settings) {
		Properties props = new Properties();
		for (int i = 0; i < settings.length; i += 2) {
			props.setProperty(PREFIX + settings[i], settings[i + 1]);
		}
		DefaultSocketPool pool = new DefaultSocketPool();
		pool.configure(props);
		pool.initialize();
		return pool;
	}

	/**
	 * The commons-pool pool that the socket pool keeps for the destination.
	 */
	static GenericObjectPool poolOf(DefaultSocketPool sockPool, String destination) {
		return (GenericObjectPool) ((Map) sockPool.getPoolObject()).get(destination);
	}

	/**
	 * Starts a SocketServer on a free port on a daemon thread and returns the port once it
	 * accepts connections.
	 */
	static int startSocketServer() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		final int port = probe.getLocalPort();
		probe.close();
		Thread serving = new Thread() {
			public void run() {
				try {
					new SocketServer(port).startServing();
				} catch (Exception e) {
					// the test that needs it fails on connect
				}
			}
		};
		serving.setDaemon(true);
		serving.start();
		for (int i = 0; i < 50; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return port;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException("SocketServer did not start on " + port);
	}
}
