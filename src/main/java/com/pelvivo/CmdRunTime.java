/*
 * Repeatedly launches a PHP script through cmd.exe on a background thread, waiting a fixed
 * interval between launches.
 */
package com.pelvivo;

import java.io.IOException;

/**
 * 每隔指定秒數執行一次php腳本，無論腳本裡面程式是否執行成功。
 */
public class CmdRunTime extends Thread {
	private int sec=1000;
	private String phpPath="";
	public String[] cmd={"cmd.exe","/C","php D:\\AppServ\\www\\run.php"};
	
	public CmdRunTime(String path,String second) throws InterruptedException,IOException{
		phpPath=path;
		// Trimmed seconds become milliseconds, e.g. " 5 " gives 5000; non-numeric text throws
		// NumberFormatException.
		sec=Integer.parseInt(second.trim())*1000;
		cmd[2]="php "+phpPath;
		System.out.println(cmd[2]);
	}

	@Override
	public void run() {
		while(true){
			try {
				// 不讀腳本的輸出，丟棄以免管道塞滿
				new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().getOutputStream().close();

			}catch (Exception e) {
				e.printStackTrace();
			}
			try {
				sleep(sec);
			} catch (InterruptedException e) {
				// Interruption during the sleep is the only way out of the loop.
				return;
			}
			}
		 
	}
}
