/*
 * Starts the program once with three configured devices (a loopback network printer under code
 * lanA1, a scale and a cash device on socat serial pairs) and then drives it two ways: as POS
 * pages over the device WebSocket port, and through the Swing device dialogs. All tests share the
 * running program and the static device doubles. Any test that stops the service calls
 * window().start() again before it ends, so the tests after it still find a working service.
 * reload() reads zpos.ini back into DeviceFactory.configs to check what the dialogs saved.
 */
package com.pelvivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvivo.PosTestSupport.LanPrinter;
import com.pelvivo.PosTestSupport.PosClient;
import com.pelvivo.PosTestSupport.SerialPair;
import com.pelvivo.device.DeviceConfigFactory;
import com.pelvivo.device.DeviceFactory;

import communication.DataSender;
import communication.Lan;

import device.CommParameter;
import device.DeviceConfig;
import device.DeviceConnectionType;
import device.DeviceType;

import java.awt.Choice;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 裝置服務依代碼使用裝置（出單機、磅秤、錢櫃），新增 / 編輯 / 刪除裝置存入 zpos.ini */
class DeviceServiceTest {
	/**
	 * Receives only the bytes sent to device code lanA1. The default printer from
	 * PrintIpA/PrintPortA is a separate LanPrinter, so the two outputs never mix.
	 */
	static LanPrinter printer;
	/**
	 * Both paths are registered as serial ports before the program starts, because the port list
	 * is read at startup.
	 */
	static SerialPair scale, drawer;

	@BeforeAll
	static void startProgram() throws Exception {
		// Exists only so that PrintPortA points at a listening socket; nothing it receives is
		// checked.
		LanPrinter main = new LanPrinter();
		printer = new LanPrinter();
		scale = new SerialPair("scale");
		drawer = new SerialPair("drawer");
		SerialPair.register(scale, drawer);
		// A device with no CommParameter but an IP and port. The connection type is set to Lan on
		// the next line.
		DeviceConfig lan = new DeviceConfig("lanA1", "出單機", DeviceType.PRINTER, null, "127.0.0.1", printer.port());
		lan.connectionType = DeviceConnectionType.Lan;
		DeviceConfig weigher = new DeviceConfig("scale1", "磅秤", DeviceType.SCALE, new CommParameter(scale.path, 9600, 8, 1, 0));
		weigher.parser = "ScalePerLineParser";
		// Typed PRINTER but flagged as cash, so the "cash" command must reach this serial pair and
		// not the network printer.
		DeviceConfig cash = new DeviceConfig("drawer", "錢櫃", DeviceType.PRINTER, new CommParameter(drawer.path, 9600, 8, 1, 0))
			.setMachine("EPSON_T70").setCash(true);
		// deviceConfigs is a single ini line holding a JSON array of the three toJson() objects.
		// Because autoStart=true is passed, start() waits until the main port accepts connections.
		PosTestSupport.start("autoStart=true", "PrintIpA=127.0.0.1", "PrintPortA=" + main.port(),
			"deviceConfigs=" + new JSONArray().put(lan.toJson()).put(weigher.toJson()).put(cash.toJson()));
	}

	@Test
	void aLanPrinterNamedByItsCodeReceivesItsBytes() throws Exception {
		// Messages take the form "code;;payload". A configured printer code is answered with
		// "Print Finish".
		assertEquals("Print Finish", page().ask("lanA1;;#text-align:centerOrder 12#br"));
		// Only needs to appear somewhere in what the printer received, because indexOf searches
		// the whole buffer.
		byte[] expected = (MC.textAlignCcenter + "Order 12" + MC.br).getBytes();
		assertTrue(PosTestSupport.indexOf(printer.waitFor(expected), expected) >= 0);
	}

	@Test
	void aLanChannelBuiltWithASenderPauseKeepsIt() throws Exception {
		DataSender sender = new DataSender();
		// The third argument is a pause of 600 ms. The test asserts that a single send lasts at
		// least that long.
		sender.setCommunication(new Lan("127.0.0.1", printer.port(), 600));
		long start = System.currentTimeMillis();
		assertTrue(sender.send("x".getBytes()));
		assertTrue(System.currentTimeMillis() - start >= 600);
	}

	@Test
	void aCodeWithoutADeviceIsAnsweredMappedFail() throws Exception {
		// lanB1 has no entry in deviceConfigs, so the program answers "Mapped Fail" and prints
		// nothing.
		assertEquals("Mapped Fail", page().ask("lanB1;;#br"));
	}

