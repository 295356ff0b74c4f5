package com.pelvivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvivo.PosTestSupport.LanPrinter;
import com.pelvivo.PosTestSupport.PosClient;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 工作 13：127.0.0.1:6101 的機台收到 POS 的命令，機台的回應被讀取 */
class MachineTest {
	static ServerSocket machine;

	@BeforeAll
	static void startProgram() throws Exception {
		machine = new ServerSocket(6101, 50, InetAddress.getLoopbackAddress());
		LanPrinter printer = new LanPrinter();
		PosTestSupport.start("autoStart=true", "PrintIpA=127.0.0.1", "PrintPortA=" + printer.port(), "Machine=1");
	}

	@Test
	void machineReceivesThePartsInOrderAndItsOkIsRead() throws Exception {
		Socket socket = machine.accept();
		new PosClient(PosTestSupport.PORT).ask("machine;;START;;GO");
		InputStream in = socket.getInputStream();
		byte[] received = new byte[7];
		for (int n = 0; n < received.length; ) {
			n += in.read(received, n, received.length - n);
		}
		assertEquals("STARTGO", new String(received));

		socket.getOutputStream().write("ok\n".getBytes());
		Field field = PrintClient.class.getDeclaredField("oMachine");
		field.setAccessible(true);
		MachineSocketClient client = (MachineSocketClient) field.get(null);
		for (int i = 0; i < 50 && !client.getOKStatus(); i++) {
			Thread.sleep(100);
		}
		assertTrue(client.getOKStatus());
	}
}
