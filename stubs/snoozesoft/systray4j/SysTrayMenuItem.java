package snoozesoft.systray4j;

import java.util.Vector;

import javax.swing.JMenuItem;

/**
 * 代替 SysTray for Java（snoozesoft.systray4j）的 SysTrayMenuItem：選到時以動作指令呼叫 menuItemSelected。
 */
public class SysTrayMenuItem {

	/**
	 * 顯示於選單的 Swing 項目。
	 */
	JMenuItem menuItem;

	private Vector<SysTrayMenuListener> listeners = new Vector<SysTrayMenuListener>();

	public SysTrayMenuItem(String label, String actionCommand) {
		this(new JMenuItem(label), actionCommand);
	}

	SysTrayMenuItem(JMenuItem menuItem, String actionCommand) {
		this.menuItem = menuItem;
		menuItem.addActionListener(e -> {
			SysTrayMenuEvent event = new SysTrayMenuEvent(this, actionCommand);
			for (SysTrayMenuListener listener : listeners) {
				listener.menuItemSelected(event);
			}
		});
	}

	public void addSysTrayMenuListener(SysTrayMenuListener listener) {
		listeners.add(listener);
	}
}
