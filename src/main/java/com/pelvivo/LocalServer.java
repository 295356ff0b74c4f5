/*
 * Runs a single-threaded TCP listener, on port 9100 unless another is given, that takes one
 * connection at a time, reads its first non-empty line, URL-decodes it, replies eof and closes the
 * connection before acting on the text. The text end stops the loop, cash calls cash or EIcash on
 * the first available target, and texts starting with print, lanprint, receipt, EIreceipt or
 * labelprint are numbered and routed to the matching queues or receipt objects. The flag that
 * keeps the loop running is shared by run, reset and close, and the tray icon and status messages
 * go through PrintClient.
 */
package com.pelvivo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 本地服务，接受POS 发送数据
 * 
 */
public class LocalServer extends Thread {

	/**
	 * Keeps run looping while true; reset sets it and close clears it.
	 */
	private boolean flag = true;
	private int count = 0;
	private int iCount = 0;
	private Queues queuesA = null;
	private Queues queuesB = null;
	private Queues queuesC = null;
	private Queues queuesD = null;
	private Queues queuesE = null;
	private Queues queuesF = null;
	private Queues queuesG = null;
	private Queues queuesH = null;
	private Queues queuesI = null;
	private Queues queuesJ = null;
	private Queues queuesK = null;
	private Queues queuesL = null;
	private Queues queuesM = null;
	private Queues queuesN = null;
	private Queues queuesO = null;
	private Queues queuesLanEIReceipt = null;
	private Receipt receipt = null;
	private Receipt EIreceipt = null;
	private int port = 9100;
	public boolean debug = false;	
	
	public LocalServer(Queues queuesA, Queues queuesB, Queues queuesC, Queues queuesD, Queues queuesE, Queues queuesF,
			Queues queuesG, Queues queuesH,Queues queuesI,Queues queuesLanEIReceipt, Receipt receipt, Receipt EIreceipt) {

		this.queuesA = queuesA;
		this.queuesB = queuesB;
		this.queuesC = queuesC;
		this.queuesD = queuesD;
		this.receipt = receipt;
		this.EIreceipt = EIreceipt;
		this.queuesE = queuesE;
		this.queuesF = queuesF;
		this.queuesG = queuesG;
		this.queuesH = queuesH;
		this.queuesI = queuesI;
		this.queuesLanEIReceipt = queuesLanEIReceipt;
		
		try {
			// A missing debug key makes get return null so the call throws; that exception is
			// swallowed and debug stays false.
			this.debug = PrintClient.iniMap.get("debug").equals("true");
		} catch (Exception e) {
		}
	}

	public LocalServer(Queues queuesA, Queues queuesB, Queues queuesC, Queues queuesD, Queues queuesE, Queues queuesF,
			Queues queuesG, Queues queuesH,Queues queuesI,Queues queuesLanEIReceipt, Receipt receipt, Receipt EIreceipt, int port) {
		// Delegates all wiring to the other constructor, then replaces the default port.
		this(queuesA, queuesB, queuesC, queuesD, queuesE, queuesF, queuesG, queuesH, queuesI, queuesLanEIReceipt, receipt, EIreceipt);
		this.port = port;
	}

