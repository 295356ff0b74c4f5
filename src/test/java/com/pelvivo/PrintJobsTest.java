package com.pelvivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvivo.PosTestSupport.LanPrinter;
import com.pelvivo.PosTestSupport.PosClient;
import com.pelvivo.PosTestSupport.Received;
import com.pelvivo.PosTestSupport.SerialPair;

import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 序列埠、網路、電子發票、二聯發票機列印，圖片，錢櫃，測試視窗，TLS 連線 */
class PrintJobsTest {
	static final String PASSWORD = "changeit";
	static SerialPair serialA, receipt, eiSerial;
	static LanPrinter lanA, lanEI;
	static PosClient pos;
	static File keystore = new File("pos.p12").getAbsoluteFile();

	@BeforeAll
	static void startProgram() throws Exception {
		keystore.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "pos",
			"-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storepass", PASSWORD, "-keypass", PASSWORD,
			"-keystore", keystore.getPath(), "-validity", "2").inheritIO().start().waitFor();
		serialA = new SerialPair("ttyA");
		receipt = new SerialPair("ttyReceipt");
		eiSerial = new SerialPair("ttyEI");
		SerialPair.register(serialA, receipt, eiSerial);
		lanA = new LanPrinter();
		lanEI = new LanPrinter();
		PosTestSupport.start("autoStart=true", "DebugMode=true", "prowillPortA=" + serialA.path, "receiptPort=" + receipt.path,
			"EIreceiptPort=" + eiSerial.path, "EIPrinterType=EPSON_T70", "PrintIpA=127.0.0.1", "PrintPortA=" + lanA.port(),
			"PrintIpEIReceipt=127.0.0.1", "PrintPortEIReceipt=" + lanEI.port(), "cashPort=LanPort出單機 A",
			"ssl_keystore=" + keystore, "ssl_password=" + PASSWORD);
		pos = connect("ws://127.0.0.1:" + PosTestSupport.PORT, null);
	}

	/** 連線到 uri；服務在自己的執行緒裡才開，連不上就重試 */
	static PosClient connect(String uri, SSLContext ssl) throws Exception {
		for (int i = 0; ; i++) {
			PosClient client = new PosClient(uri);
			if (ssl != null) {
				client.setSocketFactory(ssl.getSocketFactory());
			}
			if (client.connectBlocking(10, TimeUnit.SECONDS) || i == 20) {
				return client;
			}
			Thread.sleep(500);
		}
	}

	/** 清掉裝置收到的，送出訊息，回應須為 answer */
	static void send(String message, String answer, Received... devices) throws Exception {
		for (Received device : devices) {
			device.clear();
		}
		assertEquals(answer, pos.ask(message));
	}

	/** 裝置須收到 expected（以 ISO-8859-1 表示的位元組） */
	static void expect(Received device, String expected) throws Exception {
		byte[] bytes = expected.getBytes(StandardCharsets.ISO_8859_1);
		byte[] got = device.waitFor(bytes);
		assertTrue(PosTestSupport.indexOf(got, bytes) >= 0, new String(got, StandardCharsets.ISO_8859_1));
		Thread.sleep(600);	// 網路出單機送完 500 毫秒後才斷線
	}

	/** 在系統匣的選單選 text */
	static void tray(String text) {
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof JFrame && ((JFrame) frame).getJMenuBar() != null) {
				for (Component item : ((JFrame) frame).getJMenuBar().getMenu(0).getMenuComponents()) {
					if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) {
						SwingUtilities.invokeLater(((JMenuItem) item)::doClick);
					}
				}
			}
		}
	}

	@Test
	void serialPrinterGetsTheEncodedText() throws Exception {
		send("print1;;#ini#text-align:centerHi#tr:2,x:8,20#htA#br", "Print Finish", serialA);
		expect(serialA, "\u001b@\u001ba\u0001Hi\u001bD\u0008\u0014\u0000\tA\n");
	}

	@Test
	void lanPrinterGetsTextAndQrCode() throws Exception {
		send("lanprint;;#text-align:centerHi#br;;&qrcodesize:6#&qrcode:ABC#", "Print Finish", lanA);
		expect(lanA, "\u001ba\u0001Hi\n");
		expect(lanA, "\u001d(k\u0003\u00001C\u0006\u001d(k\u0003\u00001E0\u001d(k\u0006\u00001P0ABC\u001d(k\u0003\u00001Q0");
	}

	/** 以 how 選的方式送出：0 字串、1 位元組清單、2 位元組陣列 */
	static boolean lanSend(LanPort lan, int how, byte[] bytes) {
		ArrayList<Byte> list = new ArrayList<Byte>();
		for (byte b : bytes) {
			list.add(b);
		}
		return how == 0 ? lan.sendMsg(new String(bytes, StandardCharsets.ISO_8859_1)) : how == 1 ? lan.sendMsg(list) : lan.sendMsg(bytes);
	}

	@Test
	void lanPrinterGetsTheNextSendAfterAFailedWrite() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			LanPort lan = new LanPort();
			lan.setIp("127.0.0.1");
			lan.setPort(server.getLocalPort());
			byte[] big = new byte[16 << 20];	// 大過迴路的緩衝，印表機重設連線時還在寫
			for (int how = 0; how < 3; how++) {
				FutureTask<String> printer = new FutureTask<String>(() -> {
					try (Socket first = server.accept()) {
						first.setSoLinger(true, 0);	// 關閉時重設連線
					}
					try (Socket next = server.accept()) {
						return new String(next.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
					}
				});
				new Thread(printer).start();
				assertFalse(lanSend(lan, how, big));
				assertTrue(lanSend(lan, how, "OK".getBytes(StandardCharsets.ISO_8859_1)));
				assertEquals("OK", printer.get(10, TimeUnit.SECONDS));
			}
		}
	}

	@Test
	void pictureFromBase64PiecesIsARasterImage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		String base64 = Base64.getEncoder().encodeToString(png.toByteArray());
		int third = base64.length() / 3;
		send("print1;;&startImg#" + base64.substring(0, third), "Print Finish", serialA);
		send("print1;;&imageFragment#" + base64.substring(third, 2 * third), "Print Finish");
		send("print1;;&printImg#" + base64.substring(2 * third), "Print Finish");
		expect(serialA, "\u001dv0\u0000\u0002\u0000\u0008\u0000");
	}

	@Test
	void eInvoiceGoesToSerialAndLanPrinterByType() throws Exception {
		send("EIreceipt;;&init#&pos_invprof#&<AB>#&barcode:11310AB123456780123#&cut#", "Print Finish", eiSerial, lanEI);
		String invoice = "\u001b@\u001b$.\u0000\u001d$\u0080\u0000AB"
			+ "\u001dH\u0000\u001dh(\u001dw\u0001\u001dkE\u001311310AB123456780123\u0000\u001dVB\u0000";
		expect(eiSerial, invoice);
		expect(lanEI, invoice);
		send("EIreceipt;;#text-align:centerOK#br", "Print Finish", eiSerial, lanEI);
		expect(eiSerial, "\u001ba\u0001OK\n");
		expect(lanEI, "\u001ba\u0001OK\n");
	}

	@Test
	void eInvoiceWithANumberSignOutsideTheTags() throws Exception {
		send("EIreceipt;;&init#&<AB>#Table #5&cut#", "Print Finish", eiSerial, lanEI);
		expect(eiSerial, "\u001b@AB\u001dVB\u0000");
		expect(lanEI, "\u001b@AB\u001dVB\u0000");
	}

	@Test
	void twoPartReceiptPrinter() throws Exception {
		send("receipt;;#ini#multiple#text-align:centerR#cut", "Print Finish", receipt);
		expect(receipt, "\u001b@\u001bc0\u0003\u001ba\u0001R\f\u001bm");
	}

	@Test
	void receiptTimeIsIn24HourForm() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// 換到現在是下午 3 點的時區
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(15 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
		try {
			String hour = new SimpleDateFormat("yyyy-MM-dd HH:").format(new Date());
			send("receipt;;#time", "Print Finish", receipt);
			expect(receipt, hour);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void cashDrawerFromPosAndTray() throws Exception {
		send("cash", "Cash Finish", lanA);
		expect(lanA, "\u001bp\u00002");
		lanA.clear();
		tray("開錢櫃");
		expect(lanA, "\u001bp\u0000%%");
	}

	@Test
	void cashDrawerOnTheLanEInvoicePrinterFromTheTray() throws Exception {
		PrintClient.portCash.select("LanPort電子發票機");
		try {
			lanEI.clear();
			tray("開錢櫃");
			expect(lanEI, "\u001bp\u0000%%");
		} finally {
			PrintClient.portCash.select("LanPort出單機 A");
		}
	}

	@Test
	void debugClientSendsLikeAPos() throws Exception {
		serialA.clear();
		tray("測試");
		SwingUtilities.invokeAndWait(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof DebugClient) {
					((DebugClient) frame).textArea.setText(URLEncoder.encode("print1;;#text-align:rightD#br", StandardCharsets.UTF_8));
					((DebugClient) frame).sendButton.doClick();
				}
			}
		});
		expect(serialA, "\u001ba\u0002D\n");
	}

	@Test
	void tlsPortAnswersWithTheKeystore() throws Exception {
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(KeyStore.getInstance(keystore, PASSWORD.toCharArray()));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		PosClient tls = connect("wss://127.0.0.1:" + PosTestSupport.SSL_PORT, context);
		assertTrue(tls.isOpen());
		assertEquals("Print Finish", tls.ask("print3;;x"));
	}
}
