/*
 * Runs a desktop print service for point-of-sale devices. main reads key=value lines from
 * ./zpos.ini into the shared iniMap, and the constructor builds a Swing form and a system-tray
 * menu whose choices and text fields mirror those settings. start opens each configured serial
 * port, LAN printer address, Windows print queue and card reader, and wraps each one in a Queues
 * worker. It then passes all worker references, null for unused devices, to a new SocketServer and
 * AppWebSocketService. stop closes the servers and workers, clears the static references and
 * re-enables the form, so start and stop can alternate. saveData copies the form and the
 * DeviceFactory configs back into iniMap and rewrites the ini file with its keys sorted.
 */
package com.pelvivo;

import com.pelvivo.device.DeviceFactory;

import communication.CommPortIdentification;

import device.DeviceConfig;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

import snoozesoft.systray4j.CheckableMenuItem;
import snoozesoft.systray4j.SysTrayMenu;
import snoozesoft.systray4j.SysTrayMenuEvent;
import snoozesoft.systray4j.SysTrayMenuIcon;
import snoozesoft.systray4j.SysTrayMenuItem;
import snoozesoft.systray4j.SysTrayMenuListener;

/**
 * 列印用戶端
 *
 */
public class PrintClient extends JFrame implements ActionListener, SysTrayMenuListener {
	public static final boolean DEBUG = true;

	private static final long serialVersionUID = 1L;
	private static final int INIT_WIDTH = 220;
	private final int INIT_HEIGHT = 300;
	/** Initial an Icon:ICON_ON */
	public static final int ICON_ON = 1;
	/** Initial an Icon:ICON_OFF */
	public static final int ICON_OFF = 0;
	/** Initial an Icon:ICON_COM */
	public static final int ICON_COM = 2;
	/** Initial an Icon:ICON_ACT */
	public static final int ICON_ACT = 3;
	/**
	 * Status line at the bottom of the window; say() writes to it from anywhere, since it is
	 * static.
	 */
	private static Label lb = new Label("", Label.CENTER);
	/**
	 * Socket server built by createSocketServer on each start and shut down by stop; null until
	 * the first start.
	 */
	static SocketServer ls = null;

	private static JButton btnStart = new JButton("啟動");
	private static JButton btnSetting = new JButton("列印設定");

	/**
	 * Created in init before anything reads btnAdd or the edit buttons; setComponentsEnabled
	 * dereferences it, so it must not run before init.
	 */
	private static DeviceDialog deviceDialog;

	private static AppWebSocketService appWebSocketService;

	public static CommandESC esc = new CommandESC();
	/**
	 * Panels registered by init under the keys "top", "left" and "right".
	 */
	public static HashMap<String, JPanel> contentPanes = new HashMap<String, JPanel>();

	/**
	 * Serial ports for printers 1 to 4, the two-part receipt printer, the electronic receipt
	 * printer and the credit-card terminal. Their portList fills the matching Choice in init, and
	 * start opens them with setSerialPort.
	 */
	private static CommPort commProwillA = new CommPort();
	private static CommPort commProwillB = new CommPort();
	private static CommPort commProwillC = new CommPort();
	private static CommPort commProwillD = new CommPort();
	private static CommPort commReceipt = new CommPort();
	private static CommPort commEIReceipt = new CommPort();
	private static CommPort commCreditCard = new CommPort();
	/**
	 * Card-reader drivers whose portList fills portEasyCard and portIPassCard; start sets their
	 * root path, initialises them and passes the port number before wrapping them in a queue.
	 */
	private static easyPay oEasyPay = new easyPay();
	private static iPassPay oIPassPay = new iPassPay();

	/**
	 * Set up in init and started in the constructor after an optional same-day download check.
	 */
	public static EasyCardBlacklist ezCardBlc = new EasyCardBlacklist();

	/**
	 * Network printers A to J plus the LAN electronic receipt printer; start gives each one its IP
	 * from the matching PrintIp field and its port from the matching PrintPort string.
	 */
	private static LanPort LanProwillA = new LanPort();
	private static LanPort LanProwillB = new LanPort();
	private static LanPort LanProwillC = new LanPort();
	private static LanPort LanProwillD = new LanPort();
	private static LanPort LanProwillE = new LanPort();
	private static LanPort LanProwillF = new LanPort();
	private static LanPort LanProwillG = new LanPort();
	private static LanPort LanProwillH = new LanPort();
	private static LanPort LanProwillI = new LanPort();
	private static LanPort LanProwillJ = new LanPort();
	private static LanPort LanEIReceipt = new LanPort();

	/**
	 * Windows print-queue drivers for the back-office barcode printer and the four front-counter
	 * sticker printers, opened by name in start.
	 */
	private static WindowsDriver WDBarcoder = new WindowsDriver();
	private static WindowsDriver WDSticker1 = new WindowsDriver();
	private static WindowsDriver WDSticker2 = new WindowsDriver();
	private static WindowsDriver WDSticker3 = new WindowsDriver();
	private static WindowsDriver WDSticker4 = new WindowsDriver();

	/**
	 * IP text fields shown in the right panel; an empty field means that LAN printer is not used.
	 */
	private static TextField PrintIpA = new TextField("");
	private static TextField PrintIpB = new TextField("");
	private static TextField PrintIpC = new TextField("");
	private static TextField PrintIpD = new TextField("");
	private static TextField PrintIpE = new TextField("");
	private static TextField PrintIpF = new TextField("");
	private static TextField PrintIpG = new TextField("");
	private static TextField PrintIpH = new TextField("");
	private static TextField PrintIpI = new TextField("");
	private static TextField PrintIpJ = new TextField("");
	private static TextField PrintIpEIReceipt = new TextField("");

	/**
	 * TCP ports for the LAN printers, defaulting to "9100" and overridden in init by the
	 * PrintPortX ini keys; no form field edits them.
	 */
	private static String PrintPortA = "9100";
	private static String PrintPortB = "9100";
	private static String PrintPortC = "9100";
	private static String PrintPortD = "9100";
	private static String PrintPortE = "9100";
	private static String PrintPortF = "9100";
	private static String PrintPortG = "9100";
	private static String PrintPortH = "9100";
	private static String PrintPortI = "9100";
	private static String PrintPortJ = "9100";
	private static String PrintPortEIReceipt = "9100";

	// 選單候選字
	private static Choice portProwillA = new Choice();
	private static Choice portProwillB = new Choice();
	private static Choice portProwillC = new Choice();
	private static Choice portProwillD = new Choice();
	private static Choice portReceipt = new Choice();
	private static Choice portEIReceipt = new Choice();

	/**
	 * Item indexes drive cash(): 0 is "---", 1 to 4 are serial printers 1 to 4, 5 to 14 are LAN
	 * printers A to J, 15 is the LAN electronic receipt printer, 16 is the two-part receipt
	 * printer and 17 is the serial electronic receipt printer.
	 */
	public static Choice portCash = new Choice();
	public static Choice LabelDeviceA = new Choice();
	public static Choice LabelDeviceTypeA = new Choice();
	public static Choice EIPrinterType = new Choice();

	/**
	 * Filled in init with the names of every PrintService the JVM reports, after a leading "---".
	 */
	public static Choice portSticker1 = new Choice();
	public static Choice portSticker2 = new Choice();
	public static Choice portSticker3 = new Choice();
	public static Choice portSticker4 = new Choice();
	public static Choice portBarcoder = new Choice();
	public static Choice portCreditCard = new Choice();
	public static Choice portEasyCard = new Choice();
	public static Choice portIPassCard = new Choice();

	/**
	 * Tray menu checkbox mirroring the "autoStart" ini value.
	 */
	private CheckableMenuItem chItem;

	// 用來存放Queue的
	private static Queues queuesA = null;
	/**
	 * Worker slots filled by start: queuesA to D for serial printers 1 to 4, queuesE to N for LAN
	 * printers A to J, P1 to P4 for stickers, Q for the barcode printer, R for the credit card,
	 * and Ez and IPass for the card readers. Each stays null while its device is unused.
	 */
	private static Queues queuesB = null;
	private static Queues queuesC = null;
	private static Queues queuesD = null;
	private static Queues queuesE = null;
	private static Queues queuesF = null;
	private static Queues queuesG = null;
	private static Queues queuesH = null;
	private static Queues queuesI = null;
	private static Queues queuesJ = null;
	private static Queues queuesK = null;
	private static Queues queuesL = null;
	private static Queues queuesM = null;
	private static Queues queuesN = null;
	private static Queues queuesO = null;
	private static Queues queuesP1 = null;
	private static Queues queuesP2 = null;
	private static Queues queuesP3 = null;
	private static Queues queuesP4 = null;
	private static Queues queuesQ = null;
	private static Queues queuesR = null;
	private static Queues queuesEz = null;
	private static Queues queuesIPass = null;

	/**
	 * Worker for the LAN electronic receipt printer; unlike the other LAN slots, start needs only
	 * the IP to be non-empty to fill it.
	 */
	private static Queues queuesLanEIReceipt = null;

	/**
	 * Created by start only when the Machine setting is 1, and passed to the socket server
	 * together with the queues.
	 */
	private static MachineSocketClient oMachine = null;

	/**
	 * Receipt wrappers built by start for the serial two-part and electronic receipt printers;
	 * stop sets both back to null.
	 */
	private static Receipt receipt = null;
	private static Receipt EIreceipt = null;

	/** ini Map */
	public static HashMap<String, String> iniMap = new HashMap<String, String>();

	// Icon Setting
	private static final String toolTips = "ACME出單機、發票機列印服務";
	/**
	 * Array order matches ICON_OFF, ICON_ON, ICON_COM and ICON_ACT (0 to 3), so changeIcon can
	 * index it directly with those constants.
	 */
	static final SysTrayMenuIcon icons[] = {
		new SysTrayMenuIcon("./icons/icon_off"), new SysTrayMenuIcon("./icons/icon_on"),
		new SysTrayMenuIcon("./icons/icon_dev"), new SysTrayMenuIcon("./icons/icon_act"),
	};
	/**
	 * Created by createMenu during init; changeIcon dereferences it, so it must not be called
	 * earlier.
	 */
	static SysTrayMenu menu;

	static int currentIndexIcon;

	/**
	 * Read from the "DebugMode" ini key in the constructor and stays false when the key is
	 * missing; debug() exposes it.
	 */
	private static boolean DebugMode = false;

	/** Web Socket Port 普通連線*/
	public static final int WebSocketPort = 9100;
	/** Web Socket Port SSL加密連線*/
	public static final int WebSocketSSLPort = 9111;
	/** 假如有修改列印服務版本，這邊要修改。*/
	public static final String VersionNumber = "3.6.5.0";

	/**
	 * Tray checkbox mirroring EcrAPI.active; toggling it stores the state under "EcrMode" and
	 * stops the service.
	 */
	private CheckableMenuItem ecrSwitchChItem;

