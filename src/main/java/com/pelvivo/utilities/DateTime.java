/*
 * Formats and parses date-time strings with a pattern the caller supplies, and compares dates,
 * date-times and clock times against the system clock. Each check reads the current moment anew,
 * so two calls in a row can see different instants.
 */
package com.pelvivo.utilities;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class DateTime {

	/**
	 * @param dateForm 會決定輸出的時間格式。
	 * @return 回傳時間（DateTime）字串。
	 */
	public static String now(String dateForm) {
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern(dateForm);
		LocalDateTime now = LocalDateTime.now();
		return now.format(dtf);
	}

	public static LocalDateTime toLocalDateTime(String compareDateTime,String dateForm) {
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern(dateForm);
		// A string that does not match the pattern makes parse throw DateTimeParseException, and
		// this method does not catch it.
		return LocalDateTime.parse(compareDateTime,dtf);
	}
	
	public static LocalDate toLocalDate(String compareDateTime,String dateForm) {
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern(dateForm);
		// The text is parsed as a LocalDateTime first, so the pattern must contain time fields; a
		// date-only pattern such as yyyy-MM-dd fails here.
		LocalDateTime ldt = LocalDateTime.parse(compareDateTime,dtf);
		return ldt.toLocalDate();
	}

	public static int compare(LocalDate date1,LocalDate date2) {
		// Only the sign of the result is meaningful: negative, zero or positive.
		return date1.compareTo(date2);
	}

	public static int compare(LocalDateTime date1,LocalDateTime date2) {
		return date1.compareTo(date2);
	}

	public static boolean isAfter(LocalDate compareDate) {
		LocalDate ld = LocalDate.now();
		// True when today lies after the argument, which means the given date is already past; the
		// same day gives false.
		return ld.isAfter(compareDate);
	}

	public static boolean isBefore(LocalDate compareDate) {
		LocalDate ld = LocalDate.now();
		return ld.isBefore(compareDate);
	}

	public static boolean isEqual(LocalDate compareDate) {
		LocalDate ld = LocalDate.now();
		return ld.isEqual(compareDate);
	}

	public static boolean isAfter(LocalDateTime compareDateTime) {
		LocalDateTime ldt = LocalDateTime.now();
		return ldt.isAfter(compareDateTime);
	}

	public static boolean isBefore(LocalDateTime compareDateTime) {
		LocalDateTime ldt = LocalDateTime.now();
		return ldt.isBefore(compareDateTime);
	}

	public static boolean isEqual(LocalDateTime compareDateTime) {
		LocalDateTime ldt = LocalDateTime.now();
		return ldt.isEqual(compareDateTime);
	}

	public static boolean isAfter(int hour, int min) {
		// LocalTime.of throws for an hour outside 0 to 23 or a minute outside 0 to 59. Only the
		// time of day is compared, so isAfter(23, 0) at 23:30 is true.
		LocalTime lt = LocalTime.of(hour, min);
		return LocalTime.now().isAfter(lt);
	}
	
	public static boolean isAfter(LocalTime lt) {
		return LocalTime.now().isAfter(lt);
	}
	
	public static boolean isBefore(int hour, int min) {
		LocalTime lt = LocalTime.of(hour, min);
		return LocalTime.now().isBefore(lt);
	}
	
	public static boolean isBefore(LocalTime lt) {
		return LocalTime.now().isBefore(lt);
	}

}
