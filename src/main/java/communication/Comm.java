package communication;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.TooManyListenersException;

import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import strategies.SerialPortEventHandlerInterface;

/**
 * Comm 類用於處理串口通信。
 */
public class Comm extends CommunicationBase implements CommCommunicationInterface, SerialPortEventListener {
	/**
	 * 描述，用於指定日誌。
	 */
	public static final String LOG_TAG = "CommPort";

	/**
	 * 錯誤處理。
	 */
	protected ErrorHandler errorHandler = new ErrorHandler();

	/**
	 * 事件接收器，用於處理 serialport 事件。
	 */
	protected SerialPortEventHandlerInterface receiver;

	public SerialPortEventHandlerInterface getReceiver() {
		return receiver;
	}

	/**
	 * 設置事件接收器，用於串口事件。
	 * 
	 * @param in_receiver 要設置 receiver 的輸入。
	 */
	public void setReceiver(SerialPortEventHandlerInterface in_receiver) {
		this.receiver = in_receiver;
	}

	/**
	 * 串口名稱。
	 */
	private String portName;

	/**
	 * 故意中止 communication 時間ms用於 sender。
	 */
	{
		// Runs before any constructor body; DataSender.setCommunication copies this 200 ms as its
		// post-send sleep.
		senderSuspension = 200L;
	}

	/**
	 * 預設的波特率。
	 */
	protected int baudRate = 9600;

	/**
	 * 預設的資料位。
	 */
	protected int dataBit = SerialPort.DATABITS_8;

	/**
	 * 預設的停止位。
	 */
	protected int stopBit = SerialPort.STOPBITS_1;

	/**
	 * 預設的校驗位。
	 */
	protected int parity = SerialPort.PARITY_NONE;
	
	/**
	 * 在 java com port 連接中，專用的 SerialPort 類
	 */
	private SerialPort serialPort;

	/**
	 * 空建構子。
	 */
	public Comm() {

	}

	/**
	 * Comm 類的建構子。
	 * 
	 * @param portName 串口名稱。
	 * @param baudRate 波特率。預設: 9600。
	 * @param dataBit  資料位。預設: 8。
	 * @param stopBit  停止位。預設: 1。
	 * @param parity   校驗位。預設: 0，不校驗位。
	 */
	public Comm(String portName, int baudRate, int dataBit, int stopBit, int parity) {
		this.portName = portName;
		this.baudRate = baudRate;
		this.dataBit = dataBit;
		this.stopBit = stopBit;
		this.parity = parity;
	}

	/**
	 * @return 獲取波特率。
	 */
	public int getBaudRate() {
		return baudRate;
	}

	/**
	 * @return 獲取資料位。
	 */
	public int getDataBit() {
		return dataBit;
	}

	/**
	 * @return 獲取停止位。
	 */
	public int getStopBit() {
		return stopBit;
	}

	/**
	 * @return 獲取校驗位。
	 */
	public int getParity() {
		return parity;
	}

	/**
	 * 設置通信參數，於 setSerialPort 開啟串口時套用。
	 * 
	 * @param baudRate 波特率。
	 * @param dataBit  資料位。
	 * @param stopBit  停止位。
	 * @param parity   校驗位。
	 */
	@Override
	public void setParams(int baudRate, int dataBit, int stopBit, int parity) {
		// Only read when the port is opened; an already open port keeps its old settings until
		// close and reconnect.
		this.baudRate = baudRate;
		this.dataBit = dataBit;
		this.stopBit = stopBit;
		this.parity = parity;
	}

	/**
	 * 連接到串口。
	 * 
	 * @return 如果成功連接，返回 true。
	 */
	public boolean connection() {
		return setSerialPort();
	}

	/**
	 * 獲取該類的日誌標籤。
	 * 
	 * @return 日誌標籤。
	 */
	@Override
	public String getLogTag() {
		return LOG_TAG;
	}

	/**
	 * 關閉串口連接。
	 */
	public void close() {
		// Each resource is closed only if set; the first IOException skips the remaining closes,
		// but isConnect is still reset.
		try {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			if (buffer != null)
				buffer.close();
			if (serialPort != null) {
				serialPort.removeEventListener();
				serialPort.close();
			}
		} catch (IOException e) {
			// 關閉時的錯誤不顯示
		}
		isConnect = false;
	}

	/**
	 * 初始化串口事件監聽器。
	 */
	public void initListener() {
		// Listens only when a receiver is set, so setReceiver must come before connecting;
		// serialPort must already be open.
		try {
			if (receiver != null) {
				serialPort.addEventListener(this);
				// Turns on or off generation of data reception status events.
				serialPort.notifyOnDataAvailable(true);
			}
		} catch (TooManyListenersException ex) {
			errorHandler.detectErrorPop("加入太多監聽事件!");
		}
	}

	/**
	 * 設置串口連接。
	 * 
	 * @return 如果成功設置連接，返回 true。
	 */
	public boolean setSerialPort() {
		// An open port is reused, so repeated calls do not reopen it.
		if (isConnect) {
			return true;
		}
		try {
			// portName must be a key in CommPortIdentification.map; a null name or missing entry
			// lands in the NullPointerException branch. open waits up to 2000 ms for the port.
			serialPort = (SerialPort) CommPortIdentification.map.get(portName).open("ZDPlatformUtility", 2000);
			in = new DataInputStream(serialPort.getInputStream());
			out = serialPort.getOutputStream();
			initListener();
			// Line parameters are applied after the listener is attached; if they are rejected the
			// port is closed again.
			serialPort.setSerialPortParams(baudRate, dataBit, stopBit, parity);
			isConnect = true;
		} catch (PortInUseException ex) {
			errorHandler.detectErrorPop("Port正被其他程式使用中，無法開啟! \n "
					+ "請檢察該com port是否被占用\n" + "若com port正常請先前往裝置管理員先停用該port, 再重新啟用該port ");
			isConnect = false;
		} catch (IOException ex) {
			errorHandler.detectErrorPop("無法建立串流!");
			close();
		} catch (UnsupportedCommOperationException ex) {
			errorHandler.detectErrorPop("無法完成Port設定! \n " + "請檢察該com port是否被占用\n"
					+ "若com port正常請先前往裝置管理員先停用該port, 再重新啟用該port ");
			close();
		} catch (NullPointerException npex) {
			String msg = "";
			// Names portName in the message only when it is null.
			if (portName == null) {
				msg = "portName ";
			}
			errorHandler.detectErrorPop("SerialPort " + msg + "參數不可以為 NULL。");
			isConnect = false;
		} catch (Exception ex) {
			errorHandler.detectErrorPop("錯誤：" + ex.getMessage());
			isConnect = false;
		}
		return isConnect;
	}

	/**
	 * 處理串口事件。
	 * 
	 * @param event 串口事件。
	 */
	@Override
	public void serialEvent(SerialPortEvent event) {
		try {
			receiver.handle(event, in);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