	public void run() {
		reset();
		ServerSocket s = null;
		try {
			// If binding fails, s stays null and the first pass of the loop calls close, so run
			// ends and the icon is switched off.
			s = new ServerSocket(this.port);
		} catch (IOException e1) {
			debug(e1.getMessage());
		}
		while (flag) {
			Socket sock = null;
			try {
				if (s != null) {
					System.out.println("Socket Open");
					sock = s.accept();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(sock.getInputStream()));
					BufferedWriter bw = new BufferedWriter(
							new OutputStreamWriter(sock.getOutputStream()));
					String resive = "";
					String buf = "";
					// 跳过空行，读取第一条有效指令
					while ((buf = br.readLine()) != null) {
						System.out.println("Before Convert Socket: " + buf);	
						if(buf.equals("end")){
							resive = "end";
							System.out.println("1" + resive);
							break;
						} 						
						if(buf.equals("")){
							continue;
						}
						resive = URLDecoder.decode(buf, "UTF-8");
						break;
					}
					System.out.println("After Convert Socket: " + resive);											
					// The eof reply goes out before the command is handled, so the sender is
					// acknowledged whatever then happens to the job.
					bw.write("eof");
					bw.flush();
					bw.close();
					br.close();
					sock.close();
					System.out.println("Socket Close");					
					if (PrintClient.debug()) {
						BufferedWriter writer = null;
						try {
							String timeLog = new SimpleDateFormat("")
									.format(Calendar.getInstance().getTime());
							File logFile = new File(timeLog);
							System.out.println(logFile.getCanonicalPath());
							writer = new BufferedWriter(new FileWriter(logFile));
							writer.write(resive);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								writer.close();
							} catch (Exception e) {
							}
						}
					}
					if (resive != null && !resive.equals("")) {
						debug("" + resive);
						if (resive.equals("end")) {
							// Only clears the flag, so the loop ends after this iteration.
							close();
						} else if (resive.equals("cash")) {
							// Provided the portCash check passes, targets are tried in order A to
							// H, then the LAN EI queue, receipt and EIreceipt, and only the first
							// non-null one is used; if none qualifies, reset is called instead.
							if (PrintClient.portCash.getSelectedItem().equals("") && queuesA != null) {
								queuesA.cash();
							}else if(PrintClient.portCash.getSelectedItem().equals("") && queuesB != null) {
								queuesB.cash();
							}else if(PrintClient.portCash.getSelectedItem().equals("") && queuesC != null) {
								queuesC.cash();
							}else if(PrintClient.portCash.getSelectedItem().equals("") && queuesD != null) {
								queuesD.cash();
							}else if(PrintClient.portCash.getSelectedItem().equals("") && queuesE != null) {
								queuesE.cash();
							}else if(PrintClient.portCash.getSelectedItem().equals("") && queuesF != null) {
								queuesF.cash();
							}else if(PrintClient.portCash.getSelectedItem().equals("") && queuesG != null) {
								queuesG.cash();
							}else if(PrintClient.portCash.getSelectedItem().equals("") && queuesH != null) {
								queuesH.cash();
							}else if(PrintClient.portCash.getSelectedItem().equals("") && queuesLanEIReceipt != null) {
								queuesLanEIReceipt.EIcash();
							}else if(PrintClient.portCash.getSelectedItem().equals("") && receipt != null) {
								receipt.cash();
							} else if (PrintClient.portCash.getSelectedItem().equals("") && EIreceipt != null) {
								EIreceipt.EIcash();
							} else {
								PrintClient.say("");
								reset();
							}
						} else if ((resive.length() > 7) && (resive.startsWith("print") || resive.startsWith("lanprint") || resive.startsWith("receipt") || resive.startsWith("EIreceipt") || resive.startsWith("labelprint"))) {
							// For example, with count at 4 the text print2;;abc becomes
							// 5;;print2;;abc and splits into 5, print2 and abc, so parts[1] is the
							// command and parts[2] onward is the payload.
							resive = (++this.count) + ";;" + resive;
							String[] parts = resive.split(";;");
							PrintClient.say(""+count);
							// The checks are not exclusive: plain print goes to every non-null
							// queue A to D and plain lanprint to every non-null LAN queue, while a
							// numbered or lettered suffix picks a single one.
							if((parts[1].equals("print") || parts[1].equals("print1")) && queuesA != null){
								queuesA.addQueues(parts);
							}
							if((parts[1].equals("print") || parts[1].equals("print2")) && queuesB != null){
								queuesB.addQueues(parts);
							}
							if((parts[1].equals("print") || parts[1].equals("print3")) && queuesC != null){
								queuesC.addQueues(parts);
							}
							if((parts[1].equals("print") || parts[1].equals("print4")) && queuesD != null){
								queuesD.addQueues(parts);
							}
							if((parts[1].equals("lanprint") || parts[1].equals("lanprintA")) && queuesE != null){
								queuesE.addQueues(parts);
							}
							if((parts[1].equals("lanprint") || parts[1].equals("lanprintB")) && queuesF != null){
								queuesF.addQueues(parts);
							}
							if((parts[1].equals("lanprint") || parts[1].equals("lanprintC")) && queuesG != null){
								queuesG.addQueues(parts);
							}
							if((parts[1].equals("lanprint") || parts[1].equals("lanprintD")) && queuesH != null){
								queuesH.addQueues(parts);
							}
							if((parts[1].equals("lanprint") || parts[1].equals("lanprintE")) && queuesI != null){
								queuesI.addQueues(parts);
							}
							if((parts[1].equals("lanprint") || parts[1].equals("lanprintF")) && queuesJ != null){
								queuesJ.addQueues(parts);
							}
							if((parts[1].equals("lanprint") || parts[1].equals("lanprintG")) && queuesK != null){
								queuesK.addQueues(parts);
							}
							if((parts[1].equals("lanprint") || parts[1].equals("lanprintH")) && queuesL != null){
								queuesL.addQueues(parts);
							}
							if((parts[1].equals("lanprint") || parts[1].equals("lanprintI")) && queuesM != null){
								queuesM.addQueues(parts);
							}
							if((parts[1].equals("lanprint") || parts[1].equals("lanprintJ")) && queuesN != null){
								queuesN.addQueues(parts);
							}
							if((parts[1].equals("labelprint") || parts[1].equals("labelprintA")) && queuesO != null){
								queuesO.addQueues(parts);
							}
							// These label branches only print parts[2]; if the text had no payload
							// field the index throws and the outer catch handles it.
							if(parts[1].equals("labelprint") || parts[1].equals("labelprintB")){
								System.out.println(parts[2]);
							}							
							if(parts[1].equals("labelprint") || parts[1].equals("labelprintC")){
								System.out.println(parts[2]);
							}
							if(parts[1].equals("labelprint") || parts[1].equals("labelprintD")){
								System.out.println(parts[2]);
							}
							if (parts[1].equals("receipt") && receipt != null) {
								receipt.print(parts);
							}
							if(parts[1].equals("EIreceipt") && EIreceipt != null){
								EIreceipt.printEI(parts);
							}
							// An EIreceipt command reaches both the EIreceipt object and the LAN
							// EI queue when both exist.
							if(parts[1].equals("EIreceipt") && queuesLanEIReceipt != null){
								queuesLanEIReceipt.printEI(parts);
							}
						}
					}
				} else {
					close();
				}
			} catch (Exception e) {
				// Any failure while handling a connection calls PrintClient.stop, logs the error
				// and closes the socket, but the loop keeps going while flag is true.
				PrintClient.stop();
				debug(e.toString());
				try {
					if (sock != null) {
						sock.close();
					}
				} catch (IOException e1) {
				}
			}
		}
		try {			
			if (s != null) {
				s.close();
			}
		} catch (IOException e) {			
		}
		// Runs only after the loop has ended, once the server socket has been released.
		PrintClient.changeIcon(PrintClient.ICON_OFF);
		PrintClient.say("");
	}

	/**
	 * Opens a one-off connection, writes msg followed by a line separator and closes it; returns
	 * false on an unknown host or any I/O error instead of throwing.
	 */
	public boolean send(String msg, String sendIp, int sendPort) {
		try {
			Socket socket = new Socket(sendIp, sendPort);
			socket.setSoTimeout(5000);
			PrintWriter msgOut = new PrintWriter(socket.getOutputStream());
			msgOut.println(msg);
			msgOut.flush();
			msgOut.close();
			socket.close();
			return true;
		} catch (UnknownHostException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isStart() {
		return flag;
	}

	/**
	 * Prints to standard error with a timestamp from Today, and only when debug is on.
	 */
	public void debug(String str) {
		if (debug) {
			System.err.println(new Today().date + " > " + str);
		}
	}

	public void reset() {
		PrintClient.changeIcon(PrintClient.ICON_ON);
		this.flag = true;
		PrintClient.say("");
	}

	/**
	 * Because accept blocks, clearing the flag from another thread takes effect only after the
	 * next connection has been handled.
	 */
	public void close() {
		this.flag = false;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
