package com.pelvivo.convert;

import com.pelvivo.LanPort;
import com.pelvivo.Queues;
import com.pelvivo.Receipt;

/**
 * <PRE>
 * 列印指令編碼，沿用Queues與Receipt的編碼
 *
 */
public class CommandConvert {

	/**
	 * 只用來編碼，不啟動也不連線
	 */
	private static final Queues queues = new Queues((LanPort) null);

	/**
	 * 只用來編碼，不連線
	 */
	private static final Receipt receipt = new Receipt(null);

	/**
	 * 同Queues.cmEncode
	 *
	 * @param str 指令
	 * @return 編碼後的指令
	 */
	public static String cmEncode(String str) {
		// Both helpers encode through one shared instance built with a null LanPort and a null
		// Receipt argument, which are never started.
		return queues.cmEncode(str);
	}

	/**
	 * 同Receipt.cmEncodeNormal
	 *
	 * @param str 指令
	 * @return 編碼後的指令
	 */
	public static String cmEncodeNormal(String str) {
		return receipt.cmEncodeNormal(str);
	}
}
