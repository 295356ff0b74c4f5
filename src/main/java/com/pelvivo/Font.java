/*
 * Holds printer control sequences as string constants built with String.format, each made of
 * three-character groups that start with 0x1b or 0x1c; the six-character constants join two such
 * groups so that a single write sends both.
 */
package com.pelvivo;

public interface Font {

	public static final String bold = String.format("%c%c%c", 0x1b, 0x21, 0x0E);
	public static final String normal = String.format("%c%c%c%c%c%c", 0x1b, 0x21, 0x00, 0x1c, 0x21, 0x00);
	public static final String underline = String.format("%c%c%c%c%c%c", 0x1c, 0x2d, 0x01, 0x1b, 0x2d, 0x01);
	
	public static final String lineHightCH = String.format("%c%c%c", 0x1c, '!', 0x08);
	public static final String lineHightEN = String.format("%c%c%c", 0x1b, '!', 0x10);
	public static final String lineWidthCH = String.format("%c%c%c", 0x1c, '!', 0x04);
	public static final String lineWidthEN = String.format("%c%c%c", 0x1b, '!', 0x20);
	/**
	 * doubleWidth is lineWidthCH followed by lineWidthEN, doubleHeight joins the two lineHight
	 * groups, and doubleSize joins h1CH and h1EN.
	 */
	public static final String doubleWidth = String.format("%c%c%c%c%c%c",0x1c, '!', 0x04,0x1b, '!', 0x20 );
	public static final String doubleHeight = String.format("%c%c%c%c%c%c",0x1c, '!', 0x08,0x1b, '!', 0x10 );
	public static final String doubleSize = String.format("%c%c%c%c%c%c",0x1c, '!', 0x0c,0x1b, '!', 0x30 );
	
	public static final String h1CH = String.format("%c%c%c",0x1c, '!', 0x0c);
	public static final String h1EN = String.format("%c%c%c",0x1b, '!', 0x30);
	/**
	 * def carries the same six characters as normal, since 0x21 is the character '!'.
	 */
	public static final String def = String.format("%c%c%c%c%c%c",0x1b, '!', 0x00,0x1c, '!', 0x00);
	
}
