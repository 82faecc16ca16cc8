/*
 * Hands every getInitialContext call a fresh MemoryContext built from the caller's environment
 * table; the factory caches and reuses no context.
 */
package com.hs.frmwk.naming.memory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * JNDI provider keeping every binding in memory, in one namespace shared by all InitialContexts
 * of the JVM. Selected with the system property java.naming.factory.initial.
 */
public class MemoryInitialContextFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable environment) throws NamingException {
        return new MemoryContext(environment);
    }
}
