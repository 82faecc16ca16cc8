/*
 * Drives MTQueue from one thread as a first-in, first-out list, whether elements go in with add or
 * addNoNotify, and checks that removeFromQueue takes an element out of the middle and reports
 * false for an absent one. A second thread then blocks in remove() until an element arrives, and
 * is interrupted while it waits again.
 */
package com.hs.frmwk.server.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MTQueueTest {

    @Test
    public void keepsOrderRemovesGivenElementAndWakesOrReleasesWaiters() throws Exception {
        final MTQueue q = new MTQueue();
        assertNull(q.removeNoWait());

        q.addNoNotify("a");
        q.add("b");
        q.addNoNotify("c");
        q.removeFromQueue("b");
        assertFalse(q.removeFromQueue("x"));
        assertEquals(2, q.getCount());
        assertEquals("a", q.remove());
        assertEquals("c", q.removeNoWait());
        assertEquals(0, q.size());

        // remove() waits for add(), and gives null when its thread is interrupted.
        final Object[] got = new Object[2];
        Thread taker = new Thread() {
            public void run() {
                got[0] = q.remove();
                got[1] = q.remove();
            }
        };
        taker.start();
        q.add("d");
        // Polls every 5 ms for up to about 5 s until the taker has got "d", so the interrupt comes
        // after its first remove().
        for (int i = 0; i < 1000 && q.size() != 0; i++) {
            Thread.sleep(5);
        }
        taker.interrupt();
        taker.join(5000);
        assertFalse(taker.isAlive());
        assertEquals("d", got[0]);
        assertNull(got[1]);
    }
}
