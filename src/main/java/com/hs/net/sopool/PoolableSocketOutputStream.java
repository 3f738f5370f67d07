/*
 * Mirrors PoolableSocketInputStream for writing: each write and flush passes to the socket's real
 * output stream, and an IOException switches the owning PoolableSocket to real-close mode before
 * being rethrown. close reaches the real stream only in real-close mode and swallows errors from
 * it; otherwise the stream stays open for reuse.
 */
package com.hs.net.sopool;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class PoolableSocketOutputStream extends OutputStream {

    static Logger logger = Logger.getLogger(PoolableSocketOutputStream.class);

    protected OutputStream out;
    protected PoolableSocket psoc;
    private boolean realCloseMode = false;

    public PoolableSocketOutputStream(OutputStream os, PoolableSocket psoc) {
        this.out = os;
        this.psoc = psoc;
    }

    public void setRealCloseMode(boolean b) {
        realCloseMode = b;
    }

    public void close() throws IOException {
        if (realCloseMode) {
            if (logger.isDebugEnabled()) logger.debug("PoolableSocketInputStream will really close.");
            if (null != out) {
                try {
                    out.close();
                } catch (Exception e) {}
            }
        } else {
            if (logger.isDebugEnabled()) logger.debug("dummy close of PoolableSocketOutputStream");
        }
    }
  
    public void write(int b) throws IOException {
        try {
            out.write(b);
        } catch (IOException e) {
            psoc.setRealCloseMode(true);
            throw e;
        }
    }
  
    /**
     * Calls the wrapped stream's three-argument write directly rather than this class's own, so
     * the flag is set once.
     */
    public void write(byte b[]) throws IOException {
        try {
            out.write(b, 0, b.length);
        } catch (IOException e) {
            psoc.setRealCloseMode(true);
            throw e;
        }
    }
  
    public void write(byte b[], int off, int len) throws IOException {
        try {
            out.write(b, off, len);
        } catch (IOException e) {
            psoc.setRealCloseMode(true);
            throw e;
        }
    }
  
    public void flush() throws IOException {
        try {
            out.flush();
        } catch (IOException e) {
            psoc.setRealCloseMode(true);
            throw e;
        }
    }
}
