/*
 * Base for command operators. It keeps the device it serves and leaves receive and both handle
 * variants to subclasses. Its convert helpers turn a string or a byte list into a byte array
 * through ByteConverter.
 */
package strategies;

import convert.ByteConverter;

import device.Device;

import java.util.ArrayList;

/**
 * <PRE>
 * 指令操作器父類別
 *
 */
public abstract class DeviceCommandOperator implements DeviceCommandOperatorInterface {

    /**
     * 裝置類別
     */
    protected Device device;

    /**
     * Getter
     *
     * @return device 裝置
     */
    public Device getDevice() {
        return this.device;
    }

    @Override
    public abstract void handle();

    @Override
    public abstract void handle(int command, String[] params);

    @Override
    public abstract String receive(String[] params);

    /**
     * Setter
     *
     * @param device 裝置
     */
    public DeviceCommandOperator setDevice(Device device) {
        // Returns this so Device can assign and link the operator in one expression.
        this.device = device;
        return this;
    }

    /**
     * 將指令轉成Byte陣列
     *
     * @param message
     * @return
     */
    protected byte[] convert(String message) {
        return ByteConverter.convert(message);
    }

    /**
     * 將指令轉成Byte陣列
     *
     * @param message
     * @return
     */
    protected byte[] convert(ArrayList<Byte> message) {
        return ByteConverter.convert(message);
    }
}
