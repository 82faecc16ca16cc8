/*
 * Tests how ManagedConnection treats a connection that is still open when a ManagedThread releases
 * its disposables, under each value of the disposeOption system property. The option is read in a
 * static block, so wrapperIn loads a private copy of the class for each mode, and leaveOpen drives
 * one wrapped connection through a job thread. A log4j appender on the class's logger captures the
 * warnings, so the output of each mode can be compared.
 */
package com.hs.frmwk.datasource;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.hs.frmwk.container.simple.SimpleContainer;
import com.hs.frmwk.server.thread.ManagedThread;

public class ManagedConnectionTest {
    /**
     * ManagedConnection's static block reads this property, so it must be set before that copy of
     * the class is initialized.
     */
    static final String OPTION = ManagedConnection.class.getName() + ".disposeOption";

    private DataSource ds;

    /**
     * Loads ManagedConnection afresh with the given dispose option, so its static block reads it.
     */
    private Constructor wrapperIn(String mode) throws Exception {
        final String name = ManagedConnection.class.getName();
        URL where = ManagedConnection.class.getProtectionDomain().getCodeSource().getLocation();
        // Child-first only for ManagedConnection: every other class comes from the parent, so the
        // copy still shares Connection, Disposable and log4j with the test.
        ClassLoader loader = new URLClassLoader(new URL[] {where}, getClass().getClassLoader()) {
            protected Class loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.equals(name)) {
                    return super.loadClass(n, resolve);
                }
                // Reuses a copy this loader has already defined, because defining the same class
                // twice in one loader throws LinkageError.
                Class c = findLoadedClass(n);
                return null != c ? c : findClass(n);
            }
        };
        // With a null mode no property is set, and the class falls back to its default, force
        // close.
        if (null != mode) {
            System.setProperty(OPTION, mode);
        }
        try {
            // initialize=true runs the static block while the property is set, and the finally
            // clears it so later loads see no leftover mode.
            return Class.forName(name, true, loader).getConstructor(Connection.class);
        } finally {
            System.clearProperty(OPTION);
        }
    }

    /**
     * Leaves a connection from the data source open with an uncommitted insert, wraps it (on the
     * job's thread or on this one) and has a ManagedThread register and release it.
     */
    private Connection leaveOpen(String mode, final boolean wrapInJob) throws Exception {
        final Constructor wrapper = wrapperIn(mode);
        final Connection conn = ds.getConnection();
        // The insert is left uncommitted, so a rollback on dispose shows later as zero rows.
        conn.setAutoCommit(false);
        conn.createStatement().execute("INSERT INTO T VALUES (1)");
        // A one-element array lets the anonymous Runnable hand back either the wrapper or any
        // exception it caught.
        final Object[] held = {wrapInJob ? null : wrapper.newInstance(conn)};
        ManagedThread job = new ManagedThread(new Runnable() {
            public void run() {
                try {
                    if (wrapInJob) {
                        held[0] = wrapper.newInstance(conn);
                    }
                    ManagedThread self = (ManagedThread) Thread.currentThread();
                    // Registering and then releasing at once makes the thread dispose of the
                    // wrapper while the connection is still open.
                    self.addDisposable((Disposable) held[0]);
                    self.releaseDisposables();
                } catch (Exception e) {
                    held[0] = e;
                }
            }
        });
        job.start();
        job.join(10000);
        // Waits at most 10 s; an exception from the job fails here instead of being lost on the
        // other thread.
        assertFalse(held[0] instanceof Exception);
        return conn;
    }

    @Test
    public void leftOpenConnectionIsHandledByDisposeOption() throws Exception {
        // A pool of one connection that fails when exhausted
        SimpleContainer container = DbcpDataSourceProviderTest.startBlock(DbcpDataSourceProviderTest.source("main",
                "jdbc/managed", "org.h2.Driver", "managed", "<maxActive>1</maxActive><maxIdle>1</maxIdle>"
                        + "<exhaustedAction>fail</exhaustedAction>" + DbcpDataSourceProviderTest.CHECK));
        // With a pool of one that fails when exhausted, any mode that kept the connection out of
        // the pool would make the next getConnection throw.
        ds = (DataSource) new InitialContext().lookup("jdbc/managed");
        Connection conn = ds.getConnection();
        conn.createStatement().execute("CREATE TABLE T (ID INT)");
        conn.close();
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        // The private copy logs under the same class name, so this appender on the parent class's
        // logger still catches its output.
        Logger.getLogger(ManagedConnection.class).addAppender(appender);

        // Default (force close): rolled back and back in the pool, with warnings
        conn = leaveOpen(null, true);
        assertTrue(conn.isClosed());
        assertTrue(log.toString().contains("Closed the connection"));
        conn = ds.getConnection();
        // Zero rows: the insert was rolled back, and this getConnection works only because the
        // single pooled connection was returned.
        assertEquals(0, DbcpDataSourceProviderTest.queryInt(conn, "SELECT COUNT(*) FROM T"));
        conn.close();

        log.getBuffer().setLength(0);
        conn = leaveOpen("warn", true);
        // warn leaves the connection open and logs exactly one warning line.
        assertFalse(conn.isClosed());
        assertEquals("WARN - [ManagedConnection] Found a connection which is not closed.", log.toString().trim());
        conn.close();

        log.getBuffer().setLength(0);
        conn = leaveOpen("ignore", true);
        // ignore leaves it open and logs nothing, which the empty log checked at the end confirms.
        assertFalse(conn.isClosed());
        conn.close();
        // Force close, but disposed on another thread than the one that wrapped it
        conn = leaveOpen(null, false);
        // Wrapped on the test thread but disposed of on the job thread, the default mode leaves
        // the connection open and logs nothing.
        assertFalse(conn.isClosed());
        conn.close();
        assertEquals("", log.toString());
        Logger.getLogger(ManagedConnection.class).removeAppender(appender);
        container.forceShutdown();
    }
}
