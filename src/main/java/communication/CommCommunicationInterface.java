package communication;

/**
 * 內部用於 Serial Port 通信的程式介面。
 */
public interface CommCommunicationInterface {

	/**
	 * @return 波特率。
	 */
	int getBaudRate();

	/**
	 * @return 資料位。
	 */
	int getDataBit();

	/**
	 * @return 停止位。
	 */
	int getStopBit();

	/**
	 * @return 校驗位。
	 */
	int getParity();

	/**
	 * 通過 setParams 設置 serial 通信參數。
	 * 
	 * @param baudRate 波特率。
	 * @param dataBit  資料位。
	 * @param stopBit  停止位。
	 * @param parity   校驗位。
	 */
	void setParams(int baudRate, int dataBit, int stopBit, int parity);
}
