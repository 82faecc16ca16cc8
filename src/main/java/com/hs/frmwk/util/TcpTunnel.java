/*
 * Listens on a local port and, for each accepted client, opens a connection to a fixed upstream
 * host and port, then starts two Relay threads that copy bytes one way each. Each relay also
 * writes what it copies to a per-connection log file: sent-N.log for client-to-upstream bytes and
 * received-N.log for the reverse. Both relays share the same two sockets, and whichever direction
 * ends first closes both, which ends the other relay too.
 */
package com.hs.frmwk.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpTunnel {

  public static void main(String[] args) throws java.io.IOException {
    // Exactly three arguments are required; a non-numeric port makes parseInt throw and end the
    // program before the server socket opens.
    if (args.length != 3) {
      System.err.println("Usage: java TcpTunnel listenport tunnelhost tunnelport");
      System.exit(1);
    }
    int listenport = Integer.parseInt(args[0]);
    String tunnelhost = args[1];
    int tunnelport = Integer.parseInt(args[2]);
    System.out.println("TcpTunnel: ready to rock and roll on port " + listenport);

    int clientIndex = 0; //客户端链接总数
    ServerSocket ss = new ServerSocket(listenport);

    while (true) {
      Socket sc = ss.accept();
      // Opened on the accept thread, one upstream socket per client socket. When the upstream
      // cannot be reached, only this client is dropped and the tunnel goes on accepting.
      Socket st = null;
      try {
        st = new Socket(tunnelhost, tunnelport);
      } catch (IOException ex) {
        System.err.println("TcpTunnel: " + ex);
        sc.close();
        continue;
      }
      System.out.println("TcpTunnel: tunnelling port " + listenport + " to port " + tunnelport
          + " on host " + tunnelhost);
      // Counted only after the upstream connects, so a failed attempt uses no number; the second
      // successful client gets sent-2.log and received-2.log in the working directory, and a
      // restart counts from 1 again, overwriting earlier logs.
      clientIndex++;
      File sentLogFile = new File("sent-" + clientIndex + ".log");
      File receivedLogFile = new File("received-" + clientIndex + ".log");
      Relay r = new Relay(sc, st, sc.getInputStream(), st.getOutputStream(), sentLogFile);
      r.start();
      // Same socket pair with the streams swapped, so this thread carries upstream replies back to
      // the client.
      r = new Relay(sc, st, st.getInputStream(), sc.getOutputStream(), receivedLogFile);
      r.start();
    }
  }

  /** Relay protocol elements from an input stream to an output stream */
  static class Relay extends Thread {

    // Make this larger for improved performance, smaller to reduce latency.
    static final int BUFSIZ = 512;
    InputStream in;
    OutputStream out;
    File logFile;
    OutputStream log;
    byte[] buf = new byte[BUFSIZ];
    Socket soc1, soc2;

    public Relay(Socket soc1, Socket soc2, InputStream in, OutputStream out, File logFile) {
      this.soc1 = soc1;
      this.soc2 = soc2;
      this.in = in;
      this.out = out;
      this.logFile = logFile;
      // If the log file cannot be opened, log stays null and run relays without logging.
      try {
        this.log = new BufferedOutputStream(new FileOutputStream(this.logFile));
      } catch (Exception ex) {
      }
    }

    // Protocol handler loop: transacts until EOF read or write.
    public void run() {
      int n;
      try {
        // read returns -1 at end of stream, so the loop ends when the sender closes; each chunk of
        // up to 512 bytes is flushed to the peer at once rather than held until a buffer fills.
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
          out.flush();
          if(null != log) {
            log.write(buf, 0, n);
            log.flush();  
          }
        }

      } catch (java.io.IOException ex) { // IOException is normal
      } finally {
        if (null != log) {
          try {
            log.close();
          } catch (Exception ce) {
          }
        }        
        if (null != out) {
          try {
            out.close();
          } catch (Exception ce) {
          }
        }
        if (null != in) {
          try {
            in.close();
          } catch (Exception ce) {
          }
        }
        // Closing both sockets makes the opposite relay's blocked read or write fail with
        // IOException, so both threads of a connection finish together.
        if (!soc1.isClosed()) {
          try {
            soc1.close();
          } catch (Exception ce) {
          }
        }
        if (!soc2.isClosed()) {
          try {
            soc2.close();
          } catch (Exception ce) {
          }
        }
      }
    }
  }
}
