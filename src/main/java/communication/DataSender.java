package communication;

import java.io.IOException;

/**
 * 發送資料用類
 */
public class DataSender implements DataSenderInterface {

	/**
	 * 溝通通道。
	 */
	private CommunicationBase channel;

	/**
	 * send() 後的中斷時間（毫秒(ms)）。
	 */
	private long sleep = 0L;

	/**
	 * 預設建構子。
	 */
	public DataSender() {
	}

	/**
	 * 建立資料傳輸通道。
	 * 
	 * @param in_communication 傳送用的通道。
	 * @param in_sleep         通信後的中斷時間。
	 */
	public DataSender(CommunicationBase in_communication, long in_sleep) {
		this.channel = in_communication;
		this.sleep = in_sleep;
	}

	/**
	 * 設定傳輸通道，並使用其中設定的中斷時間。
	 * 
	 * @param in_communication 傳送用的通道。
	 */
	public void setCommunication(CommunicationBase in_communication) {
		// The channel's suspension is copied now; later changes on the channel are not seen.
		this.channel = in_communication;
		sleep = in_communication.getSenderSuspension();
	}

	/**
	 * 設定 send 通訊完後的 sleep 時間。
	 * 
	 * @param millis 中斷時間。（毫秒）
	 */
	public void setSleep(long millis) {
		sleep = millis;
	}

	/**
	 * 發送資料。
	 * 
	 * @param data 要發送的資料。
	 */
	public boolean send(byte[] data) {
		// Every call connects, writes and closes, so one send is one full cycle; false when the
		// connection cannot be made.
		if (!channel.connection()) {
			return false;
		}
		boolean result = true;
		try {
			channel.getOutput().write(data);
			channel.getOutput().flush();
			// The sleep runs before close, keeping the connection open that long after the data is
			// flushed.
			if (sleep > 0) {
				Thread.sleep(sleep);
			}
		} catch (IOException io) {

			System.err.println(channel.getLogTag() + " send" + io.getMessage());
			result = false;

		} catch (InterruptedException ie) {
			System.err.println(channel.getLogTag() + " send" + ie.getMessage());
			result = false;
		}
		// Reached after success or a caught IOException or InterruptedException; result tells
		// which.
		channel.close();
		return result;
	}

}
