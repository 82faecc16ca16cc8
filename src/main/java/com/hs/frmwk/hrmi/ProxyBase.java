package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.TransportContext;

/**
 * The base class for all classes responsible for communcation
 * 
 * 
 */
public class ProxyBase implements HNetTransportAware {
    /**
     * The transport is not held in a field. It is stored in TransportContext under the key
     * com.hs.frmwk.hrmi.ProxyBase.transport, so every ProxyBase reads and writes the same entry.
     */
    private static final String TRANS_ATTR_NAME =
        ProxyBase.class.getName() + ".transport";

    /**
     * Set the transport, from transport related interface
     * 
     * @param trans the transport
     */    
    public void setTransport(HNetTransport trans) {
        // StubBase.releaseTransport calls TransportContext.removeAllAttributes, after which this
        // entry is gone as well.
        TransportContext.setAttribute(TRANS_ATTR_NAME, trans);
    }
    
    /**
     * Get the transport, from transport related interface
     * 
     * @return trans the transport
     */    
    public HNetTransport getTransport() {
        return (HNetTransport) TransportContext.getAttribute(TRANS_ATTR_NAME);
    }
}
