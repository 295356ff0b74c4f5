/*
 * Device loop that runs while the device is up. When commands are queued it reconnects and lets
 * the operator handle them, and then it sleeps for the suspension.
 */
package strategies;

/**
 * <PRE>
 * 裝置執行緒管理器
 *
 */
public class DeviceThreadHandler extends DeviceThreadHandlerBase {

    /**
     * 建構子
     *
     * @param suspension
     */
    public DeviceThreadHandler(long suspension) {
        super(suspension);
    }

    /**
     * 覆寫父類別，只處理指令列中的指令
     * 執行緒的活動
     */
    @Override
    public void handle() {
        // Without a connection the thread ends at once.
        if (this.device.connection == null) return;
        while (this.device.isRun()) {
            if (this.device.hasQueue()) {
                this.device.connection.connection();
                this.device.operator.handle();
            }

            try {
                Thread.sleep(this.suspension);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
