package javax.comm;

/**
 * 代替 Java Communications API（javax.comm）的 PortInUseException：串口無法開啟。
 */
public class PortInUseException extends Exception {

	public PortInUseException(String message) {
		super(message);
	}
}
