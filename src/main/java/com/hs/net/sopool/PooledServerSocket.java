/*
 * Listening socket whose accept yields PoolableSocket instances. These come from the no-argument
 * constructor, so they have a null host, port 0 and no pool; their close therefore ends the
 * connection unless realCloseMode is turned off.
 */
package com.hs.net.sopool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class PooledServerSocket extends ServerSocket {
    static Logger logger = Logger.getLogger(PooledServerSocket.class);

    public PooledServerSocket(int port) throws IOException {
        super(port);
        if (logger.isDebugEnabled()) logger.debug("Initialize PooledServerSocket");
    }

    public PooledServerSocket(int port, int backlog) throws IOException {
        super(port, backlog);
        if (logger.isDebugEnabled()) logger.debug("Initialize PooledServerSocket");
    }
    
    public PooledServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
        super(port, backlog, bindAddr);
        if (logger.isDebugEnabled()) logger.debug("Initialize PooledServerSocket");
    }
    
    public Socket accept() throws IOException {
        PoolableSocket soc = new PoolableSocket();
        if (logger.isDebugEnabled()) logger.debug("PooledServerSocket is accepting...");
        // implAccept connects the socket created just above, so the returned object keeps the
        // PoolableSocket type and its close behaviour.
        implAccept(soc);
        if (logger.isDebugEnabled()) logger.debug(new StringBuffer().append("PooledServerSocket accepts a socket: ").append(soc).toString());
        return soc;
    }
}
