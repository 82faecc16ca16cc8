/*
 * Configures the log4j root logger from code: one PatternLayout appender, writing to the console
 * or to a file, plus a level taken from a name. Each configure call adds another appender to the
 * root without removing earlier ones. Calling it twice therefore duplicates every line unless
 * resetConfiguration runs in between.
 */
package com.hs.frmwk.util;

import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Log4j 配置类.
 */
public class Log4jConfigUtils {

    /**
     * 构造函数.
     */
    private Log4jConfigUtils() {}

    /**
     * 配置 log4j.
     */
    public static void configure() {
        // Defaults: INFO level, console output and the default pattern.
        configure("INFO", null, null, false);
    }

    /**
     * 配置 log4j.
     *
     * @param level 日志级别.
     */
    public static void configure(String level) {
        configure(level, null, null, false);
    }

    /**
     * 配置 log4j.
     *
     * @param level 日志级别.
     * @param format 日志格式, 默认为 <b>"%r [%t] %p %c %x - %m%n"</b>.
     * @param filePath 日志文件名.
     * @param appendMode 是否续写方式.
     */
    public static void configure(String level, String format,
            String filePath, boolean appendMode) {

        if (null == format || "".equals(format)) {
            format = "%r [%t] %p %c %x - %m%n";
        }

        Layout layout = new PatternLayout(format);
        Appender appender = null;

        // A null or empty path selects the console. If the file cannot be opened, the error goes
        // to stderr and logging falls back to the console.
        if (null == filePath || "".equals(filePath)) {
            appender = new ConsoleAppender(layout);
        } else {
            try {
                appender = new FileAppender(layout, filePath, appendMode);
            } catch (IOException e) {
                System.err.println("Cannot open file: " + filePath);
                appender = new ConsoleAppender(layout);
            }
        }

        Logger root = Logger.getRootLogger();
        root.addAppender(appender);
        // Names are matched ignoring case. Null or unrecognised names stay at INFO, so "debug"
        // gives DEBUG but "verbose" gives INFO.
        Level lvl = Level.INFO;

        if ("DEBUG".equalsIgnoreCase(level)) {
            lvl = Level.DEBUG;
        } else if ("WARN".equalsIgnoreCase(level)) {
            lvl = Level.WARN;
        } else if ("ERROR".equalsIgnoreCase(level)) {
            lvl = Level.ERROR;
        } else if ("FATAL".equalsIgnoreCase(level)) {
            lvl = Level.FATAL;
        } else if ("ALL".equalsIgnoreCase(level)) {
            lvl = Level.ALL;
        } else if ("OFF".equalsIgnoreCase(level)) {
            lvl = Level.OFF;
        }

        root.setLevel(lvl);
    }

    /**
     * 重置 log4j 配置.
     */
    public static void resetConfiguration() {
        // Clears the appenders added by configure, so a later configure starts from none.
        LogManager.resetConfiguration();
    }
}
