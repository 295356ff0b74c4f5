/*
 * Scale loop that takes the device's serial connection and that connection's receiver. While the
 * device runs it calls connection(), sends the receiver's data to the attached WebSocket session,
 * runs the operator when commands are queued, and sleeps. setDevice must find a Comm connection,
 * otherwise handle returns at once.
 */
package strategies;

import communication.Comm;

import device.Device;

import org.java_websocket.WebSocket;

/**
 * <PRE>
 * 電子秤的執行緒管理器
 *
 */
public class ScaleThreadHandler extends DeviceThreadHandlerBase {

    /**
     * 連線
     */
    protected Comm connection;

    /**
     * 資料接收器
     */
    protected SerialPortEventHandlerInterface receiver;

    /**
     * 建構子
     *
     * @param suspension
     */
    public ScaleThreadHandler(long suspension) {
        super(suspension);
    }

    /**
     * 設置裝置
     *
     * @param device 設置裝置
     */
    public void setDevice(Device device) {
        super.setDevice(device);
        // The connection and receiver are captured only for a Comm; for any other kind both stay
        // null.
        if (device.connection instanceof Comm) {
            this.connection = (Comm) device.connection;
            this.receiver = this.connection.getReceiver();
        }
    }

    /**
     * 覆寫父類別，電子秤執行緒處理方法
     */
    @Override
    public void handle() {
        if (this.connection == null) return;
        while (this.device.isRun()) {
            this.connection.connection();
            // Publishing happens on every cycle, whether or not commands are queued.
            this.publish();
            if (this.device.hasQueue()) {
                device.operator.handle();
            }

            try {
                Thread.sleep(this.suspension);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Method 推送資料給前端
     */
    protected void publish() {
        WebSocket session = this.device.getSession();
        if (session != null) {
            try {
                session.send(this.receiver.getData().toString());
            } catch (Exception e) {
                // A closed socket is dropped from the device, so later cycles skip sending until a
                // new session is set.
                if (session.isClosed()) {
                    this.device.setSession(null);
                }

                e.printStackTrace();
            }
        }
    }
}
