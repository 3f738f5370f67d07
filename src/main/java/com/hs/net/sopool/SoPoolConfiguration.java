/*
 * Holds a configuration tree in memory for the Avalon Configuration interface. Each node has a
 * name, an optional string value, string attributes and an ordered list of child nodes, built up
 * with setAttribute and addChild. The typed getters parse the stored strings on each call and turn
 * any parse failure into zero or false rather than an exception. Attribute and child storage is
 * created on first use, so an untouched node answers lookups with null or empty arrays. Location
 * and namespace are not kept and come back as null.
 */
package com.hs.net.sopool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avalon.framework.configuration.Configuration;

public class SoPoolConfiguration implements Configuration {
	
	protected String name = null;

	protected String value = null;

	/**
	 * Created lazily by setAttribute; setting the same name again replaces its value.
	 */
	protected Map attrMap = null;

	/**
	 * Created lazily by addChild; keeps insertion order and allows several children with the same
	 * name.
	 */
	protected List children = null;

	public SoPoolConfiguration(String name) {
		this.name = name;
	}

	public SoPoolConfiguration(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public void setAttribute(String attrName, String attrValue) {
		if (null == attrMap) {
			attrMap = new HashMap();
		}
		attrMap.put(attrName, attrValue);
	}

	public void addChild(Configuration configuration) {
		if (null == children) {
			children = new ArrayList();
		}
		children.add(configuration);
	}

	public String getAttribute(String paramName) {
		String attrValue = null;
		if (null != attrMap) {
			attrValue = (String) attrMap.get(paramName);
		}
		return attrValue;
	}

	public String getAttribute(String name, String defaultValue) {
		String attrValue = getAttribute(name);
		return (null == attrValue) ? defaultValue : attrValue;
	}

	public boolean getAttributeAsBoolean(String paramName) {
		String attrValue = getAttribute(paramName);
		// Only the exact lowercase string true counts; TRUE, yes or a missing attribute all give
		// false.
		return ("true".equals(attrValue));
	}

	public boolean getAttributeAsBoolean(String name, boolean defaultValue) {
		String attrValue = getAttribute(name);
		return (null == attrValue) ? defaultValue : ("true".equals(attrValue));
	}

	public float getAttributeAsFloat(String paramName) {
		float fv = 0.0F;
		try {
			fv = Float.parseFloat(getAttribute(paramName));
		} catch (Exception e) {
			// ignore
		}
		return fv;
	}

	/**
	 * The default is used only when the attribute is missing; a present but unparsable value such
	 * as 12x gives 0, not the default.
	 */
	public float getAttributeAsFloat(String name, float defaultValue) {
		float fv = 0.0F;
		try {
			String sv = getAttribute(name);
			fv = (null == sv) ? defaultValue : Float.parseFloat(sv);
		} catch (Exception e) {
			// ignore
		}
		return fv;
	}

	/**
	 * Missing or unparsable values give 0, because parseInt throws on null or bad text and the
	 * exception is swallowed.
	 */
	public int getAttributeAsInteger(String paramName) {
		int iv = 0;
		try {
			iv = Integer.parseInt(getAttribute(paramName));
		} catch (Exception e) {
			// ignore
		}
		return iv;
	}

	public int getAttributeAsInteger(String name, int defaultValue) {
		int iv = 0;
		try {
			String sv = getAttribute(name);
			iv = (null == sv) ? defaultValue : Integer.parseInt(sv);
		} catch (Exception e) {
			// ignore
		}
		return iv;
	}

	public long getAttributeAsLong(String name) {
		long lv = 0L;
		try {
			String sv = getAttribute(name);
			lv = Long.parseLong(sv);
		} catch (Exception e) {
			// ignore
		}
		return lv;
	}

	public long getAttributeAsLong(String name, long defaultValue) {
		long lv = 0L;
		try {
			String sv = getAttribute(name);
			lv = (null == sv) ? defaultValue : Long.parseLong(sv);
		} catch (Exception e) {
			// ignore
		}
		return lv;
	}

	/**
	 * Names come in the HashMap's iteration order, which is unspecified. Each call returns a fresh
	 * array, which is empty when nothing was set.
	 */
	public String[] getAttributeNames() {
		String[] attrNames = null;
		if (null == attrMap) {
			attrNames = new String[] {};
		} else {
			try {
				Set keySet = attrMap.keySet();
				attrNames = new String[keySet.size()];
				Iterator it = keySet.iterator();
				int i = 0;
				while (it.hasNext()) {
					attrNames[i++] = (String) it.next();
				}
			} catch (Exception e) {
				// ignore
			}
		}
		return attrNames;
	}

	/**
	 * Returns the first child whose name matches, or null when none matches or no child was ever
	 * added.
	 */
	public Configuration getChild(String childName) {
		Configuration child = null;
		if (null != children) {
			Iterator it = children.iterator();
			while (it.hasNext()) {
				Configuration temp = (Configuration) it.next();
				if (childName.equals(temp.getName())) {
					child = temp;
					break;
				}
			}
		}
		return child;
	}

	/**
	 * A missing child is created with that name, appended and returned, so later getChild calls
	 * find the same node.
	 */
	public Configuration getChild(String childName, boolean createNew) {
		Configuration child = getChild(childName);
		if (null == child) {
			child = new SoPoolConfiguration(childName);
			addChild(child);
		}
		return child;
	}

	/**
	 * Copies the list into a new array, so a caller changing the array does not change this node.
	 */
	public Configuration[] getChildren() {
		Configuration[] childArray = null;
		if (null != children) {
			childArray = new Configuration[children.size()];
			int i = 0;
			Iterator it = children.iterator();
			while (it.hasNext()) {
				childArray[i++] = (Configuration) it.next();
			}
		} else {
			childArray = new Configuration[] {};
		}
		return childArray;
	}

	/**
	 * Matches are collected in list order first because the array size is known only after the
	 * scan; no match gives an empty array.
	 */
	public Configuration[] getChildren(String childName) {
		Configuration[] childArray = null;
		if (null != children) {
			ArrayList tempList = new ArrayList();
			int i = 0;
			Iterator it = children.iterator();
			while (it.hasNext()) {
				Configuration temp = (Configuration) it.next();
				if (childName.equals(temp.getName())) {
					tempList.add(temp);
				}
			}
			childArray = new Configuration[tempList.size()];
			it = tempList.iterator();
			while (it.hasNext()) {
				childArray[i++] = (Configuration) it.next();
			}
		} else {
			childArray = new Configuration[] {};
		}
		return childArray;
	}

	public String getLocation() {
		return null;
	}

	public String getName() {
		return this.name;
	}

	public String getNamespace() {
		return null;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * Falls back only on a null value; an empty string is returned as it is.
	 */
	public String getValue(String defaultValue) {
		return (null == this.value) ? defaultValue : this.value;
	}

	public boolean getValueAsBoolean() {
		return ("true".equals(getValue()));
	}

	public boolean getValueAsBoolean(boolean defaultValue) {
		String sv = getValue();
		return (null == sv) ? defaultValue : ("true".equals(sv));
	}

	public float getValueAsFloat() {
		float fv = 0.0F;
		try {
			fv = Float.parseFloat(getValue());
		} catch (Exception e) {
			// ignore
		}
		return fv;
	}

	public float getValueAsFloat(float defaultValue) {
		float fv = 0.0F;
		try {
			String sv = getValue();
			fv = (null == sv) ? defaultValue : Float.parseFloat(sv);
		} catch (Exception e) {
			// ignore
		}
		return fv;
	}

	public int getValueAsInteger() {
		int iv = 0;
		try {
			iv = Integer.parseInt(getValue());
		} catch (Exception e) {
			// ignore
		}
		return iv;
	}

	/**
	 * As with attributes, the default covers only a missing value; a bad number gives 0.
	 */
	public int getValueAsInteger(int defaultValue) {
		int iv = 0;
		try {
			String sv = getValue();
			iv = (null == sv) ? defaultValue : Integer.parseInt(sv);
		} catch (Exception e) {
			// ignore
		}
		return iv;
	}

	public long getValueAsLong() {
		long lv = 0L;
		try {
			lv = Long.parseLong(getValue());
		} catch (Exception e) {
			// ignore
		}
		return lv;
	}

	public long getValueAsLong(long defaultValue) {
		long lv = 0L;
		try {
			String sv = getValue();
			lv = (null == sv) ? defaultValue : Long.parseLong(sv);
		} catch (Exception e) {
			// ignore
		}
		return lv;
	}
}
