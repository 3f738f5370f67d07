/*
 * Turns configuration into one socket pool per host:port destination, all pools sharing the same
 * limits. configure reads the def* settings and builds destInfoList, expanding each port range
 * into separate Destination entries. initialize, which must run after configure, turns each entry
 * into a GenericObjectPool backed by a PoolingSocketFactory and stores it in thePoolMap under its
 * host:port string. borrowSocket, returnSocket, close and containsDestination then look pools up
 * by that same string, so they give useful results only after initialize.
 */
package com.hs.net.sopool;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * The DefaultSocketPool hold any number of socket pools for multi destinations.
 * For every socket pool, the configurations are the same. It uses commons-pool.
 * 
 */
@SuppressWarnings("unchecked")
public class DefaultSocketPool extends AbstractLogEnabled implements SocketPool, 
		Configurable, Initializable, Startable {
	
	static Logger logger = Logger.getLogger(DefaultSocketPool.class);

	/**
	 * Maps each "host:port" string to its ObjectPool. It is null until initialize runs, and every
	 * lookup method reads it.
	 */
	private HashMap thePoolMap = null;

	
	/**
	 * Each def* value is applied identically to every pool. The value shown is kept unless
	 * configure finds a matching property that parses.
	 */
	private int defMaxActive = 10;

	private int defMaxIdle = 10;

	private long defMaxWait = 60000;

	private long defMinEvictableIdleTimeMillis = 600000;

	private boolean defTestOnBorrow = false;

	private boolean defTestOnReturn = false;

	private boolean defTestWhileIdle = false;

	/**
	 * Holds one of this class's WHEN_EXHAUSTED_* constants, and initialize passes it unchanged to
	 * setWhenExhaustedAction.
	 */
	private byte defExhaustedActionOption = WHEN_EXHAUSTED_GROW;

	/**
	 * Handed to each PoolingSocketFactory rather than to the pool itself.
	 */
	private long defMaxDuration = 1800000;

	/**
	 * If the same host:port is configured twice, initialize puts the second pool over the first in
	 * thePoolMap, so only one pool survives.
	 */
	private ArrayList destInfoList = null;
	
	/**
	 * Each child element becomes one property, named by its "property" attribute with the element
	 * text as the value. A child missing either one throws, and that child is skipped.
	 */
	public void configure(Configuration config) {
		Properties props = new Properties();
		Configuration[] children = config.getChildren();
		// getChildren may return null, which is treated as having no children.
		int childCount = null == children ? 0 : children.length;
		for (int i = 0; i < childCount; i ++) {
			Configuration child = children[i];
			try {
				String property = child.getAttribute("property");
				String value = child.getValue();
				props.setProperty(property, value);
			} catch (Exception e) {
				// ignore
			}
		}
		
		this.configure(props);
	}
	
    public void configure(Properties props) {
		//DefaultSocketPool Parameter Names and Default Values
		//	DefaultSocketPool.defMaxActive = 10
		//	DefaultSocketPool.defMaxIdle = 10
		//	DefaultSocketPool.defMaxWait = 60000
		//	DefaultSocketPool.defMinEvictableIdleTimeMillis = 600000
		//	DefaultSocketPool.defTestOnBorrow = false
		//	DefaultSocketPool.defTestOnReturn = false
		//	DefaultSocketPool.defTestWhileIdle = false
		//	DefaultSocketPool.defExhaustedActionOption = grow
		//	DefaultSocketPool.defMaxDuration = 1800000
		//	DefaultSocketPool.destinations.0 =
		//	DefaultSocketPool.destinations.0.startServerSignalBytes =
		//	DefaultSocketPool.destinations.0.startSignalBytes =
    	String clazzName = this.getClass().getName();
    	// Keys are prefixed with the runtime class name, so a subclass reads keys under its own
    	// name, not DefaultSocketPool's.
    	defMaxActive = getPropertyAsInteger(props,
    			clazzName+".defMaxActive", defMaxActive);
    	defMaxIdle = getPropertyAsInteger(props, 
    			clazzName+".defMaxIdle", defMaxIdle);    	
    	defMaxWait = getPropertyAsLong(props,
    			clazzName+".defMaxWait", defMaxWait);
    	defMinEvictableIdleTimeMillis = getPropertyAsLong(props,
    			clazzName+".defMinEvictableIdleTimeMillis", defMinEvictableIdleTimeMillis);
    	defTestOnBorrow = getPropertyAsBoolean(props,
    			clazzName+".defTestOnBorrow", defTestOnBorrow);
    	defTestOnReturn = getPropertyAsBoolean(props,
    			clazzName+".defTestOnReturn", defTestOnReturn);
    	defTestWhileIdle = getPropertyAsBoolean(props,
    			clazzName+".defTestWhileIdle", defTestWhileIdle);
    	defMaxDuration = getPropertyAsLong(props, 
    			clazzName+".defMaxDuration",defMaxDuration);

    	// Matching is case-insensitive, and any unrecognised word falls back to grow, as an absent
    	// key does.
    	String exhaustedActionOption = getProperty(props, 
    			clazzName+".defExhaustedActionOption","grow");
    	if ("grow".equalsIgnoreCase(exhaustedActionOption)){
    		defExhaustedActionOption = WHEN_EXHAUSTED_GROW;
    	} else if ("block".equalsIgnoreCase(exhaustedActionOption)){
    		defExhaustedActionOption = WHEN_EXHAUSTED_BLOCK;
    	} else if ("fail".equalsIgnoreCase(exhaustedActionOption)){
    		defExhaustedActionOption = WHEN_EXHAUSTED_FAIL;
    	} else {
    		defExhaustedActionOption = WHEN_EXHAUSTED_GROW;
    	}    	
    	//DefaultSocketPool.destinations.0 = 127.0.0.1:12345
		//DefaultSocketPool.destinations.0.startServerSignalBytes = 0x0D,0x0A
		//DefaultSocketPool.destinations.0.startSignalBytes =
    	destInfoList = new ArrayList();
		// Reads indices 0 to 100. Index 0 is processed even when blank, but from index 1 on the
		// first blank index ends the scan. With only 0 and 2 defined, index 2 is never read.
		for ( int di = 0; di <= 100; di ++ ) {
			String destinations = getProperty(props, 
					clazzName + ".destinations." + di, "");
			if(di > 0 && (null == destinations || "".equals(destinations.trim()))){
				//DefaultSocketPool.destinations.*
				//This is to assume that the socket destinations are defined in a
				//series of sequential order.  That is, if "descinations.1"
				//is not defined, than it indicates that there is no
				//descination definitions having index larger than 1.
				break;
			}
			// Signal bytes are read per index, and every host:port expanded from that index shares
			// the same two arrays.
			byte[] startServerSignalBytes = getPropertyAsByteArray(props,
				clazzName + ".destinations." + di + ".startServerSignalBytes", null);
			byte[] startSignalBytes = getPropertyAsByteArray(props,
				clazzName + ".destinations." + di + ".startSignalBytes", null);
			// ";" separates host:ports tokens. For example "a:1-3;b:5" yields a:1, a:2, a:3 and
			// b:5.
			String[] tokens = split(destinations, ";");
			int tokenLen = null == tokens ? 0 : tokens.length;
			for( int i=0; i < tokenLen; i++ ) {
				String token = tokens[i];
				// Splits at the first colon. Tokens with no colon, or with a colon first (empty
				// host), produce nothing.
				int offset = token.indexOf(':');
				if ( offset > 0 ) {
					String host = token.substring(0, offset);
					String ports = token.substring(offset+1);
					int[] portNums = parseNumberRange(ports);
					int portCount = null == portNums ? 0 : portNums.length;
					for ( int j=0; j < portCount; j++ ) {
						// The key is rebuilt from the parsed int, so "a:007" is stored as "a:7".
						// Callers must use that normalised form for lookups.
						String destination = host + ":" + portNums[j];
						Destination dest = new Destination(
								destination, startServerSignalBytes, startSignalBytes);
						destInfoList.add(dest);
						logger.info("SocketPool destination configured: " + destination);
					}
				}
			}
		}

    }
    
	/**
	 * A second call replaces thePoolMap with new pools, without closing the old ones.
	 */
	public void initialize() {
		//Initializing socket pool map...
    	thePoolMap = new HashMap();
    	Iterator it = destInfoList.iterator();
    	while ( it.hasNext() ) {
    		Destination dest = (Destination) it.next();
    		// Constructed with a null factory; the real factory is attached after it is
    		// configured.
    		GenericObjectPool pool = new GenericObjectPool(null);
    		pool.setMaxActive(defMaxActive);
    		pool.setMaxIdle(defMaxIdle);
    		pool.setMaxWait(defMaxWait);
    		pool.setMinEvictableIdleTimeMillis(defMinEvictableIdleTimeMillis);
    		pool.setTestOnBorrow(defTestOnBorrow);
    		pool.setTestOnReturn(defTestOnReturn);
    		pool.setTestWhileIdle(defTestWhileIdle);
    		pool.setWhenExhaustedAction(defExhaustedActionOption);
    		
    		PoolingSocketFactory factory = new PoolingSocketFactory(dest.getDestination());
    		factory.setStartServerSignalBytes(dest.getStartServerSignalBytes());
    		factory.setStartSignalBytes(dest.getStartSignalBytes());
    		factory.setMaxDuration(defMaxDuration);
    		
    		pool.setFactory(factory);
    		
    		// Uses the same string the factory was built with, so the key matches the socket's
    		// target.
    		thePoolMap.put(dest.getDestination(), pool);
    		
    		if (logger.isDebugEnabled()) {
				logger.debug("[SocketPool Initialized] " + pool);
			}
    	}

	}

	/**
	 * start, stop and dispose do nothing; pools are closed only through the close methods.
	 */
	public void start() {
	}

	public void stop() {
	}

	public void dispose() {
	}

	/**
	 * Before initialize the map is null; the resulting exception is caught and logged, and false
	 * is returned.
	 */
	public boolean containsDestination(String destination) {
		boolean contained = false;
		try {
			contained = thePoolMap.containsKey(destination);
		} catch (Exception e) {
			logger.error("The PoolMap is null: " + e.getMessage());
		}
		return contained;
	}
	
	/**
	 * borrow a socket from the pool
	 * 
	 * @return Socket
	 */
	public Socket borrowSocket(String destination) throws Exception {
		// Returns null, with an error logged, for an unknown destination. Exceptions from
		// borrowObject, including exhaustion under the fail option or a timeout after defMaxWait
		// under block, reach the caller.
		Socket soc = null;
		ObjectPool pool = (ObjectPool) thePoolMap.get(destination);
		if (null != pool) {
			if (logger.isDebugEnabled()) {
				logger.debug("trying to borrow socket from the pool");
			}
			soc = (Socket) pool.borrowObject();
			if (logger.isDebugEnabled()) {
				logger.debug("succeeded in borrowing socket from the pool:" + soc);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Pool[" + destination + "]: "
						+ "Active=" + pool.getNumActive() 
						+ ", Idle=" + pool.getNumIdle());
			}
		} else {
			logger.error("Cannot find socket pool map for the destination: "+destination);
		}
		return soc;
	}
	
    /**
     * Return an instance to its pool.
     * @param destination
     * @param soc
     * @throws Exception
     */
    public void returnSocket(String destination, Socket soc) throws Exception {
		// An unknown destination is silently ignored. A socket must be returned under the same key
		// it was borrowed with, or it ends up in another pool.
		ObjectPool pool = (ObjectPool) thePoolMap.get(destination);
		if (null != pool) {
			if (logger.isDebugEnabled()) {
				logger.debug("trying to return socket to the pool: " + soc);
			}
			pool.returnObject(soc);
			if (logger.isDebugEnabled()) {
				logger.debug("succeeded in returning socket to the pool:" + soc);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Pool[" + destination + "]: "
						+ "Active=" + pool.getNumActive() 
						+ ", Idle=" + pool.getNumIdle());
			}
		}
    }
    
    /**
     * Close the socket pool for the specified destination.
     * @param destination
     * @throws Exception
     */
    public void close(String destination) throws Exception {
    	// The closed pool stays in thePoolMap, so containsDestination still reports it afterwards.
    	ObjectPool pool = (ObjectPool) thePoolMap.get(destination);
    	if ( null != pool ) {
    		pool.close();
    	} else {
    		if (logger.isDebugEnabled()) {
    			logger.debug("Can't find the SocketPool");
    		}
    	}
    }

    /**
     * Close all socket pools.
     * @throws Exception
     */
    public void close() throws Exception {
		// Closes each pool but keeps every map entry.
		Iterator it = thePoolMap.keySet().iterator();
		while ( it.hasNext() ) {
			String destination = (String) it.next();
			ObjectPool pool = (ObjectPool) thePoolMap.get(destination);
			pool.close();		
		}
    }

    /**
     * Returns the map of destinations to their ObjectPools.
     * @return PoolObject
     */
    public Object getPoolObject(){
    	// Hands out the live map, so changes made by the caller affect later lookups here.
    	return thePoolMap;
    }
    
