/*
 * Calendar helpers in the device's default time zone. The birthday methods move a stored birthday
 * into the current, next or previous year and return Unix seconds. The midnight methods measure
 * how long ago today started, or return when it started.
 */
package com.TalraNo.Common;

import java.util.Calendar;
import java.util.Date;

@SuppressWarnings ({"WeakerAccess", "unused"})
public class DateUtil {
    public static final String DATE_FORMAT_ISO8601 = "yyyy-MM-dd hh:mm:ss.SSSSSS";
    public static final long TIME_HOUR_S = 60 * 60;
    public static final long TIME_MIN_S = 60;
    public static final long TIME_SEC_S = 1;
    // 86,400,000, the length of a day in milliseconds. The product fits in an int before it is
    // widened to long.
    public static final long MILLISECONDS_IN_DAY = 60 * 60 * 24 * 1000;
    public static final long TIME_DAY_S = TIME_HOUR_S * 24;

    // Keeps the current year and time of day and copies only the month and day of month from the
    // birthday. Through the lenient Calendar, a leap-day birthday in a non-leap year rolls forward
    // to the first day of the next month.
    protected static Calendar getBirthDayInThisYear(long birthDayStamp){
        Calendar cNow = Calendar.getInstance();
        Calendar cBirthday = Calendar.getInstance();

       cBirthday.setTime(new Date(birthDayStamp));
       cNow.set(Calendar.MONTH, cBirthday.get(Calendar.MONTH));
       cNow.set(Calendar.DAY_OF_MONTH, cBirthday.get(Calendar.DAY_OF_MONTH));
        return cNow;
    }

    public static long getBirthdayCurYearTimestamp(long birthday){
        return getBirthDayInThisYear(birthday).getTime().getTime()/1000;
    }


    // Adds the year to the current-year result, so the time of day is still the current one. The
    // value is in seconds, not milliseconds.
    public static long getBirthdayNextYearTimestamp(long birthday){
        Calendar cNow = getBirthDayInThisYear(birthday);
        cNow.add(Calendar.YEAR, 1);
        return cNow.getTime().getTime()/1000;
    }

    public static long getBirthdayPrevYearTimestamp(long birthday){
        Calendar cNow = getBirthDayInThisYear(birthday);
        cNow.add(Calendar.YEAR, -1);
        return cNow.getTime().getTime()/1000;
    }

    /**
     * Time should be in seconds !!!
     */
    public static long getSecFromMidnight(){
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Example: at 01:30:15 local time the difference is 5,415 seconds.
        long passed = (now - c.getTimeInMillis()) / 1000;
        return passed;
    }

    // Unlike the birthday helpers, returns milliseconds, namely local midnight at the start of
    // today.
    public static long getCurrentDay() {
        // получение текущих суток
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }
}
