/*
 * A plain java.net socket factory. Every createSocket and createServerSocket overload builds a new
 * socket straight from its arguments. release closes the socket for real and only logs a failed
 * close. Every containsDestination overload answers true, so no host or port is refused. Apart
 * from the logger, nothing is shared between calls.
 */
package com.hs.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * The factory getInstance falls back to: plain java.net sockets, opened to any destination and
 * really closed on release.
 */
public class DefaultSocketFactory extends SocketFactory {

	/**
	 * Shared class logger; only release writes to it.
	 */
	static Logger logger = Logger.getLogger(DefaultSocketFactory.class);

	public DefaultSocketFactory() {
	}

	public Socket createSocket(InetAddress address, int port)
			throws IOException {
		return new Socket(address, port);
	}

	public Socket createSocket(InetAddress address, int port,
			InetAddress bindAddress, int bindPort) throws IOException {
		return new Socket(address, port, bindAddress, bindPort);
	}

	public Socket createSocket(String host, int port)
			throws UnknownHostException, IOException {
		return new Socket(host, port);
	}

	public Socket createSocket(String host, int port,
			InetAddress bindAddress, int bindPort)
			throws UnknownHostException, IOException {
		return new Socket(host, port, bindAddress, bindPort);
	}

	/**
	 * Really closes the socket. A close error is only logged.
	 */
	public void release(Socket socket) {
		try {
			// This ends the connection itself, so the socket cannot be handed out again after
			// release.
			socket.close();
		} catch (IOException e) {
			// Only the message is logged, not the stack trace, and the caller sees no exception.
			logger.error("Cannot close socket: " + e.getMessage());
		}
	}

	public boolean isStreamClosable() {
		return true;
	}

	public boolean containsDestination(String host, int port) {
		// All four containsDestination overloads return true without any lookup, so this factory
		// serves any host, port and bind address.
		return true;
	}

	public boolean containsDestination(String host, int port,
			InetAddress bindAddress, int bindPort) {
		return true;
	}

	public boolean containsDestination(InetAddress addr, int port) {
		return true;
	}

	public boolean containsDestination(InetAddress addr, int port,
			InetAddress bindAddress, int bindPort) {
		return true;
	}

	public ServerSocket createServerSocket(int port)
			throws IOException, SecurityException {
		// A port of 0 asks the system for a free port, as the tests do.
		return new ServerSocket(port);
	}

	public ServerSocket createServerSocket(int port, int backlog)
			throws IOException {
		return new ServerSocket(port, backlog);
	}

	public ServerSocket createServerSocket(int port, int backlog,
			InetAddress bindAddress) throws IOException {
		return new ServerSocket(port, backlog, bindAddress);
	}

}
