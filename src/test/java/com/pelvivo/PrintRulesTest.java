package com.pelvivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** CommandESC 依電子發票機型號編碼、Queues 的 #tr 定位 */
class PrintRulesTest {
	static final String POS = "&pos_string_title#&pos_invprof#&pos_footer#";
	static final String LOGO = "&pagemode#&printlogo#";

	/** 編碼後的位元組，以 ISO-8859-1 字串表示 */
	static String encode(String str, String type) {
		ArrayList<Byte> list = new CommandESC().encode(str, type);
		char[] chars = new char[list.size()];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (list.get(i) & 0xFF);
		}
		return new String(chars);
	}

	/** ESC $ 的水平位置（x 小於 0 時省略）與 GS $ 的垂直位置，nL nH */
	static String at(int x, int y) {
		return (x < 0 ? "" : "\u001b$" + (char) (x % 256) + (char) (x / 256)) + "\u001d$" + (char) (y % 256) + (char) (y / 256);
	}

	@Test
	void posTagsArePlacedPerPrinterType() {
		assertEquals(at(-1, 24) + at(48, 128) + at(22, 556), encode(POS, "HPRT_805"));
		assertEquals(at(-1, 24) + at(38, 128) + at(12, 556), encode(POS, "HPRT_809"));
		assertEquals(at(-1, 64) + at(46, 128) + at(20, 556), encode(POS, "EPSON_T70"));
		assertEquals(at(-1, 64) + at(20, 124) + at(20, 588), encode(POS, "EPSON_T88VI"));
		assertEquals(at(-1, 24) + at(48, 128) + at(22, 556), encode(POS, "PROWILL_8252X"));
		assertEquals(at(-1, 24) + at(48, 128) + at(22, 556), encode(POS, "PARTNER_RP_700"));
		assertEquals(at(-1, 30) + at(26, 104) + at(0, 576), encode(POS, "PROWILL_PD_X326"));
		assertEquals("", encode(POS, "---"));
	}

	@Test
	void reprintMarkMovesTheInvoiceTitle() {
		assertEquals(at(26, 128) + at(362, 128) + "R", encode("&pos_invprof#&pos_reprint_mark#&<R>#", "HPRT_805"));
		assertEquals(at(70, 124) + "\u001d!\u0001AB" + at(238, 124) + "R",
			encode("&pos_invprof#&charsize:22#&<AB>#&pos_reprint_mark#&<R>#", "EPSON_T88VI"));
	}

	@Test
	void pageHeightAndBarcode() {
		String prefix = "\u001bW\u0000\u0000\u0000\u0000\u00a0\u0001";
		assertEquals(prefix + "\u0058\u0002", encode("&pageheight:600#", "EPSON_T70"));
		assertEquals(prefix + "\u0064\u0000", encode("&pageheight:100#", "EPSON_T70"));
		String barcode = "\u001dH\u0000\u001dh%c\u001dw\u0001\u001dkE\u0013";
		assertEquals(String.format(barcode, 0x28) + "12AB\u0000", encode("&barcode:12AB#", "EPSON_T70"));
		assertEquals(String.format(barcode, 0xB8) + "12AB", encode("&barcode:12AB#", "PROWILL_PD_X326"));
	}

	@Test
	void prowillPdX326LogoKeepsThePageMode() {
		String invoice = LOGO + "&qrcode1:A#&qrcode2:B#";
		assertTrue(encode(invoice, "PROWILL_PD_X326").startsWith("\u001bL\f\u001cp\u0001\u0000\u001bL\u001dP\u0000\u00cb\u001d(k"));
		assertEquals("\u001bL\u001cp\u0001\u0000", encode(LOGO, "PROWILL_PD_X326"));
		assertEquals("\n\r\n\r\u001cp\u0001\u0000", encode("電子發票證明聯交易明細&standardmode#&printlogo#", "PROWILL_PD_X326"));
		assertTrue(encode(invoice, "EPSON_T70").startsWith("\u001bL\u001d(L\u0006\u00000E  \u0001\u0001\u001d(k"));
		assertTrue(encode(invoice, "PROWILL_8252X").startsWith("\u001bL\u001cp\u00010\u001d(k"));
	}

	@Test
	void tableEncodeSetsTabPositions() {
		assertEquals("\u001bD\b\u0014$\u0000#htA\u001bD\u001e\u0000#htB",
			new Queues((CommPort) null).tableEncode("#tr:3,x:8,20,36#htA#tr:1,x:30#htB"));
	}
}
