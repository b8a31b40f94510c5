/*
 * Static logging for the experiment programs; messages below LEVEL are dropped.
 */
package de.zalbefen.core;

import java.util.logging.Level;

public class Logger {

	public static Level LEVEL = Level.INFO;

	public static void info(String message) {
		log(Level.INFO, message);
	}

	public static void severe(String message) {
		log(Level.SEVERE, message);
	}

	public static void fine(String message) {
		log(Level.FINE, message);
	}

	private static void log(Level level, String message) {
		if (level.intValue() >= LEVEL.intValue()) {
			System.err.println(level + ": " + message);
		}
	}
}
