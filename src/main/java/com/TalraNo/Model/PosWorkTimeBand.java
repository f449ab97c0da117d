/*
 * Holds the opening hours of a point of sale as bands. Each band is a day of the week plus either
 * a round-the-clock flag or a start and end time written as "HH:mm". Rows are read through
 * ORMLite. createAndSaveMultipleFromJson writes a whole week from JSON as one INSERT ... SELECT
 * ... UNION statement, and deleteWorkTimeBandsOfPos clears a pos's rows. Getters turn the stored
 * strings into display text (getBand) and into seconds since midnight (getStartTimestamp,
 * getEndTimestamp), caching each result in a non-persisted field. The day is stored as the integer
 * code of DayOfWeek, from 0 for Mon to 6 for Sun.
 */
package com.TalraNo.Model;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.TalraNoApplication;
import com.TalraNo.R;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = PosWorkTimeBand.TABLE_NAME)
public class PosWorkTimeBand {
    public static final String TABLE_NAME = "PosWorkTimeBand";
    public static final String ID_FIELD_NAME = "_id";
    public static final String POS_ID_COLUMN_NAME = "posId";
    public static final String DAY_OF_WEEK_COLUMN_NAME = "dayOfWeek";
    public static final String ROUND_THE_CLOCK_COLUMN_NAME = "roundTheClock";
    public static final String START_COLUMN_NAME = "start";
    public static final String END_COLUMN_NAME = "end";
    public static final String WEIGHT_COLUMN_NAME = "weight";
    private static final String TAG = "PosWorkTimeBand(!@#)";

    @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
    private int id;

    @DatabaseField(columnName = POS_ID_COLUMN_NAME, foreign = true)
    private Pos pos;

    /**
     * The code of a DayOfWeek constant, 0 to 6; getDayOfWeek throws IllegalArgumentException for
     * any other value.
     */
    @DatabaseField
    private int dayOfWeek;

    @DatabaseField
    private boolean roundTheClock;

    /**
     * A time as "HH:mm"; the bulk insert writes null here for round-the-clock rows.
     */
    @DatabaseField
    private String start;

    @DatabaseField
    private String end;

    /**
     * The position of the band within its day's JSON array, 0 for the first; the bulk insert
     * writes null for round-the-clock rows.
     */
    @DatabaseField
    private int weight;

    /**
     * Not persisted: these cache the results of getBand and of the two timestamp getters, computed
     * on first use.
     */
    private String band;
    private Integer startTimestamp;
    private Integer endTimestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Pos getPos() {
        return pos;
    }

    public void setPos(Pos pos) {
        this.pos = pos;
    }

    public DayOfWeek getDayOfWeek() {
        return DayOfWeek.valueOf(dayOfWeek);
    }

