package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 代替 Java Communications API（javax.comm）的 CommPortIdentifier，該 API 沒有 registry 提供。
 * 串口清單為 jSerialComm 找到的串口，加上系統屬性 javax.comm.ports 列出的裝置路徑
 * （以逗號分隔，以路徑為名稱），例如 socat 建立的 pty。
 */
public class CommPortIdentifier {

	/**
	 * 串口類型。
	 */
	public static final int PORT_SERIAL = 1;

	/**
	 * 串口名稱。
	 */
	private String name;

	/**
	 * 交給 jSerialComm 開啟的裝置路徑。
	 */
	private String path;

	private CommPortIdentifier(String name, String path) {
		this.name = name;
		this.path = path;
	}

	/**
	 * @return 所有串口。
	 */
	public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
		for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
			ports.add(new CommPortIdentifier(port.getSystemPortName(), port.getSystemPortPath()));
		}
		for (String path : System.getProperty("javax.comm.ports", "").split(",")) {
			if (!path.trim().isEmpty()) {
				ports.add(new CommPortIdentifier(path.trim(), path.trim()));
			}
		}
		return ports.elements();
	}

	/**
	 * @return 串口類型，皆為 PORT_SERIAL。
	 */
	public int getPortType() {
		// javax.comm also reports PORT_PARALLEL for parallel ports; this stub never returns
		// another type.
		return PORT_SERIAL;
	}

	/**
	 * @return 串口名稱。
	 */
	public String getName() {
		return name;
	}

	/**
	 * 開啟串口。
	 *
	 * @param appName 使用者名稱（不使用）。
	 * @param timeout 等待時間 ms（不使用，無法開啟即丟出例外）。
	 * @return 開啟的串口。
	 * @throws PortInUseException 無法開啟時。
	 */
	public SerialPort open(String appName, int timeout) throws PortInUseException {
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(path);
		if (!port.openPort()) {
			throw new PortInUseException(name + " 無法開啟");
		}
		return new SerialPort(port);
	}
}