//////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Fetch a property from the specified set of properties, and return its value.
	 * 
	 * @param props The set of properties to search
	 * @param propName The property name to read
	 * @param defaultValue If the property is NOT found, use this default.
	 * @return The value of the property.
	 */
	private String getProperty(Properties props, String propName, String defaultValue) {
		// Only an absent key falls back to the default; an empty string is returned as is.
		String v = props.getProperty(propName);
		if (null == v) {
			v = defaultValue;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Return Porperty Value " + propName+":["+ v +"]");
		}
		return v;
	}

	private int getPropertyAsInteger(Properties props, String propName, int defaultValue) {
		int iv = 0;
		String v = props.getProperty(propName);
		if (null == v) {
			iv = defaultValue;
		} else {
			try {
				// A value that does not parse, such as "ten", gives the default instead.
				iv = Integer.parseInt(v);
			} catch (Exception e) {
				iv = defaultValue;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Return Porperty Value " + propName+":["+ v +"]");
		}
		return iv;
	}

	private long getPropertyAsLong(Properties props, String propName, long defaultValue) {
		long lv = 0;
		String v = props.getProperty(propName);
		if (null == v) {
			lv = defaultValue;
		} else {
			try {
				lv = Long.parseLong(v);
			} catch (Exception e) {
				lv = defaultValue;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Return Porperty Value " + propName+":["+ v +"]");
		}
		return lv;
	}

	private boolean getPropertyAsBoolean(Properties props, String propName, boolean defaultValue) {
		boolean bv = false;
		String v = props.getProperty(propName);
		if (null == v) {
			bv = defaultValue;
		} else {
			// A present value is true only if it is exactly lowercase "true". "TRUE" or "yes" give
			// false, not the default.
			bv = "true".equals(v);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Return Porperty Value " + propName+":["+ v +"]");
		}
		return bv;
	}
	
	/**
	 * "0x41" is parsed as hex and gives 0x41. Any other non-empty value gives its first byte in
	 * the platform charset. A failed hex parse or an empty value gives 0, not the default.
	 */
	private byte getPropertyAsByte(Properties props, String propName, byte defaultValue) {
		byte bv = 0;
		String v = props.getProperty(propName);
		if (null == v) {
			bv = defaultValue;
		} else if (v.startsWith("0x")) {
			try {
				bv = (byte) Integer.parseInt(replace(v,"0x",""), 16);
			} catch (Exception e) {}
		} else if ( v.length() > 0 ){
			bv = v.getBytes()[0];
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Return Porperty Value " + propName+":["+ v +"]");
		}
		return bv;
	}

	/**
	 * Only the first token is checked for the "0x" prefix. "0x0D,0x0A" and "0x0D,0A" both give
	 * {13,10}, and a token that fails to parse leaves 0 in its slot. Values without the prefix
	 * become raw bytes in the platform charset.
	 */
	private byte[] getPropertyAsByteArray(Properties props, String propName, byte[] defaultValue) {
		byte[] bytes = null;
		String v = props.getProperty(propName);
		if (null == v) {
			bytes = defaultValue;
		} else if (v.startsWith("0x")) {
			String[] tokens = split(v, ",");
			int tokenLen = null == tokens ? 0 : tokens.length;
			bytes = new byte[tokenLen];
			for ( int i=0; i < tokenLen; i++ ) {
				try {
					bytes[i] = (byte) Integer.parseInt(replace(tokens[i],"0x",""), 16);
				} catch (Exception e) {}
			}
		} else {
			bytes = v.getBytes();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Return Porperty Value " + propName+":["+ v +"]");
		}
		return bytes;
	}
	    
    /**
     * Always returns at least one element: "" gives [""], and "a;b;" gives ["a","b",""].
     */
    private static String[] split(String str, String delim){
    	String[] tokens = null;
    	ArrayList list = new ArrayList();
    	split(str, delim, list);
		int count = list.size();
		tokens = new String[count];
		for ( int i=0; i!=count; i++ ) {
			tokens[i] = (String) list.get(i);
		}
		return tokens;
    }
    
    /**
     * Cuts tokens off the front of str one at a time. A null or empty delimiter adds the whole
     * string as a single token.
     */
    private static void split(String str, String delim, List list) {
    	int offset;
		int delimLen = null == delim ? 0 : delim.length();
		if (delimLen > 0) {
			offset = str.indexOf(delim);
			while ( -1 != offset ) {
				list.add(str.substring(0, offset));
				str = str.substring(offset + delimLen);
				offset = str.indexOf(delim);
			}
		}
		list.add(str);
	}	
	
    /**
     * "1-3,7" gives [1,2,3,7]. Order is kept, duplicates are kept, and items that fail to parse
     * are dropped without notice.
     */
    private static int[] parseNumberRange(String numberRange){
    	int[] numArr = null;
    	ArrayList numList = new ArrayList();
    	String[] tempArr = split(numberRange, ",");
    	int tempArrLen = null == tempArr ? 0 : tempArr.length;
    	for( int i=0; i<tempArrLen; i++ ) {
    		String tempItem = tempArr[i];
    		int offset = tempItem.indexOf('-');
    		// The test offset > 0 makes a leading minus such as "-5" a single number (-5), not a
    		// range.
    		if ( offset > 0 ) {
    			String tempStartNum = tempItem.substring(0, offset);
    			String tempThroughNum = tempItem.substring(offset+1);
    			try {
	    			Integer startNum = new Integer(tempStartNum.trim());
	    			Integer throughNum = new Integer(tempThroughNum.trim());
	    			int start = startNum.intValue();
	    			int through = throughNum.intValue();
	    			// Reversed bounds still expand in ascending order, so "5-3" gives 3,4,5. Equal
	    			// bounds take the else branch and give one number.
	    			if ( start < through ){
	    				for ( int j=start; j <= through; j++ ) {
	    					numList.add(new Integer(j));
	    				}
	    			} else {
	    				for ( int j=through; j <= start; j++ ) {
	    					numList.add(new Integer(j));
	    				}
	    			}
    			} catch (Exception e) {
    				//ignore it!
    			}
    		} else {
    			try {
	    			Integer tempNum = new Integer(tempItem.trim());
	    			numList.add(tempNum);
	    		} catch (Exception e) {
	    			
	    		}
    		}
    	}
    	int numListLen = numList.size();
    	numArr = new int[numListLen];
    	Iterator it = numList.iterator();
    	int i = 0;
    	while( it.hasNext() ){
    		Integer num = (Integer) it.next();
    		numArr[i++] = num.intValue();
    	}
    	return numArr;
    }
    
    /**
     * Replaces every non-overlapping occurrence from left to right; when find is absent, the same
     * source object is returned.
     */
    private static String replace(String source, String find, String replace){
    	int findLen = find.length();
    	int offset = source.indexOf(find);
    	if ( -1 != offset ){
	    	int start = 0;
	    	StringBuffer sb = new StringBuffer();
	    	while(offset!=-1){
	    		sb.append(source.substring(start,offset));
	    		sb.append(replace);
	    		start = offset + findLen;
	        	offset = source.indexOf(find,start);
	    	}
	    	sb.append(source.substring(start));
			return sb.toString();
    	} else {
    		return source;
    	}
    }
	
	///////////////////////////////////////////////////////////////////////////////////

	public static final byte WHEN_EXHAUSTED_FAIL = 0;
	/**
	 * These values are stored in defExhaustedActionOption and then handed directly to
	 * GenericObjectPool.setWhenExhaustedAction.
	 */
	public static final byte WHEN_EXHAUSTED_BLOCK = 1;
	public static final byte WHEN_EXHAUSTED_GROW = 2;
	
	
	/**
	 * Pairs a normalised host:port key with its two signal arrays. The arrays are kept by
	 * reference and may be null when their properties are absent.
	 */
	class Destination {
		private String destination;
		private byte[] startServerSignalBytes;
		private byte[] startSignalBytes;
		public Destination(String destination, byte[] startServerSignalBytes, byte[] startSignalBytes) {
			super();
			this.destination = destination;
			this.startServerSignalBytes = startServerSignalBytes;
			this.startSignalBytes = startSignalBytes;
		}
		public String getDestination() {
			return destination;
		}
		public byte[] getStartServerSignalBytes() {
			return startServerSignalBytes;
		}
		public byte[] getStartSignalBytes() {
			return startSignalBytes;
		}
	}
}
