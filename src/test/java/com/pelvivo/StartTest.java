package com.pelvivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvivo.PosTestSupport.LanPrinter;
import com.pelvivo.PosTestSupport.PosClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 工作 1、2：啟動程式、啟動 / 停止服務 */
class StartTest {
	static LanPrinter printer;

	@BeforeAll
	static void startProgram() throws Exception {
		printer = new LanPrinter();
		PosTestSupport.start("autoStart=true", "PrintIpA=127.0.0.1", "PrintPortA=" + printer.port());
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
		assertThrows(IllegalStateException.class, () -> new PosClient(PosTestSupport.PORT));
		PosTestSupport.window().start();
		assertTrue(new PosClient(PosTestSupport.PORT).isOpen());
	}

	@Test
	void aPortChosenTwiceIsARepeat() {
		assertTrue(PrintClient.checkRepeat(new int[] {2, 0, 0, 2, 0, 0}));
		assertFalse(PrintClient.checkRepeat(new int[] {1, 2, 0, 0, 0, 0}));
	}
}
