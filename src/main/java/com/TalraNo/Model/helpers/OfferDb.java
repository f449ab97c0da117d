/*
 * Builds a single joined query over OfferNotification, Offer and Brand for notifications whose
 * offer has not yet finished. It hands the open cursor to the caller. RowWrapper then reads the
 * current row of that cursor by column name and fills an OfferNotification together with its Offer
 * and Brand. The caller moves the cursor and closes it.
 */
package com.TalraNo.Model.helpers;

import android.database.Cursor;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Offer;
import com.TalraNo.Model.OfferNotification;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OfferDb {

    public static Cursor getOfferNotificationList() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
        // finishTime is compared as text with the current device time, formatted with fixed-width
        // fields from year down. This string order follows time order only if the stored values
        // use the same layout.
        String conditionDay = " Offer.finishTime >  " + "'" + sdf.format(new Date()) + "' ";
        String[] tblNames = new String[]{
                "OfferNotification.type", "OfferNotification.allowBackground", "OfferNotification.timePointValue"
                , "OfferNotification.timeNotify", "OfferNotification.minInterval", "OfferNotification.timeIntervalFrom"
                , "OfferNotification.timeIntervalTo", "OfferNotification.posClosenessDistance", "OfferNotification._id as offernId  "
                , "OfferNotification.offerId as offerId ", "Brand.name", "Offer.promoTitle", "Offer.finishTime"
                , "OfferNotification.timeBirthdayNotify", "OfferNotification.timeBirthdayShift", "OfferNotification.allowedPeriodFrom", "OfferNotification.allowedPeriodTo"
                , "Brand.serverId as brandServerId ",
        };
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        // Each selected column is followed by " , ". setLength then removes the three characters
        // after the last column, so the list ends cleanly.
        for (String s : tblNames) sb.append(s).append(" , ");
        sb.setLength(sb.length() - 3);

        // The where clause tests Offer.finishTime. Notifications whose offer row is missing get
        // NULL there, fail the comparison, and are left out despite the left join.
        sb.append(" from OfferNotification " +
                "left join Offer ON OfferNotification.offerId=Offer._id left join Brand on Brand._id = Offer.brandId where " + conditionDay);

        String sql = sb.toString();
        Cursor cursor = HelperFactory.getHelper().getWritableDatabase().rawQuery(sql, null);
        if (cursor != null) {
            // An empty result is closed and turned into null, so callers must check for null. A
            // non-null cursor is still open, and the caller owns it.
            if (cursor.getCount() == 0) {
                cursor.close();
                cursor = null;
            }
        }

        return cursor;
    }

    /**
     * Wraps a cursor that the caller positions. Every getter reads the row the cursor is currently
     * on, through the aliases and column names set in getOfferNotificationList.
     */
    public static class RowWrapper {
        Cursor cursor;

        public RowWrapper(Cursor cursor) {
            this.cursor = cursor;
        }

        /**
         * An Offer already attached to the notification is reused and overwritten. A missing one
         * is created and attached.
         */
        public void fillOfferNotification(OfferNotification offerNotification) {
            offerNotification.setId(getIdOfferNotification());
            Offer offer = offerNotification.getOffer();
            if (offer == null) {
                offer = new Offer();
                offerNotification.setOffer(offer);
            }
            // A new Brand is made on every call, so an Offer that is reused loses any Brand object
            // it had before.
            Brand brand = new Brand();
            brand.setName(getBrandName());
            brand.setServerId(getBrandServerId());
            offer.setId(getIdOffer());
            offer.setPromoTitle(getPromoTitle());
            offer.setBrandName(getBrandName());
            offer.setBrand(brand);

            offerNotification.setAllowBackground(isAllowBackground());
            offerNotification.setType(getNotificationType());
            offerNotification.setTimeNotify(getTimeNotify());
            // The interval and period columns are read as long and narrowed to int for the
            // setters. Values outside the int range would wrap.
            offerNotification.setMinInterval((int) getMinInterval());
            offerNotification.setTimeIntervalFrom((int) getIntervalFrom());
            offerNotification.setTimeIntervalTo((int) getIntervalTo());
            offerNotification.setPosClosenessDistance(getDistance());
            offerNotification.setTimePointValue(getTimePoint());
            offerNotification.setTimeBirthdayNotify(getTimeBirthdayOffset());
            offerNotification.setTimeBirthdayShift(getTimeBirthdayShiftdays());
            offerNotification.setAllowedPeriodFrom((int) getAllowedPeriodFrom());
            offerNotification.setAllowedPeriodTo((int) getAllowedPeriodTo());

        }


        /**
         * Enum.valueOf throws IllegalArgumentException for a type text that matches no constant,
         * and NullPointerException for a NULL column.
         */
        public OfferNotification.NotificationType getNotificationType() {
            return OfferNotification.NotificationType.valueOf(cursor.getString(cursor.getColumnIndex("type")));
        }

        public boolean isAllowBackground() {
            return cursor.getInt(cursor.getColumnIndex("allowBackground")) > 0;
        }

        public long getTimeNotify() {
            return cursor.getLong(cursor.getColumnIndex("timeNotify"));
        }

        public long getMinInterval() {
            return cursor.getLong(cursor.getColumnIndex("minInterval"));
        }

        public long getIntervalFrom() {
            return cursor.getLong(cursor.getColumnIndex("timeIntervalFrom"));
        }

        public long getIntervalTo() {
            return cursor.getLong(cursor.getColumnIndex("timeIntervalTo"));
        }

        /**
         * In the query, "name" can only come from Brand.name, because no other selected column has
         * that name.
         */
        public String getBrandName() {
            return cursor.getString(cursor.getColumnIndex("name"));
        }

        public int getBrandServerId() {
            return cursor.getInt(cursor.getColumnIndex("brandServerId"));
        }

        public String getPromoTitle() {
            return cursor.getString(cursor.getColumnIndex("promoTitle"));
        }

        /**
         * offerId and offernId are aliases from the select list. They carry the offer id and the
         * notification's own _id.
         */
        public int getIdOffer() {
            return cursor.getInt(cursor.getColumnIndex("offerId"));
        }

        public int getIdOfferNotification() {
            return cursor.getInt(cursor.getColumnIndex("offernId"));
        }

        public int getDistance() {
            return cursor.getInt(cursor.getColumnIndex("posClosenessDistance"));
        }

        public long getTimePoint() {
            return cursor.getLong(cursor.getColumnIndex("timePointValue"));
        }

        public long getTimeBirthdayOffset() {
            return cursor.getLong(cursor.getColumnIndex("timeBirthdayNotify"));
        }

        public long getTimeBirthdayShiftdays() {
            return cursor.getLong(cursor.getColumnIndex("timeBirthdayShift"));
        }

        public long getAllowedPeriodFrom() {
            long ret = cursor.getLong(cursor.getColumnIndex("allowedPeriodFrom"));
            return ret;
        }

        public long getAllowedPeriodTo() {
            long ret = cursor.getLong(cursor.getColumnIndex("allowedPeriodTo"));
            return ret;
        }


        public Cursor getCursor() {
            return cursor;
        }
    }


}
