/*
 * Checks CronLikeWatcher in two ways. The first test checks how a tab item matches a five-field
 * line (minute, hour, day of month, month, day of week) against a Calendar and how it matches only
 * once per committed minute. The second test runs a watcher and checks that it calls its consumer
 * on its own thread and runs a minute again when the consumer fails.
 */
package com.hs.frmwk.adapters.appinteg.watchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.server.thread.ManagedThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CronLikeWatcherTest {

    @Test
    public void tabMatchesAllFiveFieldsOncePerCommittedMinute() {
        // Friday 15 March 2024; Calendar months are zero-based.
        Calendar at = new GregorianCalendar(2024, Calendar.MARCH, 15, 10, 30);
        // The tab item is an inner class and needs an enclosing CronLikeWatcher. Its fields are
        // minute 90, hours 8 and 10, day 15, month 3 and any day of week.
        CronLikeWatcher.CronLikeTabItem item = new CronLikeWatcher().new CronLikeTabItem("90 8,10 15 3 *");
        // At 10:30 the minute field 90 matches 30 (and, further down, not 31), hour 10 is listed,
        // and day and month agree.
        assertTrue(item.isNowTheTime(at));
        assertTrue(item.isNowTheTime(at)); // not committed yet
        // Committing records this minute, so the same minute no longer matches.
        item.commitStamp();
        assertFalse(item.isNowTheTime(at));
        at.add(Calendar.HOUR_OF_DAY, -2);
        // 8:30 is a different minute from the committed 10:30, and hour 8 is listed, so it matches
        // again.
        assertTrue(item.isNowTheTime(at));
        at.add(Calendar.MINUTE, 1);
        // 8:31 fails on the minute field.
        assertFalse(item.isNowTheTime(at));

        // April fails the month field 3.
        assertFalse(item.isNowTheTime(new GregorianCalendar(2024, Calendar.APRIL, 15, 10, 30)));
        // Day of week is compared with Calendar.DAY_OF_WEEK: 6 is Friday.
        assertTrue(new CronLikeWatcher().new CronLikeTabItem("* * * * 6").isNowTheTime(at));
        assertFalse(new CronLikeWatcher().new CronLikeTabItem("* * * * 2,3").isNowTheTime(at));
        // 0 wraps as 8 and 13 do: day of week 0 is Saturday, month 0 is December.
        Calendar saturday = new GregorianCalendar(2024, Calendar.MARCH, 16, 10, 30);
        // 16 March 2024 is a Saturday.
        assertTrue(new CronLikeWatcher().new CronLikeTabItem("* * * * 0").isNowTheTime(saturday));
        // Month field 0 stands for December, which March does not match.
        assertFalse(new CronLikeWatcher().new CronLikeTabItem("* * * 0 *").isNowTheTime(saturday));
    }

    @Test
    public void runsConsumersOnItsThreadAndRetriesAFailedMinute() throws Exception {
        // These locals are final because the anonymous consumer below refers to the watcher, the
        // list and the latch.
        final CronLikeWatcher watcher = new CronLikeWatcher();
        final List calls = Collections.synchronizedList(new ArrayList());
        final CountDownLatch twice = new CountDownLatch(2);
        watcher.setName("cron");
        // A small watch interval makes the watcher check its tab often, so the two calls come
        // quickly.
        watcher.setWatchInterval(10);
        watcher.setCronLikeTab("* * * * *");
        watcher.setConsumers(Collections.singletonList(new Consumer() {
            public void initialize() {
            }

            public int consume(ConsumeContext context, Object stuffs) {
                assertSame(watcher, context.get("watcher"));
                // A copy is kept so each record holds the time of its own call, whatever later
                // happens to the passed object.
                calls.add(((Calendar) stuffs).clone());
                calls.add(Thread.currentThread());
                twice.countDown();
                // The first call leaves 2 entries and returns 5, a failure; the second leaves 4
                // and returns 0, which commits its minute.
                return calls.size() == 2 ? 5 : 0;
            }
        }));
        watcher.start();
        // Allows up to 10 s for the failed call and its retry.
        assertTrue(twice.await(10, TimeUnit.SECONDS));
        // The extra 200 ms gives the watcher time for further checks before stop, so the loop
        // below has later calls to look at if any happen.
        Thread.sleep(200);
        watcher.stop();

        Thread thread = (Thread) calls.get(1);
        assertTrue(thread instanceof ManagedThread);
        assertEquals("cron", thread.getName());
        // stop must end the watcher's thread; join waits up to 5 s for that.
        thread.join(5000);
        assertFalse(thread.isAlive());
        // After the committed second call nothing runs again within that minute.
        long committed = ((Calendar) calls.get(2)).getTimeInMillis() / 60000L;
        for (int i = 4; i < calls.size(); i += 2) {
            assertTrue(((Calendar) calls.get(i)).getTimeInMillis() / 60000L > committed);
        }
    }
}
