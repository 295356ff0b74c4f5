package strategies;

import device.Device;

/**
 * <PRE>
 * 裝置執行緒管理器父類別
 *
 */
public abstract class DeviceThreadHandlerBase implements DeviceThreadHandlerInterface {

    /**
     * 每輪執行緒暫停時間(ms)，由Device.setSuspension設定
     */
    public long suspension;

    /**
     * 裝置
     */
    protected Device device;

    /**
     * 建構子
     *
     * @param suspension 每輪暫停時間(ms)
     */
    public DeviceThreadHandlerBase(long suspension) {
        // suspension is public, so it can be changed after construction.
        this.suspension = suspension;
    }

    /**
     * Getter
     *
     * @return 裝置
     */
    @Override
    public Device getDevice() {
        return this.device;
    }

    /**
     * Setter
     *
     * @param device 裝置
     */
    @Override
    public void setDevice(Device device) {
        // device stays null until this is called, so handle cannot rely on it before then.
        this.device = device;
    }

    /**
     * 執行緒的行為
     */
    @Override
    public abstract void handle();
}
