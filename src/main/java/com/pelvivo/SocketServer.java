/*
 * Runs a plain WebSocket server, plus a TLS one when a keystore is configured, that takes
 * URL-encoded commands from the POS and sends them to printer, sticker, cash drawer, receipt and
 * card-payment queues. The thread's run starts the servers. Each incoming message is decoded in
 * receive and handed to dispatch, which adds a running counter, splits the text on ";;" and picks
 * queues by the command name. Card commands block inside the message callback, polling their queue
 * every 300 ms for up to WAIT_TIMEOUT before answering on the same connection. The queue
 * references come from setDevice, which the constructor calls, and are read again on every
 * message.
 */
package com.pelvivo;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;

/**
 * POS 的 WebSocket 服務，接受 POS 發送的列印、錢櫃、刷卡等命令
 */
public class SocketServer extends Thread {
	private static final String LOG_TAG = "SocketServer";

	/** 刷卡等待回應的上限(毫秒) */
	static final long WAIT_TIMEOUT = 120000;

	/**
	 * Incremented once for each command that gets past the empty, "end" and "cash" checks. Its
	 * value becomes parts[0], so the POS's fields move one index right: "print;;x" becomes
	 * "5;;print;;x", and parts[1] is "print".
	 */
	private AtomicInteger count = new AtomicInteger();
	private Queues queuesA = null;
	private Queues queuesB = null;
	private Queues queuesC = null;
	private Queues queuesD = null;
	private Queues queuesE = null;
	private Queues queuesF = null;
	private Queues queuesG = null;
	private Queues queuesH = null;
	private Queues queuesI = null;
	private Queues queuesJ = null;
	private Queues queuesK = null;
	private Queues queuesL = null;
	private Queues queuesM = null;
	private Queues queuesN = null;
	private Queues queuesP1 = null;
	private Queues queuesP2 = null;
	private Queues queuesP3 = null;
	private Queues queuesP4 = null;
	private Queues queuesQ = null;
	private Queues queuesR = null;
	private Queues queuesEz = null;
	private Queues queuesIPass = null;
	private Queues queuesLanEIReceipt = null;
	private MachineSocketClient oMachine = null;
	private Receipt receipt = null;
	private Receipt EIreceipt = null;
	private int port = PrintClient.WebSocketPort;
	private int sslPort = PrintClient.WebSocketSSLPort;

	private AppWebSocketServer server = null;
	private AppWebSocketServer sslServer = null;

	public SocketServer(Queues queuesA, Queues queuesB, Queues queuesC, Queues queuesD, Queues queuesE, Queues queuesF,
		Queues queuesG, Queues queuesH, Queues queuesI, Queues queuesJ, Queues queuesK, Queues queuesL, Queues queuesM, Queues queuesN,
		Queues queuesP1, Queues queuesP2, Queues queuesP3, Queues queuesP4, Queues queuesQ, Queues queuesR,
		Queues queuesEz, Queues queuesIPass,
		Queues queuesLanEIReceipt,
		MachineSocketClient oMachine,
		Receipt receipt, Receipt EIreceipt,
		int port, int sslPort) {
		// The constructor and later reconfiguration share the same assignments through setDevice.
		setDevice(queuesA, queuesB, queuesC, queuesD, queuesE, queuesF, queuesG, queuesH, queuesI, queuesJ, queuesK, queuesL, queuesM, queuesN,
			queuesP1, queuesP2, queuesP3, queuesP4, queuesQ, queuesR, queuesEz, queuesIPass, queuesLanEIReceipt, oMachine, receipt, EIreceipt, port, sslPort);
	}

