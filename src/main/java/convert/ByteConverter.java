package convert;

import java.util.List;

/**
 * <PRE>
 * 指令轉成Byte陣列
 *
 */
public class ByteConverter {

	/**
	 * 字串轉成Byte陣列，與LanPort、CommPort送出時相同(系統預設編碼)
	 *
	 * @param message 指令
	 * @return Byte陣列
	 */
	public static byte[] convert(String message) {
		// This uses the platform default charset, so non-ASCII text can encode differently between
		// systems.
		return message.getBytes();
	}

	/**
	 * Byte容器轉成Byte陣列
	 *
	 * @param message 指令
	 * @return Byte陣列
	 */
	public static byte[] convert(List<Byte> message) {
		byte[] bytes = new byte[message.size()];
		int i = 0;
		// A null element throws NullPointerException on unboxing.
		for (Byte b : message) {
			bytes[i++] = b;
		}
		return bytes;
	}
}
