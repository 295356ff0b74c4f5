/*
 * Reads a machine socket's replies on its own thread, which the constructor starts, and passes
 * each text line to the owning MachineSocketClient in arrival order.
 */
package com.pelvivo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class MachineClientHandle extends Thread {
	private MachineSocketClient client = null;
	private BufferedReader brIn = null;

	public MachineClientHandle(MachineSocketClient client, Socket socket) throws IOException {
		this.client = client;
		brIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// 建立後即開始讀取機台回覆
		start();
	}

	@Override
	public void run() {
		try {
			String line;
			// 逐行讀取機台回覆，交給 MachineSocketClient 處理
			while ((line = brIn.readLine()) != null) {
				client.handle(line);
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	public void close() {
		try {
			brIn.close();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
}
