/*
 * Lists a directory's entries and deletes one named file, printing the outcome to standard output.
 */
package com.pelvivo.utilities;

import java.io.File;

public class FileUtil {
  public static File[] listFiles(String dir) {
    File directory = new File(dir);

    // 取得目錄下的所有檔案
    File[] files = directory.listFiles();
    // Null, not an empty array, comes back when the path is not a directory or cannot be read.
    return files;
  }

  public static void deleteFile(String path,String fileName) {
    // 要刪除的檔案
    File fileToDelete = new File(path + File.separator + fileName);

    // 確認檔案存在並刪除它
    if (fileToDelete.exists()) {
      if (fileToDelete.delete()) {
        System.out.println("文件 " + fileName + " 已成功删除。");
      } else {
        System.out.println("文件 " + fileName + " 删除失败。");
      }
    } else {
      System.out.println("文件 " + fileName + " 不存在。");
    }
  }
}
