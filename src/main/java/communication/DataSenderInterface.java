package communication;

/**
 * 發送資料用類的程式介面。
 */
public interface DataSenderInterface {

    /**
     * 設定傳輸通道，並使用其中設定的中斷時間。
     * 
     * @param in_communication 傳送用的通道。
     */
    void setCommunication(CommunicationBase in_communication);

    /**
     * 設置获取通信后的中断时间。
     * 
     * @param millis 中断时间（毫秒）。
     */
    void setSleep(long millis);
}
