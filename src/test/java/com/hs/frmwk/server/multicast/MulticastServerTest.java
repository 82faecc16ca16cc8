/*
 * Runs three multicast servers as child JVMs over a shared temp folder, each with its own in-VM
 * JMS broker and generated direct dispatchers, and routes command 301 to this class's store
 * method. Server 1 sends three files on startup through a multicast connection source. This JVM
 * registers as server 7, so it can run MulticastingJob and MulticastDispatchingJob itself and
 * collect their failures through onMulticastException. The job and stream tests check file layout,
 * error reporting and attachment resume against folders under the same temp root.
 */
package com.hs.frmwk.server.multicast;

import static org.junit.Assert.*;

import com.hs.frmwk.container.simple.SimpleContainer;
import com.hs.frmwk.hnet.*;
import com.hs.frmwk.hrmi.ConnectionSourceRepository;
import com.hs.frmwk.hrmi.ProxyBase;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.server.ServerTestSupport;
import com.hs.frmwk.server.commands.dispatcher.DirectDispatcherGenerator;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Three servers, each a container in its own JVM (ConnectionSourceRepository is one per JVM), with
 * the system service and this class's store command (301) on generated dispatchers. Server 1
 * makes the calls from its JVM; server 3 starts only in its test; this JVM sends as server 7 for
 * the job tests.
 */
public class MulticastServerTest extends ProxyBase implements MulticastExceptionListener {
    /**
     * Temp root shared by all tests and child servers; each server keeps its multicast folder in a
     * subfolder named by its id.
     */
    static File dir;
    /**
     * Slot id - 1 holds server id; server 3's slot stays null until its own test starts it, so
     * stopServers skips null entries.
     */
    static Process[] servers = new Process[3];
    /**
     * Reserved up front so servers.xml can list server 3 before it runs, letting server 1 target
     * it and fail.
     */
    static int port3;
    /**
     * Each failure message is followed by '|'. JUnit creates a fresh instance per test, so each
     * test starts empty.
     */
    StringBuffer failures = new StringBuffer();

    /** The store command: keeps the file under <multicast dir>/received/<text>, a second one as <text>.again. */
    public void store(String text, HNetFile file) {
        // The multicast dir comes from the running JVM's config (dir/<id>), so each server stores
        // under its own folder.
        File received = new File(ConnectionSourceRepository.getMulticastDir(), "received");
        received.mkdirs();
        File f = new File(received, text);
        // The target is set before receive so the incoming data is written there; a second arrival
        // of the same text goes to .again, which lets a test detect duplicate delivery.
        file.setFile(f.exists() ? new File(received, text + ".again") : f);
        file.receive();
    }

    /** Starts a server: assembly, config and, for server 1, the folder of the files to send. */
    public static void main(String[] args) throws Exception {
        // args are the assembly and config paths; a third argument, the folder of files to send,
        // is passed only to server 1.
        SimpleContainer.main(args);
        if (args.length > 2) {
            // "one" goes to server 2 only, "two" to servers 1 and 2, and "three" to servers 2 and
            // 3, and server 3 is not yet running at that point.
            send(new int[] { 2 }, "one", new File(args[2], "one.txt"));
            send(new int[] { 1, 2 }, "two", new File(args[2], "two.txt"));
            send(new int[] { 2, 3 }, "three", new File(args[2], "three.txt"));
        }
    }

    static void send(int[] targets, String text, File file) {
        // Command 301 takes the text and file as inputs and has no outputs.
        new ServerTestSupport.Client(ConnectionSourceRepository.getConnectionSource(targets, false),
            StubBase.HANDLE_EXCEPTION_THROW).call(301, new HNetMarshal[] { new StringHolder(text), new HNetFile(file) },
            new HNetMarshal[0]);
    }

    public void onMulticastException(JMSException e, Message message) {
        failures.append(e.getMessage()).append('|');
    }

    static String source(String name, int id) {
        return "<source name='" + name + "'><jndiInitialContextFactory>org.apache.activemq.jndi.ActiveMQInitialContextFactory"
            + "</jndiInitialContextFactory><jndiProviderUrl>vm://mc" + id + "?broker.persistent=false&amp;broker.useJmx=false"
            + "</jndiProviderUrl><queueConnectionFactoryName>ConnectionFactory</queueConnectionFactoryName>"
            + "<queueName>multicast." + name + "</queueName></source>";
    }

