/*
 * Parses a small WSDL-like document with ParserImpl, then checks the Element tree it builds and
 * the path lookups XPathUtil makes against it.
 */
package com.hs.frmwk.xml.dom;

import static org.junit.Assert.*;

import com.hs.frmwk.xml.dom.util.XPathUtil;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ParserImplTest {

    /**
     * The hrmi prefix is never declared, yet the test reads hrmi attributes by their full names,
     * so prefixes are taken as part of the names.
     */
    private static final String WSDL = "<wsdl:definitions xmlns:wsdl='w'>\n"
        + " <wsdl:portType hrmi:server='S'>\n"
        + "  <wsdl:operation name='op' hrmi:command='12' hrmi:length='x'>\n"
        + "   <wsdl:input><wsdl:part name='a'/><wsdl:part name='b'/></wsdl:input>\n"
        + "   <wsdl:input><wsdl:part name='c'/></wsdl:input>\n"
        + "   <javadoc>\n    /** doc */\n   </javadoc>\n"
        + "  </wsdl:operation>\n"
        + " </wsdl:portType>\n"
        + "</wsdl:definitions>";

    @Test
    public void parsesTreeAndSelectsPaths() throws Exception {
        Parser p = new ParserImpl();
        p.parse(new ByteArrayInputStream(WSDL.getBytes("UTF-8")));
        Element root = p.getDocumentElement();

        // names kept as written; unprefixed lookups still find prefixed elements
        assertEquals("wsdl:definitions", root.getName());
        Element portType = XPathUtil.selectSingleElement(root, "portType");
        assertEquals("S", portType.getAttribute("hrmi:server"));
        // Attributes, unlike elements, are found only by their full prefixed name.
        assertNull(portType.getAttribute("server"));

        // only elements are children; whitespace-only text is null, other text trimmed
        Element op = portType.getChild("operation");
        // The three children are the two input elements and javadoc; the text between them is not
        // counted.
        assertEquals(3, op.getChildCount());
        assertSame(op, op.childAt(1).getParent());
        assertNull(op.getText());
        // The javadoc text holds line breaks and indentation, which are trimmed away here.
        assertEquals("/** doc */", op.getChildText("javadoc"));

        assertEquals(12, op.getIntAttribute("hrmi:command"));
        // A non-numeric value gives 0, the same as a missing attribute.
        assertEquals(0, op.getIntAttribute("hrmi:length"));
        assertEquals(0, op.getIntAttribute("hrmi:missing"));

        // every match along the path, in document order
        Element[] parts = XPathUtil.selectElements(op, "input/part");
        // Parts from both inputs are collected: a and b from the first, c from the second.
        assertEquals(3, parts.length);
        assertEquals("a", parts[0].getAttribute("name"));
        assertEquals("c", parts[2].getAttribute("name"));

        // no match: empty array; missing element (op without output): null
        assertEquals(0, XPathUtil.selectElements(op, "output/part").length);
        assertNull(XPathUtil.selectSingleElement(op, "output"));
        // op.getChild("output") is null, and selectElements on null gives null rather than an
        // empty array.
        assertNull(XPathUtil.selectElements(op.getChild("output"), "part"));
    }
}
