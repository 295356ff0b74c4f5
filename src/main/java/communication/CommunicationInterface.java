package communication;

import java.io.DataInputStream;
import java.io.OutputStream;

/**
 * 內部用於 Serial Port 和 LAN 通信的程式介面。
 */
public interface CommunicationInterface {

	/**
	 * @return 描述，用於指定日誌。
	 */
	String getLogTag();

	/**
	 * @return 中斷時間。
	 */
	long getSenderSuspension();

	/**
	 * @param delayMillis 新的中斷時間。
	 */
	void setSenderSuspension(long delayMillis);

	/**
	 * @return 當前的 IP 地址。
	 */
	String getIp();

	/**
	 * @param ip 新的 IP 地址。
	 */
	void setIp(String ip);

	/**
	 * @return 當前的端口號。
	 */
	int getPort();

	/**
	 * @param port 新的端口號。
	 */
	void setPort(int port);

	/**
	 * @param port 新的端口號（字符串）。
	 */
	void setPort(String port);

	/**
	 * @return 連接狀態。
	 */
	boolean isConnect();

	/**
	 * @return 連接情況。
	 */
	boolean connection();

	/**
	 * 如果連接存在，則關閉它。
	 */
	void close();

	/**
	 * @return 輸入流。
	 */
	DataInputStream getInput();

	/**
	 * @return 輸出流。
	 */
	OutputStream getOutput();
}
