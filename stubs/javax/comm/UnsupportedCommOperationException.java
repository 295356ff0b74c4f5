package javax.comm;

/**
 * 代替 Java Communications API（javax.comm）的 UnsupportedCommOperationException：串口不接受設定。
 */
public class UnsupportedCommOperationException extends Exception {

	public UnsupportedCommOperationException(String message) {
		super(message);
	}
}