	/**
	 * Sticker (front) and barcode (back) print settings loaded by fSettingPrintParameters, edited
	 * in settingPrinter and written back by saveData; 0 means unset.
	 */
	private int iFrontWidth = 0;
	private int iFrontHight = 0;
	private int iFrontDPI = 0;
	private int iFrontDirect = 0;
	private int iBackWidth = 0;
	private int iBackHight = 0;
	private int iBackDPI = 0;
	private int iBackDirect = 0;
	/**
	 * Credit-card serial settings loaded by fSettingCreditParameters and written back by saveData;
	 * start reads the ini keys directly rather than these fields.
	 */
	private int iBaudRate = 0;
	private int iTransBit = 0;
	private char cParity = ' ';
	private int iStopBit = 0;
	/**
	 * Mode flag from the "Machine" key; only the value 1 makes start open the MachineSocketClient
	 * with the company, store and station values below.
	 */
	private int iMachine = 0;
	private String sCompName = "";
	private String sStore_no = "";
	private String sStation_no = "";
	private PrintStream psOut = null;
	private PrintStream psErr = null;
	/**
	 * Default 5, replaced by initImgCutPreWrap from the "imgCutPreWrap" ini key.
	 */
	public static int imgCutPreWrap = 5;

	/**
	 * Entry point. The order matters: iniMap must be filled and the device configs loaded before
	 * the constructor, because init reads both to build the form and autoStart may call start at
	 * once. Any exception thrown here, including from the constructor, is only logged, so a
	 * failure can leave no window open.
	 */
	@SuppressWarnings("deprecation")
	public static void main(String args[]) {
		try {
			// The file is read with the platform default charset, and saveData writes it the same
			// way.
			File file = new File("./zpos.ini");
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String data = null;
			// Each line is echoed to standard output. Only lines that split into exactly two parts
			// on "=" are kept, so a value containing "=" or a line without one is dropped. Spaces
			// are removed from the key, but the value keeps them; for "port = 9100" the key is
			// "port" and the value is " 9100", which later readers trim.
			while ((data = br.readLine()) != null) {
				System.out.println(data);
				String arr[] = data.split("=");
				if (arr.length == 2) {
					PrintClient.iniMap.put(arr[0].replace(" ", ""), arr[1]);
				}
			}
			br.close();
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			// For each Ecr key, a missing entry is seeded from the EcrAPI default so saveData
			// persists it, while a present entry overrides that default. A boolean is true only
			// when the trimmed value is exactly "true".
			if (!iniMap.containsKey("EcrMode")) {
				iniMap.put("EcrMode", String.valueOf(EcrAPI.active));
			}
			else {
				EcrAPI.active = iniMap.get("EcrMode").trim().equals("true");
			}
			if (!iniMap.containsKey("EcrTimestamp")) {
				iniMap.put("EcrTimestamp", String.valueOf(EcrAPI.activeTimestamp));
			}
			else {
				EcrAPI.activeTimestamp = iniMap.get("EcrTimestamp").trim().equals("true");
			}
			// For the path and file keys, a missing entry is seeded from the EcrAPI field and the
			// trimmed map value is then copied back, so both always agree.
			if (!iniMap.containsKey("EcrRoot")) {
				iniMap.put("EcrRoot", EcrAPI.directory);
			}
			EcrAPI.directory = iniMap.get("EcrRoot").trim();
			if (!iniMap.containsKey("EcrInDataFile")) {
				iniMap.put("EcrInDataFile", EcrAPI.inDataFile);
			}
			EcrAPI.inDataFile = iniMap.get("EcrInDataFile").trim();
			if (!iniMap.containsKey("EcrOutDataFile")) {
				iniMap.put("EcrOutDataFile", EcrAPI.outDataFile);
			}
			EcrAPI.outDataFile = iniMap.get("EcrOutDataFile").trim();
			if (!iniMap.containsKey("EcrExeFile")) {
				iniMap.put("EcrExeFile", EcrAPI.exeFile);
			}
			EcrAPI.exeFile = iniMap.get("EcrExeFile").trim();
			// Parses imgCutPreWrap before the window exists; a non-numeric value throws here and
			// ends main in the catch.
			initImgCutPreWrap();
			// Seeded so that createWebSocketService always finds the key.
			if (!iniMap.containsKey("WebSocketServicePort")) {
				iniMap.put("WebSocketServicePort", "1222");
			}
			// Must come before the constructor, because renderDeviceSettingComponent adds one edit
			// row per loaded config.
			loadDeviceConfig();
			CommPortIdentification.init();
			@SuppressWarnings("unused")
			PrintClient pt = new PrintClient();

			// The optional helper process is started only after the window is built, and only when
			// phpDaemon is exactly "1".
			if ("1".equals(iniMap.get("phpDaemon"))) {
				CmdRunTime runtime = new CmdRunTime(iniMap.get("phpPath"), iniMap.get("phpSec"));
				runtime.start();
			}
		}
		catch (Exception ex) {
			Logger.error("主程式 Enter", ex);
		}
	}

	/**
	 * Resolves the image wrap setting. A missing key is first seeded with the current value (5) so
	 * saveData keeps it. The trimmed text is then used if non-empty, and an empty value falls back
	 * to 5; "8" gives 8, while "abc" throws NumberFormatException to the caller.
	 */
	private static void initImgCutPreWrap() {
		if (!iniMap.containsKey("imgCutPreWrap")) {
			iniMap.put("imgCutPreWrap", String.valueOf(imgCutPreWrap));
		}
		String cutPreWrap = iniMap.get("imgCutPreWrap").trim();
		imgCutPreWrap = (cutPreWrap != null &&
			!cutPreWrap.equals("") ? Integer.valueOf(cutPreWrap).intValue() : 5);
	}

	/**
	 * Builds the form, shows it, and, when autoStart is "true", starts the service at once; start
	 * hides the window again on success. The debug flag is read after that, so a missing
	 * "DebugMode" key only logs an error and leaves debugging off.
	 */
	public PrintClient() {
		super("POS裝置設定");
		init();
		try {
			if ("true".equals(iniMap.get("autoStart"))) {
				setVisible(true);
				start();	//	自動啟動
			}
			else {
				setVisible(true);
			}
		}
		catch (Exception ex) {
			Logger.error("PrintClient Auto Start", ex);
		}
		try {
			DebugMode = iniMap.get("DebugMode").equals("true");
		}
		catch (Exception ex) {
			Logger.error("Set Debug Mode", ex);
		}

		// The blacklist is refreshed at most once per day at launch, before its background service
		// starts.
		if (ezCardBlc.notDownloadedToday()) {
			ezCardBlc.handle();
		}
		ezCardBlc.startService();
	}

