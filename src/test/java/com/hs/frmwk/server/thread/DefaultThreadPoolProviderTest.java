/*
 * Builds DefaultThreadPoolProvider from inline XML through configure and then initialize, and
 * checks the pool class chosen for each entry, the fallback for an unknown class, the default pool
 * and its JNDI binding. runOn hands one task to a pool and waits on a latch to learn which thread
 * ran it. The one-thread pools from onePool stress the handoff to an idle worker, recovery after a
 * failing job, and stopping a worker that waits without a timeout.
 */
package com.hs.frmwk.server.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.junit.Test;

public class DefaultThreadPoolProviderTest {

    /**
     * Each pool has at most 2 threads, at least 1 and an idle time of 10. An empty resource means
     * the pool is not bound in JNDI.
     */
    private static String pool(String name, String clazz, String resource) {
        return "<thread-pool name=\"" + name + "\" class=\"" + clazz + "\" resource=\"" + resource
                + "\"><maxThreads>2</maxThreads><minThreads>1</minThreads>"
                + "<maxIdleTime>10</maxIdleTime></thread-pool>";
    }

    /**
     * Starts a provider whose default pool "one" of the given class (DefaultThreadPool when empty)
     * has a single thread.
     */
    private static ThreadPool onePool(String clazz, int maxIdleTime) throws Exception {
        // configure has to come before initialize, which builds the pools from the parsed
        // configuration.
        DefaultThreadPoolProvider provider = new DefaultThreadPoolProvider();
        provider.configure(new DefaultConfigurationBuilder().build(new ByteArrayInputStream(("<thread-pools default=\"one\">"
                + "<thread-pool name=\"one\" class=\"" + clazz + "\"><maxThreads>1</maxThreads><minThreads>1</minThreads>"
                + "<maxIdleTime>" + maxIdleTime + "</maxIdleTime></thread-pool></thread-pools>").getBytes("UTF-8"))));
        provider.initialize();
        return provider.getDefaultPool();
    }

    /** A pool class of its own that is not Initializable; it runs each task at once. */
    public static class PlainPool implements ThreadPool {
        public void invokeLater(Runnable task) {
            task.run();
        }

        public void execute(Runnable task) {
            task.run();
        }

        public java.util.Iterator threadIterator() {
            return null;
        }

        public int threadCount() {
            return -1;
        }
    }

    /**
     * Runs one task through the pool and returns the thread that ran it.
     */
    private static Thread runOn(ThreadPool tp) throws InterruptedException {
        // The array lets the anonymous task hand back its thread. Counting down the latch
        // happens-before a successful await returns, so ran[0] is visible afterwards.
        final Thread[] ran = new Thread[1];
        final CountDownLatch done = new CountDownLatch(1);
        tp.execute(new Runnable() {
            public void run() {
                ran[0] = Thread.currentThread();
                done.countDown();
            }
        });
        // If the latch times out after 10 seconds, the pool never ran the task, and the test fails
        // there.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return ran[0];
    }

