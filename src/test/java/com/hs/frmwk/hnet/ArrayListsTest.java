/*
 * Tests the list containers of the hnet wire format. HNetMarshalArrayList writes an item count and
 * each item, and on receipt rebuilds the items through a DefaultHNetMarshalFactory;
 * HNetFileArrayList sends files. The marshal and unmarshal helpers come from FixedHoldersTest and
 * also check that getByteLength matches the bytes written.
 */
package com.hs.frmwk.hnet;

import static com.hs.frmwk.hnet.FixedHoldersTest.marshal;
import static com.hs.frmwk.hnet.FixedHoldersTest.unmarshal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArrayListsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void marshalListIsRebuiltByTheFactory() {
    HNetMarshalArrayList ints = new HNetMarshalArrayList(true);
    ints.add(new IntHolder(7));
    ints.add(new IntHolder(9));
    byte[] bytes = marshal(ints);
    // The count 2, then 8, the total size of two 4-byte ints, then 7 and 9 as big-endian ints.
    assertArrayEquals(new byte[] {0, 0, 0, 2, 0, 0, 0, 8, 0, 0, 0, 7, 0, 0, 0, 9}, bytes);
    HNetMarshalArrayList got = unmarshal(
        new HNetMarshalArrayList(new DefaultHNetMarshalFactory(IntHolder.class), true), bytes);
    assertEquals(2, got.size());
    assertEquals(9, ((IntHolder) got.get(1)).getValue());

    // a short count, and items made with constructor arguments: fixed strings of 3 bytes
    HNetMarshalArrayList strs = new HNetMarshalArrayList();
    strs.setItemCountMarshalAsShort(true);
    strs.add(new StringHolder("ab", 3));
    strs.add(new StringHolder("xyz", 3));
    HNetMarshalArrayList gotStrs = new HNetMarshalArrayList(
        new DefaultHNetMarshalFactory(StringHolder.class, new Object[] {new Integer(3)}));
    gotStrs.setItemCountMarshalAsShort(true);
    unmarshal(gotStrs, marshal(strs));
    assertEquals("xyz", ((StringHolder) gotStrs.get(1)).getValue());
  }

  @Test
  public void totalSizeFollowsUnmarshalRetainAndOwnCount() {
    HNetMarshalArrayList strs = new HNetMarshalArrayList(true);
    strs.add(new StringHolder("ab"));
    strs.add(new StringHolder("cde"));
    byte[] bytes = marshal(strs);
    HNetMarshalArrayList got = unmarshal(
        new HNetMarshalArrayList(new DefaultHNetMarshalFactory(StringHolder.class), true), bytes);
    // Marshalling the received list again reproduces the same bytes.
    assertArrayEquals(bytes, marshal(got));
    got.retainAll(Collections.singletonList(got.get(1)));
    // After retainAll keeps only cde: count 1, total size 7 (a 4-byte length plus 3 characters),
    // then the item.
    assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 7, 0, 0, 0, 3, 'c', 'd', 'e'}, marshal(got));
    // a caller that wrote the count itself still gets the total size the receiver reads
    got.setItemCountMarshaled(true);
    // With the count marked as already written, only the total size 7 and the item remain.
    assertArrayEquals(new byte[] {0, 0, 0, 7, 0, 0, 0, 3, 'c', 'd', 'e'}, marshal(got));
  }

  @Test
  public void fileListSendsEachFileWithItsLength() throws Exception {
    File a = tmp.newFile("a");
    File b = tmp.newFile("b");
    Files.write(a.toPath(), "first".getBytes());
    Files.write(b.toPath(), "second file".getBytes());
    HNetFileArrayList files = new HNetFileArrayList();
    files.add(new HNetFile(a));
    files.add(new HNetFile(b));
    files.add(new HNetFile(new File(tmp.getRoot(), "missing")));
    // The missing file is dropped, leaving two.
    files.removeNonExistingFiles();
    // A 4-byte count, then each file as a 4-byte length plus its content: 4+5 for first and 4+11
    // for second file.
    assertEquals(4 + 9 + 15, files.getByteLength());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    files.marshal(new DataOutputStream(out));
    assertEquals(28, out.size());

    HNetFileArrayList got = new HNetFileArrayList(new DefaultHNetMarshalFactory(HNetFile.class));
    // The received contents land in new files, which the finally deletes.
    got.unmarshal(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
    try {
      assertEquals(2, got.size());
      // The received list reports the same 28 bytes it read.
      assertEquals(28, got.getByteLength());
      assertEquals("second file",
          new String(Files.readAllBytes(((HNetFile) got.get(1)).getFile().toPath())));
    } finally {
      for (int i = 0; i < got.size(); i++) {
        ((HNetFile) got.get(i)).getFile().delete();
      }
    }
  }
}
