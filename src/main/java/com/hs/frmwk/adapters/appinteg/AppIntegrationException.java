/*
 * Checked exception that carries a message and, optionally, the failure that caused it.
 */
package com.hs.frmwk.adapters.appinteg;

/**
 * Thrown when a watcher cannot start or stop, or a consumer cannot handle an item.
 */
public class AppIntegrationException
    extends Exception
{
    public AppIntegrationException(String message)
    {
        super(message);
    }

    /**
     * Keeps the cause, so the original failure shows in the stack trace.
     */
    public AppIntegrationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
