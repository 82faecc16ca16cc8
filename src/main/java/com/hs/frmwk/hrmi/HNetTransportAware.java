/*
 * Lets a service object be given, and hand back, the transport of the call it serves.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.transport.HNetTransport;

/**
 * A service object that is handed the transport of the call it serves.
 */
public interface HNetTransportAware {

    public void setTransport(HNetTransport trans);

    public HNetTransport getTransport();
}
