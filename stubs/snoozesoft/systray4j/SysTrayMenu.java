/*
 * Opens a small 260 by 100 window instead of putting an icon in the system tray; its close button
 * does nothing, and the menu sits in a menu bar rather than popping up from a tray icon.
 */
package snoozesoft.systray4j;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

/**
 * 代替 SysTray for Java（snoozesoft.systray4j）的 SysTrayMenu。
 * 以一個小視窗代替系統匣：標題為提示文字，顯示目前圖示的檔名，選單列有各項目與分隔線
 * 左鍵按圖示一下或兩下會通知目前圖示的監聽器。
 */
public class SysTrayMenu {

	private JFrame frame;

	/**
	 * 顯示目前圖示檔名的標籤。
	 */
	private JLabel iconLabel = new JLabel("", JLabel.CENTER);

	private JMenu menu = new JMenu("選單");

	/**
	 * 目前的圖示。
	 */
	private SysTrayMenuIcon icon;

	public SysTrayMenu(SysTrayMenuIcon icon, String toolTip) {
		frame = new JFrame(toolTip);
		iconLabel.setToolTipText(toolTip);
		iconLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					SysTrayMenu.this.icon.clicked(e.getClickCount());
				}
			}
		});
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		frame.setJMenuBar(menuBar);
		frame.add(iconLabel);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setAutoRequestFocus(false);
		frame.setSize(260, 100);
		setIcon(icon);
		frame.setVisible(true);
	}

	public void addItem(SysTrayMenuItem item) {
		menu.add(item.menuItem);
	}

	public void addSeparator() {
		menu.addSeparator();
	}

	/**
	 * 更換顯示的圖示。
	 */
	public void setIcon(SysTrayMenuIcon icon) {
		this.icon = icon;
		iconLabel.setText(icon.getName());
	}
}
