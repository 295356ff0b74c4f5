package com.pelvivo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds a formatted timestamp taken at construction; date changes only when setNow or a getNow
 * call runs. setDateFormat does not refresh date, and getNow(format) uses the given format once
 * without storing it.
 */
public class Today {
	private String dateFormat;
	public String date;
	public Today(){
		this("yyyy-MM-dd HH:mm:ss");
	}
	public Today(String dateFormat){
		this.dateFormat = dateFormat;
		setNow(this.dateFormat);
	}
	public String getDateFormat() {
		return dateFormat;
	}
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	public String getNow(){
		setNow(this.dateFormat);
		return this.date;
	}
	public String getNow(String format){
		setNow(format);
		return this.date;
	}
	public void setNow(String format){
		SimpleDateFormat sDateFormat = new SimpleDateFormat(format);
        this.date=sDateFormat.format(new Date());
	}
	public String toString(){
		return this.date;
	}
}
