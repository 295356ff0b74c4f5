package javax.comm;

import java.util.EventListener;

/**
 * 代替 Java Communications API（javax.comm）的 SerialPortEventListener。
 */
public interface SerialPortEventListener extends EventListener {

	/**
	 * 處理串口事件。
	 *
	 * @param event 串口事件。
	 */
	void serialEvent(SerialPortEvent event);
}
