/*
 * A buffered input stream whose close does nothing, so the wrapped stream and any bytes still in
 * the buffer remain readable after callers close it.
 */
package com.hs.net.sopool;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class PooledBufferedInputStream extends BufferedInputStream {

    static Logger logger = Logger.getLogger(PooledBufferedInputStream.class);

    public PooledBufferedInputStream(InputStream is) {
        super(is);
    }

    public PooledBufferedInputStream(InputStream is, int bufferSize) {
        super(is, bufferSize);
    }

    public void close() throws IOException {
        if (logger.isDebugEnabled()) logger.debug("dummy close of PooledBufferedInputStream");
    }
}
