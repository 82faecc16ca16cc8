/*
 * Generates stub and proxy sources with BizflowWsdlToJava and one Bf dispatcher per command with
 * DirectBfDispatcherGenerator, all from the same WSDL, then fills in the proxy's method bodies,
 * compiles everything into a temp folder and serves it. The compiled classes are reachable only
 * through a URLClassLoader over that folder. It is set as the context loader while the server
 * starts, so the selector can load the dispatchers by name, and it is then used to load the stub.
 * The stub is called by reflection, and the test checks both the output holders and the ack and
 * protocol bytes it received.
 */
package com.hs.frmwk.server.commands.dispatcher;

import static org.junit.Assert.*;

import com.hs.frmwk.container.simple.SimpleContainer;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hrmi.BfStubBase;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.server.ServerTestSupport;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.wsdl.BizflowWsdlToJava;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;


import org.junit.Test;

public class DirectBfDispatcherGeneratorTest {
    /**
     * Operation call (1001) takes an int, a string, an 8-character fixed string and a file, and
     * returns one of each. Operation fail gives its command as the expression 1000 + 2, which the
     * generator has to evaluate; the served copy replaces it with the literal 1002.
     */
    static final String WSDL = "<definitions xmlns:hrmi='urn:hrmi'>"
        + "<portType name='Bf' hrmi:server='bf.BfProxy' hrmi:interface='bf.Bf' hrmi:stub='bf.BfStub'>"
        + "<operation name='call' hrmi:command='1001'><input><part name='i' type='xsd:integer'/>"
        + "<part name='s' type='hrmi:string'/><part name='fx' type='hrmi:string' hrmi:length='8'/><part name='f' type='hrmi:file'/>"
        + "</input><output><part name='oi' type='xsd:integer'/><part name='os' type='hrmi:string'/>"
        + "<part name='ofx' type='hrmi:string' hrmi:length='8'/><part name='of' type='hrmi:file'/>"
        + "</output></operation><operation name='fail' hrmi:command='1000 + 2'><input>"
        + "<part name='code' type='xsd:integer'/></input></operation></portType></definitions>";

    /** Stub, proxy and Bf dispatchers generated from one WSDL serve calls on a pooling server. */
    @Test
    public void generatedStubCallsThroughBfDispatchers() throws Exception {
        File dir = Files.createTempDirectory("bfdisp").toFile();
        File src = new File(dir, "bf");
        File genWsdl = ServerTestSupport.write(dir, "gen.wsdl", WSDL);
        // The stub and proxy sources go into the same bf folder that the dispatcher generator
        // writes to below, so one compile covers them all.
        new BizflowWsdlToJava(genWsdl.getPath(), null, false, true, false, true, true, false, src.getPath(), false).generate();
        DirectBfDispatcherGenerator gen = new DirectBfDispatcherGenerator();
        gen.setWsdlPath(genWsdl.getPath());
        gen.setGenerationDirPath(src.getPath());
        gen.setPackageName("bf");
        gen.generateAll();
        // the proxy's bodies, as a user fills them in
        File proxy = new File(src, "BfProxy.java");
        // Each replaceFirst fills the next remaining placeholder, so the first becomes call's body
        // and the second fail's body; this relies on the proxy listing the operations in WSDL
        // order.
        ServerTestSupport.write(src, proxy.getName(), new String(Files.readAllBytes(proxy.toPath()))
            .replaceFirst("// Add codes here!!", "oi.setValue(i + 1); os.setValue(s + \"!\"); ofx.append(fx.reverse());"
                + " f.unmarshal(f.getInputStream()); of.setFile(f.getFile());")
            .replaceFirst("// Add codes here!!", "throw new HNetException(code, \"refused\");"));
        // The file name carries the evaluated command, 1000 + 2 = 1002, padded to five digits.
        assertTrue(new File(src, "DirectBfDispatcher01002.java").exists());
        File classes = ServerTestSupport.compile(new File(dir, "classes"), src.listFiles());

        // The previous loader is kept so the finally block can put it back whether or not the
        // server starts.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        ClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, previous);
        Thread.currentThread().setContextClassLoader(loader);
        SimpleContainer container;
        try {
            // The server reads a WSDL with the literal 1002, and the MessageFormat pattern
            // {0,number,00000} turns command 1002 into bf.DirectBfDispatcher01002.
            container = ServerTestSupport.startServer(ServerTestSupport.write(dir, "served.wsdl",
                WSDL.replace("1000 + 2", "1002")).getPath(), true, "<useDirectDispatcher>true</useDirectDispatcher>"
                + "<directDispatcherClass>bf.DirectBfDispatcher{0,number,00000}</directDispatcherClass>");
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        CommandServiceSelector selector = (CommandServiceSelector) container.lookup(CommandServiceSelector.class.getName());
        // Shows the selector really loaded the generated class through the context loader, rather
        // than falling back to some other dispatch path.
        assertEquals("bf.DirectBfDispatcher01002", selector.selectService(1002).getDirectDispatcher().getClass().getName());

        // The stub must come from the same loader as the dispatchers; the cast to BfStubBase works
        // because that framework class is resolved through the parent loader.
        BfStubBase stub = (BfStubBase) loader.loadClass("bf.BfStub").newInstance();
        stub.setConnectionSource(new TcpConnectionSource("127.0.0.1", ServerTestSupport.port(container)));
        stub.setActionOnException(StubBase.HANDLE_EXCEPTION_THROW);
        File in = ServerTestSupport.write(dir, "in.txt", "content");
        IntHolder oi = new IntHolder();
        StringHolder os = new StringHolder(true);
        StringBuffer ofx = new StringBuffer();
        HNetFile of = new HNetFile();
        // The stub type exists only at run time, so call is found by reflection: the input types
        // (int, String, fixed StringBuffer, HNetFile) come first, then the output holders in WSDL
        // order.
        stub.getClass().getMethod("call", int.class, String.class, StringBuffer.class, HNetFile.class, IntHolder.class,
            StringHolder.class, StringBuffer.class, HNetFile.class).invoke(stub, 4, "hi", new StringBuffer("12345678"),
            new HNetFile(in, true), oi, os, ofx, of);
        // Worked through the proxy body: 4 + 1 = 5, "hi" + "!" = "hi!", "12345678" reversed is
        // "87654321", the uploaded file is echoed back with "content", a successful call acks 0,
        // and the trimmed protocol bytes read HNET/1001.
        assertEquals("5 hi! 87654321 content 0 HNET/1001", oi.getValue() + " " + os.getValue() + " " + ofx + " "
            + new String(Files.readAllBytes(of.getFile().toPath())) + " " + stub.getReceivedAckValue() + " "
            + new String(stub.getReceivedProtocolBytes()).trim());

        // The proxy throws HNetException with code 7, and that code comes back to the stub as the
        // received ack value.
        stub.getClass().getMethod("fail", int.class).invoke(stub, 7);
        assertEquals(7, stub.getReceivedAckValue());
    }
}
