/*
 * Wraps a Socket so that closing it can hand it back to a SocketPool instead of ending the
 * connection, and so that its streams can ignore close requests. The socket hands out one
 * PoolableSocketInputStream and, unless output buffering is on, one PoolableSocketOutputStream.
 * setRealCloseMode pushes its flag to whichever of these streams exist, and the streams set it
 * back to true themselves after an IOException. With useOutBuffer set, writes land in an in-memory
 * PooledByteArrayOutputStream, which callers read back with getOutBufferBytes or
 * flushOutBufferBytes, and this class never sends those bytes on the connection. dispose and
 * realClose bypass the pooling logic and close the real socket.
 */
package com.hs.net.sopool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class PoolableSocket extends Socket {

    static Logger logger = Logger.getLogger(PoolableSocket.class);

    private String host;
    private int port;
    private SocketPool thePool;
    /**
     * Starts true, so a socket nobody configures closes for real; the streams also switch it back
     * to true after an I/O error.
     */
    private boolean realCloseMode = true;
    private boolean resetWhenClearBuffer = false;
    private boolean useOutBuffer = false;
    private int outBufferSize = 8192;
    /**
     * 131072 bytes; clearOutBufferBytes keeps a buffer for reuse only at or below this size.
     */
    private int maxOutBufferSize = 128*1024;
    private PooledByteArrayOutputStream outBuffer;
    private PoolableSocketInputStream poolableSocketIn;
    private PoolableSocketOutputStream poolableSocketOut;
    private long createdTimestamp;
    
    /**
     * Used by PooledServerSocket.accept; host stays null and port stays 0, so getHost and getPort
     * do not describe the remote end.
     */
    public PoolableSocket() {
        createdTimestamp = System.currentTimeMillis();
    }
    
    public PoolableSocket(String host, int port) throws UnknownHostException, IOException {
        super(host, port);
        this.host = host;
        this.port = port;
        createdTimestamp = System.currentTimeMillis();
    }

    public void setUseOutBuffer(boolean b) {
        useOutBuffer = b;
    }
    
    public boolean getUseOutBuffer() {
        return useOutBuffer;
    }

    public void setOutBufferSize(int size) {
        outBufferSize = size;
    }
    
    public int getOutBufferSize() {
        return outBufferSize;
    }
    
    public void setSocketPool(SocketPool pool) {
        thePool = pool;
    }

    /**
     * Copies the flag to streams already created; streams created later pick it up in
     * getInputStream and getOutputStream.
     */
    public void setRealCloseMode(boolean b) {
        realCloseMode = b;
        if (null != poolableSocketIn) {
            poolableSocketIn.setRealCloseMode(b);
        }
        if (null != poolableSocketOut) {
            poolableSocketOut.setRealCloseMode(b);
        }
    }

    public boolean getRealCloseMode() {
        return realCloseMode;
    }

    public void setResetWhenClearBuffer(boolean b) {
        resetWhenClearBuffer = b;
    }

    public boolean getResetWhenClearBuffer() {
        return resetWhenClearBuffer;
    }

    /**
     * The wrapper is created once and cached, so every call returns the same object and later flag
     * changes reach it.
     */
    public InputStream getInputStream() throws IOException {
        if (logger.isDebugEnabled()) logger.debug("Return PoolableSocketInputStream from PoolableSocket");
        if (null == poolableSocketIn) {
            poolableSocketIn = new PoolableSocketInputStream(super.getInputStream(), this);
            poolableSocketIn.setRealCloseMode(realCloseMode);
        }
        return poolableSocketIn;
    }

    public OutputStream getOutputStream() throws IOException {
        // While buffering, written bytes stay in memory; changing useOutBuffer later affects which
        // stream later calls return, not what earlier callers already hold.
        if (useOutBuffer) {
            if (logger.isDebugEnabled()) logger.debug("Return PooledByteArrayOutputStream from PoolableSocket");
            if (null == outBuffer) {
                outBuffer = new PooledByteArrayOutputStream(outBufferSize);
            }
            return outBuffer;
        } else {
            if (logger.isDebugEnabled()) logger.debug("Return PoolableSocketOutputStream from PoolableSocket");
            if (null == poolableSocketOut) {
                poolableSocketOut = new PoolableSocketOutputStream(super.getOutputStream(), this);
                poolableSocketOut.setRealCloseMode(realCloseMode);
            }
            return poolableSocketOut;
        }
    }

    /**
     * Returns null when no buffer exists, such as before the first buffered getOutputStream or
     * after the buffer was dropped.
     */
    public byte[] getOutBufferBytes() {
        byte[] ret = null;
        if (null != outBuffer) {
            ret = outBuffer.toByteArray();
        }
        return ret;
    }

    /**
     * With resetWhenClearBuffer set, a 100000-byte buffer is reset and reused, while a 200000-byte
     * one exceeds 131072 and is dropped, so the next getOutputStream allocates a fresh one of
     * outBufferSize; with the flag unset the buffer is always dropped.
     */
    public void clearOutBufferBytes() {
        if (null != outBuffer) {
            if (resetWhenClearBuffer) {
                // buffers grown beyond maxOutBufferSize are discarded instead of reset
                try {
                    if (outBuffer.size() > maxOutBufferSize) {
                        try {
                            outBuffer.close();
                        } catch (IOException ce) {} finally {
                            outBuffer = null;
                        }
                    } else {
                        outBuffer.reset();
                    }
                } catch (Exception e) {
                    // A failure while checking or resetting also drops the buffer, so a buffer in
                    // an unknown state is not reused.
                    try {
                        outBuffer.close();
                    } catch (Exception ce) {} finally {
                        outBuffer = null;
                    }
                }
            } else {
                try {
                    outBuffer.close();
                } catch (IOException ce) {} finally {
                    outBuffer = null;
                }
            }
        }
    }

    /**
     * The bytes are copied before clearing, because clearing may reset or drop the buffer they
     * live in.
     */
    public byte[] flushOutBufferBytes() {
        byte[] buf = getOutBufferBytes();
        clearOutBufferBytes();
        return buf;
    }
    
    public void shutdownInput() throws IOException {
        if (realCloseMode) {
            if (logger.isDebugEnabled()) logger.debug("PoolableSocket will shtudownInput really!");
            super.shutdownInput();
        } else {
            if (logger.isDebugEnabled()) logger.debug("dummy shutdownInput of PoolableSocket");
        }
    }

    public void shutdownOutput() throws IOException {
        if (realCloseMode) {
            if (logger.isDebugEnabled()) logger.debug("PoolableSocket will shtudownOutput really!");
            super.shutdownOutput();
        } else {
            if (logger.isDebugEnabled()) logger.debug("dummy shutdownOutput of PoolableSocket");
        }
    }
    
    /**
     * With a pool set, the socket is handed back under the "host:port" key and is not closed here,
     * whatever realCloseMode says; a failure to return it is logged, not thrown.
     */
    public void close() throws IOException {
        if (null != thePool) {
            try {
                if (logger.isDebugEnabled()) logger.debug(new StringBuffer().append("dummy close of PoolableSocket: host:[").append(host).append("] port:[").append(port).append("]").toString());
                thePool.returnSocket(getDestination(host, port), this);
            } catch (Exception e) {
                logger.error(new StringBuffer().append("Cannot return socket to the pool: ").append(e.getMessage()).toString());
            }
        } else {
            // A socket that never connected, as when the constructor fails, has nothing to keep.
            if (realCloseMode || !isConnected()) {
                if (logger.isDebugEnabled()) logger.debug("Server will close PoolableSocket really.");
                super.close();
            } else {
                if (logger.isDebugEnabled()) logger.debug("Server will close PoolableSocket.");
            }
        }
    }

    protected void realClose() throws IOException {
        super.close();
    }

    public String getHost() {
        return host;
    }

    /**
     * Overrides Socket.getPort and returns the port given to the constructor, which is 0 for
     * accepted sockets; the factory's release builds its pool key from this value.
     */
    public int getPort() {
        return port;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    /**
     * Unlike close, ignores both the pool and realCloseMode; an error from closing is swallowed.
     */
    public void dispose() {
        try {
            super.close();  // call the superclass' close() to really close the socket
        } catch (IOException e) {
            // ignore
        }
    }

    public void activate() {
        // do nothing
    }

    public void passivate() {
        // do nothing
    }

    /**
     * Builds the same "host:port" format as PoolableSocketFactory, so close returns the socket
     * under the key it was borrowed with.
     */
    private static String getDestination(String host, int port) {
        return new StringBuffer(host).append(':').append(port).toString();
    }
}