    public void setDayOfWeek(DayOfWeek dayOfWeek) {
        this.dayOfWeek = dayOfWeek.getCode();
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        // Clears the cached seconds so the next getStartTimestamp parses the new value.
        this.startTimestamp = null;
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    /**
     * Computed once and then cached in band. It is the localized ROUND_THE_CLOCK string resource
     * when the flag is set, else "start - end", for example "09:00 - 18:00".
     */
    public String getBand() {
        if (band == null) {
            if (roundTheClock) {
                band = TalraNoApplication.getInstance().getResources().getString(R.string.ROUND_THE_CLOCK);
            } else {
                band = start + " - " + end;
            }
        }
        return band;
    }

    public void setEnd(String end) {
        this.endTimestamp = null;
        this.end = end;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public boolean isRoundTheClock() {
        return roundTheClock;
    }

    public void setRoundTheClock(boolean roundTheClock) {
        this.roundTheClock = roundTheClock;
    }

    // Converts "HH:mm" to seconds since midnight; 0 if the string is malformed
    private int parseTime(String time) {
        int result = 0;
        // For example, "09:30" splits into 9 and 30, giving 9 * 3600 + 30 * 60 = 34200. "0930"
        // gives 0 because there is no colon, and "9:3x" gives 0 through the caught
        // NumberFormatException. A null time throws NullPointerException at split.
        String hhmm[] = time.split(":");
        if (hhmm.length == 2) {
            try {
                result = Integer.valueOf(hhmm[0]) * 3600 + Integer.valueOf(hhmm[1]) * 60;
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    public int getStartTimestamp() {
        // Parses start on the first call and keeps the result until setStart clears it.
        if (startTimestamp == null) {
            startTimestamp = parseTime(start);
        }
        return startTimestamp;
    }

    public int getEndTimestamp() {
        // Parses end on the first call and keeps the result until setEnd clears it.
        if (endTimestamp == null) {
            endTimestamp = parseTime(end);
        }
        return endTimestamp;
    }

    public static void deleteWorkTimeBandsOfPos(int posId) {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        db.delete(PosWorkTimeBand.TABLE_NAME, PosWorkTimeBand.POS_ID_COLUMN_NAME + " = ?",
                new String[]{String.valueOf(posId)});
    }

    /**
     * json maps day names to arrays of [start, end] pairs. For example, {"Mon":
     * [["09:00","18:00"],["19:00","22:00"]], "Sun": []} gives three rows: Mon 09:00-18:00 with
     * weight 0, Mon 19:00-22:00 with weight 1, and one round-the-clock Sun row. Keys are matched
     * to constants by the enum's name-based valueOf, so a key other than Mon through Sun throws
     * IllegalArgumentException. Existing rows are not removed here. A null object or one without
     * keys writes nothing.
     */
    public static void createAndSaveMultipleFromJson(int posId, JSONObject json) throws java.sql.SQLException, JSONException {
        if (json != null) {
            JSONArray dayOfWeeks = json.names();
            if (dayOfWeeks != null) {
                SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("INSERT INTO ").append(PosWorkTimeBand.TABLE_NAME).append(" (").
                        append(PosWorkTimeBand.POS_ID_COLUMN_NAME).append(", ").
                        append(PosWorkTimeBand.DAY_OF_WEEK_COLUMN_NAME).append(", ").
                        append(PosWorkTimeBand.ROUND_THE_CLOCK_COLUMN_NAME).append(", ").
                        append(PosWorkTimeBand.START_COLUMN_NAME).append(", ").
                        append(PosWorkTimeBand.END_COLUMN_NAME).append(", ").
                        append(PosWorkTimeBand.WEIGHT_COLUMN_NAME).
                        append(") ");
                // Only the first SELECT goes in without " UNION ", and every later one is prefixed
                // with it; the i != 0 and i + j != 0 checks make that choice for the
                // round-the-clock and the timed branches.
                for (int i = 0; i < dayOfWeeks.length(); i++) {
                    String dayOfWeek = dayOfWeeks.getString(i);
                    JSONArray workTimeBands = json.getJSONArray(dayOfWeeks.getString(i));
                    if (workTimeBands != null) {
                        // An empty band list means the point of sale works round the clock that day
                        if (workTimeBands.length() == 0) {
                            if (i != 0) {
                                stringBuilder.append(" UNION ");
                            }
                            stringBuilder.append("SELECT ").
                                    append(posId).append(" AS ").append(PosWorkTimeBand.POS_ID_COLUMN_NAME).append(",").
                                    append(PosWorkTimeBand.DayOfWeek.valueOf(dayOfWeek).getCode()).append(" AS ").append(PosWorkTimeBand.DAY_OF_WEEK_COLUMN_NAME).append(",").
                                    append(1).append(" AS ").append(PosWorkTimeBand.ROUND_THE_CLOCK_COLUMN_NAME).append(", ").
                                    append("null").append(" AS ").append(PosWorkTimeBand.START_COLUMN_NAME).append(", ").
                                    append("null").append(" AS ").append(PosWorkTimeBand.END_COLUMN_NAME).append(", ").
                                    append("null").append(" AS ").append(PosWorkTimeBand.WEIGHT_COLUMN_NAME);
                        } else {
                            for (int j = 0; j < workTimeBands.length(); j++) {
                                if ((i + j) != 0) {
                                    stringBuilder.append(" UNION ");
                                }

                                stringBuilder.append("SELECT ").
                                        append(posId).append(" AS ").append(PosWorkTimeBand.POS_ID_COLUMN_NAME).append(",").
                                        append(PosWorkTimeBand.DayOfWeek.valueOf(dayOfWeek).getCode()).append(" AS ").append(PosWorkTimeBand.DAY_OF_WEEK_COLUMN_NAME).append(",").
                                        append(0).append(" AS ").append(PosWorkTimeBand.ROUND_THE_CLOCK_COLUMN_NAME).append(", ").
                                        append(DatabaseUtils.sqlEscapeString(workTimeBands.getJSONArray(j).getString(0))).append(" AS ").append(PosWorkTimeBand.START_COLUMN_NAME).append(", ").
                                        append(DatabaseUtils.sqlEscapeString(workTimeBands.getJSONArray(j).getString(1))).append(" AS ").append(PosWorkTimeBand.END_COLUMN_NAME).append(", ").
                                        append(j).append(" AS ").append(PosWorkTimeBand.WEIGHT_COLUMN_NAME);
                            }
                        }
                    }
                }
                // The whole week is inserted by this single statement.
                db.execSQL(stringBuilder.toString());
            }
        }
    }

    /**
     * Day constants with fixed codes 0 to 6, as persisted in dayOfWeek. getCode maps a constant to
     * its code and valueOf(int) maps a code back.
     */
    public enum DayOfWeek {
        Mon(0), Tue(1), Wed(2), Thu(3), Fri(4), Sat(5), Sun(6);

        private int code;

        DayOfWeek(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search over the seven constants; throws IllegalArgumentException when no code
         * matches, for example 7 or -1.
         */
        public static DayOfWeek valueOf(int code) {
            for (DayOfWeek dayOfWeek : values()) {
                if (dayOfWeek.getCode() == code) {
                    return dayOfWeek;
                }
            }
            throw new IllegalArgumentException();
        }
    }
}
