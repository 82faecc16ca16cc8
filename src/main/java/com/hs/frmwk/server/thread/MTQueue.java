/*
 * Producers call add or addNoNotify, and consumers call remove or removeNoWait. All of them share
 * one LinkedList guarded by the queue's own monitor, which remove also waits on.
 */
package com.hs.frmwk.server.thread;

import java.util.LinkedList;

/**
 * Thread-safe FIFO queue. Every method holds the queue's monitor, and remove() waits on it until
 * an element is added with add().
 */
public class MTQueue {

    private LinkedList list = new LinkedList();

    /**
     * Appends the element and wakes one thread waiting in remove().
     */
    public synchronized void add(Object o) {
        list.addLast(o);
        // Each add brings one element and so wakes one waiter; notifyAll would only wake threads
        // that find the queue empty again.
        notify();
    }

    /**
     * Appends the element without waking anyone; for queues read only with removeNoWait().
     */
    public synchronized void addNoNotify(Object o) {
        list.addLast(o);
    }

    /**
     * Takes the oldest element, waiting while the queue is empty. Returns null when the waiting
     * thread is interrupted; the interrupt is consumed, so the caller can check its own state and
     * call again.
     */
    public synchronized Object remove() {
        // A loop rather than an if, because a woken thread may find the element already taken by
        // another caller, or may be woken spuriously.
        while (list.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }

        return list.removeFirst();
    }

    /**
     * Takes the oldest element, or returns null at once when the queue is empty.
     */
    public synchronized Object removeNoWait() {
        if (list.isEmpty()) {
            return null;
        }

        return list.removeFirst();
    }

    /**
     * Removes the given element wherever it stands in the queue; false when it was not there.
     */
    public synchronized boolean removeFromQueue(Object o) {
        // Compares with equals and removes only the first match.
        return list.remove(o);
    }

    public synchronized int size() {
        return list.size();
    }

    /**
     * Number of elements now in the queue, the same as size().
     */
    public synchronized int getCount() {
        return list.size();
    }
}