	/**
	 * Every reference is overwritten, including with null; a null queue means dispatch and cash
	 * skip that device. Servers that are already running keep the ports they were built with, so
	 * new port values apply only on the next createServer.
	 */
	public void setDevice(Queues queuesA, Queues queuesB, Queues queuesC, Queues queuesD, Queues queuesE, Queues queuesF,
		Queues queuesG, Queues queuesH, Queues queuesI, Queues queuesJ, Queues queuesK, Queues queuesL, Queues queuesM, Queues queuesN,
		Queues queuesP1, Queues queuesP2, Queues queuesP3, Queues queuesP4, Queues queuesQ, Queues queuesR,
		Queues queuesEz, Queues queuesIPass,
		Queues queuesLanEIReceipt,
		MachineSocketClient oMachine,
		Receipt receipt, Receipt EIreceipt,
		int port, int sslPort) {
		this.queuesA = queuesA;
		this.queuesB = queuesB;
		this.queuesC = queuesC;
		this.queuesD = queuesD;
		this.queuesE = queuesE;
		this.queuesF = queuesF;
		this.queuesG = queuesG;
		this.queuesH = queuesH;
		this.queuesI = queuesI;
		this.queuesJ = queuesJ;
		this.queuesK = queuesK;
		this.queuesL = queuesL;
		this.queuesM = queuesM;
		this.queuesN = queuesN;
		this.queuesP1 = queuesP1;
		this.queuesP2 = queuesP2;
		this.queuesP3 = queuesP3;
		this.queuesP4 = queuesP4;
		this.queuesQ = queuesQ;
		this.queuesR = queuesR;
		this.queuesEz = queuesEz;
		this.queuesIPass = queuesIPass;
		this.queuesLanEIReceipt = queuesLanEIReceipt;
		this.oMachine = oMachine;
		this.receipt = receipt;
		this.EIreceipt = EIreceipt;
		this.port = port;
		this.sslPort = sslPort;
	}

	public void startThread() {
		try {
			// A Thread can be started only once. The isAlive check avoids starting again while
			// running, and a second start on a finished thread throws IllegalThreadStateException,
			// which the catch logs.
			if (!this.isAlive()) {
				Logger.d(LOG_TAG, "startThread Thread:" + Thread.currentThread().getName());
				this.start();
			}
		} catch (Exception e) {
			Logger.error("SocketServer startThread", e);
		}
	}

	public void stopThread() {
		// Only sets the interrupt flag; the WebSocket servers are closed by stopServer, not here.
		if (!this.isInterrupted()) {
			this.interrupt();
		}
	}

	@Override
	public void run() {
		startServer();
	}

	public void startServer() {
		try {
			// The plain server starts before the keystore is read. If any TLS step throws, the
			// catch logs it and the ON icon is not set, while the plain server keeps running.
			server = createServer(port, null);
			server.start();

			// zpos.ini 設定了 keystore 才開啟 SSL 連線
			String keystore = PrintClient.iniMap.get("ssl_keystore");
			String password = PrintClient.iniMap.get("ssl_password");
			// The keystore path must be non-blank, and the password only non-null, so an empty
			// password is accepted.
			if (keystore != null && !keystore.trim().equals("") && password != null) {
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				try (FileInputStream in = new FileInputStream(keystore.trim())) {
					// The same trimmed password unlocks both the store and the key inside it.
					ks.load(in, password.trim().toCharArray());
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, password.trim().toCharArray());
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Null trust managers and a null random source make the TLS context use the JSSE
				// defaults.
				sslContext.init(kmf.getKeyManagers(), null, null);
				sslServer = createServer(sslPort, sslContext);
				sslServer.start();
			}
			PrintClient.changeIcon(PrintClient.ICON_ON);
		} catch (Exception e) {
			Logger.error("SocketServer startServer", e);
		}
	}

	private AppWebSocketServer createServer(int port, SSLContext sslContext) {
		AppWebSocketServer ws = new AppWebSocketServer(port) {
			@Override
			public void onMessage(WebSocket conn, String message) {
				// The reply goes back on the connection that sent the message; for card commands
				// this call blocks until the result arrives or the wait times out.
				conn.send(receive(message));
			}
		};
		if (sslContext != null) {
			ws.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
		}
		// Lets a restarted server bind its port again right after stopServer.
		ws.setReuseAddr(true);
		// 刷卡時 onMessage 最多等 WAIT_TIMEOUT，這段時間讀不到 POS 的 pong，斷線偵測的時間要比它長
		ws.setConnectionLostTimeout((int) (WAIT_TIMEOUT / 1000));
		return ws;
	}