	/**
	 * Lays out the form in three rows of the content pane: an address header, a centre split into
	 * left and right panels of device selectors, and a bottom row with the status label and
	 * buttons. Each selector is preselected from iniMap. Value loading (print, credit and machine
	 * parameters) happens here too, so a non-numeric ini value for those throws out of the
	 * constructor.
	 */
	private void init() {

		// The blacklist and the device dialog get this frame before any component that uses them
		// is added.
		ezCardBlc.setup(this);

		DeviceDialog.btnStyle.copy(btnStart);
		deviceDialog = new DeviceDialog(this);

		setIconImage(new ImageIcon(this.getClass().getResource("box.png")).getImage());

		// 取得螢幕的大小
		Dimension dimScreen = Toolkit.getDefaultToolkit().getScreenSize();
		// Scales the 720 by 480 base size by screen DPI: 144 dpi or more gives 1.5 (1080 by 720),
		// 120 to 143 gives 1.25 (900 by 600), and anything lower keeps 1. The window is then
		// centred on the screen.
		float dpi = Toolkit.getDefaultToolkit().getScreenResolution();
		fSettingPrintParameters();

		int xScale = 720;
		int yScale = 480;
		float fRate = 1;
		if (dpi >= 144) {
			fRate = 1.5f;
		}
		else if (dpi >= 120) {
			fRate = 1.25f;
		}
		else {
			fRate = 1f;
		}
		xScale = Math.round(xScale * fRate);
		yScale = Math.round(yScale * fRate);

		// 本視窗的大小  令視窗產生在螢幕中間
		int xPos = (dimScreen.width - xScale) / 2;
		int yPos = (dimScreen.height - yScale) / 2;

		this.setBounds(xPos, yPos, xScale, yScale);
		this.setResizable(true);

		// All four icons get the listener, so clicks keep working whichever icon changeIcon shows.
		icons[0].addSysTrayMenuListener(this);
		icons[1].addSysTrayMenuListener(this);
		icons[2].addSysTrayMenuListener(this);
		icons[3].addSysTrayMenuListener(this);

		getContentPane().setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

		JPanel panelTop = new JPanel();
		panelTop.setLayout(new GridLayout(1, 4));
		panelTop.add(new Label(""));

		Label labelIPTitle = new Label("本機內部網路IP：");
		panelTop.add(labelIPTitle);
		String ipAddr = "";
		// Shows the first non-loopback IPv4 address of the interface named "eth1". The labelled
		// break leaves the block as soon as one is found or the interface is missing, and the
		// label stays blank otherwise.
		ipLookup: {
			Enumeration<InetAddress> inetAddress;
			try {
				final String interfaceName = "eth1";
				NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
				if (networkInterface == null) {
					break ipLookup;
				}
				inetAddress = networkInterface.getInetAddresses();
				while (inetAddress.hasMoreElements()) {
					InetAddress currentAddress = inetAddress.nextElement();
					if (currentAddress instanceof Inet4Address && !currentAddress.isLoopbackAddress()) {
						ipAddr = currentAddress.getHostAddress();
						break ipLookup;
					}
				}
			}
			catch (SocketException e1) {
				e1.printStackTrace();
			}
		}
		Label ipLabel = new Label(ipAddr);
		ipLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 15));
		panelTop.add(ipLabel);
		panelTop.add(new Label(""));

		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		getContentPane().add(panelTop, gbc);
		// Registered so other code can reach the panel by key.
		contentPanes.put("top", panelTop);

		JPanel panelCenter = new JPanel();
		panelCenter.setLayout(new GridLayout(1, 2));
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 1;
		getContentPane().add(panelCenter, gbc);

		JPanel panelLeft = new JPanel();
		panelLeft.setLayout(new GridBagLayout());
		panelLeft.setBorder(BorderFactory.createLineBorder(Color.black));

		panelCenter.add(panelLeft);
		contentPanes.put("left", panelLeft);

		// The left panel never sets gridx, so it stays RELATIVE and each label and its Choice land
		// side by side on the row given by gridy. The same constraints object keeps its gridy for
		// renderDeviceSettingComponent later.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.5;

		//設定 prowillPortA
		panelLeft.add(new Label("設定出單機1位置："), c);
		// Pattern for every selector: "---" is added first as index 0, meaning unused.
		// select(String) then marks the saved value, and a saved value not in the list leaves
		// "---" selected. start and cash treat index 0 as not configured.
		portProwillA.add("---");
		for (String s : commProwillA.portList) {
			portProwillA.add(s);
		}
		portProwillA.select(iniMap.get("prowillPortA"));
		panelLeft.add(portProwillA, c);

		//設定 prowillPortB
		c.gridy = 1;
		panelLeft.add(new Label("設定出單機2位置："), c);
		portProwillB.add("---");
		for (String s : commProwillB.portList) {
			portProwillB.add(s);
		}
		portProwillB.select(iniMap.get("prowillPortB"));
		panelLeft.add(portProwillB, c);

		//設定 prowillPortC
		c.gridy = 2;
		panelLeft.add(new Label("設定出單機3位置："), c);
		portProwillC.add("---");
		for (String s : commProwillC.portList) {
			portProwillC.add(s);
		}
		portProwillC.select(iniMap.get("prowillPortC"));
		panelLeft.add(portProwillC, c);

		//設定 prowillPortD
		c.gridy = 3;
		panelLeft.add(new Label("設定出單機4位置："), c);
		portProwillD.add("---");
		for (String s : commProwillD.portList) {
			portProwillD.add(s);
		}
		portProwillD.select(iniMap.get("prowillPortD"));
		panelLeft.add(portProwillD, c);

		//設定 receiptPort
		c.gridy = 4;
		panelLeft.add(new Label("設定二聯發票機位置："), c);
		portReceipt.add("---");
		for (String s : commReceipt.portList) {
			portReceipt.add(s);
		}
		portReceipt.select(iniMap.get("receiptPort"));
		panelLeft.add(portReceipt, c);

		//設定 EIreceiptPort
		c.gridy = 5;
		panelLeft.add(new Label("設定電子式發票機位置："), c);
		portEIReceipt.add("---");
		for (String s : commEIReceipt.portList) {
			portEIReceipt.add(s);
		}
		portEIReceipt.select(iniMap.get("EIreceiptPort"));
		panelLeft.add(portEIReceipt, c);

		//設定 電子發票機機器類型
		c.gridy = 6;
		panelLeft.add(new Label("設定電子發票機型號："), c);
		// Fixed list of electronic receipt printer models; the selected text becomes the printer
		// type passed to the receipt printer queues.
		EIPrinterType.add("---");
		EIPrinterType.add("EPSON_T70");
		EIPrinterType.add("HPRT_805");
		EIPrinterType.add("HPRT_809");
		EIPrinterType.add("PROWILL_8252X");
		EIPrinterType.add("PROWILL_PD_X326");
		EIPrinterType.add("PARTNER_RP_700");
		EIPrinterType.add("EPSON_T88VI");
		EIPrinterType.select(iniMap.get("EIPrinterType"));
		panelLeft.add(EIPrinterType, c);

		//設定 portCash
		c.gridy = 7;
		panelLeft.add(new Label("連接錢櫃的裝置："), c);
		// Item order defines the index mapping used by the switch in cash(); adding or reordering
		// items requires changing that switch.
		portCash.add("---");
		portCash.add("出單機1");
		portCash.add("出單機2");
		portCash.add("出單機3");
		portCash.add("出單機4");
		portCash.add("LanPort出單機 A");
		portCash.add("LanPort出單機 B");
		portCash.add("LanPort出單機 C");
		portCash.add("LanPort出單機 D");
		portCash.add("LanPort出單機 E");
		portCash.add("LanPort出單機 F");
		portCash.add("LanPort出單機 G");
		portCash.add("LanPort出單機 H");
		portCash.add("LanPort出單機 I");
		portCash.add("LanPort出單機 J");
		portCash.add("LanPort電子發票機");
		portCash.add("二聯發票機");
		portCash.add("電子式發票機");

		portCash.select(iniMap.get("cashPort"));
		panelLeft.add(portCash, c);

		// 設定貼紙機裝置
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);

		// One list of system printers feeds all four sticker choices and the barcode choice, so
		// they offer the same names.
		c.gridy = 8;
		panelLeft.add(new Label("前台貼紙機位置1："), c);
		portSticker1.add("---");
		for (PrintService printer : printServices) {
			portSticker1.add(printer.getName());
		}
		portSticker1.select(iniMap.get("StickerPort1"));
		panelLeft.add(portSticker1, c);

		c.gridy = 9;
		panelLeft.add(new Label("前台貼紙機位置2："), c);
		portSticker2.add("---");
		for (PrintService printer : printServices) {
			portSticker2.add(printer.getName());
		}
		portSticker2.select(iniMap.get("StickerPort2"));
		panelLeft.add(portSticker2, c);

		c.gridy = 10;
		panelLeft.add(new Label("前台貼紙機位置3："), c);
		portSticker3.add("---");
		for (PrintService printer : printServices) {
			portSticker3.add(printer.getName());
		}
		portSticker3.select(iniMap.get("StickerPort3"));
		panelLeft.add(portSticker3, c);

		c.gridy = 11;
		panelLeft.add(new Label("前台貼紙機位置4："), c);
		portSticker4.add("---");
		for (PrintService printer : printServices) {
			portSticker4.add(printer.getName());
		}
		portSticker4.select(iniMap.get("StickerPort4"));
		panelLeft.add(portSticker4, c);

		// 設定後台條碼機裝置
		c.gridy = 12;
		panelLeft.add(new Label("後台條碼機位置："), c);
		portBarcoder.add("---");
		for (PrintService printer : printServices) {
			portBarcoder.add(printer.getName());
		}

		portBarcoder.select(iniMap.get("BarcoderPort"));
		panelLeft.add(portBarcoder, c);

		// 設定信用卡機器裝置
		c.gridy = 13;
		panelLeft.add(new Label("設定信用卡機位置："), c);
		portCreditCard.add("---");
		for (String s : commCreditCard.portList) {
			portCreditCard.add(s);
		}
		portCreditCard.select(iniMap.get("CreditCardPort"));
		// Loads credit-card serial settings from iniMap; defaults are 9600 baud, 7 data bits,
		// parity 'E' and 1 stop bit.
		fSettingCreditParameters();
		panelLeft.add(portCreditCard, c);

		// Sets iMachine, and with value 1 also the company, store and station strings that start
		// passes to MachineSocketClient.
		fSettingMachineParameters();

		JPanel panelRight = new JPanel();
		panelRight.setLayout(new GridBagLayout());
		panelRight.setBorder(BorderFactory.createLineBorder(Color.black));

		panelCenter.add(panelRight);
		contentPanes.put("right", panelRight);

		// The right panel uses two explicit columns: gridx 0 for the label and gridx 1 for the
		// field, with gridy counting rows 0 to 12.
		GridBagConstraints d = new GridBagConstraints();
		d.fill = GridBagConstraints.BOTH;
		d.weightx = 0.5;
		d.gridx = 0;
		d.gridy = 0;
		d.gridx = 0;

		panelRight.add(new Label("設定出單機A IP位置："), d);
		PrintIpA.setText(iniMap.get("PrintIpA"));
		PrintIpA.setSize(100, 10);
		d.gridx = 1;
		panelRight.add(PrintIpA, d);
		// Only the port string is loaded here; it has no field on the form.
		PrintPortA = iniMap.getOrDefault("PrintPortA", PrintPortA);

		d.gridx = 0;
		d.gridy = 1;
		panelRight.add(new Label("設定出單機B IP位置："), d);
		PrintIpB.setText(iniMap.get("PrintIpB"));
		PrintIpB.setSize(100, 10);
		d.gridx = 1;
		panelRight.add(PrintIpB, d);
		PrintPortB = iniMap.getOrDefault("PrintPortB", PrintPortB);

		d.gridx = 0;
		d.gridy = 2;
		panelRight.add(new Label("設定出單機C IP位置："), d);
		PrintIpC.setText(iniMap.get("PrintIpC"));
		PrintIpC.setSize(100, 10);
		d.gridx = 1;
		panelRight.add(PrintIpC, d);
		PrintPortC = iniMap.getOrDefault("PrintPortC", PrintPortC);

		d.gridx = 0;
		d.gridy = 3;
		panelRight.add(new Label("設定出單機D IP位置："), d);
		PrintIpD.setText(iniMap.get("PrintIpD"));
		PrintIpD.setSize(100, 10);
		d.gridx = 1;
		panelRight.add(PrintIpD, d);
		PrintPortD = iniMap.getOrDefault("PrintPortD", PrintPortD);

		d.gridx = 0;
		d.gridy = 4;
		panelRight.add(new Label("設定出單機E IP位置："), d);
		PrintIpE.setText(iniMap.get("PrintIpE"));
		PrintIpE.setSize(100, 10);
		d.gridx = 1;
		panelRight.add(PrintIpE, d);
		PrintPortE = iniMap.getOrDefault("PrintPortE", PrintPortE);

		d.gridx = 0;
		d.gridy = 5;
		panelRight.add(new Label("設定出單機F IP位置："), d);
		PrintIpF.setText(iniMap.get("PrintIpF"));
		PrintIpF.setSize(100, 10);
		d.gridx = 1;
		panelRight.add(PrintIpF, d);
		PrintPortF = iniMap.getOrDefault("PrintPortF", PrintPortF);

		d.gridx = 0;
		d.gridy = 6;
		panelRight.add(new Label("設定出單機G IP位置："), d);
		PrintIpG.setText(iniMap.get("PrintIpG"));
		PrintIpG.setSize(100, 10);
		d.gridx = 1;
		panelRight.add(PrintIpG, d);
		PrintPortG = iniMap.getOrDefault("PrintPortG", PrintPortG);

		d.gridx = 0;
		d.gridy = 7;
		panelRight.add(new Label("設定出單機H IP位置："), d);
		PrintIpH.setText(iniMap.get("PrintIpH"));
		PrintIpH.setSize(100, 10);
		d.gridx = 1;
		panelRight.add(PrintIpH, d);
		PrintPortH = iniMap.getOrDefault("PrintPortH", PrintPortH);

		d.gridx = 0;
		d.gridy = 8;
		panelRight.add(new Label("設定出單機I IP位置："), d);
		PrintIpI.setText(iniMap.get("PrintIpI"));
		PrintIpI.setSize(100, 10);
		d.gridx = 1;
		panelRight.add(PrintIpI, d);
		PrintPortI = iniMap.getOrDefault("PrintPortI", PrintPortI);

		d.gridx = 0;
		d.gridy = 9;
		panelRight.add(new Label("設定出單機J IP位置："), d);
		PrintIpJ.setText(iniMap.get("PrintIpJ"));
		PrintIpJ.setSize(100, 10);
		d.gridx = 1;
		panelRight.add(PrintIpJ, d);
		PrintPortJ = iniMap.getOrDefault("PrintPortJ", PrintPortJ);

		d.gridx = 0;
		d.gridy = 10;
		panelRight.add(new Label("設定電子發票機 IP位置："), d);
		PrintIpEIReceipt.setText(iniMap.get("PrintIpEIReceipt"));
		PrintIpEIReceipt.setSize(100, 10);
		d.gridx = 1;
		panelRight.add(PrintIpEIReceipt, d);
		PrintPortEIReceipt = iniMap.getOrDefault("PrintPortEIReceipt", PrintPortEIReceipt);

		d.gridx = 0;
		d.gridy = 11;
		panelRight.add(new Label("設定一卡通卡機位置："), d);
		portIPassCard.add("---");
		for (String s : oIPassPay.portList) {
			portIPassCard.add(s);
		}
		portIPassCard.select(iniMap.get("IPassCardPort"));

		d.gridx = 1;
		panelRight.add(portIPassCard, d);

		d.gridx = 0;
		d.gridy = 12;
		panelRight.add(new Label("設定悠遊卡機位置："), d);
		portEasyCard.add("---");
		for (String s : oEasyPay.portList) {
			portEasyCard.add(s);
		}
		portEasyCard.select(iniMap.get("EasyCardPort"));

		d.gridx = 1;
		panelRight.add(portEasyCard, d);

		// The bottom row holds two stacked strips: the status label and the buttons (add device,
		// print settings, start/stop).
		JPanel panelBottom = new JPanel();
		panelBottom.setLayout(new GridLayout(2, 1));
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 2;
		getContentPane().add(panelBottom, gbc);

		JPanel panelBottomChild_1 = new JPanel();
		panelBottomChild_1.setLayout(new FlowLayout(FlowLayout.CENTER));
		panelBottom.add(panelBottomChild_1);
		panelBottomChild_1.add(lb);

		JPanel panelBottomChild_2 = new JPanel();
		panelBottomChild_2.setLayout(new FlowLayout(FlowLayout.CENTER));
		panelBottom.add(panelBottomChild_2);

		panelBottomChild_2.add(deviceDialog.btnAdd);

		// Opens the paper-size dialog; its values are saved to the ini file only if every entry
		// parses.
		btnSetting.addActionListener(e -> settingPrinter());
		btnSetting.setPreferredSize(new Dimension(140, 28));
		panelBottomChild_2.add(btnSetting);

		// The action command toggles between "start" and "stop" via setComponentsEnabled, and
		// actionPerformed routes on it.
		btnStart.setActionCommand("start");
		btnStart.addActionListener(this);
		btnStart.setPreferredSize(new Dimension(140, 28));
		panelBottomChild_2.add(btnStart);

		// Appends one row per configured device to the two panels, continuing from the rows
		// already used by c and d.
		renderDeviceSettingComponent(panelLeft, c, panelRight, d);

		// The tray menu is built last, after all listeners exist.
		createMenu();
	}

	/**
	 * Handles the start/stop button by action command; any other command is ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("start")) {
			start();
		}
		else if (e.getActionCommand().equals("stop")) {
			stop();
		}
	}

	/**
	 * Reflects the DebugMode ini value read when the window was built.
	 */
	public static boolean debug() {
		return DebugMode;
	}

	/**
	 * Sets the status label text.
	 */
	public static void say(String text) {
		lb.setText(text);
	}

	/**
	 * Returns the selected electronic receipt printer model, or "---" when none is chosen; start
	 * reads it at the moment each queue is built.
	 */
	public String fGetPrinterType() {
		return EIPrinterType.getSelectedItem();
	}

	/**
	 * Shows the message and then ends the whole JVM.
	 */
	public static void fShowMessage(String sMessage) {
		javax.swing.JOptionPane.showMessageDialog(null, sMessage);
		System.exit(0);
	}

	/** 觸發錢櫃 */
	public void cash() {
		// Opens the cash drawer through the device chosen in portCash. It only works while the
		// service runs, which setComponentsEnabled(false) marks by setting the button text to
		// "停止". Each branch first checks that the chosen device is configured and shows a message
		// instead of sending when it is not.
		if (btnStart.getText().equals("停止")) {
			System.out.println("pccash call " + portCash.getSelectedIndex());
			// Serial printers get the MC.cash bytes directly, while LAN printers and the serial
			// electronic receipt printer get the "&cash#" command encoded by CommandESC.
			switch (portCash.getSelectedIndex()) {
			case 0:
				javax.swing.JOptionPane.showMessageDialog(this, "您尚未設定錢櫃連接的裝備");
				break;
			case 1:
				if (portProwillA.getSelectedIndex() == 0) {
					javax.swing.JOptionPane.showMessageDialog(this, "您尚未設定出單機1位置");
				}
				else {
					commProwillA.sendMsg(MC.cash);
				}
				break;
			case 2:
				if (portProwillB.getSelectedIndex() == 0) {
					javax.swing.JOptionPane.showMessageDialog(this, "您尚未設定出單機2位置");
				}
				else {
					commProwillB.sendMsg(MC.cash);
				}
				break;
			case 3:
				if (portProwillC.getSelectedIndex() == 0) {
					javax.swing.JOptionPane.showMessageDialog(this, "您尚未設定出單機3位置");
				}
				else {
					commProwillC.sendMsg(MC.cash);
				}
				break;
			case 4:
				if (portProwillD.getSelectedIndex() == 0) {
					javax.swing.JOptionPane.showMessageDialog(this, "您尚未設定出單機4位置");
				}
				else {
					commProwillD.sendMsg(MC.cash);
				}
				break;
			case 5:
				if (PrintIpA.getText().equals("")) {
					javax.swing.JOptionPane.showMessageDialog(this, "您尚未設定網路出單機A的IP位置");
				}
				else {
					ArrayList<Byte> message = new CommandESC().encode("&cash#");
					LanProwillA.sendMsg(message);
				}
				break;
			// Indexes 6 to 15 map onto parallel arrays by subtracting 6. For example, index 9
			// ("LanPort出單機 E") gives lan 3, so PrintIpE is checked and LanProwillE receives the
			// command, and index 15 gives lan 9, the LAN electronic receipt printer.
			case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15:
				// LanPort出單機 B-J、LanPort電子發票機
				TextField[] lanIps = {PrintIpB, PrintIpC, PrintIpD, PrintIpE, PrintIpF, PrintIpG, PrintIpH, PrintIpI, PrintIpJ, PrintIpEIReceipt};
				LanPort[] lanPorts = {LanProwillB, LanProwillC, LanProwillD, LanProwillE, LanProwillF, LanProwillG, LanProwillH, LanProwillI, LanProwillJ, LanEIReceipt};
				int lan = portCash.getSelectedIndex() - 6;
				if (lanIps[lan].getText().equals("")) {
					javax.swing.JOptionPane.showMessageDialog(this, "您尚未設定" + portCash.getSelectedItem() + "的IP位置");
				}
				else {
					lanPorts[lan].sendMsg(new CommandESC().encode("&cash#"));
				}
				break;
			case 16:
				if (portReceipt.getSelectedIndex() == 0) {
					javax.swing.JOptionPane.showMessageDialog(this, "您尚未設定二聯式發票機位置");
				}
				else {
					commReceipt.sendMsg(MC.cash);
				}
				break;
			case 17:
				if (portEIReceipt.getSelectedIndex() == 0) {
					javax.swing.JOptionPane.showMessageDialog(this, "您尚未設定電子式發票機位置");
				}
				else {
					commEIReceipt.sendMsg(new CommandESC().encode("&cash#"));
				}
				break;
			}
		}
		else {
			javax.swing.JOptionPane.showMessageDialog(this, "您尚未啟動服務");
		}
	}

	/** 儲存ini檔案資料 */
	public void saveData() {
		//設定 prowillPortA
		iniMap.put("prowillPortA", portProwillA.getSelectedItem());
		//設定 prowillPortB
		iniMap.put("prowillPortB", portProwillB.getSelectedItem());
		//設定 prowillPortC
		iniMap.put("prowillPortC", portProwillC.getSelectedItem());
		//設定 prowillPortD
		iniMap.put("prowillPortD", portProwillD.getSelectedItem());
		//設定 portReceipt
		iniMap.put("receiptPort", portReceipt.getSelectedItem());
		//設定 portEIReceipt
		iniMap.put("EIreceiptPort", portEIReceipt.getSelectedItem());
		//設定 機器類型
		iniMap.put("EIPrinterType", EIPrinterType.getSelectedItem());
		//設定 portSticker
		iniMap.put("StickerPort1", portSticker1.getSelectedItem());
		iniMap.put("StickerPort2", portSticker2.getSelectedItem());
		iniMap.put("StickerPort3", portSticker3.getSelectedItem());
		iniMap.put("StickerPort4", portSticker4.getSelectedItem());
		iniMap.put("BarcoderPort", portBarcoder.getSelectedItem());
		//設定 portCash
		iniMap.put("cashPort", portCash.getSelectedItem());

		//Lan Port
		iniMap.put("PrintIpA", PrintIpA.getText());
		iniMap.put("PrintIpB", PrintIpB.getText());
		iniMap.put("PrintIpC", PrintIpC.getText());
		iniMap.put("PrintIpD", PrintIpD.getText());
		iniMap.put("PrintIpE", PrintIpE.getText());
		iniMap.put("PrintIpF", PrintIpF.getText());
		iniMap.put("PrintIpG", PrintIpG.getText());
		iniMap.put("PrintIpH", PrintIpH.getText());
		iniMap.put("PrintIpI", PrintIpI.getText());
		iniMap.put("PrintIpJ", PrintIpJ.getText());
		iniMap.put("PrintIpEIReceipt", PrintIpEIReceipt.getText());

		// USB Port
		iniMap.put("LabelDevice", LabelDeviceA.getSelectedItem());
		iniMap.put("LabelDeviceType", LabelDeviceTypeA.getSelectedItem());

		// Numeric print, credit and machine settings are written from the in-memory fields rather
		// than re-read from the ini file, so values changed in settingPrinter are what get saved.
		iniMap.put("frontWidth", String.valueOf(fGetFrontWidth()));
		iniMap.put("frontHeight", String.valueOf(fGetFrontHeight()));
		iniMap.put("frontDPI", String.valueOf(fGetFrontDPI()));
		iniMap.put("frontDirect", String.valueOf(fGetFrontDirect()));
		iniMap.put("backWidth", String.valueOf(fGetBackWidth()));
		iniMap.put("backHeight", String.valueOf(fGetBackHeight()));
		iniMap.put("backDPI", String.valueOf(fGetBackDPI()));
		iniMap.put("backDirect", String.valueOf(fGetBackDirect()));

		iniMap.put("CreditCardPort", portCreditCard.getSelectedItem());
		iniMap.put("BaudRate", String.valueOf(fGetBaudRate()));
		iniMap.put("TransBit", String.valueOf(fGetTransBit()));
		iniMap.put("Parity", String.valueOf(fGetParity()));
		iniMap.put("StopBit", String.valueOf(fGetStopBit()));

		iniMap.put("EasyCardPort", portEasyCard.getSelectedItem());
		// The card reader root paths keep any existing value and are otherwise seeded with
		// "../ezCard" and "../ipass", so they appear in the saved file.
		String sEzCardRoot = (iniMap.containsKey("ezCardRoot") ? iniMap.get("ezCardRoot") : "../ezCard");
		iniMap.put("ezCardRoot", sEzCardRoot);

		iniMap.put("IPassCardPort", portIPassCard.getSelectedItem());
		String sIPassRoot = (iniMap.containsKey("iPassRoot") ? iniMap.get("iPassRoot") : "../ipass");
		iniMap.put("iPassRoot", sIPassRoot);


		iniMap.put("Machine", String.valueOf(fGetMachine()));

		// Serialises the DeviceFactory configs into the "deviceConfigs" key before writing, so the
		// file carries the current device list.
		saveDeviceConfig();

		BufferedWriter fw = null;
		try {
			// Writes every key in sorted order as key=value joined by "\n", with no trailing
			// newline, overwriting ./zpos.ini. Values are written untrimmed, and keys loaded from
			// the file but never touched by the form are kept. A write error is only logged.
			ArrayList<String> sortedKeys = new ArrayList<String>(iniMap.keySet());
			Collections.sort(sortedKeys);
			String lines = "";
			for (String x : sortedKeys) {
				if (lines.equals("")) {
					lines = x + "=" + iniMap.get(x);
				}
				else {
					lines += "\n" + x + "=" + iniMap.get(x);
				}
			}
			fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("./zpos.ini")));
			fw.write(lines);
		}
		catch (Exception e) {
			Logger.error("Save zpos.ini", e);
		}
		finally {
			try {
				if (fw != null) {
					fw.flush();
					fw.close();
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Reports whether any non-zero value appears twice, with zero meaning unused. The array is
	 * sorted in place, so duplicates become neighbours. For example, {2,0,2,3,0,0} sorts to
	 * {0,0,0,2,2,3}; buf becomes 2 at the first 2, and the next 2 matches, giving true. {0,1,0,3}
	 * gives false. start uses it on the selected list indexes of the serial-port choices.
	 */
	public static boolean checkRepeat(int arr[]) {
		Arrays.sort(arr);
		int buf = 0;
		for (int i = 0; i < arr.length; i++) {
			// Zeros are skipped without updating buf, so several unused slots never count as a
			// repeat.
			if (arr[i] != 0 && buf == arr[i]) {
				return true;
			}
			else if (arr[i] != 0 && buf != arr[i]) {
				buf = arr[i];
			}
		}
		return false;
	}

	/**
	 * Shows a modal two-tab dialog for sticker and barcode paper width, height, DPI and
	 * orientation, prefilled from the current fields. On OK every text field is parsed with
	 * Integer.valueOf. A non-numeric entry throws, shows "must be numbers, not saved", and skips
	 * saveData, although fields parsed before the bad one have already been updated in memory.
	 */
	public void settingPrinter() {
		try {
			JPanel pInputDialog = new JPanel() {
				@Override
				public Dimension getPreferredSize() {
					return new Dimension(132, 200);
				}
			};
			pInputDialog.setLayout(new GridLayout(1, 1));

			JTabbedPane tpSetting = new JTabbedPane();
			pInputDialog.add(tpSetting);

			JPanel pFrontStick = new JPanel(false);
			// Null layout, so every label and field is placed by the absolute bounds set below.
			pFrontStick.setLayout(null);

			JLabel lFrontWidth = new JLabel("紙張寬度(mm)：");
			lFrontWidth.setBounds(8, 24, 96, 16);
			pFrontStick.add(lFrontWidth);

			JTextField txtFrontWidth = new JTextField();
			txtFrontWidth.setBounds(100, 20, 132, 25);
			txtFrontWidth.setText(String.valueOf(fGetFrontWidth()));
			pFrontStick.add(txtFrontWidth);

			JLabel lFrontHeight = new JLabel("紙張高度(mm)：");
			lFrontHeight.setBounds(8, 54, 96, 16);
			pFrontStick.add(lFrontHeight);

			JTextField txtFrontHeight = new JTextField();
			txtFrontHeight.setBounds(100, 50, 132, 25);
			txtFrontHeight.setText(String.valueOf(fGetFrontHeight()));
			pFrontStick.add(txtFrontHeight);

			JLabel lFrontDpi = new JLabel("列印品質(dpi)：");
			lFrontDpi.setBounds(8, 84, 96, 16);
			pFrontStick.add(lFrontDpi);

			JTextField txtFrontDpi = new JTextField();
			txtFrontDpi.setBounds(100, 80, 132, 25);
			txtFrontDpi.setText(String.valueOf(fGetFrontDPI()));
			pFrontStick.add(txtFrontDpi);

			JLabel lFrontDirect = new JLabel("列印方向：");
			lFrontDirect.setBounds(8, 114, 96, 16);
			pFrontStick.add(lFrontDirect);

			String sFrontDirect[] = {
				"直印",
				"橫印",
			};
			// Orientation is stored as the list index: 0 for "直印", 1 for "橫印". setSelectedIndex
			// needs the stored value to be 0 or 1, or it throws into the catch.
			JComboBox jcFrontDirectList = new JComboBox(sFrontDirect);
			jcFrontDirectList.setBounds(100, 110, 132, 25);
			jcFrontDirectList.addActionListener(this);
			jcFrontDirectList.setSelectedIndex(fGetFrontDirect());
			pFrontStick.add(jcFrontDirectList);

			tpSetting.addTab("前台貼紙機", pFrontStick);

			JPanel pBackBarcode = new JPanel(false);
			pBackBarcode.setLayout(null);

			JLabel lBackWidth = new JLabel("紙張寬度(mm)：");
			lBackWidth.setBounds(8, 24, 96, 16);
			pBackBarcode.add(lBackWidth);

			JTextField txtBackWidth = new JTextField();
			txtBackWidth.setBounds(100, 20, 132, 25);
			txtBackWidth.setText(String.valueOf(fGetBackWidth()));
			pBackBarcode.add(txtBackWidth);

			JLabel lBackHeight = new JLabel("紙張高度(mm)：");
			lBackHeight.setBounds(8, 54, 96, 16);
			pBackBarcode.add(lBackHeight);

			JTextField txtBackHeight = new JTextField();
			txtBackHeight.setBounds(100, 50, 132, 25);
			txtBackHeight.setText(String.valueOf(fGetBackHeight()));
			pBackBarcode.add(txtBackHeight);

			JLabel lBackDpi = new JLabel("列印品質(dpi)：");
			lBackDpi.setBounds(8, 84, 96, 16);
			pBackBarcode.add(lBackDpi);

			JTextField txtBackDpi = new JTextField();
			txtBackDpi.setBounds(100, 80, 132, 25);
			txtBackDpi.setText(String.valueOf(fGetBackDPI()));
			pBackBarcode.add(txtBackDpi);

			JLabel lBackDirect = new JLabel("列印方向：");
			lBackDirect.setBounds(8, 114, 96, 16);
			pBackBarcode.add(lBackDirect);

			String sBackDirect[] = {
				"直印",
				"橫印",
			};

			JComboBox jcBackDirectList = new JComboBox(sBackDirect);
			jcBackDirectList.setBounds(100, 110, 132, 25);
			jcBackDirectList.setSelectedIndex(fGetBackDirect());
			jcBackDirectList.addActionListener(this);
			pBackBarcode.add(jcBackDirectList);

			tpSetting.addTab("後台條碼機", pBackBarcode);

			int result = JOptionPane.showConfirmDialog(null, pInputDialog, "列印設定", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

			// OK_CANCEL_OPTION returns 0 for OK, the same value as YES_OPTION.
			if (result == JOptionPane.YES_OPTION) {

				fSetFrontWidth(Integer.valueOf(txtFrontWidth.getText()));
				fSetFrontHeight(Integer.valueOf(txtFrontHeight.getText()));
				fSetFrontDPI(Integer.valueOf(txtFrontDpi.getText()));

				fSetFrontDirect(jcFrontDirectList.getSelectedIndex());

				fSetBackWidth(Integer.valueOf(txtBackWidth.getText()));
				fSetBackHeight(Integer.valueOf(txtBackHeight.getText()));
				fSetBackDPI(Integer.valueOf(txtBackDpi.getText()));
				fSetBackDirect(jcBackDirectList.getSelectedIndex());

				// Persists the whole form, not only these print settings.
				saveData();
			}
		}
		catch (Exception npe) {
			npe.printStackTrace();
			javax.swing.JOptionPane.showMessageDialog(null, "列印設定須為數字，未儲存");
		}
	}

	/**
	 * Opens every configured device, starts its queue, and then starts the socket and WebSocket
	 * services with those queues. Validation happens first. Each later opening failure shows a
	 * message, calls stop() to close what was already started, and returns. On success the form is
	 * disabled, the settings are saved and the window hides.
	 */
	public void start() {
		String commA = portProwillA.getSelectedItem();
		String commB = portProwillB.getSelectedItem();
		String commC = portProwillC.getSelectedItem();
		String commD = portProwillD.getSelectedItem();
		String commR = portReceipt.getSelectedItem();
		String commEIR = portEIReceipt.getSelectedItem();
		String commSticker1 = portSticker1.getSelectedItem();
		String commSticker2 = portSticker2.getSelectedItem();
		String commSticker3 = portSticker3.getSelectedItem();
		String commSticker4 = portSticker4.getSelectedItem();
		String commBarcoder = portBarcoder.getSelectedItem();
		String commCC = portCreditCard.getSelectedItem();
		String commEZ = portEasyCard.getSelectedItem();
		String commIPass = portIPassCard.getSelectedItem();

		// Selected indexes of 0 mean "---"; they gate each device below and feed the
		// duplicate-port check.
		int a = portProwillA.getSelectedIndex();
		int b = portProwillB.getSelectedIndex();
		int c = portProwillC.getSelectedIndex();
		int d = portProwillD.getSelectedIndex();
		int r = portReceipt.getSelectedIndex();
		int EIr = portEIReceipt.getSelectedIndex();
		int Sticker1 = portSticker1.getSelectedIndex();
		int Sticker2 = portSticker2.getSelectedIndex();
		int Sticker3 = portSticker3.getSelectedIndex();
		int Sticker4 = portSticker4.getSelectedIndex();
		int Barcoder = portBarcoder.getSelectedIndex();
		int Credit = portCreditCard.getSelectedIndex();
		int Easy = portEasyCard.getSelectedIndex();
		int IPass = portIPassCard.getSelectedIndex();

		String lanA = PrintIpA.getText();
		String lanB = PrintIpB.getText();
		String lanC = PrintIpC.getText();
		String lanD = PrintIpD.getText();
		String lanE = PrintIpE.getText();
		String lanF = PrintIpF.getText();
		String lanG = PrintIpG.getText();
		String lanH = PrintIpH.getText();
		String lanI = PrintIpI.getText();
		String lanJ = PrintIpJ.getText();
		String lanEIr = PrintIpEIReceipt.getText();

		// Port strings are copied now, so a LAN printer counts as configured only when both its IP
		// and port are non-empty.
		String lanPortA = PrintPortA;
		String lanPortB = PrintPortB;
		String lanPortC = PrintPortC;
		String lanPortD = PrintPortD;
		String lanPortE = PrintPortE;
		String lanPortF = PrintPortF;
		String lanPortG = PrintPortG;
		String lanPortH = PrintPortH;
		String lanPortI = PrintPortI;
		String lanPortJ = PrintPortJ;
		String lanPortEI = PrintPortEIReceipt;

		// Rejects the start only when no serial printer and no LAN printer is configured;
		// stickers, the barcode printer and the card readers alone do not count.
		if (a == 0 && b == 0 && c == 0 && d == 0 && r == 0 && EIr == 0
				&& ( lanA.equals("") || lanPortA.equals("")) && ( lanB.equals("") || lanPortB.equals("")) && ( lanC.equals("") || lanPortC.equals("")) && ( lanD.equals("") || lanPortD.equals(""))
				&& ( lanE.equals("") || lanPortE.equals("")) && ( lanF.equals("") || lanPortF.equals("")) && ( lanG.equals("") || lanPortG.equals("")) && ( lanH.equals("") || lanPortH.equals(""))
				&& ( lanI.equals("") || lanPortI.equals("")) && ( lanJ.equals("") || lanPortJ.equals("")) && ( lanEIr.equals("") || lanPortEI.equals(""))
				) {

			javax.swing.JOptionPane.showMessageDialog(null, "您尚未設定序列埠");
		}
		else if (checkRepeat(new int[] {
			a, b, c, d, r, EIr
		})) {
			// Two serial printer choices with the same non-zero list index are refused before
			// anything is opened.
			javax.swing.JOptionPane.showMessageDialog(null, "序列埠重覆設定");
		}
		else {

			//print A
			if (a != 0) {
				// Baud rate for printers 1 to 4 is 19200 unless "prowillBaudRate" holds a number.
				// A missing key or bad value is logged, or silently ignored for printer D, and
				// 19200 is kept.
				int rate = 19200;
				try {
					rate = Integer.parseInt(PrintClient.iniMap.get("prowillBaudRate").trim());
				}
				catch (Exception ex) {
					Logger.error("PrintClient.Start() - iniMap.get(\"prowillBaudRate\")", ex);
				}

				// Printer 1 is opened first, so nothing needs closing if it fails.
				if (!commProwillA.setSerialPort(commA, rate)) {
					javax.swing.JOptionPane.showMessageDialog(null, "序列埠設定失敗");
					return;
				}
				// Queues for serial and LAN printers also get the printer model chosen on the
				// form.
				queuesA = new Queues(commProwillA, fGetPrinterType());
				queuesA.start();
			}
			//print B
			if (b != 0) {
				int rate = 19200;
				try {
					rate = Integer.parseInt(PrintClient.iniMap.get("prowillBaudRate").trim());
				}
				catch (Exception ex) {
					Logger.error("PrintClient.Start() - iniMap.get(\"prowillBaudRate\")", ex);
				}
				if (!commProwillB.setSerialPort(commB, rate)) {
					javax.swing.JOptionPane.showMessageDialog(null, "序列埠設定失敗");
					stop();
					return;
				}
				queuesB = new Queues(commProwillB, fGetPrinterType());
				queuesB.start();
			}
			//print C
			if (c != 0) {
				int rate = 19200;
				try {
					rate = Integer.parseInt(PrintClient.iniMap.get("prowillBaudRate").trim());
				}
				catch (Exception ex) {
					Logger.error("PrintClient.Start() - iniMap.get(\"prowillBaudRate\")", ex);
				}

				if (!commProwillC.setSerialPort(commC, rate)) {
					javax.swing.JOptionPane.showMessageDialog(null, "序列埠設定失敗");
					stop();
					return;
				}
				queuesC = new Queues(commProwillC, fGetPrinterType());
				queuesC.start();
			}
			//print D
			if (d != 0) {
				int rate = 19200;
				try {
					rate = Integer.parseInt(PrintClient.iniMap.get("prowillBaudRate").trim());
				}
				catch (Exception e1) {
					;
				}
				if (!commProwillD.setSerialPort(commD, rate)) {
					javax.swing.JOptionPane.showMessageDialog(null, "序列埠設定失敗");
					stop();
					return;
				}
				queuesD = new Queues(commProwillD, fGetPrinterType());
				queuesD.start();
			}
			//Receipt
			if (r != 0) {
				// The two-part receipt printer always runs at 9600 baud and is wrapped in a
				// Receipt rather than a queue.
				int rate = 9600;
				if (!commReceipt.setSerialPort(commR, rate)) {
					javax.swing.JOptionPane.showMessageDialog(null, "序列埠設定失敗");
					stop();
					return;
				}
				receipt = new Receipt(commReceipt);
			}
			//EIReceipt
			if (EIr != 0) {
				// The electronic receipt printer always runs at 19200 baud, and its Receipt also
				// carries the model.
				int rate = 19200;
				if (!commEIReceipt.setSerialPort(commEIR, rate)) {
					javax.swing.JOptionPane.showMessageDialog(null, "序列埠設定失敗");
					stop();
					return;
				}
				EIreceipt = new Receipt(commEIReceipt, fGetPrinterType());
			}
			// 貼紙機
			if (Sticker1 != 0) {
				// A sticker printer must still exist by name among the system print services, or
				// the start is undone.
				if ( ! WDSticker1.fCheckExists(commSticker1)) {
					javax.swing.JOptionPane.showMessageDialog(null, "前台貼紙機1未連線");
					stop();
					return;
				}
				// Sticker drivers are initialised with mode 0 and the barcode driver below with
				// mode 1.
				WDSticker1.WindowsDriverInit(commSticker1, 0);
				queuesP1 = new Queues(WDSticker1);
				queuesP1.start();
			}
			if (Sticker2 != 0) {
				if ( ! WDSticker2.fCheckExists(commSticker2)) {
					javax.swing.JOptionPane.showMessageDialog(null, "前台貼紙機2未連線");
					stop();
					return;
				}
				WDSticker2.WindowsDriverInit(commSticker2, 0);
				queuesP2 = new Queues(WDSticker2);
				queuesP2.start();
			}
			if (Sticker3 != 0) {
				if ( ! WDSticker3.fCheckExists(commSticker3)) {
					javax.swing.JOptionPane.showMessageDialog(null, "前台貼紙機3未連線");
					stop();
					return;
				}
				WDSticker3.WindowsDriverInit(commSticker3, 0);
				queuesP3 = new Queues(WDSticker3);
				queuesP3.start();
			}
			if (Sticker4 != 0) {
				if ( ! WDSticker4.fCheckExists(commSticker4)) {
					javax.swing.JOptionPane.showMessageDialog(null, "前台貼紙機4未連線");
					stop();
					return;
				}
				WDSticker4.WindowsDriverInit(commSticker4, 0);
				queuesP4 = new Queues(WDSticker4);
				queuesP4.start();
			}
			// 條碼機
			if (Barcoder != 0) {
				if ( ! WDBarcoder.fCheckExists(commBarcoder)) {
					javax.swing.JOptionPane.showMessageDialog(null, "後台條碼機未連線");
					stop();
					return;
				}
				WDBarcoder.WindowsDriverInit(commBarcoder, 1);
				queuesQ = new Queues(WDBarcoder);
				queuesQ.start();
			}
			// The credit-card port is opened from the ini keys with trimmed integers. A missing or
			// bad value throws into the catch, which shows a parameter error but lets the start
			// continue without that queue.
			if (Credit != 0) {
				try {
					int iRate = Integer.parseInt(PrintClient.iniMap.get("BaudRate").trim());
					int iTransBit = Integer.parseInt(PrintClient.iniMap.get("TransBit").trim());
					int iStopBit = Integer.parseInt(PrintClient.iniMap.get("StopBit").trim());
					int iParity = 0;
					// The parity letter is matched case-insensitively on its first character: o
					// odd, e even, m mark, n none, s space, and anything else falls back to even.
					switch (PrintClient.iniMap.get("Parity").toLowerCase().charAt(0)) {
					case 'o':
						iParity = javax.comm.SerialPort.PARITY_ODD;
						break;
					case 'e':
						iParity = javax.comm.SerialPort.PARITY_EVEN;
						break;
					case 'm':
						iParity = javax.comm.SerialPort.PARITY_MARK;
						break;
					case 'n':
						iParity = javax.comm.SerialPort.PARITY_NONE;
						break;
					case 's':
						iParity = javax.comm.SerialPort.PARITY_SPACE;
						break;
					default:
						iParity = javax.comm.SerialPort.PARITY_EVEN;
						break;
					}

					if ( ! commCreditCard.setSerialPort(commCC, iRate, iTransBit, iStopBit, iParity)) {
						javax.swing.JOptionPane.showMessageDialog(null, "序列埠設定失敗");
						stop();
						return;
					}
					queuesR = new Queues(commCreditCard);
					queuesR.start();
				}
				catch (Exception ex) {
					// Unlike other failures, this path neither calls stop() nor returns.
					javax.swing.JOptionPane.showMessageDialog(null, "信用卡機參數設定錯誤");
				}
			}

			if (Easy != 0) {
				// Both card readers take a root path, initialise, and then get the port number:
				// strip removes any leading or trailing C, O or M characters, so "COM3" becomes
				// "3" and "COM10" becomes "10".
				String sEzCardRoot = (iniMap.containsKey("ezCardRoot") ? iniMap.get("ezCardRoot") : "../ezCard");
				oEasyPay.fSetRootPath(sEzCardRoot);
				oEasyPay.fInitEasyPay();
				oEasyPay.fChangeCommPort(StringUtils.strip(commEZ, "COM"));
				queuesEz = new Queues(oEasyPay);
				queuesEz.start();
			}

			if (IPass != 0) {
				String sIPassRoot = (iniMap.containsKey("iPassRoot") ? iniMap.get("iPassRoot") : "../iPass");
				oIPassPay.fSetRootPath(sIPassRoot);
				oIPassPay.fInitIPassPay();
				oIPassPay.fChangeCommPort(StringUtils.strip(commIPass, "COM"));
				queuesIPass = new Queues(oIPassPay);
				queuesIPass.start();
			}

			//LanPort Part
			if (! lanA.equals("") && ! lanPortA.equals("")) {
				// LAN queues E to N belong to LAN printers A to J in order.
				LanProwillA.setIp(lanA);
				LanProwillA.setPort(lanPortA);
				queuesE = new Queues(LanProwillA, fGetPrinterType());
				queuesE.start();
			}
			if (! lanB.equals("") && ! lanPortB.equals("")) {
				LanProwillB.setIp(lanB);
				LanProwillB.setPort(lanPortB);
				queuesF = new Queues(LanProwillB, fGetPrinterType());
				queuesF.start();
			}
			if (! lanC.equals("") && ! lanPortC.equals("")) {
				LanProwillC.setIp(lanC);
				LanProwillC.setPort(lanPortC);
				queuesG = new Queues(LanProwillC, fGetPrinterType());
				queuesG.start();
			}
			if (! lanD.equals("") && ! lanPortD.equals("")) {
				LanProwillD.setIp(lanD);
				LanProwillD.setPort(lanPortD);
				queuesH = new Queues(LanProwillD, fGetPrinterType());
				queuesH.start();
			}
			if (! lanE.equals("") && ! lanPortE.equals("")) {
				LanProwillE.setIp(lanE);
				LanProwillE.setPort(lanPortE);
				queuesI = new Queues(LanProwillE, fGetPrinterType());
				queuesI.start();
			}
			if (! lanF.equals("") && ! lanPortF.equals("")) {
				LanProwillF.setIp(lanF);
				LanProwillF.setPort(lanPortF);
				queuesJ = new Queues(LanProwillF, fGetPrinterType());
				queuesJ.start();
			}
			if (! lanG.equals("") && ! lanPortG.equals("")) {
				LanProwillG.setIp(lanG);
				LanProwillG.setPort(lanPortG);
				queuesK = new Queues(LanProwillG, fGetPrinterType());
				queuesK.start();
			}
			if (! lanH.equals("") && ! lanPortH.equals("")) {
				LanProwillH.setIp(lanH);
				LanProwillH.setPort(lanPortH);
				queuesL = new Queues(LanProwillH, fGetPrinterType());
				queuesL.start();
			}
			if (! lanI.equals("") && ! lanPortI.equals("")) {
				LanProwillI.setIp(lanI);
				LanProwillI.setPort(lanPortI);
				queuesM = new Queues(LanProwillI, fGetPrinterType());
				queuesM.start();
			}
			if (! lanJ.equals("") && ! lanPortJ.equals("")) {
				LanProwillJ.setIp(lanJ);
				LanProwillJ.setPort(lanPortJ);
				queuesN = new Queues(LanProwillJ, fGetPrinterType());
				queuesN.start();
			}

			// The LAN electronic receipt printer starts whenever its IP is set, using
			// PrintPortEIReceipt as its port.
			if ( ! lanEIr.equals("")) {
				LanEIReceipt.setIp(lanEIr);
				LanEIReceipt.setPort(lanPortEI);

				queuesLanEIReceipt = new Queues(LanEIReceipt, fGetPrinterType());
				queuesLanEIReceipt.start();
			}

			// Machine mode 1 connects a MachineSocketClient to the local host on port 6101 with
			// the company, store and station settings.
			if (iMachine == 1) {
				oMachine = new MachineSocketClient(sCompName, sStore_no, sStation_no);
				oMachine.setIp("127.0.0.1");
				oMachine.setPort(6101);
				oMachine.active();
			}

			// Must run after every queue is assigned, because the server receives the current
			// references. A failure is logged and both services are built once more; a second
			// failure propagates.
			try {
				createSocketServer();
				createWebSocketService();
			}
			catch (Exception ex) {
				Logger.error("啟動時 SocketServer 實例化", ex);
				createSocketServer();
				createWebSocketService();
			}

			// ls is set on every path that reaches here, because a failed retry throws instead.
			ls.startThread();

			if (appWebSocketService != null) {
				appWebSocketService.startService();
			}

			// Disabling the form also switches the button to "stop", which cash() relies on to
			// know the service runs.
			setComponentsEnabled(false);
			saveData();
			// Deprecated Window.hide; the tray icon's double click shows the window again.
			hide();
		}
	}

	/**
	 * Static so the tray menu, the start failure paths and other classes can call it. Every step
	 * checks for null, so calling it when nothing or only part of start ran is allowed. Each
	 * closed queue is set to null, so a later start builds fresh ones.
	 */
	public static void stop() {
		if (ls != null) {
			ls.stopServer();
			ls.stopThread();
		}

		if (appWebSocketService != null) {
			appWebSocketService.stopService();
		}

		// 清除所有Queues

		if (queuesA != null) {
			// The same close-then-null step repeats for every queue slot and for the machine
			// client.
			queuesA.close();
			queuesA = null;
		}
		if (queuesB != null) {
			queuesB.close();
			queuesB = null;
		}
		if (queuesC != null) {
			queuesC.close();
			queuesC = null;
		}
		if (queuesD != null) {
			queuesD.close();
			queuesD = null;
		}

		if (queuesE != null) {
			queuesE.close();
			queuesE = null;
		}
		if (queuesF != null) {
			queuesF.close();
			queuesF = null;
		}
		if (queuesG != null) {
			queuesG.close();
			queuesG = null;
		}
		if (queuesH != null) {
			queuesH.close();
			queuesH = null;
		}
		if (queuesI != null) {
			queuesI.close();
			queuesI = null;
		}
		if (queuesJ != null) {
			queuesJ.close();
			queuesJ = null;
		}
		if (queuesK != null) {
			queuesK.close();
			queuesK = null;
		}
		if (queuesL != null) {
			queuesL.close();
			queuesL = null;
		}
		if (queuesM != null) {
			queuesM.close();
			queuesM = null;
		}
		if (queuesN != null) {
			queuesN.close();
			queuesN = null;
		}

		if (queuesLanEIReceipt != null) {
			queuesLanEIReceipt.close();
			queuesLanEIReceipt = null;
		}

		if (queuesP1 != null) {
			queuesP1.close();
			queuesP1 = null;
		}
		if (queuesP2 != null) {
			queuesP2.close();
			queuesP2 = null;
		}
		if (queuesP3 != null) {
			queuesP3.close();
			queuesP3 = null;
		}
		if (queuesP4 != null) {
			queuesP4.close();
			queuesP4 = null;
		}
		if (queuesQ != null) {
			queuesQ.close();
			queuesQ = null;
		}

		if (queuesR != null) {
			queuesR.close();
			queuesR = null;
		}

		if (oMachine != null) {
			oMachine.close();
			oMachine = null;
		}

		if (queuesEz != null) {
			queuesEz.close();
			queuesEz = null;
		}

		if (queuesIPass != null) {
			queuesIPass.close();
			queuesIPass = null;
		}

		try {

			// Both receipt ports are closed and replaced with new CommPort objects, so the next
			// start opens a fresh instance.
			if (commReceipt != null) {
				commReceipt.close();
				commReceipt = null;
				commReceipt = new CommPort();
			}

			if (commEIReceipt != null) {
				commEIReceipt.close();
				commEIReceipt = null;
				commEIReceipt = new CommPort();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Cleared so the next createSocketServer only gets receipts that start rebuilds.
		receipt = null;
		EIreceipt = null;

		// Re-enables every setting and switches the button back to "start".
		setComponentsEnabled(true);
	}

	/**
	 * Switches the tray icon; id must be one of ICON_OFF, ICON_ON, ICON_COM or ICON_ACT (0 to 3),
	 * and createMenu must already have run.
	 */
	public static void changeIcon(int id) {
		currentIndexIcon = id;
		menu.setIcon(icons[currentIndexIcon]);
	}

	/**
	 * Routes tray menu clicks by action command. Exit saves and stops before ending the JVM. The
	 * auto-start checkbox writes "true" or "false" and saves at once. The ECR switch stores its
	 * state, saves, shows the window and stops the service so the credit-card port can be set
	 * again.
	 */
	public void menuItemSelected(SysTrayMenuEvent e) {
		if (e.getActionCommand().equals("exit")) {
			saveData();
			stop();
			System.exit(0);
		}
		else if (e.getActionCommand().equals("about")) {
			javax.swing.JOptionPane.showMessageDialog(this, "ACME出單機列印服務  v " + VersionNumber);
		}
		else if (e.getActionCommand().equals("cash")) {
			cash();
		}
		else if (e.getActionCommand().equals("autoStart")) {
			if (chItem.getState()) {
				iniMap.put("autoStart", "true");
				saveData();
				javax.swing.JOptionPane.showMessageDialog(null, "已變更為自動啟動");
			}
			else {
				iniMap.put("autoStart", "false");
				saveData();
				javax.swing.JOptionPane.showMessageDialog(null, "已變更為手動啟動");
			}
		}
		else if (e.getActionCommand().equals("EcrModeEnable")) {
			EcrAPI.active = ecrSwitchChItem.getState();
			iniMap.put("EcrMode", String.valueOf(EcrAPI.active));
			saveData();
			setVisible(true);
			stop();
			javax.swing.JOptionPane.showMessageDialog(null, "ECR 刷卡已" + (EcrAPI.active ? "啟用，請設定信用卡機位置：---" : "停用，請設定信用卡機位置為正確的 COM Port"));
		}
		else if (e.getActionCommand().equals("DebugMode")) {
			@SuppressWarnings("unused")
			DebugClient test = new DebugClient();
		}
	}

	@Override
	public void iconLeftClicked(SysTrayMenuEvent e) {

	}

	/**
	 * Double-clicking the tray icon toggles the window's visibility.
	 */
	public void iconLeftDoubleClicked(SysTrayMenuEvent e) {
		setVisible( !isVisible());

	}

	/**
	 * Builds the tray menu in this order: auto-start and ECR checkboxes, separator, cash drawer,
	 * optional exit, optional test items, about. The menu starts with the "off" icon.
	 */
	void createMenu() {
		SysTrayMenuItem itemAbout = new SysTrayMenuItem("關於", "about");
		itemAbout.addSysTrayMenuListener(this);

		chItem = new CheckableMenuItem("自動啟動", "autoStart");
		chItem.addSysTrayMenuListener(this);
		// A missing "autoStart" key throws here and is swallowed, leaving the box unchecked.
		try {
			if (iniMap.get("autoStart").equals("true")) {
				chItem.setState(true);
			}
		}
		catch (Exception e) {
		}

		ecrSwitchChItem = new CheckableMenuItem("ECR 刷卡", "EcrModeEnable");
		ecrSwitchChItem.addSysTrayMenuListener(this);
		ecrSwitchChItem.setState(EcrAPI.active);

		menu = new SysTrayMenu(icons[0], PrintClient.toolTips);
		menu.addItem(chItem);
		menu.addItem(ecrSwitchChItem);
		menu.addSeparator();
		SysTrayMenuItem itemCash = new SysTrayMenuItem("開錢櫃", "cash");
		itemCash.addSysTrayMenuListener(this);
		menu.addItem(itemCash);
		// The exit item and the debug items are shown only when their ini keys are exactly "true".
		if ("true".equals(iniMap.get("haveExit"))) {
			SysTrayMenuItem itemExit = new SysTrayMenuItem("離開", "exit");
			itemExit.addSysTrayMenuListener(this);
			menu.addItem(itemExit);
			menu.addSeparator();
		}
		if ("true".equals(iniMap.get("DebugMode"))) {
			SysTrayMenuItem itemDebug = new SysTrayMenuItem("測試", "DebugMode");
			itemDebug.addSysTrayMenuListener(this);
			menu.addItem(itemDebug);

			SysTrayMenuItem itemLabelTest = new SysTrayMenuItem("貼紙測試", "LabelTest"); //貼紙測試
			itemLabelTest.addSysTrayMenuListener(this);
			menu.addItem(itemLabelTest);
		}
		menu.addItem(itemAbout);
		menu.addSeparator();
	}

	/**
	 * Adds a button whose action command equals its label, routed to actionPerformed.
	 */
	void addButton(String label) {
		JButton btn = new JButton(label);
		btn.setActionCommand(label);
		btn.addActionListener(this);
		getContentPane().add(btn);
	}

	/**
	 * 在panel中加上一個JLabel
	 * 
	 * @param text	顯示的文字
	 */
	protected JComponent makeTextPanel(String text) {
		// Returns a panel that centres one label across its whole area.
		JPanel panel = new JPanel(false);
		JLabel filler = new JLabel(text);
		filler.setHorizontalAlignment(JLabel.CENTER);
		panel.setLayout(new GridLayout(1, 1));
		panel.add(filler);
		return panel;
	}

	/**
	 * Reads "Machine" as an integer, using 0 when missing or empty. A non-numeric value throws
	 * NumberFormatException to init.
	 */
	protected void fSettingMachineParameters() {

		if (iniMap.get("Machine") != null && iniMap.get("Machine").length() != 0) {
			iMachine = Integer.parseInt(iniMap.get("Machine"));
		}
		else {
			iMachine = 0;
		}

		if (iMachine == 1) {
			fSettingCompParameters();
		}
	}

	/**
	 * Copies the company, store and station strings, using an empty string when a key is missing
	 * or empty.
	 */
	protected void fSettingCompParameters() {

		if (iniMap.get("Comp") != null && iniMap.get("Comp").length() != 0) {
			sCompName = iniMap.get("Comp");
		}
		else {
			sCompName = "";
		}
		if (iniMap.get("StoreNo") != null && iniMap.get("StoreNo").length() != 0) {
			sStore_no = iniMap.get("StoreNo");
		}
		else {
			sStore_no = "";
		}
		if (iniMap.get("StationNo") != null && iniMap.get("StationNo").length() != 0) {
			sStation_no = iniMap.get("StationNo");
		}
		else {
			sStation_no = "";
		}
	}

	/**
	 * Each credit setting uses its ini value when present and non-empty, or else a default: 9600
	 * baud, 7 data bits, parity 'E', 1 stop bit. Only the first character of Parity is kept.
	 */
	protected void fSettingCreditParameters() {

		if (iniMap.get("BaudRate") != null && iniMap.get("BaudRate").length() != 0) {
			iBaudRate = Integer.parseInt(iniMap.get("BaudRate"));
		}
		else {
			iBaudRate = 9600;
		}

		if (iniMap.get("TransBit") != null && iniMap.get("TransBit").length() != 0) {
			iTransBit = Integer.parseInt(iniMap.get("TransBit"));
		}
		else {
			iTransBit = 7;
		}

		if (iniMap.get("Parity") != null && iniMap.get("Parity").length() != 0) {
			cParity = iniMap.get("Parity").charAt(0);
		}
		else {
			cParity = 'E';
		}

		if (iniMap.get("StopBit") != null && iniMap.get("StopBit").length() != 0) {
			iStopBit = Integer.parseInt(iniMap.get("StopBit"));
		}
		else {
			iStopBit = 1;
		}
	}

	/**
	 * Loads the eight print settings with the same rule: a non-empty value is parsed, and a
	 * missing or empty one gives 0. A non-numeric value throws to init.
	 */
	protected void fSettingPrintParameters() {

		if (iniMap.get("frontWidth") != null && iniMap.get("frontWidth").length() != 0) {
			iFrontWidth = Integer.parseInt(iniMap.get("frontWidth"));
		}
		else {
			iFrontWidth = 0;
		}

		if (iniMap.get("frontHeight") != null && iniMap.get("frontHeight").length() != 0) {
			iFrontHight = Integer.parseInt(iniMap.get("frontHeight"));
		}
		else {
			iFrontHight = 0;
		}

		if (iniMap.get("frontDPI") != null && iniMap.get("frontDPI").length() != 0) {
			iFrontDPI = Integer.parseInt(iniMap.get("frontDPI"));
		}
		else {
			iFrontDPI = 0;
		}

		if (iniMap.get("frontDirect") != null && iniMap.get("frontDirect").length() != 0) {
			iFrontDirect = Integer.parseInt(iniMap.get("frontDirect"));
		}
		else {
			iFrontDirect = 0;
		}

		if (iniMap.get("backWidth") != null && iniMap.get("backWidth").length() != 0) {
			iBackWidth = Integer.parseInt(iniMap.get("backWidth"));
		}
		else {
			iBackWidth = 0;
		}

		if (iniMap.get("backHeight") != null && iniMap.get("backHeight").length() != 0) {
			iBackHight = Integer.parseInt(iniMap.get("backHeight"));
		}
		else {
			iBackHight = 0;
		}

		if (iniMap.get("backDPI") != null && iniMap.get("backDPI").length() != 0) {
			iBackDPI = Integer.parseInt(iniMap.get("backDPI"));
		}
		else {
			iBackDPI = 0;
		}

		if (iniMap.get("backDirect") != null && iniMap.get("backDirect").length() != 0) {
			iBackDirect = Integer.parseInt(iniMap.get("backDirect"));
		}
		else {
			iBackDirect = 0;
		}
	}

	/**
	 * Plain accessors for the setting fields, used by saveData and settingPrinter.
	 */
	private int fGetBaudRate() {
		return iBaudRate;
	}

	private void fSetBaudRate(int iValue) {
		iBaudRate = iValue;
	}

	private int fGetTransBit() {
		return iTransBit;
	}

	private void fSetTransBit(int iValue) {
		iTransBit = iValue;
	}

	// 字碼 - 奇偶校驗
	private char fGetParity() {
		return cParity;
	}

	private void fSetParity(char cValue) {
		cParity = cValue;
	}

	private int fGetStopBit() {
		return iStopBit;
	}

	private void fSetStopBit(int iValue) {
		iStopBit = iValue;
	}

	private int fGetMachine() {
		return iMachine;
	}

	private void fSetMachine(int iValue) {
		iMachine = iValue;
	}

	private int fGetFrontWidth() {
		return iFrontWidth;
	}

	private void fSetFrontWidth(int iValue) {
		iFrontWidth = iValue;
	}

	private int fGetFrontHeight() {
		return iFrontHight;
	}

	private void fSetFrontHeight(int iValue) {
		iFrontHight = iValue;
	}

	private int fGetFrontDPI() {
		return iFrontDPI;
	}

	private void fSetFrontDPI(int iValue) {
		iFrontDPI = iValue;
	}

	private int fGetFrontDirect() {
		return iFrontDirect;
	}

	private void fSetFrontDirect(int iValue) {
		iFrontDirect = iValue;
	}

	private int fGetBackWidth() {
		return iBackWidth;
	}

	private void fSetBackWidth(int iValue) {
		iBackWidth = iValue;
	}

	private int fGetBackHeight() {
		return iBackHight;
	}

	private void fSetBackHeight(int iValue) {
		iBackHight = iValue;
	}

	private int fGetBackDPI() {
		return iBackDPI;
	}

	private void fSetBackDPI(int iValue) {
		iBackDPI = iValue;
	}

	private int fGetBackDirect() {
		return iBackDirect;
	}

	private void fSetBackDirect(int iValue) {
		iBackDirect = iValue;
	}

	/** 建立 SocketServer 並傳入各裝置的 queue */
	private void createSocketServer() {
		// Passes every device slot, null when unused, along with the listening ports. "port" and
		// "ssl_port" come from the ini file when present, or else WebSocketPort (9100) and
		// WebSocketSSLPort (9111).
		ls = new SocketServer(queuesA, queuesB, queuesC, queuesD, queuesE, queuesF,
			queuesG, queuesH, queuesI, queuesJ, queuesK, queuesL, queuesM, queuesN,
			queuesP1, queuesP2, queuesP3, queuesP4, queuesQ, queuesR,
			queuesEz, queuesIPass,
			queuesLanEIReceipt,
			oMachine,
			receipt, EIreceipt,
			getIniMap("port", WebSocketPort),
			getIniMap("ssl_port", WebSocketSSLPort));
	}

	/**
	 * The port comes from "WebSocketServicePort", which main seeds with "1222". It is parsed
	 * untrimmed, so the value must be digits only.
	 */
	private void createWebSocketService() {
		int port = (iniMap.containsKey("WebSocketServicePort") ? Integer.valueOf(iniMap.get("WebSocketServicePort")).intValue() : 1222);
		appWebSocketService = new AppWebSocketService(port);
	}

	/**
	 * Replaces the device references on the existing server with the current slots; ls must
	 * already exist.
	 */
	@SuppressWarnings("unused")
	private void renewSocketServer() {
		ls.setDevice(queuesA, queuesB, queuesC, queuesD, queuesE, queuesF,
			queuesG, queuesH, queuesI, queuesJ, queuesK, queuesL, queuesM, queuesN,
			queuesP1, queuesP2, queuesP3, queuesP4, queuesQ, queuesR,
			queuesEz, queuesIPass,
			queuesLanEIReceipt,
			oMachine,
			receipt, EIreceipt,
			getIniMap("port", WebSocketPort),
			getIniMap("ssl_port", WebSocketSSLPort));
	}

	/**
	 * 控制UI狀態
	 * @param enabled
	 */
	public static void setComponentsEnabled(boolean enabled) {
		// Enables or disables every setting control and the device dialog buttons together.
		// Disabled means the service is running, and the start button then carries the "stop"
		// command.
		portProwillA.setEnabled(enabled);
		portProwillB.setEnabled(enabled);
		portProwillC.setEnabled(enabled);
		portProwillD.setEnabled(enabled);
		portReceipt.setEnabled(enabled);
		EIPrinterType.setEnabled(enabled);
		portEIReceipt.setEnabled(enabled);
		portSticker1.setEnabled(enabled);
		portSticker2.setEnabled(enabled);
		portSticker3.setEnabled(enabled);
		portSticker4.setEnabled(enabled);
		portBarcoder.setEnabled(enabled);
		portCash.setEnabled(enabled);
		portCreditCard.setEnabled(enabled);
		portEasyCard.setEnabled(enabled);
		portIPassCard.setEnabled(enabled);

		PrintIpA.setEnabled(enabled);
		PrintIpB.setEnabled(enabled);
		PrintIpC.setEnabled(enabled);
		PrintIpD.setEnabled(enabled);
		PrintIpE.setEnabled(enabled);
		PrintIpF.setEnabled(enabled);
		PrintIpG.setEnabled(enabled);
		PrintIpH.setEnabled(enabled);
		PrintIpI.setEnabled(enabled);
		PrintIpJ.setEnabled(enabled);
		PrintIpEIReceipt.setEnabled(enabled);

		LabelDeviceA.setEnabled(enabled);
		LabelDeviceTypeA.setEnabled(enabled);

		deviceDialog.btnAdd.setEnabled(enabled);
		for (JButton button : DeviceDialog.deviceEditButtons) {
			button.setEnabled(enabled);
		}
		if (enabled == true) {
			btnStart.setActionCommand("start");
			btnStart.setText("啟動");
		}
		else {
			btnStart.setActionCommand("stop");
			btnStart.setText("停止");
		}
	}

	/**
	 * Returns the trimmed integer ini value, or defaultValue when the key is absent; a non-numeric
	 * value throws NumberFormatException.
	 */
	private int getIniMap(String key, int defaultValue) {
		String property = PrintClient.iniMap.get(key);
		return property == null ? defaultValue : Integer.parseInt(property.trim());
	}

	/** 通過 iniMap 讀取設備配置 */
	public static void loadDeviceConfig() {
		// Reads the "deviceConfigs" JSON array and registers each entry in DeviceFactory.configs
		// by its code; a later entry with the same code replaces an earlier one. A missing or
		// empty key loads nothing, and malformed JSON throws to main. The resulting map is
		// printed.
		if (iniMap.containsKey("deviceConfigs") && ! iniMap.get("deviceConfigs").equals("")) {
			String json = iniMap.get("deviceConfigs").trim();
			JSONArray configs = new JSONArray(json);
			int max = configs.length();
			for (int i = 0; i < max; i++) {
				DeviceConfig config = new DeviceConfig(configs.getJSONObject(i));
				DeviceFactory.configs.put(config.code, config);
			}
		}
		System.out.println(DeviceFactory.configs);
	}

	/**
	 * Rebuilds the JSON array from every config in DeviceFactory.configs and stores it under
	 * "deviceConfigs" for saveData to write.
	 */
	public void saveDeviceConfig() {
		JSONArray configs = new JSONArray();
		DeviceFactory.configs.forEach((key, config) -> configs.put(config.toJson()));
		iniMap.put("deviceConfigs", configs.toString());
	}

	public void renderDeviceSettingComponent(JPanel panelLeft, GridBagConstraints c,
		JPanel panelRight, GridBagConstraints d) {
		// The counter starts at 2 (even), so configs alternate between panels: the first goes
		// left, the second right, the third left, and so on, in the map's iteration order.
		AtomicInteger i = new AtomicInteger(2);
		DeviceFactory.configs.forEach((key, config) -> {
			if (i.get() % 2 == 0) {
				addDeviceSettingComponent(panelLeft, c, config);
			}
			else {
				addDeviceSettingComponent(panelRight, d, config);
			}
			i.getAndIncrement();
		});
	}

	/**
	 * Appends one device row: a name label in column 0 and an edit button in column 1. Both are
	 * recorded in the DeviceDialog lists so setComponentsEnabled can toggle them.
	 */
	public void addDeviceSettingComponent(JPanel panel, GridBagConstraints gbc, DeviceConfig config) {
		gbc.gridx = 0;
		// gridy is incremented on the shared constraints, so each row lands below the last one
		// already used in that panel.
		gbc.gridy++;

		Label label = new Label(config.name);
		DeviceDialog.deviceEditLabels.add(label);
		panel.add(label, gbc);

		gbc.gridx = 1;
		JButton button = deviceDialog.createDeviceActionButton("編輯", config.code);
		DeviceDialog.deviceEditButtons.add(button);
		panel.add(button, gbc);

		// Maps the device code to its button's position in deviceEditButtons, the index just
		// added.
		DeviceDialog.deviceEditCompIndexs.put(config.code, DeviceDialog.deviceEditButtons.size() - 1);
	}
}
