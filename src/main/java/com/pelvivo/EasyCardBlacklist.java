/*
 * Downloads the newest blacklist file from an FTPS server and records its name in ICERINI.xml.
 * setup must run first: it copies settings from IniMap into config and the fields, and writes
 * blank or default values for missing keys. startService starts this thread, and its run loop
 * checks checkScheduleTime once a minute and calls handle. handle connects, picks the newest
 * remote file, clears other local files and downloads it. It then stores the time through
 * saveDownloadDateTime and rewrites the BLCName element.
 */
package com.pelvivo;

import com.pelvivo.utilities.DateTime;
import com.pelvivo.utilities.FileUtil;
import com.pelvivo.utilities.IniMap;
import com.pelvivo.utilities.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EasyCardBlacklist extends Thread {
	private static final String LOG_TAG = "EasyCardBlacklist";
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Static, so the value loaded by setup is shared by every instance and read by the static
	 * handleICERINI.
	 */
	private static String ezCardRoot = "./ezCard";
	private PrintClient client;
	/**
	 * Implicit FTPS, so the port starts at 990; setup fills in host, username, password and remote
	 * directory.
	 */
	public FTPUtilConfig config = new FTPUtilConfig(true);
	public boolean enableSchedule = true;
	public LocalTime scheduleTime;
	public String downloadDateTime = "";
	public String localPath;

	public boolean enable() {
		// All four strings must be non-null and non-empty, so the blank values setup writes for
		// missing keys keep the feature off until it is configured.
		return config.host != null && !config.host.isEmpty() && config.username != null && !config.username.isEmpty() && config.password != null && !config.password.isEmpty() && localPath != null && !localPath.isEmpty();
	}

	public void setup(PrintClient client) {
		this.client = client;

		String attribute = "ezCardRoot";
		if (IniMap.contains(attribute))
			ezCardRoot = IniMap.get(attribute);
		else
			IniMap.put(attribute, ezCardRoot);

		attribute = "ezCardHost";
		if (IniMap.contains(attribute))
			config.host = IniMap.get(attribute);
		else
			IniMap.put(attribute, "");

		attribute = "ezCardUsername";
		if (IniMap.contains(attribute))
			config.username = IniMap.get(attribute);
		else
			IniMap.put(attribute, "");

		attribute = "ezCardPassword";
		if (IniMap.contains(attribute))
			config.password = IniMap.get(attribute);
		else
			IniMap.put(attribute, "");

		attribute = "ezCardBlcRemoteDirectory";
		if (IniMap.contains(attribute))
			config.remoteDirectory = IniMap.get(attribute);
		else
			IniMap.put(attribute, "");

		attribute = "ezCardBlcPath";
		if (IniMap.contains(attribute))
			localPath = IniMap.get(attribute);
		else
			IniMap.put(attribute, "");

		attribute = "ezCardBlcSchedule";
		if (IniMap.contains(attribute))
			enableSchedule = IniMap.get(attribute).equals("true");
		else
			IniMap.put(attribute, String.valueOf(enableSchedule));

		attribute = "ezCardBlcScheduleTime";
		if (IniMap.contains(attribute)) {
			// The value must contain exactly one colon, so "07:05" gives 07:05. Any other shape
			// leaves scheduleTime null, and a non-numeric part throws NumberFormatException out of
			// setup.
			String[] time = IniMap.get(attribute).split(":");
			if (time.length == 2)
				scheduleTime = LocalTime.of(Integer.valueOf(time[0]), Integer.valueOf(time[1]));
		} else {
			scheduleTime = LocalTime.of(22, 30);
			IniMap.put(attribute, "22:30");
		}

		attribute = "ezCardBlcDownloadDateTime";
		if (IniMap.contains(attribute))
			downloadDateTime = IniMap.get(attribute);
		else
			IniMap.put(attribute, "");
	}

	private boolean hasDownloadDateTime() {
		return downloadDateTime != null && !downloadDateTime.isEmpty();
	}

	public boolean notDownloadedToday() {
		// An empty stored time, or one that fails to parse, counts as not downloaded.
		if (!hasDownloadDateTime()) return true;

		try {
			LocalDate date = DateTime.toLocalDate(downloadDateTime, DATE_TIME_FORMAT);
			return DateTime.isAfter(date);
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	public boolean checkScheduleTime() {
		// With no recorded download the job runs at once. Otherwise DateTime.compare must rank
		// today's scheduled moment above the previous download, and DateTime.isBefore must be
		// false for scheduleTime. Any exception, including the one from a null scheduleTime,
		// returns true so the job still runs.
		if (!hasDownloadDateTime()) return true;

		try {
			LocalDateTime specifiedDateTime = LocalDateTime.of(LocalDate.now(), scheduleTime);
			LocalDateTime prevDownloadDateTime = DateTime.toLocalDateTime(downloadDateTime, DATE_TIME_FORMAT);
			final int comparison = DateTime.compare(specifiedDateTime, prevDownloadDateTime);
			return comparison > 0 && !DateTime.isBefore(scheduleTime);
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	public void saveDownloadDateTime() {
		// The time uses the same pattern that checkScheduleTime parses, and client.saveData
		// persists it with the other IniMap values.
		downloadDateTime = DateTime.now(DATE_TIME_FORMAT);
		IniMap.put("ezCardBlcDownloadDateTime", downloadDateTime);
		client.saveData();
	}

	public void handle() {
		if (!enable())
			return;

		// Passive mode is forced whatever the settings say; the data timeout of 5 is in minutes,
		// because setDataTimeout converts it.
		config.passiveMode = true;

		config
				.setProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out)))
				.setDefaultTimeout(30000)
				.setDataTimeout(5);

		FTPUtil ftpUtil = new FTPUtil(config);
		try {
			FTPSClient ftp = ftpUtil.connect();
			if (ftpUtil.isConnected()) {
				FTPFile file = ftpUtil.last(ftp.listFiles());
				// The remote name becomes part of a local path, so it must resolve to a file
				// directly inside localPath. Names with separators or ".." are skipped.
				if (file != null && isDirectChild(localPath, file.getName())) {
					String blcFilePath = localPath;
					String remoteBlcFile = file.getName();
					// If the newest file is already present locally, nothing is downloaded and
					// downloadDateTime is not updated. run then calls handle again a minute later.
					if (handleBlcFile(blcFilePath, remoteBlcFile)) {
						System.out.println(remoteBlcFile);
						if (ftpUtil.download(remoteBlcFile, localPath + File.separator + remoteBlcFile)) {
							// The time is saved and ICERINI.xml is updated only after a complete
							// download; download removes a partial file itself.
							saveDownloadDateTime();
							handleICERINI(remoteBlcFile);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.error(LOG_TAG + " handle", e);
		} finally {
			// This runs after an exception too; disconnect does nothing when the client is not
			// connected.
			try {
				ftpUtil.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
				Logger.error(LOG_TAG + " handle", e);
			}
		}
	}

	// Returns true if the name denotes a file directly inside the given folder
	private static boolean isDirectChild(String folder, String name) {
		if (name == null || name.isEmpty())
			return false;
		try {
			Path base = Paths.get(folder).toAbsolutePath().normalize();
			Path target = base.resolve(name).normalize();
			// With folder "/data/blc", "a.blc" resolves to "/data/blc/a.blc", whose parent equals
			// the base. "../a.blc" has parent "/data" and "sub/a.blc" has "/data/blc/sub", so both
			// are rejected.
			return base.equals(target.getParent());
		} catch (InvalidPathException e) {
			return false;
		}
	}

	// Deletes every local file except the remote one; returns true if the remote file is not present locally
	private static boolean handleBlcFile(String blcFilePath, String remoteBlcFile) {
		// With local "old.blc" and "new.blc" and remote "new.blc", old.blc is deleted and false is
		// returned. With only "old.blc" present, it is deleted and true is returned.
		// Subdirectories are untouched, and a null listing returns true.
		boolean exist = false;
		File[] files = FileUtil.listFiles(blcFilePath);
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					String filename = file.getName();
					if (!filename.equals(remoteBlcFile))
						FileUtil.deleteFile(blcFilePath, filename);
					else exist = true;
				}
			}
		}
		return !exist;
	}

	private static void handleICERINI(String blcName) {
		final String filename = "ICERINI.xml";
		final String xmlPath = ezCardRoot + File.separator + filename;
		Document doc = XMLUtil.read(xmlPath);
		if (doc == null) {
			Logger.d(LOG_TAG, "讀取 " + filename + " 失敗！");
			return;
		}
		// Only the first BLCName element is changed, and the document is written back with
		// standalone set to yes.
		NodeList nodeList = doc.getElementsByTagName("BLCName");
		Node node = nodeList.item(0);
		node.setTextContent(blcName);
		HashMap<String, String> attributes = new HashMap<>();
		attributes.put("standalone", "yes");
		XMLUtil.write(xmlPath, doc, attributes);
	}


	public void startService() {
		if (!enableSchedule || !enable())
			return;
		try {
			// A Thread starts only once. After run has returned, isAlive is false and start throws
			// IllegalThreadStateException, which is logged here.
			if (!isAlive()) {
				Logger.d(LOG_TAG, "startService Thread:" + currentThread().getName());
				start();
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG + " startService", e);
			Logger.d(LOG_TAG, e.getMessage());
		}
	}

	public void stopService() {
		try {
			// The interrupt wakes the sleep in run, which returns and ends the thread.
			if (!isInterrupted())
				interrupt();
		} catch (Exception e) {
			Logger.error(LOG_TAG + " stopService", e);
			Logger.d(LOG_TAG, e.getMessage());
		}
	}

	@Override
	public void run() {
		while (true) {
			if (checkScheduleTime()) {
				handle();
			}
			try {
				// If stopService interrupts while handle is running rather than sleeping, the
				// interrupt flag stays set, so this sleep throws at once and the loop ends.
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