    static Process start(int id, int port, String... extra) throws Exception {
        // One config per server: an 8-thread pool, the out and in queue sources, a selector on
        // all.wsdl with gen.DirectDispatcher{0,number,0000} (command 301 gives
        // DirectDispatcher0301), its server id, multicast folder dir/<id>, the shared servers.xml
        // and a retry wait of 300.
        File conf = ServerTestSupport.write(dir, "config" + id + ".xml", "<config><pools default='main'>"
            + "<thread-pool name='main'><maxThreads>8</maxThreads></thread-pool></pools><queues default='out'>"
            + source("out", id) + source("in", id) + "</queues><selector><wsdl>" + dir + "/all.wsdl</wsdl>"
            + "<useDirectDispatcher>true</useDirectDispatcher><directDispatcherClass>gen.DirectDispatcher{0,number,0000}"
            + "</directDispatcherClass></selector><server><port>" + port + "</port></server><multicast><serverId>" + id
            + "</serverId><multicastDir>" + dir + "/" + id + "</multicastDir><serverInfo>" + dir + "/servers.xml</serverInfo>"
            + "<outQueueSource>out</outQueueSource><inQueueSource>in</inQueueSource><retryWait>300</retryWait></multicast></config>");
        // dir comes first on the class path so the child finds the generated gen classes; the JNDI
        // factory property is passed on from this JVM.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            dir + File.pathSeparator + System.getProperty("java.class.path"),
            "-Djava.naming.factory.initial=" + System.getProperty("java.naming.factory.initial"),
            "-Dlog4j.configuration=file:example/log4j.properties", MulticastServerTest.class.getName(),
            dir + "/assembly.xml", conf.getPath());
        // Extra arguments follow the config path, so they arrive as args[2] in main.
        pb.command().addAll(java.util.Arrays.asList(extra));
        return pb.redirectErrorStream(true).redirectOutput(new File(dir, "server" + id + ".log")).start();
    }

    @BeforeClass
    public static void startServers() throws Exception {
        dir = Files.createTempDirectory("multicast").toFile();
        // The store portType is appended to the system service WSDL so one generated dispatcher
        // set serves both, with this class as the server object for 301.
        String wsdl = new String(Files.readAllBytes(Paths.get(MulticastServer.class.getResource(
            "/com/hs/frmwk/server/services/SystemService.wsdl").toURI())));
        ServerTestSupport.write(dir, "all.wsdl", wsdl.replace("</definitions>", "<portType name='Store' hrmi:server='"
            + MulticastServerTest.class.getName() + "'><operation name='store' hrmi:command='301'><input>"
            + "<part name='text' type='hrmi:string'/><part name='file' type='hrmi:file'/></input></operation></portType></definitions>"));
        DirectDispatcherGenerator gen = new DirectDispatcherGenerator();
        gen.setWsdlPath(dir + "/all.wsdl");
        gen.setGenerationDirPath(dir + "/gen");
        gen.setPackageName("gen");
        gen.generateAll();
        File[] sources = new File(dir, "gen").listFiles();
        // Compiled into dir, which start puts first on each child's class path.
        ServerTestSupport.compile(dir, sources);

        int port1 = ServerTestSupport.freePort();
        int port2 = ServerTestSupport.freePort();
        port3 = ServerTestSupport.freePort();
        // servers.xml maps ids 1 to 3 to local addresses and ports; server 7 is not listed.
        ServerTestSupport.write(dir, "servers.xml", "<root><servers><server id='1' address='127.0.0.1' gpport1='" + port1
            + "'/><server id='2' address='127.0.0.1' gpport1='" + port2 + "'/><server id='3' address='127.0.0.1' gpport1='"
            + port3 + "'/></servers></root>");
        ServerTestSupport.write(dir, "assembly.xml", "<assembly>"
            + "<block name='pools' class='com.hs.frmwk.server.thread.DefaultThreadPoolProvider'/>"
            + "<block name='queues' class='com.hs.frmwk.mq.DefaultQueueSourceProvider'/>"
            + "<block name='selector' class='com.hs.frmwk.server.commands.wsdl.WSDLCommandServiceSelector'/>"
            + "<block name='server' class='com.hs.frmwk.server.HNetServer'/>"
            + "<block name='multicast' class='" + MulticastServer.class.getName() + "'/></assembly>");
        ServerTestSupport.write(dir, "one.txt", "first");
        ServerTestSupport.write(dir, "two.txt", "second");
        ServerTestSupport.write(dir, "three.txt", "third");
        // This JVM acts as server 7 with multicast folder dir/7, which is why server 2's incoming
        // folder for this JVM's messages is 2/in/7.
        ConnectionSourceRepository.loadMulticastInformation(dir + "/7", dir + "/servers.xml");
        ConnectionSourceRepository.setLocalServerId(7);

        // Server 2 has to accept connections before server 1 starts, because server 1 sends as
        // soon as it is up. The loop polls the port every 100 ms and fails after 20 seconds.
        servers[1] = start(2, port2);
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
            try {
                new Socket("127.0.0.1", port2).close();
                break;
            } catch (java.io.IOException e) {
                assertTrue("server 2 did not start", System.currentTimeMillis() < end);
            }
        }
        servers[0] = start(1, port1, dir.getPath());
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // Each child is destroyed and awaited before the files are deleted, so no server is still
        // writing into dir.
        for (int i = 0; i < servers.length; i++) {
            if (null != servers[i]) {
                servers[i].destroy();
                servers[i].waitFor();
            }
        }
        // Reverse order of the walked paths puts every child before its parent, so each folder is
        // empty by the time it is deleted.
        Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    static String read(String path) throws Exception {
        File f = new File(dir, path);
        // A missing file reads as null, which shows up as the text "null" in the joined strings
        // the tests compare.
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
    }

    /** Counts the message files and attachment folders left in the multicast folders. */
    static int left(String... paths) {
        int count = 0;
        for (int i = 0; i < paths.length; i++) {
            // list returns null for a folder that does not exist, and the loop condition skips it.
            String[] names = new File(dir, paths[i]).list();
            for (int j = 0; null != names && j < names.length; j++) {
                count += names[j].startsWith("hnm") ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void callsReachTheirTargetsAndLeaveNoFiles() throws Exception {
        // Server 2 has both "one" and "two", server 1 has "two", and the out and in folders hold
        // no "hnm" entries. "three" is not checked because server 3 may not be running yet.
        String expected = "first second second 0";
        String got = null;
        // Polls every 200 ms for up to 20 seconds; got keeps the last snapshot so a timeout shows
        // what was there.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            got = read("2/received/one") + " " + read("2/received/two") + " " + read("1/received/two") + " "
                + left("1/out/1", "1/out/2", "1/in/1", "2/in/1");
            if (expected.equals(got)) {
                break;
            }
        }
        assertEquals(expected, got);
    }

    /** Waits up to 20 seconds for the file of path to hold text. */
    static String await(String path, String text) throws Exception {
        // Stops as soon as the file holds text, or after 20 seconds; the final read is returned
        // either way so the assertion shows the actual content.
        for (long end = System.currentTimeMillis() + 20000; !text.equals(read(path)) && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        return read(path);
    }

    /** Server 1 sends "three" to server 3 again until server 3, started late, gets it. */
    @Test
    public void sendsAFailedMessageAgainUntilItArrives() throws Exception {
        // Waiting for server 2's copy shows server 1 has already sent "three", so server 3's copy
        // can only come from a later retry.
        assertEquals("third", await("2/received/three", "third"));
        servers[2] = start(3, port3);
        assertEquals("third", await("3/received/three", "third"));
        // No .again file on server 2 shows that the retry went only to the server that failed.
        assertNull(read("2/received/three.again"));
    }

    static Message message(String text) throws Exception {
        // Built directly, without a broker, because the jobs only read its text.
        ActiveMQTextMessage m = new ActiveMQTextMessage();
        m.setText(text);
        return m;
    }

    @Test
    public void jobsReportMessagesTheyCannotHandle() throws Exception {
        // For each text, MulticastingJob reports first and then MulticastDispatchingJob.
        // "nonsense" is not an hnm URL, and x is not a number. For id 9, not in servers.xml, the
        // first job gets no connection source and the second finds no file. For 2/none, the file
        // is missing in both the true and false path forms.
        String[] texts = { "nonsense", "hnm://x/m", "hnm://9/m", "hnm://2/none" };
        for (int i = 0; i < texts.length; i++) {
            // A null first argument works here because every message fails before that argument
            // would be used.
            new MulticastingJob(null, this, message(texts[i]), false, false).run();
            new MulticastDispatchingJob(this, message(texts[i]), null, false, false).run();
        }
        assertEquals("Invalid message: nonsense|Invalid message: nonsense|Invalid server id: x|Invalid server id: x|"
            + "ConnectionSource is null|No message file: " + MulticastUtils.getMessageFilePath(9, "m", false)
            + "|Invalid message file: " + MulticastUtils.getMessageFilePath(2, "none", true) + "|No message file: "
            + MulticastUtils.getMessageFilePath(2, "none", false) + "|", failures.toString());
    }

    /**
     * The stream gives the message file, then each attachment after its 4-byte size (shown as
     * digits), each part ending in -1; without attachments it keeps reporting the end.
     */
    @Test
    public void streamGivesEveryAttachmentAndThenItsEnd() throws Exception {
        // Attachments live in a folder named after the message file plus .d, here hnms.d with
        // hnms.1 and hnms.2.
        File att = new File(dir, "hnms.d");
        att.mkdirs();
        ServerTestSupport.write(att, "hnms.1", "ab");
        ServerTestSupport.write(att, "hnms.2", "cd");
        MulticastInputStream in = new MulticastInputStream(ServerTestSupport.write(dir, "hnms", "msg"));
        StringBuffer parts = new StringBuffer();
        // Four rounds: the message, the two attachments and the end, with '|' after each. Bytes
        // under 32 are printed as numbers, so a size of 2 written as four bytes prints as 0002.
        for (int i = 0; i < 4; i++, parts.append('|')) {
            for (int c; -1 != (c = in.read()); ) {
                parts.append(c < 32 ? String.valueOf(c) : String.valueOf((char) c));
            }
        }
        in.close();
        // Either attachment order is accepted, since the order depends on the folder listing.
        assertTrue(parts.toString(), "msg|0002ab|0002cd||".equals(parts.toString()) || "msg|0002cd|0002ab||".equals(parts.toString()));

        in = new MulticastInputStream(ServerTestSupport.write(dir, "hnmp", "plain"));
        while (-1 != in.read()) {
        }
        assertEquals(-1, in.read());
        in.close();
    }

    /**
     * Attachments 2 and 3 failed once. Server 2 holds "b`d" of attachment 2, which has the
     * Adler-32 of "abc", so the job sends the rest from there; it holds "xyz" of attachment 3, so
     * that one is sent whole.
     */
    @Test
    public void resumesAFailedAttachmentWhenTheChecksumsAgree() throws Exception {
        // The outgoing attachment folder for message hnmr to server 2; the extra .1 on the names
        // of attachments 2 and 3 marks them as failed once.
        File out = new File(MulticastUtils.getAttachmentDirPath(MulticastUtils.getMessageFilePath(2, "hnmr", true)));
        out.mkdirs();
        ServerTestSupport.write(out, "hnmr.1", "whole");
        ServerTestSupport.write(out, "hnmr.2.1", "abcdef");
        ServerTestSupport.write(out, "hnmr.3.1", "abcdef");
        // Server 2's partial copies sit in its incoming folder for messages from server 7.
        File in = new File(dir, "2/in/7/hnmr.d");
        in.mkdirs();
        // "b`d" and "abc" both have byte sum 294 and running sum 589, so their Adler-32 values
        // match. The job trusts the 3 bytes and appends "def", which gives "b`ddef".
        ServerTestSupport.write(in, "hnmr.2", "b`d");
        ServerTestSupport.write(in, "hnmr.3", "xyz");

        new MulticastingJob(null, this, message("hnm://2/hnmr"), false, false).run();
        assertEquals("whole b`ddef abcdef", read("2/in/7/hnmr.d/hnmr.1") + " " + read("2/in/7/hnmr.d/hnmr.2") + " "
            + read("2/in/7/hnmr.d/hnmr.3"));
        // The outgoing attachment folder is removed once all attachments are sent.
        assertFalse(out.exists());
        // With no message file the job stops after the attachments.
        assertEquals("Invalid message file: " + MulticastUtils.getMessageFilePath(2, "hnmr", true) + "|",
            failures.toString());
    }
}
