package communication;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;

/**
 * CommunicationBase 用於實現 SerialPort 和 LAN 通信的抽象類。
 */
public abstract class CommunicationBase implements CommunicationInterface {
	/**
	 * 描述，用於指定日誌。
	 */
	public static final String LOG_TAG = "CommunicationBase";

	/**
	 * 連線狀態。
	 */
	protected boolean isConnect = false;

	/**
	 * 連線超時，預設 2000。
	 */
	protected int connectTimout = 2000;

	/**
	 * 阻塞超時，預設 1500。
	 */
	protected int blockTimout = 1500;

	/**
	 * 輸出緩衝串流，關閉連線時一併關閉。
	 */
	protected BufferedOutputStream buffer = null;

	/**
	 * in 來獲取回傳訊息。
	 */
	protected DataInputStream in = null;

	/**
	 * out 用於輸出通訊命令，輸出的參數是 byte[] 陣列。
	 */
	protected OutputStream out = null;

	/**
	 * 故意中止 communication 時間ms用於 sender。
	 */
	protected long senderSuspension = 0L;

	/**
	 * 獲取該類的日誌標籤。
	 * 
	 * @return 日誌標籤。
	 */
	public String getLogTag() {
		return LOG_TAG;
	}

	/**
	 * 獲取中斷時間。
	 * 
	 * @return 中斷時間。
	 */
	public long getSenderSuspension() {
		// Comm and Lan start this at 200 ms; DataSender copies it once in setCommunication.
		return senderSuspension;
	}

	/**
	 * 設置中斷時間。
	 * 
	 * @param delayMillis 新的中斷時間。
	 */
	public void setSenderSuspension(long delayMillis) {
		// Set before passing the channel to DataSender.setCommunication; a sender already set up
		// keeps its copied value.
		senderSuspension = delayMillis;
	}

	/**
	 * 獲取連接狀態。
	 * 
	 * @return 連接狀態。
	 */
	public boolean isConnect() {
		// True only after a successful connection; close resets it.
		return isConnect;
	}

	/**
	 * IP 地址，當通信協定是 LAN 時使用，且必須設置。
	 */
	protected String ip;

	/**
	 * 獲取當前的 IP 地址。
	 * 
	 * @return 當前的 IP 地址。
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * 設置 IP 地址。
	 * 
	 * @param ip 新的 IP 地址。
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * 端口號，當通信協定是 LAN 時使用，且必須設置。
	 */
	protected int port;

	/**
	 * 獲取當前的端口號。
	 * 
	 * @return 當前的端口號。
	 */
	public int getPort() {
		return port;
	}

	/**
	 * 設置端口號。
	 * 
	 * @param port 新的端口號。
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * 設置端口號。
	 * 
	 * @param port 新的端口號（字符串）。
	 */
	public void setPort(String port) {
		// Surrounding whitespace is trimmed; a null or non-numeric string throws and port keeps
		// its previous value.
		this.port = Integer.parseInt(port.trim());
	}

	/**
	 * 獲取輸入流。
	 * 
	 * @return 輸入流。
	 */
	@Override
	public DataInputStream getInput() {
		// Null until a connection succeeds; close does not clear it, so after close it refers to
		// the closed stream.
		return in;
	}

	/**
	 * 獲取輸出流。
	 * 
	 * @return 輸出流。
	 */
	@Override
	public OutputStream getOutput() {
		return out;
	}
}
