/*
 * Tests HNetFile sending file contents over the hnet wire format and writing them into a target
 * file on receipt. send marshals a holder into bytes, and receive unmarshals those bytes and
 * returns the target file's contents, so each case is a round trip through the same bytes. It
 * covers the plain form with a leading int length, a store that starts at an offset, truncated
 * input, and the chunked form with optional gzip.
 */
package com.hs.frmwk.hnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.transport.HNetProgressListener;
import com.hs.frmwk.hnet.transport.TransportContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HNetFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File file(byte[] content) throws Exception {
    File f = tmp.newFile();
    Files.write(f.toPath(), content);
    return f;
  }

  private byte[] send(HNetFile hnf) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    hnf.marshal(new DataOutputStream(out));
    return out.toByteArray();
  }

  private byte[] receive(HNetFile hnf, byte[] wire) throws Exception {
    hnf.unmarshal(new DataInputStream(new ByteArrayInputStream(wire)));
    return Files.readAllBytes(hnf.getFile().toPath());
  }

  @Test
  public void plainFileTravelsAfterAnIntLength() throws Exception {
    byte[] content = new byte[5000];
    for (int i = 0; i < content.length; i++) {
      // i * 31 cast to byte gives varied values, so a byte that lands out of place would show.
      content[i] = (byte) (i * 31);
    }
    File src = file(content);
    byte[] wire = send(new HNetFile(src));
    assertEquals(new HNetFile(src).getByteLength(), wire.length);
    final int[] progressed = new int[1];
    HNetFile got = new HNetFile(tmp.newFile());
    got.setProgressListener(new HNetProgressListener() {
      public void progressed(int byteLength) {
        progressed[0] += byteLength;
      }
    });
    assertArrayEquals(content, receive(got, wire));
    // The progress listener's byte counts add up to the 5000 content bytes.
    assertEquals(5000, progressed[0]);

    // a store with an offset sends only the rest of the file
    wire = send(new HNetFile(new HNetFileStoreToFile(src, 1000)));
    // With offset 1000, only bytes 1000 to 4999 arrive.
    assertArrayEquals(Arrays.copyOfRange(content, 1000, 5000), receive(new HNetFile(tmp.newFile()), wire));

    try {
      // Only 100 bytes of the offset wire arrive, fewer than its stated length, so HNetException
      // with fault code 35 is thrown.
      receive(new HNetFile(tmp.newFile()), Arrays.copyOf(wire, 100));
      fail();
    } catch (HNetException e) {
      assertEquals(35, e.getFaultCode());
    }
  }

  @Test
  public void fiveByteChunksCarryGzipWhenCompressionIsForced() throws Exception {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < 1000; i++) {
      sb.append("line ").append(i % 10).append('\n');
    }
    byte[] content = sb.toString().getBytes();
    File src = file(content);

    // uncompressed: option 1, then the chunks as they are, ended by a zero length
    byte[] wire = send(new HNetFile(src, true));
    assertEquals(1, wire[3]);
    // The fourth byte holds the option, 1 for uncompressed; each chunk length is five space-padded
    // digits, the first here reading 10, and a length of 0 ends the stream.
    assertEquals("   10", new String(wire, 4, 5));
    assertEquals("    0", new String(wire, wire.length - 5, 5));
    assertArrayEquals(content, receive(new HNetFile(tmp.newFile(), true), wire));

    TransportContext.setAttribute("forceToCompress", Boolean.TRUE);
    try {
      wire = send(new HNetFile(src, true));
    } finally {
      // The attribute is removed in a finally so it cannot leak into later sends.
      TransportContext.removeAttribute("forceToCompress");
    }
    assertEquals(2, wire[3]);
    // Option 2, and the first chunk's data begins at byte 9 (4 option bytes plus 5 length digits)
    // with the gzip magic bytes 0x1f 0x8b.
    assertEquals(0x1f, wire[9]);
    assertEquals((byte) 0x8b, wire[10]);
    // 1000 lines cycling through ten patterns compress to under a tenth of their size.
    assertTrue(wire.length < content.length / 10);
    HNetFile got = new HNetFile(tmp.newFile(), true);
    assertArrayEquals(content, receive(got, wire));
    // The receiver records that the data it read was compressed.
    assertTrue(got.getCompressed());
  }
}
