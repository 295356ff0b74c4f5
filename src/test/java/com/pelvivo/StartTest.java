/*
 * Drives the whole running program: the setup starts it once with auto start on, a LanPrinter for
 * printer A and two registered SerialPair devices, and every test shares that one instance. The
 * tests check the window title and the ini written at start, that stopping frees the POS port and
 * starting reopens it, that a serial port failing partway through start leaves no Queues thread
 * alive, and the duplicate-port check. Each test that stops the program starts it again before it
 * ends, so later tests find it running.
 */
package com.pelvivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvivo.PosTestSupport.LanPrinter;
import com.pelvivo.PosTestSupport.PosClient;
import com.pelvivo.PosTestSupport.SerialPair;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 啟動程式、啟動 / 停止服務 */
class StartTest {
	static LanPrinter printer;
	static SerialPair serial, card;

	@BeforeAll
	static void startProgram() throws Exception {
		printer = new LanPrinter();
		serial = new SerialPair("ttyStart");
		card = new SerialPair("ttyStartCard");
		SerialPair.register(serial, card);
		// Only printer A gets a serial path here; the card pair is registered but stays unassigned
		// until the failure test selects it.
		PosTestSupport.start("autoStart=true", "PrintIpA=127.0.0.1", "PrintPortA=" + printer.port(), "prowillPortA=" + serial.path, "BaudRate=0");
	}

	@Test
	void autoStartOpensServerAndSavesWindowValues() throws Exception {
		PrintClient window = PosTestSupport.window();
		assertNotNull(window);
		assertEquals("POS裝置設定", window.getTitle());
		assertTrue(new PosClient(PosTestSupport.PORT).isOpen());
		String ini = PosTestSupport.readIni();
		assertTrue(ini.contains("PrintIpA=127.0.0.1"));
		assertTrue(ini.contains("cashPort=---"));
		assertTrue(ini.contains("deviceConfigs=[]"));
	}

	@Test
	void stopClosesThePortAndStartOpensItAgain() throws Exception {
		PrintClient.stop();
		// Stopping must release the server port, so connecting is expected to throw; the next line
		// restarts through the window so that later tests find the program up.
		assertThrows(IllegalStateException.class, () -> new PosClient(PosTestSupport.PORT));
		PosTestSupport.window().start();
		assertTrue(new PosClient(PosTestSupport.PORT).isOpen());
	}

	@Test
	void aPortFailingAfterOthersStartedLeavesNoQueueRunning() throws Exception {
		PrintClient.stop();
		// 信用卡機的鮑率 0 開不了，出單機1已經開了
		PrintClient.portCreditCard.select(card.path);
		JOptionPane pane = PosTestSupport.open(UIManager.getString("OptionPane.messageDialogTitle"), () -> PosTestSupport.window().start());
		assertEquals("序列埠設定失敗", pane.getMessage());
		PosTestSupport.ok(pane);
		// Captured before the cleanup below, which restarts the program, so the assertion reflects
		// only the failed start.
		boolean running = queuesRunning();
		PrintClient.stop();
		// Cleared so that the restart and later tests do not hit the same baud-rate failure.
		PrintClient.portCreditCard.select("---");
		PosTestSupport.window().start();
		assertFalse(running);
	}

	/** 等佇列的執行緒結束（最多 5 秒），回傳是否還有佇列在執行 */
	static boolean queuesRunning() throws InterruptedException {
		// Polls up to 50 times at 100 ms while any live thread is a Queues instance.
		for (int i = 0; i < 50 && Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread instanceof Queues); i++) {
			Thread.sleep(100);
		}
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread instanceof Queues);
	}

	@Test
	void aPortChosenTwiceIsARepeat() {
		// The first array repeats 2 and gives true; the second repeats only 0 and gives false, so
		// repeated zeros do not count as a repeat.
		assertTrue(PrintClient.checkRepeat(new int[] {2, 0, 0, 2, 0, 0}));
		assertFalse(PrintClient.checkRepeat(new int[] {1, 2, 0, 0, 0, 0}));
	}
}
