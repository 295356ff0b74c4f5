/*
 * Prints a base64 image on a printer installed on the system through the Java print API.
 * WindowsDriverInit must run first: it finds the print service by exact name and chooses whether
 * settings come from the "front" or "back" keys. processMsg then decodes the image, applies paper
 * size, orientation and DPI from those settings, and prints a single page.
 */
package com.pelvivo;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterResolution;

/**
 * Windows 驅動印表機(前台貼紙機、後台條碼機)
 * 
 */
public class WindowsDriver {

	private static final String LOG_TAG = "WindowsDriver";
	private PrintService printService = null;
	// 0:前台貼紙機 1:後台條碼機
	private int type = 0;

	// 系統是否有此印表機
	public boolean fCheckExists(String printerName) {
		return fGetPrintService(printerName) != null;
	}

	public void WindowsDriverInit(String printerName, int type) {
		this.printService = fGetPrintService(printerName);
		this.type = type;
	}

	// 列印 data URL 圖片(data:image/png;base64,...)
	public void processMsg(String msg) {
		// The image is the text after the first "base64," marker; a message without the marker
		// prints nothing.
		String[] images = msg.split("base64,");
		if (images.length < 2) {
			return;
		}
		try {
			BufferedImage image = CommandESC.base64ToBitmap(images[1]);
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintService(this.printService);
			PageFormat format = job.defaultPage();
			// 列印設定的紙張大小(mm),0 為印表機預設紙張
			int width = fGetSetting("Width");
			int height = fGetSetting("Height");
			if (width > 0 && height > 0) {
				Paper paper = new Paper();
				// Millimetres are converted to points at 72 per inch over 25.4 mm, so 58×40 mm
				// gives about 164.4×113.4 points. The printable area covers the whole sheet with
				// no margin.
				paper.setSize(width * 72 / 25.4, height * 72 / 25.4);
				paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
				format.setPaper(paper);
			}
			// 0:直印 1:橫印
			if (fGetSetting("Direct") == 1) {
				format.setOrientation(PageFormat.LANDSCAPE);
			}
			// 圖片等比例縮放至可列印範圍
			job.setPrintable((g, pf, page) -> {
				if (page > 0) {
					return Printable.NO_SUCH_PAGE;
				}
				// The smaller ratio keeps the whole image on the page. A 400×200 image on 164×113
				// points gives ratios 0.41 and 0.565, so the scale is 0.41.
				double scale = Math.min(pf.getImageableWidth() / image.getWidth(), pf.getImageableHeight() / image.getHeight());
				Graphics2D g2 = (Graphics2D) g;
				g2.translate(pf.getImageableX(), pf.getImageableY());
				g2.scale(scale, scale);
				g2.drawImage(image, 0, 0, null);
				return Printable.PAGE_EXISTS;
			}, format);
			HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
			int dpi = fGetSetting("DPI");
			// A resolution is requested only when it is set and the service supports the category.
			if (dpi > 0 && this.printService.isAttributeCategorySupported(PrinterResolution.class)) {
				attributes.add(new PrinterResolution(dpi, dpi, PrinterResolution.DPI));
			}
			job.print(attributes);
		} catch (Exception e) {
			Logger.error(LOG_TAG + " processMsg", e);
		}
	}

	private PrintService fGetPrintService(String printerName) {
		for (PrintService printer : PrintServiceLookup.lookupPrintServices(null, null)) {
			if (printer.getName().equals(printerName)) {
				return printer;
			}
		}
		return null;
	}

	// 讀取列印設定(front 前台、back 後台),未設定為 0
	private int fGetSetting(String key) {
		// Builds keys such as "frontWidth" or "backDPI". A non-numeric value throws
		// NumberFormatException, which processMsg's catch logs, and nothing is printed.
		String value = PrintClient.iniMap.get((this.type == 0 ? "front" : "back") + key);
		if (value == null || value.trim().length() == 0) {
			return 0;
		}
		return Integer.parseInt(value.trim());
	}
}
