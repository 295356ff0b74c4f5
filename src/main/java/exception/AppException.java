package exception;

/**
 * <PRE>
 * App所有例外總稱
 * 
 */
public class AppException extends Exception {
	
	/**
	 * 建構子
	 */
	public AppException() {
	}

	/**
	 * 建構子
	 * 
	 * @param msg 訊息 
	 */
	public AppException(String msg) {
		// The message goes to Exception, so getMessage returns it.
		super(msg);
	}
}
