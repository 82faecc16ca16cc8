package com.hs.frmwk.server;

/**
 * Constants shared by the HNet server and its clients.
 */
public interface ServerConstants {

    /**
     * Sent by a plain-mode server as soon as it accepts a connection; stubs on plain tcp sources
     * compare them before sending a command.
     */
    public static final byte[] VALID_SERVER_MARKS = { 'H', 'N' };
}