	public void stopServer() {
		try {
			if (server != null) {
				server.stop();
				// Nulling the references makes repeated stopServer calls skip the stop. The icon
				// and status text are reset even when stopping threw.
				server = null;
			}
			if (sslServer != null) {
				sslServer.stop();
				sslServer = null;
			}
		} catch (Exception e) {
			Logger.error("SocketServer stopServer", e);
		}
		PrintClient.changeIcon(PrintClient.ICON_OFF);
		PrintClient.say("");
	}

	/** 解碼 POS 的訊息後分派 */
	private String receive(String message) {
		try {
			// URLDecoder turns "+" into a space. A malformed % escape throws, and the POS then
			// gets "Program error".
			return dispatch(URLDecoder.decode(message, "UTF-8"));
		} catch (Exception e) {
			Logger.error("SocketServer receive", e);
			return "Program error";
		}
	}

	/**
	 * 分派 POS 的命令，回傳回應內容
	 *
	 * @param resive 已解碼的命令
	 */
	public String dispatch(String resive) {
		Logger.d(LOG_TAG, "訊息:" + resive);
		if (resive == null || resive.equals("")) {
			return "";
		}
		// "end" and "cash" are matched before the counter, so they don't use up a number and are
		// never split.
		if (resive.equals("end")) {
			stopServer();
			return "";
		}
		if (resive.equals("cash")) {
			return cash();
		}

		resive = this.count.incrementAndGet() + ";;" + resive;
		String[] parts = resive.split(";;");
		PrintClient.say("" + count);
		// Only a message made of bare separators leaves fewer than two parts. For example, ";;"
		// becomes "7;;;;", and split drops the trailing empty strings, leaving ["7"].
		if (parts.length < 2) {
			return "";
		}

		// 圖片的 Base64 片段先暫存，收到 &printImg# 才列印
		if (parts.length >= 3 && (CommandESC.isStartBase64Img(parts[2]) || CommandESC.isBase64ImgFragment(parts[2]))) {
			CommandESC.cachedBase64Img(parts[2]);
			return "Print Finish";
		}

		// Only creditcard and easycard return here. The other cases break and still pass through
		// the print loops below, and any unknown name also ends with "Print Finish".
		switch (parts[1]) {
		case "creditcard":
			return creditcard(parts);
		case "easycard":
			return easycard(parts);
		case "ipass":
			add(queuesIPass, parts);
			break;
		case "machine":
			if (oMachine != null) {
				oMachine.addCommands(parts);
			}
			break;
		case "receipt":
			if (receipt != null) {
				receipt.print(parts);
			}
			break;
		case "EIreceipt":
			// "&init#" anywhere in the first field sends both EI targets through printEI; anything
			// else goes to printNormal on EIreceipt and into the LAN EI queue.
			if (parts.length >= 3 && parts[2].indexOf("&init#") != -1) {
				if (EIreceipt != null) {
					EIreceipt.printEI(parts);
				}
				if (queuesLanEIReceipt != null) {
					queuesLanEIReceipt.printEI(parts);
				}
			}
			else {
				if (EIreceipt != null) {
					EIreceipt.printNormal(parts);
				}
				add(queuesLanEIReceipt, parts);
			}
			break;
		case "barcoder":
			add(queuesQ, parts);
			break;
		}

		// Bare "print" is queued on all four of A–D, while "print1" to "print4" pick one. Stickers
		// need "sticker1" to "sticker4", because there is no bare "sticker" form.
		Queues[] prints = {queuesA, queuesB, queuesC, queuesD};
		Queues[] stickers = {queuesP1, queuesP2, queuesP3, queuesP4};
		for (int i = 0; i < prints.length; i++) {
			if (parts[1].equals("print") || parts[1].equals("print" + (i + 1))) {
				add(prints[i], parts);
			}
			if (parts[1].equals("sticker" + (i + 1))) {
				add(stickers[i], parts);
			}
		}
		Queues[] lanprints = {queuesE, queuesF, queuesG, queuesH, queuesI, queuesJ, queuesK, queuesL, queuesM, queuesN};
		for (int i = 0; i < lanprints.length; i++) {
			// i=0 gives "lanprintA" for queuesE, and i=9 gives "lanprintJ" for queuesN; bare
			// "lanprint" goes to all ten.
			if (parts[1].equals("lanprint") || parts[1].equals("lanprint" + (char) ('A' + i))) {
				add(lanprints[i], parts);
			}
		}
		return "Print Finish";
	}

