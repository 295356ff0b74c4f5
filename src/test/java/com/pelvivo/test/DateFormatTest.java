/*
 * Exploratory tests of java.time handling: formatting the current date as compact date and
 * date-time strings, parsing fixed strings with DateTimeFormatter patterns, measuring a Period,
 * comparing dates and date-times with compareTo, and adding minutes to an immutable LocalTime.
 * Each test only prints its result; none asserts.
 */
package com.pelvivo.test;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

public class DateFormatTest {
    @Test
    void formattedDate() {
        // 取得今天日期
        LocalDate currentDate = LocalDate.now();
        LocalTime currentTime = LocalTime.now();

        // 建立 DateTimeFormatter 物件
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        // yyyyMMdd yields 8 digits; yyyyMMddHHmmss appends hours, minutes and seconds for 14
        // digits, with HH on a 24-hour clock.
        DateTimeFormatter formatterTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // 使用 DateTimeFormatter 格式化日期
        String formattedDate = currentDate.format(formatter);

        // 印出格式化後的日期
        System.out.println("今天日期 (YYYYMMDD): " + formattedDate);
        System.out.println("今天日期 (yyyyMMddHHmmss): " + currentDate.atTime(currentTime).format(formatterTime));
    }

    @Test
    void dateDifference() {
        // 定義兩個日期
        LocalDate date1 = LocalDate.of(2024, 3, 29);
        LocalDate date2 = LocalDate.of(2024, 3, 30);

        // 取得兩個日期之間的天數差異
        Period period = Period.between(date1, date2);

        // 取得天數差異
        int years = period.getYears();
        int months = period.getMonths();
        // Period keeps years, months and days apart, so getDays is only the day component: for two
        // dates one day apart it is 1, but dates one month and one day apart would also give 1.
        int days = period.getDays();

        // 印出日期差異
        System.out.println("20240329 與 20240330 相差 " + days + " 天");
    }

    @Test
    void dateComparison() {
        // 定義兩個日期
        LocalDate date1 = LocalDate.of(2024, 3, 29);
        LocalDate date2 = LocalDate.of(2024, 3, 30);

        // 比較日期
        int comparison = date1.compareTo(date2);

        // 判斷比較結果
        if (comparison < 0) {
            // compareTo is negative when the first date is earlier; the two dates are one day
            // apart in that order, so this branch prints.
            System.out.println("20240329 早於 20240330");
        } else if (comparison > 0) {
            System.out.println("20240329 晚於 20240330");
        } else {
            System.out.println("20240329 等於 20240330");
        }
    }

    /**
     * Round-trips an 8-digit date string through LocalDate and back; Integer.valueOf turns the
     * formatted text into a number, which fits in an int because eight digits stay below
     * 2,147,483,647.
     */
    @Test
    void stringToDate() {
        // 原始日期字串
        String dateString = "20240329";

        // 建立 DateTimeFormatter 物件
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

        // 解析日期字串成 LocalDate 物件
        LocalDate date = LocalDate.parse(dateString, formatter);

        // 印出轉換後的日期
        System.out.println("轉換後的日期：" + Integer.valueOf(date.format(formatter)));
    }

    @Test
    void stringToDate2() {
        // 原始日期時間字串
        String dateTimeString = "2024-03-29 20:50:51";

        // 建立 DateTimeFormatter 物件
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The second pattern has no time fields, so the printed text keeps only the date part.
        DateTimeFormatter formatter2 = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        // 解析日期時間字串成 LocalDateTime 物件
        LocalDateTime dateTime = LocalDateTime.parse(dateTimeString, formatter);

        // 取得日期部分
        LocalDate date = dateTime.toLocalDate();

        // 印出轉換後的日期
        System.out.println("轉換後的日期：" + date.format(formatter2));
    }

    /**
     * Parsing and formatting with the same pattern gives back the input string unchanged, since
     * every field is zero-padded.
     */
    @Test
    void stringToDateTime() {
        // 原始日期時間字串
        String dateTimeString = "2024-03-29 20:50:51";

        // 建立 DateTimeFormatter 物件
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // 解析日期時間字串成 LocalDateTime 物件
        LocalDateTime dateTime = LocalDateTime.parse(dateTimeString, formatter);

        // 印出轉換後的日期時間
        System.out.println("轉換後的日期時間：" + dateTime.format(formatter));
    }

    @Test
    void dateComparison2() {
        // 定義 DateTimeFormatter 物件
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

        // 解析日期字串成 LocalDate 物件
        LocalDate date1 = LocalDate.parse("20240329", formatter);
        // Same comparison as dateComparison, but with both dates parsed from 8-digit strings
        // first.
        LocalDate date2 = LocalDate.parse("20240330", formatter);

        // 比較日期
        int comparison = date1.compareTo(date2);

        // 判斷比較結果
        if (comparison < 0) {
            System.out.println("20240329 早於 20240330");
        } else if (comparison > 0) {
            System.out.println("20240329 晚於 20240330");
        } else {
            System.out.println("20240329 等於 20240330");
        }
    }

    @Test
    void dateTimeComparison2() {
        // 定義兩个日期時間字串
        String dt1 = "2024-03-30 22:30:01";
        // dt1 is one second after dt2, so compareTo is positive and the later-than branch prints.
        String dt2 = "2024-03-30 22:30:00";

        // 建立 DateTimeFormatter 物件
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // 解析日期時間字串成 LocalDateTime 物件
        LocalDateTime date1 = LocalDateTime.parse(dt1, formatter);
        LocalDateTime date2 = LocalDateTime.parse(dt2, formatter);

        // 比較日期時間
        int comparison = date1.compareTo(date2);

        // 判斷比較結果
        if (comparison < 0) {
            System.out.println(dt1 + " 早於 " + dt2);
        } else if (comparison > 0) {
            System.out.println(dt1 + " 晚於 " + dt2);
        } else {
            System.out.println(dt1 + " 等於 " + dt2);
        }
    }

    /**
     * plusMinutes returns a new value, so the first and third prints show the same time and the
     * second shows it one minute later.
     */
    @Test
    void time() {
        // 建立初始時間
        LocalTime compareTime = LocalTime.of(22, 30);

        // 印出初始時間
        System.out.println("初始時間: " + compareTime);

        // 新增 1 分鐘到初始時間
        LocalTime newTime = compareTime.plusMinutes(1);

        // 印出新時間
        System.out.println("新時間 (加 1 分鐘): " + newTime);

        // 因為 LocalTime 是不可變的，所以初始時間不會被改變，它仍然保持 22:30
        System.out.println("初始時間: " + compareTime);
    }
}
