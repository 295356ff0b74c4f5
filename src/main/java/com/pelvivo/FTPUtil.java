/*
 * Wraps an Apache Commons Net FTPSClient for connecting, listing, picking the newest file and
 * downloading. There are two connection paths. connect reads only the FTPUtilConfig from the
 * one-argument constructor, and _connect reads only the fields set by the six-argument
 * constructor, so each works with its own constructor. The ftp field is null until one of them
 * runs, and the other methods call through it.
 */
package com.pelvivo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPUtil {
	private FTPUtilConfig config;
	private String LOCAL_CHARSET = "UTF-8";
	private String server;
	private int port;
	private String username;
	private String password;
	private String remoteDirectory;
	private boolean passiveMode;
	private FTPSClient ftp;

	public FTPUtil(FTPUtilConfig config) {
		this.config = config;
	}

	public FTPUtil(String server, int port, String username, String password, String remoteDirectory, boolean passiveMode) {
		this.server = server;
		this.port = port;
		this.username = username;
		this.password = password;
		this.remoteDirectory = remoteDirectory;
		this.passiveMode = passiveMode;
	}

	public FTPSClient ftp() {
		return ftp;
	}

	public void manualAutodetectUTF8() throws IOException {
		// Asks the server to switch to UTF-8 and logs the reply. connect calls this only when
		// isManualAutodetectUTF8 is set, and sets the control encoding again from config
		// afterwards.
		if (FTPReply.isPositiveCompletion(ftp.sendCommand("OPTS UTF8", "ON"))) {
			LOCAL_CHARSET = "UTF-8";
		}
		log("---- ftp UTF-8編碼-----");
		if (LOCAL_CHARSET != null)
			ftp.setControlEncoding(LOCAL_CHARSET);
	}

	public boolean isConnected() {
		return ftp.isConnected();
	}

	public FTPSClient connect() throws IOException {
		ftp = new FTPSClient(config.isImplicit);

		if (config.protocolCommandListener != null)
			ftp.addProtocolCommandListener(config.protocolCommandListener);

		if (config.isAutodetectUTF8)
			ftp.setAutodetectUTF8(true);

		ftp.setConnectTimeout(config.connectTimeout);
		ftp.setDefaultTimeout(config.defaultTimeout);
		ftp.setDataTimeout(config.dataTimeout);
		ftp.connect(config.host, config.port);

		// The later steps run only on a positive greeting reply; otherwise the client is returned
		// connected but not logged in.
		if (FTPReply.isPositiveCompletion(getReplyCode())) {
			ftp.login(config.username, config.password);
			if (config.isManualAutodetectUTF8)
				manualAutodetectUTF8();
			// Under TLS authentication, PBSZ 0 and PROT P protect the data connections as well as
			// the control channel.
			if (ftp.getAuthValue().equals("TLS")) {
				ftp.execPBSZ(0);
				ftp.execPROT("P");
			}
			ftp.setControlEncoding(config.LOCAL_CHARSET);

			if (config.passiveMode) {
				ftp.enterLocalPassiveMode();
			} else {
				ftp.enterLocalActiveMode();
			}

			if (config.hasRemoteDirectory())
				ftp.changeWorkingDirectory(config.remoteDirectory);
		}

		return ftp;
	}

	public FTPUtil _connect() throws IOException {
		// Implicit TLS with fixed settings: 30-second connect and default timeouts, a 2-minute
		// data timeout and a 1 MiB buffer.
		ftp = new FTPSClient("TLS", true);
		ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out)));
		ftp.setAutodetectUTF8(true);

		ftp.setConnectTimeout(30000);
		ftp.setDefaultTimeout(30000);

		Duration dataTimeout = Duration.ofMinutes(2);
		ftp.setDataTimeout(dataTimeout);

		ftp.connect(server, port);

		if (FTPReply.isPositiveCompletion(getReplyCode())) {
			boolean isLogin = ftp.login(username, password);
			// The setup steps run only after a successful login; a failed login returns without
			// them.
			if (isLogin == true) {
				if (ftp.getAuthValue().equals("TLS")) {
					ftp.execPBSZ(0);
					ftp.execPROT("P");
				}
				ftp.setBufferSize(1024 * 1024);
				ftp.setControlEncoding(LOCAL_CHARSET);
				if (passiveMode) {
					ftp.enterLocalPassiveMode();
					System.out.println("---- ftp 被動模式 -----");
				} else {
					ftp.enterLocalActiveMode();
					System.out.println("---- ftp 主動模式 -----");
				}

				if (remoteDirectory != null && !remoteDirectory.isEmpty()) {
					ftp.changeWorkingDirectory(remoteDirectory);
				}
			}

		}
		return this;
	}

	public void disconnect() throws IOException {
		// Logout and close happen only when connected, so calling this after a failed connect does
		// nothing.
		if (ftp.isConnected()) {
			ftp.logout();
			ftp.disconnect();
		}
	}

	public FTPFile[] listFiles() throws IOException {
		return ftp.listFiles();
	}

	public FTPFile[] listFiles(String pathname) throws IOException {
		return ftp.listFiles(pathname);
	}

	// Returns the most recently modified file, or null if there are none
	public FTPFile last(FTPFile[] files){
		// Sorts the caller's array in place, oldest first, so the last element is the newest. An
		// entry without a timestamp makes the comparator throw NullPointerException.
		Arrays.sort(files, Comparator.comparing(FTPFile::getTimestamp));

		if (files.length > 0)
			return files[files.length - 1];

		return null;
	}

	public void changeDirectory(String directory) throws IOException {
		ftp.changeWorkingDirectory(directory);
	}

	// Returns true if the whole file was downloaded; otherwise the partial local file is deleted
	public boolean download(String remotePath, String localPath) {
		FileOutputStream fos = null;
		boolean done = false;
		try {
			fos = new FileOutputStream(localPath);
			// done stays false when retrieveFile returns false or throws.
			done = ftp.retrieveFile(remotePath, fos);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed close also counts as failure, because the local file may be incomplete,
				// so it is deleted below.
				done = false;
			}
		}
		if (!done)
			new File(localPath).delete();
		return done;
	}

	public int getReplyCode() {
		return ftp.getReplyCode();
	}

	public String getReplyString() {
		return ftp.getReplyString();
	}

	public void log(String title) {
		System.out.println(title);
		System.out.println("ReplyCode:" + ftp.getReplyCode());
		System.out.println("ReplyString:" + ftp.getReplyString());
	}
}
