package device;

/**
 * <PRE>
 * 貼紙機參數
 * 
 */
public class StickerParameter {
	
	/**
	 * 寬度
	 */
	public String width;
	
	/**
	 * 高度
	 */
	public String height;
	
	/**
	 * 印表機之printhead的加熱溫度
	 */
	public String dark = "10";
	
	/**
	 * 設定感熱印表機印表速度
	 */
	public String speed = "3";
	
	/**
	 * 條碼機印表機的自動檢測功能
	 */
	public String mode = "0";
	
	/**
	 * 設定感熱印表機中顯示面板的左對齊列印座標(x)
	 */
	public String gap = "3";
	
	/**
	 * 設定感熱印表機中顯示面板的上對齊列印座標(y)
	 */
	public String top = "3";
}
