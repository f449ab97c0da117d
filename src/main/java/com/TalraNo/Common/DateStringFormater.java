/*
 * Formats and parses dates for display. One shared dd.MM.yyyy formatter backs all the dot-format
 * helpers. getCardValidation picks one of three private builders depending on which bounds are
 * present; each builder joins localized resource strings with formatted dates. Expiry text goes
 * through getTodayTomorrowDayAfterTomorrow so that near dates read as words. The remaining helpers
 * parse strings with any given pattern and build the sharing text for an offer.
 */
package com.TalraNo.Common;

import android.content.res.Resources;

import com.TalraNo.Model.Offer;
import com.TalraNo.TalraNoApplication;
import com.TalraNo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateStringFormater {

    public static final String SERVER_BIRTHDAY_FORMAT = "yyyy-MM-dd";

    /**
     * Every method in this class uses this single static instance, so it alone defines the dot
     * format for both formatting and parsing.
     */
    private static final SimpleDateFormat dotDate = new SimpleDateFormat("dd.MM.yyyy");

    public static String dotFormatDate(long date){
        return dotDate.format(new Date(date));
    }

    public static String dotFormatDate(Date date){
        return dotDate.format(date);
    }

    /**
     * Throws ParseException when the start of the string does not match dd.MM.yyyy. Because the
     * pattern has no time fields, the result is the milliseconds of local midnight on that day.
     */
    public static long parseDotFormatLong(String date) throws ParseException {
        return  dotDate.parse(date).getTime();
    }

    public static Date parseDotFormatDate(String date) throws ParseException {
        return  dotDate.parse(date);
    }

    /**
     * Returns null when both bounds are null. Otherwise it reads the clock and the resources once
     * and delegates: both bounds go to the four-argument overload, dateFrom alone to
     * getCardValidationFrom, and dateTo alone to getCardValidationTo.
     */
    public static String getCardValidation(Date dateFrom, Date dateTo) {
        String ret = null;
        if (dateFrom != null || dateTo != null) {
            long currentTimestamp = Calendar.getInstance().getTimeInMillis();
            Resources res = TalraNoApplication.getInstance().getResources();
            if (dateFrom != null && dateTo != null) {
                ret = getCardValidation(dateFrom, dateTo, currentTimestamp, res);
            } else if (dateFrom != null) {
                ret = getCardValidationFrom(dateFrom, currentTimestamp, res);
            } else {
                ret = getCardValidationTo(dateTo, currentTimestamp, res);
            }
        }
        return ret;
    }

    /**
     * Возвращает строку "сегодня"/"завтра"/"послезавтра"/дату в формате dd.MM.yyyy
     */
    public static String getTodayTomorrowDayAfterTomorrow(Date date){

        String ret;


        Resources res = TalraNoApplication.getInstance().getResources();

        Calendar c = Calendar.getInstance();

        Date today = c.getTime();

        // Comparing formatted strings ignores the time of day, so any moment on the same calendar
        // day counts as a match.
        if(dotDate.format(today).equals(dotDate.format(date))) {
            ret = res.getString(R.string.TODAY);
        }else{
            // устанавливаем завтрашний день и сравниваем с переданной датой
            c.set(Calendar.DATE, c.get(Calendar.DATE) + 1);
            if(dotDate.format(c.getTime()).equals(dotDate.format(date))){
                ret = res.getString(R.string.TOMORROW);
            }else{
                // устанавливаем послезавтрашний день и сравниваем с переданной датой
                c = Calendar.getInstance();
                // A fresh Calendar is taken rather than adding one more day to c. Setting DATE
                // past the end of the month rolls into the next month, so two days after a month's
                // last day lands on the second of the next month.
                c.set(Calendar.DATE, c.get(Calendar.DATE) + 2);
                if(dotDate.format(c.getTime()).equals(dotDate.format(date))){
                    ret = res.getString(R.string.DAY_AFTER_TOMORROW);
                }else{
                    ret = dotDate.format(date);
                }
            }
        }
        return ret;
    }

    private static String getCardValidation(Date dateFrom, Date dateTo, long currentTimestamp, Resources res) {
        String ret;
        long dateFromTimestamp = dateFrom.getTime();
        long dateToTimestamp = dateTo.getTime();
        // Ranges longer than one day get the from/till wording; ranges of a day or less get the
        // one-day wording. Example: with dateFrom three days ago, dateTo tomorrow and now between
        // them, the result is the expiring text followed by the word for tomorrow.
        if (dateToTimestamp - dateFromTimestamp > DateUtil.MILLISECONDS_IN_DAY) {
            if (currentTimestamp < dateFromTimestamp) {
                ret = res.getString(R.string.CARD_INFO_ACTIVITY_VALID_FROM) + " " + dotDate.format(dateFrom) +
                        " " + res.getString(R.string.CARD_INFO_ACTIVITY_VALID_TILL) + " " + dotDate.format(dateTo);
            } else if (currentTimestamp > dateFromTimestamp && currentTimestamp < dateToTimestamp) {
                ret = res.getString(R.string.CARD_INFO_ACTIVITY_EXPIRING) + " " + getTodayTomorrowDayAfterTomorrow(dateTo);
            } else {
                ret = res.getString(R.string.CARD_INFO_ACTIVITY_EXPIRED);
            }
        } else {
            if (currentTimestamp < dateFromTimestamp) {
                ret = res.getString(R.string.CARD_INFO_ACTIVITY_ONE_DAY_VALID) + " " + dotDate.format(dateFrom);
            } else if (currentTimestamp > dateFromTimestamp && currentTimestamp < dateToTimestamp) {
                ret = res.getString(R.string.CARD_INFO_ACTIVITY_EXPIRING) + " " + getTodayTomorrowDayAfterTomorrow(dateTo);
            } else {
                ret = res.getString(R.string.CARD_INFO_ACTIVITY_EXPIRED);
            }

        }
        return ret;
    }

    /**
     * Returns null once the start time has passed, so an open-ended card that is already valid
     * produces no text.
     */
    private static String getCardValidationFrom(Date dateFrom, long currentTimestamp, Resources res) {
        String ret = null;
        long dateFromTimestamp = dateFrom.getTime();
        if (currentTimestamp < dateFromTimestamp) {
            ret = res.getString(R.string.CARD_INFO_ACTIVITY_VALID_FROM) + " " + dotDate.format(dateFrom);
        }
        return ret;
    }

    private static String getCardValidationTo(Date dateTo, long currentTimestamp, Resources res) {
        String ret;
        long dateToTimestamp = dateTo.getTime();
        if (currentTimestamp < dateToTimestamp) {
            ret = res.getString(R.string.CARD_INFO_ACTIVITY_EXPIRING) + " " + getTodayTomorrowDayAfterTomorrow(dateTo);
        } else {
            ret = res.getString(R.string.CARD_INFO_ACTIVITY_EXPIRED);
        }
        return ret;
    }

    public static String getCardActivationDate(long date) {
        String ret = "Карта будет автоматически активирован " + dotDate.format(new Date(date));
        return ret;
    }

    /**
     * Builds a new formatter on every call with the given pattern. Any parse failure is printed
     * and reported as Long.MIN_VALUE, so callers must test for that value instead of catching an
     * exception.
     */
    public static long getTimeByFormat(String format, String src){
        long ret = Long.MIN_VALUE;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            ret = sdf.parse(src).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static long getBirthday(String src){
        return getTimeByFormat(SERVER_BIRTHDAY_FORMAT, src);
    }

    /**
     * The offer's own non-empty sharing text wins. Otherwise formatDefault is filled with the
     * brand name, promo title, action text and action link, in that order. The name comes from the
     * brand object when one is set and from getBrandName otherwise.
     */
    public static String getOfferShareText(Offer offer, String formatDefault){
        String ret = offer.getSharingText();
        if(ret == null || ret.length() == 0) {
            String brandName = offer.getBrand() == null ? offer.getBrandName() : offer.getBrand().getName();
            String promoTitle = offer.getPromoTitle();
            String actionText = offer.getActionText();
            String actionLink = offer.getActionLink();
            ret = String.format(formatDefault, brandName, promoTitle, actionText, actionLink);
        }
        return ret;
    }
}
