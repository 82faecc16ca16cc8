package com.hs.frmwk.server.thread;

import java.util.Iterator;

/**
 * Pool of worker threads that run tasks handed to it. Pools are created by a ThreadPoolProvider
 * and may be bound in JNDI under a resource name.
 */
public interface ThreadPool {

    /**
     * Queues the task; a worker of the pool runs it later, in the order tasks were queued.
     */
    void invokeLater(Runnable task);

    /**
     * Same as invokeLater.
     */
    void execute(Runnable task);

    /**
     * Iterates over the pool's worker threads; null when the pool does not list them.
     */
    Iterator threadIterator();

    /**
     * Number of worker threads; -1 when the pool does not count them.
     */
    int threadCount();
}
