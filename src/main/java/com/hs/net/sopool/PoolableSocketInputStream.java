/*
 * Forwards every read operation to the socket's real input stream and, when one throws an
 * IOException, switches the owning PoolableSocket to real-close mode before rethrowing, so a
 * failed connection gets closed rather than reused. close closes the wrapped stream only when its
 * own realCloseMode is set, which PoolableSocket copies in; otherwise it does nothing and the
 * stream stays usable for the next user of the socket.
 */
package com.hs.net.sopool;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class PoolableSocketInputStream extends InputStream {

    static Logger logger = Logger.getLogger(PoolableSocketInputStream.class);

    protected InputStream in;
    protected PoolableSocket psoc;
    /**
     * False until the owning socket sets it, which getInputStream does right after creating this
     * stream.
     */
    private boolean realCloseMode = false;

    public PoolableSocketInputStream(InputStream is, PoolableSocket psoc) {
        this.in = is;
        this.psoc = psoc;
    }

    public void setRealCloseMode(boolean b) {
        realCloseMode = b;
    }

    public void close() throws IOException {
        if (realCloseMode) {
            if (logger.isDebugEnabled()) logger.debug("PoolableSocketInputStream will really close.");
            if (null != in) {
                try {
                    // Errors from the real close are swallowed, so a failed close is not reported
                    // to the caller.
                    in.close();
                } catch (Exception e) {}
            }
        } else {
            if (logger.isDebugEnabled()) logger.debug("dummy close of PoolableSocketInputStream");
        }
    }
  
    public int read() throws IOException {
        try {
            return in.read();
        } catch (IOException e) {
            psoc.setRealCloseMode(true);
            throw e;
        }
    }
  
    /**
     * Goes through this class's three-argument read, which already flags the socket; this catch
     * sets the same flag again.
     */
    public int read(byte b[]) throws IOException {
        try {
            return read(b, 0, b.length);
        } catch (IOException e) {
            psoc.setRealCloseMode(true);
            throw e;
        }
    }
  
    public int read(byte b[], int off, int len) throws IOException {
        try {
            return in.read(b, off, len);
        } catch (IOException e) {
            psoc.setRealCloseMode(true);
            throw e;
        }
    }
  
    public long skip(long n) throws IOException {
        try {
            return in.skip(n);
        } catch (IOException e) {
            psoc.setRealCloseMode(true);
            throw e;
        }
    }
  
    public int available() throws IOException {
        try {
            return in.available();
        } catch (IOException e) {
            psoc.setRealCloseMode(true);
            throw e;
        }
    }
  
    /**
     * mark declares no IOException, so there is nothing here to flag.
     */
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
    }

    public synchronized void reset() throws IOException {
        try {
            in.reset();
        } catch (IOException e) {
            psoc.setRealCloseMode(true);
            throw e;
        }
    }

    public boolean markSupported() {
        return in.markSupported();
    }
}
