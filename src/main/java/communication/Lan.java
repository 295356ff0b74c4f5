package communication;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

/**
 * Lan 類用於處理 LAN 通信。
 */
public class Lan extends CommunicationBase {
	/**
	 * 描述，用於指定日誌。
	 */
	public static final String LOG_TAG = "LanPort";

	/**
	 * 連接器，用於 LAN 通信。
	 */
	protected Socket socket;

	/**
	 * 故意中止通信時間（毫秒），用於發送器。
	 */
	{
		// Runs before each constructor body, so constructors taking in_senderSuspension override
		// this 200 ms default.
		senderSuspension = 200L;
	}

	/**
	 * Lan 類的空構造函數。
	 */
	public Lan() {

	}

	/**
	 * Lan 類的構造函數。
	 * 
	 * @param in_ip   目標的 IP 地址。
	 * @param in_port 用於通信的目標端口。
	 */
	public Lan(String in_ip, int in_port) {
		this.ip = in_ip;
		this.port = in_port;
	}

	/**
	 * Lan 類的構造函數。
	 * 
	 * @param in_ip               目標的 IP 地址。
	 * @param in_port             用於通信的目標端口。
	 * @param in_senderSuspension 故意中止通信時間（毫秒），用於發送器。
	 */
	public Lan(String in_ip, int in_port, long in_senderSuspension) {
		this.ip = in_ip;
		this.port = in_port;
		this.senderSuspension = in_senderSuspension;
	}

	/**
	 * Lan 類的構造函數。
	 * 
	 * @param in_senderSuspension 故意中止通信時間（毫秒），用於發送器。
	 */
	public Lan(long in_senderSuspension) {
		this.senderSuspension = in_senderSuspension;
	}

	/**
	 * 連接到目標的 IP 地址和端口號。
	 * 
	 * @return 連接狀態。
	 */
	public boolean connection() {
		// An open connection is reused, so repeated calls do not reconnect.
		if (isConnect) {
			return true;
		}
		try {
			// Created unconnected so connect can be given connectTimout (2000 ms by default).
			socket = SocketFactory.getDefault().createSocket();
			// A host name that cannot be resolved makes connect throw UnknownHostException; a port
			// outside 0-65535 throws IllegalArgumentException here, which is not caught.
			SocketAddress socketAddress = new InetSocketAddress(ip, port);
			socket.connect(socketAddress, connectTimout);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			// Reads on in then fail with SocketTimeoutException after blockTimout ms (1500 by
			// default).
			socket.setSoTimeout(blockTimout);
			isConnect = true;
		} catch (UnknownHostException ue) {
			// On failure everything opened so far is closed and false is returned.
			System.err.println(LOG_TAG + " Closed" + ue.getMessage());
			close();
		} catch (IOException io) {
			System.err.println(LOG_TAG + " Closed" + io.getMessage());
			close();
		}
		return isConnect;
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
	 * 如果連接存在，則關閉它。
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
			if (socket != null)
				socket.close();
			System.err.println(LOG_TAG + " Closed");
		} catch (IOException io) {
			System.err.println(LOG_TAG + " Closed" + io.getMessage());
		}
		isConnect = false;
	}
}
