/*
 * Checks the return codes of HNetFileConsumer and that a command file it reads reaches a live
 * server. The test class itself serves command 77. The WSDL names it as hrmi:server, so the server
 * calls hit, which hands the text to the queue the test waits on.
 */
package com.hs.frmwk.adapters.appinteg.consumers;

import static org.junit.Assert.assertEquals;

import com.hs.frmwk.adapters.appinteg.DefaultConsumeContext;
import com.hs.frmwk.container.simple.SimpleContainer;
import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.server.ServerTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HNetFileConsumerTest {
    /**
     * Static so that, whichever instance the server calls hit on, the text reaches the test
     * thread.
     */
    static LinkedBlockingQueue received = new LinkedBlockingQueue();

    /** The server side of command 77. */
    public void hit(String text) {
        received.add(text);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a command file: the command id, then the parameter's byte length encoded by
     * NumberUtils.toBase256Number with width 4, then the marshalled string. It returns the path,
     * which is what consume takes as stuffs.
     */
    String commandFile(int commandId, String text) throws Exception {
        File f = tmp.newFile();
        FileOutputStream out = new FileOutputStream(f);
        StringHolder param = new StringHolder(text);
        new CommandIdHolder(commandId).marshal(out);
        out.write(NumberUtils.toBase256Number(param.getByteLength(), 4));
        param.marshal(out);
        out.close();
        return f.getPath();
    }

    @Test
    public void forwardsCommandFileToPlainServer() throws Exception {
        File wsdl = ServerTestSupport.write(tmp.getRoot(), "s.wsdl", "<definitions><portType hrmi:server=\""
                + getClass().getName() + "\"><operation name=\"hit\" hrmi:command=\"77\"><input>"
                + "<part name=\"t\" type=\"hrmi:string\"/></input></operation></portType></definitions>");
        SimpleContainer container = ServerTestSupport.startServer(wsdl.getPath(), false, "");
        HNetFileConsumer consumer = new HNetFileConsumer();
        consumer.setServer("127.0.0.1");
        // Nothing listens there: command id 0 gives 0 as no connection is tried, a real one 3.
        consumer.setPort(ServerTestSupport.freePort());
        assertEquals(0, consumer.consume(new DefaultConsumeContext(), commandFile(0, "x")));
        assertEquals(3, consumer.consume(new DefaultConsumeContext(), commandFile(77, "x")));
        // From here the port is the live server's; a path that does not exist still gives 3.
        consumer.setPort(ServerTestSupport.port(container));
        assertEquals(3, consumer.consume(new DefaultConsumeContext(), new File(tmp.getRoot(), "none").getPath()));
        // A real command to the live server returns 0. The text arrives on another thread, so the
        // poll waits up to 10 seconds for it.
        assertEquals(0, consumer.consume(new DefaultConsumeContext(), commandFile(77, "hello")));
        assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
        container.forceShutdown();
    }
}
