/*
 * Chooses the transport factory for the JVM and declares how transports are obtained from it.
 * getFactory reads the system property on every call and loads the named class through the current
 * thread's context class loader. Any failure there, from a missing class to one that is not a
 * factory, is logged as a warning and falls back to a new DefaultHNetTransportFactory.
 */
package com.hs.frmwk.hnet.transport;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hrmi.ConnectionSource;

import org.apache.log4j.Logger;

/**
 * Creates transports for connection sources. getFactory() answers an instance of the class named
 * by the system property HNetConstants.TRANSPORT_FACTORY_PROP_KEY, or else a
 * DefaultHNetTransportFactory.
 */
public abstract class HNetTransportFactory {
    static Logger logger = Logger.getLogger(HNetTransportFactory.class);

    public static HNetTransportFactory getFactory() {
        String className = System.getProperty(HNetConstants.TRANSPORT_FACTORY_PROP_KEY);

        if (null != className) {
            try {
                // newInstance needs a public no-argument constructor; a class of the wrong type
                // fails the cast with ClassCastException, which the catch below also takes.
                return (HNetTransportFactory) Thread.currentThread().getContextClassLoader()
                        .loadClass(className).newInstance();
            } catch (Exception e) {
                logger.warn("Cannot create transport factory " + className + ", using the default.", e);
            }
        }

        return new DefaultHNetTransportFactory();
    }

    /**
     * Returns a transport with no channel yet.
     */
    public abstract HNetTransport getTransport();

    public abstract HNetTransport getTransport(ConnectionSource cs);

    public abstract HNetTransport getTransport(ConnectionSource cs, int retryCount, int soTimeout,
            long retryWait);
}
