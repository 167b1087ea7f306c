/*
 * Wraps a java.util.Calendar set to a given day (optionally with hour and minute) or to a
 * timestamp, and reads its fields back as 1-based numbers or as localized weekday and month names.
 * The day-based constructors format "year.month.day", parse it at midnight in the default time
 * zone and keep the formatter's calendar. The locale only chooses the name tables there. Day
 * counts between two instances compare local wall-clock times, and month helpers derive new
 * instances for other days of the same month.
 */
package com.altedor.tools;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CustomDate {
    private Calendar cal;
    /**
     * Supplies weekday and month names in the chosen locale.
     */
    private DateFormatSymbols symbols;

    public CustomDate(int day, int month, int year, Locale locale) {
        this.symbols = DateFormatSymbols.getInstance(locale);
        SimpleDateFormat format = new SimpleDateFormat("yyyy.M.d");
        try {
            cal = format.getCalendar();
            // SimpleDateFormat is lenient by default, so a value such as month 13 rolls into the
            // next year instead of failing; any parse exception surfaces as an unchecked
            // RuntimeException.
            cal.setTime(format.parse(year + "." + month + "." + day));
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    public CustomDate(int day, int month, int year) {
        this(day, month, year, Locale.getDefault());
    }

    public CustomDate(int day, int month, int year, int hour, int minute, Locale locale) {
        this.symbols = DateFormatSymbols.getInstance(locale);
        SimpleDateFormat format = new SimpleDateFormat("yyyy.M.d");
        try {
            cal = format.getCalendar();
            cal.setTime(format.parse(year + "." + month + "." + day));
            // Hour and minute are set on top of the parsed midnight, so seconds and milliseconds
            // stay zero.
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    public CustomDate(int day, int month, int year, int hour, int minute) {
        this(day, month, year, hour, minute, Locale.getDefault());
    }

    public int getHour() {
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return cal.get(Calendar.MINUTE);
    }

    public CustomDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.M.d");
        cal = format.getCalendar();
        cal.setTime(date);
        this.symbols = DateFormatSymbols.getInstance(Locale.getDefault());
    }

    public CustomDate(Long date, Locale locale) {
        // The value is epoch milliseconds; the calendar uses the given locale and the default time
        // zone.
        cal = Calendar.getInstance(locale);
        cal.setTimeInMillis(date);
        this.symbols = DateFormatSymbols.getInstance(locale);
    }

    public int getMonthDaysCount() {
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public int getDay() {
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public String getDayOfWeekString() {
        // getWeekdays is indexed by the Calendar constants (Sunday is 1), so the raw DAY_OF_WEEK
        // value is used as is.
        return symbols.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];
    }

    public int getDayOfWeek() {
        // Shifts Calendar's 1..7 to 0..6, with Sunday as 0.
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    public int getStartOfMonthWeekDay() {
        // When this date is not the 1st, a new instance for day 1 of the same month and year is
        // built and asked instead.
        return getDay() == 1 ? getDayOfWeek() : getDateOfDay(1).getDayOfWeek();
    }

    public String getStartOfMonthWeekDayString() {
        // Adds 1 back to turn the 0-based weekday into a Calendar index for the names table.
        return symbols.getWeekdays()[getStartOfMonthWeekDay() + 1];
    }

    public int getYear() {
        return cal.get(Calendar.YEAR);
    }

    public int getMonth() {
        // Calendar months are 0-based, so this returns 1 for January, while getMonthString indexes
        // the names with the raw 0-based value.
        return cal.get(Calendar.MONTH) + 1;
    }

    public String getMonthString() {
        return symbols.getMonths()[cal.get(Calendar.MONTH)];
    }

    private CustomDate(Calendar c, Locale locale) {
        cal = c;
        this.symbols = DateFormatSymbols.getInstance(locale);
    }

    public static CustomDate getNow(Locale locale) {
        Calendar calendar = Calendar.getInstance();
        return new CustomDate(calendar, locale);
    }

    public static CustomDate getNow() {
        return getNow(Locale.getDefault());
    }

    public CustomDate getDateOfDay(int day) {
        // The new instance is at midnight with the default locale; this object's time of day and
        // locale are not carried over.
        return new CustomDate(day, getMonth(), getYear());
    }

    public int getDayOfYear() {
        return cal.get(Calendar.DAY_OF_YEAR);
    }

    public static int getDaysCountOfYear(int year) {
        // Takes 1 December, asks for its month length (31), moves to 31 December and returns its
        // day of year: 365, or 366 in a leap year such as 2024.
        return new CustomDate(1, 12, year)
                .getDateOfDay(new CustomDate(1, 12, year).getMonthDaysCount())
                .getDayOfYear();
    }

    public long getTimeInMillis() {
        return cal.getTimeInMillis();
    }

    public int getDaysCountTill(int day, int month, int year) {
        return getDaysCountTill(new CustomDate(day, month, year));
    }

    public int getDaysCountTill(CustomDate date) {
        // Counted on local time, so a daylight-saving shift between the two dates loses no day.
        long from = getTimeInMillis() + cal.getTimeZone().getOffset(getTimeInMillis());
        long till = date.getTimeInMillis() + date.cal.getTimeZone().getOffset(date.getTimeInMillis());
        // Integer division drops partial days toward zero: from 15:00 to the next midnight is 9
        // hours and gives 0, and an earlier target date gives a negative count.
        return (int) ((till - from) / (24 * 60 * 60 * 1000));
    }

    public long compareTo(CustomDate date) {
        // Positive when the argument is later and negative when it is earlier; this is a
        // millisecond difference, not a Comparable result.
        return (date.getTimeInMillis() - getTimeInMillis());
    }

    public int getDaysCountTillNow() {
        // Measured to the current instant, so a date at midnight yesterday with the clock at 10:00
        // spans 34 hours and counts as 1 day.
        return getDaysCountTill(CustomDate.getNow());
    }
}
