/*
 * Helpers that start the test server the way the README does and call it the way generated stubs
 * do. start builds a SimpleContainer from an assembly with thread pools, a WSDL command selector
 * and HNetServer, plus a config pointing the selector at a WSDL path. port reads back the
 * listening port. Client wraps SystemServiceStub so any command id can be called, and callAll
 * drives every command in WSDL through it and checks TestService's answers. compile and freePort
 * support tests that need new classes or unused ports.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.container.simple.SimpleContainer;
import static org.junit.Assert.assertEquals;

import com.hs.frmwk.hnet.*;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.frmwk.hrmi.ConnectionSource;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.ParserImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/** Starts a server from the container as the README's example does, and calls it as a stub does. */
public class ServerTestSupport {
    /**
     * Maps the portType Test to TestService. Operations carry command numbers 101, 102, 103, 12011
     * and 105; inputs come before outputs in each. Operation 105 has no output part.
     */
    public static final String WSDL = "<definitions xmlns:hrmi='urn:hrmi'>"
        + "<portType name='Test' hrmi:server='com.hs.frmwk.server.TestService'>"
        + "<operation name='primitives' hrmi:command='101'><input><part name='b' type='xsd:byte'/>"
        + "<part name='c' type='xsd:unsignedByte'/><part name='z' type='xsd:boolean'/><part name='s' type='xsd:short'/>"
        + "<part name='i' type='xsd:integer'/><part name='l' type='xsd:long'/></input><output>"
        + "<part name='ob' type='xsd:byte'/><part name='oc' type='xsd:unsignedByte'/><part name='oz' type='xsd:boolean'/>"
        + "<part name='os' type='xsd:short'/><part name='oi' type='xsd:integer'/><part name='ol' type='xsd:long'/></output></operation>"
        + "<operation name='texts' hrmi:command='102'><input><part name='free' type='hrmi:string'/>"
        + "<part name='fixed' type='hrmi:string' hrmi:length='8'/><part name='bytes' type='hrmi:bytearray'/>"
        + "<part name='p' type='hrmi:com.hs.frmwk.hnet.Prop'/><part name='o' type='hrmi:com.hs.frmwk.hnet.ObjectHolder'/></input>"
        + "<output><part name='outFree' type='hrmi:string'/><part name='outFixed' type='hrmi:string' hrmi:length='8'/>"
        + "<part name='outBytes' type='hrmi:com.hs.frmwk.hnet.ByteArrayHolder'/><part name='outP' type='hrmi:com.hs.frmwk.hnet.Prop'/>"
        + "<part name='outO' type='hrmi:com.hs.frmwk.hnet.ObjectHolder'/></output></operation>"
        + "<operation name='files' hrmi:command='103'><input><part name='name' type='hrmi:string'/><part name='in' type='hrmi:file'/></input>"
        + "<output><part name='rc' type='hrmi:com.hs.frmwk.hnet.ReturnCode'/><part name='out' type='hrmi:file'/></output></operation>"
        + "<operation name='fail' hrmi:command='12011'><input><part name='code' type='xsd:integer'/></input>"
        + "<output><part name='rc' type='hrmi:com.hs.frmwk.hnet.ReturnCode'/><part name='after' type='xsd:integer'/></output></operation>"
        + "<operation name='async' hrmi:command='105'><input><part name='text' type='hrmi:string'/></input></operation>"
        + "</portType></definitions>";

