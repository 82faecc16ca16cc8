/*
 * Runs the test server through three client paths: pooled sockets from SocketFactory,
 * MultipleTcpConnectionSource over several ports, and InMemoryConnectionSource. Each test starts
 * its own server in a SimpleContainer from a WSDL packed in a zip file. It then calls TestService
 * through ServerTestSupport.Client or a bare StubBase. The pooling test also checks which socket
 * objects the factory returns before and after a failed call.
 */
package com.hs.frmwk.server;

import static org.junit.Assert.*;

import com.hs.frmwk.hnet.*;
import com.hs.frmwk.hrmi.InMemoryConnectionSource;
import com.hs.frmwk.hrmi.MultipleTcpConnectionSource;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.net.SocketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Pooling mode with pooled sockets, several ports, and in-memory calls. */
public class ConnectionPathsTest {

    /**
     * Writes the test WSDL as the single entry test.wsdl in a new zip. Callers refer to it as the
     * zip path, "!", then the entry name.
     */
    static File zippedWsdl() throws Exception {
        File zip = new File(Files.createTempDirectory("wsdl").toFile(), "services.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("test.wsdl"));
        out.write(ServerTestSupport.WSDL.getBytes("UTF-8"));
        out.close();
        return zip;
    }

    @Test
    public void pooledSocketIsReusedAndLeavesThePoolOnError() throws Exception {
        // Passing true starts the server with pooling enabled.
        int port = ServerTestSupport.port(ServerTestSupport.startServer(zippedWsdl().getPath() + "!test.wsdl", true, ""));
        SocketFactory factory = SocketFactory.getInstance();
        // The destination is registered with the factory, which then hands back the same Socket
        // object once it has been closed.
        factory.addDestination("127.0.0.1", port);
        TcpConnectionSource cs = new TcpConnectionSource("127.0.0.1", port);
        ServerTestSupport.Client client = new ServerTestSupport.Client(cs, StubBase.HANDLE_EXCEPTION_THROW);

        ServerTestSupport.callAll(client);
        // The source reports type 4 after the calls have gone through.
        assertEquals(4, cs.getType());
        // Closing this socket returns it to the pool; the next createSocket call gives back the
        // very same object.
        Socket pooled = factory.createSocket("127.0.0.1", port);
        pooled.close();
        ServerTestSupport.callAll(client);
        Socket again = factory.createSocket("127.0.0.1", port);
        assertSame(pooled, again);
        again.close();

        try {
            // Command 999 is not in the WSDL, so the call throws.
            client.call(999, new HNetMarshal[0], new HNetMarshal[] { new IntHolder() });
            fail("unknown command answered");
        } catch (HNetException expected) {
        }
        // After the error, the pooled socket is closed and createSocket makes a new one, so the
        // failed socket left the pool.
        assertTrue(pooled.isClosed());
        Socket fresh = factory.createSocket("127.0.0.1", port);
        assertNotSame(pooled, fresh);
        fresh.close();
    }

    @Test
    public void callsGoRoundThePortsAndFailOverToTheNext() throws Exception {
        // Only the middle port has a server; the two freePort numbers have no listener.
        int live = ServerTestSupport.port(ServerTestSupport.startServer(zippedWsdl().getPath() + "!test.wsdl", false, ""));
        // The last port is the admin port and is never called.
        MultipleTcpConnectionSource cs = new MultipleTcpConnectionSource("127.0.0.1",
            new int[] { ServerTestSupport.freePort(), live, ServerTestSupport.freePort() });
        ServerTestSupport.Client client = new ServerTestSupport.Client(cs, StubBase.HANDLE_EXCEPTION_THROW);
        int failures = 0;
        // With no retry, calls alternate between the first two ports: dead, live, dead, live. That
        // gives two failures out of four.
        for (int i = 0; i < 4; i++) {
            try {
                client.call(12011, new HNetMarshal[] { new IntHolder(0) }, new HNetMarshal[] { new ReturnCode(), new IntHolder() });
            } catch (HNetException e) {
                failures++;
            }
        }
        assertEquals(2, failures);

        // With two retries 10 ms apart, a call that hits the dead port moves on to the live one,
        // so all four calls return 7.
        client.setRetryCount(2);
        client.setRetryWait(10);
        for (int i = 0; i < 4; i++) {
            IntHolder after = new IntHolder();
            client.call(12011, new HNetMarshal[] { new IntHolder(0) }, new HNetMarshal[] { new ReturnCode(), after });
            assertEquals(7, after.getValue());
        }

        // Another source skips its own last port, not the first source's.
        client = new ServerTestSupport.Client(new MultipleTcpConnectionSource("127.0.0.1",
            new int[] { live, ServerTestSupport.freePort() }), StubBase.HANDLE_EXCEPTION_THROW);
        // Only the first port, the live one, is used here, so every call succeeds without a retry.
        for (int i = 0; i < 4; i++) {
            client.call(12011, new HNetMarshal[] { new IntHolder(0) }, new HNetMarshal[] { new ReturnCode(), new IntHolder() });
        }
    }

    @Test
    public void inMemoryCallReachesTheServiceObject() throws Exception {
        // The server is started even though no socket is used, so the in-memory path has a service
        // object to call.
        ServerTestSupport.startServer(zippedWsdl().getPath() + "!test.wsdl", false, "");
        StubBase stub = new StubBase();
        stub.setConnectionSource(new InMemoryConnectionSource());
        IntHolder oi = new IntHolder();
        StringHolder fixed = new StringHolder(8);
        // The parameter list holds the five inputs of command 102 followed by its five outputs,
        // matching the WSDL order.
        com.hs.frmwk.hnet.transport.HNetTransport trans = stub.createTransport();
        trans.setCommandId(102);
        Prop p = new Prop();
        p.set("k", "v");
        HNetMarshal[] params = { new StringHolder("free"), new StringHolder("fix", 8), new ByteArrayHolder(new byte[2]),
            p, new ObjectHolder(new Integer(1)), new StringHolder(), fixed, new ByteArrayHolder(), new Prop(), new ObjectHolder() };
        for (int i = 0; i < params.length; i++) {
            trans.add(params[i]);
        }
        // By the time releaseTransport returns, the outputs at indexes 5 to 9 have been filled.
        stub.releaseTransport();
        assertEquals("free!", ((StringHolder) params[5]).getValue());
        // The eight-character output is compared without trim here: "fix" plus "?".
        assertEquals("fix?", fixed.getValue());
        assertEquals("v2", ((Prop) params[8]).get("k"));
    }
}
