/*
 * Converts an int to big-endian bytes without leading zero bytes, and reverses byte order for
 * low-byte-first commands.
 */
package com.pelvivo.utilities;

public class Decimal {

	/** 數值的位元組，高位在前，去掉前面的 0 */
	public static byte[] toBytes(int value) {
		int len = 1;
		// 300 (0x012C) gives {0x01, 0x2C}; zero still yields one byte.
		while (len < 4 && (value >>> (len * 8)) != 0) {
			len++;
		}
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = (byte) (value >>> ((len - 1 - i) * 8));
		}
		return bytes;
	}

	/** 反轉位元組順序，讓低位 (nL) 在前 */
	public static byte[] resort(byte[] bytes) {
		byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			result[i] = bytes[bytes.length - 1 - i];
		}
		return result;
	}
}
