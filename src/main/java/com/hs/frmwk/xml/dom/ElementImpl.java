/*
 * Children are kept in an ArrayList and attributes in a LinkedHashMap, so both keep insertion
 * order. The parser sets names, attributes and raw text. Name lookups scan the children in order
 * and return the first match, and the typed getters parse the stored strings again on each call.
 */
package com.hs.frmwk.xml.dom;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Element held in memory. ParserImpl builds a tree of these; ConfigurationImpl creates empty
 * ones for missing configuration children.
 */
public class ElementImpl implements Element {
    private String name = null;
    private Element parent = null;
    private ArrayList children = new ArrayList();

    /**
     * Attribute values keyed by name, in the order they were first set.
     */
    private LinkedHashMap attributes = new LinkedHashMap();

    /**
     * Character data as handed to setText, untrimmed; getText trims it.
     */
    private String text = null;

    public ElementImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public Element getParent() {
        return this.parent;
    }

    public Element getChild(String name) {
        final int childCount = this.children.size();

        for (int i = 0; i < childCount; i++) {
            Element child = (Element) this.children.get(i);

            // "portType" also finds "wsdl:portType"
            String childName = child.getName();
            // The colon is required: "portType" matches "wsdl:portType" but not "xportType".
            if (childName.equals(name) || childName.endsWith(":" + name)) {
                return child;
            }
        }

        return null;
    }

    public int getChildCount() {
        return this.children.size();
    }

    public Element childAt(int index) {
        return (Element) this.children.get(index);
    }

    /**
     * child must be an ElementImpl, the only Element there is.
     */
    public void addChild(Element child) {
        // The parent field is set directly on the child, which is why it is cast to ElementImpl.
        this.children.add(child);
        ((ElementImpl) child).parent = this;
    }

    public String getChildText(String name) {
        Element child = getChild(name);

        return (null != child) ? child.getText() : null;
    }

    public String getText() {
        if (null == this.text) {
            return null;
        }

        // For example "\n  42\n" gives "42", and text that is only whitespace gives null.
        String trimmed = this.text.trim();

        return (0 != trimmed.length()) ? trimmed : null;
    }

    /**
     * Stores the element's character data as given; getText returns it trimmed.
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getAttribute(String name) {
        return (String) this.attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        // Replacing an existing name keeps its original place in the map, and so in
        // getAttributeNames.
        this.attributes.put(name, value);
    }

    public String[] getAttributeNames() {
        return (String[]) this.attributes.keySet().toArray(new String[this.attributes.size()]);
    }

    public int getIntAttribute(String name) {
        int v = 0;

        try {
            // parseInt also throws NumberFormatException for null, so an absent attribute takes
            // the same path as " 12" or "1.5" and gives 0; surrounding spaces are not trimmed.
            v = Integer.parseInt(getAttribute(name));
        } catch (NumberFormatException ignore) {
        }

        return v;
    }

    public long getLongAttribute(String name) {
        long v = 0;

        try {
            v = Long.parseLong(getAttribute(name));
        } catch (NumberFormatException ignore) {
        }

        return v;
    }

    public boolean getBooleanAttribute(String name) {
        // equalsIgnoreCase is false for null, so an absent attribute gives false.
        return "true".equalsIgnoreCase(getAttribute(name));
    }
}
