/*
 * Builds, checks and tears down PoolableSocket instances for a commons-pool object pool, all aimed
 * at the host and port fixed at construction. makeObject opens a socket, can read and compare a
 * fixed greeting from the server, then can write a fixed signal to it. The pool calls activate,
 * passivate, validate and destroy around each borrow and return. The signal settings and
 * maxDuration are read on each call, so set them before the pool starts making sockets.
 */
package com.hs.net.sopool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.log4j.Logger;

public class PoolingSocketFactory extends BasePoolableObjectFactory {

	static Logger logger = Logger.getLogger(PoolingSocketFactory.class);

	private String host;
	private int port;

	private boolean isStartServerSignalBytesSet;
	private byte[] startServerSignalBytes;
	private int startServerSignalBytesLen;

	private boolean isStartSignalBytesSet;
	private byte[] startSignalBytes;
	private int startSignalBytesLen;

	private long maxDuration = 0L;

	/**
	 * Splits at the first colon: name:7001 gives host name and port 7001. With no colon, host
	 * stays null and port stays 0; an unparsable port also leaves 0.
	 */
	public PoolingSocketFactory(String destination) {
		int idx = destination.indexOf(':');
		if (-1 != idx) {
			host = destination.substring(0, idx);
			try {
				port = Integer.parseInt(destination.substring(idx + 1));
			} catch (Exception e) {
				// ignore
			}
		}
	}

	public PoolingSocketFactory(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * A null or empty array is ignored and keeps any earlier setting; the array is stored as
	 * passed, not copied.
	 */
	public void setStartServerSignalBytes(byte[] bytes) {
		if (null != bytes && bytes.length > 0) {
			isStartServerSignalBytesSet = true;
			startServerSignalBytes = bytes;
			startServerSignalBytesLen = bytes.length;
		}
	}

	public void setStartSignalBytes(byte[] bytes) {
		if (null != bytes && bytes.length > 0) {
			isStartSignalBytesSet = true;
			startSignalBytes = bytes;
			startSignalBytesLen = bytes.length;
		}
	}

	/**
	 * Zero or less turns off the age check in validateObject.
	 */
	public void setMaxDuration(long milliseconds) {
		maxDuration = milliseconds;
	}

	public long getMaxDuration() {
		return maxDuration;
	}

	public void activateObject(Object object) throws Exception {
		((PoolableSocket) object).activate();
	}

	public void destroyObject(Object object) throws Exception {
		PoolableSocket soc = (PoolableSocket) object;
		if (logger.isDebugEnabled()) {
			logger.debug("PoolingSocketFactory.destroyObject() now");
		}
		// Each step has its own try so one failure does not skip the later ones, and realClose
		// runs last.
		try {
			soc.shutdownOutput();
		} catch (Exception excp) {
			// ignore
		}
		try {
			soc.shutdownInput();
		} catch (Exception excp) {
			// ignore
		}
		try {
			InputStream in = soc.getInputStream();
			in.close();
		} catch (Exception excp) {
			// ignore
		}
		try {
			OutputStream out = soc.getOutputStream();
			out.close();
		} catch (Exception excp) {
			// ignore
		}
		try {
			soc.realClose();
		} catch (Exception excp) {
			// ignore
		}
	}

	public Object makeObject() throws Exception {
		PoolableSocket soc = new PoolableSocket(host, port);
		soc.setRealCloseMode(false);

		if (isStartServerSignalBytesSet) {
			byte[] recBytes = new byte[startServerSignalBytesLen];
			InputStream is = soc.getInputStream();
			int readLen = 0;
			int curRead = 0;
			// read may return fewer bytes than asked for, so the loop keeps moving the offset
			// until the whole greeting is in.
			while (readLen < startServerSignalBytesLen) {
				curRead = is.read(recBytes, readLen,
						(startServerSignalBytesLen - readLen));
				// stream ended before all start bytes arrived
				if (curRead < 0) {
					break;
				}
				readLen += curRead;
			}
			// A short read throws IOException and a byte mismatch throws RuntimeException. Either
			// one really closes the socket and leaves makeObject without returning it.
			if (readLen != startServerSignalBytesLen) {
				soc.realClose();
				throw new IOException("Cannot read server start bytes.");
			}

			for (int i = 0; i < startServerSignalBytesLen; i++) {
				if (startServerSignalBytes[i] != recBytes[i]) {
					soc.realClose();
					throw new RuntimeException(
							"Failed to validate server start bytes.");
				}
			}
		}

		// The client signal is sent only after any server greeting has passed, so a rejected
		// socket never receives it.
		if (isStartSignalBytesSet) {
			OutputStream os = soc.getOutputStream();
			os.write(startSignalBytes, 0, startSignalBytesLen);

			if (logger.isDebugEnabled()) {
				logger.debug("Make PoolableSocket and write a signal bytes");
			}
		}
		return soc;
	}

	public void passivateObject(Object object) throws Exception {
		((PoolableSocket) object).passivate();
	}

	public boolean validateObject(Object object) {
		boolean valid = false;
		try {
			PoolableSocket soc = (PoolableSocket) object;
			valid = !soc.getRealCloseMode();
			// Example: with maxDuration 500 and a socket created 800 ms ago, 800 < 500 is false,
			// so the pool drops the socket.
			if (valid && maxDuration > 0L) {
				valid = (System.currentTimeMillis() - soc
						.getCreatedTimestamp()) < maxDuration;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("VaidateObject vaid boolean value :[" + valid
						+ "]");
			}
		} catch (Exception excp) {
			// Any failure, such as a wrong object type, is logged and leaves valid false.
			logger.error("ValidateObject Error Occurred ", excp);
		}
		return valid;
	}

}
