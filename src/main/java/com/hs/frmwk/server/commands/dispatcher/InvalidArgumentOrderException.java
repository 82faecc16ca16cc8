/*
 * Builds a message naming every given part element before the superclass constructor runs, so the
 * message is fixed at construction.
 */
package com.hs.frmwk.server.commands.dispatcher;

import com.hs.frmwk.xml.dom.Element;

/**
 * Thrown when a file part is followed by a part that is not a file: file parts are read straight
 * from the stream, so they must come last.
 */
public class InvalidArgumentOrderException extends Exception {

    public InvalidArgumentOrderException(Element[] params) {
        super(describe(params));
    }

    private static String describe(Element[] params) {
        StringBuffer sb = new StringBuffer("File parts must follow all other parts:");

        // Each element adds " name:type"; for example, parts a and b of types t and u end the
        // message with " a:t b:u".
        for (int i = 0; i < params.length; i++) {
            sb.append(' ').append(params[i].getAttribute("name")).append(':')
                    .append(params[i].getAttribute("type"));
        }

        return sb.toString();
    }
}
