/*
 * Checks that CommandIdFormatter pads ids to four digits, keeps five-digit ids as they are, parses
 * padded text back, and throws NumberFormatException for 100000.
 */
package com.hs.frmwk.hnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CommandIdFormatterTest {

  @Test
  public void formatsToAtLeastFourDigitsAndParsesBack() {
    assertEquals("0007", CommandIdFormatter.format(7));
    assertEquals("0042", CommandIdFormatter.format(42));
    assertEquals("0100", CommandIdFormatter.format(100));
    assertEquals("99999", CommandIdFormatter.format(99999));
    assertEquals(7, CommandIdFormatter.parse("0007"));
    try {
      // Six digits are more than the format allows.
      CommandIdFormatter.format(100000);
      fail();
    } catch (NumberFormatException e) {
    }
  }
}
