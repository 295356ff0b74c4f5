/*
 * Sends receipts synchronously on the calling thread to one serial port, turning tagged text into
 * printer bytes. print and printNormal use two different tag sets (cmEncode and cmEncodeNormal),
 * and printEI and printNormal can also send ESC-encoded text or a base64 image. Each print method
 * checks the command name and length before sending, and it updates the tray icon around the work.
 */
package com.pelvivo;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Receipt {
	private CommPort comm;
	private String sPrinterType;

	public Receipt(CommPort comm) {
		this.comm = comm;
	}

	public Receipt(CommPort comm, String sPrinterType) {
		this.comm = comm;
		this.sPrinterType = sPrinterType;
	}

	public void cash() {
		this.comm.sendMsg(MC.cash);
		PrintClient.say("開錢櫃");
		PrintClient.changeIcon(PrintClient.ICON_ON);
	}

	/**
	 * Encodes the drawer command through CommandESC instead of sending the raw MC.cash bytes.
	 */
	public void EIcash() {
		this.comm.sendMsg(new CommandESC().encode("&cash#"));
		PrintClient.say("開錢櫃");
		PrintClient.changeIcon(PrintClient.ICON_ON);
	}
	
	/**
	 * Works the same way as tableEncodeNormal: each table token, without its closing '#', becomes
	 * ESC 'D', the listed chars and a NUL.
	 */
	public String tableEncode(String str) {
		//匹對#tr:Number,x:0-100,101.. # 例#tr:4,x:39,115,122,107#
		String command = str;
		Pattern pattern = Pattern.compile("#tr:([0-9]+),x:(.+?)#");
		Matcher matcher = pattern.matcher(str);
		while (matcher.find()) {
			String key = matcher.group().substring(0,matcher.group().length()-1);
			String[] table = matcher.group(2).split(",");
			//0x1B = ESC, followed by 'D'
			String val = String.format("%c%c", 0x1B, 'D');
			for(String s:table){
				int i = Integer.parseInt(s.trim());
				if (i==36 || i==92){
					val += '\\'; /* $ 與 \ 在取代字串中要跳脫 */
				}
				val += (char) i;
			}
			val += String.format("%c", 0x00);
			try{
				command = command.replaceFirst(key,val);
			}catch(Exception e){
				System.err.println(e.getMessage());
			}
		}
		return command;
	}
	
	public String cmEncode(String str) {
		String command = tableEncode(str);
		// This tag set adds page, cut and #time handling; #time becomes the current time as
		// yyyy-MM-dd HH:mm:ss, taken when the method is called.
		command = command.replace("#ini", MC.ini).replace("#multiple", MC.multiple)
				.replace("#single", MC.single).replace("#br", MC.br)
				.replace("#cr", MC.cr).replace("#nextpage", MC.nextpage)
				.replace("#cut", MC.cut).replace("#ht", MC.tab)
				.replace("#text-align:center", MC.textAlignCcenter)
				.replace("#text-align:left", MC.textAlignLeft)
				.replace("#text-align:right", MC.textAlignRight)
				.replace("#cash", MC.cash)
				.replace("#time", (new Today()).date);
		return command;
	}

	public void print(String command[]) {
		PrintClient.changeIcon(PrintClient.ICON_ACT);
		// 0 sn
		// 1 command
		// 2 list
		if (command.length == 3 && command[1].equals("receipt")) {
			PrintClient.say("執行列印命令" + command[0]);
			this.comm.sendMsg(cmEncode(command[2]));
		}
		PrintClient.changeIcon(PrintClient.ICON_ON);
	}

	public void printEI(String command[]) {
		PrintClient.changeIcon(PrintClient.ICON_ACT);
		// 0 sn
		// 1 command
		// 2 list
		if (command.length == 3 && command[1].equals("EIreceipt")) {
			PrintClient.say("執行列印命令" + command[0]);
			//command0 = SN
			System.out.println("In Receipt");
			System.out.println("command list: " + command[2]);
			//command2 = (What we want to print)
			System.out.println("before ESC decode");
			ArrayList<Byte> temp = new CommandESC().encode(command[2], sPrinterType);
			System.out.println(temp);

			System.out.println("before sendMsg");
			this.comm.sendMsg(temp);
			System.out.println("after sendMsg");
			
		}
		PrintClient.changeIcon(PrintClient.ICON_ON);
	}

	
	public void printNormal(String command[]) {
		PrintClient.changeIcon(PrintClient.ICON_ACT);
		// 0 sn
		// 1 command
		// 2 list
		if (command.length == 3 && command[1].equals("EIreceipt")) {
			PrintClient.say("執行列印命令" + command[0]);
            // An image payload is sent as rendered bytes; any other payload goes through
            // cmEncodeNormal.
            if (CommandESC.isPrintBase64Img(command[2])) {
                CommandESC.cachedBase64Img(command[2]);
                ByteArrayOutputStream out = CommandESC.getImgOutputStream(CommandESC.getCacheBase64Img(), PrintClient.imgCutPreWrap);
                if (out != null) {
                	if (this.comm != null) {
                		this.comm.sendMsg(out.toByteArray());
                	}
                }
            } else {
                String str = cmEncodeNormal(command[2]);

                if (this.comm != null) {
                	this.comm.sendMsg(str);
                }
            }
             // A 200 ms pause follows the send before the icon goes back to idle.
             try {
                   Thread.sleep(200);
             } catch (Exception e) {
             }

             PrintClient.changeIcon(PrintClient.ICON_ON);
		}
		PrintClient.changeIcon(PrintClient.ICON_ON);
	}

	public String cmEncodeNormal(String str) {
		String command = tableEncodeNormal(str);
		// Uses the same tags as the network-printer encoder, plus a timestamped debug file when
		// debug mode is on.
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

	
	public String tableEncodeNormal(String str) {
		//匹對#tr:Number,x:0-100,101.. # 例#tr:4,x:39,115,122,107#
		String command = str;
		Pattern pattern = Pattern.compile("#tr:([0-9]+),x:(.+?)#");
		Matcher matcher = pattern.matcher(str);
		while (matcher.find()) {
			String key = matcher.group().substring(0,matcher.group().length()-1);
			String[] table = matcher.group(2).split(",");
			String val = String.format("%c%c", 0x1B, 'D');
			for(String s:table){
				int i = Integer.parseInt(s.trim());
				if (i==36 || i==92){
					val += '\\'; /* $ 與 \ 在取代字串中要跳脫 */
				}
				val += (char) i;
			}
			val += String.format("%c", 0x00);
			try{
				command = command.replaceFirst(key,val);
			}catch(Exception e){
				System.err.println(e.getMessage());
			}
		}
		return command;
	}	
	
}
