/*
 * Maps the numeric codes 0 to 5 to device types and, under the same keys, to display labels. A
 * selector can show deviceDesc and store the matching deviceType.
 */
package device;

import java.util.HashMap;

/**
 * <PRE>
 * 機器種類字典檔
 *
 */
public class DeviceMap {

    /**
     * 機器種類映射表
     */
    public static HashMap<Integer, DeviceType> deviceType = new HashMap<>() {{
        // Both maps are filled in an instance initializer of an anonymous HashMap subclass.
        this.put(0, DeviceType.EMPTY);
        this.put(1, DeviceType.EI_PRINTER);
        this.put(2, DeviceType.PRINTER);
        this.put(3, DeviceType.STICKER);
        this.put(4, DeviceType.CREDIT_CARD);
        this.put(5, DeviceType.SCALE);
    }};

    /**
     * 機器種類說明映射表
     */
    public static HashMap<Integer, String> deviceDesc = new HashMap<>() {{
        this.put(0, "請選擇裝置類型");
        this.put(1, "電子式發票機");
        this.put(2, "出單機");
        this.put(3, "貼紙機");
        this.put(4, "信用卡機");
        this.put(5, "電子秤");
    }};
}
