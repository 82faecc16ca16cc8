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
        (ProxyBase.proxyBaseClass == null
            ? (ProxyBase.proxyBaseClass = classForName("com.hs.frmwk.hrmi.ProxyBase"))
            : ProxyBase.proxyBaseClass).getName() + ".transport";
    static Class proxyBaseClass;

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
    
    static Class classForName(String className) {
        try {
        	return Class.forName(className);
        } catch (ClassNotFoundException ex) {
        	throw new NoClassDefFoundError(ex.getMessage());
        }
    }     
}
