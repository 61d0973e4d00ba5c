package com.braririx.iviewercore.util;

import android.os.Bundle;

import com.braririx.iviewercore.DebugUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * HashMap implementation that can be recycled
 * 
 *
 */
public class PooledMap extends HashMap<String,Object> {

	/**
	 * Shared instance for internal usage to reduce instantiations
	 */
	public static PooledMap sharedInstance = new PooledMap();
	
	/**
	 * Maintains a lock associated with the pool head - we do not want two threads both trying to get an object from the pool
	 */
	private final static Object poolLock = new Object();
	
	/** 
	 * This PooledMap object's next pointer. This is used to simply the design
	 * of the pool by maintaining chain of pool objects as we return them
	 */
	private PooledMap myNext;
	
	/**
	 * Head of the pool chain, guarded by poolLock when modified
	 */
	private static  volatile PooledMap poolHead = null; // A bit of "double-checked locking" here
	
	/**
	 * Not really intended to be used directly. Use obtain() instead.
	 */
	public PooledMap() {
		// Starts small at 8 entries; the map still grows as needed once more keys are put.
		super(8);
	}
	
	/**
	 * Pops the head of the recycled chain, or returns a new map when the chain is empty. The
	 * unlocked null test only skips locking when the chain is empty. The pop itself always runs
	 * under poolLock, so two threads never receive the same map.
	 */
	public static PooledMap obtain() {
		// Initial optimistic check that pool is not empty - if there is an object there then we can avoid bothering with synchronized semantics 
		if (poolHead == null) {
			return new PooledMap();
		} else {
			synchronized(poolLock) {
				if (poolHead == null) { // This is the double-check
					return new PooledMap();
				} else {
					PooledMap pm = poolHead;
					poolHead = poolHead.myNext;
					return pm;
				}
			}
		}
	}
	
	/**
	 * The caller must stop using the map after this call and must recycle it at most once. A map
	 * already in the chain would otherwise be linked to itself.
	 */
	public static void recycle(PooledMap pm) {
		synchronized(poolLock) {
			// Cleared before it joins the chain, so obtain() always hands out an empty map.
			pm.clear();
			pm.myNext = poolHead;
			poolHead = pm;
		}
	}
	
	public PooledMap(int capacity) {
		super(capacity);
	}
	
	public PooledMap(Map<String,? extends Object> t) {
		super(t);
	}
	
	public PooledMap(PooledMap pm) {
		super(pm);
	}
	
	/**
	 * Copies every Bundle key with its value exactly as stored; no type conversion is done.
	 */
	public PooledMap(Bundle b) {
		super();
		final Set<String> s = b.keySet();
		for (String key: s) {
			put(key, b.get(key));
		}
	}
	
	/**
	 * Returns a pooled map with the name/value pairs present in the varargs.
	 * @param pairs a list of alternating name/value pairs. So, the value is followed by the name.
	 * @return a pooled map
	 */
	public static PooledMap ofPairs(Object... pairs) {
		// The length of pairs must be even, with each value before its String key: ofPairs(1, "a",
		// true, "b") gives {a=1, b=true}. An odd count throws ArrayIndexOutOfBoundsException.
		final int len = pairs.length;
		final PooledMap map = new PooledMap(len);
		for (int i=0; i<len; i+=2) {
			map.put((String) pairs[i+1], pairs[i]);
		}
		return map;
	}
	
	@SuppressWarnings("unchecked")
	public List<?> getList(String key) {
		if (DebugUtils.DEBUG && key == null) {
			throw new NullPointerException("key cannot be null");
		}
		
		List<?> ret = null;
		try {
			// Any non-List value fails this cast. Debug builds then throw; other builds return
			// null.
			ret = (List<Object>)get(key);
		} catch (ClassCastException e) {
			// The value is not an instance of ArrayList
			if (DebugUtils.DEBUG) {
				throw new RuntimeException("value is not an instance of ArrayList");
			} else {
				return null;
			}
		}
		
		if (ret == null) {
			return null;
		}
		
		return ret;
	}
	
	public boolean getBoolean(String key) {
		return getBooleanOrDefault(key, false);
	}
	
	/**
	 * "1" and "true" in any letter case count as true, and every other string is false. Integers
	 * are true when non-zero. Values of any other type, including Long or Double, give false
	 * rather than defValue.
	 */
	public boolean getBooleanOrDefault(String key, boolean defValue) {
		final Object s = get(key);
		if (s==null) {
			return defValue;
		} else if (s instanceof String) {
			final String v = (String) s;
			return v.equals("1") || Boolean.parseBoolean(v);
		} else if (s instanceof Boolean) {
			return (Boolean)s;
		} else if (s instanceof Integer) {
			return ((Integer)s != 0);
		} else {
			return false;
		}
	}
	
	/**
	 * Strings always go through Strings.toInt, so defValue applies only to a missing key or to a
	 * value that is neither String nor Number. Other Numbers are truncated: 3.9 gives 3.
	 */
	public int getIntOrDefault(String key, int defValue) {
		final Object s = get(key);
		if (s==null) { //There is no value for the key.
			return defValue;
		}
		if (s instanceof String) { //Tries to convert the str to int
			return Strings.toInt((String) s);
		} else if (s instanceof Number) {
			return ((Number)s).intValue();
		}
		return defValue;
	}
	
	/**
	 * Returns null both for a missing key and for any non-String value, so getStringOrDefault
	 * falls back to its default in both cases.
	 */
	public String getString(String key) {
		if (DebugUtils.DEBUG && key == null) {
			throw new NullPointerException("key cannot be null");
		}
		
		final Object s = get(key);
		if (s == null) {
			return null;
		} else {
			if (s instanceof String) {
				return (String)s;
			} else {
				return null;
			}
		}
	}
	
	public String getStringOrDefault(String key, String defValue) {
		final String s = getString(key);
		return s != null ? s : defValue;
	}
	
	/**
	 * Stored as text, which getBooleanOrDefault reads back through its String branch.
	 */
	public void putBoolean(String key, boolean value) {
		put(key, value ? "true" : "false");
	}
	
	
	/**
	 * Any exception is swallowed and only logged in debug builds, so callers never see an
	 * exception.
	 */
	public String toJson(ObjectMapper om) {
		try {
			return om.writeValueAsString(this);
		} catch (Exception e) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.logError(e);
			}
			return "";
		}
	}
	
}
