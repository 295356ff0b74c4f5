/*
 * Holds fixed integer layout constants as public static finals, so other code can use them by
 * name; the class has no state or behaviour.
 */
package com.pelvivo;

public class AdjustmentOfEpsonT88VI {
public static final int x_postion = 20;
public static final int y_postion = 100;
public static final int len17Char = 58;
public static final int len1Char = 32;
public static final int lenSpacing = 17;
public static final int lenBarcode = 8;
public static final int lenQRCode = 195;
}