	private void add(Queues queues, String[] parts) {
		if (queues != null) {
			queues.addQueues(parts);
		}
	}

	/** 依 連接錢櫃的裝置 的選項開錢櫃 */
	private String cash() {
		// The selected index 0 means no device, and 1–14 match the array positions A–N. Index 15
		// is the LAN EI queue, 16 is receipt and 17 is EIreceipt. If a device at 1–14 is null, the
		// later branches don't match and the warning is shown, and "Cash Finish" is returned
		// either way.
		int index = PrintClient.portCash.getSelectedIndex();
		Queues[] queues = {null, queuesA, queuesB, queuesC, queuesD,
			queuesE, queuesF, queuesG, queuesH, queuesI, queuesJ, queuesK, queuesL, queuesM, queuesN};
		if (index > 0 && index < queues.length && queues[index] != null) {
			queues[index].cash();
		}
		else if (index == 15 && queuesLanEIReceipt != null) {
			queuesLanEIReceipt.EIcash();
		}
		else if (index == 16 && receipt != null) {
			receipt.cash();
		}
		else if (index == 17 && EIreceipt != null) {
			EIreceipt.EIcash();
		}
		else {
			PrintClient.say("您尚未設定錢櫃連接的裝備或尚未啟動");
		}
		return "Cash Finish";
	}

	/** 信用卡：ECR 模式交給 EcrAPI，否則送往刷卡機並等待回應 */
	private String creditcard(String[] parts) {
		if (EcrAPI.active) {
			// For "creditcard;;sale;;SALE000150", parts is [n, creditcard, sale, SALE000150], so
			// parts[3] is the request. ISO-8859-1 maps each answer byte to exactly one char.
			return new String(EcrAPI.call(parts.length > 3 ? parts[3] : ""), StandardCharsets.ISO_8859_1);
		}
		if (queuesR == null) {
			return "";
		}
		queuesR.addQueues(parts);
		long start = System.currentTimeMillis();
		int size = 0;
		while (System.currentTimeMillis() - start < WAIT_TIMEOUT) {
			fWait(300);
			// Copying the list gives the size check and the byte loop one fixed snapshot.
			List<Byte> response = new ArrayList<Byte>(queuesR.fGetResponseArrayList());
			// 回應收齊(不再增加)才回傳
			if (response.size() > 0 && response.size() == size) {
				// Cleared so the next transaction doesn't start with this answer's bytes.
				queuesR.fClearResponseArrayList();
				byte[] bytes = new byte[response.size()];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = response.get(i);
				}
				return new String(bytes, StandardCharsets.ISO_8859_1);
			}
			size = response.size();
		}
		return "";
	}

	/** 悠遊卡：送往 queuesEz 並等待 JSON 結果 */
	private String easycard(String[] parts) {
		if (queuesEz == null) {
			return "";
		}
		queuesEz.addQueues(parts);
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < WAIT_TIMEOUT) {
			fWait(300);
			// Any non-null JSON ends the wait; it is cleared so the next easycard request waits
			// for its own result.
			if (queuesEz.fGetReturnJson() != null) {
				String result = queuesEz.fGetReturnJson().toString();
				queuesEz.fClearReturnJson();
				return result;
			}
		}
		return "";
	}

	private static void fWait(long millis) {
		try {
			// An interrupt is swallowed, and sleep clears the flag when it throws, so the polling
			// loops carry on until a result or the timeout.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
