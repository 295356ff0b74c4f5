package strategies;

import device.Device;

/**
 * <PRE>
 * 裝置執行緒管理器介面
 *
 */
public interface DeviceThreadHandlerInterface {

    /**
     * 取得裝置
     *
     * @return
     */
    public Device getDevice();

    /**
     * 設置裝置
     *
     * @param device
     */
    public void setDevice(Device device);

    /**
     * 執行緒的行為
     */
    public void handle();
}
