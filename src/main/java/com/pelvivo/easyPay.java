package com.pelvivo;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
* easyPay class, 悠遊卡支付
* ICERAPI.exe 的呼叫與結果分析沿用 iPassPay
*/
public class easyPay extends iPassPay {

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
		File oBakDir = new File(this.sIPassPayRootPath + "/ICERData/Bak");
		// mkdirs creates ICERData/Bak when it is missing.
		oBakDir.mkdirs();
		for (String sExt : new String[] { "REQ", "RES" }) {
			File oFile = new File(this.sIPassPayRootPath + "/ICERData/ICERAPI." + sExt);
			if (oFile.exists()) {
				// The millisecond timestamp keeps repeated backups from sharing a name. If
				// renameTo fails, the file stays where it was and no error is raised.
				oFile.renameTo(new File(oBakDir, "ICERAPI_" + sNow + "." + sExt));
			}
		}
	}
}
