/*
 * Runs an embedded FTP server with implicit TLS on ports 990 and 2990. It serves three remote
 * files with different modification times, and the program is started with the schedule off. The
 * first test checks what startup did: only the newest file is left locally, the XML names it, and
 * today's date is stored in zpos.ini. The other tests call the schedule checks of
 * EasyCardBlacklist and FTPUtil directly against the same server.
 */
package com.pelvivo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 悠遊卡黑名單，以 FTPS（隱含 TLS，990 埠）下載最新檔，刪除舊檔，寫入 ICERINI.xml */
class EasyCardBlacklistTest {
	/**
	 * Same pattern as the downloadDateTime strings the blacklist compares.
	 */
	static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static FtpServer server;

	@BeforeAll
	static void startProgram() throws Exception {
		// Removed first because keytool refuses to generate a key under an alias that already
		// exists in the keystore.
		new File("ftps.p12").delete();
		// Waits up to 60 s for keytool to finish.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "ftps",
			"-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", "ftps.p12",
			"-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor(60, TimeUnit.SECONDS);
		long now = System.currentTimeMillis();
		// Ages are C 3 days, A 2 days, B 1 day. B is the newest but neither first nor last by
		// name, so the choice must come from modification time.
		remote("BLC_C.BIG", now - 3 * 86400000L);
		remote("BLC_B.BIG", now - 86400000L);
		remote("BLC_A.BIG", now - 2 * 86400000L);
		Files.createDirectories(Paths.get("blcCard/BLC"));
		// Empties the local folder and then adds BLC_OLD.BIG as a stale file that startup must
		// delete.
		for (File old : new File("blcCard/BLC").listFiles()) {
			old.delete();
		}
		Files.write(Paths.get("blcCard/BLC/BLC_OLD.BIG"), new byte[] {1});
		// Relative to the working directory, like the ../../zpos.ini that PosTestSupport reads.
		Files.copy(Paths.get("../../stubs/ICERINI.xml"), Paths.get("blcCard/ICERINI.xml"), StandardCopyOption.REPLACE_EXISTING);

		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(new File("ftps.p12"));
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword("secret");
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port of the listener registered as "default".
		listener.setPort(990);
		listener.setImplicitSsl(true);
		listener.setSslConfiguration(ssl.createSslConfiguration());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("ezcard");
		user.setPassword("blcpass");
		// Makes the remote directory /blc map to ftphome/blc, where remote() writes.
		user.setHomeDirectory(new File("ftphome").getAbsolutePath());
		users.save(user);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		// The factory is reused with only the port changed, giving a second listener on 2990 for
		// the port tests.
		listener.setPort(2990);
		factory.addListener("other", listener.createListener());
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();

		// The schedule is off, yet the first test still expects a download to have happened during
		// startup.
		PosTestSupport.start("ezCardHost=127.0.0.1", "ezCardUsername=ezcard", "ezCardPassword=blcpass",
			"ezCardBlcRemoteDirectory=/blc", "ezCardBlcPath=blcCard/BLC", "ezCardBlcSchedule=false",
			"ezCardBlcScheduleTime=22:30", "ezCardRoot=blcCard");
	}

	static void remote(String name, long modified) throws Exception {
		Path file = Paths.get("ftphome/blc", name);
		Files.createDirectories(file.getParent());
		// Each file's contents equal its name, so a downloaded file shows which remote file it
		// came from.
		Files.write(file, name.getBytes(StandardCharsets.US_ASCII));
		Files.setLastModifiedTime(file, FileTime.fromMillis(modified));
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@Test
	void startUpDownloadsTheNewestFileAndNamesItInIcerini() throws Exception {
		// Exactly one entry, which proves BLC_OLD.BIG was deleted and only BLC_B.BIG was kept.
		assertArrayEquals(new String[] {"BLC_B.BIG"}, new File("blcCard/BLC").list());
		assertEquals("BLC_B.BIG", new String(Files.readAllBytes(Paths.get("blcCard/BLC/BLC_B.BIG")), StandardCharsets.US_ASCII));
		String icerini = new String(Files.readAllBytes(Paths.get("blcCard/ICERINI.xml")), StandardCharsets.UTF_8);
		assertTrue(icerini.contains("<BLCName>BLC_B.BIG</BLCName>"), icerini);
		assertTrue(PosTestSupport.readIni().contains("ezCardBlcDownloadDateTime=" + LocalDate.now()));
	}

	@Test
	void downloadsOnceADayAfterTheSetTime() {
		EasyCardBlacklist blc = PrintClient.ezCardBlc;
		// Downloaded yesterday and scheduled at LocalTime.MAX: notDownloadedToday() is true, but
		// checkScheduleTime() is false because the set time has not come. With MIN it is true.
		// With today's date both are false.
		blc.downloadDateTime = LocalDateTime.now().minusDays(1).format(FORMAT);
		blc.scheduleTime = LocalTime.MAX;
		assertTrue(blc.notDownloadedToday());
		assertFalse(blc.checkScheduleTime());
		blc.scheduleTime = LocalTime.MIN;
		assertTrue(blc.checkScheduleTime());
		blc.downloadDateTime = LocalDateTime.now().format(FORMAT);
		assertFalse(blc.notDownloadedToday());
		assertFalse(blc.checkScheduleTime());
	}

	static FTPUtilConfig config() {
		return new FTPUtilConfig(true).setCredentials("127.0.0.1", "ezcard", "blcpass", true).setRemoteDirectory("/blc");
	}

	@Test
	void manualUtf8DetectionConnects() throws Exception {
		FTPUtil ftp = new FTPUtil(config().setManualAutodetectUTF8(true));
		ftp.connect();
		// All three files placed in /blc.
		assertEquals(3, ftp.listFiles().length);
		ftp.disconnect();
	}

	@Test
	void connectsToTheSetPort() throws Exception {
		FTPUtil ftp = new FTPUtil(config().setPort(2990));
		// connect() returns the underlying client, so its remote port shows which listener
		// answered.
		assertEquals(2990, ftp.connect().getRemotePort());
		ftp.disconnect();
	}

	@Test
	void connectsToThePortGivenToTheConstructor() throws Exception {
		// _connect() returns the FTPUtil itself, and ftp() gives access to the client.
		FTPUtil ftp = new FTPUtil("127.0.0.1", 2990, "ezcard", "blcpass", "/blc", true)._connect();
		assertEquals(2990, ftp.ftp().getRemotePort());
		ftp.disconnect();
	}

	@Test
	void failedDownloadIsReportedAndLeavesNoFile() throws Exception {
		FTPUtil ftp = new FTPUtil(config());
		ftp.connect();
		assertFalse(ftp.download("BLC_NONE.BIG", "BLC_NONE.BIG"));
		// Checks the working directory, where the relative local name would have been created.
		assertFalse(new File("BLC_NONE.BIG").exists());
		ftp.disconnect();
	}
}
