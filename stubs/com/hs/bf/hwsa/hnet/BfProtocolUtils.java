/*
 * Stand-in, for tests only: not the host server's class. The dispatchers that
 * DirectBfDispatcherGenerator writes are loaded by a host server whose packages
 * (com.hs.bf.hwsa, com.hs.bf.hwsa.hnet) are not part of this build; this file has only the
 * member those dispatchers call.
 */
package com.hs.bf.hwsa.hnet;

import com.hs.frmwk.hnet.transport.HNetTransport;

public class BfProtocolUtils
{
    /**
     * Returns the protocol header of a reply on the transport: "HNET/" and the command id it
     * serves, e.g. "HNET/1001".
     */
    public static String getProtocolString(HNetTransport trans)
    {
        return "HNET/" + trans.getContextCommandId();
    }
}
