package com.hs.net.sopool;

import java.net.Socket;

/**
 * <code>SocketPool</code> is an interface for managing a store of pooled
 * <code>Socket</code> instances. If short term caching of
 * <code>Socket</code> instance is required, then a
 * <code>SocketPool</code> can be implemented to store the instances.
 */
public interface SocketPool {

	/**
	 * A socket borrowed for a destination is handed back through returnSocket under that same
	 * destination string.
	 */
	boolean containsDestination(String destination);

	Socket borrowSocket(String destination) throws Exception;

	void returnSocket(String destination, Socket soc) throws Exception;

	void close(String destination) throws Exception;

	void close() throws Exception;

	Object getPoolObject();

}
