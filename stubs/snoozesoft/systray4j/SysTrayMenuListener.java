package snoozesoft.systray4j;

import java.util.EventListener;

/**
 * 代替 SysTray for Java（snoozesoft.systray4j）的 SysTrayMenuListener，該套件沒有 registry 提供。
 */
public interface SysTrayMenuListener extends EventListener {

	/**
	 * 選了選單項目。
	 */
	void menuItemSelected(SysTrayMenuEvent e);

	/**
	 * 左鍵按一下圖示。
	 */
	void iconLeftClicked(SysTrayMenuEvent e);

	/**
	 * 左鍵按兩下圖示。
	 */
	void iconLeftDoubleClicked(SysTrayMenuEvent e);
}
