/*
 * Holds the system's serial port names and identifiers in shared static fields, which init fills
 * from a fresh CommPort scan.
 */
package communication;

import com.pelvivo.CommPort;

import java.util.HashMap;
import java.util.Vector;

import javax.comm.CommPortIdentifier;

/**
 * 系統上可用的串口。
 */
public class CommPortIdentification {

	/**
	 * 串口名稱列表。
	 */
	public static Vector<String> list = new Vector<String>();

	/**
	 * 串口名稱對應的 CommPortIdentifier。
	 */
	public static HashMap<String, CommPortIdentifier> map = new HashMap<String, CommPortIdentifier>();

	/**
	 * 取得可用的串口，由 CommPort.portInit 找出。
	 */
	public static void init() {
		CommPort commPort = new CommPort();
		// init replaces both references with the CommPort's own collections rather than copying
		// entries into them.
		list = commPort.portList;
		map = commPort.portMap;
	}
}
