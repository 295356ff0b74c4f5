/*
 * Holds the serial-port settings of one device. The defaults of 9600 baud, 8 data bits, 1 stop bit
 * and parity 0 are always overwritten, since the only constructor assigns all five fields.
 */
package device;

/**
 * <PRE>
 * 通訊埠參數
 *
 */
public class CommParameter {

    /**
     * 埠號名字
     */
    public String portName;
    /**
     * 鮑率
     */
    public int baudRate = 9600;
    /**
     * 資料位元
     */
    public int dataBit = 8;
    /**
     * 停止位元
     */
    public int stopBit = 1;
    /**
     * 同位元檢查
     */
    public int parity = 0;

    public CommParameter(String portName, int baudRate, int dataBit, int stopBit, int parity) {
        this.portName = portName;
        this.baudRate = baudRate;
        this.dataBit = dataBit;
        this.stopBit = stopBit;
        this.parity = parity;
    }
}
