/*
 * Wraps a java.util.logging Logger looked up by name and appends a newline to every message. The
 * two-argument constructor gives the FileHandler a SimpleFormatter and adds it to that shared
 * named logger.
 */
package com.evnovel.transfers.commons;

import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Log {
	private Logger logger;

	public Log(String logName) {
		logger = Logger.getLogger(logName);
	}

	public Log(String logName, FileHandler fh) {
		logger = Logger.getLogger(logName);
		fh.setFormatter(new SimpleFormatter());
		logger.addHandler(fh);
	}

	public void info(String text) {
		logger.info(text + "\n");
	}

	/**
	 * Each element is cast to String, so a non-String element throws ClassCastException after
	 * earlier elements were logged.
	 */
	public void info(ArrayList<?> text) {
		for (int i = 0; i < text.size(); i++) {
			info((String) text.get(i));
		}
	}

	public void warning(String text) {
		logger.warning(text + "\n");
	}

	public void severe(String text) {
		logger.severe(text + "\n");
	}

	public void severe(Exception e) {
		String tmp = e.toString() + "\n";
		StackTraceElement[] ste = e.getStackTrace();
		for (int i = 0; i < ste.length; i++)
			tmp += "\tat " + ste[i].toString() + "\n";
		logger.severe(tmp);
	}
}
