/*
 * Writes its own zpos.ini: the project's file with the network print port and card serial keys
 * removed, plus the test ports and the card port. It then starts the program without autoStart and
 * starts the service from the window. Starting must show the card-settings error and still open
 * the WebSocket port.
 */
package com.pelvivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvivo.PosTestSupport.SerialPair;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

/** zpos.ini 沒有網路出單機的埠、信用卡機的參數時啟動服務 */
class MissingIniKeysTest {

	@Test
	void startUsesTheDefaultLanPortAndSaysTheCardSettingsAreWrong() throws Exception {
		// Registered before main() so that the card path is in the serial port list.
		SerialPair card = new SerialPair("ttyNoKeys");
		SerialPair.register(card);
		// 專案的 zpos.ini 去掉這些設定（儲存時也不會寫入網路出單機的埠）
		String ini = new String(Files.readAllBytes(Paths.get("../../zpos.ini")), StandardCharsets.UTF_8)
			.replaceAll("(?m)^(PrintPort\\w+|BaudRate|TransBit|Parity|StopBit)=.*\n", "");
		// The multiline regex drops whole lines, newline included, for every PrintPort… key and
		// the four serial keys. PrintIpA is added back without a port, so the default port must
		// apply.
		Files.write(Paths.get("zpos.ini"), (ini + "port=" + PosTestSupport.PORT + "\nssl_port=" + PosTestSupport.SSL_PORT
			+ "\nWebSocketServicePort=" + PosTestSupport.DEVICE_PORT + "\nPrintIpA=127.0.0.1\nCreditCardPort=" + card.path + "\n").getBytes(StandardCharsets.UTF_8));
		// No autoStart line, so nothing listens until window().start() runs.
		PrintClient.main(new String[0]);

		// start() runs on open()'s thread because it stays blocked until the error dialog is
		// answered.
		JOptionPane pane = PosTestSupport.open(UIManager.getString("OptionPane.messageDialogTitle"), () -> PosTestSupport.window().start());
		assertEquals("信用卡機參數設定錯誤", pane.getMessage());
		PosTestSupport.ok(pane);
		// connect() retries while the server is still opening.
		assertTrue(PrintJobsTest.connect("ws://127.0.0.1:" + PosTestSupport.PORT, null).isOpen());
	}
}
