/*
 * Interface of a component that is given its consumers and then started and stopped; either
 * lifecycle call can fail with AppIntegrationException.
 */
package com.hs.frmwk.adapters.appinteg;

import java.util.List;

/**
 * Watches for work and hands what it finds to its consumers. DefaultWatcherManager creates each
 * watcher from configuration, sets its consumers, then starts and stops it.
 */
public interface Watcher
{
    public void setConsumers(List consumers);

    public void start()
        throws AppIntegrationException;

    public void stop()
        throws AppIntegrationException;
}
