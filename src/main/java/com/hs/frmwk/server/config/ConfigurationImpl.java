/*
 * Adapts an Element tree to the Avalon Configuration interface, so configuration readers can walk
 * XML through that interface. Every navigation call (getChild, getChildren) wraps a fresh
 * ConfigurationImpl around a child element of the shared el, and every getter reads an attribute
 * or the text of that same element. The variants that take a default swallow exceptions and fall
 * back to the default. The integer, long and float value variants also treat a parsed 0 as
 * missing.
 */
package com.hs.frmwk.server.config;

import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.ElementImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * Avalon Configuration Wrapper
 * 
 */
public class ConfigurationImpl implements Configuration {

	/**
	 * The wrapped element. Every method dereferences it, so a null passed to the constructor makes
	 * each call throw NullPointerException.
	 */
	private Element el = null;

	public ConfigurationImpl(Element el) {
		this.el = el;
	}

	@Override
	public String getName() {
		return this.el.getName();
	}

	@Override
	public String getLocation() {
		// Returns a fixed message, not a source position.
		return "Location is not supported!";
	}

	@Override
	public String getNamespace() throws ConfigurationException {
		// The namespace is always the empty string.
		return "";
	}

	@Override
	public Configuration getChild(String child) {
		// A missing child yields a new detached ElementImpl that is not added to el. Callers get
		// an empty configuration and the tree stays unchanged, unlike getChild(child, true).
		Element ch = this.el.getChild(child);

		if (null == ch) {
			ch = new ElementImpl(child);
		}

		return new ConfigurationImpl(ch);
	}

	@Override
	public Configuration getChild(String child, boolean createNew) {
		Element ch = this.el.getChild(child);

		// With createNew the new element is attached to el, so later lookups find it. With
		// createNew false, a missing child returns null.
		if (createNew && null == ch) {
			ch = new ElementImpl(child);
			this.el.addChild(ch);
		}

		if (null != ch) {
			return new ConfigurationImpl(ch);
		}

		return null;
	}

	@Override
	public Configuration[] getChildren() {
		// One wrapper per direct child, in the order childAt gives.
		final int childCount = this.el.getChildCount();
		final ConfigurationImpl[] confs = new ConfigurationImpl[childCount];

		for (int i = 0; i < childCount; ++i) {
			confs[i] = new ConfigurationImpl(this.el.childAt(i));
		}

		return confs;
	}

	@Override
	public Configuration[] getChildren(String name) {
		// name is passed to XPathUtil.selectElements as the selection against el. A null result
		// gives an empty array, not null.
		final Element[] chs = XPathUtil.selectElements(this.el, name);
		final int childCount = null == chs ? 0 : chs.length;
		final ConfigurationImpl[] confs = new ConfigurationImpl[childCount];

		for (int i = 0; i < childCount; ++i) {
			confs[i] = new ConfigurationImpl(chs[i]);
		}

		return confs;
	}

	@Override
	public String[] getAttributeNames() {
		return this.el.getAttributeNames();
	}

	@Override
	public String getAttribute(String paramName) throws ConfigurationException {
		return this.el.getAttribute(paramName);
	}

	@Override
	public String getAttribute(String paramName, String defaultValue) {
		// A failure or a null attribute both give defaultValue. An empty string attribute is kept.
		String v = null;

		try {
			v = getAttribute(paramName);
		} catch (Exception ignore) {
		}

		return (null != v ? v : defaultValue);
	}

	@Override
	public int getAttributeAsInteger(String paramName)
			throws ConfigurationException {
		return this.el.getIntAttribute(paramName);
	}

	/**
	 * Falls back to defaultValue when the attribute is absent or not a number; a stored 0 is kept:
	 * count="0" with default 5 gives 0.
	 */
	@Override
	public int getAttributeAsInteger(String paramName, int defaultValue) {
		int v = defaultValue;

		try {
			v = Integer.parseInt(getAttribute(paramName));
		} catch (Exception ignore) {
		}

		return v;
	}

	@Override
	public long getAttributeAsLong(String paramName)
			throws ConfigurationException {
		return this.el.getLongAttribute(paramName);
	}