    @Test
    public void buildsBindsAndRunsConfiguredPools() throws Exception {
        // The in-memory JNDI factory is set only when none is configured, because the main pool's
        // resource has to be bound somewhere for the lookup below.
        if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY,
                    "com.hs.frmwk.naming.memory.MemoryInitialContextFactory");
        }
        String pkg = "com.hs.frmwk.server.thread.";
        // The pool "main" is the default and is bound at threadpool/main. The pool "missing" names
        // a class that does not exist, and "plain" uses the nested class by its binary name with
        // $.
        String xml = "<thread-pools default=\"main\">"
                + pool("main", pkg + "DefaultThreadPool", "threadpool/main")
                + pool("basic", pkg + "BasicThreadPool", "")
                + pool("common", pkg + "CommonThreadPool", "")
                + pool("missing", "no.such.PoolClass", "")
                + pool("plain", pkg + "DefaultThreadPoolProviderTest$PlainPool", "")
                + "</thread-pools>";

        DefaultThreadPoolProvider provider = new DefaultThreadPoolProvider();
        provider.configure(new DefaultConfigurationBuilder().build(
                new ByteArrayInputStream(xml.getBytes("UTF-8"))));
        provider.initialize();

        DefaultThreadPool main = (DefaultThreadPool) provider.getDefaultPool();
        assertSame(main, provider.getPool("main"));
        assertEquals(2, main.getMaxThreads());
        assertEquals(1, main.getMinThreads());
        assertTrue(provider.getPool("basic") instanceof BasicThreadPool);
        assertTrue(provider.getPool("common") instanceof CommonThreadPool);
        // An unknown class name falls back to DefaultThreadPool instead of failing initialize.
        assertTrue(provider.getPool("missing") instanceof DefaultThreadPool);
        assertTrue(provider.getPool("plain") instanceof PlainPool);
        assertSame(main, new InitialContext().lookup("threadpool/main"));

        // Default and common pools run their tasks on ManagedThread workers; the basic pool only
        // has to run the task.
        assertTrue(runOn(main) instanceof ManagedThread);
        Thread commonWorker = runOn(provider.getPool("common"));
        assertTrue(commonWorker instanceof ManagedThread);
        runOn(provider.getPool("basic"));

        ((BasicThreadPool) provider.getPool("basic")).stop();
        ((CommonThreadPool) provider.getPool("common")).stop();
        // join waits up to 2 seconds, and the worker must have ended by then for the assertion to
        // pass.
        commonWorker.join(2000);
        assertFalse(commonWorker.isAlive());
    }

    /** A task handed to the one idle worker runs at once, not after maxIdleTime. */
    @Test
    public void idleWorkerNeverMissesItsWakeUp() throws Exception {
        // The 60000 idle time is far longer than the 2-second wait, so a missed wakeup shows up as
        // a timeout. 50000 rounds make the narrow race likely.
        ThreadPool one = onePool("", 60000);
        for (int i = 0; i < 50000; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            one.execute(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            assertTrue("task " + i + " waited", done.await(2, TimeUnit.SECONDS));
        }
    }

    /** A job that throws leaves its worker serving, so the next job runs on a one-thread pool. */
    @Test
    public void failingJobKeepsItsWorker() throws Exception {
        ThreadPool one = onePool("", 10);
        // The exception is thrown on the worker, not to the caller of execute, so the test goes on
        // to runOn.
        one.execute(new Runnable() {
            public void run() {
                throw new IllegalStateException("job failed");
            }
        });
        runOn(one);
    }

    /** With no idle timeout, a task queued just as the one worker goes idle still runs. */
    @Test
    public void commonPoolWithoutIdleTimeoutRunsEveryTask() throws Exception {
        // The -1 idle time means the worker waits with no timeout.
        ThreadPool one = onePool(CommonThreadPool.class.getName(), -1);
        final AtomicInteger ran = new AtomicInteger();
        Runnable task = new Runnable() {
            public void run() {
                ran.incrementAndGet();
            }
        };
        // Spins instead of blocking, so the next task often comes as the worker goes idle; stops
        // after one second on a slow machine.
        long stopAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
        // Up to 10000 tasks, each awaited by a busy spin of at most 2 seconds until the counter
        // reaches i, which shows each task ran before the next one is sent.
        for (int i = 1; i <= 10000 && System.nanoTime() < stopAt; i++) {
            one.execute(task);
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
            while (ran.get() < i) {
                assertTrue("task " + i + " waited", System.nanoTime() < end);
            }
        }
        // stop() also ends a worker that waits with no timeout.
        Thread worker = runOn(one);
        ((CommonThreadPool) one).stop();
        // A worker still alive 2 seconds after stop() fails the assertion.
        worker.join(2000);
        assertFalse(worker.isAlive());
    }
}
