/*
 * Shows that every InitialContext made through MemoryInitialContextFactory shares one in-memory
 * namespace. A binding made through one context is visible through another, and a rebind or unbind
 * through one is seen by the rest.
 */
package com.hs.frmwk.naming.memory;

import static org.junit.Assert.*;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;

import org.junit.Test;

public class MemoryInitialContextFactoryTest {

    @Test
    public void contextsShareOneNamespace() throws Exception {
        // The factory property is set only if it is still unset, so a factory already chosen for
        // the JVM is kept.
        if (null == System.getProperty(Context.INITIAL_CONTEXT_FACTORY)) {
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MemoryInitialContextFactory.class.getName());
        }
        // The test class name makes the key specific to this test within the shared namespace.
        String name = "jdbc/" + getClass().getName();

        InitialContext first = new InitialContext();
        first.bind(name, "one");
        assertEquals("one", new InitialContext().lookup(name));

        try {
            // Binding a name that is already bound fails, even from a different context.
            new InitialContext().bind(name, "two");
            fail("bound twice");
        } catch (NameAlreadyBoundException expected) {
        }

        // rebind replaces the value, and the first context sees the change.
        new InitialContext().rebind(name, "two");
        assertEquals("two", first.lookup(name));

        first.unbind(name);
        try {
            new InitialContext().lookup(name);
            fail("still bound");
        } catch (NameNotFoundException expected) {
        }
    }
}