	@Test
	void aScalePushesItsWeightToTheLastPageThatNamedIt() throws Exception {
		PosClient first = page();
		assertEquals("Scale Finish", first.ask("scale1;;100"));
		first.next();	// 第一次推送時序列埠已開
		// Plays the scale: one CR LF terminated line written to the far end of the pty pair for
		// ScalePerLineParser. It must yield amt 12.34, unit "KG", and the device's configured
		// name.
		scale.out.write("ST,GS, +12.34 kg\r\n".getBytes());
		scale.out.flush();
		// weight() skips pushes whose amt is 0, so it only returns once this line has been parsed.
		JSONObject data = weight(first);
		assertEquals(12.34, data.getDouble("amt"));
		assertEquals("KG", data.getString("unit"));
		assertEquals("磅秤", data.getString("name"));
		// 另一頁指名磅秤：前一頁被關閉，重量推給新的一頁
		PosClient second = page();
		second.ask("scale1;;100");
		assertEquals(12.34, weight(second).getDouble("amt"));
		// Waits up to 50 × 100 ms = 5 s for the program to close the page that named the scale
		// earlier.
		for (int i = 0; i < 50 && !first.isClosed(); i++) {
			Thread.sleep(100);
		}
		assertTrue(first.isClosed());
	}

	@Test
	void cashOpensTheDrawerOfTheCashDevice() throws Exception {
		assertEquals("Cash Finish", page().ask("cash"));
		// The exact bytes expected on the drawer's serial pair. The next assertion checks that
		// they never reached the network printer.
		byte[] pulse = {0x1B, 0x70, 0x00, 0x25, 0x25};
		assertTrue(PosTestSupport.indexOf(drawer.waitFor(pulse), pulse) >= 0);
		assertTrue(PosTestSupport.indexOf(printer.bytes(), pulse) < 0);
	}

	@Test
	void addEditAndDeleteADeviceAreSavedInDeviceConfigs() throws Exception {
		page();	// 網頁開著時停止服務
		PrintClient.stop();
		// 新增裝置
		JButton add = button(PosTestSupport.window(), "新增裝置");
		// open() clicks on a new thread and returns the option pane of the dialog titled 新增裝置.
		JOptionPane pane = PosTestSupport.open("新增裝置", add::doClick);
		// The items fill Choices 1 to 9 in order: dev mode 否, parser, connection Comm, port, baud
		// 4800, data bits 7, stop bits 2, parity EVEN.
		fill(pane, "小磅秤", "s2", "否", "ScaleCompareByteParser", "Comm", drawer.path, "4800", "7", "2", "EVEN");
		PosTestSupport.ok(pane);
		// Builds the expected config with the same strings through DeviceConfigFactory. similar()
		// compares the JSON forms, so key order does not matter.
		DeviceConfig made = DeviceConfigFactory.create("s2", "小磅秤", "SCALE");
		DeviceConfigFactory.setMode(made, "Comm", "ScaleCompareByteParser", "否");
		DeviceConfigFactory.setCommParameter(made, drawer.path, "4800", "7", "2", "EVEN");
		assertTrue(reload().get("s2").toJson().similar(made.toJson()));
		// 編輯：視窗顯示存下的值，改代碼與名稱
		pane = PosTestSupport.open("儲存裝置", () -> editButton("s2").doClick());
		// Following fill's order, item i sits in Choice i+1. Baud is item 4, so it is Choice 5;
		// parity is item 7, so it is Choice 8.
		List<Choice> choices = PosTestSupport.find(pane, Choice.class);
		assertEquals("4800", choices.get(5).getSelectedItem());
		assertEquals("EVEN", choices.get(8).getSelectedItem());
		// Only the name and code change; every Choice keeps the value loaded from the saved
		// device.
		fill(pane, "大磅秤", "s3");
		PosTestSupport.ok(pane);
		// Renaming moves the entry: the old code s2 must be gone, not kept next to s3.
		assertFalse(reload().containsKey("s2"));
		assertEquals("大磅秤", reload().get("s3").name);
		// 刪除
		pane = PosTestSupport.open("儲存裝置", () -> editButton("s3").doClick());
		// Saved now because the next open() replaces clicker with the delete-button thread. That
		// thread is the one ok() joins, so the edit thread is joined separately below.
		Thread edit = PosTestSupport.clicker;
		PosTestSupport.ok(PosTestSupport.open("刪除裝置", button(pane, "刪除")::doClick));
		edit.join(10000);
		assertFalse(reload().containsKey("s3"));
		// 再啟動：裝置服務重新開啟
		PosTestSupport.window().start();
		assertEquals("Print Finish", page().ask("lanA1;;#br"));
	}

