/*
 * Turns a marked-up receipt string into ESC/POS bytes, and prints base64 images through the
 * escpos-coffee library. encode scans the text for &...# tags and hands each tag to replaceCode,
 * which appends the matching byte sequences to a list. For known printer types, encode first
 * rewrites the &pos_*# layout placeholders into absolute &posx/&posy tags with printer-specific
 * offsets. Instance fields carry the QR size and the invoice and page/standard mode flags from
 * encode into replaceCode, so encode resets them before parsing. The static side buffers base64
 * image chunks across calls, then decodes the image, thresholds it, writes it, feeds paper and
 * cuts.
 */
package com.pelvivo;

import com.pelvivo.esc.QRCode;
import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.image.Bitonal;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;
import com.pelvivo.utilities.Decimal;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Per-encode state lives in the instance fields. The image helpers are static and share one chunk
 * buffer across all instances.
 */
public class CommandESC {
	/**
	 * for QR Code use, the QR code size
	 */
	int qrcodeSize = 3;
	/**
	 * Set by encode(String, String) when the text carries both a &qrcode1 and a &qrcode2 tag.
	 * replaceCode reads it only when printing the logo on PROWILL_PD_X326.
	 */
	boolean isInvoiceCommand = false;
	/**
	 * Page and standard mode are tracked only for PROWILL_PD_X326. replaceCode flips them as it
	 * meets &pagemode# or &standardmode#, so at most one of the two is true.
	 */
	boolean isPageMode = false;
	boolean isStandardMode = false;
	/**
	 * Set when the text contains both literal marker phrases checked in encode(String, String). On
	 * PROWILL_PD_X326 in standard mode it makes logo printing emit two LF/CR pairs first.
	 */
	boolean isInvoiceAndTransactionDetailCommand = false;
	
	/**
	 * Restores the default QR size of 3, so a &qrcodesize tag from an earlier encode call does not
	 * carry over.
	 */
	private void initQRCodeSize() {
		qrcodeSize = 3;
	}
	
	private void initInvoiceCommandFlag() {
		isInvoiceCommand = false;
	}
	
	private void initModeFlag() {
		isPageMode = false;
		isStandardMode = false;
	}
	
	private void initInvoiceAndTransactionDetailCommandFlag() {
		isInvoiceAndTransactionDetailCommand = false;
	}

	public int perDotWidth = 125;
	
	/**
	 * Deal with character size codes
	 * 
	 * @param str
	 * @return replace
	 */
	public String charSizeEncode(String str) {
		// Replaces each &charsize:N# with the CHARSIZE prefix followed by the single character
		// whose code point is N. The matcher scans the original string while str is rewritten, so
		// each match replaces the first remaining copy of its tag. A failed replacement is logged
		// to stderr and that tag stays in place.
		final Pattern pattern = Pattern.compile("&charsize:([0-9]+)#");
		final Matcher matcher = pattern.matcher(str);

		while (matcher.find()) {
			// Pattern
			String key = matcher.group().substring(0, matcher.group().length());
			// character size
			String size = matcher.group(1);
			String val = new String(EIMC.CHARSIZE) + String.format("%c", Integer.parseInt(size.trim()));
			try {
				str = str.replaceFirst(key, val);
			} catch (Exception err) {
				System.err.println(err.getMessage());

			}
		}
		return str;
	}

	/**
	 * Remove the mark image tag
	 * 
	 * @param str
	 * @return
	 */
	public String loadMarkImage(String str) {
		str = str.replace("&markimage#", "");
		return str;
	}

	/**
	 * Horizontal axis (X axis) coordinate setting
	 * 
	 * @param str
	 * @return
	 */
	public String setPosX(String str) {
		// Rewrites each &posx:N# into two characters: the low part, then the high part, of N split
		// at 256. For example, 300 gives code point 44 followed by code point 1.
		final Pattern pattern = Pattern.compile("&posx:([0-9]+)#");
		final Matcher matcher = pattern.matcher(str);
		String posx;
		int posXPerDot;
		while (matcher.find()) {
			// Pattern
			String key = matcher.group().substring(0, matcher.group().length());
			// the Units of length
			posx = matcher.group(1);
			posXPerDot = Integer.parseInt(posx.trim());

			int posXNH = posXPerDot / 256;

			int posXNL = posXPerDot % 256;

			String val = "";
			// 36 and 92 are the code points of '$' and '\', which replaceFirst treats specially in
			// replacement text. They get a backslash prefix so they come out literally.
			if (posXNL == 36 || posXNL == 92) {
				val += String.format("\\%c", posXNL);
			} else {
				val += String.format("%c", posXNL);
			}
			
			if (posXNH == 36 || posXNH == 92) {
				val += String.format("\\%c", posXNH);
			} else {
				val += String.format("%c", posXNH);
			}			
			try {
				str = str.replaceFirst(key, val);
			} catch (Exception err) {
				System.err.println(err.getMessage());
			}
		}
		return str;
	}

	/**
	 * Vertical axis (Y axis) coordinate setting
	 * 
	 * @param str
	 * @return
	 */
	public String setPosY(String str) {
		// Uses the same encoding as setPosX, applied to the Y coordinate: low part then high part
		// of N, with '$' and '\' escaped for replaceFirst.
		final Pattern pattern = Pattern.compile("&posy:([0-9]+)#");
		final Matcher matcher = pattern.matcher(str);
		String posy;
		int posYPerDot;
		while (matcher.find()) {
			// Pattern
			String key = matcher.group().substring(0, matcher.group().length());
			// the Units of length
			posy = matcher.group(1);
			posYPerDot = Integer.parseInt(posy.trim());

			int posYNH = posYPerDot / 256;

			int posYNL = posYPerDot % 256;

			String val = "";

			if (posYNL == 36 || posYNL == 92) {
				val += String.format("\\%c", posYNL);
			} else {
				val += String.format("%c", posYNL);
			}
			
			if (posYNH == 36 || posYNH == 92) {
				val += String.format("\\%c", posYNH);
			} else {
				val += String.format("%c", posYNH);
			}
			try {
				str = str.replaceFirst(key, val);
			} catch (Exception err) {
				System.err.println(err.getMessage());
			}
		}
		return str;
	}

	/**
	 * Barcode settings
	 * 
	 * @param str
	 * @return
	 */
	public String setBarCode(String str) {
		// Wraps each alphanumeric payload between BARCODE and BARCODEEND as text. replaceCode, by
		// contrast, emits raw bytes and varies the prefix by printer type.
		final Pattern pattern = Pattern.compile("&barcode:([0-9A-Za-z]+)#");
		final Matcher matcher = pattern.matcher(str);
		String barCodeStr;
		while (matcher.find()) {
			// Pattern
			String key = matcher.group().substring(0, matcher.group().length());
			// Bar code data
			barCodeStr = matcher.group(1);
			// Barcode print
			String val = new String(EIMC.BARCODE) + barCodeStr + new String(EIMC.BARCODEEND);

			try {
				str = str.replaceFirst(key, val);
			} catch (Exception err) {
				System.err.println(err.getMessage());
			}
		}
		return str;
	}

	/**
	 * QR code 1 settings
	 * 
	 * @param str
	 * @return
	 */
	public String setQrCode1(String str) {
		// Returns the input unchanged; QR tags become bytes only inside replaceCode.
		return str;
	}

