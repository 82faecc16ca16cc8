/*
 * Jobs register Disposable resources on the thread that runs them and may set a description of
 * their work. The thread's owner calls releaseDisposables between jobs, which empties both, so
 * each job starts with neither.
 */
package com.hs.frmwk.server.thread;

import java.util.ArrayList;
import java.util.List;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.log4j.Logger;

/**
 * Thread that keeps the resources registered on it while it runs a job, and describes what it is
 * doing. Pool workers and servers call releaseDisposables() when a job is over, so that whatever
 * the job left open (a connection, for example) is disposed of.
 */
public class ManagedThread extends Thread {
    static Logger logger = Logger.getLogger(ManagedThread.class);

    private List disposables = new ArrayList();
    private String accessDescription = null;

    public ManagedThread() {
        super();
    }

    public ManagedThread(Runnable target) {
        super(target);
    }

    public ManagedThread(Runnable target, String name) {
        super(target, name);
    }

    public void setAccessDescription(String accessDescription) {
        this.accessDescription = accessDescription;
    }

    public String getAccessDescription() {
        return this.accessDescription;
    }

    /**
     * Registers a resource to dispose of at the next releaseDisposables().
     */
    public void addDisposable(Disposable disposable) {
        this.disposables.add(disposable);
    }

    /**
     * Disposes of every registered resource in registration order, then forgets them and the
     * access description. A failing dispose is logged and the others still run.
     */
    public void releaseDisposables() {
        for (int i = 0; i < this.disposables.size(); i++) {
            try {
                ((Disposable) this.disposables.get(i)).dispose();
            } catch (Exception e) {
                logger.warn("Cannot dispose " + this.disposables.get(i), e);
            }
        }

        // Cleared after the loop, including entries whose dispose failed, so no entry is disposed
        // of twice.
        this.disposables.clear();
        // The description is reset as well, so a reused thread never shows the previous job's
        // description.
        this.accessDescription = null;
    }
}
