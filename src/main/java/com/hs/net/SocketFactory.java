package com.hs.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public abstract class SocketFactory {

	static Logger logger = Logger.getLogger(SocketFactory.class);

	private static volatile SocketFactory theFactory = null;
	
	/**
	 * Returns one shared factory for the process. The system property named by this class's full
	 * name picks a SocketFactory subclass, which is loaded through the thread's context class
	 * loader and needs a public no-argument constructor. If the property is unset, or the class
	 * can't be loaded or cast, the error is logged and a DefaultSocketFactory is used. Once set,
	 * the instance is reused on every later call.
	 */
	public static SocketFactory getInstance() {
		if (null == theFactory) {
			if (logger.isDebugEnabled()) {
				logger.debug("theFactory of SocketFactory is null, so will init default factory.");
			}
			synchronized (SocketFactory.class) {
				String factoryClassName = System
						.getProperty(SocketFactory.class.getName());
				if (logger.isDebugEnabled()) {
					logger.debug("factoryClassName: " + factoryClassName);
				}
				// Another thread may have set the factory while this one waited for the lock.
				if (null == theFactory && null != factoryClassName) {
					ClassLoader cl = Thread.currentThread()
							.getContextClassLoader();
					try {
						Class clazz = cl.loadClass(factoryClassName);
						theFactory = (SocketFactory) clazz.newInstance();
					} catch (Exception e) {
						logger.error("Cannot load class: " + factoryClassName
								+ "(" + e.getMessage() + ")");
					}
				}
				// Reached both when no property is set and when loading the named class failed.
				if (null == theFactory) {
					theFactory = new DefaultSocketFactory();
					if (logger.isDebugEnabled()) {
						logger.debug("theFactory of SocketFactory: " + theFactory);
					}
				}
			}
		}
		return theFactory;
	}

	/**
	 * Replaces the instance that getInstance returns. Passing null makes the next getInstance
	 * resolve a factory again.
	 */
	public static void setDefaultSocketFactory(SocketFactory defaultSocketFactory){
		if (logger.isDebugEnabled()) {
			logger.debug("setDefaultSocketFactory called with " + defaultSocketFactory);
		}
		theFactory = defaultSocketFactory;
	}
	
	/**
	 * Creates a connect socket to the specified destination. 
	 * 
	 * @param address the connect address
	 * @param port the connect port
	 * @return the socket
	 * @throws IOException if connect failed
	 */
	public abstract Socket createSocket(InetAddress address, int port)
			throws IOException;

	/**
	 * Creates a connect socket to the specified destination, with the
	 * specified local bind address and port.
	 * 
	 * @param address the connect address
	 * @param port the connect port
	 * @param bindAddress the local interface address to bind to
	 * @param bindPort the local port to bind to
	 * @return the socket
	 * @throws IOException if connect failed
	 */
	public abstract Socket createSocket(InetAddress address, int port,
			InetAddress bindAddress, int bindPort) throws IOException;

	/**
	 * Creates a connect socket to the specified destination.
	 * @param host the connect host
	 * @param port the connect port
	 * @return the socket
	 * @throws IOException if connect failed
	 */
	public abstract Socket createSocket(String host, int port)
			throws UnknownHostException, IOException;

	/**
	 * Creates a connect socket to the specified destination, with the
	 * specified local bind address and port.
	 * @param host the connect host
	 * @param port the connect port
	 * @param bindAddress the local interface address to bind to
	 * @param bindPort the local port to bind to
	 * @return the socket
	 * @throws IOException if connect failed
	 */
	public abstract Socket createSocket(String host, int port,
			InetAddress bindAddress, int bindPort)
			throws UnknownHostException, IOException;

	/**
	 * Release the socket. 
	 * 
	 * @param socket the socket to be released
	 */
	public abstract void release(Socket socket);
		
	/**
	 * check if the stream of the socket will be closed when this socket is released.
	 */
	public abstract boolean isStreamClosable();
	
	/**
	 * The four overloads take the same destination forms as the matching createSocket overloads.
	 */
	public abstract boolean containsDestination(String host, int port);

	public abstract boolean containsDestination(String host, int port,
			InetAddress bindAddress, int bindPort);

	public abstract boolean containsDestination(InetAddress addr, int port);

	public abstract boolean containsDestination(InetAddress addr, int port,
			InetAddress bindAddress, int bindPort);
	
	/**
	 * Creates a server socket to listen on the specified port.
	 * @param port the port number
	 * @return the ServerScoket
	 * @throws IOException if Create server socket failed
	 */
	public abstract ServerSocket createServerSocket(int port)
			throws IOException, SecurityException;

	/**
	 * Creates a server socket to listen on the specified port.
	 * @param port the port number
	 * @param backlog the number of connections to allow to wait.
	 * The precise meaning of this parameter depends on the 
	 * underlying implementation.
	 * Subsequent connection attempts will be refused when the
	 * number of waiting connections is reached.
	 * @return the ServerScoket
	 * @throws IOException if Create server socket failed
	 */
	public abstract ServerSocket createServerSocket(int port, int backlog)
			throws IOException;

	/**
	 * Creates a server socket to listen on the specified port.
	 * @param port the port number
	 * @param backlog the number of connections to allow to wait.
	 * The precise meaning of this parameter depends on the 
	 * underlying implementation.
	 * Subsequent connection attempts will be refused when the
	 * number of waiting connections is reached.
	 * @param bindAddress the local interface address to bind to
	 * @return the ServerScoket
	 * @throws IOException if Create server socket failed
	 */
	public abstract ServerSocket createServerSocket(int port, int backlog,
			InetAddress bindAddress) throws IOException;

}
