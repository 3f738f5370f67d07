/*
 * Runs a load test against one server through a socket pool. It loads pool settings from
 * sopool.properties in the working directory, configures and initializes the pool, then starts
 * testCount times userCount threads, each using a socket from the pool-backed factory. Each thread
 * sends a two-byte header and a serialized Date, reads a length-prefixed reply and prints it as
 * text. All threads start without waiting for earlier ones, and the main thread then blocks on
 * console input.
 */
package com.hs.net.sopool;

import com.hs.net.SocketFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SocketClients {

	static Logger logger = Logger.getLogger(SocketClients.class);

	/**
	 * Sent ahead of the serialized object on every call.
	 */
	private static final byte[] HEADER = new byte[] { 0x31, 0x32 };

	private String host;
	private int port;
	private int userCount;
	private int testCount;

	private Properties soPoolProps = new Properties();
	private DefaultSocketPool sockPool = new DefaultSocketPool();
	private SocketFactory soFactory = new PoolableSocketFactory(sockPool);

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err
					.println("Usage: java SocketClients <host> <port> <userCount> <testCount>");
			System.exit(1);
		}

		String host = args[0];
		int port = Integer.parseInt(args[1]);
		int userCount = Integer.parseInt(args[2]);
		int testCount = Integer.parseInt(args[3]);

		SocketClients clients = new SocketClients(host, port, userCount,
				testCount);
		clients.startCalling();
	}

	public SocketClients(String host, int port, int userCount, int testCount) {
		this.host = host;
		this.port = port;
		this.userCount = userCount;
		this.testCount = testCount;
	}

	/**
	 * A missing or unreadable properties file ends the process with status -1 before the pool is
	 * touched.
	 */
	public void startCalling() {
		try {
			String propPath = "sopool.properties";
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(propPath));
			soPoolProps.load(bis);
			bis.close();
		} catch (Exception excp) {
			excp.printStackTrace();
			System.exit(-1);
		}
		// The pool is configured and initialized here, before the factory hands out any sockets
		// from it.
		sockPool.configure(soPoolProps);
		sockPool.initialize();

		Socket soc = null;

		// Example: userCount 10 and testCount 3 start 30 threads. A failed createSocket only
		// prints its stack trace, and the loop goes on.
		for (int i = 0; i < this.testCount; i++) {
			for (int j = 0; j < this.userCount; j++) {
				try {
					soc = soFactory.createSocket(host, port);
					SocketCall call = new SocketCall(this, soc);
					call.start();
				} catch (Exception excp) {
					excp.printStackTrace();
				}
			}
		}
		// The call threads are daemons, so the JVM could exit under them once main ends; waiting
		// for a key keeps them running.
		System.out.print("All tests are done... Press any key...");
		try {
			System.in.read();
		} catch (Exception e) {
			// ignore
		}
		System.out.println("Bye...");
	}

	static class SocketCall extends Thread {

		private Socket soc;
		private final SocketClients clients;

		public SocketCall(SocketClients clients, Socket soc) {
			this.clients = clients;
			this.soc = soc;
			// Daemon status has to be set before start(), and setting it in the constructor
			// ensures that.
			super.setDaemon(true);
		}

		public void run() {
			OutputStream os = null;
			BufferedOutputStream bos = null;
			DataOutputStream dos = null;
			ObjectOutputStream oos = null;
			InputStream is = null;
			BufferedInputStream bis = null;
			DataInputStream dis = null;
			ObjectInputStream ois = null;
			try {
				os = soc.getOutputStream();
				bos = new BufferedOutputStream(os);
				dos = new DataOutputStream(bos);

				is = soc.getInputStream();
				bis = new BufferedInputStream(is);
				dis = new DataInputStream(bis);

				// The header is flushed on its own before the ObjectOutputStream wraps the same
				// stream, because that constructor writes its own stream header at once.
				dos.write(HEADER, 0, 2);
				dos.flush();

				oos = new ObjectOutputStream(dos);
				Date msg = new Date();
				oos.writeObject(msg);

				// Closing it flushes the serialized Date and closes the streams beneath it.
				oos.close();

				logger.debug("will read size info...");
				// The reply is a four-byte big-endian length followed by that many bytes; a
				// negative length throws when the array is made and is caught below.
				int readSize = dis.readInt();
				logger.debug("readSize: " + readSize);

				byte[] bytes = new byte[readSize];

				logger.debug("will read total bytes...");
				// Blocks until all bytes arrive, or throws EOFException if the stream ends first.
				dis.readFully(bytes, 0, readSize);
				logger.debug("has read total bytes...");

				// Decodes with the platform default charset.
				System.out.println(new String(bytes));

			} catch (Exception excp) {
				excp.printStackTrace();
			} finally {
				// Every shutdown and close has its own try, so a failure such as an already closed
				// stream does not stop the rest.
				try {
					soc.shutdownOutput();
				} catch (Exception excp) {
					// ignore
				}
				try {
					soc.shutdownInput();
				} catch (Exception excp) {
					// ignore
				}
				if (null != dos) {
					try {
						dos.close();
					} catch (Exception excp) {
						// ignore
					}
				}
				if (null != bos) {
					try {
						bos.close();
					} catch (Exception excp) {
						// ignore
					}
				}
				if (null != os) {
					try {
						os.close();
					} catch (Exception excp) {
						// ignore
					}
				}

				if (null != dis) {
					try {
						dis.close();
					} catch (Exception excp) {
						// ignore
					}
				}
				if (null != bis) {
					try {
						bis.close();
					} catch (Exception excp) {
						// ignore
					}
				}
				if (null != is) {
					try {
						is.close();
					} catch (Exception excp) {
						// ignore
					}
				}
				try {
					soc.close();
				} catch (Exception excp) {
					// ignore
				}
			}
		}
	}
}
