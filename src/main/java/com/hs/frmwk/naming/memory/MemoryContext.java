/*
 * Implements javax.naming.Context over one JVM-wide HashMap, giving name lookup and binding
 * without a naming server. Each instance carries only its own copy of the environment. lookup,
 * bind, rebind and unbind hold the shared map's lock for the whole check and change. Two threads
 * binding one name therefore cannot both succeed. The Name overloads turn the name into a string
 * and go through the String forms. Equal strings from either form therefore reach the same entry.
 */
package com.hs.frmwk.naming.memory;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Flat in-memory naming context. All instances share one static map, so an object bound through
 * one InitialContext is seen by every other in the JVM. The whole name string is the key:
 * "jdbc/foo" is one name, not a subcontext. Names given as Name objects use their toString().
 * Subcontexts, listing, renaming and links are not supported.
 */
public class MemoryContext implements Context {

    /**
     * Bindings of the JVM, name to object. Access is synchronized on the map itself.
     */
    private static HashMap bindings = new HashMap();

    /**
     * This instance's copy of the construction environment; never null.
     */
    private Hashtable environment = null;

    /**
     * Keeps a copy of environment (which may be null) for getEnvironment.
     */
    public MemoryContext(Hashtable environment) {
        // Cloning keeps later changes to the caller's table out of this context, and a null table
        // becomes an empty one, so getEnvironment and close never meet null.
        this.environment = (null == environment) ? new Hashtable() : (Hashtable) environment.clone();
    }

    public Object lookup(String name) throws NamingException {
        synchronized (bindings) {
            // containsKey is tested instead of get's result, so a name bound to null is found and
            // returns null rather than throwing; the lock keeps an unbind from slipping in between
            // the test and the get.
            if (!bindings.containsKey(name)) {
                throw new NameNotFoundException(name);
            }

            return bindings.get(name);
        }
    }

    public Object lookup(Name name) throws NamingException {
        // For a CompositeName, toString joins the components with '/', so the Name "a/b" reaches
        // the same entry as the string "a/b".
        return lookup(name.toString());
    }

    public void bind(String name, Object obj) throws NamingException {
        synchronized (bindings) {
            // The test and the put share the lock, so when two threads bind one name, the second
            // always gets NameAlreadyBoundException.
            if (bindings.containsKey(name)) {
                throw new NameAlreadyBoundException(name);
            }

            bindings.put(name, obj);
        }
    }

    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj);
    }

    public void rebind(String name, Object obj) throws NamingException {
        synchronized (bindings) {
            // Replaces an existing binding without checking, and creates it when the name is new.
            bindings.put(name, obj);
        }
    }

    public void rebind(Name name, Object obj) throws NamingException {
        rebind(name.toString(), obj);
    }

    /**
     * Unbinding a name that is not bound does nothing.
     */
    public void unbind(String name) throws NamingException {
        synchronized (bindings) {
            // Removing an absent key changes nothing and returns null, so no exception is thrown.
            bindings.remove(name);
        }
    }

    public void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    public Hashtable getEnvironment() throws NamingException {
        // Hands out a copy, so callers cannot change the table held here.
        return (Hashtable) this.environment.clone();
    }

    /**
     * Drops this context's environment. The bindings belong to the JVM, not to this context, so
     * they stay.
     */
    public void close() throws NamingException {
        // After close, getEnvironment returns an empty table; lookups and binds still work, since
        // they never use the environment.
        this.environment.clear();
    }

    public void rename(String oldName, String newName) throws NamingException {
        // Unsupported operations throw rather than do nothing, so a caller relying on them fails
        // at once.
        throw new OperationNotSupportedException("rename");
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        throw new OperationNotSupportedException("rename");
    }

    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        throw new OperationNotSupportedException("list");
    }

    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        throw new OperationNotSupportedException("list");
    }

    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        throw new OperationNotSupportedException("listBindings");
    }

    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        throw new OperationNotSupportedException("listBindings");
    }

    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("destroySubcontext");
    }

    public void destroySubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException("destroySubcontext");
    }

    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("createSubcontext");
    }

    public Context createSubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException("createSubcontext");
    }

    public Object lookupLink(String name) throws NamingException {
        throw new OperationNotSupportedException("lookupLink");
    }

    public Object lookupLink(Name name) throws NamingException {
        throw new OperationNotSupportedException("lookupLink");
    }

    public NameParser getNameParser(String name) throws NamingException {
        throw new OperationNotSupportedException("getNameParser");
    }

    public NameParser getNameParser(Name name) throws NamingException {
        throw new OperationNotSupportedException("getNameParser");
    }

    public String composeName(String name, String prefix) throws NamingException {
        throw new OperationNotSupportedException("composeName");
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        throw new OperationNotSupportedException("composeName");
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // The environment can only be set through the constructor; after that it is only read by
        // getEnvironment or cleared by close.
        throw new OperationNotSupportedException("addToEnvironment");
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        throw new OperationNotSupportedException("removeFromEnvironment");
    }

    public String getNameInNamespace() throws NamingException {
        throw new OperationNotSupportedException("getNameInNamespace");
    }
}
