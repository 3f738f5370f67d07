/*
 * Supplies client sockets by borrowing them from a SocketPool keyed by "host:port" strings, and
 * creates PooledServerSocket instances for listening. Each borrowed socket is told its pool, so
 * closing it returns it instead of ending the connection; release performs the same return
 * explicitly. Every overload taking an InetAddress converts it to its numeric text form, and local
 * address and port arguments are ignored. Pool errors are logged rather than thrown, so callers
 * get false or null instead of an exception.
 */
package com.hs.net.sopool;

import com.hs.net.SocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class PoolableSocketFactory extends SocketFactory {

    static Logger logger = Logger.getLogger(PoolableSocketFactory.class);

    private SocketPool pool;
    
    /**
     * Leaves pool null, so later pool calls fail, are logged, and yield false or null.
     */
    public PoolableSocketFactory() {}

    public PoolableSocketFactory(SocketPool pool) {
        this.pool = pool;
    }

    public boolean containsDestination(InetAddress address, int port) {
        return containsDestination(address.getHostAddress(), port);
    }
  
    public boolean containsDestination(InetAddress address, int port, InetAddress localAddr, int localPort) {
        return containsDestination(address.getHostAddress(), port);
    }
  
    public boolean containsDestination(String host, int port) {
        boolean ret = false;
        try {
            ret = pool.containsDestination(getDestination(host, port));
        } catch (Exception e) {
            logger.error(new StringBuffer().append("Failed to call hasDestination method: ").append(e.getMessage()).toString());
        }
        return ret;
    }
  
    public boolean containsDestination(String host, int port, InetAddress localAddr, int localPort) {
        return containsDestination(host, port);
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
        return createSocket(address.getHostAddress(), port);
    }
  
    public Socket createSocket(InetAddress host, int port, InetAddress clientHost, int clientPort) throws IOException {
        return createSocket(host.getHostAddress(), port);
    }

    /**
     * Returns null instead of throwing when the pool cannot supply a socket or the result is not a
     * PoolableSocket; setSocketPool must follow the borrow so the socket's close returns it to
     * this pool.
     */
    public Socket createSocket(String host, int port) throws UnknownHostException, IOException {
        PoolableSocket soc = null;
        try{
            soc = (PoolableSocket) pool.borrowSocket(getDestination(host, port));
            soc.setSocketPool(pool);
            if (logger.isDebugEnabled()) logger.debug(new StringBuffer().append("Create Socket Success:[").append(host).append("] [").append(port).append("]").toString());
        }catch(Exception e){
            logger.error("Can't create socket ", e);
        }
        return soc;
    }
  
    public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws UnknownHostException, IOException {
        return createSocket(host, port);
    }

    /**
     * Keys by the host and port the socket was borrowed under. Errors are logged, never thrown.
     */
    public void release(Socket soc) {
        String dest = null;
        try {
            // The cast throws for sockets of another type, which is caught and logged like any
            // other failure; getPort here is PoolableSocket's override, the port used when
            // borrowing.
            dest = getDestination(((PoolableSocket) soc).getHost(), soc.getPort());
            pool.returnSocket(dest, soc);
            if (logger.isDebugEnabled()) logger.debug("Release Socket Success");
        } catch (Exception e) {
            logger.error("Can't release socket ",e);
        }
    }
  
    public boolean isStreamClosable() {
        return false;
    }
  
    public ServerSocket createServerSocket(int port) throws IOException, SecurityException {
        return new PooledServerSocket(port);
    }
  
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new PooledServerSocket(port, backlog);
    }
  
    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
        return new PooledServerSocket(port, backlog, bindAddr);
    }

    private static String getDestination(String host, int port) {
        return new StringBuffer(host).append(':').append(port).toString();
    }
}
