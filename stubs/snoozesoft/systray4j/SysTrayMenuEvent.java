package snoozesoft.systray4j;

import java.util.EventObject;

/**
 * 代替 SysTray for Java（snoozesoft.systray4j）的 SysTrayMenuEvent。
 */
public class SysTrayMenuEvent extends EventObject {

	/**
	 * 動作指令。
	 */
	private String actionCommand;

	public SysTrayMenuEvent(Object source, String actionCommand) {
		super(source);
		this.actionCommand = actionCommand;
	}

	/**
	 * @return 動作指令。
	 */
	public String getActionCommand() {
		return actionCommand;
	}
}
