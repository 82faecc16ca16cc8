/*
 * Runs submitted Runnables on a fixed set of worker threads that all share one MTQueue. configure
 * reads the thread limits and the disabled flag from an Avalon Configuration, and initialize then
 * starts maxThreads workers, unless the pool is disabled. Each worker runs this object's own run
 * loop. invokeLater and execute only add a task to the queue; each worker repeatedly takes an
 * entry from it, runs it and passes any Throwable to handleException. stop sets the volatile
 * stopped flag, and each worker leaves its loop the next time it tests the flag.
 */
package com.hs.frmwk.server.thread;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.util.StringUtils;

import java.util.Iterator;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.log4j.Logger;

public class BasicThreadPool
        extends AbstractAvalonComponent
        implements ThreadPool, Runnable, Configurable, Initializable {

    // 类似于java.util.logging.Logger类
    static Logger logger = Logger.getLogger(BasicThreadPool.class);

    private static final int DEFAULT_MAX_THREADS = 40;
    private static final int DEFAULT_MIN_THREADS = 40;
    private static final int MAX_IDLE_TIME = 10;
    private static final int DEFAULT_CAPACITY = 10000;


    private MTQueue queue = new MTQueue();

    /**
     * volatile so that every worker thread sees the write made by stop; run reads it once per loop
     * pass.
     */
    private volatile boolean stopped = false;

    private String name = "";
    private int maxThreads = DEFAULT_MAX_THREADS;
    private int minThreads = DEFAULT_MIN_THREADS;

    private int maxIdleTime = MAX_IDLE_TIME;
    private int capacity = DEFAULT_CAPACITY;
    private boolean disabled = false;

    public void configure(Configuration defConfiguration)
            throws ConfigurationException {

        // name has no default, so a missing attribute makes configure fail with
        // ConfigurationException, and so does a missing or non-numeric maxThreads, minThreads or
        // maxIdleTime value.
        name = defConfiguration.getAttribute("name");
        // Only an exact, case-sensitive "true", after property replacement, disables the pool.
        disabled = "true".equals(StringUtils.replaceByProperties(
                defConfiguration.getAttribute("disabled", "")));

            maxThreads = 
                defConfiguration.getChild("maxThreads").getValueAsInteger();
            // Values below 1 fall back to 40, so a configured 0 gives 40 threads.
            if (maxThreads < 1) {
                maxThreads = DEFAULT_MAX_THREADS;
            }

        minThreads = 
                defConfiguration.getChild("minThreads").getValueAsInteger();
            if (minThreads < 0) {
                minThreads = DEFAULT_MIN_THREADS;
            }

            // Keeps min within max: maxThreads 10 with minThreads 40 leaves minThreads at 10.
            if (minThreads > maxThreads) {
                minThreads = maxThreads;
            }

        maxIdleTime = 
                defConfiguration.getChild("maxIdleTime").getValueAsInteger();
            // Every negative value is normalised to -1.
            if (maxIdleTime < 0) {
                maxIdleTime = -1;
            }

        // Unlike the other children, capacity has a default, so a missing element gives 10000
        // instead of an exception.
        capacity = 
                defConfiguration.getChild("capacity")
                                .getValueAsInteger(DEFAULT_CAPACITY);

        if (logger.isDebugEnabled()) {
            logger.debug(
                    getClass().getName() + ": " + "Max#("
                            + maxThreads + "),Min#(" + minThreads
                            + "),MaxIdleTime(" + maxIdleTime + "),Capacity("
                            + capacity + ")");
        }
    }

    public void initialize() {
        // FIXME: Did we need to throw an exception while disabled is true?
        if (disabled) {
            return;
        }

        if (logger.isInfoEnabled()) {
            logger.info("Thread Pool initialized: " + this);
        }
        // Starts maxThreads workers rather than minThreads, all running this same Runnable; with
        // the defaults that is 40 threads.
        for (int i = 0; i < maxThreads; i++) {
            startThread();
        }
    }

    /**
     * Each call adds one more worker on top of those started by initialize; maxThreads is not
     * checked here.
     */
    public Thread startThread() {
        Thread t = new Thread(this);
        t.start();

        return t;
    }

    public Thread startThread(int priority) {
        Thread t = new Thread(this);
        t.setPriority(priority);
        t.start();

        return t;
    }

    /**
     * Only sets the flag; a worker busy with a task finishes it before it sees the flag.
     */
    public void stop() {
        stopped = true;
    }

    public int getRunnableCount() {
        return queue.size();
    }

    public void invokeLater(Runnable task) {
        queue.add(task);
    }

    public void execute(Runnable task) {
        invokeLater(task);
    }

    public void run() {
        while (!stopped) {
            // The cast holds because invokeLater accepts only Runnables; a null result is skipped
            // and the loop tests stopped again.
            Runnable task = (Runnable) queue.remove();

            if (task != null) {
                try {
                    task.run();
                } catch (Throwable t) {
                    handleException(t);
                } //try
            }
        } //while
    }

    public Iterator threadIterator() {
        return null;
    }

    public int threadCount() {
        return -1;
    }

    /**
     * Protected so that a subclass can change what happens to task failures; the default only logs
     * them.
     */
    protected void handleException(Throwable t) {
        logger.error("Caught: " + t, t);
    }
}
