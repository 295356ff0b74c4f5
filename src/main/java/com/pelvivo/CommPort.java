/*
 * Wraps one serial port from the javax.comm API. It lists the serial ports at construction, opens
 * a chosen port with given line settings, writes raw bytes, and collects incoming bytes through a
 * data-available listener. Incoming bytes go into two lists: ACK bytes (0x06) into one and all
 * others into the other. Each byte-based sendMsg replaces both lists before writing, so callers
 * read only the replies that arrive after their send. setSerialPort must be called before sending,
 * because it sets the output stream and, in its five-argument form, the input stream and listener.
 */
package com.pelvivo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class CommPort implements SerialPortEventListener {

	/**
	 * Names of the serial ports found by portInit; portMap maps each name to the identifier that
	 * setSerialPort opens.
	 */
	public Vector<String> portList = new Vector<String>();
	public HashMap<String, CommPortIdentifier> portMap = new HashMap<String, CommPortIdentifier>();
	private SerialPort serialPort;
	private OutputStream outputStream;
	private InputStream inputStream;
	static final int TIMEOUT = 2000; // 設置一個超時時間

	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	private static final int BYTE_START = 0x02;
	private static final int BYTE_END = 0x03;
	private static final int BYTE_ACK = 0x06;
	private final byte startOfMessage = 0x02;
	private final byte endOfMessage = 0x03;

	private final byte ackOfMessage = 0x06;


	/**
	 * Non-ACK bytes received since the last byte-based send. The list is replaced rather than
	 * cleared, so a list a caller got earlier keeps its old contents.
	 */
	private List<Byte>  albyteResponse = new ArrayList<>();
	private List<Byte>  alAckResponse = new ArrayList<>();
    private int iCnt = 0;
    private boolean bNeedListen = false;
    public CommPort() {
		portInit();
	}

	public void setNeedListen() {
    	bNeedListen =true;
	}
	
	public  List<Byte> fGetResponseArrayList(){
    	return albyteResponse;
	}

	public  List<Byte> fGetAckRespArrayList(){
    	return alAckResponse;
	}

	/**
	 * 發送訊息給硬體
	 * @param message 要發送的指令
	 */

	public synchronized boolean sendMsg(String message) {

		System.out.println("sendMsg  called??");

		try {
			// Uses the platform default charset and, unlike the other overloads, leaves both
			// response lists as they are.
			outputStream.write(message.getBytes());
		} catch (IOException e) {
			return false;
		}
		return true;
	}


	public synchronized boolean sendMsg(ArrayList<Byte> message) {

		try {
			// Fresh lists stop bytes from an earlier exchange mixing with this reply; because
			// serialEvent is synchronized on the same object, the swap never happens partway
			// through a read.
			albyteResponse = new ArrayList<Byte>();
            alAckResponse = new ArrayList<Byte>();
            int i = 0;
            // Unboxes each Byte in list order into one array, so the message goes out in a single
            // write.
            byte[] bytes = new byte[message.size()];
            for (Byte b: message)
            {
                bytes[i] = b.byteValue();
                i += 1;
            }
			System.out.println("In sendMsg");
			outputStream.write(bytes);
			outputStream.flush();
			return true;
		} catch (IOException e) {
			System.out.println("send Msg Err");
			e.printStackTrace();
			return false;
		}

	}

	public synchronized boolean sendMsg(byte[] bytes) {

		try {
			albyteResponse = new ArrayList<Byte>();
			alAckResponse = new ArrayList<Byte>();
			System.out.println("In sendMsg By bytes");
			outputStream.write(bytes);
			outputStream.flush();
			return true;
		} catch (IOException e) {
			System.out.println("send Msg Err");
			e.printStackTrace();
			return false;
		}

	}




	/**
	 * 取得可用的Port列表
	 */
	@SuppressWarnings("unchecked")
	public void portInit() {
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId;
		while (portList.hasMoreElements()) {
			portId = (CommPortIdentifier) portList.nextElement();
			// Ports of any other type are skipped.
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				String name = portId.getName();
				this.portList.add(name);
				this.portMap.put(name, portId);
			}
		}
	}

	/**
	 * 設定SerialPort
	 *
	 * @param portName
	 *            Port名稱
	 * @param rate
	 *            Port速度
	 */
	public boolean setSerialPort(String portName, int rate) {
		CommPortIdentifier portId = portMap.get(portName);
		try {
			// Waits up to TIMEOUT (2000 ms) for the port to become free before PortInUseException
			// is thrown.
			this.serialPort = (SerialPort) portId.open("SimpleWriteApp", TIMEOUT);
			this.setOutputStream(this.serialPort.getOutputStream());
			// Fixed at 8 data bits, 1 stop bit and no parity; this overload sets no input stream
			// or listener, so it can only write.
			this.serialPort.setSerialPortParams(rate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			return true;
		} catch (PortInUseException e) {
			System.err.println("Port正被其他程式使用中，無法開啟!");
			// A busy port ends the whole process with status 0 instead of returning false.
			System.exit(0);
		} catch (IOException e) {
			System.err.println("無法建立串流!");
		} catch (UnsupportedCommOperationException e) {
			System.err.println("無法完成Port設定!");
		}

		return false;

	}

	public boolean setSerialPort(String portName, int rate, int iDataBit, int iStopBit, int iParity) {
		CommPortIdentifier portId = portMap.get(portName);
		try {
			this.serialPort = (SerialPort) portId.open("SimpleWriteApp", TIMEOUT);
			this.setOutputStream(this.serialPort.getOutputStream());
			this.setInputStream(this.serialPort.getInputStream());
			// The input stream is assigned before the listener is registered, so serialEvent has a
			// stream to read from as soon as data arrives.
			this.initListener();
			this.serialPort.setSerialPortParams(rate, iDataBit, iStopBit, iParity);
			return true;
		} catch (PortInUseException e) {
			System.err.println("Port正被其他程式使用中，無法開啟!");
			System.exit(0);
		} catch (IOException e) {
			System.err.println("無法建立串流!");
		} catch (UnsupportedCommOperationException e) {
			System.err.println("無法完成Port設定!");
		}

		return false;
	}

	/**
	 * get output stream
	 *
	 * @return output stream
	 */
	public OutputStream getOutputStream() {
		return this.outputStream;
	}

	/**
	 * set output stream
	 *
	 * @param outputStream
	 */
	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	/**get input stream
	 * @return input stream
	 */
	public InputStream getInputStream() {
		return this.inputStream;
	}

	/**
	 * set input stream
	 * @param inputStream
	 */
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/**
	 * 關閉連線
	 */
	public void close() {
		try {
			if (this.outputStream != null) {
				this.outputStream.close();
			}
			if (this.serialPort != null) {
				// Removing the listener first means serialEvent is no longer called for this port
				// once it closes.
				this.serialPort.removeEventListener();
				this.serialPort.close();
			}
		} catch (IOException e) {

		}
	}

	public void initListener() {
		try {
			this.serialPort.addEventListener(this);
			// Without this call, the port delivers no DATA_AVAILABLE events to serialEvent.
			this.serialPort.notifyOnDataAvailable(true);
		} catch (TooManyListenersException e) {

		}
	}



	@Override
	public synchronized void serialEvent(SerialPortEvent event) {
		try {
			// Drains every byte already buffered in one event and stops when available() reports
			// 0; any other event type reads nothing.
			while (event.getEventType() == SerialPortEvent.DATA_AVAILABLE && this.inputStream.available() > 0) {
				byte singleData = (byte) this.inputStream.read();
				// ACK bytes are kept apart from the response, e.g. receiving 06 02 41 03 gives an
				// ACK list of [06] and a response of [02 41 03].
				if (singleData == ackOfMessage) { //ack
					alAckResponse.add(singleData);
					continue;
				}

				albyteResponse.add(singleData);
			}
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}


	public static String bytesToHex(byte[] bytes) {
		// Two upper-case hex digits per byte with no separators; an empty array gives an empty
		// string.
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking gives the unsigned value, e.g. byte -1 becomes 255, whose high nibble 15 and
			// low nibble 15 produce "FF".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public OutputStream getOut() {
		return outputStream;
	}

}
