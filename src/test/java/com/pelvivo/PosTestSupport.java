/*
 * Shared harness for the tests. start() writes zpos.ini as the project ini plus fixed ports plus
 * the test's lines, launches PrintClient.main, and waits for the main port when autoStart is set.
 * open() runs a click on a new thread kept in clicker and waits for a dialog with a given title.
 * ok() confirms a pane and joins that thread, so it must follow the open() whose thread it should
 * wait for. Received, LanPrinter and SerialPair collect what devices get, and indexOf searches
 * those bytes.
 */
package com.pelvivo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 測試共用：以測試自己的 zpos.ini 啟動程式（每個測試 JVM 一次），像 POS 網頁一樣以 WebSocket 連線，
 * 迴路上的網路印表機與 socat 的序列埠對當作裝置。
 */
public class PosTestSupport {
	/**
	 * The three ports are appended to every ini that start() writes and are used by clients to
	 * connect.
	 */
	public static final int PORT = 19100;
	public static final int SSL_PORT = 19111;
	public static final int DEVICE_PORT = 11222;
	/**
	 * The thread of the last open(); each call overwrites it.
	 */
	static Thread clicker;

	/** 以專案的 zpos.ini 加上測試的設定寫入工作資料夾，再像使用者一樣啟動程式 */
	public static void start(String... lines) throws Exception {
		StringBuilder ini = new StringBuilder(new String(Files.readAllBytes(Paths.get("../../zpos.ini")), StandardCharsets.UTF_8));
		ini.append("port=" + PORT + "\nssl_port=" + SSL_PORT + "\nWebSocketServicePort=" + DEVICE_PORT + "\n");
		for (String line : lines) {
			ini.append(line).append('\n');
		}
		Files.write(Paths.get("zpos.ini"), ini.toString().getBytes(StandardCharsets.UTF_8));
		PrintClient.main(new String[0]);
		// 自動啟動時 SocketServer 在自己的執行緒開埠，等它接受連線
		for (int i = 0; i < 100 && Arrays.asList(lines).contains("autoStart=true"); i++) {
			try (Socket socket = new Socket("127.0.0.1", PORT)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Null when no PrintClient frame exists.
	 */
	public static PrintClient window() {
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof PrintClient) {
				return (PrintClient) frame;
			}
		}
		return null;
	}

	/** 像使用者一樣按下 click，等待標題為 title 的對話框 */
	public static JOptionPane open(String title, Runnable click) throws Exception {
		// The click gets its own thread because modal dialogs block the caller until they are
		// closed.
		clicker = new Thread(click);
		clicker.start();
		// Up to 200 × 100 ms = 20 s before failing.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())) {
					// 等對話框顯示的事件處理完（它會重設 JOptionPane 的值）
					Thread.sleep(300);
					// An empty task run through invokeAndWait returns only after all earlier
					// queued events have been handled.
					SwingUtilities.invokeAndWait(() -> { });
					return find(window, JOptionPane.class).get(0);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("沒有對話框 " + title);
	}

	/** 按下對話框的確定，等按鈕的動作做完 */
	public static void ok(JOptionPane pane) throws Exception {
		Thread thread = clicker;
		// Setting the value closes the pane's dialog. join waits at most 10 s and returns even if
		// the click thread is still running.
		pane.setValue(JOptionPane.OK_OPTION);
		thread.join(10000);
	}

	/**
	 * Depth-first and includes the component itself, so a parent comes before its children in the
	 * list.
	 */
	public static <T> List<T> find(Component component, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	public static String readIni() throws Exception {
		return new String(Files.readAllBytes(Paths.get("zpos.ini")), StandardCharsets.UTF_8);
	}

	/** 像 POS 網頁一樣的 WebSocket 用戶端 */
	public static class PosClient extends WebSocketClient {
		/**
		 * Filled by the WebSocket thread and drained by the test thread.
		 */
		public final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

		public PosClient(String uri) throws Exception {
			super(new URI(uri));
		}

		public PosClient(int port) throws Exception {
			this("ws://127.0.0.1:" + port);
			// IllegalStateException is the case that DeviceServiceTest.page() retries on.
			if (!connectBlocking(10, TimeUnit.SECONDS)) {
				throw new IllegalStateException("無法連線 " + port);
			}
		}

		/** 送出 URL 編碼的訊息，等待回應 */
		public String ask(String message) throws Exception {
			// Encoded as UTF-8 form data; for example ";;" is sent as "%3B%3B".
			send(URLEncoder.encode(message, "UTF-8"));
			return next();
		}

		public String next() throws InterruptedException {
			// Returns null if nothing arrives within 60 s.
			return messages.poll(60, TimeUnit.SECONDS);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onMessage(String message) {
			messages.add(message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
		}
	}

	/** 收下裝置收到的所有位元組 */
	public static class Received {
		/**
		 * Every access synchronizes on this buffer: reader threads append and test threads copy or
		 * reset.
		 */
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		/**
		 * May be called once per connection; every reader appends to the same buffer.
		 */
		protected void collect(InputStream in) {
			Thread reader = new Thread(() -> {
				try {
					int b;
					while ((b = in.read()) != -1) {
						synchronized (bytes) {
							bytes.write(b);
						}
					}
				} catch (Exception e) {
				}
			});
			// Daemon, so a reader blocked in read() does not keep the JVM alive.
			reader.setDaemon(true);
			reader.start();
		}

		public byte[] bytes() {
			synchronized (bytes) {
				return bytes.toByteArray();
			}
		}

		public void clear() {
			synchronized (bytes) {
				bytes.reset();
			}
		}

		/** 等到收到 expected（最多 20 秒），回傳目前收到的全部 */
		public byte[] waitFor(byte[] expected) throws InterruptedException {
			// Returns everything received even when expected never arrived; callers assert on
			// indexOf themselves.
			long end = System.currentTimeMillis() + 20000;
			while (indexOf(bytes(), expected) < 0 && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			return bytes();
		}
	}

	/** 迴路上的網路印表機 */
	public static class LanPrinter extends Received {
		public final ServerSocket server;

		public LanPrinter() throws Exception {
			// Any free loopback port; port() reports it.
			server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread acceptor = new Thread(() -> {
				try {
					// Accepts connections until accept() throws, each with its own reader.
					while (true) {
						Socket socket = server.accept();
						collect(socket.getInputStream());
					}
				} catch (Exception e) {
				}
			});
			acceptor.setDaemon(true);
			acceptor.start();
		}

		public int port() {
			return server.getLocalPort();
		}
	}

	/** socat 的序列埠對：程式開 path，測試在另一端讀寫 */
	public static class SerialPair extends Received {
		public final String path;
		public final OutputStream out;

		public SerialPair(String name) throws Exception {
			path = new File(name).getAbsolutePath();
			// The end the test reads and writes; the program opens path.
			String device = path + "-device";
			// Stale links are removed so that the existence wait below only sees the new ones.
			new File(path).delete();
			new File(device).delete();
			// socat links two raw ptys with echo off and exposes them through the symlinks at path
			// and device.
			Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, "pty,raw,echo=0,link=" + device).start();
			// Kills socat when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
			// Waits up to 100 × 50 ms = 5 s for both links to appear.
			for (int i = 0; i < 100 && !(new File(path).exists() && new File(device).exists()); i++) {
				Thread.sleep(50);
			}
			collect(new FileInputStream(device));
			out = new FileOutputStream(device);
		}

		/** 把序列埠加入 javax.comm 的串口清單（要在程式啟動前） */
		public static void register(SerialPair... pairs) {
			StringBuilder ports = new StringBuilder();
			for (SerialPair pair : pairs) {
				ports.append(ports.length() == 0 ? "" : ",").append(pair.path);
			}
			// Replaces the property rather than adding to it, so one call must list every pair,
			// separated by commas.
			System.setProperty("javax.comm.ports", ports.toString());
		}
	}

	public static int indexOf(byte[] data, byte[] pattern) {
		// Naive search. An empty pattern matches at 0, and a pattern longer than the data gives
		// -1.
		for (int i = 0; i + pattern.length <= data.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}
}
