/*
 * Runs a worker thread that takes print or payment jobs off a queue and sends each to whichever
 * single target a constructor set: a network printer, a serial port, a Windows driver, or one of
 * two payment objects. Callers add String arrays with addQueues. run polls the queue and picks a
 * branch by target type and by the job's fields: a base64 image, a QR code, card-terminal frames,
 * plain markup-to-ESC/POS text, or a payment request. Markup is turned into printer bytes by
 * tableEncode and then cmEncode. Results from the card terminal and the payment API are kept in
 * fields that other threads read through the getters.
 */
package com.pelvivo;

import com.pelvivo.esc.QRCode;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

public class Queues extends Thread {
	/**
	 * Pending jobs, oldest first; element 0 is the serial number, element 1 the command name, and
	 * elements from 2 on the payload.
	 */
	private Vector<String[]> queues = new Vector<String[]>();
	/**
	 * volatile so that close, called from another thread, stops the run loop at its next check.
	 */
	private volatile boolean flag = true;
	private CommPort print;
	private LanPort lanprint = null;
	private WindowsDriver wd = null;
	private String sPrinterType;
	/**
	 * Replaced by the serial port's lists during a creditcard job, so the getters return whatever
	 * list the last job stored, not a copy.
	 */
	private List<Byte> alResponse = new ArrayList<Byte>();
	private List<Byte> alAck = new ArrayList<Byte>();
    // 發送狀態
    private boolean bSuccess = false;
    private easyPay oEzPay = null;   
    private iPassPay oIPassPay = null;

	/**
	 * Set only by an easyPay job that ends in success or no-retry; it stays null until then, or
	 * after fClearReturnJson, until the next such job finishes.
	 */
	private volatile JSONObject oJson = null;
    public JSONObject fGetReturnJson() {
    	return oJson;
    }
    public void fClearReturnJson() {
    	oJson = null;
    }

	/**
	 * Each constructor sets exactly one target; the others stay null and sPrinterType stays null
	 * unless it is passed.
	 */
	public Queues(CommPort print) {
		this.print = print;
	}

	public Queues(LanPort lanprint) {
		this.lanprint = lanprint;
	}

	public Queues(WindowsDriver wd) {
		this.wd = wd;
	}

	public Queues(CommPort print, String sPrinterType) {
		this.print = print;
		this.sPrinterType = sPrinterType;
	}

	public Queues(LanPort lanprint, String sPrinterType) {
		this.lanprint = lanprint;
		this.sPrinterType = sPrinterType;
	}

	public Queues(easyPay oEzPay) {
		this.oEzPay = oEzPay;
	}

    public Queues(iPassPay oIPassPay) {
    	this.oIPassPay = oIPassPay;
    }

	public void fClearResponseArrayList() {
		this.alResponse = new ArrayList<Byte>();
	}
	public List<Byte> fGetResponseArrayList() {
		return this.alResponse;
	}
	
    public void fClearAckArrayList() {
    	this.alAck = new ArrayList<Byte>();
    }
    public List<Byte> fGetAckArrayList() {
    	return this.alAck;
    }	
	
	/**
	 * Sends the drawer-open command to the network printer if one is set, otherwise to the serial
	 * port; with neither, it only updates the status text and icon.
	 */
	public void cash() {
		if(this.lanprint != null) {
			this.lanprint.sendMsg(MC.cash);
		} else if(this.print != null) {
			this.print.sendMsg(MC.cash);
		}
		PrintClient.say("開錢櫃");
		PrintClient.changeIcon(PrintClient.ICON_ON);
	}

	public void EIcash() {
		if(this.lanprint != null) {
			this.lanprint.sendMsg(new CommandESC().encode("&cash#"));
		} else if(this.print != null) {
			this.print.sendMsg(new CommandESC().encode("&cash#"));
		}
		PrintClient.say("開錢櫃");
		PrintClient.changeIcon(PrintClient.ICON_ON);
	}

	public boolean isRun() {
		return this.flag;
	}