    public static File write(File dir, String name, String text) throws Exception {
        // The file is created or overwritten in dir with the given text and returned.
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    public static Element[] parseParts(String xml) throws Exception {
        // Parses the XML and returns its part elements.
        return com.hs.frmwk.xml.dom.util.XPathUtil.selectElements(parse(xml), "part");
    }

    public static Element parse(String xml) throws Exception {
        ParserImpl p = new ParserImpl();
        p.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return p.getDocumentElement();
    }

    /** Starts thread pools, a WSDL selector (with extra selector settings) and a server on a free port. */
    public static SimpleContainer startServer(String wsdlPath, boolean pooling, String selectorSettings) throws Exception {
        // A fresh free port goes into the server element. The boolean becomes the text of pooling.
        return start(wsdlPath, selectorSettings, "<server><port>" + freePort() + "</port><pooling>" + pooling + "</pooling></server>");
    }

    /** Starts thread pools, a WSDL selector and the server element given. */
    public static SimpleContainer start(String wsdlPath, String selectorSettings, String server) throws Exception {
        // The pool main runs between 1 and 4 threads. selectorSettings is placed as raw XML right
        // after the wsdl element, and server is placed as given.
        SimpleContainer container = new SimpleContainer(
            parse("<assembly><block name='pools' class='com.hs.frmwk.server.thread.DefaultThreadPoolProvider'/>"
                + "<block name='selector' class='com.hs.frmwk.server.commands.wsdl.WSDLCommandServiceSelector'/>"
                + "<block name='server' class='com.hs.frmwk.server.HNetServer'/></assembly>"),
            parse("<config><pools default='main'><thread-pool name='main'><maxThreads>4</maxThreads>"
                + "<minThreads>1</minThreads></thread-pool></pools>"
                + "<selector><wsdl>" + wsdlPath + "</wsdl>" + selectorSettings + "</selector>"
                + server + "</config>"));
        // Starting the container creates the blocks; HNetServer can then be looked up by its class
        // name.
        container.start();
        return container;
    }

    /** Compiles the sources against the test classpath into classes. */
    public static File compile(File classes, File[] sources) {
        classes.mkdirs();
        // Four extra slots hold -d, the output folder, -cp and the classpath. The source paths
        // follow from index 4.
        String[] args = new String[sources.length + 4];
        args[0] = "-d";
        args[1] = classes.getPath();
        args[2] = "-cp";
        // The test JVM's own classpath lets the compiled sources refer to the test and framework
        // classes.
        args[3] = System.getProperty("java.class.path");
        for (int i = 0; i < sources.length; i++) {
            args[i + 4] = sources[i].getPath();
        }
        // Null streams make the compiler use System.in, System.out and System.err; a result of 0
        // means compiling succeeded.
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
        return classes;
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system pick an unused port. getLocalPort still reports that number after
        // the socket is closed.
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    public static int port(SimpleContainer container) {
        // Returns the port the server listens on, read from the container's HNetServer block.
        return ((HNetServer) container.lookup(HNetServer.class.getName())).getLocalPort();
    }

    /** Calls commands 101 to 103 and the five-digit 12011 of the test WSDL and checks the answers. */
    public static void callAll(Client c) throws Exception {
        ByteHolder ob = new ByteHolder();
        CharHolder oc = new CharHolder();
        BooleanHolder oz = new BooleanHolder();
        ShortHolder os = new ShortHolder();
        IntHolder oi = new IntHolder();
        LongHolder ol = new LongHolder();
        // TestService adds one to each value and negates the boolean: 1 becomes 2, 'a' becomes
        // 'b', true becomes false, 3 becomes 4, 4 becomes 5 and 5 becomes 6.
        c.call(101, new HNetMarshal[] { new ByteHolder((byte) 1), new CharHolder('a'), new BooleanHolder(true),
            new ShortHolder((short) 3), new IntHolder(4), new LongHolder(5L) },
            new HNetMarshal[] { ob, oc, oz, os, oi, ol });
        assertEquals("2 b false 4 5 6", ob.getValue() + " " + oc.getValue() + " " + oz.getValue() + " "
            + os.getValue() + " " + oi.getValue() + " " + ol.getValue());

        Prop p = new Prop();
        p.set("k", "v");
        StringHolder outFree = new StringHolder();
        StringHolder outFixed = new StringHolder(8);
        ByteArrayHolder outBytes = new ByteArrayHolder();
        Prop outP = new Prop();
        ObjectHolder outO = new ObjectHolder();
        // The expected answers: "free" becomes "free!", "fix" becomes "fix?", three bytes give
        // length 3, "v" becomes "v2", and 21 doubles to 42.
        c.call(102, new HNetMarshal[] { new StringHolder("free"), new StringHolder("fix", 8),
            new ByteArrayHolder(new byte[3]), p, new ObjectHolder(new Integer(21)) },
            new HNetMarshal[] { outFree, outFixed, outBytes, outP, outO });
        // trim lets the check hold whether or not the eight-character field comes back padded.
        assertEquals("free! fix? 3 v2 42", outFree.getValue() + " " + outFixed.getValue().trim() + " "
            + outBytes.getValue()[0] + " " + outP.get("k") + " " + outO.getValue());

        File f = File.createTempFile("input", ".txt");
        f.deleteOnExit();
        write(f.getParentFile(), f.getName(), "content");
        // The return code starts at -1, so reading 0 afterwards proves the server set it.
        ReturnCode rc = new ReturnCode(-1);
        HNetFile out = new HNetFile();
        c.call(103, new HNetMarshal[] { new StringHolder("name"), new HNetFile(f) }, new HNetMarshal[] { rc, out });
        assertEquals(0, rc.getValue());
        // The server writes the name and the uploaded content into a new file, so "content" comes
        // back as "name:content".
        assertEquals("name:content", new String(Files.readAllBytes(out.getFile().toPath())));

        IntHolder after = new IntHolder();
        c.call(12011, new HNetMarshal[] { new IntHolder(0) }, new HNetMarshal[] { rc, after });
        assertEquals(7, after.getValue());
        // after is reset before each call, so a 7 can only come from that call.
        after.setValue(0);
        // SUCCESS_SUCCESS behaves like 0: after is still sent.
        c.call(12011, new HNetMarshal[] { new IntHolder(ReturnCode.SUCCESS_SUCCESS) }, new HNetMarshal[] { rc, after });
        assertEquals(7, after.getValue());
        after.setValue(0);
        // A return code of 5 stops the parts after it, so after keeps the 0 it was reset to.
        c.call(12011, new HNetMarshal[] { new IntHolder(5) }, new HNetMarshal[] { rc, after });
        assertEquals("5 0", rc.getValue() + " " + after.getValue());
    }

    /** A client calling any command as the stubs do. */
    public static class Client extends SystemServiceStub {
        /**
         * The exception action decides whether a failed call throws, for HANDLE_EXCEPTION_THROW,
         * or is only logged.
         */
        public Client(ConnectionSource cs, int action) {
            setConnectionSource(cs);
            setActionOnException(action);
        }

        /**
         * Sends the inputs under the given command id and fills the outputs from the reply,
         * through SystemServiceStub's call.
         */
        public void call(int commandId, HNetMarshal[] in, HNetMarshal[] out) {
            super.call(commandId, in, out);
        }
    }
}
