/*
 * Exchanges data with an external EcrAPI.exe through files. The request is written to IN.dat, the
 * program is started in directory, and its reply is read back from out.dat. call drives the whole
 * exchange through makeInData and resolveOutData. It never throws; any failure yields the one-byte
 * array {0}.
 */
package com.pelvivo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

public class EcrAPI {
	public static String directory = "./NCCC_ECR400api/";
	public static String exeFile = "EcrAPI.exe";
	public static String inDataFile = "IN.dat";
	public static String outDataFile = "out.dat";
	public static boolean active = true;
	public static boolean activeTimestamp = false;

	/**
	 * Both files are deleted first so a stale reply can't be mistaken for a new one, and append
	 * mode then writes into an empty file. The result only reports whether IN.dat exists
	 * afterwards.
	 */
	public static boolean makeInData(String inData) {
		BufferedWriter writer = null;
		File inFile = new File(directory + inDataFile);
		File outFile = new File(directory + outDataFile);
		try {
			FileHandle.delete(inFile);
			FileHandle.delete(outFile);
		} catch (Exception e) {
			Logger.error("刪除 in.data 和 out.data", e);
		}

		try {
			writer = new BufferedWriter(new FileWriter(inFile, true));
			writer.write(inData);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("建立 IN Data 檔錯誤。", e);
		} finally {
			try {
				if (writer != null) {
					writer.flush();
					writer.close();
				}
			} catch (Exception e) {
			}
		}

		return inFile != null && inFile.exists();
	}

	public static byte[] resolveOutData(File outFile) {
		if (outFile.exists()) {
			FileInputStream fis = null;
			byte[] buffer = null;
			try {
				fis = new FileInputStream(outFile);
				int allBytes = fis.available();
				// The reply is copied from index 1, leaving one zero byte in front and two zero
				// bytes after it. A 10-byte reply gives a 13-byte array with data at indexes 1 to
				// 10.
				buffer = new byte[allBytes + 3];
				fis.read(buffer, 1, allBytes);
			} catch (Exception e) {
				Logger.error("resolveOutData", e);
				e.printStackTrace();
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e) {
					Logger.error("resolveOutData FileInputStream Close", e);
				}
			}
			return buffer;
		}

		return new byte[]{ 0 };
	}

	public static byte[] call(String inData) {
		byte[] outData = null;

		try {
			if (!makeInData(inData)) {
				throw new Exception("In Data 產生失敗");
			}

			File outFile = new File(directory + outDataFile);
			FileHandle.delete(outFile);
			ProcessBuilder processBuilder = new ProcessBuilder();
			// With activeTimestamp, the program gets one argument: "1" followed by the current
			// milliseconds padded to 15 digits. For example, 123 ms gives " 1000000000000123".
			String parameter = activeTimestamp ? String.format(" 1%015d", System.currentTimeMillis()) : "";
			processBuilder.command("cmd.exe", "/c", "cd \"" + directory + "\" && " + exeFile + parameter);

			Process proce = processBuilder.start();

			InputStream is = proce.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			// The output is drained before waitFor so the process can finish writing, and each
			// line is echoed to the console.
			while ((line = br.readLine()) != null) {
				System.out.println(line);
			}
			int exitVal = proce.waitFor();
			if (exitVal == 0) {
				System.out.println("正常關閉 Process exitValue: " + exitVal);
			} else {
				Logger.error("EcrAPI Exec", new StringBuffer("異常關閉 Process exitValue: " + exitVal));
				System.out.println("異常關閉 Process exitValue: " + exitVal);
				// A non-zero exit still goes on to read out.dat, but only after this modal dialog,
				// which blocks the call until it is dismissed.
				JOptionPane.showMessageDialog(null, "ECR 程式異常關閉，如後續無法正常操作，請關閉列印程式後重啟，若仍無效請重新開機或通知工程人員。");
			}
			if (outFile.exists()) {
				outData = resolveOutData(outFile);

			} else {
				outData = new byte[]{ 0 };
			}
			proce.destroy();
		} catch (Exception e) {
			Logger.error("EcrAPI Call", e);
		} finally {
			// A null result, such as from resolveOutData failing before it allocated its buffer,
			// becomes {0}.
			if (outData == null)
				outData = new byte[]{ 0 };
		}

		return outData;
	}
}
