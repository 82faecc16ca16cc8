/*
 * Parses a stream with the JDK's SAX parser and keeps the root of the tree it builds for
 * getDocumentElement. Each parse call creates a fresh TreeHandler, so no handler state carries
 * over between documents. The handler keeps a stack of open elements and attaches each new element
 * to the innermost one. getDocumentElement returns whatever root the last completed parse stored.
 */
package com.hs.frmwk.xml.dom;

import java.io.InputStream;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser on the JDK's SAX parser, building an ElementImpl tree. Namespace processing is off, so
 * element and attribute names keep their prefixes as written and xmlns declarations are kept as
 * ordinary attributes.
 */
public class ParserImpl implements Parser {
    private Element documentElement = null;

    public void parse(InputStream is) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);

        SAXParser parser = factory.newSAXParser();
        TreeHandler handler = new TreeHandler();
        parser.parse(is, handler);

        // This line is reached only when parser.parse returns normally; if parsing throws, the
        // root from the previous parse stays in place.
        this.documentElement = handler.root;
    }

    public Element getDocumentElement() {
        return this.documentElement;
    }

    /**
     * Builds the tree: each element collects its own character data, which is stored when the
     * element ends.
     */
    private static class TreeHandler extends DefaultHandler {
        private ElementImpl root = null;

        /**
         * Open elements, innermost first, with their character data buffers in step.
         */
        private LinkedList elements = new LinkedList();
        private LinkedList texts = new LinkedList();

        public void startElement(String uri, String localName, String qName, Attributes attrs) {
            // With namespace processing off, qName carries the name as written, prefix included,
            // so the tree holds names such as "wsdl:portType".
            ElementImpl e = new ElementImpl(qName);

            for (int i = 0; i < attrs.getLength(); i++) {
                e.setAttribute(attrs.getQName(i), attrs.getValue(i));
            }

            // An empty stack means this is the first element, so it becomes the root; every later
            // element is attached to the element still open around it.
            if (this.elements.isEmpty()) {
                this.root = e;
            } else {
                ((ElementImpl) this.elements.getFirst()).addChild(e);
            }

            // The two lists are pushed and popped together, so the front buffer always belongs to
            // the front element.
            this.elements.addFirst(e);
            this.texts.addFirst(new StringBuffer());
        }

        /**
         * Text goes to whichever element is innermost at the time, and SAX may split one run of
         * text over several calls, hence the append; for "<a>x<b>y</b>z</a>", a ends with "xz" and
         * b with "y".
         */
        public void characters(char[] ch, int start, int length) {
            ((StringBuffer) this.texts.getFirst()).append(ch, start, length);
        }

        public void endElement(String uri, String localName, String qName) {
            ElementImpl e = (ElementImpl) this.elements.removeFirst();
            StringBuffer text = (StringBuffer) this.texts.removeFirst();

            // The text is set only at the end tag, once all pieces are in, so an element with no
            // character data gets an empty string.
            e.setText(text.toString());
        }
    }
}
