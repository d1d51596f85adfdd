/*
 * Sends all program log messages to one log4j 1 logger named com.brirotec, and lets callers read
 * and set its level either as a Level or by name. A static block gives that logger a console
 * output when log4j has no root output, and setPropertyConfig replaces that output with a
 * configuration read from properties. severe writes at the same level as error.
 */
package com.brirotec.common;

import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/** Program log over log4j 1; levels are named by the log4j names. */
public class Logger {
	public static final String OFF = "OFF", SEVERE = "ERROR", WARNING = "WARN", INFO = "INFO", DEBUG = "DEBUG", ALL = "ALL";
	/**
	 * The names run from OFF to ALL in order of rising detail, the order log4j gives its levels.
	 */
	private static final String[] LEVELS = { OFF, "FATAL", SEVERE, WARNING, INFO, DEBUG, ALL };
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("com.brirotec");

	static {
		// The console appender is added only when the root logger has none, so an existing log4j
		// setup does not get a second console output.
		if (!org.apache.log4j.Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			log.addAppender(new ConsoleAppender(new PatternLayout("[%d{yyyy-MM-dd HH:mm:ss}] %p: %m%n")));
		}
		// The level is set to INFO in every case, so debug messages stay hidden until the level is
		// changed.
		log.setLevel(Level.INFO);
	}

	public static String[] listLevelNames() {
		// Returns a copy, so callers cannot change the list.
		return LEVELS.clone();
	}

	public static Level getLevel() {
		return log.getEffectiveLevel();
	}

	public static String getLevelName(Level level) {
		return level == null ? null : level.toString();
	}

	public static void setLevel(Level level) {
		log.setLevel(level);
	}

	/** Sets the level by name; an unknown name leaves DEBUG. */
	public static void setLevel(String name) {
		log.setLevel(Level.toLevel(name, Level.DEBUG));
	}

	/** Configures log4j from properties in the log4j 1 form; they replace the default console output. */
	public static void setPropertyConfig(Properties p) {
		// The default console appender is removed first, so messages do not print twice once the
		// properties add their own outputs.
		log.removeAllAppenders();
		PropertyConfigurator.configure(p);
	}

	public static void debug(Object msg) {
		log.debug(msg);
	}

	public static void debug(Object msg, Throwable t) {
		log.debug(msg, t);
	}

	public static void info(Object msg) {
		log.info(msg);
	}

	public static void info(Object msg, Throwable t) {
		log.info(msg, t);
	}

	public static void warn(Object msg) {
		log.warn(msg);
	}

	public static void warn(Object msg, Throwable t) {
		log.warn(msg, t);
	}

	public static void error(Object msg) {
		log.error(msg);
	}

	public static void error(Object msg, Throwable t) {
		log.error(msg, t);
	}

	public static void severe(Object msg) {
		log.error(msg);
	}

	public static void severe(Object msg, Throwable t) {
		log.error(msg, t);
	}
}
