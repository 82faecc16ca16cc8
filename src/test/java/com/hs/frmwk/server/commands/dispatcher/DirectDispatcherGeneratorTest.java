/*
 * Runs DirectDispatcherGenerator over a variant of the shared test WSDL, compiles the generated
 * sources, and starts a server whose selector loads those classes through a context class loader.
 * It then makes the shared set of client calls through them. A second test checks the
 * argument-order rule that rejects a file part followed by any other part.
 */
package com.hs.frmwk.server.commands.dispatcher;

import static org.junit.Assert.*;

import com.hs.frmwk.container.simple.SimpleContainer;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.server.ServerTestSupport;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.xml.dom.Element;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;


import org.junit.Test;

public class DirectDispatcherGeneratorTest {

    /** Generates, compiles and loads the dispatchers, then serves the same calls through them. */
    @Test
    public void generatedDispatchersServeCalls() throws Exception {
        File dir = Files.createTempDirectory("disp").toFile();
        File wsdl = ServerTestSupport.write(dir, "test.wsdl", ServerTestSupport.WSDL);
        DirectDispatcherGenerator gen = new DirectDispatcherGenerator();
        // The generator evaluates an expression as the command id; an out bytearray is a ByteArrayHolder.
        gen.setWsdlPath(ServerTestSupport.write(dir, "gen.wsdl", ServerTestSupport.WSDL.replace(
            "hrmi:command='105'", "hrmi:command='100 + 5'").replace("'outBytes' type='hrmi:com.hs.frmwk.hnet.ByteArrayHolder'",
            "'outBytes' type='hrmi:bytearray'")).getPath());
        // Sources are written to a gen subfolder and package, and later compiled under dir so that
        // dir works as the class path root for gen.DirectDispatcherXXXX.
        gen.setGenerationDirPath(dir.getPath() + "/gen");
        gen.setPackageName("gen");
        gen.generateAll();

        File[] sources = new File(dir, "gen").listFiles();
        // The generated folder must hold exactly five sources, and command 105 must be among them,
        // evaluated from 100 + 5 and padded to four digits.
        assertEquals(5, sources.length);
        assertTrue(new File(dir, "gen/DirectDispatcher0105.java").exists());
        // The classes land under dir/gen, which the URLClassLoader over dir resolves as package
        // gen.
        ServerTestSupport.compile(dir, sources);

        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The server looks up directDispatcherClass through the context loader, so it must point
        // at dir while the server starts; the finally block restores it for the rest of the JVM.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, previous));
        SimpleContainer container;
        try {
            // The served WSDL keeps the literal 105, and {0,number,0000} turns that into
            // gen.DirectDispatcher0105.
            container = ServerTestSupport.startServer(wsdl.getPath(), false, "<useDirectDispatcher>true</useDirectDispatcher>"
                + "<directDispatcherClass>gen.DirectDispatcher{0,number,0000}</directDispatcherClass>");
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        CommandServiceSelector selector = (CommandServiceSelector) container.lookup(CommandServiceSelector.class.getName());
        assertEquals("gen.DirectDispatcher0105", selector.selectService(105).getDirectDispatcher().getClass().getName());
        // Goes through TCP to the port the container bound, with exceptions thrown to the caller,
        // so any dispatch failure fails the test.
        ServerTestSupport.callAll(new ServerTestSupport.Client(new TcpConnectionSource("127.0.0.1",
            ServerTestSupport.port(container)), StubBase.HANDLE_EXCEPTION_THROW));
    }

    /**
     * A file part must be the last part, so a string after a file makes _checkValidArgOrder throw.
     */
    @Test(expected = InvalidArgumentOrderException.class)
    public void fileFollowedByOtherPartIsRejected() throws Exception {
        Element[] parts = ServerTestSupport.parseParts("<input><part name='f' type='hrmi:file'/><part name='s' type='hrmi:string'/></input>");
        new DirectDispatcherGenerator()._checkValidArgOrder(parts);
    }
}
