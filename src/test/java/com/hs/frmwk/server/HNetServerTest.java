/*
 * Starts one plain, non-pooling server for the class and tests the server's edge cases. These
 * cover reading the port from an external config file, failing to start without its WSDL, and
 * unknown commands with and without throwing. They also cover a header cut short on a raw socket
 * and a one-way async command that gets no reply.
 */
package com.hs.frmwk.server;

import static org.junit.Assert.*;

import com.hs.frmwk.hnet.*;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.hrmi.TcpConnectionSource;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class HNetServerTest {
    /**
     * Both fields are set once in startPlainServer and shared by every test in the class.
     */
    static File dir;
    static int port;

    @BeforeClass
    public static void startPlainServer() throws Exception {
        dir = Files.createTempDirectory("hnet").toFile();
        File wsdl = ServerTestSupport.write(dir, "test.wsdl", ServerTestSupport.WSDL);
        port = ServerTestSupport.port(ServerTestSupport.startServer(wsdl.getPath(), false, ""));
    }

    /**
     * Each call builds a new TcpConnectionSource, so clients with different exception actions do
     * not share state.
     */
    static ServerTestSupport.Client client(int action) {
        return new ServerTestSupport.Client(new TcpConnectionSource("127.0.0.1", port), action);
    }

    @Test
    public void reflectDispatcherServesEveryPartType() throws Exception {
        ServerTestSupport.callAll(client(StubBase.HANDLE_EXCEPTION_THROW));
    }

    @Test
    public void serverReadsItsExternConfiguration() throws Exception {
        int free = ServerTestSupport.freePort();
        // The server element only points at this file through extern; the port comes from the
        // file.
        File extern = ServerTestSupport.write(dir, "server.xml", "<config><server><port>" + free + "</port></server></config>");
        assertEquals(free, ServerTestSupport.port(ServerTestSupport.start(new File(dir, "test.wsdl").getPath(), "",
            "<server extern='" + extern.getPath() + "'/>")));
    }

    @Test
    public void missingWsdlStopsTheStart() throws Exception {
        try {
            // startServer throws FileNotFoundException when the WSDL path does not exist, so no
            // server is made.
            ServerTestSupport.startServer(new File(dir, "missing.wsdl").getPath(), false, "");
            fail("started without its WSDL");
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    @Test
    public void unknownCommandShortHeaderAndAsyncCall() throws Exception {
        try {
            client(StubBase.HANDLE_EXCEPTION_THROW).call(999, new HNetMarshal[0], new HNetMarshal[] { new IntHolder() });
            fail("unknown command answered");
        } catch (HNetException e) {
            // An unknown command comes back as fault code 35.
            assertEquals(35, e.getFaultCode());
        }
        // Without the throw flag the failure is only logged.
        client(StubBase.HANDLE_EXCEPTION_IGNORE).call(999, new HNetMarshal[0], new HNetMarshal[] { new IntHolder() });

        Socket s = new Socket("127.0.0.1", port);
        s.setSoTimeout(5000);
        InputStream in = s.getInputStream();
        // The server first sends the two bytes "HN".
        assertEquals('H', in.read());
        assertEquals('N', in.read());
        // Writing only "01" and then shutting output ends the header early; the server then closes
        // the socket, seen as -1.
        s.getOutputStream().write("01".getBytes());
        s.shutdownOutput();
        assertEquals(-1, in.read());
        s.close();

        HNetTransport trans = HNetTransportFactory.getFactory().getTransport(new TcpConnectionSource("127.0.0.1", port));
        // The two-byte greeting is read first so that the command follows it on the stream.
        trans.receive(new byte[2], 0, 2);
        CommandIdHolder id = new CommandIdHolder(105);
        // The async mark tells the server not to answer, so the reply stream ends at once with -1.
        id.setCommandMark(HNetConstants.ASYNC_COMMAND_MARK);
        trans.send(id);
        trans.add(new StringHolder("later"));
        trans.sendAll(true);
        assertEquals(-1, trans.getInputStream().read());
        trans.close();
        // TestService.async runs on a server thread; the loop polls up to 100 times at 50 ms,
        // about five seconds, for lastAsync.
        for (int i = 0; i < 100 && null == TestService.lastAsync; i++) {
            Thread.sleep(50);
        }
        assertEquals("later", TestService.lastAsync);
    }
}
