package com.hs.frmwk.server.thread;

/**
 * Service that holds named thread pools, one of which is the default pool.
 */
public interface ThreadPoolProvider {

    /**
     * Returns the pool named as the default one, or null when no pool has that name.
     */
    ThreadPool getDefaultPool();

    /**
     * Returns the pool registered under name, or null when there is none.
     */
    ThreadPool getPool(String name);
}
