package device;

/**
 * <PRE>
 * 裝置類別
 * 
 */
public enum DeviceType {
	
	/**
	 * 空裝置
	 */
	EMPTY,
	
	/**
	 * 電子式發票機
	 */
	EI_PRINTER, 
	
	/**
	 * 出單機
	 */
	PRINTER,
	
	/**
	 * 貼紙機
	 */
	STICKER,
	
	/**
	 * 信用卡機
	 */
	CREDIT_CARD, 
	
	/**
	 * 電子秤
	 */
	SCALE, 
}
