package device;

/**
 * <PRE>
 * 裝置連線類型
 *
 */
public enum DeviceConnectionType {
    /**
     * Lan
     */
    Lan,
    /**
     * Comm
     */
    Comm,

    /**
     * Constant names must match the connectType strings read by initByJson.
     */
    Godex_DT2,
}
