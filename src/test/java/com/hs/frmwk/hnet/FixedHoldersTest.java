/*
 * Tests the fixed-size holders of the hnet wire format: the int, long, short, byte, char and
 * boolean holders, ReturnCode and CommandIdHolder. The static marshal helper writes a holder into
 * a byte buffer and asserts that the count equals getByteLength, and unmarshal fills a holder from
 * bytes and returns it; the other hnet tests reuse both.
 */
package com.hs.frmwk.hnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;

import org.junit.Test;

public class FixedHoldersTest {

  static byte[] marshal(HNetMarshal m) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    m.marshal(out);
    assertEquals(m.getByteLength(), out.size());
    return out.toByteArray();
  }

  static <T extends HNetMarshal> T unmarshal(T m, byte[] bytes) {
    m.unmarshal(new ByteArrayInputStream(bytes));
    return m;
  }

  @Test
  public void numbersTravelAsBase256DigitsOrInMemoryOrder() {
    // The default order is big-endian: 300 is 1*256 + 44, so the bytes are 0, 0, 1, 44.
    assertArrayEquals(new byte[] {0, 0, 1, 44}, marshal(new IntHolder(300)));
    assertEquals(-5, unmarshal(new IntHolder(), marshal(new IntHolder(-5))).getValue());
    assertEquals(-2L, unmarshal(new LongHolder(), marshal(new LongHolder(-2L))).getValue());
    byte[] mem = marshal(new IntHolder(300, true));
    // With the true flag native byte order is used, so the first byte is the low byte 44 on
    // little-endian machines and 0 otherwise.
    assertEquals(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? 44 : 0, mem[0]);
    assertEquals(300, unmarshal(new IntHolder(true), mem).getValue());
    long big = (1L << 40) + 7;
    assertEquals(big, unmarshal(new LongHolder(true), marshal(new LongHolder(big, true))).getValue());
    assertEquals(-2, unmarshal(new ShortHolder(), marshal(new ShortHolder((short) -2))).getValue());
    assertEquals(-2, unmarshal(new ShortHolder(true), marshal(new ShortHolder((short) -2, true))).getValue());
    assertEquals(-3, unmarshal(new ByteHolder(), marshal(new ByteHolder((byte) -3))).getValue());
    assertArrayEquals(new byte[] {(byte) 200}, marshal(new CharHolder((char) 200)));
    // A char travels as one byte, and 200 reads back as 200 rather than a negative value, so the
    // byte is taken as unsigned.
    assertEquals(200, unmarshal(new CharHolder(), new byte[] {(byte) 200}).getValue());
    assertArrayEquals(new byte[] {0, 1}, marshal(new BooleanHolder(true)));
    // A boolean takes 2 bytes by default, with true as 1; BooleanHolder(4) reads 4 bytes and takes
    // 7 as true.
    assertTrue(unmarshal(new BooleanHolder(4), new byte[] {0, 0, 0, 7}).getValue());
  }

  @Test
  public void returnCodeIsAStatusWord() {
    ReturnCode rc = unmarshal(new ReturnCode(), marshal(new ReturnCode(3001)));
    assertEquals(3001, rc.getValue());
    // A return code of 3001 reports not succeeded, while init(true) and SUCCESS_SUCCESS report
    // succeeded.
    assertFalse(rc.isSucceeded());
    rc.init(true);
    assertTrue(rc.isSucceeded());
    rc.init(false);
    assertFalse(rc.isSucceeded());
    rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    assertTrue(rc.isSucceeded());
    // skipping after a failure keeps the reply in step with receiveAll, which stops there
    assertEquals(ReturnCode.FAULT_SKIP_NEXT_PARAMS, new ReturnCode().getFaultActionOption());
  }

  @Test
  public void commandIdCarriesAMarkOnlyWithFourDigits() {
    CommandIdHolder h = new CommandIdHolder(42);
    h.setCommandMark(HNetConstants.ASYNC_COMMAND_MARK);
    byte[] bytes = marshal(h);
    // Four ASCII digits, then one mark byte, which is 1 for ASYNC_COMMAND_MARK.
    assertArrayEquals(new byte[] {'0', '0', '4', '2', 1}, bytes);
    CommandIdHolder r = unmarshal(new CommandIdHolder(), bytes);
    assertEquals(42, r.getValue());
    assertEquals(HNetConstants.ASYNC_COMMAND_MARK, r.getCommandMark());
    unmarshal(r, "12345".getBytes());
    assertEquals(12345, r.getValue());
    // Five digits leave no room for a mark, so reading 12345 resets the mark on the reused holder
    // to 0.
    assertEquals(0, r.getCommandMark());
  }

  @Test
  public void shortReadsFailWithCode35() {
    HNetMarshal[] ms = {new IntHolder(), new LongHolder(), new ShortHolder(), new ByteHolder(),
        new CharHolder(), new BooleanHolder(), new ReturnCode(), new CommandIdHolder()};
    for (int i = 0; i < ms.length; i++) {
      try {
        // Empty input makes every holder throw HNetException with fault code 35 instead of keeping
        // a default value.
        unmarshal(ms[i], new byte[0]);
        fail(ms[i].toString());
      } catch (HNetException e) {
        assertEquals(35, e.getFaultCode());
      }
    }
  }
}
