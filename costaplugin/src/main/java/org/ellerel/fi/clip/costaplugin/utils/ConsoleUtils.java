package org.ellerel.fi.clip.costaplugin.utils;

import java.io.PrintStream;

import org.ellerel.fi.clip.costaplugin.console.ConsoleManager;

/**
 * Writes lines to the Costa console. The console streams take writes from any thread, so the
 * analysis thread prints here as well as the UI thread.
 */
public class ConsoleUtils {

	/**
	 * Prints a line in the Costa console
	 * @param text the line to print
	 */
	public static void print(String text) {
		print(text, null);
	}

	/**
	 * Prints a line in the Costa console, followed by the exception when there is one
	 * @param text the line to print
	 * @param e the exception to print, or null
	 */
	public static void print(String text, Exception e) {
		PrintStream out = new PrintStream(ConsoleManager.getCostaConsoleStream(), true);
		out.println(text);
		if (e != null) {
			e.printStackTrace(out);
		}
	}
}
