/*
 * Keeps only the icon's file name and reads no image file, unlike the library's icon, which is
 * loaded from that file for display in the tray.
 */
package snoozesoft.systray4j;

import java.io.File;
import java.util.Vector;

/**
 * 代替 SysTray for Java（snoozesoft.systray4j）的 SysTrayMenuIcon：只記住圖示的檔名，不讀取圖示檔。
 */
public class SysTrayMenuIcon {

	/**
	 * 圖示檔名（不含副檔名）。
	 */
	private String fileName;

	private Vector<SysTrayMenuListener> listeners = new Vector<SysTrayMenuListener>();

	public SysTrayMenuIcon(String fileName) {
		this.fileName = fileName;
	}

	public void addSysTrayMenuListener(SysTrayMenuListener listener) {
		listeners.add(listener);
	}

	/**
	 * @return 顯示用的名稱（檔名）。
	 */
	String getName() {
		return new File(fileName).getName();
	}

	/**
	 * 通知監聽器圖示被左鍵按了。
	 *
	 * @param clickCount 按的次數，2 為按兩下。
	 */
	void clicked(int clickCount) {
		SysTrayMenuEvent e = new SysTrayMenuEvent(this, "");
		for (SysTrayMenuListener listener : listeners) {
			if (clickCount == 2) {
				listener.iconLeftDoubleClicked(e);
			}
			else {
				listener.iconLeftClicked(e);
			}
		}
	}
}
