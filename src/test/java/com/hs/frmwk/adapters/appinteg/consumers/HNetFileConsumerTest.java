package com.hs.frmwk.adapters.appinteg.consumers;

import static org.junit.Assert.assertEquals;

import com.hs.frmwk.adapters.appinteg.DefaultConsumeContext;
import com.hs.frmwk.container.simple.SimpleContainer;
import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.ParserImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HNetFileConsumerTest {
    static LinkedBlockingQueue received = new LinkedBlockingQueue();

    /** The server side of command 77. */
    public void hit(String text) {
        received.add(text);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Element parse(String xml) throws Exception {
        ParserImpl p = new ParserImpl();
        p.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return p.getDocumentElement();
    }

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
        File wsdl = tmp.newFile("s.wsdl");
        FileWriter w = new FileWriter(wsdl);
        w.write("<definitions><portType hrmi:server=\"" + getClass().getName() + "\"><operation name=\"hit\""
                + " hrmi:command=\"77\"><input><part name=\"t\" type=\"hrmi:string\"/></input></operation>"
                + "</portType></definitions>");
        w.close();
        // A free port: through ConfigurationImpl a port of 0 reads as the default 9030.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        HNetFileConsumer consumer = new HNetFileConsumer();
        consumer.setServer("127.0.0.1");
        consumer.setPort(port);
        // Nothing listens yet: command id 0 gives 0 as no connection is tried, a real one 3.
        assertEquals(0, consumer.consume(new DefaultConsumeContext(), commandFile(0, "x")));
        assertEquals(3, consumer.consume(new DefaultConsumeContext(), commandFile(77, "x")));
        assertEquals(3, consumer.consume(new DefaultConsumeContext(), new File(tmp.getRoot(), "none").getPath()));

        String pkg = "com.hs.frmwk.server.";
        SimpleContainer container = new SimpleContainer(parse("<a>"
                + "<block name=\"pools\" class=\"" + pkg + "thread.DefaultThreadPoolProvider\"/>"
                + "<block name=\"commands\" class=\"" + pkg + "commands.wsdl.WSDLCommandServiceSelector\"/>"
                + "<block name=\"server\" class=\"" + pkg + "HNetServer\"/></a>"),
                parse("<c><pools default=\"main\"><pool name=\"main\" class=\"" + pkg + "thread.DefaultThreadPool\">"
                        + "<maxThreads>2</maxThreads></pool></pools><commands><wsdl>" + wsdl + "</wsdl></commands>"
                        + "<server><port>" + port + "</port><pooling>false</pooling></server></c>"));
        container.start();
        assertEquals(0, consumer.consume(new DefaultConsumeContext(), commandFile(77, "hello")));
        assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
        container.forceShutdown();
    }
}