	/**
	 * QR code 2 settings
	 * 
	 * @param str
	 * @return
	 */
	public String setQrCode2(String str) {
		// Returns the input unchanged, like setQrCode1.
		return str;
	}


	/**
	 * Appends every byte of the array in order, boxing each one into the list.
	 */
	private void pushList(ArrayList<Byte> binaryList, byte[] vaule)
	{
		int max = vaule.length;
		for (int i = 0; i < max; i++) {
			binaryList.add(vaule[i]);
		}		
	}
	/**
	 * match the pattern
	 * 
	 * @param binaryList
	 * @param str
	 */
	public void replaceCode(ArrayList<Byte> binaryList, String str, String sPrinterType) {
		// Appends to binaryList the bytes for every tag found in str. encode passes one tag at a
		// time, so normally a single block below fires. When str holds several tags, the output
		// follows the order of these blocks, not the order in the text. The printer type picks the
		// invoice-size and logo sequences and, for PROWILL_PD_X326, the barcode framing.
		boolean isPROWILL_PD_X326 = sPrinterType.equals("PROWILL_PD_X326");

		Pattern pattern_init = Pattern.compile("&init#");
		Pattern pattern_pageMode = Pattern.compile("&pagemode#");
		Pattern pattern_standardMode = Pattern.compile("&standardmode#");
		Pattern pattern_setUnits = Pattern.compile("&setunits#");
		Pattern pattern_invoiceSize = Pattern.compile("&invoicesize#");
		Pattern pattern_titleSize = Pattern.compile("&titlesize#");
		Pattern pattern_emph = Pattern.compile("&bold#");
		Pattern pattern_normal = Pattern.compile("&normal#");
		Pattern pattern_smooth = Pattern.compile("&smooth#");
		Pattern pattern_printPageMode = Pattern.compile("&pmprint#");
		Pattern pattern_cutPaper = Pattern.compile("&cut#");
		Pattern pattern_pulseCashDrawer = Pattern.compile("&cash#");
		Pattern pattern_ASB = Pattern.compile("&asb#");
		Pattern pattern_loadDefaultLogo = Pattern.compile("&loadlogo#");
		Pattern pattern_printLogo = Pattern.compile("&printlogo#");
		Pattern pattern_absoluteXPos = Pattern.compile("&posx:([0-9]+)#");
		Pattern pattern_absoluteYPos = Pattern.compile("&posy:([0-9]+)#");
		Pattern pattern_charSize = Pattern.compile("&charsize:([0-9]+)#");
		Pattern pattern_barCode = Pattern.compile("&barcode:([0-9A-Za-z]+)#");
		Pattern pattern_qrCode1 = Pattern.compile("&qrcode1:(.)*#");
		Pattern pattern_qrCode2 = Pattern.compile("&qrcode2:(.)*#");
		Pattern pattern_string = Pattern.compile("&<(.)*>#");
		Pattern pattern_alignCenter = Pattern.compile("&aligncenter#");
		Pattern pattern_alignleft = Pattern.compile("&alignleft#");
		Pattern pattern_nextLine = Pattern.compile("&nextline#");
		Pattern pattern_pageHeight = Pattern.compile("&pageheight:([0-9]+)#");

		Matcher matcher = null;

		// The mode flags are updated before any bytes are written. A later &printlogo# therefore
		// sees the mode from the most recent &pagemode# or &standardmode# tag. If one string held
		// both tags, the standard-mode check runs last and wins.
		if (isPROWILL_PD_X326) {
			matcher = pattern_pageMode.matcher(str);
			if (matcher.find()) {
				isPageMode = true;
				isStandardMode = false;
			}

			matcher = pattern_standardMode.matcher(str);
			if (matcher.find()) {
				isPageMode = false;
				isStandardMode = true;
			}
		}			

		matcher = pattern_init.matcher(str);
		while (matcher.find()) {
			for (int i = 0; i < EIMC.Init.length; i++) {
				binaryList.add(EIMC.Init[i]);
			}					
		}

		// &pagemode# emits PAGEMODE for every printer type; only the flag update above is limited
		// to PROWILL_PD_X326.
		matcher = pattern_pageMode.matcher(str);
		while (matcher.find()) {
			for (int i = 0; i < EIMC.PAGEMODE.length; i++) {
				binaryList.add(EIMC.PAGEMODE[i]);
			}					
		}

		matcher = pattern_setUnits.matcher(str);
		while (matcher.find()) {
			for (int i = 0; i < EIMC.SETUNITS.length; i++) {
				binaryList.add(EIMC.SETUNITS[i]);
			}					
		}

		// Writes CUSTOM_PAGE_HEIGHT_PREFIX, then the height as converted by Decimal. If that array
		// is shorter than two bytes, a zero byte is padded after it, so at least two bytes always
		// follow the prefix.
		matcher = pattern_pageHeight.matcher(str);
		while (matcher.find()) {
			for (int i = 0; i < EIMC.CUSTOM_PAGE_HEIGHT_PREFIX.length; i++) {
				binaryList.add(EIMC.CUSTOM_PAGE_HEIGHT_PREFIX[i]);
			}

			int pageHeight = Integer.parseInt(matcher.group(1).trim());
			byte[] height = Decimal.resort(Decimal.toBytes(pageHeight));

			for (int i = 0; i < height.length; i++) {
				binaryList.add(height[i]);	
			}

			if (height.length < 2) {
				binaryList.add((byte)0x00);
			}
		}

		// Unknown types, including the empty string passed by encode(String), fall to default and
		// emit nothing for &invoicesize# or &printlogo#. PROWILL_8252X and PARTNER_RP_700 reuse
		// the HPRT_805 invoice-size sequence, each with its own logo sequence.
		switch (sPrinterType) 
		{
			case "HPRT_805":

			    matcher = pattern_invoiceSize.matcher(str);
				while (matcher.find()) {
					for (int i = 0; i < EIMC.INVOICESIZE_HPRT_805.length; i++) {
						binaryList.add(EIMC.INVOICESIZE_HPRT_805[i]);
					}					
				}

				matcher = pattern_printLogo.matcher(str);
				while (matcher.find()) {
					for (int i = 0; i < EIMC.printLogo_hprt.length; i++) {
						binaryList.add(EIMC.printLogo_hprt[i]);
					}					
				}

				break;					
			case "HPRT_809":

			    matcher = pattern_invoiceSize.matcher(str);
				while (matcher.find()) {
					for (int i = 0; i < EIMC.INVOICESIZE_HPRT_809.length; i++) {
						binaryList.add(EIMC.INVOICESIZE_HPRT_809[i]);
					}					
				}

				matcher = pattern_printLogo.matcher(str);
				while (matcher.find()) {
					for (int i = 0; i < EIMC.printLogo_hprt.length; i++) {
						binaryList.add(EIMC.printLogo_hprt[i]);
					}					
				}

				break;					
			case "EPSON_T70":

			    matcher = pattern_invoiceSize.matcher(str);
				while (matcher.find()) {
					for (int i = 0; i < EIMC.INVOICESIZE_EPSON.length; i++) {
						binaryList.add(EIMC.INVOICESIZE_EPSON[i]);
					}					
				}

				matcher = pattern_printLogo.matcher(str);
				while (matcher.find()) {
					for (int i = 0; i < EIMC.printLogo_epson.length; i++) {
						binaryList.add(EIMC.printLogo_epson[i]);
					}					
				}
				break;
			case "EPSON_T88VI":

			    matcher = pattern_invoiceSize.matcher(str);
				while (matcher.find()) {
					for (int i = 0; i < EIMC.INVOICESIZE_EPSON_T88VI.length; i++) {
						binaryList.add(EIMC.INVOICESIZE_EPSON_T88VI[i]);
					}					
				}

				matcher = pattern_printLogo.matcher(str);
				while (matcher.find()) {
					for (int i = 0; i < EIMC.printLogo_EPSON_T88VI.length; i++) {
						binaryList.add(EIMC.printLogo_EPSON_T88VI[i]);
					}					
				}

				break;
			case "PROWILL_8252X":

			    matcher = pattern_invoiceSize.matcher(str);
				while (matcher.find()) {
					for (int i = 0; i < EIMC.INVOICESIZE_HPRT_805.length; i++) {
						binaryList.add(EIMC.INVOICESIZE_HPRT_805[i]);
					}					
				}

				matcher = pattern_printLogo.matcher(str);
				while (matcher.find()) {
					for (int i = 0; i < EIMC.printLogo_PROWILL_8252X.length; i++) {
						binaryList.add(EIMC.printLogo_PROWILL_8252X[i]);
					}					
				}

				break;
			case "PARTNER_RP_700":

			    matcher = pattern_invoiceSize.matcher(str);
				while (matcher.find()) {
					for (int i = 0; i < EIMC.INVOICESIZE_HPRT_805.length; i++) {
						binaryList.add(EIMC.INVOICESIZE_HPRT_805[i]);
					}					
				}

				matcher = pattern_printLogo.matcher(str);
				while (matcher.find()) {
					for (int i = 0; i < EIMC.printLogo_PARTNER_RP_700.length; i++) {
						binaryList.add(EIMC.printLogo_PARTNER_RP_700[i]);
					}					
				}

				break;
			case "PROWILL_PD_X326":

			    matcher = pattern_invoiceSize.matcher(str);
				while (matcher.find()) {
					for (int i = 0; i < EIMC.INVOICESIZE_PROWILL_PD_X326.length; i++) {
						binaryList.add(EIMC.INVOICESIZE_PROWILL_PD_X326[i]);
					}					
				}

				matcher = pattern_printLogo.matcher(str);
				// On PROWILL_PD_X326 the logo is wrapped. On an invoice in page mode, FF is sent
				// before it and PAGEMODE plus SETUNITS after it. On an invoice with transaction
				// detail in standard mode, two LF/CR pairs come first.
				while (matcher.find()) {
					if (isInvoiceCommand && isPageMode) {
						pushList(binaryList, EIMC.FF);
					}

					if (isInvoiceAndTransactionDetailCommand && isStandardMode) {
						for (int iCount = 0; iCount < 2; iCount++) {
							for (int i = 0; i < EIMC.LF.length; i++) {
								binaryList.add(EIMC.LF[i]);
							}					
							for (int i = 0; i < EIMC.CR.length; i++) {
								binaryList.add(EIMC.CR[i]);
							}
						}
					}

					for (int i = 0; i < EIMC.printLogo_PROWILL_PD_X326.length; i++) {
						binaryList.add(EIMC.printLogo_PROWILL_PD_X326[i]);
					}	

					if (isInvoiceCommand && isPageMode) {
						pushList(binaryList, EIMC.PAGEMODE);
						pushList(binaryList, EIMC.SETUNITS);
					}				
				}

				break;
			default:
				break;
		}

		matcher = pattern_titleSize.matcher(str);
		while (matcher.find()) {
			for (int i = 0; i < EIMC.TITLESIZE.length; i++) {
				binaryList.add(EIMC.TITLESIZE[i]);
			}					
		}

		matcher = pattern_emph.matcher(str);
		while (matcher.find()) {
			for (int i = 0; i < EIMC.EMPHSIZE.length; i++) {
				binaryList.add(EIMC.EMPHSIZE[i]);
			}					
		}

		matcher = pattern_normal.matcher(str);
		while (matcher.find()) {
			for (int i = 0; i < EIMC.NORMALSIZE.length; i++) {
				binaryList.add(EIMC.NORMALSIZE[i]);
			}					
		}		

		// &nextline# emits LF followed by CR.
		matcher = pattern_nextLine.matcher(str);
		while (matcher.find()) {
			for (int i = 0; i < EIMC.LF.length; i++) {
				binaryList.add(EIMC.LF[i]);
			}					
				
			for (int i = 0; i < EIMC.CR.length; i++) {
				binaryList.add(EIMC.CR[i]);
			}						
		}

		matcher = pattern_alignCenter.matcher(str);
		while (matcher.find()) {
			for (int i = 0; i < EIMC.ALIGNCENTER.length; i++) {
				binaryList.add(EIMC.ALIGNCENTER[i]);
			}					
		}			

		matcher = pattern_alignleft.matcher(str);
		while (matcher.find()) {
			for (int i = 0; i < EIMC.ALIGNLEFT.length; i++) {
				binaryList.add(EIMC.ALIGNLEFT[i]);
			}						
		}

		matcher = pattern_smooth.matcher(str);
		while (matcher.find()) {
			for (int i = 0; i < EIMC.SMOOTH.length; i++) {
				binaryList.add(EIMC.SMOOTH[i]);
			}						
		}

		matcher = pattern_printPageMode.matcher(str);
		while (matcher.find()) {
			for (int i = 0; i < EIMC.PAGEMODEPRINT.length; i++) {
				binaryList.add(EIMC.PAGEMODEPRINT[i]);
			}						
		}

		matcher = pattern_cutPaper.matcher(str);
		while (matcher.find()) {
			for (int i = 0; i < EIMC.CUTPAPER.length; i++) {
				binaryList.add(EIMC.CUTPAPER[i]);
			}						
		}

		matcher = pattern_pulseCashDrawer.matcher(str);
		while (matcher.find()) {
			for (int i = 0; i < EIMC.CASHDRAW.length; i++) {
				binaryList.add(EIMC.CASHDRAW[i]);
			}						
		}

		matcher = pattern_ASB.matcher(str);
		while (matcher.find()) {
			for (int i = 0; i < EIMC.ASB.length; i++) {
				binaryList.add(EIMC.ASB[i]);
			}						
		}		

		// &posx:N# writes POSX, then N as two bytes, low first: N = 300 gives 0x2C then 0x01. The
		// cast keeps only 8 bits, so for N of 65536 or more the high byte loses its top bits.
		matcher = pattern_absoluteXPos.matcher(str);
		while (matcher.find()) {
			// the Units of length
			String posx = matcher.group(1);
			int posXPerDot = Integer.parseInt(posx.trim());

			int posXNH = posXPerDot / 256;

			int posXNL = posXPerDot % 256;

			for (int i = 0; i < EIMC.POSX.length; i++) {
				binaryList.add(EIMC.POSX[i]);
			}				

			binaryList.add((byte)posXNL);	
			binaryList.add((byte)posXNH);				
		}	

		// &posy:N# uses the same two-byte form, low byte first, behind POSY.
		matcher = pattern_absoluteYPos.matcher(str);
		while (matcher.find()) {
			// the Units of length
			String posy = matcher.group(1);
			int posYPerDot = Integer.parseInt(posy.trim());

			int posYNH = posYPerDot / 256;
			int posYNL = posYPerDot % 256;

			for (int i = 0; i < EIMC.POSY.length; i++) {
				binaryList.add(EIMC.POSY[i]);
			}							

			binaryList.add((byte)posYNL);	
			binaryList.add((byte)posYNH);				
		}	


		// &charsize:([0-9]+)#
		matcher = pattern_charSize.matcher(str);
		while (matcher.find()) {
			// character size
			String size = matcher.group(1);

			for (int i = 0; i < EIMC.CHARSIZE.length; i++) {
				binaryList.add(EIMC.CHARSIZE[i]);
			}	

			// The digits are read as decimal but emitted as the byte with the same hexadecimal
			// spelling, so &charsize:21# sends 0x21 rather than 21. Only 0–2, 10–12 and 20–22 are
			// mapped; any other value sends 0x00.
			switch (Integer.parseInt(size.trim())) {
				case 0:
					binaryList.add((byte)0x00);
				break;
				case 1: 
					binaryList.add((byte)0x01);
				break;
				case 2: 
					binaryList.add((byte)0x02);
				break;
				case 10:
					binaryList.add((byte)0x10);
				break;
				case 11:
					binaryList.add((byte)0x11);
				break;
				case 12:
					binaryList.add((byte)0x12);
				break;
				case 20:
					binaryList.add((byte)0x20);
				break;
				case 21:
					binaryList.add((byte)0x21);
				break;
				case 22:
					binaryList.add((byte)0x22);
				break;
				default:
					binaryList.add((byte)0x00);
				break;
			}

		}

		matcher = pattern_barCode.matcher(str);
		while (matcher.find()) {
			// Bar code data
			String barCodeStr = matcher.group(1);
			// PROWILL_PD_X326 uses its own barcode prefix and sends no BARCODEEND. Every other
			// type, the empty type included, uses BARCODE … BARCODEEND. The regex limits the
			// payload to ASCII letters and digits, so the char-to-byte cast loses nothing.
			byte[] barcode = !isPROWILL_PD_X326 ? EIMC.BARCODE : EIMC.PROWILL_PD_X326_BARCODE;
			int max = barcode.length;
			for (int i = 0; i < max; i++) {
				binaryList.add(barcode[i]);
			}	

			char[] cr = barCodeStr.toCharArray();

			for (int i = 0; i < cr.length; i++) {
				binaryList.add((byte)cr[i]);
			}

			if (!isPROWILL_PD_X326) {
				for (int i = 0; i < EIMC.BARCODEEND.length; i++) {
					binaryList.add(EIMC.BARCODEEND[i]);
				}
			}
		}

		// The &qrcode1: prefix is 9 characters, so substring(9, length - 1) leaves the payload
		// between it and the final '#'. The payload goes out as UTF-8 behind QRCODE, a two-byte
		// length (low, high) of payload bytes plus 3, and QRFN, then QRCODEEND. A 3-byte payload
		// gives a length of 6 and 0.
		matcher = pattern_qrCode1.matcher(str);
		while (matcher.find()) {
			try {
				String pstr = matcher.group(0); //按正则表达式编译好的模式，输入字符串得匹配器，使用group方法取出输入字符串中符合正则表达式部分
				pstr = pstr.substring(9, matcher.group().length() - 1);
				
				for (int i = 0; i < EIMC.QRCODE.length; i++) {
					binaryList.add(EIMC.QRCODE[i]);
				} //输出设置打印QRCODE命令，仍然是逐个字节打印

				byte[] binary= pstr.getBytes("UTF-8"); 
				
				int qrXNH = (binary.length + 3) / 256 ;
				int qrXNL = (binary.length + 3) % 256;	

				binaryList.add((byte)qrXNL);
				binaryList.add((byte)qrXNH);
				
				for (int i = 0; i < EIMC.QRFN.length; i++) {
					binaryList.add(EIMC.QRFN[i]);
				}
				
				int j,l;
				for(j = 0, l = binary.length; j < l; j++) {
					binaryList.add(binary[j]);
				}
				
				for (int i = 0; i < EIMC.QRCODEEND.length; i++) {
					binaryList.add(EIMC.QRCODEEND[i]);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// &qrcode2: is handled exactly like &qrcode1:, including the 9-character prefix strip and
		// the length rule.
		matcher = pattern_qrCode2.matcher(str);
		while (matcher.find()) {
			try {
				String pstr = matcher.group(0);
				
				pstr = pstr.substring(9, matcher.group().length() - 1);

				for (int i = 0; i < EIMC.QRCODE.length; i++) {
					binaryList.add(EIMC.QRCODE[i]);
				}						

				byte[] binary= pstr.getBytes("UTF-8"); 
				
				int qrXNH = (binary.length+ 3) / 256 ;
				int qrXNL = (binary.length + 3) % 256;	
				binaryList.add((byte)qrXNL);
				binaryList.add((byte)qrXNH);
				
				for (int i = 0; i < EIMC.QRFN.length; i++) {
					binaryList.add(EIMC.QRFN[i]);
				}
				
				for(int j = 0, l = binary.length; j < l; j++) {
					binaryList.add(binary[j]);
				}
				
				for (int i = 0; i < EIMC.QRCODEEND.length; i++) {
					binaryList.add(EIMC.QRCODEEND[i]);
				}
							
			}  catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// The size must be read before handleQRCode runs. A &qrcodesize tag sets the field for
		// this tag and every later &qrcode: tag, until encode resets it to 3.
		handleQRCodeSize(str);
		handleQRCode(binaryList, qrcodeSize, str);

		// &<text># is the only way plain text reaches the output; substring(2, length - 2) strips
		// '&<' and '>#'. These bytes use the platform default charset, unlike QR payloads, which
		// are always UTF-8.
		matcher = pattern_string.matcher(str);
		while (matcher.find()) {			
			String pstr = matcher.group(0);
			
			pstr = pstr.substring(2, matcher.group().length() - 2);
			
			byte[] binary= pstr.getBytes(); 

			for(int i = 0, l = binary.length; i < l; i++) {
				binaryList.add(binary[i]);
			}
		}
	}

	/**
	 * According to the size of the data encoding length QRspecification
	 * 
	 * @param qrlength
	 * @return
	 */
	public int QRsize(int qrlength) {
		// Maps a data length to a size step: 1–17 gives 7, 18–32 gives 6, 33–53 gives 5. 54–133
		// and any other value, including 0 and negatives, give 4; for example, 20 yields 6.
		if (1 <= qrlength && qrlength <= 17) {
			return 7;
		} else if (18 <= qrlength && qrlength <= 32) {
			return 6;
		} else if (33 <= qrlength && qrlength <= 53) {
			return 5;
		} else if (54 <= qrlength && qrlength <= 133) {
			return 4;
		}
		return 4;

	}

	/**
	 * ESC code normal mode coding
	 * 
	 * @param str
	 * @return
	 */
	public ArrayList<Byte> encode(String str) {
		// Passes an empty printer type to replaceCode, so no printer-specific sequences and no
		// mode tracking apply, and barcodes get the default framing. Only the QR size is reset
		// here.
		initQRCodeSize();
		ArrayList<Byte> binary = new ArrayList<Byte>();
		int len = str.length();
		Stack<Character> stack = new Stack<>();
		// Each character is pushed until a '#' arrives while an '&' is on the stack; the
		// characters back to the nearest '&' are then popped into a tag for replaceCode. For
		// "ab&bold#c", "&bold#" is emitted, while 'a', 'b' and 'c' stay on the stack and are
		// discarded. A '#' with no pending '&' is kept as an ordinary character.
		for (int i = 0; i < len; i++) {
			Character c = str.charAt(i);
			switch (c) {
			case '#': {
				// 前面沒有 & 的 # 當一般字元
				if (!stack.contains('&')) {
					stack.push(c);
					break;
				}
				String tmp = "";
				// The contains check guarantees an '&' below, so peek never reaches an empty
				// stack. Popping stops at the nearest '&', so a tag body containing '&' is cut
				// there: &qrcode1:a&b# yields the tag &b#. A body containing '#' ends at that
				// inner '#'.
				while (!stack.peek().equals('&')) {
					tmp = stack.pop() + tmp;
				}
				replaceCode(binary, "&" + tmp + "#", "");
				stack.pop();
			}
				break;
			default:
				stack.push(c);
			}

		}
		// Leftover characters are dropped, both those outside any tag and those of an unterminated
		// '&…'.
		while (!stack.isEmpty()) {
			stack.pop();
		}
		charSizeEncode(str);

		return binary;
	}

	/**
	 * ESC code normal mode coding with different printers
	 * 
	 * @param str
	 * @param sPrinterType
	 * @return
	 */
	public ArrayList<Byte> encode(String str, String sPrinterType) {
		// Resets all per-call state, then derives the invoice flags from the whole text before
		// parsing. replaceCode sees only one tag at a time, so it cannot detect them itself.
		initQRCodeSize();

		initInvoiceCommandFlag();
		initModeFlag();
		initInvoiceAndTransactionDetailCommandFlag();
		Pattern pattern_qrCode1 = Pattern.compile("&qrcode1:(.)*#");
		Pattern pattern_qrCode2 = Pattern.compile("&qrcode2:(.)*#");
		if (pattern_qrCode1.matcher(str).find() && pattern_qrCode2.matcher(str).find()) {
			isInvoiceCommand = true;
		}
		// Both literal phrases must occur somewhere in the text for the transaction-detail flag to
		// be set.
		Pattern pattern_invoice = Pattern.compile("電子發票證明聯");
		Pattern pattern_transaction = Pattern.compile("交易明細");
		if (pattern_invoice.matcher(str).find() && pattern_transaction.matcher(str).find()) {
			isInvoiceAndTransactionDetailCommand = true;
		}	

		ArrayList<Byte> binary = new ArrayList<Byte>();

		// Known printer types rewrite &pos_*# placeholders into &posx/&posy tags before parsing.
		// The two numbers are the x and y adjustments, and the flag adds an extra top offset.
		// Unknown types leave the placeholders alone; they match no pattern in replaceCode and
		// produce no bytes.
		switch (sPrinterType) 
		{
			case "HPRT_805":
				str = fAddjustByPrinterType(str, 22, 24, false);
				break;
			case "HPRT_809":
				str = fAddjustByPrinterType(str, 12, 24, false);
				break;
			case "EPSON_T70":
				str = fAddjustByPrinterType(str, 20, 24, true);
				break;
			case "EPSON_T88VI":
				str = fAddjustByEPSON_T88VI(str, 0, 24, true);
				break;
			case "PROWILL_8252X":
				str = fAddjustByPrinterType(str, 22, 24, false);
				break;
			case "PARTNER_RP_700":
				str = fAddjustByPrinterType(str, 22, 24, false);
				break;
			case "PROWILL_PD_X326":
				str = fAddjustByPROWILL_PD_X326(str, 0, 0, false);
				break;				
			default:
				break;
		}

		int len = str.length();
		Stack<Character> stack = new Stack<>();
		for (int i = 0; i < len; i++) {
			Character c = str.charAt(i);
			switch (c) {
			case '#': {
				// 前面沒有 & 的 # 當一般字元
				if (!stack.contains('&')) {
					stack.push(c);
					break;
				}
				String tmp = "";
				while (!stack.peek().equals('&')) {
					tmp = stack.pop() + tmp;
				}
				// Uses the same tag extraction as encode(String), with the printer type passed
				// through.
				replaceCode(binary, "&" + tmp + "#", sPrinterType);
				stack.pop();
			}
				break;
			default:
				stack.push(c);
			}

		}
		while (!stack.isEmpty()) {
			stack.pop();
		}
		charSizeEncode(str);

		return binary;
	}


	/**
	 * Builds a fixed vertical layout: y_postion starts at 104 and grows by the listed heights as
	 * each placeholder is replaced. Each += runs while the replacement string is built, whether or
	 * not the placeholder is present, so every field keeps its position when earlier ones are
	 * absent.
	 */
	public String fAddjustByPrinterType(String str, int x_adjust, int y_adjust, boolean isEpson)
	{
		int x_postion = 26;
		int y_postion = 104;
		int len17Char = 56;
		int len1Char = 28;
		int lenBarcode = 8;
		int lenQRCode = 180;
		int lenSpacing = 16;


		// Title and logo both go at startY, which is y_adjust plus 40 for Epson: EPSON_T70 gives
		// 64, HPRT_805 gives 24.
		final int startY = 0 + y_adjust + (isEpson ? 40 : 0);
		Pattern pattern_part1_title = Pattern.compile("&pos_string_title#");
		Pattern pattern_part1_logo = Pattern.compile("&pos_logo_pic#");
		Pattern pattern_part2_invoiceProf = Pattern.compile("&pos_invprof#");
		Pattern pattern_part2_reprintMark_no = Pattern.compile("&pos_reprint_mark#&<(\\p{L}+)>#");
		Pattern pattern_part2_reprintMark = Pattern.compile("&pos_reprint_mark#");
		Pattern pattern_part3_invoiceDateTime = Pattern.compile("&pos_invoice_date#");
		Pattern pattern_part3_invoiceNumber = Pattern.compile("&pos_invoice_number#");
		Pattern pattern_part3_date = Pattern.compile("&pos_date#");
		Pattern pattern_part3_25 = Pattern.compile("&pos_25#");
		Pattern pattern_part3_random = Pattern.compile("&pos_random#");
		Pattern pattern_part3_totalAmount = Pattern.compile("&pos_total_amount#");
		Pattern pattern_part3_SnBID1 = Pattern.compile("&pos_SnBID#");
		Pattern pattern_part3_barcode = Pattern.compile("&pos_barcode#");
		Pattern pattern_part3_qrcode1 = Pattern.compile("&pos_qrcode1#");
		Pattern pattern_part3_qrcode2 = Pattern.compile("&pos_qrcode2#");
		Pattern pattern_part3_footer = Pattern.compile("&pos_footer#");

		str = pattern_part1_title.matcher(str).replaceAll("&posy:" + startY + "#");
		str = pattern_part1_logo.matcher(str).replaceAll("&posy:" + startY + "#");

		// A reprint mark followed directly by a &<letters># tag puts the invoice heading at
		// x_postion without x_adjust, with the mark 336 dots to its right. Otherwise the heading
		// is shifted by x_adjust. Either way y becomes 104 + y_adjust.
		if (pattern_part2_reprintMark_no.matcher(str).find()) 
		{
			str = pattern_part2_invoiceProf.matcher(str).replaceAll("&posx:" + (0 + x_postion) + "#&posy:" + (y_postion += y_adjust) + "#");
			str = pattern_part2_reprintMark.matcher(str).replaceAll("&posx:" + (0 + x_postion + 336)  + "#&posy:" + y_postion + "#");
		} else 
		{
			str = pattern_part2_invoiceProf.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion)  + "#&posy:" + (y_postion += y_adjust) + "#");
		}	

		// Worked for HPRT_805 (22, 24): date-time at (72, 184), number at (84, 240), date at (48,
		// 268) with &pos_25# at (283, 268), random at (48, 296) with total at (212, 296). SnBID
		// lands at (48, 324), barcode at (48, 368), the QR codes at (48, 376) and (235, 376), and
		// the footer at (22, 556).
		str = pattern_part3_invoiceDateTime.matcher(str).replaceAll("&posx:" + (24 + x_adjust + x_postion) + "#&posy:" + (y_postion += len17Char) + "#");
		str = pattern_part3_invoiceNumber.matcher(str).replaceAll("&posx:" + (36 + x_adjust + x_postion) + "#&posy:" + (y_postion += len17Char) + "#");
		str = pattern_part3_date.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion) + "#&posy:" + (y_postion += len1Char) + "#");
		str = pattern_part3_25.matcher(str).replaceAll("&posx:" + (235 + x_adjust + x_postion) + "#&posy:" + y_postion + "#");
		str = pattern_part3_random.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion) + "#&posy:" + (y_postion += len1Char) + "#");
		str = pattern_part3_totalAmount.matcher(str).replaceAll("&posx:" + (164 + x_adjust + x_postion) + "#&posy:" + y_postion + "#");
		str = pattern_part3_SnBID1.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion) + "#&posy:" + (y_postion += len1Char) + "#");
		str = pattern_part3_barcode.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion) + "#&posy:" + (y_postion += len1Char + lenSpacing) + "#");
		str = pattern_part3_qrcode1.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion) + "#&posy:" + (y_postion += lenBarcode) + "#");
		str = pattern_part3_qrcode2.matcher(str).replaceAll("&posx:" + (187 + x_adjust + x_postion) + "#&posy:" + y_postion + "#");
		// The footer x is x_adjust alone, without x_postion.
		str = pattern_part3_footer.matcher(str).replaceAll("&posx:" + (x_adjust ) + "#&posy:" + (y_postion += lenQRCode) + "#");

		return str;
	}

	/**
	 * Uses the same layout steps as fAddjustByPrinterType, but the start position and step heights
	 * come from AdjustmentOfEpsonT88VI and the Epson top offset is 45. With y_adjust 24, startY is
	 * 69, so the title sits at 64 and the logo at 71.
	 */
	public String fAddjustByEPSON_T88VI(String str, int x_adjust, int y_adjust, boolean isEpson)
	{
		int x_postion = AdjustmentOfEpsonT88VI.x_postion;
		int y_postion = AdjustmentOfEpsonT88VI.y_postion;
		int len17Char = AdjustmentOfEpsonT88VI.len17Char;
		int len1Char = AdjustmentOfEpsonT88VI.len1Char;
		int lenBarcode = AdjustmentOfEpsonT88VI.lenBarcode;
		int lenQRCode = AdjustmentOfEpsonT88VI.lenQRCode;
		int lenSpacing = AdjustmentOfEpsonT88VI.lenSpacing;

		final int startY = 0 + y_adjust + (isEpson ? 45 : 0);
		Pattern pattern_part1_title = Pattern.compile("&pos_string_title#");
		Pattern pattern_part1_logo = Pattern.compile("&pos_logo_pic#");
		Pattern pattern_part2_invoiceProf = Pattern.compile("&pos_invprof#");
		Pattern pattern_part2_reprintMark_no = Pattern.compile("&pos_reprint_mark#&<(\\p{L}+)>#");
		Pattern pattern_part2_reprintMark = Pattern.compile("&pos_reprint_mark#");
		Pattern pattern_part3_invoiceDateTime = Pattern.compile("&pos_invoice_date#");
		Pattern pattern_part3_invoiceNumber = Pattern.compile("&pos_invoice_number#");
		Pattern pattern_part3_date = Pattern.compile("&pos_date#");
		Pattern pattern_part3_25 = Pattern.compile("&pos_25#");
		Pattern pattern_part3_random = Pattern.compile("&pos_random#");
		Pattern pattern_part3_totalAmount = Pattern.compile("&pos_total_amount#");
		Pattern pattern_part3_SnBID1 = Pattern.compile("&pos_SnBID#");
		Pattern pattern_part3_barcode = Pattern.compile("&pos_barcode#");
		Pattern pattern_part3_qrcode1 = Pattern.compile("&pos_qrcode1#");
		Pattern pattern_part3_qrcode2 = Pattern.compile("&pos_qrcode2#");
		Pattern pattern_part3_footer = Pattern.compile("&pos_footer#");


		str = pattern_part1_title.matcher(str).replaceAll("&posy:" + (startY -5) + "#");
		str = pattern_part1_logo.matcher(str).replaceAll("&posy:" + (startY + 2) + "#");

		if (pattern_part2_reprintMark_no.matcher(str).find()) 
		{
			int adjustXpostion = 50;
			str = pattern_part2_invoiceProf.matcher(str).replaceAll("&posx:" + (adjustXpostion + x_postion) + "#&posy:" + (y_postion += y_adjust) + "#");
			str = pattern_part2_reprintMark.matcher(str).replaceAll("&posx:" + (adjustXpostion + x_postion + 168)  + "#&posy:" + y_postion + "#");
			// The heading and the mark share one y value, and this pattern keys on it. Whichever
			// of the two comes first in the text and is directly followed by a &charsize tag gets
			// size 1.
			str = Pattern.compile("&posy:" + y_postion + "#&charsize:\\d+#").matcher(str).replaceFirst("&posy:" + y_postion + "#&charsize:1#");
		} else 
		{
			str = pattern_part2_invoiceProf.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion)  + "#&posy:" + (y_postion += y_adjust) + "#");
		}	

		str = pattern_part3_invoiceDateTime.matcher(str).replaceAll("&posx:" + (24 + x_adjust + x_postion) + "#&posy:" + (y_postion += len17Char) + "#");
		str = pattern_part3_invoiceNumber.matcher(str).replaceAll("&posx:" + (36 + x_adjust + x_postion) + "#&posy:" + (y_postion += len17Char) + "#");
		str = pattern_part3_date.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion) + "#&posy:" + (y_postion += len1Char) + "#");
		str = pattern_part3_25.matcher(str).replaceAll("&posx:" + (235 + x_adjust + x_postion) + "#&posy:" + y_postion + "#");
		str = pattern_part3_random.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion) + "#&posy:" + (y_postion += len1Char) + "#");
		str = pattern_part3_totalAmount.matcher(str).replaceAll("&posx:" + (164 + x_adjust + x_postion) + "#&posy:" + y_postion + "#");
		str = pattern_part3_SnBID1.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion) + "#&posy:" + (y_postion += len1Char) + "#");
		str = pattern_part3_barcode.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion) + "#&posy:" + (y_postion += len1Char + lenSpacing) + "#");
		str = pattern_part3_qrcode1.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion) + "#&posy:" + (y_postion += lenBarcode) + "#");
		str = pattern_part3_qrcode2.matcher(str).replaceAll("&posx:" + (187 + x_adjust + x_postion) + "#&posy:" + y_postion + "#");
		// Unlike the other two layouts, the footer x here includes x_postion.
		str = pattern_part3_footer.matcher(str).replaceAll("&posx:" + (x_adjust + x_postion) + "#&posy:" + (y_postion += lenQRCode) + "#");

		return str;
	}

	/**
	 * Fixed layout with its own step heights and a constant title/logo y of 30; encode passes zero
	 * for both adjustments. Traced: heading (26, 104), date-time (50, 164), number (62, 224), date
	 * (26, 256) with &pos_25# at (261, 256), random (26, 288) with total (190, 288), SnBID (26,
	 * 320), barcode (26, 400), footer (0, 576).
	 */
	public String fAddjustByPROWILL_PD_X326(String str, int x_adjust, int y_adjust, boolean isEpson)
	{
		int x_postion = 26;
		int y_postion = 104;
		int len17Char = 60;
		int len1Char = 32;
		int lenBarcode = 8;
		int lenQRCode = 160;
		int lenSpacing = 48;

		final int startY = 30;
		Pattern pattern_part1_title = Pattern.compile("&pos_string_title#");
		Pattern pattern_part1_logo = Pattern.compile("&pos_logo_pic#");
		Pattern pattern_part2_invoiceProf = Pattern.compile("&pos_invprof#");
		Pattern pattern_part2_reprintMark_no = Pattern.compile("&pos_reprint_mark#&<(\\p{L}+)>#");
		Pattern pattern_part2_reprintMark = Pattern.compile("&pos_reprint_mark#");
		Pattern pattern_part3_invoiceDateTime = Pattern.compile("&pos_invoice_date#");
		Pattern pattern_part3_invoiceNumber = Pattern.compile("&pos_invoice_number#");
		Pattern pattern_part3_date = Pattern.compile("&pos_date#");
		Pattern pattern_part3_25 = Pattern.compile("&pos_25#");
		Pattern pattern_part3_random = Pattern.compile("&pos_random#");
		Pattern pattern_part3_totalAmount = Pattern.compile("&pos_total_amount#");
		Pattern pattern_part3_SnBID1 = Pattern.compile("&pos_SnBID#");
		Pattern pattern_part3_barcode = Pattern.compile("&pos_barcode#");
		Pattern pattern_part3_qrcode1 = Pattern.compile("&pos_qrcode1#");
		Pattern pattern_part3_qrcode2 = Pattern.compile("&pos_qrcode2#");
		Pattern pattern_part3_footer = Pattern.compile("&pos_footer#");

		str = pattern_part1_title.matcher(str).replaceAll("&posy:" + startY + "#");
		str = pattern_part1_logo.matcher(str).replaceAll("&posy:" + startY + "#");

		if (pattern_part2_reprintMark_no.matcher(str).find()) {
			str = pattern_part2_invoiceProf.matcher(str).replaceAll("&posx:" + (0 + x_postion) + "#&posy:" + (y_postion += y_adjust) + "#");
			str = pattern_part2_reprintMark.matcher(str).replaceAll("&posx:" + (0 + x_postion + 336)  + "#&posy:" + y_postion + "#");
		} else {
			str = pattern_part2_invoiceProf.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion)  + "#&posy:" + (y_postion += y_adjust) + "#");
		}			
		str = pattern_part3_invoiceDateTime.matcher(str).replaceAll("&posx:" + (24 + x_adjust + x_postion) + "#&posy:" + (y_postion += len17Char) + "#");
		str = pattern_part3_invoiceNumber.matcher(str).replaceAll("&posx:" + (36 + x_adjust + x_postion) + "#&posy:" + (y_postion += len17Char) + "#");
		str = pattern_part3_date.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion) + "#&posy:" + (y_postion += len1Char) + "#");
		str = pattern_part3_25.matcher(str).replaceAll("&posx:" + (235 + x_adjust + x_postion) + "#&posy:" + y_postion + "#");
		str = pattern_part3_random.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion) + "#&posy:" + (y_postion += len1Char) + "#");
		str = pattern_part3_totalAmount.matcher(str).replaceAll("&posx:" + (164 + x_adjust + x_postion) + "#&posy:" + y_postion + "#");
		str = pattern_part3_SnBID1.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion) + "#&posy:" + (y_postion += len1Char) + "#");
		str = pattern_part3_barcode.matcher(str).replaceAll("&posx:" + (0 + x_adjust + x_postion) + "#&posy:" + (y_postion += len1Char + lenSpacing) + "#");
		// The first QR placeholder becomes two position pairs, (0, 408) and then (26, 416), so y
		// advances twice. The second QR code sits at (213, 416).
		str = pattern_part3_qrcode1.matcher(str).replaceAll("&posx:" + 0 + "#&posy:" + (y_postion += 8) + "#" + "&posx:" + (0 + x_adjust + x_postion) + "#&posy:" + (y_postion += lenBarcode) + "#");
		str = pattern_part3_qrcode2.matcher(str).replaceAll("&posx:" + (187 + x_adjust + x_postion) + "#&posy:" + y_postion + "#");
		str = pattern_part3_footer.matcher(str).replaceAll("&posx:" + (x_adjust) + "#&posy:" + (y_postion += lenQRCode) + "#");

		return str;
	}	

	/**
	 * Handle QRCODE size
	 * 
	 * @param str
	 */
	public void handleQRCodeSize(String str) {
		// Only the first &qrcodesize:N# in str counts; with none, the field keeps its value. N is
		// not range-checked, and digits beyond int range make parseInt throw
		// NumberFormatException.
		Pattern pattern_size = Pattern.compile("&qrcodesize:([0-9]+)#");
		Matcher matcher_size = pattern_size.matcher(str);
		if (matcher_size.find()) {
			qrcodeSize = Integer.parseInt(matcher_size.group(1).trim());
		}
	}


	/**
	 * Handle QRCODE
	 * 
	 * @param binaryList
	 * @param size
	 * @param str
	 */
	public void handleQRCode(ArrayList<Byte> binaryList, int size, String str) {
		// Each &qrcode:payload# is passed to QRCode.write together with the list and the current
		// size. The greedy .* runs to the last '#' in str, so with one tag per call the payload is
		// everything between &qrcode: and the final '#'. An encoding failure is printed and that
		// code is skipped.
		Pattern pattern_qrcode = Pattern.compile("&qrcode:(.*)#");
		Matcher matcher_qrcode = pattern_qrcode.matcher(str);

		while (matcher_qrcode.find()) {

			try {
				String pstr = matcher_qrcode.group(1);
				QRCode.write(binaryList, size, pstr);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * Static buffer of base64 image chunks shared by all instances. cachedBase64Img fills it and
	 * getCacheBase64Img drains it.
	 */
	public static ArrayList<String> base64Imgs = new ArrayList<String>();

	/**
	 * Check if the start part of the base64 image string
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isStartBase64Img(String str) {
		// The length check keeps substring from throwing on short input; the marker is the
		// 10-character &startImg#.
		if (str.length() >= 10 && str.substring(0, 10).equals("&startImg#")) {
			return true;
		}
		return false;
	}

	/**
	 * Is part of the fragment base64 image data
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isBase64ImgFragment(String str) {
	    // The marker here is the 15-character &imageFragment#, with the same length guard.
	    if (str.length() >= 15 && str.substring(0, 15).equals("&imageFragment#")) {
	        return true;
	    }
	    return false;
	}

	/**
	 * Is the base64 image string to send?
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isPrintBase64Img(String str) {
		// The marker here is the 10-character &printImg#, with the same length guard.
		if (str.length() >= 10 && str.substring(0, 10).equals("&printImg#")) {
			return true;
		}
		return false;
	}

	/**
	 * Renders the image, unsplit, into an in-memory stream, with feed and cut appended. Returns
	 * null when the image cannot be decoded or written.
	 */
	public static ByteArrayOutputStream getImgOutputStream(String base64Image, int imgCutPreWrap) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writeImgToOutputStream(out, base64Image, imgCutPreWrap, false);
			return out;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Base64 image to ESCPOS picture printing
	 * 
	 * @param out
	 * @param base64Image
	 * @return 是否已寫出圖片與切紙
	 */
	public static boolean printBase64Img(OutputStream out, String base64Image, int imgCutPreWrap) {
		// Writes straight to the caller's stream, unsplit. A false result means an IOException
		// occurred, an undecodable image included.
		try {
			writeImgToOutputStream(out, base64Image, imgCutPreWrap, false);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Write Base64 image
	 * 
	 * @param out
	 * @param base64Image
	 * @param imgCutPreWrap
	 * @param isSplit
	 * @throws IOException
	 */
	public static void writeImgToOutputStream(OutputStream out, String base64Image, int imgCutPreWrap, boolean isSplit) throws IOException {
	    EscPosImage escposImage = null;
	    // Each pixel becomes black or white by comparison with a threshold of 180.
	    Bitonal algorithm = new BitonalThreshold(180);
	    BufferedImage bufferedImage = base64ToBitmap(base64Image);
	    // ImageIO.read returns null when no reader recognises the bytes. This check turns an
	    // unknown format into an IOException before anything is written.
	    if (bufferedImage == null) {
	        throw new IOException("無法辨識的圖片格式");
	    }
	    RasterBitImageWrapper imageWrapper = new RasterBitImageWrapper();
	    EscPos escpos = new EscPos(out);

	    // isSplit cuts the image into strips at most 1000 pixels high, each sent as its own raster
	    // image. Both callers in this class pass false.
	    if (!isSplit) {
	        escposImage = new EscPosImage(new CoffeeImageImpl(bufferedImage), algorithm);
	        escpos.write(imageWrapper, escposImage);
	    } else {
	    	/**
	    	 * Split image
	    	 */
	        BufferedImage[] bufferedImages = splitImage(bufferedImage, 1000);
	        for (BufferedImage image : bufferedImages) {
	            escposImage = new EscPosImage(new CoffeeImageImpl(image), algorithm);
	            escpos.write(imageWrapper, escposImage);  	                
	        }
	    }

	    /**
	     * the image + feed
	     */
	    if (imgCutPreWrap > 0) {
	        escpos.feed(imgCutPreWrap);
	    }
	    /**
	     * cut
	     */
	    escpos.cut(EscPos.CutMode.FULL);
	}

	/**
	 * src Image<String> -> bitmap Image
	 * 
	 * @param encodedImage
	 * @return
	 * @throws IOException
	 */
	public static BufferedImage base64ToBitmap(String encodedImage) throws IOException {
		// The basic decoder rejects characters outside the standard alphabet, spaces included,
		// with IllegalArgumentException rather than IOException. cachedBase64Img turns spaces back
		// into '+' before chunks reach here.
		byte[] bytes = Base64.getDecoder().decode(encodedImage);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		return image;
	}

	/**
	 * Round-trips the image through the JPEG writer at quality/100 (80 gives 0.8) and reads the
	 * bytes back. The result is a new BufferedImage carrying the JPEG compression.
	 */
	public static BufferedImage compressImage(BufferedImage image, int quality) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		ImageWriter writer = writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality / 100.0f);
		ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(outputStream);
		writer.setOutput(imageOutputStream);
		writer.write(null, new IIOImage(image, null, null), param);
		writer.dispose();
		imageOutputStream.close();

		byte[] compressedImageData = outputStream.toByteArray();
		return ImageIO.read(new ByteArrayInputStream(compressedImageData));
	}


	/**
	 * A start marker clears the buffer and stores its chunk; fragments and the print marker append
	 * theirs. Each marker is stripped and spaces become '+'. Strings with none of the markers are
	 * ignored, and a fragment sent without a start is appended to whatever remains in the buffer.
	 */
	public static void cachedBase64Img(String str) {
	    if (isStartBase64Img(str)) {
	        base64Imgs.clear();
	        base64Imgs.add(str.substring(10).replace(" ", "+"));
	    } else if (isBase64ImgFragment(str)) {
	        base64Imgs.add(str.substring(15).replace(" ", "+"));
	    } else if (isPrintBase64Img(str)) {
	        base64Imgs.add(str.substring(10).replace(" ", "+"));
    }
	}

	/**
	 * Concatenates the chunks in arrival order and empties the buffer, so a second call without
	 * new chunks returns an empty string.
	 */
	public static String getCacheBase64Img() {
		StringBuilder sb = new StringBuilder();
		for (String str : base64Imgs) {
			sb.append(str);
		}
		base64Imgs.clear();
		return sb.toString();
	}

	/**
	 * Picture segmentation method
	 * 
	 * @param originalImage
	 * @param splitHeight
	 * @return
	 */
	public static BufferedImage[] splitImage(BufferedImage originalImage, int splitHeight) {
	    // Strips are full width and splitHeight tall, except the last: a 2500-pixel image split at
	    // 1000 gives heights 1000, 1000 and 500. getSubimage shares pixel data with the original
	    // image.
	    int imageWidth = originalImage.getWidth();
	    int imageHeight = originalImage.getHeight();
	    int numSplits = (int) Math.ceil((double) imageHeight / splitHeight);

	    BufferedImage[] splitImages = new BufferedImage[numSplits];

	    // only one 
	    if (numSplits == 1) {
	        splitImages[0] = originalImage;
	        return splitImages;
	    }

	    for (int i = 0; i < numSplits; i++) {
	        int startY = i * splitHeight;
	        int endY = Math.min(startY + splitHeight, imageHeight);
	        int splitImageHeight = endY - startY;

	        splitImages[i] = originalImage.getSubimage(0, startY, imageWidth, splitImageHeight);
	    }

	    return splitImages;
	}	
	
}
