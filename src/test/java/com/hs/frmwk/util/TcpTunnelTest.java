/*
 * Starts TcpTunnel in a child JVM through start(), listening on a free port and forwarding to a
 * local target. Over real sockets, the tests then check that bytes pass both ways and that each
 * client gets its own numbered sent and received log files. They also check that a client whose
 * target connection is refused is dropped while the tunnel keeps serving, and that a wrong
 * argument count prints usage and exits with 1. talk() retries its connect because the child opens
 * its port some time after starting.
 */
package com.hs.frmwk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tunnel as its own process, because it writes its logs to the working folder.
 */
public class TcpTunnelTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Runs the same JVM and classpath as the test, in the temporary folder so that the tunnel's log
   * files land there. Standard error is merged into standard output so that one reader sees both.
   */
  private Process start(String... args) throws Exception {
    String[] cmd = {System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), TcpTunnel.class.getName()};
    String[] all = new String[cmd.length + args.length];
    System.arraycopy(cmd, 0, all, 0, cmd.length);
    System.arraycopy(args, 0, all, cmd.length, args.length);
    return new ProcessBuilder(all).directory(tmp.getRoot()).redirectErrorStream(true).start();
  }

  @Test
  public void relaysBothWaysAndLogsEachClient() throws Exception {
    // Target that answers one chunk per connection in upper case.
    final ServerSocket target = new ServerSocket(0, 5, java.net.InetAddress.getByName(null));
    // Answers each connection by reading one chunk of at most 64 bytes and writing it back in
    // upper case. The loop ends when closing target makes accept throw, and the daemon flag keeps
    // the thread from holding the JVM open.
    Thread echo = new Thread() {
      public void run() {
        try {
          while (true) {
            Socket s = target.accept();
            byte[] buf = new byte[64];
            int n = s.getInputStream().read(buf);
            s.getOutputStream().write(new String(buf, 0, n).toUpperCase().getBytes());
            s.close();
          }
        } catch (Exception e) {
        }
      }
    };
    echo.setDaemon(true);
    echo.start();
    // Binding to port 0 lets the system pick a free port, which is then released so the tunnel can
    // listen on it.
    ServerSocket probe = new ServerSocket(0);
    int port = probe.getLocalPort();
    probe.close();
    Process p = start(String.valueOf(port), "127.0.0.1", String.valueOf(target.getLocalPort()));
    try {
      assertEquals("HELLO", talk(port, "hello"));
      assertEquals("SECOND", talk(port, "second"));
      String[] logs = {"sent-1", "hello", "received-1", "HELLO", "sent-2", "second",
          "received-2", "SECOND"};
      // The array pairs each log name with its expected content: the tunnel numbers clients from 1
      // and logs what each one sent and what came back. The child process writes these files, so
      // each one is polled every 100 ms for up to 5 s until it holds the expected text.
      for (int i = 0; i < logs.length; i += 2) {
        File f = new File(tmp.getRoot(), logs[i] + ".log");
        String text = null;
        for (int j = 0; j < 50 && !logs[i + 1].equals(text); j++) {
          Thread.sleep(100);
          text = f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
        }
        assertEquals(logs[i + 1], text);
      }
    } finally {
      p.destroy();
      target.close();
    }
  }

  @Test
  public void dropsAClientTheTargetRefusesAndGoesOn() throws Exception {
    // Binding and then closing gives a local port with nothing listening on it, so the tunnel's
    // upstream connect is refused.
    ServerSocket target = new ServerSocket(0, 5, java.net.InetAddress.getByName(null));
    int targetPort = target.getLocalPort();
    target.close();
    ServerSocket probe = new ServerSocket(0);
    int port = probe.getLocalPort();
    probe.close();
    Process p = start(String.valueOf(port), "127.0.0.1", String.valueOf(targetPort));
    try {
      // Nothing listens on the target port yet, so the tunnel closes this client.
      assertEquals(null, talk(port, ""));
      // The target now listens on that port, and a new client shows that the tunnel still accepts
      // connections and forwards their bytes upstream. The 5 s accept timeout stops the test
      // hanging if nothing arrives.
      target = new ServerSocket(targetPort, 5, java.net.InetAddress.getByName(null));
      target.setSoTimeout(5000);
      Socket client = new Socket("127.0.0.1", port);
      client.getOutputStream().write("next".getBytes());
      Socket upstream = target.accept();
      byte[] buf = new byte[4];
      assertEquals(4, upstream.getInputStream().read(buf));
      assertEquals("next", new String(buf));
      client.close();
      upstream.close();
    } finally {
      p.destroy();
      target.close();
    }
  }

  /**
   * Tries to connect every 100 ms and gives up after about 100 tries, roughly 10 s. It then sends
   * the text and reads one chunk of at most 64 bytes within 5 s. An end of stream, which happens
   * when the tunnel closes the connection, gives null.
   */
  private String talk(int port, String text) throws Exception {
    Socket s = null;
    // The tunnel's listening socket opens shortly after the process starts.
    for (int i = 0; s == null; i++) {
      try {
        s = new Socket("127.0.0.1", port);
      } catch (java.net.ConnectException e) {
        if (i > 100) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
    s.setSoTimeout(5000);
    s.getOutputStream().write(text.getBytes());
    byte[] buf = new byte[64];
    int n = s.getInputStream().read(buf);
    s.close();
    return n < 0 ? null : new String(buf, 0, n);
  }

  @Test
  public void wrongArgumentCountPrintsUsage() throws Exception {
    // Passes two arguments instead of three.
    Process p = start("1", "127.0.0.1");
    // The usage line is read before waiting for the process to exit, from the merged output
    // stream.
    String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
    assertTrue(p.waitFor(10, TimeUnit.SECONDS));
    assertEquals(1, p.exitValue());
    assertEquals("Usage: java TcpTunnel listenport tunnelhost tunnelport", line);
  }
}
