/*
 * Starts a SimpleContainer from an assembly that lists a thread pool provider block and a
 * recording block, together with their config. It checks the lifecycle order, service lookup,
 * config reading, an extern pool config and JNDI binding. Each block's config is the element named
 * after the block, and the pools config is read from a temporary file named in its extern
 * attribute.
 */
package com.hs.frmwk.container.simple;

import static org.junit.Assert.*;

import com.hs.frmwk.server.thread.DefaultThreadPool;
import com.hs.frmwk.server.thread.ThreadPoolProvider;
import com.hs.frmwk.server.ServerTestSupport;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.Serviceable;
import org.junit.Test;

public class SimpleContainerTest {
    /**
     * Static and used by the single test, which expects it to start empty.
     */
    static List events = new ArrayList();

    /** A block that looks up the thread pool provider by role and by service name. */
    public static class RecordingBlock implements Serviceable, Configurable, Initializable, Startable {
        public void service(ServiceManager m) throws ServiceException {
            // Looks up the provider by its block name "pools" and checks hasService by its role,
            // the ThreadPoolProvider interface name, and by an unknown name, giving "service true
            // true false".
            events.add("service " + (m.lookup("pools") instanceof ThreadPoolProvider) + " "
                    + m.hasService(ThreadPoolProvider.class.getName()) + " " + m.hasService("none"));
        }
        public void configure(Configuration c) {
            // count falls back to 5 only when absent, so the expected 0 shows the attribute was
            // read; greeting comes from a child element, not an attribute.
            events.add("configure " + c.getChild("greeting").getValue(null) + " " + c.getAttributeAsInteger("count", 5));
        }
        public void initialize() {
            events.add("initialize");
        }
        public void start() {
            events.add("start");
        }
        public void stop() {
            events.add("stop");
        }
    }

    @Test
    public void startsBlocksInOrderAndStopsThem() throws Exception {
        File extern = File.createTempFile("pools", ".xml");
        // deleteOnExit removes the file when the JVM ends, since it is not in a test-managed
        // folder.
        extern.deleteOnExit();
        FileWriter w = new FileWriter(extern);
        // The pool's class no.Such cannot be loaded, yet the asserts below expect a
        // DefaultThreadPool as the default pool, bound in JNDI under the resource name
        // "pool/main".
        w.write("<root><pools default='main'><thread-pool name='main' class='no.Such' resource='pool/main'>"
                + "<maxThreads>2</maxThreads><minThreads>1</minThreads></thread-pool></pools></root>");
        w.close();

        SimpleContainer container = new SimpleContainer(
                ServerTestSupport.parse("<assembly><block name='pools' class='com.hs.frmwk.server.thread.DefaultThreadPoolProvider'/>"
                        + "<block name='recorder' class='" + RecordingBlock.class.getName() + "'/></assembly>"),
                ServerTestSupport.parse("<config><pools extern='" + extern.getPath() + "'/>"
                        + "<recorder count='0'><greeting>hello</greeting></recorder></config>"));
        container.start();

        // The recorder's service call already finds the pools block, so the blocks are set up in
        // assembly order.
        assertEquals("[service true true false, configure hello 0, initialize, start]", events.toString());
        ThreadPoolProvider provider = (ThreadPoolProvider) container.lookup(ThreadPoolProvider.class.getName());
        assertTrue(provider.getDefaultPool() instanceof DefaultThreadPool);
        // The default pool is also bound in JNDI under the pool's resource name, as the same
        // instance.
        assertSame(provider.getDefaultPool(), new javax.naming.InitialContext().lookup("pool/main"));

        container.forceShutdown();
        // forceShutdown stops the recorder, so "stop" is the last event.
        assertEquals("stop", events.get(events.size() - 1));
    }
}
