/*
 * Builds a result map from alternating key/value arguments, passes it to easyPay.fAnalysisRsult,
 * and checks the JSON's success, msg and retry fields. "sales" passes "0200" and "606100"; any
 * other function passes "0500" and "900099". The cases show which result key decides the message
 * when several are present.
 */
package com.pelvivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** ICERAPI 結果（T3901、T0409、T3904、T3900、T3902）轉成給 POS 的 JSON */
class EasyCardRulesTest {
	static JSONObject analyse(String function, String... pairs) {
		HashMap<String, String> result = new HashMap<String, String>();
		// Pairs must come in key/value order; an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < pairs.length; i += 2) {
			result.put(pairs[i], pairs[i + 1]);
		}
		return new easyPay().fAnalysisRsult(result, function.equals("sales") ? "0200" : "0500", function.equals("sales") ? "606100" : "900099");
	}

	static String msg(String function, String... pairs) {
		JSONObject json = analyse(function, pairs);
		// Asserts failure first, with the whole JSON as the message, and only then returns msg.
		assertEquals(false, json.getBoolean("success"), json.toString());
		return json.getString("msg");
	}

	@Test
	void salesCheckT0409ThenT3904ThenT3900ThenT3902ThenT3901() {
		// T3901 "0" counts as success even when T3904 is present.
		assertTrue(analyse("sales", "T3901", "0", "T3904", "6403").getBoolean("success"));
		// Precedence in sales: T0409 wins over T3904, T3904 over T3900, and T3900 over T3902.
		// T3902 only decides the message once T3900 is absent.
		assertEquals("We Get T0409", msg("sales", "T3901", "-119", "T0409", "1", "T3904", "6403"));
		assertEquals("拒絕交易，餘額不足", msg("sales", "T3901", "-119", "T3904", "6403", "T3900", "51"));
		assertEquals("額度不足", msg("sales", "T3901", "-101", "T3900", "51", "T3902", "05"));
		assertEquals("S-TAC or C-TAC 錯誤", msg("sales", "T3901", "-102", "T3902", "05"));
		assertEquals("交易失敗，請重新再試", msg("sales", "T3901", "-110"));
		// Code -110 gives retry false and -125 gives retry true.
		assertEquals(false, analyse("sales", "T3901", "-110").getBoolean("retry"));
		assertEquals(true, analyse("sales", "T3901", "-125").getBoolean("retry"));
	}

	@Test
	void settlementExplainsByT3901() {
		assertEquals(true, analyse("settlement", "T3901", "-125").getBoolean("retry"));
		// trim() because only the text is compared, not any surrounding whitespace.
		assertEquals("端末設備交易不被允許", msg("settlement", "T3901", "-101", "T3900", "58").trim());
		assertEquals("聯絡發卡銀行", msg("settlement", "T3901", "-102", "T3902", "90"));
		assertEquals("刷卡錯誤，找不到卡片", msg("settlement", "T3901", "-119", "T3904", "6201"));
		assertEquals("銀行端回覆交易失敗，請聯繫客服人員", msg("settlement", "T3901", "-138"));
		assertEquals("傳送 ICER 失敗，請檢查網路設備是否正常", msg("settlement", "T3901", "-110"));
		assertTrue(msg("settlement", "T3901", "-18").startsWith("實際接收資料長度與預期不符"));
		assertTrue(msg("settlement", "T3901", "-23").startsWith("API Log 檔案開啟失敗"));
		assertEquals("交易系統錯誤，交易失敗", msg("settlement", "T3901", "-36"));
	}

	@Test
	void emptyResultIsAFailure() {
		// A map with no keys at all fails in both functions with the same message.
		assertEquals("讀取交易結果失敗，請重新再試", msg("sales"));
		assertEquals("讀取交易結果失敗，請重新再試", msg("settlement"));
	}

	@Test
	void missingFilesGiveAFailureNotSuccessOrCrash() {
		easyPay pay = new easyPay();
		// Points the root at a folder named noEzCard. The result read from there must still
		// analyse to failure rather than throw.
		pay.fSetRootPath("noEzCard");
		pay.fInitEasyPay();
		pay.fChangeCommPort("3");
		assertEquals(false, pay.fAnalysisRsult(pay.fReadResult(), "0800", "881999").getBoolean("success"));
	}
}
