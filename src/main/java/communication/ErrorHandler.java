package communication;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ErrorHandler {

	/**
	 * Null parent, so JOptionPane places the dialogs in a default frame centered on screen.
	 */
	private static final Component frmv = null;

	/**
	 * 紀錄錯誤的路徑。
	 */
	private final String err_path = "./log/";

	/**
	 * 紀錄錯誤的檔案名稱。
	 */
	private final String err_file_name = "log.txt";

	/**
	 * 轉碼用。
	 */
	public final String encode = "utf-8";

	/**
	 * 輸出時間戳記名前綴。
	 */
	private final String date_form = "yyyyMMdd";

	/**
	 * next line.
	 */
	private final String nextline = "\n";

	/**
	 * 錯誤類型。
	 */
	public String error_type = "";

	/**
	 * 錯誤池。
	 */
	private String error_pool = "";

	/**
	 * 操作上的錯誤詳細內容。
	 */
	private String exception_pool = "";

	/**
	 * 訊息池。
	 */
	private String msg_pool = "";

	/**
	 * Returns the collected errors and empties the pool.
	 */
	public String getErrorPool() {
		String out = error_pool;
		error_pool = "";
		return out;
	}

	/**
	 * 顯示 Pop Window。
	 * 
	 * @param msg 輸出資訊。
	 */
	public void showMsg(String msg) {
		showDialog(msg);
	}

	/**
	 * 回傳訊息蒐集用，用於 PrintMsg() 輸出。
	 * 
	 * @param str 要顯示的資訊。
	 */
	public void MsgCollect(String str) {
		msg_pool += str + nextline;
	}

	/**
	 * 將訊息顯示在 pop window 上，並清除訊息池。
	 */
	public void MsgPop() {
		showDialog(msg_pool);
		msg_pool = "";
	}

	/**
	 * 錯誤訊息蒐集，訊息包含時間。
	 * 
	 * @param time  時間。
	 * @param error 錯誤訊息。
	 */
	public void ErrorCollect(String time, String error) {
		// The time goes only into the logged error pool; msg_pool gets the error text alone.
		error_pool += time + nextline + error + nextline;
		msg_pool += error + nextline;
	}

	/**
	 * 錯誤訊息蒐集。
	 * 
	 * @param error 錯誤訊息。
	 */
	public void ErrorCollect(String error) {
		error_pool = error_pool + error + nextline;
		msg_pool = msg_pool + error + nextline;
	}

	/**
	 * 將訊息顯示在 pop window 上，並清除錯誤池。
	 */
	public void ErrorPop() {
		System.out.println(error_pool);
		showDialog(error_pool);
		PoolOutput();
		CleanPool();
	}

	/**
	 * 取回現在時間。
	 * 
	 * @return 目前日期時間。
	 */
	public static String DateTime() {
		String default_form = "yyyyMMdd-HHmmss";
		// A new SimpleDateFormat per call; its instances must not be shared between threads.
		DateFormat dateFormat = new SimpleDateFormat(default_form);
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * 偵測錯誤重複。
	 * 
	 * @param error 錯誤訊息。
	 */
	public void detectErrorPop(String error) {
		// The same error twice in a row shows one dialog and writes one log line, because the pool
		// holds just the last error passed here.
		if (!error_pool.equals(error)) {
			error_pool = error;
			String dataTime = DateTime("yyyy-MM-dd HH:mm:ss");
			showDialog(dataTime + System.lineSeparator() + error);

			// mkdir and write errors gathered into exception_pool are dropped on the next line.
			PoolOutput(dataTime + ": " + error + System.lineSeparator()); // 紀錄 Log
			exception_pool = "";
			msg_pool = ""; // 顯示用，這裡不需要將原始訊息顯示在接面上
		}
	}

	/**
	 * 將訊息顯示在 pop window 上，並清除錯誤池。
	 */
	public void ErrorPop(String error) {
		// Replaces the pool rather than appending to it.
		error_pool = DateTime() + nextline + error;
		System.out.println(error_pool);
		showDialog(error_pool);
		PoolOutput();
		CleanPool();
	}

	/**
	 * 列印資訊用，並清除錯誤池。
	 */
	public void DebugMsg(String type, String msg) {
		// Logs without a dialog; msg_pool is filled but cleared again by CleanPool.
		error_pool += type + nextline + msg + nextline;
		msg_pool += msg + nextline;
		System.out.println(error_pool);
		PoolOutput();
		CleanPool();
	}

	/**
	 * 列印資訊用，並清除錯誤池。
	 */
	public void PrintMsg() {
		// Nothing happens when the error pool is empty; the dialog shows msg_pool while the log
		// gets error_pool.
		if (!error_pool.equals("")) {
			error_pool += nextline;
			System.out.println(error_pool);
			showDialog(msg_pool);
			PoolOutput();
			CleanPool();
		}
	}

	/**
	 * @return 偵測錯誤池內是否有資料。
	 */
	public boolean isErrorPoolEmpty() {
		return error_pool.equals("");
	}

	/**
	 * 產生 Log 檔案。
	 * 
	 * @param error 記錄錯誤訊息。
	 */
	public void PoolOutput(String error) {
		exception_pool += mkdir();
		exception_pool += write(error);
	}

	/**
	 * 產生 Log 檔案。
	 */
	public void PoolOutput() {
		PoolOutput(error_pool);
	}

	/**
	 * 寫入記載錯誤的檔案。
	 * 
	 * @param msg 要寫入的資料。
	 * @return 回傳錯誤訊息。
	 */
	protected String write(String msg) {
		// One file per day, named by the date in yyyy-MM-dd form and opened in append mode; an
		// IOException comes back as text.
		String date = DateTime("yyyy-MM-dd");
		String error = "";
		File in_file = new File(err_path + date + ".txt");
		try (FileOutputStream fileWriter = new FileOutputStream(in_file, true)) {
			fileWriter.write(msg.getBytes(encode));
			fileWriter.flush();
		} catch (IOException ex) {
			error = ex.getMessage();
		}
		return error;
	}

	/**
	 * 產生記錄檔的目錄。
	 * 
	 * @return 回傳錯誤訊息。
	 */
	protected String mkdir() {
		// Creates only the last directory level; only a SecurityException yields an error text.
		File destDir = new File(err_path);
		String error = "";
		if (!destDir.exists()) {
			try {
				destDir.mkdir();
			} catch (SecurityException ex) {
				error = ex.getMessage();
			}
		}
		return error;
	}

	/**
	 * 取回現在時間。
	 * 
	 * @param df 取回的時間格式。
	 * @return 回傳指定格式的目前日期時間。
	 */
	public static String DateTime(String df) {
		DateFormat dateFormat = new SimpleDateFormat(df);
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * 清除錯誤池。
	 */
	private void CleanPool() {
		// Errors from writing the log become the new error pool, so isErrorPoolEmpty can be false
		// right after a pop.
		error_pool = exception_pool;
		exception_pool = "";
		msg_pool = "";
	}

	/**
	 * 顯示 Pop Window。
	 * 
	 * @param msg 輸出資訊。
	 */
	public void showDialog(String msg) {
		// Queued on the Swing event thread; the caller does not wait for the dialog to be
		// dismissed.
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frmv, msg, "Warning", JOptionPane.WARNING_MESSAGE));
	}

}