	/**
	 * Stops the loop, drops queued jobs that have not started, and closes the port; errors while
	 * closing are ignored.
	 */
	public void close() {
		this.flag = false;
		this.queues.clear();
		try {
			if(this.lanprint != null) {
				this.lanprint.close();
			} else if(this.print != null) {
				this.print.close();
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Removes and returns the head of the queue; it throws if the queue is empty, so run calls it
	 * only after seeing a non-empty size.
	 */
	public synchronized String[] getQueues() {
		String command[] = this.queues.get(0);
		this.queues.remove(0);
		return command;
	}

	public synchronized int addQueues(String command[]) {
		this.queues.add(command);
		return this.queues.size();
	}
	
	public String tableEncode(String str) {
		//匹對#tr:Number,x:0-100,101.. # 例#tr:4,x:39,115,122,107#
		String command = str;
		// Finds table tokens such as #tr:4,x:39,115,122,107#, where group 2 is the comma-separated
		// list of character codes.
		Pattern pattern = Pattern.compile("#tr:([0-9]+),x:(.+?)#");
		Matcher matcher = pattern.matcher(str);
		while (matcher.find()) {
			// The key leaves off the closing '#', so that '#' stays in the output after the
			// replacement.
			String key = matcher.group().substring(0,matcher.group().length()-1);
			String[] table = matcher.group(2).split(",");
			// Replacement starts with ESC 'D' and then each code as one char, so 39,115,122,107
			// gives ESC D followed by chars 39, 115, 122 and 107.
			String val = String.format("%c%c", 0x1B, 'D');
			for(String s:table){
				int i = Integer.parseInt(s.trim());
				if (i==36 || i==92){
					val += '\\'; /* $ 與 \ 在取代字串中要跳脫 */
				}
				val += (char) i;
			}
			// A NUL char ends the list inside the ESC D command.
			val += String.format("%c", 0x00);
			try{
				// replaceFirst reads the key as a regex; a replacement that cannot be parsed is
				// logged, and the token is left as it was.
				command = command.replaceFirst(key,val);
			}catch(Exception e){
				System.err.println(e.getMessage());
			}
		}
		return command;
	}

	public String cmEncode(String str) {
		String command = tableEncode(str);
		// Table tokens are expanded first; then each tag is replaced by the byte strings held in
		// MC and Font.
		command = command.replace("#ini", MC.ini).replace("#cash", MC.cash)
				.replace("#br", MC.br).replace("#eof", MC.eof)
				.replace("#h1:default", Font.def).replace("#h1:ch", Font.h1CH)
				.replace("#h1:en", Font.h1EN)
				.replace("#line-height2:ch", Font.lineHightCH)
				.replace("#line-height2:en", Font.lineHightEN)
				.replace("#ht", MC.tab)
				.replace("#text-align:center", MC.textAlignCcenter)
				.replace("#text-align:left", MC.textAlignLeft)
				.replace("#text-align:right", MC.textAlignRight)
				.replace("#bold", MC.boldsize);
		// In debug mode the encoded command is also written to a file named cmd_ plus a seconds
		// timestamp in the working directory.
		if (PrintClient.debug()) {
			BufferedWriter writer = null;
			try {
				String timeLog = new SimpleDateFormat("yyyyMMdd_HHmmss")
						.format(Calendar.getInstance().getTime());
				File logFile = new File("cmd_" + timeLog);
				System.out.println(logFile.getCanonicalPath());
				writer = new BufferedWriter(new FileWriter(logFile));
				writer.write(command);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
		return command;
	}

	public void run() {
		// Each pass handles at most one job, then sleeps 50 ms.
		while (this.flag) {
			if (this.queues.size() > 0) {
				PrintClient.changeIcon(PrintClient.ICON_ACT);
				// 0 sn
				// 1 command
				// 2 list
				String command[] = getQueues();
				PrintClient.say("執行列印命令" + command[0]);
				// An image payload is checked first and is sent as rendered bytes to the network
				// or serial printer, whatever the command name.
				if (command.length >= 3 && CommandESC.isPrintBase64Img(command[2])) {
					CommandESC.cachedBase64Img(command[2]);
					ByteArrayOutputStream out = CommandESC.getImgOutputStream(CommandESC.getCacheBase64Img(), PrintClient.imgCutPreWrap);               
                    if (out != null) {						
						if(this.lanprint != null) {
							this.lanprint.sendMsg(out.toByteArray());
						} else if(this.print != null) {
							this.print.sendMsg(out.toByteArray());
						}
                        try {
                            out.close();
                            Thread.sleep(20);                            
                        } catch (Exception e) {
                        }
                    }
				} else if(this.lanprint != null) {
					// For the network printer, each payload element is sent on its own: QR
					// commands go through CommandESC, and anything else goes through cmEncode,
					// with 20 ms between sends.
					for(int i=2; i<command.length; i++) {
						if(QRCode.isQRCodeCommand(command[i])){
							this.lanprint.sendMsg(new CommandESC().encode(command[i], sPrinterType));
						} else {
							this.lanprint.sendMsg(cmEncode(command[i]));
						}
						try{
							Thread.sleep(20);
						}catch(Exception e){
						}
					}
				} else if (this.print != null) {
					if(command[1].equals("creditcard")){
						// Card-terminal frames start at index 3, so element 2 is skipped for this
						// command.
						for (int i = 3; i < command.length; i++) {
							byte[] aByte = fCreditEncode(command[i]);
							ArrayList<Byte> bytesList = new ArrayList<Byte>();
							for(byte b:aByte) {
								bytesList.add(b);
							}
							this.print.sendMsg(bytesList);
							try {
								// Waits 1.5 s for the terminal, then takes the port's
								// acknowledgement bytes.
								Thread.sleep(1500);
								this.alAck = this.print.fGetAckRespArrayList();
								System.out.println("go to get ack back");
								// When exactly two ack bytes arrived, the response is polled every
								// 500 ms until it is non-empty or SocketServer.WAIT_TIMEOUT has
								// passed.
								if(this.alAck.size() ==2){
									this.alResponse = new ArrayList<Byte>();
									// 刷卡機不回應時，等到 SocketServer 不再等待(120 秒)就繼續下一筆
									long lStart = System.currentTimeMillis();
									while(this.alResponse.size()<=0 && System.currentTimeMillis() - lStart < SocketServer.WAIT_TIMEOUT){
										this.alResponse = this.print.fGetResponseArrayList();
										System.out.println(alResponse);
										Thread.sleep(500);
									}
								}
								
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else if(QRCode.isQRCodeCommand(command[2])){
						// On the serial port, only element 2 is encoded as a QR code; any later
						// elements are not sent.
						this.print.sendMsg(new CommandESC().encode(command[2], sPrinterType));
					} else {
						for (int i = 2; i < command.length; i++) {
							this.print.sendMsg(cmEncode(command[i]));
						}
					}
					try{
						Thread.sleep(20);
					}catch(Exception e){
					}
				} else if (this.wd != null) {
					for (int i = 2; i < command.length; i++) {
						this.wd.processMsg(command[i]);
						try{
							Thread.sleep(20);
						}catch(Exception e){
						}
					}
				} else if (this.oEzPay != null) {
					// Request fields are passed in the order 2, 4, 5, 3; elements 6 and 7 are
					// optional and become "" when they are absent or null.
					this.oEzPay.fGenRequestFile(command[2], command[4], command[5], command[3], (command.length > 6 && command[6] != null ? command[6] : ""), (command.length > 7 && command[7] != null ? command[7] : ""));
					String sFunctionCode = "";
					String sMethodCode = "";
					int iCnt = 0;
					// Maps the action name, case-insensitively, to its function and method codes;
					// an unknown name leaves both empty, and no API call is made.
					switch(command[2].toLowerCase()) {
					case "sales":
						sFunctionCode = "0200";
						sMethodCode = "606100";
						break;
					
					case "refund":
						sFunctionCode = "0200";
						sMethodCode = "620061";
						break;
					
					case "settlement":
						sFunctionCode = "0500";
						sMethodCode = "900099";
						break;
					case "login":
						sFunctionCode = "0800";
						sMethodCode = "881999";
						break;
					}

					if(sFunctionCode.length() > 0 && sFunctionCode.trim() != "") {
						try {
							// do delay and check
							while(iCnt < 3) {
								iCnt++;
								boolean bStop = false;
								JSONObject oReturnJSON = this.oEzPay.fProcessICERAPI(sFunctionCode, sMethodCode);
								if(oReturnJSON != null) {
									bStop = true;
								}
								// When the API call gives null, fReadResult is parsed again and
								// again with no pause until fAnalysisRsult gives a result.
								while(!bStop) {								
									// check Response 
									oReturnJSON = this.oEzPay.fAnalysisRsult(this.oEzPay.fReadResult(), sMethodCode, sFunctionCode);
									if (oReturnJSON != null) {
										bStop = true;
									}
								}
								// check Success
								if(oReturnJSON.getBoolean("success") == true || oReturnJSON.getBoolean("retry") == false) {
									// A result is stored when it succeeded or is marked as not to
									// be retried; otherwise the loop waits 20 ms and tries again.
									oJson = oReturnJSON;
									// break out while loop
									break;
								} else {
									Thread.sleep(20);
								}
							}
							// Move API file to Backup
							this.oEzPay.fOldFileMove2Bak();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}						
					}
				} else if(this.oIPassPay != null) {
					// 來源 command[0]
					// 執行 command[1]
					for (int i=0; i < command.length; i++) {
						// Jobs for this target are only printed to the console.
						System.out.println("iPass");
						System.out.println(command[i]);
						
					}
				}
				PrintClient.changeIcon(PrintClient.ICON_ON);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Runs on the calling thread rather than the queue, and needs lanprint to be set; only the
	 * EIreceipt command is sent.
	 */
	public void printEI(String[] command) {
		PrintClient.changeIcon(PrintClient.ICON_ACT);
		// 0 sn
		// 1 command
		// 2 list
		if(command[1].equals("EIreceipt")){
			PrintClient.say("執行列印命令" + command[0]);
			//command0 = SN
			System.out.println("In Queues");
			System.out.println("command list: " + command[2]);
			//command2 = (What we want to print)
			System.out.println("before ESC decode");
			ArrayList<Byte> temp = new CommandESC().encode(command[2], sPrinterType);
			System.out.println(temp);
			System.out.println("before sendMsg");

			this.lanprint.sendMsg(temp);
			System.out.println("after sendMsg");
			
		}
		PrintClient.changeIcon(PrintClient.ICON_ON);
	}

	/**
	 * Builds a frame of STX, the ASCII data, ETX and an LRC byte.
	 */
	private byte[] fCreditEncode(String str) {
		//STX              DATA              ETX              LRC
		byte[] aStart = {0x02};
		byte[] aData = str.getBytes(StandardCharsets.US_ASCII);
		byte[] aEnd = {0x03};
		byte[] aResult = ArrayUtils.addAll(aStart, aData);
		aResult = ArrayUtils.addAll(aResult, aEnd);
		int idx = 0;
		int bResult = 0;
		// The LRC is the XOR of every byte after STX, ETX included; for data "A" it is 0x41 ^ 0x03
		// = 0x42, giving the frame 02 41 03 42.
		for(byte b:aResult) {
			if(idx != 0) {
				if(idx == 1) {
					bResult = b;
				} else {
					// xor
					bResult = bResult ^ b;
				}
			}
			idx++;
		}
		byte[] bLRC = new byte[1];
		// Masking keeps the low eight bits of the int result.
		bLRC[0] = (byte) (0xFF & bResult);
		aResult = ArrayUtils.addAll(aResult, bLRC);
		System.out.println(this.bytesToString(aResult));
		return aResult;
	}

	/**
	 * Two uppercase hex digits per byte, high nibble first; 0x0A gives "0A".
	 */
	private String bytesToHex(byte[] bytes) {
		char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		for(int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j*2] = hexArray[v>>>4];
			hexChars[j*2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Formats the bytes as signed decimals in brackets; the frame above prints as [2, 65, 3, 66].
	 */
	private String bytesToString(byte[] bytes) {
		List<Byte> templist = new ArrayList<Byte>();
		for(int i=0; i<bytes.length; i++) {
				templist.add(bytes[i]);
		}
		ByteBuffer byteBuffer = ByteBuffer.allocate(templist.size());
		for (Byte byt : templist) {
			byteBuffer.put(byt);
		}
		return Arrays.toString(byteBuffer.array());
	}

	public boolean fGetSendingState() {
		return bSuccess;
	}
}
