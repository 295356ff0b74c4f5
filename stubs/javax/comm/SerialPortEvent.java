package javax.comm;

import java.util.EventObject;

/**
 * 代替 Java Communications API（javax.comm）的 SerialPortEvent。
 */
public class SerialPortEvent extends EventObject {

	/**
	 * 有資料可讀。
	 */
	public static final int DATA_AVAILABLE = 1;

	/**
	 * 事件類型。
	 */
	private int eventType;

	public SerialPortEvent(SerialPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	/**
	 * @return 事件類型。
	 */
	public int getEventType() {
		return eventType;
	}
}
