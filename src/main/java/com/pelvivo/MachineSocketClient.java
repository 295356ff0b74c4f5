/*
 * Connects a TCP socket to a configured host and port, queues command arrays, and runs a worker
 * thread that writes each queued command's elements from index 2 onward to the socket. handle
 * interprets a reply string: "ok" and "ng" set bOk, and any other text is posted over HTTP with
 * the company, store and station values. Expected order: set the address and port, call active to
 * connect and start the worker, add commands, then close. close stops the worker, clears the queue
 * and releases the stream, handle object and socket.
 */
package com.pelvivo;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.SocketFactory;

public class MachineSocketClient implements Runnable {
	private Vector<String[]> commands = new Vector<String[]>();
	/**
	 * Starts true and is set false only by close, so isRun reports false for good after any close.
	 */
	private boolean flag = true;
	private boolean isConnect = false;
	private Socket socket = null;
	private volatile Thread thread = null;
	private String ipaddr = "";
	private BufferedOutputStream brOut = null;
	private int port = 0;
	private MachineClientHandle client = null;
	/**
	 * Cleared before each command is sent and set by handle on an "ok" reply.
	 */
	private boolean bOk = false;
	private String sCompName = "";
	private String sStore_no = "";
	private String sStation_no = "";
	
	public MachineSocketClient(String sCompName,String sStore_no,String sStation_no){
		this.sCompName = sCompName;
		this.sStore_no = sStore_no;
		this.sStation_no = sStation_no;
	}

	public boolean isRun() {
		return flag;
	}

	public void setIp(String ip) {
		this.ipaddr = ip;
	}

	public void setPort(String port) {
		this.port = Integer.parseInt(port.trim());
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getIp() {
		return ipaddr;
	}

	public int getPort() {
		return port;
	}

	public boolean getOKStatus() {
		return bOk;
	}

	public void setOKStatus(boolean bStatus) {
		bOk = bStatus;
	}

	/**
	 * Synchronized with getCommands so adds and removals on the queue do not interleave; returns
	 * the queue length after the add.
	 */
	public synchronized int addCommands(String[] command) {
		commands.add(command);
		return commands.size();
	}

	/**
	 * Returns false without reconnecting if already connected. Otherwise it returns whether this
	 * attempt connected, and on failure close resets the state.
	 */
	public boolean active() {
		if (isConnect) {
			return false;
		}
		try {

			socket = SocketFactory.getDefault().createSocket();
			SocketAddress remoteaddr = new InetSocketAddress(ipaddr, port);
			// Waits at most 2000 ms for the connection.
			socket.connect(remoteaddr, 2000);
			isConnect = true;
			start();
		} catch (UnknownHostException e) {
			System.err.println(e.getMessage());
			close();
			isConnect = false;
		} catch (IOException e) {
			System.err.println(e.getMessage());
			close();
			isConnect = false;
		}
		return isConnect;
	}

	@Override
	public void run() {
		// Loops until close sets thread to null, checking the queue on every pass.
		while (thread != null) {
			if (commands.size() > 0) {
				bOk = false;
				String[] command = getCommands();
				// Starts at index 2, so the first two elements are never sent. For example,
				// {"a","b","x","y"} writes "x" and then "y".
				for (int i = 2; i < command.length; i++) {
					System.out.println(command[i]);
					sendMsg2Machine(command[i]);
				}
			}
		}
	}

	public boolean sendMsg2Machine(String str) {
		try {
			// getBytes uses the platform default charset.
			brOut.write(str.getBytes());
			brOut.flush();
			return true;
		} catch (IOException e) {
			System.err.println(e.getMessage());
			close();
			return false;
		}
	}

	public void start() throws IOException {
		// A new output stream is made on each call, but the worker thread and handle object are
		// created only once.
		brOut = new BufferedOutputStream(socket.getOutputStream());
		if (thread == null) {
			client = new MachineClientHandle(this, socket);
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public void handle(String msg){
		// Comparison ignores case, so "OK" and "Ok" also match.
		if(msg.toLowerCase().equals("ok")){
			bOk = true;
		}else if(msg.toLowerCase().equals("ng")){
			bOk = false;
		}else{
			HttpRequest sendRequest = new HttpRequest();
			System.out.println(msg);
			sendRequest.post("Http://www.feedback-host.example/"+sCompName+"/machine/ProcessFeedback?store_no="+sStore_no+"&station_no="+sStation_no, msg);
		}
	}

	public void close() {
		try {
			this.flag = false;
			this.isConnect = false;
			commands.clear();
			if (thread != null) {
				// 寫入失敗時是工作執行緒自己呼叫，停止自己會中斷後面的關閉
				if (thread != Thread.currentThread()) {
					thread.stop();
				}
				thread = null;
			}
			if (brOut != null) {
				try {
					brOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (client != null) {
				client.close();
				client.stop();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Precondition: the queue is not empty. run checks the size before calling.
	 */
	public synchronized String[] getCommands() {
		String[] aCommand = commands.get(0);
		commands.remove(0);
		return aCommand;
	}

}
