/*
 * Checks that Log4jConfigUtils.configure sets the root logger's level and its first appender,
 * either from a level name alone or from a level with a layout pattern, a file path and an append
 * flag. Each case starts with resetConfiguration, and the @After reset keeps the configuration
 * from reaching other tests.
 */
package com.hs.frmwk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Log4jConfigUtilsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void reset() {
    Log4jConfigUtils.resetConfiguration();
  }

  @Test
  public void configuresConsoleOrFileAppender() throws Exception {
    Logger root = Logger.getRootLogger();
    Log4jConfigUtils.resetConfiguration();
    Log4jConfigUtils.configure("warn");
    assertEquals(Level.WARN, root.getLevel());
    // Given only a level, output goes to the console.
    assertTrue(root.getAllAppenders().nextElement() instanceof ConsoleAppender);

    // A file that cannot be opened (here a folder) falls back to the console.
    Log4jConfigUtils.resetConfiguration();
    Log4jConfigUtils.configure("DEBUG", null, tmp.getRoot().getPath(), false);
    assertEquals(Level.DEBUG, root.getLevel());
    assertTrue(root.getAllAppenders().nextElement() instanceof ConsoleAppender);

    // Unknown levels mean INFO; append mode keeps what the file held.
    Log4jConfigUtils.resetConfiguration();
    File log = tmp.newFile("app.log");
    Files.write(log.toPath(), "old|".getBytes("UTF-8"));
    // The pattern "%p %m|" writes the level, the message and a bar with no line break, so the file
    // can be compared as one string. "verbose" is not a level, so the debug line is dropped and
    // the info line kept.
    Log4jConfigUtils.configure("verbose", "%p %m|", log.getPath(), true);
    Logger.getLogger("x").debug("hidden");
    Logger.getLogger("x").info("shown");
    // The file is read only after this reset, by which point the appender's output is expected to
    // be in it.
    Log4jConfigUtils.resetConfiguration();
    assertEquals("old|INFO shown|", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
  }
}
