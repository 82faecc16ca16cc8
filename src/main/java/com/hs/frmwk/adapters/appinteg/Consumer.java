/*
 * Interface a consumer implements: initialize runs once, then consume runs for each item handed
 * over.
 */
package com.hs.frmwk.adapters.appinteg;

/**
 * Handles the items a watcher hands over. consume returns a status code: 0 for success; a
 * watcher such as CronLikeWatcher takes 5 as a failure to try again.
 */
public interface Consumer
{
    /**
     * Called once after the bean properties are set and before the first consume.
     */
    public void initialize();

    /**
     * stuffs is typed as Object, so a consumer casts it to whatever its watcher hands over.
     */
    public int consume(ConsumeContext context, Object stuffs)
        throws AppIntegrationException;
}
