package com.pelvivo.esc;

import com.pelvivo.EIMC;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * ESC/POS QR Code 指令 (GS ( k)
 */
public class QRCode {

	/** 指令是否含有 QR Code 標籤，需經 CommandESC.encode 編碼 */
	public static boolean isQRCodeCommand(String str) {
		return str.contains("&qrcode:") || str.contains("&qrcode1:") || str.contains("&qrcode2:");
	}

	/**
	 * 寫入 QR Code 指令：model 2、模組大小、容錯等級、存入資料、列印
	 *
	 * @param binaryList 輸出的指令
	 * @param size 模組大小
	 * @param data QR Code 內容
	 */
	public static void write(ArrayList<Byte> binaryList, int size, String data) throws UnsupportedEncodingException {
		// The length is counted in UTF-8 bytes, not characters.
		byte[] binary = data.getBytes("UTF-8");
		// The store command's pL pH also count the three bytes 0x31 0x50 0x30. For example, 300
		// data bytes give 303, so pL = 47 and pH = 1.
		int len = binary.length + 3;
		byte[] head = {
			0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00,	// model 2
			0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) size,	// 模組大小
			0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x30,		// 容錯等級 L
			0x1D, 0x28, 0x6B, (byte) (len % 256), (byte) (len / 256), 0x31, 0x50, 0x30	// 存入資料
		};
		for (byte b : head) {
			binaryList.add(b);
		}
		for (byte b : binary) {
			binaryList.add(b);
		}
		for (byte b : EIMC.QRCODEEND) {
			binaryList.add(b);
		}
	}
}
