/*
 * Appends error reports to a per-day log file named "error" plus the yyyyMMdd date plus ".log" in
 * the working directory, each entry starting with a yyyy-MM-dd HH:mm:ss timestamp. The error
 * methods build an entry from an action label plus either an exception's message and stack trace
 * or a caller's buffer, then pass it to save. d only prints to standard output. Failures are
 * printed or swallowed, never thrown.
 */
package com.pelvivo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Logger {

	static String newLine = System.getProperty("line.separator");

	private static void save(StringBuffer message) {
		BufferedWriter writer = null;
		try {

			Date time = Calendar.getInstance().getTime();
			// The name changes with the date, so each day's entries go to a separate file.
			String timeLog = "error" + new SimpleDateFormat("yyyyMMdd").format(time);
			File logFile = new File(timeLog + ".log");
			// Append mode keeps earlier entries in the same day's file.
			writer = new BufferedWriter(new FileWriter(logFile, true));

			// The timestamp is inserted into the caller's buffer itself, so the passed
			// StringBuffer is changed.
			writer.write(String.valueOf(message.insert(0, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time)).append(newLine)));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.flush();
					writer.close();
				}
			} catch (Exception ex) {

			}
		}
	}

	public static void error(String action, Exception e) {
		try {
			StringBuffer sBuffer = new StringBuffer();
			// Entry shape: " [action] message", then one stack frame per line; each frame is also
			// printed to stdout.
			sBuffer.append(" [").append(action).append("] ").append(e.getMessage()).append(newLine);
			for (StackTraceElement elem : e.getStackTrace()) {
				sBuffer.append(elem.toString()).append(newLine);
				System.out.println(elem);
			}
			save(sBuffer);
		} catch (Exception ex) {

		}
	}

	public static void error(String action, StringBuffer sBuffer) {
		try {
			// Prefixes the caller's buffer in place before save adds the timestamp.
			sBuffer.insert(0, " [" + action + "] ");
			save(sBuffer);
		} catch (Exception ex) {

		}
	}
	
	public static void d(String tag,String message) {
		System.out.println(tag +" "+message);
	}

}
