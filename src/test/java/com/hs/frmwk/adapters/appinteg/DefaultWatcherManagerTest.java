/*
 * Starts a SimpleContainer whose only block is a DefaultWatcherManager and uses a shared log to
 * check how watchers are built, named, given consumers, started and stopped. Watchers come both
 * from an extern file and from the inline config. An unloadable class appears in both places to
 * show that it is skipped.
 */
package com.hs.frmwk.adapters.appinteg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.hs.frmwk.container.simple.SimpleContainer;
import com.hs.frmwk.server.ServerTestSupport;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultWatcherManagerTest {
    /**
     * The list is static so every Rec the container creates writes to the same place; the single
     * test expects it to start empty.
     */
    static List log = new ArrayList();

    /** Watcher that records its properties, consumers and lifecycle calls. */
    public static class Rec implements Watcher, Consumer {
        String name, tag;
        public void setName(String name) { this.name = name; }
        public void setTag(String tag) { this.tag = tag; }
        public void setConsumers(List consumers) {
            // Logs the first consumer's tag, showing which consumer object the watcher received.
            log.add(name + " consumers " + ((Rec) consumers.get(0)).tag);
        }
        public void initialize() { log.add("init " + tag); }
        public int consume(ConsumeContext context, Object stuffs) { return 0; }
        public void start() { log.add("start " + name + " " + tag); }
        public void stop() { log.add("stop " + name); }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void buildsExternThenInlineWatchersAndRunsThemInOrder() throws Exception {
        String rec = "class=\"" + Rec.class.getName() + "\"";
        File ext = tmp.newFile("ext.xml");
        FileWriter w = new FileWriter(ext);
        // The extern file follows the main config's layout: a root, the block's "watchers"
        // element, then the "watchers" list inside it; the watcher's consumers include one
        // unloadable class.
        w.write("<c><watchers><watchers><watcher " + rec + " tag=\"ext\"><consumers><consumer "
                + rec + " tag=\"c1\"/><consumer class=\"no.Such\"/></consumers></watcher>"
                + "</watchers></watchers></c>");
        w.close();

        SimpleContainer container = new SimpleContainer(
                ServerTestSupport.parse("<a><block name=\"watchers\" class=\"" + DefaultWatcherManager.class.getName() + "\"/></a>"),
                ServerTestSupport.parse("<c><watchers extern=\"" + ext + "\"><watchers><watcher class=\"no.Such\"/>"
                        + "<watcher " + rec + " tag=\"inline\"/></watchers></watchers></c>"));
        container.start();
        WatcherManager manager = (WatcherManager) container.lookup(WatcherManager.class.getName());
        // The manager is also bound in JNDI under its role name, and that lookup gives the very
        // same instance.
        assertSame(manager, new InitialContext().lookup(WatcherManager.class.getName()));
        // Only the two Rec watchers count; both no.Such entries are left out.
        assertEquals(2, manager.getWatchers().size());
        // In the expected log only the consumer is initialized, with its tag already set. Extern
        // watchers are numbered before inline ones, so the inline Rec is WATCHER2. Shutdown stops
        // watchers in start order, not in reverse.
        container.forceShutdown();

        // The unloadable watcher is skipped but still uses up position 1.
        assertEquals("[init c1, WATCHER0 consumers c1, start WATCHER0 ext, start WATCHER2 inline, "
                + "stop WATCHER0, stop WATCHER2]", log.toString());
    }
}
