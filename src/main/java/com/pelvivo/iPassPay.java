/*
 * Runs card transactions through an external ICERAPI.exe: it writes an XML request file, runs the
 * program, reads back its XML result and turns the result codes into a JSON reply for a front end.
 * Every file path is built from sIPassPayRootPath, so fSetRootPath has to run before any file
 * method. fInitIPassPay then loads ICERINI.xml into oIniMap and keeps the parsed DOM in oIniDoc,
 * which fChangeSettings edits and writes back. A transaction is fGenRequestFile writing
 * ICERData/ICERAPI.REQ, then fProcessICERAPI running the program, reading ICERData/ICERAPI.RES
 * through fReadResult and handing the fields to fAnalysisRsult. That method picks one of the
 * fAnalysisT39xx lookups to turn a result code into a message, and the constructor separately
 * records the machine's serial ports.
 */
package com.pelvivo;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* iPassPay class, main class
* it can generate request xml file and process call ICERAPI.exe
* analysisic result file and convert to JSON format
*/
public class iPassPay {

	// JAR執行根目錄，由 fSetRootPath 賦值
	protected String sIPassPayRootPath;

	// Ini檔案內容 HashMap
	private HashMap<String, String> oIniMap = new HashMap<String, String>();

	/**
	 * Parsed DOM of ICERINI.xml, assigned only by fReadFromXML when it reads the ini file;
	 * fChangeSettings edits and rewrites it, and does nothing while it is still null, for example
	 * when fInitIPassPay was never called or the first parse failed.
	 */
	private Document oIniDoc;

	/**
	 * Name of the data subfolder under the root path, used by fReadResult to locate ICERAPI.RES;
	 * fGenRequestFile spells the same folder out literally in its request path.
	 */
	private static String sDataPath = "ICERData";

	/**
	 * Names of the serial ports found by fPortInit, in the order javax.comm enumerates them;
	 * public and mutable, so callers read it directly, for example to offer a port choice before
	 * calling fChangeCommPort.
	 */
	public Vector<String> portList = new Vector<>();

	// Port物件
	private HashMap<String, CommPortIdentifier> portMap = new HashMap<String, CommPortIdentifier>();

	/**
	 * Port discovery runs on construction, so portList is filled before any setup; the root path
	 * stays null until fSetRootPath is called.
	 */
	public iPassPay() {
		// 建構子
		// 列出所有 serial com port
		fPortInit();
	}

	/**
	* fSetRootPath, 設置JAR執行的根目錄位置
	* @param sIPassPayRootPath iPassPay.jar執行根目錄位置, ICERAPI.exe 亦在此目錄下
	*
	* @return none
	*/
	public void fSetRootPath(String sIPassPayRootPath) {
		// Every path in this class concatenates this value, so it must be set before
		// fInitIPassPay, fGenRequestFile or fProcessICERAPI; left null, the concatenated paths
		// contain the text "null" and fail to open, and new File(null) in fProcessICERAPI throws
		// NullPointerException.
		this.sIPassPayRootPath = sIPassPayRootPath;
	}

