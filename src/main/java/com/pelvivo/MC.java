/*
 * Holds printer control strings and separator lines as interface constants, which are implicitly
 * public, static and final. Each one is built with String.format using %c, so every argument
 * becomes exactly one character. Callers concatenate these strings into the text they send to the
 * device.
 */
package com.pelvivo;

public interface MC {
	/**
	 * Each %c turns an int argument into the char with that code, not into its decimal digits.
	 */
	public static String ini = String.format("%c%c", 0x1b, 0x40);
	public static String tab = String.format("%c", 0x09);
	public static String br = String.format("%c", 0x0A);
	public static String nextpage = String.format("%c", 0x0C);
	public static String cr = String.format("%c", 0x0D);
	public static String eof = String.format("%c%c%c%c", 0x1D, 0x56, 0x42, 0x00);
	/**
	 * cut and cutting hold the same characters.
	 */
	public static String cut = String.format("%c%c%c", 0x0C, 0x1b, 'm');
	public static String cutting = String.format("%c%c%c", 0x0C, 0x1b, 'm');
	public static String textAlignLeft = String.format("%c%c%c", 0x1b, 'a', 0);
	public static String textAlignCcenter = String.format("%c%c%c", 0x1b, 'a', 1);
	public static String textAlignRight = String.format("%c%c%c", 0x1b, 'a', 2);
	/**
	 * Font.normal is read when MC is initialised. The dash run is 42 characters wide, followed by
	 * a line feed.
	 */
	public static String dashedSplit = Font.normal + "------------------------------------------" + br;
	/**
	 * Same 42-character width as dashedSplit.
	 */
	public static String doubleSplit = Font.normal + "==========================================" + br;
	/**
	 * Argument types matter here: a quoted char such as 'D' is emitted as itself, while a bare int
	 * such as 8 becomes char code 8.
	 */
	public static String tableTop = String.format("%c%c%c%c%c%c%c%c", 0x1b, 'D', 1, 8, 0x1b, 0x1f, '%', 0);
	public static String tableItem = String.format("%c%c%c%c%c%c%c", 0x1b, 'D', 1, 24, 0x1f, '&', 0);
	public static String tableCount = String.format("%c%c%c%c%c%c%c", 0x1b, 'D', 1, 8, 24, 0x1f, 0);
	public static String tableCash = String.format("%c%c%c%c%c", 0x1b, 'D', 1, 8, 0);
	public static String tableEnd = String.format("%c%c%c%c%c%c%c", 0x1b, 'D', 1, 8, 0x1f, '&', 0);

	public static String tableList = String.format("%c%c%c%c", 0x1b, 'D', 18, 0);
	/**
	 * '0' is the digit character zero, while 3 is char code 3. This is the only difference from
	 * single, which ends in 2.
	 */
	public static String multiple = String.format("%c%c%c%c", 0x1b, 'c', '0', 3);
	public static String single = String.format("%c%c%c%c", 0x1b, 'c', '0', 2);
	public static String cash = String.format("%c%c%c%c%c", 0x1b, 'p', 0, 50, 250);
	public static String boldsize = String.format("%c%c%c", 0x1B, 0x21, 56);
}
