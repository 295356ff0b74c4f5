package snoozesoft.systray4j;

import javax.swing.JCheckBoxMenuItem;

/**
 * 代替 SysTray for Java（snoozesoft.systray4j）的 CheckableMenuItem：選到時先切換勾選狀態，再呼叫 menuItemSelected。
 */
public class CheckableMenuItem extends SysTrayMenuItem {

	public CheckableMenuItem(String label, String actionCommand) {
		super(new JCheckBoxMenuItem(label), actionCommand);
	}

	/**
	 * @return 是否勾選。
	 */
	public boolean getState() {
		return menuItem.isSelected();
	}

	/**
	 * @param state 是否勾選。
	 */
	public void setState(boolean state) {
		menuItem.setSelected(state);
	}
}
