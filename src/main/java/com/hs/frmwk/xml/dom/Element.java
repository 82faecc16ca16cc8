/*
 * Declares the read side and the few mutators of the configuration XML tree. Lookup by name goes
 * through getChild, which getChildText builds on, while childAt and getChildCount walk all element
 * children by position, duplicates included. Text and attributes come back as strings or null. The
 * typed attribute getters turn absence and bad input into 0 or false instead of throwing, so a
 * missing attribute cannot be told apart from a written zero. A tree is built with addChild, which
 * also sets the parent that getParent returns, and with setAttribute.
 */
package com.hs.frmwk.xml.dom;

/**
 * A read-mostly XML element tree used for configuration files, block descriptors, server lists
 * and WSDL files.
 * <p>
 * Names of elements and attributes are kept exactly as written in the document, prefix included
 * ("wsdl:portType", "hrmi:command"). When an element is looked up by name (getChild, getChildText
 * and the paths of XPathUtil), a name without prefix also finds an element written with one, so
 * "portType" finds both "portType" and "wsdl:portType". Only element nodes count as children.
 */
public interface Element {

    /**
     * Returns the element name as written in the document.
     */
    public String getName();

    /**
     * Returns the element this one was added to, or null for a root element.
     */
    public Element getParent();

    /**
     * Returns the first child element with the given name, or null when there is none.
     */
    public Element getChild(String name);

    /**
     * Counts element children only, so valid childAt indexes run from 0 to getChildCount() - 1; a
     * leaf gives 0.
     */
    public int getChildCount();

    /**
     * Returns the child element at index, counting element children only, in document order.
     */
    public Element childAt(int index);

    /**
     * Appends child as the last child element and makes this element its parent.
     */
    public void addChild(Element child);

    /**
     * Returns the text of the first child element with the given name, or null when there is no
     * such child or it holds no text.
     */
    public String getChildText(String name);

    /**
     * Returns the element's own character data (CDATA sections included, text inside child
     * elements excluded), joined and trimmed at both ends, or null when there is none or it is
     * only whitespace. Trimming drops the line breaks and indentation around values and code
     * fragments written on their own lines, so that numbers and booleans parse as written.
     */
    public String getText();

    /**
     * Returns the attribute value, or null when the attribute is absent.
     */
    public String getAttribute(String name);

    /**
     * Sets or replaces an attribute; a new attribute is added after the existing ones.
     */
    public void setAttribute(String name, String value);

    /**
     * Returns the attribute names in the order they were written or set; an empty array when
     * there are none.
     */
    public String[] getAttributeNames();

    /**
     * Returns the attribute as an int, or 0 when it is absent or not a decimal integer.
     */
    public int getIntAttribute(String name);

    /**
     * Returns the attribute as a long, or 0 when it is absent or not a decimal integer.
     */
    public long getLongAttribute(String name);

    /**
     * Returns true only when the attribute is "true" in any case; false when absent or anything
     * else.
     */
    public boolean getBooleanAttribute(String name);
}
