/*
 * Writes a PHP script that appends one line to php-ran.txt, then starts with phpDaemon=1 and
 * phpSec=1. Startup must finish within 15 s, and the file must reach two lines within about 10 s,
 * which shows the script repeats rather than runs once.
 */
package com.pelvivo;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** PHP 常駐程式每 N 秒執行一次 PHP 腳本 */
class PhpDaemonTest {

	@Test
	void startUpReturnsAndTheScriptRunsEverySecond() throws Exception {
		File ran = new File("php-ran.txt").getAbsoluteFile();
		ran.delete();
		File script = new File("run.php").getAbsoluteFile();
		// Both paths are absolute, so the result does not depend on the working directory of the
		// PHP process.
		Files.write(script.toPath(), ("<?php file_put_contents('" + ran + "', \"ran\\n\", FILE_APPEND);").getBytes());
		// 常駐程式在自己的執行緒執行，啟動要能做完
		assertTimeoutPreemptively(Duration.ofSeconds(15), () -> PosTestSupport.start("phpDaemon=1", "phpPath=" + script, "phpSec=1"));
		// Polls up to 100 × 100 ms for at least two lines, which means at least two runs.
		for (int i = 0; i < 100 && !(ran.exists() && Files.readAllLines(ran.toPath()).size() >= 2); i++) {
			Thread.sleep(100);
		}
		assertTrue(ran.exists() && Files.readAllLines(ran.toPath()).size() >= 2);
	}
}
