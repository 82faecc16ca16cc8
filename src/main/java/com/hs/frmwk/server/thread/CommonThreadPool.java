/*
 * Runs submitted Runnables on a pool that grows from minThreads toward maxThreads and shrinks
 * back, with a separate notifier thread waking idle workers. initialize creates the four shared
 * MTQueues, starts minThreads PoolThreads listed in threadQueue and starts the NotifyThread;
 * configure must come first, and invokeLater needs initialize to have created the queues.
 * invokeLater queues the task, then either takes an idle worker from idleQueue and hands it to
 * notifyQueue, or starts a new worker while fewer than maxThreads are listed. Workers poll
 * taskQueue, list themselves in idleQueue and wait until the notifier wakes them, and stop sets
 * the volatile flag and wakes idle workers.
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

public class CommonThreadPool extends AbstractAvalonComponent implements 
        ThreadPool, Configurable, Initializable {

    // 类似于java.util.logging.Logger类
    static Logger logger = Logger.getLogger(CommonThreadPool.class);

    private static final int DEFAULT_MAX_THREADS = 40;
    private static final int DEFAULT_MIN_THREADS = 40;
    private static final int MAX_IDLE_TIME = 10;
    private static final int DEFAULT_CAPACITY = 10000;

    private boolean disabled = false;
    private volatile boolean stopped = false;

    private String name = "";
    private int maxThreads = DEFAULT_MAX_THREADS;
    private int minThreads = DEFAULT_MIN_THREADS;
    /**
     * Computed once by configure so that workers can skip the thread count check; when min equals
     * max, no worker ever retires.
     */
    private boolean maxIsNotEqualToMin = true;

    private int maxIdleTime = MAX_IDLE_TIME;
    /**
     * True only for a positive maxIdleTime; 0 and -1 both make an idle worker wait without a
     * timeout.
     */
    private boolean maxIdleTimeIsGreaterThanZero = true;
    private int capacity = DEFAULT_CAPACITY;

    private MTQueue taskQueue = null;
    private MTQueue threadQueue = null;
    private MTQueue idleQueue = null;
    private MTQueue notifyQueue = null;
    private NotifyThread notifyThread = null;
    /**
     * Cleared only by the notifier when it is interrupted; invokeLater then starts a new notifier.
     */
    private boolean notifyThreadRunning = false;

    public void configure(Configuration defConfiguration)
        throws ConfigurationException {
        name = defConfiguration.getAttribute("name");
        disabled = "true".equals(StringUtils.replaceByProperties(
                        defConfiguration.getAttribute("disabled", "")));
        maxThreads = defConfiguration.getChild("maxThreads")
                                     .getValueAsInteger();

        if (maxThreads < 1) {
            maxThreads = DEFAULT_MAX_THREADS;
        }
        
        minThreads = defConfiguration.getChild("minThreads")
                                     .getValueAsInteger();

        if (minThreads < 0) {
            minThreads = DEFAULT_MIN_THREADS;
        }

        if (minThreads > maxThreads) {
            minThreads = maxThreads;
        }

        // Computed after the clamp, so a minThreads that was lowered to maxThreads counts as
        // equal.
        maxIsNotEqualToMin = (maxThreads != minThreads);
        maxIdleTime = defConfiguration.getChild("maxIdleTime")
                                      .getValueAsInteger();

        if (maxIdleTime < 0) {
            maxIdleTime = -1;
        }
        // maxIdleTime is in milliseconds, as passed to wait: 10 means an idle worker rechecks
        // every 10 ms.
        maxIdleTimeIsGreaterThanZero = (maxIdleTime > 0); 
        capacity = defConfiguration.getChild("capacity")
                                   .getValueAsInteger(DEFAULT_CAPACITY);

        if (logger.isDebugEnabled()) {
            logger.debug(getClass().getName() + ": " +
                    "Max#(" + maxThreads + ")," + "Min#(" + minThreads +
                    ")," + "MaxIdleTime(" + maxIdleTime + ")," + "Capacity(" +
                    capacity + ")");
        }

    }

    public void initialize() {
        // FIXME: Did we need to throw an exception while disabled is true?
        if (disabled) {
            // A disabled pool leaves every queue null.
            return;
        }

        taskQueue = new MTQueue();
        threadQueue = new MTQueue();
        idleQueue = new MTQueue();
        notifyQueue = new MTQueue();


        // Each worker is listed before it starts, so the count it checks for retiring already
        // includes itself.
        for (int i = 0; i < minThreads; i++) {
            PoolThread pt = new PoolThread(this);
            threadQueue.addNoNotify(pt);
            pt.start();
        }


        // Started after the workers, and notifyThreadRunning is set only once the notifier is
        // running.
        notifyThread = new NotifyThread(this);
        notifyThread.start();
        notifyThreadRunning = true;

        if (logger.isInfoEnabled()) {
            logger.info("Threadpool initialized: " + this);
        }

        }

  public void stop() {
    stopped = true;
    // Workers and the notifier leave their loops on the flag; idle workers, which may wait with
    // no timeout, are woken here to see it.
    PoolThread pt = null;
    // The null check lets stop run on a pool that was disabled or not yet initialized; the loop
    // drains idleQueue until it is empty.
    while (null != idleQueue && null != (pt = (PoolThread) idleQueue.removeNoWait())) {
      synchronized (pt) {
        pt.notify();
      }
    }
  }


    /**
     * Synchronized, so two concurrent calls cannot both pass the maxThreads test for the same free
     * slot.
     */
    public synchronized void invokeLater(Runnable task) {

        // The task is queued before a worker is chosen, so the woken or newly started worker finds
        // it.
        taskQueue.addNoNotify(task);
        PoolThread pt = (PoolThread) idleQueue.removeNoWait();

        if (null == pt) {

            // At the limit with no idle worker, the task stays in taskQueue until a busy worker
            // returns to its polling loop.
            if (maxThreads > threadQueue.getCount()) {

                pt = new PoolThread(this);

                threadQueue.addNoNotify(pt);
                pt.start();

            }
        } else {
            // Restarts the notifier if an interruption ended it; otherwise the idle worker would
            // never be woken.
            if (!notifyThreadRunning) {

                notifyThread = new NotifyThread(this);
                notifyThread.start();
                notifyThreadRunning = true;
            }
            // The notifier does the notify, so invokeLater never takes a worker's monitor.
            notifyQueue.addNoNotify(pt);
        }

    }

    public void execute(Runnable task) {
        invokeLater(task);
    }

    public Iterator threadIterator() {
        return null;
    }

    public int threadCount() {
        return -1;
    }

    /**
     * Worker loop: poll for a task, otherwise retire if above minThreads, otherwise list itself as
     * idle and wait. canContinue is cleared only by the worker itself.
     */
    private static class PoolThread extends ManagedThread {

        private boolean canContinue;
        private final CommonThreadPool outer;

        public PoolThread(final CommonThreadPool outer) {
            this.outer = outer;
            canContinue = true;
        }

        public void run() {

            while (canContinue && !outer.stopped) {

                // Polls instead of blocking; waiting is done on the worker's own monitor below.
                Runnable task = (Runnable) outer.taskQueue.removeNoWait();


                if (null != task) {
                    try {
                        task.run();
                    } catch (Throwable e) {
                        // An Error is caught too, so a failing task never ends this listed
                        // worker.
                        logger.warn("Exception during task running!", e);
                    } finally {

                        // Drops the reference so that a finished task is not kept alive while the
                        // worker is idle.
                        task = null;
                    }

                    // Goes straight back to polling, so a busy worker drains taskQueue before it
                    // considers retiring or waiting.
                    continue;

                }
                // Retiring needs both a range between min and max and a surplus of workers: with
                // min 5, max 20 and 8 listed, an idle worker leaves and 7 remain.
                if ((outer.maxIsNotEqualToMin)
                        && (outer.threadQueue.getCount() > outer.minThreads)) {
                    canContinue = false;
                    outer.threadQueue.removeFromQueue(this);

                    continue;
                }
                synchronized (this) {
                    // Listed as idle under its own monitor, so the notifier's notify() cannot
                    // come before wait() starts; a task queued before the listing is seen below.
                    outer.idleQueue.addNoNotify(this);

                    try {
                        if ((outer.taskQueue.getCount() > 0) || outer.stopped) {
                            // No wait: that task may have found no idle worker, or the pool
                            // has stopped.
                        } else if (outer.maxIdleTimeIsGreaterThanZero) {
                            // Timed wait; on timeout the worker loops back, polls again and may
                            // retire.
                            wait(outer.maxIdleTime);
                        } else {
                            wait();
                        }
                    } catch (InterruptedException e) {

                        // An interrupted worker ends its loop and unlists itself, which frees a
                        // slot that invokeLater can fill with a new worker.
                        canContinue = false;
                        outer.threadQueue.removeFromQueue(this);

                    } finally {

                        // Runs however the wait ended (notify, timeout or interruption), so a
                        // worker is listed as idle only while it is inside this block.
                        outer.idleQueue.removeFromQueue(this);

                    }
                }

            }
        }

    }

    /**
     * Single notifier: takes workers from notifyQueue one at a time and notifies each under its
     * monitor; when the queue is empty it pauses for 1 ms and polls again.
     */
    private static class NotifyThread extends Thread {

        private boolean canContinue;
        private final CommonThreadPool outer;

        public NotifyThread(final CommonThreadPool outer) {
            this.outer = outer;
            canContinue = true;
        }

        public void run() {
            while (canContinue && !outer.stopped) {
                PoolThread pt = (PoolThread) outer.notifyQueue.removeNoWait();

                if (null != pt) {
                    // notify must be called while holding pt's monitor, which the worker holds
                    // from before it is listed as idle until its wait begins.
                    synchronized (pt) {
                        try {
                            pt.notify();
                        } catch (Exception e) {
                            logger.warn("Exception during notify...");
                        }
                    }
                } 

                else {
                    
                    synchronized (this) {
                        try {
                            // A 1 ms pause on the notifier's own monitor, so an empty queue is
                            // polled about once per millisecond.
                            wait(1);
                        } catch (InterruptedException e) {
                            // Clearing notifyThreadRunning lets the next invokeLater that finds an
                            // idle worker start a replacement notifier.
                            canContinue = false;
                            outer.notifyThreadRunning = false;
                        }

                    }
                }

            }

        }

    }

}
