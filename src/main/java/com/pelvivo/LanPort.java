/*
 * Talks to a network printer over TCP: each sendMsg opens a fresh socket to the configured
 * address, writes the bytes, flushes, waits half a second and then closes, so no connection
 * outlives one message. setIp and setPort must be called before sending, and isConnect tracks
 * whether a socket is currently open.
 */
package com.pelvivo;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.SocketFactory;

/**
 * 網口打印機
 * 
 */
public class LanPort {

	protected Socket socket;
	private String ipaddr;
	private int port;
	protected boolean isConnect = false;
	protected OutputStream out = null;
	protected BufferedOutputStream brOut = null;
	protected DataInputStream in = null;
	protected boolean bKeep = false;

	public LanPort() {
		LanPortInit();
	}

	public void LanPortInit() {

	}

	public void setIp(String ip) {
		this.ipaddr = ip;
	}

	public void setPort(String port) {
		// Surrounding spaces are trimmed, so " 9100 " gives 9100; non-numeric text throws
		// NumberFormatException to the caller.
		this.port = Integer.parseInt(port.trim());
	}
	
	public void setPort(int port) {
		this.port = port;
	}

	public String getIp() {
		return this.ipaddr;
	}

	public int getPort() {
		return this.port;
	}

	public DataInputStream fGetDataInputStream() {
		return this.in;
	}

	// 關閉IO
	public void close() {
		try {
			if (this.in != null)
				this.in.close();
			if (this.out != null)
				this.out.close();
			if (this.brOut != null)
				this.brOut.close();
			this.socket.close();
			System.out.println("closed");
		} catch (IOException e) {
		}

		this.isConnect = false;
	}

	// 鏈接打印機
	public boolean connection() {
		// Refuses to open a second socket while one is marked open, so a sendMsg that starts
		// during another send returns false.
		if (this.isConnect) {
			return false;
		}

		try {
			// 1.創建客戶端socket服務,指定目的主機和端口
			this.socket = SocketFactory.getDefault().createSocket();
			SocketAddress remoteaddr = new InetSocketAddress(this.ipaddr,
					this.port);
			// The connect attempt waits at most 2000 ms; reads from in then time out after 1500
			// ms.
			this.socket.connect(remoteaddr, 2000);
			this.in = new DataInputStream(socket.getInputStream());
			this.out = this.socket.getOutputStream();
			this.socket.setSoTimeout(1500);
			this.isConnect = true;
		} catch (UnknownHostException e) {
			System.err.println(e.getMessage());
			this.close();
		} catch (IOException e) {
			System.err.println(e.getMessage());
			this.close();
		}

		return this.isConnect;
	}

	// 发送信息
	public boolean sendMsg(String str) {

		if (!this.connection()) {
			return false;
		}
	
		try {
			// The string is encoded with the platform default charset before it is written.
			this.out.write(str.getBytes());
			this.out.flush();
			// The 500 ms pause comes before the socket is closed; an interrupt skips the rest of
			// the wait, and the method still closes and returns true.
			Thread.sleep(500L);
		} catch (IOException e) {
			System.err.println(e.getMessage());
			this.close();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.close();
		return true;
	}

	// 发送信息
	public boolean sendMsg(ArrayList<Byte> message) {

		if (!this.connection()) {
			return false;
		}

		try {
			// Each Byte is unboxed into a primitive array of the same length so the whole message
			// is written in one call.
			byte[] bytes = new byte[message.size() ];
				
			int i = 0;
			for (Byte b : message) {
				  bytes[i++] = b;
			}

			this.out.write(bytes);
			this.out.flush();
			Thread.sleep(500L);
		} catch (IOException e) {
			System.err.println(e.getMessage());
			this.close();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.close();
		return true;
	}
	
	public boolean sendMsg(byte[] bytes) {

		if (!this.connection()) {
			return false;
		}

		try {
			
			this.out.write(bytes);
			this.out.flush();
			Thread.sleep(500L);
		} catch (IOException e) {
			System.err.println(e.getMessage());
			this.close();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.close();
		return true;
	}

	public OutputStream getOut() {
		return out;
	}

}
