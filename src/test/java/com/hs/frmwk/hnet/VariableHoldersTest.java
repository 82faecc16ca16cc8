/*
 * Tests the variable-length hnet holders (strings, byte arrays, URLs, Prop and ObjectHolder),
 * round-tripped through the marshal and unmarshal helpers of FixedHoldersTest. It checks the
 * length-prefixed and fixed-width forms, the value equality that sets rely on, and that empty or
 * truncated input fails with fault code 35.
 */
package com.hs.frmwk.hnet;

import static com.hs.frmwk.hnet.FixedHoldersTest.marshal;
import static com.hs.frmwk.hnet.FixedHoldersTest.unmarshal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class VariableHoldersTest {

  @Test
  public void stringsFreeAndFixedLength() {
    // A free-length string is a 4-byte length followed by its bytes.
    assertArrayEquals(new byte[] {0, 0, 0, 2, 'a', 'b'}, marshal(new StringHolder("ab")));
    assertEquals("hello", unmarshal(new StringHolder(), marshal(new StringHolder("hello"))).getValue());
    // With true a trailing 0 is added and counted, so ab has length 3.
    assertArrayEquals(new byte[] {0, 0, 0, 3, 'a', 'b', 0}, marshal(new StringHolder("ab", true)));
    assertEquals("ab", unmarshal(new StringHolder(true), marshal(new StringHolder("ab", true))).getValue());
    // A fixed width of 4 cuts abcdef to abcd and pads ab with zeros.
    assertArrayEquals("abcd".getBytes(), marshal(new StringHolder("abcdef", 4)));
    assertArrayEquals(new byte[] {'a', 'b', 0, 0}, marshal(new StringHolder("ab", 4)));
    // On read the value ends at the first 0, so the x after it is dropped.
    assertEquals("ab", unmarshal(new StringHolder(4), new byte[] {'a', 'b', 0, 'x'}).getValue());
    // a received free-length string stays free-length when it is sent on
    byte[] free = marshal(new StringHolder("hello"));
    assertArrayEquals(free, marshal(unmarshal(new StringHolder(), free)));
  }

  @Test
  public void bytesUrlsPropsAndObjects() {
    byte[] bytes = marshal(new ByteArrayHolder(new byte[] {1, 2, 3}, true));
    // The true flag likewise appends a 0, so three bytes are sent with length 4.
    assertArrayEquals(new byte[] {0, 0, 0, 4, 1, 2, 3, 0}, bytes);
    ByteArrayHolder got = unmarshal(new ByteArrayHolder(true), bytes);
    assertArrayEquals(new byte[] {1, 2, 3}, got.getValue());
    assertArrayEquals(bytes, marshal(got));
    byte[] fixed = marshal(new ByteArrayHolder(new byte[] {1, 2, 3, 4, 5}, 8));
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 0, 0, 0}, fixed);
    // A fixed-width array keeps its zero padding when read back.
    assertArrayEquals(fixed, unmarshal(new ByteArrayHolder(8), fixed).getValue());

    HNetUrl url = new HNetUrl("hnf://1/2/a/b");
    assertEquals(url, unmarshal(new HNetUrl(), marshal(url)));
    // HNetUrl and StringHolder compare and hash by value, so a new equal instance is found in a
    // HashSet.
    assertTrue(new HashSet(Collections.singleton(url)).contains(new HNetUrl("hnf://1/2/a/b")));
    assertTrue(new HashSet(Collections.singleton(new StringHolder("ab"))).contains(new StringHolder("ab")));

    Prop p = new Prop();
    p.set("count", "12");
    p.set("flag", "yes");
    // Setting count again replaces 12, and getInt and getBoolean parse the stored text values 13
    // and yes.
    p.set("count", "13");
    byte[] props = marshal(p);
    Prop q = unmarshal(new Prop(), props);
    assertEquals(13, q.getInt("count"));
    assertTrue(q.getBoolean("flag"));
    assertEquals(props.length, q.getByteLength());
    p.clear();
    // A cleared Prop marshals to four zero bytes.
    assertArrayEquals(new byte[4], marshal(p));

    ArrayList list = new ArrayList();
    list.add("x");
    assertEquals(list, unmarshal(new ObjectHolder(), marshal(new ObjectHolder(list))).getValue());
    // Unmarshalling a null value replaces the x the receiving holder started with.
    assertNull(unmarshal(new ObjectHolder("x"), marshal(new ObjectHolder())).getValue());
    ArrayList bad = new ArrayList();
    bad.add(new Object());
    try {
      // A list holding a plain Object cannot be serialized, and marshal reports this as
      // PARAM_NOT_SERIALIZABLE.
      marshal(new ObjectHolder(bad));
      fail();
    } catch (HNetException e) {
      assertEquals(HNetException.PARAM_NOT_SERIALIZABLE, e.getFaultCode());
    }
  }

  @Test
  public void truncatedValuesFailWithCode35() {
    HNetMarshal[] ms = {new StringHolder(), new StringHolder(8), new ByteArrayHolder(),
        new HNetUrl(), new ObjectHolder(), new Prop()};
    // Both empty input and a header promising 5 bytes followed by only 2 must fail for every
    // holder.
    byte[][] inputs = {new byte[0], {0, 0, 0, 5, 'a', 'b'}};
    for (int i = 0; i < ms.length; i++) {
      for (int j = 0; j < inputs.length; j++) {
        try {
          unmarshal(ms[i], inputs[j]);
          fail(ms[i] + " " + j);
        } catch (HNetException e) {
          assertEquals(35, e.getFaultCode());
        }
      }
    }
  }
}
