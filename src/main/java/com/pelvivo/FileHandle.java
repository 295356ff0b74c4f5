/*
 * Deletes the given file from disk only if it currently exists.
 */
package com.pelvivo;

import java.io.File;

public class FileHandle {

	public static void delete(File file) {
		// 檔案存在時才刪除
		if (file.exists()) {
			file.delete();
		}
	}
}
