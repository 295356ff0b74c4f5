/*
 * Binds a loopback ServerSocket on 6101 to play the machine, then starts the program with
 * Machine=1 so it connects there at startup. Tests check that "machine" commands forward their
 * parts in order and that a reply of "ok\n" is seen. They inspect PrintClient's private static
 * oMachine client through reflection. The restart test reconnects again at its end, so later tests
 * still have a link.
 */
package com.pelvivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvivo.PosTestSupport.LanPrinter;
import com.pelvivo.PosTestSupport.PosClient;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 127.0.0.1:6101 的機台收到 POS 的命令，機台的回應被讀取 */
class MachineTest {
	static ServerSocket machine;

	@BeforeAll
	static void startProgram() throws Exception {
		// Bound before the program starts so that its startup connection is queued; the backlog of
		// 50 holds connections not yet accepted.
		machine = new ServerSocket(6101, 50, InetAddress.getLoopbackAddress());
		// Only gives PrintPortA a listening port.
		LanPrinter printer = new LanPrinter();
		PosTestSupport.start("autoStart=true", "PrintIpA=127.0.0.1", "PrintPortA=" + printer.port(), "Machine=1");
	}

	@Test
	void machineReceivesThePartsInOrderAndItsOkIsRead() throws Exception {
		Socket socket = machine.accept();
		// The parts after "machine" are sent without separators: START plus GO makes the 7 bytes
		// read below.
		new PosClient(PosTestSupport.PORT).ask("machine;;START;;GO");
		InputStream in = socket.getInputStream();
		byte[] received = new byte[7];
		// Loops because a single read may return fewer bytes than requested.
		for (int n = 0; n < received.length; ) {
			n += in.read(received, n, received.length - n);
		}
		assertEquals("STARTGO", new String(received));

		socket.getOutputStream().write("ok\n".getBytes());
		// get(null) works because oMachine is static.
		Field field = PrintClient.class.getDeclaredField("oMachine");
		field.setAccessible(true);
		MachineSocketClient client = (MachineSocketClient) field.get(null);
		// Polls getOKStatus() for up to 5 s after the reply is written.
		for (int i = 0; i < 50 && !client.getOKStatus(); i++) {
			Thread.sleep(100);
		}
		assertTrue(client.getOKStatus());
	}

	@Test
	void aFailedWriteClosesTheMachineLink() throws Exception {
		// 重新啟動服務，機台重新連線
		PrintClient.stop();
		PosTestSupport.window().start();
		Field field = PrintClient.class.getDeclaredField("oMachine");
		field.setAccessible(true);
		Field socketField = MachineSocketClient.class.getDeclaredField("socket");
		socketField.setAccessible(true);
		Socket socket = (Socket) socketField.get(field.get(null));
		// 收下這次的連線（先前的已關閉），機台再斷線
		Socket link = machine.accept();
		while (link.getPort() != socket.getLocalPort()) {
			link.close();
			link = machine.accept();
		}
		// Closing the machine's end makes the program's later writes fail.
		link.close();
		PosClient pos = new PosClient(PosTestSupport.PORT);
		// Sends up to 50 times, 100 ms apart, until the program closes its socket.
		for (int i = 0; i < 50 && !socket.isClosed(); i++) {
			pos.ask("machine;;A");
			Thread.sleep(100);
		}
		// Captured before restarting, because the restart replaces the client. The assertion comes
		// after the reconnect so the link is restored even when it fails.
		boolean closed = socket.isClosed();
		// 機台再連線，給其他測試
		PrintClient.stop();
		PosTestSupport.window().start();
		assertTrue(closed);
	}

	@Test
	void postWithTokenTellsWhetherTheServerTookIt() throws Exception {
		// Port 0 takes any free port. The handler answers 200 for /ok and 500 otherwise, always
		// with the 2-byte body "ok".
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// post() must be true for the 200 answer and false for the 500 answer.
		assertTrue(new HttpRequest().post(url + "/ok", "token", "feedback"));
		assertFalse(new HttpRequest().post(url + "/fail", "token", "feedback"));
		server.stop(0);
	}
}