	@Override
	public long getAttributeAsLong(String paramName, long defaultValue) {
		long v = defaultValue;

		try {
			// Like the integer variant, a stored 0 is kept and only an absent or unparsable value
			// returns defaultValue.
			v = Long.parseLong(getAttribute(paramName));
		} catch (Exception ignore) {
		}

		return v;
	}

	@Override
	public float getAttributeAsFloat(String paramName)
			throws ConfigurationException {
		// Parse failures and a missing attribute are swallowed and give 0, not
		// ConfigurationException.
		float v = 0;

		try {
			v = Float.parseFloat(this.el.getAttribute(paramName));
		} catch (Exception ignore) {
		}

		return v;
	}

	/**
	 * As with integers, a parsed 0.0 is kept and only an absent or unparsable value returns
	 * defaultValue.
	 */
	@Override
	public float getAttributeAsFloat(String paramName, float defaultValue) {
		float v = defaultValue;

		try {
			v = Float.parseFloat(getAttribute(paramName));
		} catch (Exception ignore) {
		}

		return v;
	}

	@Override
	public boolean getAttributeAsBoolean(String paramName) {
		return this.el.getBooleanAttribute(paramName);
	}

	@Override
	public boolean getAttributeAsBoolean(String paramName, boolean defaultValue) {
		// The default applies only when the attribute is absent. A present value is interpreted by
		// Element.getBooleanAttribute.
		return (null != this.el.getAttribute(paramName) ? this.el.getBooleanAttribute(paramName) : defaultValue);
	}

	@Override
	public String getValue() throws ConfigurationException {
		return this.el.getText();
	}

	@Override
	public String getValue(String defaultValue) {
		String v = null;

		try {
			v = getValue();
		} catch (Exception ignore) {
		}

		return (null != v ? v : defaultValue);
	}

	@Override
	public int getValueAsInteger() throws ConfigurationException {
		// Missing or non-numeric text gives 0 instead of throwing.
		int v = 0;

		try {
			v = Integer.parseInt(this.el.getText());
		} catch (Exception ignore) {
		}

		return v;
	}

	@Override
	public int getValueAsInteger(int defaultValue) {
		int v = 0;

		try {
			v = getValueAsInteger();
		} catch (Exception ignore) {
		}

		// Here 0 doubles as "missing". Text "0" with default 5 returns 5, and so does text "abc",
		// because the parse failure leaves 0.
		return (0 != v ? v : defaultValue);
	}

	@Override
	public float getValueAsFloat() throws ConfigurationException {
		float v = 0;

		try {
			v = Float.parseFloat(this.el.getText());
		} catch (Exception ignore) {
		}

		return v;
	}

	@Override
	public float getValueAsFloat(float defaultValue) {
		float v = 0;

		try {
			v = getValueAsFloat();
		} catch (Exception ignore) {
		}

		// Same rule as integers: a parsed 0.0 returns defaultValue.
		return (0 != v ? v : defaultValue);
	}

	@Override
	public boolean getValueAsBoolean() throws ConfigurationException {
		boolean v = false;

		try {
			// Only "true" in any case is true, so "yes" or "1" give false. equalsIgnoreCase(null)
			// is false, so missing text gives false.
			v = "true".equalsIgnoreCase(this.el.getText());
		} catch (Exception ignore) {
		}

		return v;
	}

	@Override
	public boolean getValueAsBoolean(boolean defaultValue) {
		boolean v = false;

		try {
			v = getValueAsBoolean();
		} catch (Exception ignore) {
		}

		// The default is used only when the text is null. Text "yes" with default true returns
		// false.
		return (null != this.el.getText() ? v : defaultValue);
	}

	@Override
	public long getValueAsLong() throws ConfigurationException {
		long v = 0;

		try {
			v = Long.parseLong(this.el.getText());
		} catch (Exception ignore) {
		}

		return v;
	}

	@Override
	public long getValueAsLong(long defaultValue) {
		long v = 0;

		try {
			v = getValueAsLong();
		} catch (Exception ignore) {
		}

		// A parsed 0 returns defaultValue, as with integers.
		return (0 != v ? v : defaultValue);
	}

}
