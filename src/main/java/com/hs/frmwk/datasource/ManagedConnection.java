/*
 * Wraps a JDBC connection together with the thread that created the wrapper. dispose can then find
 * a connection left open on that thread and, depending on a JVM-wide option read once at class
 * load, roll it back and close it, only warn, or do nothing.
 */
package com.hs.frmwk.datasource;

import java.sql.Connection;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class ManagedConnection implements Disposable {
    static Logger logger = Logger.getLogger(ManagedConnection.class);

    public static final int DISPOSE_FORCE_CLOSE = 1;
    public static final int DISPOSE_WARNING = 2;
    public static final int DISPOSE_IGNORE = 3;

    private Connection conn;
    private Thread contextThread;

    /**
     * Read from the system property named after this class plus .disposeOption. warn and ignore
     * select those modes; any other value, no value, or an error while reading gives force close.
     */
    private static int disposeOption;
    static {
        disposeOption = ManagedConnection.DISPOSE_FORCE_CLOSE;
        try{
            String param = System.getProperty(new StringBuffer().append(ManagedConnection.class.getName()).append(".disposeOption").toString());

            if ("warn".equals(param)) {
                disposeOption = ManagedConnection.DISPOSE_WARNING;
            } else if ("ignore".equals(param)) {
                disposeOption = ManagedConnection.DISPOSE_IGNORE;
            }
        } catch (Exception e) {
            disposeOption = ManagedConnection.DISPOSE_FORCE_CLOSE;
        }
    }

    public ManagedConnection (Connection cn) {
        try{
            conn = cn;
            contextThread = Thread.currentThread();
        } catch (Exception e) {}
    }

    public void dispose() {
        if (null != conn) {
            try{
                // Acts only when the connection is still open and dispose runs on the creating
                // thread; otherwise it just drops the reference. In force-close mode, rollback
                // comes before close so uncommitted work is discarded. A failure in either step is
                // swallowed, and clearing conn makes later calls do nothing.
                if (!conn.isClosed() && contextThread == Thread.currentThread()) {
                    if(ManagedConnection.DISPOSE_FORCE_CLOSE == disposeOption) {
                        if(logger.isEnabledFor(Priority.WARN)) {
                            logger.warn("[ManagedConnection] Found a connection which is not closed. Will rollback and close the connection.");
                        }
        
                        try{
                            conn.rollback();
                            if(logger.isEnabledFor(Priority.WARN)) {
                                logger.warn(new StringBuffer().append("Rollbacked the connection: ").append(conn).toString());
                            }
                        } catch (Exception e) {
                        }
        
                        try{
                            conn.close();
                            if(logger.isEnabledFor(Priority.WARN)) {
                                logger.warn(new StringBuffer().append("Closed the connection: ").append(conn).toString());
                            }
                        } catch (Exception e) {
                        }
                    } else if (ManagedConnection.DISPOSE_WARNING == disposeOption){
                        logger.warn("[ManagedConnection] Found a connection which is not closed.");
                    }
                }
            } catch (Throwable th) {}

            conn = null;
        }
    }

}
