/*
 * Passes streams, parameters and closing on to a jSerialComm port and raises DATA_AVAILABLE from a
 * polling daemon thread; unlike javax.comm, where SerialPort is an abstract subclass of CommPort,
 * this class is concrete and extends nothing.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * 代替 Java Communications API（javax.comm）的 SerialPort，實際的串口讀寫交給 jSerialComm。
 * 讀取會等到有資料才返回（如同 javax.comm 未設接收逾時），available() 為等待中的 byte 數；
 * 加入監聽器後，由一條執行緒在有資料等待時呼叫 serialEvent(DATA_AVAILABLE)。
 */
public class SerialPort {

	public static final int DATABITS_8 = 8;

	public static final int STOPBITS_1 = 1;

	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	public static final int PARITY_MARK = 3;
	public static final int PARITY_SPACE = 4;

	/**
	 * jSerialComm 的串口。
	 */
	private com.fazecast.jSerialComm.SerialPort port;

	/**
	 * 唯一的監聽器。
	 */
	private volatile SerialPortEventListener listener;

	/**
	 * 是否通知 DATA_AVAILABLE。
	 */
	private volatile boolean notifyDataAvailable = false;

	SerialPort(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
		// 讀取至少等到一個 byte，不逾時
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
	}

	public InputStream getInputStream() throws IOException {
		return port.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return port.getOutputStream();
	}

	/**
	 * 設定串口參數。
	 *
	 * @param baudRate 波特率。
	 * @param dataBits 資料位。
	 * @param stopBits 停止位（javax.comm：1、2、3 為 1.5）。
	 * @param parity   校驗位。
	 * @throws UnsupportedCommOperationException 串口不接受設定時。
	 */
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
		// jSerialComm 的停止位：1、2 為 1.5、3 為 2；資料位與校驗位的數值兩者相同
		int jStopBits = stopBits == 2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
				: stopBits == 3 ? com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS : stopBits;
		if (!port.setComPortParameters(baudRate, dataBits, jStopBits, parity)) {
			throw new UnsupportedCommOperationException(port.getSystemPortName() + " 無法設定參數");
		}
	}

	/**
	 * 加入監聽器，並開始等待資料。
	 *
	 * @param listener 監聽器。
	 * @throws TooManyListenersException 已有監聽器時。
	 */
	public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
		if (this.listener != null) {
			throw new TooManyListenersException();
		}
		this.listener = listener;
		Thread reader = new Thread(() -> {
			try {
				while (this.listener == listener) {
					int available = port.bytesAvailable();
					if (available < 0) {
						// 串口已關閉
						return;
					}
					if (available > 0 && notifyDataAvailable) {
						listener.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
					}
					else {
						Thread.sleep(10);
					}
				}
			} catch (InterruptedException e) {
			}
		}, "SerialPortEvent " + port.getSystemPortName());
		reader.setDaemon(true);
		reader.start();
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyDataAvailable = enable;
	}

	public void removeEventListener() {
		listener = null;
	}

	public void close() {
		port.closePort();
	}
}
