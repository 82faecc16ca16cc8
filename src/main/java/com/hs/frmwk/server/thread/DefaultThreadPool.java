/*
 * Runs submitted Runnables on worker threads created on demand; pendingJobs holds queued jobs, and
 * availableThreads holds each worker with its isIdle flag. All of this bookkeeping happens under
 * the pool object's monitor: invokeLater is synchronized, and each PoolThread locks the same
 * object, passed to it as lockObj. initialize starts no threads. invokeLater queues the job, then
 * wakes the first idle worker or, below maxThreads, starts a new one. Workers take jobs in FIFO
 * order, mark themselves idle when none is left and wait; after waking they exit if no job is
 * pending and more than minThreads remain. A maxThreads or minThreads of -1 lifts that limit.
 */
package com.hs.frmwk.server.thread;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.util.StringUtils;

import java.util.Iterator;
import java.util.Vector;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.log4j.Logger;

public class DefaultThreadPool
        extends AbstractAvalonComponent
        implements ThreadPool, Configurable,
                   Initializable {

    // 类似于java.util.logging.Logger类
    static Logger logger = Logger.getLogger(DefaultThreadPool.class);

    private static final int DEFAULT_MAX_THREADS = 40;
    private static final int DEFAULT_MIN_THREADS = 40;
    private static final int MAX_IDLE_TIME = 10;
    private static final int DEFAULT_CAPACITY = 10000;

    private boolean disabled = false;

    private int maxThreads = DEFAULT_MAX_THREADS;
    private int minThreads = DEFAULT_MIN_THREADS;

    private int maxIdleTime = MAX_IDLE_TIME;
    private int capacity = DEFAULT_CAPACITY;

    /**
     * isIdle is written only while holding the pool's monitor; its worker also reads it under
     * its own monitor before it waits.
     */
    private class ThreadElement {
        private boolean isIdle;
        private Thread curThread;

        public ThreadElement(Thread thread) {
            this.curThread = thread;
            this.isIdle = true;
        }
    }

    /**
     * Jobs are taken from index 0, so they run in the order they were submitted.
     */
    private Vector pendingJobs;
    /**
     * Lists every started worker, busy or idle; its size is the thread count compared against
     * maxThreads and minThreads.
     */
    private Vector availableThreads;

    private String name;

    public DefaultThreadPool() {
        pendingJobs = new Vector();
        availableThreads = new Vector();
        name = "noname";
    }

    /**
     * Unlike the setters, configure never produces -1 for the thread limits: values out of range
     * fall back to 40 or are clamped to maxThreads.
     */
    public void configure(Configuration defConfiguration)
            throws ConfigurationException {

        name = defConfiguration.getAttribute("name");
        disabled = "true".equals(StringUtils.replaceByProperties(
                defConfiguration.getAttribute("disabled", "")));
            maxThreads = 
                defConfiguration.getChild("maxThreads").getValueAsInteger();
            if (maxThreads < 1) {
                maxThreads = DEFAULT_MAX_THREADS;
            }

            minThreads = 
                defConfiguration.getChild("minThreads").getValueAsInteger();
            if (minThreads < 0) {
                minThreads = DEFAULT_MIN_THREADS;
            }

            if (minThreads > maxThreads) {
                minThreads = maxThreads;
            }

            maxIdleTime = 
                defConfiguration.getChild("maxIdleTime").getValueAsInteger();
            if (maxIdleTime < 0) {
                // An idle worker treats -1 as "wait without a timeout".
                maxIdleTime = -1;
            }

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
            logger.info("Threadpool initialized: " + this);
        }
    }

    /**
     * Not validated; -1 removes the limit in invokeLater.
     */
    public void setMaxThreads(int maxThreads) {

        this.maxThreads = maxThreads;

    }

    public int getMaxThreads() {
        return maxThreads;
    }

    /**
     * Not validated; -1 means idle workers never retire.
     */
    public void setMinThreads(int minThreads) {

        this.minThreads = minThreads;

    }

    public int getMinThreads() {
        return this.minThreads;
    }

    /**
     * Used as milliseconds by idle workers; -1 and, under Object.wait, 0 both mean an untimed
     * wait.
     */
    public void setMaxIdleTime(int maxIdleTime) {

        this.maxIdleTime = maxIdleTime;

    }

    public int getMaxIdleTime() {
        return this.maxIdleTime;
    }

    public void execute(Runnable task) {
        invokeLater(task);
    }

    /**
     * Synchronizes on the same monitor that workers use as lockObj, so a job is added and a worker
     * is chosen in one step with respect to them.
     */
    public synchronized void invokeLater(Runnable job) {

        if (logger.isDebugEnabled())
            logger.debug("A job has been added to thread pool (" + name + ")");

        pendingJobs.add(job);

        // Picks the lowest-indexed idle worker, so the longest-listed worker is reused first.
        int index = findFirstIdleThread();

        if (index == -1) {

            // At the limit with no idle worker, the job stays in pendingJobs until a busy worker
            // loops back: with maxThreads 40 and 40 busy, the 41st job waits.
            if ((maxThreads == -1) ||
                        (availableThreads.size() < maxThreads)) {

                ThreadElement e = 
                    new ThreadElement(new PoolThread(this, this));

                // Marked busy before it is listed, so later calls will not choose it again.
                e.isIdle = false;

                // Starting before the add is harmless: the new worker blocks on this pool's
                // monitor, which is held here, until the worker is listed.
                e.curThread.start();
                availableThreads.add(e);

                return;
            }
        } else {

            ((ThreadElement) availableThreads.get(index)).isIdle = false;
            // isIdle is cleared first, so a worker that has not reached wait yet skips it. The
            // notify is done under the worker's own monitor, which is the one it waits on.
            synchronized (((ThreadElement) availableThreads.get(index))
                          .curThread) {
                ((ThreadElement) (availableThreads.get(index)))
                    .curThread.notify();
            }
        }
    }

    public Iterator threadIterator() {
        return null;
    }

    public int threadCount() {
        return -1;
    }

    /**
     * Linear scan over availableThreads; the caller must hold the pool monitor for a consistent
     * count.
     */
    private int findNumIdleThreads() {
        int idleThreads = 0;
        int size = availableThreads.size();

        for (int i = 0; i < size; i++) {
            if (((ThreadElement) availableThreads.get(i)).isIdle) {
                idleThreads++;
            }
        } //for

        return idleThreads;
    } //findNumIdleThreads

    /**
     * Returns -1 when every listed worker is busy or none exists.
     */
    private int findFirstIdleThread() {
        int size = availableThreads.size();

        for (int i = 0; i < size; i++) {

            if (((ThreadElement) availableThreads.get(i)).isIdle) {
                return i;
            }
        } //for

        return -1;
    } //findFirstIdleThread

    /**
     * Identifies the calling worker by thread identity; returns -1 if the caller is not listed.
     */
    private int findMe() {
        int size = availableThreads.size();

        for (int i = 0; i < size; i++) {
            if (((ThreadElement) availableThreads.get(i)).curThread == Thread.currentThread()) {
                return i;
            }
        } //for

        return -1;
    } //findMe

    /**
     * Removes at most the first matching entry, and does nothing if the caller is not listed;
     * callers hold lockObj.
     */
    private void removeMe() {
        int size = availableThreads.size();

        for (int i = 0; i < size; i++) {
            if (((ThreadElement) availableThreads.get(i)).curThread == Thread.currentThread()) {
                availableThreads.remove(i);

                return;
            }
        } //for
    } //removeMe

    /**
     * Worker loop: under lockObj it either takes the first pending job or marks itself idle, then
     * runs the job or waits on its own monitor, and after the wait decides whether to stay.
     */
    private static class PoolThread extends ManagedThread {

        private Object lockObj;
        private final DefaultThreadPool outer;

        public PoolThread(final DefaultThreadPool outer,
                          Object lock) {
            this.outer = outer;

            // invokeLater passes the pool itself here, so lockObj is the same monitor that guards
            // invokeLater.
            lockObj = lock;

        }

        public void run() {

            for (;;) {

                Runnable job = null;
                ThreadElement me = null;

                synchronized (lockObj) {

                    // With no job left the worker marks itself idle while still holding the lock,
                    // so an invokeLater that runs after this sees it as idle.
                    if (outer.pendingJobs.size() == 0) {
                        int index = outer.findMe();

                        if (index == -1) {
                            // A worker that is not listed has nothing to mark idle and ends.
                            return;
                        }

                        me = (ThreadElement) (outer.availableThreads.get
                                (index));
                        me.isIdle = true;
                    } else {

                        job = (Runnable) (outer.pendingJobs.firstElement());

                        outer.pendingJobs.removeElementAt(0);
                    }
                }

                // the job runs outside the pool lock
                if (null != job) {
                    try {
                        job.run();
                    } catch (Throwable t) {
                        // A dead worker would stay listed as busy and count toward maxThreads.
                        logger.warn("Exception during job running!", t);
                    }

                    job = null;

                    continue;
                }

                try {
                    synchronized (this) {
                        if (!me.isIdle) {
                            // invokeLater cleared isIdle before its notify, which may be past.
                        } else if (outer.maxIdleTime == -1) {
                            wait();
                        } else
                            wait(outer.maxIdleTime);
                    }
                } catch (InterruptedException e) {

                    // An interrupted worker unlists itself under the pool lock, which frees its
                    // slot under maxThreads.
                    synchronized (lockObj) {
                        outer.removeMe();
                    }

                    return;
                }

                // Stays if work is pending, if minThreads is -1 or if no more than minThreads
                // remain: with minThreads 5, 6 listed and nothing pending, this worker removes
                // itself and 5 remain.
                synchronized (lockObj) {
                    if ((outer.pendingJobs.size() != 0) ||
                                (outer.minThreads == -1) ||
                                (outer.availableThreads.size() <=
                                 outer.minThreads)) {
                        continue;
                    }

                    outer.removeMe();
                }

                // Reached only after removeMe, so the worker's thread ends already unlisted.
                return;

            }

        }

    }

}