	/**
	* fPortInit, 初始化com port
	* @param none
	*
	* @return none
	*/
	public void fPortInit() {
		// fetch all com port name .
		@SuppressWarnings("rawtypes")
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		// Each call appends to portList without clearing it, so calling fPortInit again after
		// construction adds every serial name a second time, while portMap just overwrites the
		// entry under the same name.
		while (portList.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
			// Only ports whose type is PORT_SERIAL are recorded; parallel and other port types are
			// skipped.
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				String name = portId.getName();
				this.portList.add(name);
				portMap.put(name, portId);
			}
		}
	}

	/**
	* fInitIPassPay, init iPassPay, read file ICERINI.xml
	* @param none
	*
	* @return none
	*/
	public void fInitIPassPay() {
		// 初始化，讀取ICERINI.xml
		oIniMap = fReadFromXML(this.sIPassPayRootPath + "/ICERINI.xml", true, "");
	}

	/**
	* fGetIniSetting, get HashMap of ICERINI.xml
	* @param none
	*
	* @return HashMap
	*/
	public HashMap<String, String> fGetIniSetting() {
		// return iPassPay object 內部的 Ini Map
		return oIniMap;
	}

	/**
	* fPrintIniSetting, print ICERINI.xml content
	* @param none
	*
	* @return none
	*/
	public void fPrintIniSetting() {
		// 打印出來
		oIniMap.forEach((u,v) -> System.out.println("key:" + u + ",value:" + v));
	}

	/**
	* fPrintHashMap, print hashmap
	* @param hash map
	*
	* @return none
	*/
	public void fPrintHashMap(HashMap<String, String> hmTemp) {
		// 打印出來
		hmTemp.forEach((u,v) -> System.out.println("key:" + u + ",value:" + v));
	}

	/**
	* fChangeCommPort, change CommPort of ICERINI.xml
	* @param sValue
	*
	* @return none
	*/
	public void fChangeCommPort(String sValue) {
		// 變更某一項ini設定
		fChangeSettings("ComPort", sValue);
	}

	/**
	* fChangeSettings, change setting of ICERINI.xml
	* @param sKey sValue
	*
	* @return none
	*/
	public void fChangeSettings(String sKey, String sValue) {
		// ICERINI.xml 讀取失敗時無從變更
		if (oIniDoc == null) {
			return;
		}
		// 設定 => 如此就將 XML 中的值改變
		oIniDoc.getElementsByTagName(sKey).item(0).setTextContent(sValue);
		// The DOM has already been changed in memory by the line above; if sKey names no element,
		// item(0) is null and that line throws NullPointerException before anything is written.
		// oIniMap is not refreshed here, so fGetIniSetting keeps returning the old value until
		// fInitIPassPay reads the file again.
		try {
			// 指定 Standalone="yes"
			oIniDoc.setXmlStandalone(true);
			// xml 檔案路徑
			String sFilePath = this.sIPassPayRootPath + "/ICERINI.xml";
			// transform xml file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// Output is indented two spaces per level and declared standalone, the same
			// serialisation fGenRequestFile uses for the request file.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
			// write xml file
			DOMSource oDomSource = new DOMSource(oIniDoc);
			StreamResult oRsStream = new StreamResult(new File(sFilePath));
			// Overwrites ICERINI.xml with the whole DOM; if the transform fails the error is only
			// printed, leaving the new value in the DOM while the file may still hold the old one.
			transformer.transform(oDomSource, oRsStream);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	* fProcessICERAPI, process ICERAPI.exe, then call fAnalysisRsult, convert to JSON
	* @param sMethodCode, input by user
	* @param sFunctionCode, input by user
	*
	* @return JSONObject
	*/
	public JSONObject fProcessICERAPI(String sMethodCode, String sFunctionCode) {
		// call 一次
		JSONObject oReturnJSON = new JSONObject();
		// 執行process處理
		ProcessBuilder ps = new ProcessBuilder("cmd.exe", "/c", "ICERAPI.exe");
		// ACTION!!!! 指定執行根目錄位置, ICERAPI.exe 亦在此目錄下
		ps.directory(new File(this.sIPassPayRootPath));// 設置路徑
		ps.redirectErrorStream(true);// 錯誤訊息併入標準輸出
		ps.redirectOutput(ProcessBuilder.Redirect.INHERIT);// 輸出直接交給本程式的標準輸出，免得管道塞滿而卡住

		// Nothing here writes the request; fGenRequestFile has to produce ICERData/ICERAPI.REQ
		// first, and the result is read from ICERData/ICERAPI.RES once the program ends.
		try {
			// The command runs through cmd.exe /c, so ICERAPI.exe is looked up from the working
			// directory set above and this path needs a Windows command shell.
			Process pr = ps.start();// 執行
			// Blocks the calling thread with no timeout; the exit status is not examined, and the
			// outcome is judged only from the result file read next.
			pr.waitFor();
			// 要等DOS行為 結束才會往下做
			System.out.println("ok!");
			// read result from xml, then convert to JSON.
			oReturnJSON = fAnalysisRsult(fReadResult(), sMethodCode, sFunctionCode);

		} catch (IOException e) {
			// An empty map has no T3901, so fAnalysisRsult answers with success false and its
			// read-failure message instead of this method throwing.
			e.printStackTrace();
			// 沒有結果，以失敗回覆
			oReturnJSON = fAnalysisRsult(new HashMap<String, String>(), sMethodCode, sFunctionCode);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag that waitFor cleared when it threw, so code further up
			// the call stack can still see the interruption.
			Thread.currentThread().interrupt();
			oReturnJSON = fAnalysisRsult(new HashMap<String, String>(), sMethodCode, sFunctionCode);
		}

		// return processed result in JSON fromat.
		return oReturnJSON;
	}

	/**
	* fAnalysisT3911, analysis value of T3911
	* @param sT3911Value
	*
	* @return String
	*/
	private String fAnalysisT3911(String sT3911Value) {
		// 解釋 T3911 回傳值意義
		String sMessage = "請款單檔案錯誤，請聯絡系統廠商";
		// The same billing-file error message is returned for any argument value.
		return sMessage;
	}

	/**
	* fAnalysisT3900, analysis value of T3900
	* @param sT3900Value
	*
	* @return String
	*/
	private String fAnalysisT3900(String sT3900Value) {
		// 解釋 T3900 回傳值意義
		String sMessage = "";
		// Codes are matched as exact two-character strings, so "3" or " 03" fall through; any
		// unlisted code yields an empty message, and a null argument makes the String switch throw
		// NullPointerException.
		switch (sT3900Value) {
		case "03":
			sMessage = "不合法的店櫃業者 or 分店 or 專櫃 or 端設備";
			break;
		case "04":
			sMessage = "卡片沒收， Terminal 進行鎖卡";
			break;
		case "05":
			sMessage = "卡片驗證碼錯誤";
			break;
		case "06":
			sMessage = "其他系統異常";
			break;
		case "12":
			sMessage = "交易不合法";
			break;
		case "13":
			sMessage = "金額不合法";
			break;
		case "14":
			sMessage = "卡號不合法(無此卡號)";
			break;
		case "15":
			sMessage = "無此發卡業者";
			break;
		case "19":
			sMessage = "交易重複";
			break;
		case "25":
			sMessage = "無法取得資料， 例如發票號碼無法取得";
			break;
		case "30":
			sMessage = "訊息格式檢察錯誤 ";
			break;
		case "41":
			sMessage = "遺失卡";
			break;
		case "51":
			sMessage = "額度不足";
			break;
		case "54":
			sMessage = "卡片過期";
			break;
		case "55":
			sMessage = "無須展期";
			break;
		case "57":
			sMessage = "持卡人交易不被允許";
			break;
		case "58":
			sMessage = "端末設備交易不被允許 ";
			break;
		case "59":
			sMessage = "端末設備不合法";
			break;
		case "60":
			sMessage = "端末設備配對失敗";
			break;
		case "61":
			sMessage = "超過金額上限";
			break;
		case "63":
			sMessage = "安全檢查錯誤";
			break;
		case "65":
			sMessage = "超過次數上限";
			break;
		case "76":
			sMessage = "無法找到原始交易";
			break;
		case "77":
			sMessage = "交易內容比對不符";
			break;
		}
		return sMessage;
	}

	/**
	* fAnalysisT3902, analysis value of T3902
	* @param sT3902Value
	*
	* @return String
	*/
	private String fAnalysisT3902(String sT3902Value) {
		// 解釋 T3902 回傳值意義
		String sMessage = "";
		// Same lookup scheme as fAnalysisT3900 but over the host code list; codes 90 and 94 share
		// one message, and unlisted codes give an empty string.
		switch (sT3902Value) {
		case "04":
			sMessage = "Terminal 進行鎖卡";
			break;
		case "05":
			sMessage = "S-TAC or C-TAC 錯誤";
			break;
		case "12":
			sMessage = "不合法之交易";
			break;
		case "13":
			sMessage = "不合法之交易金額";
			break;
		case "14":
			sMessage = "不合法之到期日";
			break;
		case "15":
			sMessage = "無此 issuer";
			break;
		case "19":
			sMessage = "交易重複";
			break;
		case "30":
			sMessage = "格式檢查錯誤";
			break;
		case "51":
			sMessage = "額度不足";
			break;
		case "54":
			sMessage = "卡片過期";
			break;
		case "55":
			sMessage = "無需展期";
			break;
		case "57":
			sMessage = "持卡人交易不被允許";
			break;
		case "58":
			sMessage = "端末機交易不被允許";
			break;
		case "59":
			sMessage = "設備未定義或未啟用";
			break;
		case "61":
			sMessage = "超過金額上限";
			break;
		case "65":
			sMessage = "超過次數上限";
			break;
		case "76":
			sMessage = "無法找到原始交易";
			break;
		case "77":
			sMessage = "交易內容比對不符";
			break;
		case "90":
			sMessage = "聯絡發卡銀行";
			break;
		case "91":
			sMessage = "Check the system connect status";
			break;
		case "92":
			sMessage = "Check transaction log";
			break;
		case "94":
			sMessage = "聯絡發卡銀行";
			break;
		case "96":
			sMessage = "系統發生異常";
			break;
		case "97":
			sMessage = "Check DES Function and DES Hardward.";
			break;
		case "98":
			sMessage = "Check DB Service status.";
			break;
		case "99":
			sMessage = "Check System";
			break;
		}
		return sMessage;
	}

	/**
	* fAnalysisT3901, analysis value of T3901
	* @param sT3901Value
	*
	* @return String
	*/
	private String fAnalysisT3901(String sT3901Value) {
		// 解釋 T3901 回傳值意義
		String sMessage = "";
		// Codes are compared as signed decimal text such as "-110"; "0" never reaches this lookup
		// because fAnalysisRsult treats it as success, and unlisted values such as -125 return an
		// empty string.
		switch (sT3901Value) {
		case "-103":
			sMessage = "讀取參數檔錯誤，請聯繫客服人員";
			break;
		case "-104":
			sMessage = "讀取 ICERAPI.REQ 失敗，請聯繫客服人員";
			break;
		case "-105":
			sMessage = "回傳內容錯誤，請聯繫客服人員";
			break;
		case "-106":
			sMessage = "Process code 不正確，請聯繫客服人員";
			break;
		case "-109":
			sMessage = "REQ 內容格式檢查錯誤，請聯繫客服人員";
			break;
		case "-110":
			sMessage = "傳送 ICER 失敗，請檢查網路設備是否正常";
			break;
		case "-111":
			sMessage = "接收 ICER 失敗，請檢查網路設備是否正常";
			break;
		case "-112":
			sMessage = "交結果檔 ICERAPI.RES 寫入失敗，請聯繫客服人員";
			break;
		case "-113":
			sMessage = "讀取 ICER 主機回應之 XML 失敗，請聯繫客服人員";
			break;
		case "-117":
			sMessage = "前日交易尚未結帳，需先結帳，請聯繫客服人員";
			break;
		case "-118":
			sMessage = "Call DLL 失敗，請聯繫客服人員";
			break;
		case "-120":
			sMessage = "傳送 EZHOST 失敗，請檢查網路設備是否正常";
			break;
		case "-121":
			sMessage = "接收 EZHOST 失敗，請檢查網路設備是否正常";
			break;
		case "-122":
			sMessage = "HOST MAC 驗證失敗，請聯繫客服人員";
			break;
		case "-123":
			sMessage = "餘額不足，交易失敗";
			break;
		case "-124":
			sMessage = "接收卡機資料異常，請聯繫客服人員";
			break;
		case "-126":
			sMessage = "Retry失敗，請聯繫客服人員";
			break;
		case "-127":
			sMessage = "ICER 系統目前不支援 CPU 卡，請聯繫客服人員";
			break;
		case "-128":
			sMessage = "Retry 資料與實際卡片不符，請聯繫客服人員";
			break;
		case "-129":
			sMessage = "ICER API 執行中，不可同時執行";
			break;
		case "-130":
			sMessage = "票卡已退";
			break;
		case "-131":
			sMessage = "卡別錯誤";
			break;
		case "-132":
			sMessage = "黑名單卡，API 鎖卡";
			break;
		case "-133":
			sMessage = "票卡已鎖";
			break;
		case "-134":
			sMessage = "未開卡之票卡";
			break;
		case "-136":
			sMessage = "載入 SSL DLL 失敗，請聯繫客服人員";
			break;
		case "-139":
			sMessage = "主機回覆，資料不需修改，請聯繫客服人員";
			break;
		case "-1":
			sMessage = "開啟 COM Port or USB 失敗，請確認設備連線後重新再試";
			break;
		case "-2":
			sMessage = "COM Port or USB 拒絕使用，請確認設備連線後重新再試";
			break;
		case "-3":
			sMessage = "設定輸入/輸出緩衝區失敗，請確認設備連線後重新再試";
			break;
		case "-4":
			sMessage = "CloseCom執行失敗，請確認設備連線後重新再試";
			break;
		case "-5":
			sMessage = "初始化 COM Port 失敗，請確認設備連線後重新再試";
			break;
		case "-6":
			sMessage = "取得 COM Port 時間參數失敗，請確認設備連線後重新再試";
			break;
		case "-7":
			sMessage = "設定 COM Port 時間參數失敗，請確認設備連線後重新再試";
			break;
		case "-8":
			sMessage = "取得 COM Port 參數失敗，請確認設備連線後重新再試";
			break;
		case "-9":
			sMessage = "設定 COM Port 參數失敗，請確認設備連線後重新再試";
			break;
		case "-11":
			sMessage = "關閉 COM Port or USB 失敗，請確認設備連線後重新再試";
			break;
		case "-18":
			sMessage = "實際接收資料長度與預期不符";
			break;
		case "-19":
			sMessage = "接收卡機資料不完整";
			break;
		case "-21":
			sMessage = "COM or USB 傳送資料失敗";
			break;
		case "-22":
			sMessage = "COM or USB 接收資料失敗";
			break;
		case "-23":
			sMessage = "API Log 檔案開啟失敗";
			break;
		case "-34":
			sMessage = "INPUT_DATA 位址為 0";
			break;
		case "-36":
			sMessage = "交易系統錯誤";
			sMessage = sMessage + "，交易失敗";
			break;
		case "-32":
			sMessage = "其他錯誤";
			break;
		}
		return sMessage;
	}

	/**
	* fAnalysisT3904, analysis value of T3904
	* @param sT3904Value
	*
	* @return String
	*/
	private String fAnalysisT3904(String sT3904Value) {
		// 解釋 T3904 回傳值意義
		String sMessage = "";
		// The first two characters pick the error group and the rest the detail, so the value
		// needs at least two characters or substring throws StringIndexOutOfBoundsException;
		// matching is case-sensitive, so "0a" matches nothing. Example: "6103" gives group "61"
		// and detail "03", producing "票卡錯誤，不正常卡片，拒絕交易".
		switch (sT3904Value.substring(0, 2)) {
		case "60":
			switch (sT3904Value.substring(2)) {
			case "01":
			case "02":
			case "03":
			case "04":
			case "05":
				sMessage = "交易中止，請重新操作、重新開機或報修";
				break;
			case "88":
				sMessage = "Time Out線路不良，請重新操作";
				break;
			case "A1":
			case "A2":
				sMessage = "交易中止，請重新呼叫正確的指令";
				break;
			}
			break;
		// Groups 61 to 64 set a base text first and append the detail after a full-width comma, so
		// an unknown detail still returns the base text, whereas in group 60 an unknown detail
		// leaves the message empty.
		case "61":
			sMessage = "票卡錯誤";
			switch (sT3904Value.substring(2)) {
			case "01":
				sMessage = sMessage + "，票卡不適用";
				break;
			case "02":
			case "03":
				sMessage = sMessage + "，不正常卡片，拒絕交易";
				break;
			case "04":
				sMessage = sMessage + "，未開卡之票卡／票卡狀態不符";
				break;
			case "05":
				sMessage = sMessage + "，主要票值格式錯誤";
				break;
			case "06":
				sMessage = sMessage + "，備份票值格式錯誤";
				break;
			case "07":
				sMessage = sMessage + "，電子票值格式錯誤";
				break;
			case "08":
				sMessage = sMessage + "，票卡過期";
				break;
			case "09":
				sMessage = sMessage + "，票卡已鎖卡";
				break;
			case "0A":
				sMessage = sMessage + "，票卡內檢核碼錯誤";
				break;
			case "0B":
			case "0C":
			case "0E":
			case "0F":
			case "11":
				sMessage = sMessage + "，系統錯誤，拒絕交易";
				break;
			case "0D":
				sMessage = sMessage + "，卡片為預售";
				break;
			}
			break;
		case "62":
			sMessage = "刷卡錯誤";
			switch (sT3904Value.substring(2)) {
			case "01":
				sMessage = sMessage + "，找不到卡片";
				break;
			case "02":
				sMessage = sMessage + "，讀卡失敗";
				break;
			case "03":
				sMessage = sMessage + "，寫卡失敗";
				break;
			case "04":
				sMessage = sMessage + "，多張卡";
				break;
			case "05":
				sMessage = sMessage + "， load key 失敗";
				break;
			case "06":
				sMessage = sMessage + "，Auth 失敗";
				break;
			case "07":
			case "08":
				sMessage = sMessage + "，CPU卡 Record錯誤";
				break;
			}
			break;
		case "63":
			sMessage = "SAM卡錯誤";
			switch (sT3904Value.substring(2)) {
			case "01":
				sMessage = sMessage + "，SAM 認證失敗";
				break;
			case "02":
				sMessage = sMessage + "，未先正確執行 SAM 上一步驟";
				break;
			case "03":
				sMessage = sMessage + "，無 SAM 卡";
				break;
			case "04":
				sMessage = sMessage + "，未先下 PR_Reset/PPR_Reset";
				break;
			case "05":
				sMessage = sMessage + "，未先下 PR_SignOn/PPR_SignOn";
				break;
			case "06":
				sMessage = sMessage + "，SAM 卡加值額度(CA)不足";
				break;
			case "07":
				sMessage = sMessage + "，舊 SAM 卡異常";
				break;
			case "08":
				sMessage = sMessage + "，需再執行端末驗證以更新 SAM 參數";
				break;
			case "09":
				sMessage = sMessage + "，新 SAM 卡異常";
				break;
			case "0A":
				sMessage = sMessage + "，新舊 SAM 卡皆異常";
				break;
			case "0B":
				sMessage = sMessage + "，STC 超出限制";
				break;
			case "0C":
				sMessage = sMessage + "，SAM 卡不支援該功能";
				break;
			case "0D":
				sMessage = sMessage + "，請先執行 PPR_MatchReq + PPR_MatchAuth";
				break;
			case "0E":
				sMessage = sMessage + "，已完成 PPR_MatchAuth,不可再次 PPR_MatchReq";
				break;
			}
			break;
		case "64":
			sMessage = "拒絕交易";
			switch (sT3904Value.substring(2)) {
			case "01":
				sMessage = sMessage + "，與上一筆交易不符";
				break;
			case "02":
				sMessage = sMessage + "，交易金額超過額度";
				break;
			case "03":
				sMessage = sMessage + "，餘額不足";
				break;
			case "04":
				sMessage = sMessage + "，卡號錯誤";
				break;
			case "05":
				sMessage = sMessage + "，H-TAC 內容認證錯誤";
				break;
			case "06":
				sMessage = sMessage + "，API 回應禁用名單／展期異動名單票卡";
				break;
			case "07":
				sMessage = sMessage + "，非社福卡不需展期";
				break;
			case "08":
				sMessage = sMessage + "，HOST 判斷不需展期";
				break;
			case "09":
				sMessage = sMessage + "，自動加值旗標未啟用";
				break;
			case "0A":
				sMessage = sMessage + "，票卡自動加值金額為零";
				break;
			case "0B":
				sMessage = sMessage + "，所查詢的該筆扣值 Log 資料不存在";
				break;
			case "0C":
				sMessage = sMessage + "，累計小額扣款(購貨)金額超出日限額";
				break;
			case "0D":
				sMessage = sMessage + "，單次小額扣款(購貨)金額超出次限額";
				break;
			case "0E":
				sMessage = sMessage + "，小額扣款(購貨)交易前餘額超出最後一次加值後餘額";
				break;
			case "0F":
				sMessage = sMessage + "，Reader 累計加值金額超出額度管控限制";
				break;
			case "10":
				sMessage = sMessage + "，票卡不適用（非普通卡）";
				break;
			case "11":
				sMessage = sMessage + "，票卡押金不符（押金非 100）";
				break;
			case "12":
				sMessage = sMessage + "，超過通路退卡交易額度(餘額>1000)";
				break;
			case "13":
				sMessage = sMessage + "，製卡日未滿三個月";
				break;
			case "14":
				sMessage = sMessage + "，卡片使用次數未滿五次";
				break;
			case "15":
				sMessage = sMessage + "，需執行交易合法驗證";
				break;
			case "16":
				sMessage = sMessage + "，自動加值旗標已開啟";
				break;
			case "17":
				sMessage = sMessage + "，票卡已開卡";
				break;
			case "18":
				sMessage = sMessage + "，票卡於此通路限制使用";
				break;
			case "19":
				sMessage = sMessage + "，CPU 卡票卡狀態不適用此交易";
				break;
			case "1A":
				sMessage = sMessage + "，PPR_SignOn 檢核碼(EDC)錯誤";
				break;
			case "1B":
				sMessage = sMessage + "，交易欄位資料不適用此交易(CPU 卡)";
				break;
			case "1C":
				sMessage = sMessage + "，交易欄位資料不適用此交易(SAM 卡)";
				break;
			case "1D":
				sMessage = sMessage + "，超出離線自動加值日限次";
				break;
			case "1E":
				sMessage = sMessage + "，VAR-押碼檢查失敗";
				break;
			}
			break;
		case "65":
		case "66":
		case "6A":
		case "6B":
		case "6D":
		case "6E":
		case "6F":
			// All these security groups share one message with the detail echoed in parentheses;
			// for example "6A12" gives "安全錯誤(12)，請報修".
			sMessage = "安全錯誤(" + sT3904Value.substring(2) + ")，請報修";
			break;
		// Only "9000" yields the success text; any other detail in group 90 returns an empty
		// string.
		case "90":
			switch (sT3904Value.substring(2)) {
			case "00":
				sMessage = "執行成功";
				break;
			}
			break;
		}
		return sMessage;
	}

	/**
	* fGenRequestFile, generate request file for ICERAPI.exe
	* @param sFunction sValue sSalesNo sSettlementSN sTotalAmount sTotalSum
	*
	* @return none
	*/
	public void fGenRequestFile(
		String sFunction,
		String sValue,
		String sSalesNo,
		String sSettlementSN,
		String sTotalAmount,
		String sTotalSum
	) {
		// Builds a TransXML root holding one TRANS element whose children depend on sFunction,
		// then writes it out. Only ParserConfigurationException and TransformerException are
		// caught, so a NumberFormatException from the sales amount or a NullPointerException from
		// a null sSalesNo in settlement or login reaches the caller before any file is written.
		try {
			// 產生儲存ICERAPI.exe require的檔案
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			// 指定 Standalone="yes"
			doc.setXmlStandalone(true);
			// 建立一個tag文件，相對於rootTag => <TransXML></TransXML>
			Element eRoot = doc.createElement("TransXML");
			// 將rootTag添加至doc
			doc.appendChild(eRoot);
			// 2nd floor tag
			Element e2ndFloor = doc.createElement("TRANS");
			eRoot.appendChild(e2ndFloor);
			String sNowTime = "";
			String sNowDate = "";

			// The function name is compared in lower case, so "Sales" and "SALES" both pick the
			// sales branch; refund and any unknown name add no fields, yet the file below is still
			// written with an empty TRANS element.
			switch (sFunction.toLowerCase()) {
			// The message type and processing code written here, 0200 and 606100, are the method
			// and function codes fAnalysisRsult checks for this transaction, so the same pair has
			// to reach it for its failure handling to apply.
			case "sales": // 儲值金額
				// T0100 => MessageType
				Element eT0100 = doc.createElement("T0100");
				// 新增文字值 => <T0100>text</T0100>
				eT0100.appendChild(doc.createTextNode("0200"));
				e2ndFloor.appendChild(eT0100);

				// T0300 => Processing Code
				Element eT0300 = doc.createElement("T0300");
				// 新增文字值 => <T0300>text</T0300>
				eT0300.appendChild(doc.createTextNode("606100"));
				e2ndFloor.appendChild(eT0300);

				// T0400 => Transaction Amount
				Element eT0400 = doc.createElement("T0400");
				// 金額乘以100，個位數都是00
				eT0400.appendChild(doc.createTextNode(String.valueOf(Integer.valueOf(sValue) * 100)));
				// The amount just built is sValue parsed as an int and multiplied by 100, so "150"
				// becomes "15000"; a non-integer such as "1.5" throws NumberFormatException, and
				// values above 21474836 overflow int and wrap to a negative number.
				e2ndFloor.appendChild(eT0400);

				// 銷帳編號
				Element eT1100 = doc.createElement("T1100");
				eT1100.appendChild(doc.createTextNode(sSalesNo));
				e2ndFloor.appendChild(eT1100);

				// 當地時間
				sNowTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmss"));
				// Time and date are formatted from the system clock in the default time zone as
				// HHmmss and yyyyMMdd, so 09:30:15 is written as "093015".
				sNowDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

				Element eT1200 = doc.createElement("T1200");
				eT1200.appendChild(doc.createTextNode(sNowTime));
				e2ndFloor.appendChild(eT1200);

				// 當地日期
				Element eT1300 = doc.createElement("T1300");
				eT1300.appendChild(doc.createTextNode(sNowDate));
				e2ndFloor.appendChild(eT1300);

				// 交易類別
				Element eT4108 = doc.createElement("T4108");
				eT4108.appendChild(doc.createTextNode("0"));
				e2ndFloor.appendChild(eT4108);

				// 票證格式
				Element eT4830 = doc.createElement("T4830");
				eT4830.appendChild(doc.createTextNode("0"));
				e2ndFloor.appendChild(eT4830);

				// 清算編號
				Element eT5501 = doc.createElement("T5501");
				eT5501.appendChild(doc.createTextNode(sSettlementSN));
				e2ndFloor.appendChild(eT5501);
				break;
			case "refund": // 退貨
				// 不處理此功能XML
				break;
			// Settlement sends message type 0500 with processing code 900099, the pair
			// fAnalysisRsult handles in its settlement branch, and carries the caller's totals in
			// T5591 and a nested T5592.
			case "settlement": // 進行結帳
				// T0100 => Message type
				Element eT0100Settlement = doc.createElement("T0100");
				eT0100Settlement.appendChild(doc.createTextNode("0500"));
				e2ndFloor.appendChild(eT0100Settlement);

				// T0300 => Processing Code(Fixed)
				Element eT0300Settlement = doc.createElement("T0300");
				eT0300Settlement.appendChild(doc.createTextNode("900099"));
				e2ndFloor.appendChild(eT0300Settlement);

				// Sales Number
				if (sSalesNo.length() == 0) {
					// An empty sales number is replaced by the current time as fourteen digits,
					// yyyyMMddHHmmss; a null one throws NullPointerException at the length check
					// above.
					sSalesNo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
				}
				Element eT1100Settlement = doc.createElement("T1100");
				eT1100Settlement.appendChild(doc.createTextNode(sSalesNo));
				e2ndFloor.appendChild(eT1100Settlement);

				// 當地時間
				sNowTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmss"));
				sNowDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

				Element eT1200Settlement = doc.createElement("T1200");
				eT1200Settlement.appendChild(doc.createTextNode(sNowTime));
				e2ndFloor.appendChild(eT1200Settlement);

				// 當地日期
				Element eT1300Settlement = doc.createElement("T1300");
				eT1300Settlement.appendChild(doc.createTextNode(sNowDate));
				e2ndFloor.appendChild(eT1300Settlement);

				// 清算編號
				Element eT5501Settlement = doc.createElement("T5501");
				eT5501Settlement.appendChild(doc.createTextNode(sSettlementSN));
				e2ndFloor.appendChild(eT5501Settlement);

				// 結帳資料
				Element eT5591Settlement = doc.createElement("T5591");
				eT5591Settlement.appendChild(doc.createTextNode(sTotalAmount));
				e2ndFloor.appendChild(eT5591Settlement);

				// 結帳明細
				Element eT5592Settlement = doc.createElement("T5592");

				// 總帳結帳
				Element eT559201Settlement = doc.createElement("T559201");
				// T559201 goes inside T5592 rather than directly under TRANS, giving TRANS > T5592
				// > T559201.
				eT559201Settlement.appendChild(doc.createTextNode(sTotalSum));

				// 組成XML tree， root>2-floor>3-floor>...
				eT5592Settlement.appendChild(eT559201Settlement);

				// 結帳明細
				e2ndFloor.appendChild(eT5592Settlement);
				break;
			// Login writes message type 0800 and processing code 881999 with the same sales-number
			// fallback and time fields as settlement, but no settlement number or totals.
			case "login": // 登入(開機)
				// T0100 => Message type
				Element eT0100Login = doc.createElement("T0100");
				eT0100Login.appendChild(doc.createTextNode("0800"));
				e2ndFloor.appendChild(eT0100Login);

				// T0300 => Processing Code(Fixed)
				Element eT0300Login = doc.createElement("T0300");
				eT0300Login.appendChild(doc.createTextNode("881999"));
				e2ndFloor.appendChild(eT0300Login);

				// Sales Number
				if (sSalesNo.length() == 0) {
					sSalesNo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
				}
				Element eT1100Login = doc.createElement("T1100");
				eT1100Login.appendChild(doc.createTextNode(sSalesNo));
				e2ndFloor.appendChild(eT1100Login);

				// 當地時間
				sNowTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmss"));
				sNowDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

				Element eT1200Login = doc.createElement("T1200");
				eT1200Login.appendChild(doc.createTextNode(sNowTime));
				e2ndFloor.appendChild(eT1200Login);

				// 當地日期
				Element eT1300Login = doc.createElement("T1300");
				eT1300Login.appendChild(doc.createTextNode(sNowDate));
				e2ndFloor.appendChild(eT1300Login);
				break;
			}

			// The request always goes to this one fixed file, so each call replaces the previous
			// request; the ICERData folder is not created here and has to exist already.
			String sFilePath = sIPassPayRootPath + "/ICERData/ICERAPI.REQ";

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(sFilePath));
			// Failures are only printed and the method returns normally either way, so callers
			// cannot tell from the call whether the request file was written.
			transformer.transform(source, result);
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (TransformerException tfe) {
			tfe.printStackTrace();
		}
	}

	/**
	* fAnalysisRsult, analysis result file
	* @param hmResult sMethodCode sFunctionCode
	*
	* @return JSON of result
	*/
	public JSONObject fAnalysisRsult(HashMap<String, String> hmResult, String sMethodCode, String sFunctionCode) {
		// 分析結果，並且回傳一個JSON物件給Front-end
		// JSON format => {"success":true/false, "retry":false/true, "data":{...}, "msg":""}

		JSONObject oReturnJson = new JSONObject();

		// Defaults describe success, and each failure path below overwrites success and msg; any
		// method and function pair without a failure branch keeps these defaults even when T3901
		// is non-zero. data stays an empty object on every path shown.
		oReturnJson.put("success", true);
		oReturnJson.put("retry", false);
		oReturnJson.put("data", new JSONObject());
		oReturnJson.put("msg", "");

		// 結果檔不存在或無法讀取(沒有 T3901)，即為失敗
		if (!hmResult.containsKey("T3901")) {
			// Reached when the result file was missing, unreadable or lacked T3901, and whenever
			// fProcessICERAPI passes an empty map after a process error.
			oReturnJson.put("success", false);
			oReturnJson.put("msg", "讀取交易結果失敗，請重新再試");
			return oReturnJson;
		}

		// 如果回傳無問題，則解析結果回傳
		// 只要T3901失敗，就無需再看下去
		// 請注意，只有值為0才是表示呼叫API成功，其他如-139只要不為0都表示呼叫API失敗
		if (!"0".equals(hmResult.get("T3901"))) {
			// 代表呼叫API不成功
			switch (sMethodCode) {
			// The success test above compares text exactly, so a T3901 of "00" also lands in this
			// failure branch.
			case "0200":
				switch (sFunctionCode) {
				// Checks run in a fixed priority: T0409 first, then the chip code T3904, the
				// terminal code T3900, the host code T3902, and only then the sign of T3901, where
				// -125 also sets retry. A positive non-zero T3901 with none of those fields
				// matches nothing and keeps the defaults; a non-numeric T3901 makes
				// Integer.valueOf throw NumberFormatException, which is not caught here.
				case "606100":
					// 儲值交易
					if (hmResult.containsKey("T0409")) {
						// 回傳含 T0409
						oReturnJson.put("success", false);
						oReturnJson.put("msg", "We Get T0409");
					} else {
						// 交易失敗，依照原因回應Front-end
						// 依序檢查，先符合者為準
						if (hmResult.containsKey("T3904")) {
							// 此為 Chip 裡面的錯誤
							oReturnJson.put("success", false);
							oReturnJson.put("msg", fAnalysisT3904(hmResult.get("T3904")));
						} else if (hmResult.containsKey("T3900")) {
							// 此為第一道防線Terminal作拒絕授權
							oReturnJson.put("success", false);
							oReturnJson.put("msg", fAnalysisT3900(hmResult.get("T3900")));
						} else if (hmResult.containsKey("T3902")) {
							// 此為第二道Host Response Code
							oReturnJson.put("success", false);
							oReturnJson.put("msg", fAnalysisT3902(hmResult.get("T3902")));
						} else if (Integer.valueOf(hmResult.get("T3901")) < 0) {
							// 看有無重試(T3901 = -125)
							if (Integer.valueOf(hmResult.get("T3901")) == -125) {
								oReturnJson.put("retry", true);
							}
							oReturnJson.put("success", false);
							oReturnJson.put("msg", "交易失敗，請重新再試");
						}
					}
					break;
				case "620061":
					// 退單
					break;
				}
				break;
			// For settlement only negative T3901 values are handled, and the message is chosen by
			// that value rather than by which fields exist: -125 allows a retry, -101, -102 and
			// -119 read T3900, T3902 and T3904, -138 has a fixed bank message and other negatives
			// go to fAnalysisT3901. The three field lookups switch on the field's value, so a
			// result lacking the matching field throws NullPointerException.
			case "0500":
				switch (sFunctionCode) {
				case "900099":
					// 結帳
					// 交易失敗，依照原因回應Front-end
					if (Integer.valueOf(hmResult.get("T3901")) < 0) {
						if (Integer.valueOf(hmResult.get("T3901")) == -125) {
							// 可以重試
							oReturnJson.put("retry", true);
							oReturnJson.put("success", false);
							oReturnJson.put("msg", "交易失敗，請重新再試");
						} else if (Integer.valueOf(hmResult.get("T3901")) == -101) {
							// 此為第一道防線Terminal作拒絕授權
							oReturnJson.put("success", false);
							oReturnJson.put("msg", fAnalysisT3900(hmResult.get("T3900")));
						} else if (Integer.valueOf(hmResult.get("T3901")) == -102) {
							// 此為第二道Host Response Code
							oReturnJson.put("success", false);
							oReturnJson.put("msg", fAnalysisT3902(hmResult.get("T3902")));
						} else if (Integer.valueOf(hmResult.get("T3901")) == -119) {
							// 此為 Chip 裡面的錯誤
							oReturnJson.put("success", false);
							oReturnJson.put("msg", fAnalysisT3904(hmResult.get("T3904")));
						} else if (Integer.valueOf(hmResult.get("T3901")) == -138) {
							// 銀行端回應的結果
							oReturnJson.put("success", false);
							oReturnJson.put("msg", "銀行端回覆交易失敗，請聯繫客服人員");
						} else {
							oReturnJson.put("success", false);
							// Example: a T3901 of "-110" ends here with the send-failure message
							// from fAnalysisT3901.
							oReturnJson.put("msg", fAnalysisT3901(hmResult.get("T3901")));
						}
					}
					break;
				}
				break;
			case "0800":
				switch (sFunctionCode) {
				case "881999":
					// 登入(開機)
					break;
				}
				break;
			}
		} else {
			// 表示執行成功，可以將一些回傳值保留要看其他欄位。
			switch (sMethodCode) {
			// Success branches only recognise the code pairs and add nothing, so a successful call
			// returns the defaults with an empty data object.
			case "0200":
				switch (sFunctionCode) {
				case "606100":
					// 儲值
					break;
				case "620061":
					// 退單
					break;
				}
				break;
			case "0500":
				// 結帳
				switch (sFunctionCode) {
				case "900099":
					// 結帳
					break;
				}
				break;
			case "0800":
				// 登入(開機)
				switch (sFunctionCode) {
				case "881999":
					// 登入(開機)
					break;
				}
				break;
			}
		}

		return oReturnJson;
	}

	/**
	* fReadResult, read result file(ICERAPI.RES)
	* @param none
	*
	* @return HashMap
	*/
	public HashMap<String, String> fReadResult() {
		// 讀取 XML，然後以 HashMap 形式回傳
		return fReadFromXML(sIPassPayRootPath + "//" + sDataPath + "//ICERAPI.RES", false, "TRANS");
	}

	/**
	* fReadFromXML, read file(XML)
	* @param sFilePath: file path of xml, bIsIniFile: for transform usage, sNodeTagName: read node
	*
	* @return HashMap
	*/
	private HashMap<String, String> fReadFromXML(String sFilePath, boolean bIsIniFile, String sNodeTagName) {
		// read xml
		HashMap<String, String> oRetunMap = new HashMap<String, String>();
		// Any exception, such as a missing file, a parse error or a missing sNodeTagName element,
		// is caught and printed, and the map is returned as filled so far, which is empty when the
		// failure comes before the loops; callers see failure only as missing keys.
		try {
			File file = new File(sFilePath);
			DocumentBuilderFactory oDBF = DocumentBuilderFactory.newInstance();
			// 禁止外部實體
			oDBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
			oDBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			oDBF.setExpandEntityReferences(false);
			DocumentBuilder oDB = oDBF.newDocumentBuilder();
			Document oDoc = oDB.parse(file);
			oDoc.getDocumentElement().normalize();
			NodeList oNL;
			// The DOM is kept before extraction, so oIniDoc is replaced whenever the ini file
			// parses, even if a later step fails; a failed parse throws before this point and
			// leaves the previous oIniDoc in place.
			if (bIsIniFile) {
				// 當讀取ini時，需要把document物件存一份，以供寫出(update至XML)
				oIniDoc = oDoc;
			}

			// With a tag name, only the first element of that name anywhere in the document is
			// used; if none exists item(0) is null, and the resulting NullPointerException lands
			// in the catch and yields an empty map. For ICERAPI.RES this reads the children of the
			// first TRANS element.
			if (sNodeTagName.length() > 0) {
				// 使用指定node tag name
				oNL = (oDoc.getElementsByTagName(sNodeTagName)).item(0).getChildNodes();
				int iLength = oNL.getLength();

				for (int i = 0; i < iLength; i++) {
					// Only direct element children are kept, skipping the whitespace text and
					// comment nodes between them; a repeated tag name overwrites the earlier
					// value, and an element with children contributes all of their text
					// concatenated. Example: <T3901>0</T3901> becomes key "T3901" with value "0".
					if (oNL.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Element oElement = (Element) (oNL.item(i));
						oRetunMap.put(oElement.getNodeName(), oElement.getTextContent());
					}
				}
			} else {
				// 直接使用root element
				oNL = oDoc.getDocumentElement().getChildNodes();
				int iLength = oNL.getLength();

				// Same extraction applied to the root's direct children; this is how ICERINI.xml
				// becomes oIniMap, so a setting such as ComPort is looked up by its tag name.
				for (int i = 0; i < iLength; i++) {
					if (oNL.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Element oElement = (Element) (oNL.item(i));
						oRetunMap.put(oElement.getNodeName(), oElement.getTextContent());
					}
				}
			}
			return oRetunMap;
		} catch (Exception e) {
			e.printStackTrace();
			return oRetunMap;
		}
	}

}
