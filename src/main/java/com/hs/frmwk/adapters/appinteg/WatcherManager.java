/*
 * Interface that exposes the list of watchers a manager runs.
 */
package com.hs.frmwk.adapters.appinteg;

import java.util.List;

/**
 * Holds the running watchers. An implementation binds itself in JNDI under this interface's name,
 * so other code can look it up.
 */
public interface WatcherManager
{
    public List getWatchers();
}
