/*
 * Interface for a name-to-value store that travels with each item from a watcher to that watcher's
 * consumers.
 */
package com.hs.frmwk.adapters.appinteg;

/**
 * Named values a watcher passes to its consumers with each item, such as the watcher itself under
 * "watcher".
 */
public interface ConsumeContext
{
    public void set(String name, Object value);

    /**
     * Returns the value set under name, or null when none is.
     */
    public Object get(String name);
}
