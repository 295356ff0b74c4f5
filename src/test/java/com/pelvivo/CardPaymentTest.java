package com.pelvivo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvivo.PosTestSupport.LanPrinter;
import com.pelvivo.PosTestSupport.PosClient;
import com.pelvivo.PosTestSupport.SerialPair;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 信用卡（序列埠刷卡機、ECR）、悠遊卡、一卡通 */
class CardPaymentTest {
	static SerialPair card;

	@BeforeAll
	static void startProgram() throws Exception {
		card = new SerialPair("ttyCARD");
		SerialPair.register(card);
		copy("ICERAPI.exe", "cardEz");
		copy("ICERINI.xml", "cardEz");
		Files.createDirectories(Paths.get("cardEz/ICERData"));
		copy("ICERINI.xml", "cardIpass");
		copy("EcrAPI.exe", "cardEcr");
		LanPrinter printer = new LanPrinter();
		PosTestSupport.start("autoStart=true", "PrintIpA=127.0.0.1", "PrintPortA=" + printer.port(),
			"CreditCardPort=" + card.path, "EasyCardPort=" + card.path, "IPassCardPort=" + card.path,
			"ezCardRoot=cardEz", "iPassRoot=cardIpass", "EcrMode=false", "EcrRoot=cardEcr/");
	}

	static void copy(String stub, String folder) throws Exception {
		if (Files.exists(Paths.get(folder, "ICERData"))) {
			Files.walk(Paths.get(folder, "ICERData")).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		Files.createDirectories(Paths.get(folder));
		Files.copy(Paths.get("../../stubs", stub), Paths.get(folder, stub), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	/** STX 資料 ETX LRC（LRC：STX 之後到 ETX 的 XOR） */
	static byte[] frame(String data) {
		byte[] frame = ("\u0002" + data + "\u0003 ").getBytes(StandardCharsets.US_ASCII);
		frame[frame.length - 1] = 0;
		for (int i = 1; i < frame.length - 1; i++) {
			frame[frame.length - 1] ^= frame[i];
		}
		return frame;
	}

	@Test
	void serialTerminalAnswersAfterTwoAcks() throws Exception {
		PosClient pos = new PosClient(PosTestSupport.PORT);
		pos.send(URLEncoder.encode("creditcard;;sale;;SALE000150", "UTF-8"));
		byte[] request = frame("SALE000150");
		assertEquals(0x1c, request[request.length - 1]);
		assertArrayEquals(request, card.waitFor(request));
		byte[] answer = frame("0000APPROVED123456");
		card.out.write(new byte[] {6, 6});
		card.out.write(answer);
		assertEquals(new String(answer, StandardCharsets.ISO_8859_1), pos.next());
	}

	@Test
	void terminalThatAcksButNeverAnswersDoesNotStallTheQueue() throws Exception {
		PosClient pos = new PosClient(PosTestSupport.PORT);
		pos.setConnectionLostTimeout(0);	// 像瀏覽器的頁面一樣不送 ping
		pos.send(URLEncoder.encode("creditcard;;sale;;SALE000300", "UTF-8"));
		card.waitFor(frame("SALE000300"));
		card.out.write(new byte[] {6, 6});
		// POS 等 120 秒後放棄這筆，在同一連線收到空的回應，下一筆要送到刷卡機
		Thread.sleep(125000);
		assertEquals("", pos.next());
		pos.send(URLEncoder.encode("creditcard;;sale;;SALE000400", "UTF-8"));
		byte[] request = frame("SALE000400");
		assertTrue(PosTestSupport.indexOf(card.waitFor(request), request) >= 0);
		byte[] answer = frame("0000APPROVED654321");
		card.out.write(new byte[] {6, 6});
		card.out.write(answer);
		assertEquals(new String(answer, StandardCharsets.ISO_8859_1), pos.next());
		card.clear();
	}

	@Test
	void ecrModeReturnsTheEcrProgramsAnswer() throws Exception {
		Files.write(Paths.get("cardEcr/approve.ok"), new byte[0]);
		EcrAPI.active = true;
		try {
			String answer = new PosClient(PosTestSupport.PORT).ask("creditcard;;sale;;0200000100");
			assertTrue(answer.contains("00000200000100"), answer);
		} finally {
			EcrAPI.active = false;
		}
	}

	@Test
	void easyCardSalesAndSettlementAnswerJson() throws Exception {
		Files.write(Paths.get("cardEz/ICERData/balance.txt"), "500".getBytes());
		PosClient pos = new PosClient(PosTestSupport.PORT);
		JSONObject sale = new JSONObject(pos.ask("easycard;;sales;;SN1;;100;;S0001"));
		assertTrue(sale.getBoolean("success"), sale.toString());
		JSONObject poor = new JSONObject(pos.ask("easycard;;sales;;SN1;;1000;;S0002"));
		assertEquals(false, poor.getBoolean("success"));
		assertEquals("拒絕交易，餘額不足", poor.getString("msg"));
		JSONObject settle = new JSONObject(pos.ask("easycard;;settlement;;SN1;;0;;S0003;;1;;100"));
		assertEquals(false, settle.getBoolean("success"));
		assertEquals("端末設備交易不被允許", settle.getString("msg").trim());
	}

	@Test
	void iPassCommandReachesItsQueue() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new FilterOutputStream(out) {
			@Override
			public void write(int b) throws IOException {
				super.write(b);
				seen.write(b);
			}
		}, true));
		try {
			assertEquals("Print Finish", new PosClient(PosTestSupport.PORT).ask("ipass;;pay;;IP4711"));
			String queued = "iPass\nipass\niPass\npay\niPass\nIP4711\n";
			for (int i = 0; i < 100 && !seen.toString().replace("\r", "").contains(queued); i++) {
				Thread.sleep(100);
			}
			assertTrue(seen.toString().replace("\r", "").contains(queued), seen.toString());
		} finally {
			System.setOut(out);
		}
	}
}