	@Test
	void aCodeAnotherDeviceHasIsNotTaken() throws Exception {
		PrintClient.stop();
		// The title of the default message dialog in the current look and feel, used to find the
		// warning about a duplicate code.
		String warning = UIManager.getString("OptionPane.messageDialogTitle");
		// 新增裝置用了出單機的代號
		JOptionPane pane = PosTestSupport.open("新增裝置", button(PosTestSupport.window(), "新增裝置")::doClick);
		// Saved for the same reason as in the delete step: the warning's open() overwrites
		// clicker.
		Thread add = PosTestSupport.clicker;
		fill(pane, "小磅秤", "lanA1");
		// Pressing OK on the add pane raises the warning. ok() closes the warning, and the add
		// dialog's thread is joined afterwards.
		PosTestSupport.ok(PosTestSupport.open(warning, () -> pane.setValue(JOptionPane.OK_OPTION)));
		add.join(10000);
		// 磅秤改用出單機的代號
		JOptionPane edit = PosTestSupport.open("儲存裝置", () -> editButton("scale1").doClick());
		Thread rename = PosTestSupport.clicker;
		fill(edit, "磅秤", "lanA1");
		PosTestSupport.ok(PosTestSupport.open(warning, () -> edit.setValue(JOptionPane.OK_OPTION)));
		rename.join(10000);
		// Both original devices still hold their own codes and names, so neither the add nor the
		// rename took effect.
		assertEquals("出單機", reload().get("lanA1").name);
		assertEquals("磅秤", reload().get("scale1").name);
		PosTestSupport.window().start();
		assertEquals("Print Finish", page().ask("lanA1;;#br"));
	}

	/**
	 * Retries on IllegalStateException, which PosClient throws when it cannot connect. Attempts i
	 * = 0..50 sleep 100 ms; at i = 51 the exception is rethrown.
	 */
	static PosClient page() throws Exception {
		for (int i = 0; ; i++) {
			try {
				return new PosClient(PosTestSupport.DEVICE_PORT);
			} catch (IllegalStateException e) {
				if (i > 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Reads up to 100 pushes and returns the first whose amt is non-zero. Each next() can wait up
	 * to 60 s.
	 */
	static JSONObject weight(PosClient page) throws Exception {
		for (int i = 0; i < 100; i++) {
			JSONObject data = new JSONObject(page.next()).getJSONObject("data");
			if (data.getDouble("amt") != 0) {
				return data;
			}
		}
		throw new AssertionError("沒有收到重量");
	}

	/** 填入名稱、代號，再依序選開發模式、解析模式、連線方式、Comm Port、鮑率、資料位元、停止位元、位元檢查 */
	static void fill(JOptionPane pane, String name, String code, String... items) {
		// Field 0 is the name and field 1 is the code.
		List<JTextField> fields = PosTestSupport.find(pane, JTextField.class);
		fields.get(0).setText(name);
		fields.get(1).setText(code);
		for (int i = 0; i < items.length; i++) {
			// Choice 0 is never touched. Item i goes to Choice i+1, so a short item list leaves
			// the later Choices as they are.
			PosTestSupport.find(pane, Choice.class).get(i + 1).select(items[i]);
		}
	}

	static JButton button(java.awt.Container container, String text) {
		// Throws NoSuchElementException if no button in the container carries that text.
		return PosTestSupport.find(container, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	static JButton editButton(String code) {
		// DeviceDialog maps each code to a component index and that index to the code's edit
		// button.
		return DeviceDialog.deviceEditButtons.get(DeviceDialog.deviceEditCompIndexs.get(code));
	}

	/** 像程式啟動一樣讀回 zpos.ini 的 deviceConfigs */
	static java.util.Map<String, DeviceConfig> reload() throws Exception {
		// Only lines that split into exactly two parts are copied. Lines with no '=' are skipped,
		// and so are values that contain '=' or are empty.
		for (String line : PosTestSupport.readIni().split("\n")) {
			String[] arr = line.split("=");
			if (arr.length == 2) {
				PrintClient.iniMap.put(arr[0], arr[1]);
			}
		}
		// Cleared first, so a code deleted from the ini cannot survive from an earlier load.
		DeviceFactory.configs.clear();
		PrintClient.loadDeviceConfig();
		return DeviceFactory.configs;
	}
}
