/*
 * Runs BizflowWsdlToJava and the two dispatcher generators as separate JVMs through run, which
 * feeds standard input from a file and returns the exit code and the merged output. One test uses
 * command-line options to write every source kind for portType A into package folders and then
 * compiles them, with the .jws copied to a .java file. The other test covers help, the interactive
 * questions asked when no WSDL is given, and the generators' usage errors.
 */
package com.hs.frmwk.server.commands.wsdl;

import static org.junit.Assert.*;

import com.hs.frmwk.server.ServerTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BizflowWsdlToJavaTest {
    /**
     * PortType A uses a hidden integer with a default, an 8-character fixed output, a byte array
     * and return values with defaults, including file and file-array returns. PortType B names
     * only its interface, stub and server, so the all-portTypes run produces a stub for it too.
     */
    static final String WSDL = "<definitions xmlns:hrmi='urn:hrmi'>"
        + "<portType name='A' hrmi:interface='a.A' hrmi:server-interface='a.AServer' hrmi:stub='a.AStub' hrmi:server='a.AProxy'>"
        + "<operation name='lookup' hrmi:command='11'><input><part name='key' type='hrmi:string'/>"
        + "<part name='hidden' type='xsd:integer' visible='false' default='3'/></input><output>"
        + "<part name='fixed' type='hrmi:string' hrmi:length='8'/><part name='data' type='hrmi:bytearray'/></output>"
        + "<return name='result' type='xsd:integer' default='0'/></operation>"
        + "<operation name='file' hrmi:command='12'><return name='f' type='hrmi:file' default='new HNetFile()'/></operation>"
        + "<operation name='files' hrmi:command='13'><return name='fs' type='hrmi:filearray' default='null'/></operation></portType>"
        + "<portType name='B' hrmi:interface='b.B' hrmi:stub='b.BStub' hrmi:server='b.BProxy'/></definitions>";

    /** Every mode for the one portType named, into package folders; the sources compile. */
    @Test
    public void optionsWriteCompilableSources() throws Exception {
        File dir = Files.createTempDirectory("wsdl2java").toFile();
        File wsdl = ServerTestSupport.write(dir, "a.wsdl", WSDL);
        File out = new File(dir, "out");
        // The -t option limits the run to portType A, and the last argument is the output folder;
        // a trailing space after the exit code lets the assertion test for "0 ".
        String result = run("", BizflowWsdlToJava.class.getName(), "-w", wsdl.getPath(), "-t", "A", "-v",
            "-i", "-I", "-s", "-p", "-j", "-a", "-b", out.getPath());
        assertTrue(result, result.startsWith("0 ") && result.contains("Generated: " + new File(out, "A.jws")));
        String[] sources = new File(out, "a").list();
        Arrays.sort(sources);
        // Java sources go into a folder named for package a, while A.jws stays at the top of the
        // output folder.
        assertEquals("[A.java, AProxy.java, AServer.java, AStub.java] [A.jws, a]",
            Arrays.asList(sources) + " " + Arrays.asList(out.list()));

        File jws = new File(dir, "jws");
        jws.mkdirs();
        // javac only accepts .java files, so the .jws is copied under that name into its own
        // folder and compiled together with the package a sources it refers to.
        Files.copy(new File(out, "A.jws").toPath(), new File(jws, "A.java").toPath());
        List all = new ArrayList(Arrays.asList(new File(out, "a").listFiles()));
        all.add(new File(jws, "A.java"));
        ServerTestSupport.compile(new File(dir, "classes"), (File[]) all.toArray(new File[all.size()]));
    }

    /** Help, the questions asked without -w, and the dispatcher generators' usage errors. */
    @Test
    public void promptsAndUsageErrors() throws Exception {
        File dir = Files.createTempDirectory("wsdl2java").toFile();
        File wsdl = ServerTestSupport.write(dir, "a.wsdl", WSDL);
        String main = BizflowWsdlToJava.class.getName();
        // Help exits with 0 and prints a usage line naming bfwsdl2java.
        assertTrue(run("", main, "-h").matches("(?s)0 .*usage: bfwsdl2java.*"));
        // A blank answer to the first question, the WSDL path, ends the run with exit code 255.
        assertTrue(run("\n", main).matches("(?s)255 .*Enter the WSDL document path: .*"));
        // all portTypes; only the stubs (an empty answer is yes), into the folder given
        File out = new File(dir, "out");
        // Eight answers in order: the path, one blank, then no, NO, blank, no, no, and the folder.
        // Only stubs come out, and they are written straight into out, without package folders.
        assertTrue(run(wsdl.getPath() + "\n\nno\nNO\n\nno\nno\n" + out.getPath() + "\n", main).startsWith("0 "));
        String[] files = out.list();
        Arrays.sort(files);
        assertEquals("[AStub.java, BStub.java]", Arrays.asList(files).toString());

        // Two bare arguments with no WSDL option make either dispatcher generator print the usage
        // error and exit with 255.
        assertTrue(run("", "com.hs.frmwk.server.commands.dispatcher.DirectDispatcherGenerator", "a", "b")
            .matches("(?s)255 .*You have to provide WSDL path.*"));
        assertTrue(run("", "com.hs.frmwk.server.commands.dispatcher.DirectBfDispatcherGenerator", "a", "b")
            .matches("(?s)255 .*You have to provide WSDL path.*"));
    }

    /** Runs a main class in a new JVM with the given standard input; returns its exit code, a space and its output. */
    static String run(String input, String... mainAndArgs) throws Exception {
        // ProcessBuilder can only redirect input from a file, so the given text is written to a
        // temp file first; both files are removed when the JVM exits.
        File in = File.createTempFile("stdin", ".txt");
        File out = File.createTempFile("stdout", ".txt");
        in.deleteOnExit();
        out.deleteOnExit();
        Files.write(in.toPath(), input.getBytes());
        // The child runs on this JVM's java binary and class path, so the main classes under test
        // resolve the same way there.
        List command = new ArrayList(Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path") }));
        command.addAll(Arrays.asList(mainAndArgs));
        // Standard error is merged into the output file, so error messages are part of the
        // returned text.
        Process p = new ProcessBuilder(command).redirectInput(in).redirectOutput(out).redirectErrorStream(true).start();
        // waitFor with a timeout returns false if the child is still running after 60 seconds,
        // which fails the test instead of hanging it; exitValue is read only after that.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue() + " " + new String(Files.readAllBytes(out.toPath()));
    }
}
