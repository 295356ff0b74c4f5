/*
 * Runs one device on its own thread. The constructor links the config, connection, sender,
 * optional operator and thread handler to one another, and run() hands control to the handler's
 * loop. Commands are appended with addQueues and removed oldest first with getQueues, and both are
 * synchronized on the device. close() clears the run flag that the handler loops check, empties
 * the queue, closes the connection and interrupts the thread so a sleeping loop wakes up.
 */
package device;

import communication.CommunicationBase;
import communication.DataSender;

import java.util.Vector;

import org.java_websocket.WebSocket;

import strategies.DeviceCommandOperator;
import strategies.DeviceThreadHandlerBase;

/**
 * <PRE>
 * Device父類別，只攜帶Comm參數與操作器即可
 *
 *
 *
 *
 */

public class Device extends Thread {

    /**
     * 裝置設定檔
     */
    public DeviceConfig config;
    /**
     * 通訊類
     */
    public CommunicationBase connection;
    /**
     * 資料處理類
     */
    public DataSender sender;
    /**
     * 指令操作器
     */
    public DeviceCommandOperator operator;
    /**
     * 執行續管理器
     */
    protected DeviceThreadHandlerBase threadHandler;
    /**
     * 執行續是否繼續運作
     */
    private boolean flag = true;
    /**
     * WebSocket攜帶Session
     */
    protected WebSocket session;
    /**
     * 指令列
     */
    protected Vector<String[]> queues = new Vector<>();

    /**
     * 用來判斷處理緒是否繼續執行
     *
     * @return 狀態
     */
    public boolean isRun() {
        return flag;
    }

    /**
     * 用來判斷指令是否佔存
     *
     * @return 狀態
     */
    public boolean hasQueue() {
        return this.queues.size() > 0;
    }

    /**
     * Getter
     *
     * @return
     */
    public WebSocket getSession() {
        return session;
    }

    /**
     * Setter
     *
     * @param session
     */
    public void setSession(WebSocket session) {
        this.session = session;
    }

    /**
     * Setter
     *
     * @param suspension
     */
    public void setSuspension(long suspension) {
        // Requires that a thread handler was passed to the constructor. The handler loops read the
        // new pause at their next sleep.
        this.threadHandler.suspension = suspension;
    }

    /**
     * 裝置建構子 Comm參數與操作器皆可為空
     *
     * @param config        裝置組態檔
     * @param threadHandler 裝置執行緒管理處理器
     * @param connection    通訊類
     * @param sender        資料處理類
     * @param operator      指令操作器
     */
    public Device(DeviceConfig config, DeviceThreadHandlerBase threadHandler, CommunicationBase connection, DataSender sender, DeviceCommandOperator operator) {
        this.config = config;
        this.connection = connection;

        // The handler keeps a back-reference to this device so its loop can read isRun, hasQueue
        // and the connection.
        if (threadHandler != null) {
            this.threadHandler = threadHandler;
            this.threadHandler.setDevice(this);
        }

        if (sender != null) {
            this.sender = sender;
            // The sender is bound to whatever connection was given, which may be null.
            this.sender.setCommunication(this.connection);
        }

        if (operator != null) {
            // setDevice returns the operator itself, so the field is assigned and linked in one
            // step.
            this.operator = operator.setDevice(this);
        }
    }

    /**
     * 從指令列取出一筆指令
     *
     * @return String 指令
     */
    public synchronized String[] getQueues() {
        // Takes the oldest command. On an empty queue get(0) throws, so callers check hasQueue
        // first.
        String[] command = this.queues.get(0);
        this.queues.remove(0);
        return command;
    }

    /**
     * 指令列加入一筆指令
     *
     * @param command 指令
     * @return
     */
    public synchronized int addQueues(String[] command) {
        this.queues.add(command);
        return this.queues.size();
    }

    /**
     * 覆寫父類別，定義裝置執行緒需要做的事情
     */
    public void run() {
        try {
            threadHandler.handle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 裝置關閉後，釋出裝置連線
     */
    public void close() {
        // Clearing the flag ends the handler loops at their next isRun check. The interrupt below
        // wakes a loop that is sleeping, and the loop then sees the cleared flag.
        this.flag = false;
        this.queues.clear();

        try {
            if (this.connection != null) {
                this.connection.close();
            }
            if (!this.isInterrupted()) this.interrupt();
        } catch (Exception ignore) {
        }
    }
}
