package com.hs.frmwk.xml.dom;

import java.io.InputStream;

/**
 * Reads an XML document into an Element tree.
 */
public interface Parser {

    /**
     * Parses the whole stream and keeps its root element for getDocumentElement.
     */
    public void parse(InputStream is) throws Exception;

    /**
     * Returns the root element of the last document parsed, or null before any parse.
     */
    public Element getDocumentElement();
}
