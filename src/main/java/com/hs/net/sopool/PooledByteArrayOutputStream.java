/*
 * In-memory output buffer for PoolableSocket; close is an explicit no-op, so clearing can call it
 * freely.
 */
package com.hs.net.sopool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PooledByteArrayOutputStream extends ByteArrayOutputStream {

    public PooledByteArrayOutputStream() {
        super();
    }

    public PooledByteArrayOutputStream(int size) {
        super(size);
    }

    public void close() throws IOException {}
}
