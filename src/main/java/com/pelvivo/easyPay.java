package com.pelvivo;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
* easyPay class, 悠遊卡支付
* ICERAPI.exe 的呼叫與結果分析沿用 iPassPay
*/
public class easyPay extends iPassPay {

	// 悠遊卡執行根目錄，由 fSetRootPath 賦值
	private String sEasyPayRootPath;

	/**
	* fSetRootPath, 設置悠遊卡執行的根目錄位置
	* @param sEasyPayRootPath 根目錄位置, ICERAPI.exe 亦在此目錄下
	*
	* @return none
	*/
	@Override
	public void fSetRootPath(String sEasyPayRootPath) {
		super.fSetRootPath(sEasyPayRootPath);
		this.sEasyPayRootPath = sEasyPayRootPath;
	}

	/**
	* fInitEasyPay, init easyPay, read file ICERINI.xml
	* @param none
	*
	* @return none
	*/
	public void fInitEasyPay() {
		// 初始化，讀取ICERINI.xml
		fInitIPassPay();
	}

	/**
	* fOldFileMove2Bak, 將 ICERAPI.REQ、ICERAPI.RES 移至 ICERData/Bak
	* @param none
	*
	* @return none
	*/
	public void fOldFileMove2Bak() {
		// 備份檔名加上時間
		String sNow = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
		File oBakDir = new File(this.sEasyPayRootPath + "/ICERData/Bak");
		oBakDir.mkdirs();
		for (String sExt : new String[] { "REQ", "RES" }) {
			File oFile = new File(this.sEasyPayRootPath + "/ICERData/ICERAPI." + sExt);
			if (oFile.exists()) {
				oFile.renameTo(new File(oBakDir, "ICERAPI_" + sNow + "." + sExt));
			}
		}
	}
}
