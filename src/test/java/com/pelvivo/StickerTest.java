/*
 * Checks that sticker and barcoder jobs sent over the POS socket reach operating-system print
 * services at the configured page size. Two NamedPrinter services wrap the JDK's PostScript stream
 * service under the names the ini points at, so each printed page lands in a byte buffer.
 * waitForPage polls a buffer until the PostScript end marker appears, and assertPageSize reads the
 * /PageSize entry and compares it in points. Another test sends a picture that cannot be decoded
 * and watches the dated error log, and the last stops the program and checks that no Queues thread
 * stays alive.
 */
package com.pelvivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvivo.PosTestSupport.LanPrinter;
import com.pelvivo.PosTestSupport.PosClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintServiceAttributeListener;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 貼紙機、條碼機經作業系統印表機，以列印設定的紙張大小列印；失敗寫入錯誤記錄檔 */
class StickerTest {
	/** 1x1 的 PNG */
	static final String PICTURE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
	/**
	 * These buffers are never reset, so each one gathers every page its printer receives during
	 * the class; assertPageSize checks only the first /PageSize it finds.
	 */
	static final ByteArrayOutputStream sticker = new ByteArrayOutputStream();
	static final ByteArrayOutputStream barcoder = new ByteArrayOutputStream();

	@BeforeAll
	static void startProgram() throws Exception {
		// Registered before the program starts, so services already exist under the names given to
		// StickerPort1 and BarcoderPort.
		PrintServiceLookup.registerService(new NamedPrinter("TestSticker", sticker));
		PrintServiceLookup.registerService(new NamedPrinter("TestBarcoder", barcoder));
		LanPrinter printer = new LanPrinter();
		// backWidth and backHeight set the barcoder page size in millimetres, which the first test
		// expects as 60 by 40.
		PosTestSupport.start("autoStart=true", "PrintIpA=127.0.0.1", "PrintPortA=" + printer.port(),
			"StickerPort1=TestSticker", "BarcoderPort=TestBarcoder", "backWidth=60", "backHeight=40");
	}

	@Test
	void barcoderPrintsThePictureOnTheBackPageSize() throws Exception {
		// A request is the target name, two semicolons and a data URI; the reply text is Print
		// Finish.
		assertEquals("Print Finish", new PosClient(PosTestSupport.PORT).ask("barcoder;;" + PICTURE));
		String page = waitForPage(barcoder);
		assertTrue(page.contains("image"));
		assertPageSize(page, 60, 40);
	}

	@Test
	void sizesSavedBySettingPrinterAreTheStickerPageSize() throws Exception {
		JOptionPane pane = PosTestSupport.open("列印設定", () -> PosTestSupport.window().settingPrinter());
		// 前台貼紙機：寬、高、dpi；後台條碼機：寬、高、dpi
		List<JTextField> fields = PosTestSupport.find(pane, JTextField.class);
		// Only the front width and height change; the back values stay at the 60 and 40 set at
		// startup, which the next check confirms.
		fields.get(0).setText("50");
		fields.get(1).setText("25");
		PosTestSupport.ok(pane);
		String ini = PosTestSupport.readIni();
		assertTrue(ini.contains("frontWidth=50") && ini.contains("frontHeight=25") && ini.contains("backWidth=60"), ini);

		// sticker1 uses the front size, so the page must now be 50 by 25 mm, about 141.7 by 70.9
		// points.
		new PosClient(PosTestSupport.PORT).ask("sticker1;;" + PICTURE);
		assertPageSize(waitForPage(sticker), 50, 25);
	}

	@Test
	void aPictureThatCannotBeDecodedIsWrittenToTheErrorLog() throws Exception {
		new PosClient(PosTestSupport.PORT).ask("sticker1;;data:image/png;base64,@@@@");
		// The log is named error plus today's date as yyyyMMdd plus .log; the loop polls up to 100
		// times at 100 ms for the processMsg tag.
		File log = new File("error" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		for (int i = 0; i < 100 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("[WindowsDriver processMsg]")); i++) {
			Thread.sleep(100);
		}
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("[WindowsDriver processMsg]"));
	}

	@Test
	void stopEndsTheStickerAndBarcoderQueues() throws Exception {
		PrintClient.stop();
		// Reuses StartTest's poll, which waits up to 5 s for Queues threads to end, before
		// restarting the program.
		boolean running = StartTest.queuesRunning();
		PosTestSupport.window().start();
		assertFalse(running);
	}

	static String waitForPage(ByteArrayOutputStream out) throws InterruptedException {
		// Up to 200 polls at 100 ms, 20 s in all; %%EOF ends a PostScript document. The buffer is
		// returned even on timeout, and the caller's checks then fail.
		for (int i = 0; i < 200 && !out.toString().contains("%%EOF"); i++) {
			Thread.sleep(100);
		}
		return out.toString();
	}

	static void assertPageSize(String page, double width, double height) {
		Matcher m = Pattern.compile("/PageSize \\[([0-9.]+) ([0-9.]+)\\]").matcher(page);
		assertTrue(m.find(), page);
		// Millimetres to points at 72 points and 25.4 mm per inch: 60 mm gives about 170.1 and 40
		// mm about 113.4, each within 0.5.
		assertEquals(width * 72 / 25.4, Double.parseDouble(m.group(1)), 0.5);
		assertEquals(height * 72 / 25.4, Double.parseDouble(m.group(2)), 0.5);
	}

	/** 系統印表機：JDK 的 PostScript 輸出換上名稱 */
	static class NamedPrinter implements PrintService {
		final PrintService ps;
		final String name;

		NamedPrinter(String name, ByteArrayOutputStream out) {
			this.name = name;
			// The null flavor accepts a factory for any input; the first one that writes
			// PostScript is used, and with none the array index throws.
			this.ps = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(null, "application/postscript")[0].getPrintService(out);
		}

		/**
		 * Only the name belongs to this class; the other queries go to the wrapped service, except
		 * that listener calls are ignored and there is no UI factory.
		 */
		public String getName() { return name; }
		public DocPrintJob createPrintJob() { return ps.createPrintJob(); }
		public void addPrintServiceAttributeListener(PrintServiceAttributeListener l) { }
		public void removePrintServiceAttributeListener(PrintServiceAttributeListener l) { }
		public PrintServiceAttributeSet getAttributes() { return ps.getAttributes(); }
		public <T extends PrintServiceAttribute> T getAttribute(Class<T> c) { return ps.getAttribute(c); }
		public DocFlavor[] getSupportedDocFlavors() { return ps.getSupportedDocFlavors(); }
		public boolean isDocFlavorSupported(DocFlavor f) { return ps.isDocFlavorSupported(f); }
		public Class<?>[] getSupportedAttributeCategories() { return ps.getSupportedAttributeCategories(); }
		public boolean isAttributeCategorySupported(Class<? extends Attribute> c) { return ps.isAttributeCategorySupported(c); }
		public Object getDefaultAttributeValue(Class<? extends Attribute> c) { return ps.getDefaultAttributeValue(c); }
		public Object getSupportedAttributeValues(Class<? extends Attribute> c, DocFlavor f, AttributeSet a) { return ps.getSupportedAttributeValues(c, f, a); }
		public boolean isAttributeValueSupported(Attribute a, DocFlavor f, AttributeSet s) { return ps.isAttributeValueSupported(a, f, s); }
		public AttributeSet getUnsupportedAttributes(DocFlavor f, AttributeSet a) { return ps.getUnsupportedAttributes(f, a); }
		public ServiceUIFactory getServiceUIFactory() { return null; }
	}
}
