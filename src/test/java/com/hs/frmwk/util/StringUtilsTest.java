/*
 * Pins down StringUtils by example: splitting on a literal separator, the several replace forms,
 * expanding ${name} from Properties or from system properties, and parsing number ranges.
 */
package com.hs.frmwk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class StringUtilsTest {

  @Test
  public void splitKeepsEmptyPieces() {
    // The trailing empty piece stays, where String.split would drop it.
    assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtils.split("a,,b,", ","));
    // The separator "||" is matched as literal text, not as a regular expression.
    assertArrayEquals(new String[] {"a", "b::c"}, StringUtils.split("a||b::c", "||"));
    assertArrayEquals(new String[] {"a,b"}, StringUtils.split("a,b", null));
    assertEquals(0, StringUtils.split(null, ",").length);
  }

  @Test
  public void replaceVariants() {
    assertEquals("a-b-c", StringUtils.replace("a.b.c", '.', '-'));
    assertEquals("a::b", StringUtils.replace("a.b", '.', "::"));
    // Matches do not overlap: scanning "aaa" replaces the first "aa" and leaves the last "a",
    // which gives "xa".
    assertEquals("xa", StringUtils.replace("aaa", "aa", "x"));
    assertEquals("1.2.3", StringUtils.replace("1.2.3", "-", "+"));
    // The flag chooses every match (true) or only the first one (false).
    assertEquals("x-y-z", StringUtils.replace("x--y--z", "--", "-", true));
    assertEquals("x-y--z", StringUtils.replace("x--y--z", "--", "-", false));
    // The five-argument form replaces everything from an opening marker through the next closing
    // marker, both included, either once or for every pair.
    assertEquals("a-b[y]c", StringUtils.replace("a[x]b[y]c", "[", "]", "-", false));
    assertEquals("a-b-c", StringUtils.replace("a[x]b[y]c", "[", "]", "-", true));
    // The text inside each pair goes with it, comma included, so "(a, b)" and "(c)" both become
    // "(_)".
    assertEquals("f(_) + g(_)", StringUtils.replace("f(a, b) + g(c)", "(", ")", "(_)", true));
    // An empty search string leaves the input unchanged in both forms.
    assertEquals("abc", StringUtils.replace("abc", "", "-"));
    assertEquals("abc", StringUtils.replace("abc", "", "-", true));
  }

  @Test
  public void replaceByPropertiesExpandsKnownNamesOnce() {
    Properties props = new Properties();
    props.setProperty("a", "${b}");
    props.setProperty("b", "B");
    props.setProperty("home", "/h");
    // Expansion makes one pass only: ${a} becomes "${b}", which is not expanded again, and unknown
    // names and the unclosed "${open" stay as written.
    assertEquals("/h/x ${b} ${none} ${open", StringUtils.replaceByProperties(
        "${home}/x ${a} ${none} ${open", props));
    System.setProperty("stringutils.test", "v");
    assertEquals("[v]", StringUtils.replaceByProperties("[${stringutils.test}]"));
  }

  @Test
  public void parseNumberRangeExpandsRanges() {
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7},
        StringUtils.parseNumberRange("1,2,3,4-6,7"));
    // A descending range is still listed in ascending order and a negative number stands alone.
    // The pieces "x" and "-3-2" add nothing, duplicates are kept, and the space before "1-2" is
    // allowed.
    assertArrayEquals(new int[] {4, 5, 6, -3, 1, 1, 2},
        StringUtils.parseNumberRange("6-4,-3,x,-3-2,1, 1-2"));
  }
}
