/*
 * Stores points with coordinates, address and the raw server JSON, and builds the SQL that returns
 * cursors of points joined with their brands, card activities and offers, filtered by map bounds,
 * load session, card, brand or offer. createOrUpdateFromJson writes the core columns and the brand
 * and activity links, and marks the row as not fully parsed. parseRemainingDataIfNecessary later
 * reads the stored JSON to create work-time bands and contacts, then sets that flag. Each row
 * keeps a coordinate hash scaled into the range 0 to 1, which is compared with a factor to thin
 * the points returned for a view. Work-time bands and brands are fetched lazily per instance, and
 * a static all-loaded flag is cached in memory and mirrored in preferences.
 */
package com.TalraNo.Model;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.TalraNo.Common.DeviceInfo;
import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.PCPreferences;
import com.TalraNo.Common.Utils;
import com.TalraNo.Database.DatabaseHelper;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.TalraNoApplication;
import com.TalraNo.PosLoadManagement.LoadManager;
import com.TalraNo.PosLoadManagement.PartialLoadManager;
import com.TalraNo.R;
import com.google.android.gms.maps.model.LatLngBounds;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows in this table are read through ORMLite DAOs but also written and queried with raw SQL, so
 * the annotations and the column constants below must agree.
 */
@DatabaseTable(tableName = "Pos")
public class Pos {

    private static final String TAG = LogUtils.makeLogTag(Pos.class);

    /**
     * Column names used in raw SQL. Apart from _id they equal the field names, because ORMLite
     * names a column after its field when no columnName is given, so renaming a field breaks these
     * strings.
     */
    public static final String TABLE_NAME = "Pos";
    public static final String ID_COLUMN_NAME = "_id";
    public static final String LATITUDE_COLUMN_NAME = "latitude";
    public static final String LONGITUDE_COLUMN_NAME = "longitude";
    public static final String ADDRESS_COLUMN_NAME = "address";
    public static final String INACTIVE_COLUMN_NAME = "inactive";
    public static final String MIN_ZOOM_LEVEL_COLUMN_NAME = "minZoomLevel";
    public static final String RANDOM_EVENT_VALUE_COLUMN_NAME = "randomEventValue";
    public static final String RAW_DATA_COLUMN_NAME = "rawData";
    public static final String ALL_DATA_PARSED_COLUMN_NAME = "allDataParsed";
    /**
     * Not a stored column but the alias of a CASE expression in the select queries: 1 when a
     * joined Offer2Brand or Offer2Pos row has a positive offerId, else 0.
     */
    public static final String OFFERS_EXIST_FLAG_COLUMN_NAME = "offersExistFlag";

    /**
     * Selection with one placeholder, bound to the id as a string in createOrUpdateFromJson.
     */
    public static final String SQL_ARG_ID = ID_COLUMN_NAME + " = ?";
    /**
     * Names the sessionId column, which every JSON write stamps with the current load session and
     * which getPosLoadedInCurrentSession matches.
     */
    public static final String LOAD_SESSION_ID = "sessionId";
    public static final String ZOOM_LEVEL_NOT_UPDATED_COLUMN_NAME = "zoomLevelNotUpdated";

    /**
     * Chooses the extra condition the query builders add: a card id on Pos2CardActivity, a brand
     * serverId, an offerId on Offer2Brand, or nothing for NONE.
     */
    public static enum FilteringType {
        ACTIVITY_CARD,
        BRAND,
        OFFER,
        NONE
    }

    /**
     * Preference key under which the all-loaded flag is persisted.
     */
    private static final String ALL_POS_LOADED_VALUE_NAME = "ALL_POS_LOADED_VALUE_NAME";

    /**
     * Null means preferences have not been read yet; isAllPosLoaded fills it on first use and
     * clearAllPosesLoadedFlag resets it to null.
     */
    private static Boolean allPosesLoaded;

    /**
     * Primary key taken from the server's "id" rather than generated, so the same point always
     * maps to the same row.
     */
    @DatabaseField(columnName = ID_COLUMN_NAME, id = true)
    private int id;

    /**
     * Latitude, longitude and minZoomLevel share the composite index LatLngZoom, which the bounds
     * queries can use.
     */
    @DatabaseField(index = true, indexName = "LatLngZoom")
    private float latitude;

    @DatabaseField(index = true, indexName = "LatLngZoom")
    private float longitude;

    /**
     * Boxed so it can be null. The two-argument constructor leaves it unset until a coordinate
     * setter runs, and the factor query drops such rows because a comparison with NULL is not
     * true.
     */
    @DatabaseField
    private Float randomEventValue;

    @DatabaseField
    private boolean inactive;

    @DatabaseField
    private String address;

    @DatabaseField
    private boolean zoomLevelNotUpdated;

    /**
     * Written as -1 by every JSON import.
     */
    @DatabaseField(index = true, indexName = "LatLngZoom")
    private int minZoomLevel;

    /**
     * Filled by ORMLite with the PosContact rows that reference this point when the point is read
     * through a DAO.
     */
    @ForeignCollectionField
    private ForeignCollection<PosContact> contacts;

    /**
     * The complete JSON object of the point as received; parseRemainingDataIfNecessary builds
     * work-time bands and contacts from it.
     */
    @DatabaseField
    private String rawData;

    /**
     * False after each import; set to true once the details in rawData have been parsed into their
     * own tables.
     */
    @DatabaseField
    private boolean allDataParsed;

    @DatabaseField
    private String sessionId;

    /**
     * Not persisted. It stays null until getWorkTimeBands first runs, then is reused for the life
     * of this instance even if the bands table changes.
     */
    private List<PosWorkTimeBand> workTimeBands;

    /**
     * Same lazy, per-instance cache, filled by getBrands.
     */
    private List<Brand> brands;

    /**
     * No-argument constructor that ORMLite needs to build instances from rows.
     */
    public Pos() {
    }

    /**
     * Assigns the fields directly, so unlike the setters it does not compute randomEventValue.
     */
    public Pos(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    public float getLatitude() {
        return latitude;
    }

    /**
     * Rehashes with the new latitude and the current longitude. When both coordinates are set, the
     * value from the second setter already reflects both.
     */
    public void setLatitude(float latitude) {
        this.latitude = latitude;
        randomEventValue = calculateRandomEventValue(latitude, longitude);
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
        randomEventValue = calculateRandomEventValue(latitude, longitude);
    }

    public int getMinZoomLevel() {
        return minZoomLevel;
    }

    public void setMinZoomLevel(int minZoomLevel) {
        this.minZoomLevel = minZoomLevel;
    }

    public Float getRandomEventValue() {
        return randomEventValue;
    }

    /**
     * A value set here is replaced by the next call to either coordinate setter.
     */
    public void setRandomEventValue(Float randomEventValue) {
        this.randomEventValue = randomEventValue;
    }

    public boolean isZoomLevelNotUpdated() {
        return zoomLevelNotUpdated;
    }

    public void setZoomLevelNotUpdated(boolean zoomLevelNotUpdated) {
        this.zoomLevelNotUpdated = zoomLevelNotUpdated;
    }

    public ForeignCollection<PosContact> getContacts() {
        return contacts;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    public boolean isAllDataParsed() {
        return allDataParsed;
    }

    public void setAllDataParsed(boolean allDataParsed) {
        this.allDataParsed = allDataParsed;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Queries this point's bands ordered by dayOfWeek, then weight ascending; getWorkTimeForList
     * relies on that order because it stops at the first matching band. Only the first call can
     * throw SQLException, since later calls return the cached list.
     */
    public List<PosWorkTimeBand> getWorkTimeBands() throws SQLException {
        if (workTimeBands == null) {
            Dao<PosWorkTimeBand, Integer> posWorkTimeBandDao = HelperFactory.getHelper().getPosWorkTimeBandDao();
            QueryBuilder<PosWorkTimeBand, Integer> queryBuilder = posWorkTimeBandDao.queryBuilder();
            queryBuilder.where().eq("posId", getId());
            queryBuilder.orderBy("dayOfWeek", true).orderBy("weight", true);
            workTimeBands = posWorkTimeBandDao.query(queryBuilder.prepare());
        }

        return workTimeBands;
    }

    /**
     * Pos2Brand serves as a subquery of this point's brandServerId values inside an IN clause on
     * Brand.serverId, so a brand linked twice still appears once.
     */
    public List<Brand> getBrands() throws SQLException {
        if (brands == null) {
            Dao<Brand, Integer> brandDao = HelperFactory.getHelper().getBrandDao();
            Dao<Pos2Brand, Integer> pos2BrandDao = HelperFactory.getHelper().getPos2BrandDao();
            QueryBuilder<Pos2Brand, Integer> pos2BrandQb = pos2BrandDao.queryBuilder();
            pos2BrandQb.selectColumns("brandServerId");
            pos2BrandQb.where().eq("posId", getId());
            QueryBuilder<Brand, Integer> brandQb = brandDao.queryBuilder();
            brandQb.where().in("serverId", pos2BrandQb);
            brands = brandDao.query(brandQb.prepare());
        }

        return brands;
    }

    /*
     *  Writes the row directly through SQLiteDatabase instead of the ORM: an update is tried first,
     *  and the row is inserted only when nothing was updated.
     */
    public static void createOrUpdateFromJson(JSONObject json, ContentValues cv) throws JSONException, SQLException {
        // All four required keys are read before the ContentValues is touched, so a missing id,
        // latitude, longitude or address throws JSONException without writing anything.
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();

        int id = json.getInt("id");
        float latitude = (float) json.getDouble(LATITUDE_COLUMN_NAME);
        float longitude = (float) json.getDouble(LONGITUDE_COLUMN_NAME);
        float randomEventValue = calculateRandomEventValue(latitude, longitude);
        // Each import resets the zoom level to -1.
        int minZoomLevel = -1;
        String address = json.getString(ADDRESS_COLUMN_NAME);

        // The caller's ContentValues is reused and cleared here, so keys left from a previous
        // point cannot leak into this row.
        cv.clear();
        cv.put(ID_COLUMN_NAME, id);
        cv.put(LATITUDE_COLUMN_NAME, latitude);
        cv.put(LONGITUDE_COLUMN_NAME, longitude);
        cv.put(RANDOM_EVENT_VALUE_COLUMN_NAME, randomEventValue);
        cv.put(MIN_ZOOM_LEVEL_COLUMN_NAME, minZoomLevel);
        cv.put(ADDRESS_COLUMN_NAME, address);
        // The whole object is kept as text and the parsed flag is cleared, so work time and
        // contacts are reparsed from the new data on the next parseRemainingDataIfNecessary call.
        cv.put(RAW_DATA_COLUMN_NAME, json.toString());
        cv.put(ALL_DATA_PARSED_COLUMN_NAME, false);
        cv.put(Pos.LOAD_SESSION_ID, LoadManager.getCurrentSessionId());

        // 5 is CONFLICT_REPLACE
        if (db.updateWithOnConflict(TABLE_NAME, cv, SQL_ARG_ID, new String[]{String.valueOf(id)}, 5) == 0)
            db.insert(TABLE_NAME, null, cv);

        // Links are replaced wholesale: old ones are deleted before new ones are made. The
        // brandIds and activity keys are read only after the row is written, so a missing brandIds
        // leaves the row updated, its brand links deleted and its activity links untouched.
        Pos2Brand.deleteRelationsForPos(id);
        Pos2Brand.makeRelationsForPos(id, json.getJSONArray("brandIds"));
        Pos2CardActivity.deleteRelationsForPos(id);
        Pos2CardActivity.makeRelationsForPos(id, json.getJSONObject("activity"));
    }

    /**
     * Builds the list label from today's bands. A day with no bands or a first band marked round
     * the clock returns the matching text at once; otherwise the bands are scanned against the
     * current time of day.
     */
    public String getWorkTimeForList() throws SQLException {
        Calendar calendar = Calendar.getInstance();
        // Seconds since midnight, with the seconds of the minute dropped: 14:30 gives 14*3600 +
        // 30*60 = 52200.
        long currentTimeStamp = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60;

        Resources resources = TalraNoApplication.getInstance().getResources();
        List<PosWorkTimeBand> bands = getWorkTimeBandsForDayOfWeek(getCurrentDayOfWeek());

        // Null means neither special case applies and the bands must be scanned.
        String workTime = getDayOffOrRoundTheClockWorkTime(bands, resources);

        if(workTime==null) {
            workTime = resources.getString(R.string.CLOSED);

            // The first band containing now wins, a band that has not started yet gives the
            // opens-after text, and ended bands are skipped. With bands 32400–46800 and
            // 50400–64800, the value 52200 gives the second band's range, 48600 gives opens-after
            // with the second band's start, and 70000 leaves CLOSED.
            for (PosWorkTimeBand band : bands) {
                if (currentTimeStamp >= band.getStartTimestamp() && currentTimeStamp <= band.getEndTimestamp()) {
                    workTime = resources.getString(R.string.FROM) + " " + band.getStart() + " " +
                            resources.getString(R.string.TILL) + " " + band.getEnd();
                    break;
                } else if (currentTimeStamp < band.getStartTimestamp()) {
                    workTime = resources.getString(R.string.OPENED_AFTER) + ": " + band.getStart();
                    break;
                }
            }
        }

        return workTime;
    }

    /**
     * Filters the cached list in memory and keeps its dayOfWeek-then-weight order; a day with no
     * bands gives an empty list.
     */
    public List<PosWorkTimeBand> getWorkTimeBandsForDayOfWeek(PosWorkTimeBand.DayOfWeek dayOfWeek) throws SQLException {
        List<PosWorkTimeBand> bandsForDayOfWeek = new ArrayList<PosWorkTimeBand>();

        for (PosWorkTimeBand band : getWorkTimeBands())
            if (band.getDayOfWeek() == dayOfWeek)
                bandsForDayOfWeek.add(band);

        return bandsForDayOfWeek;
    }

    /**
     * Formats for display the distance in meters that getDistance returns.
     */
    public static String getLocalizedDistance(float latitude, float longitude) {
        return Utils.getFormattedDistance(TalraNoApplication.getInstance(), getDistance(latitude, longitude));
    }

    /**
     * Reads preferences only while the cached flag is null, defaulting to false when nothing was
     * stored.
     */
    public static boolean isAllPosLoaded() {
        if (allPosesLoaded == null)
            allPosesLoaded = PCPreferences.getBoolean(ALL_POS_LOADED_VALUE_NAME, false);

        return allPosesLoaded;
    }

    /**
     * Keeps the in-memory flag and the preference in step before deciding whether to restart
     * loading.
     */
    public static void setAllPosesLoaded(boolean allPosesLoaded) {
        Pos.allPosesLoaded = allPosesLoaded;

        PCPreferences.putBoolean(ALL_POS_LOADED_VALUE_NAME, allPosesLoaded);

        // when the flag is reset, the initial partial load is started again unless the device is slow
        if(!allPosesLoaded && !DeviceInfo.getInstance().isSlowDevice()) PartialLoadManager.executeInitialPartialLoad();
    }

    /**
     * Drops both copies, so the next isAllPosLoaded reads the default false again.
     */
    public static void clearAllPosesLoadedFlag() {
        allPosesLoaded = null;
        PCPreferences.remove(ALL_POS_LOADED_VALUE_NAME);
    }

    /**
     * Parses work time and contacts from rawData at most once per import. The select matches only
     * rows whose parsed flag is 0, so a call after a success, or for an unknown id, finds nothing
     * and does nothing.
     */
    public static void parseRemainingDataIfNecessary(int posId) {
        SQLiteDatabase db = HelperFactory.getHelper().getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(
                    "SELECT " + RAW_DATA_COLUMN_NAME + " FROM " + Pos.TABLE_NAME +
                            " WHERE " + ALL_DATA_PARSED_COLUMN_NAME + " = '0'" +
                            " AND " + ID_COLUMN_NAME + " = " + posId, null);

            // On an empty result moveToFirst fails, and the count check below keeps column 0 from
            // being read.
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                JSONObject json = new JSONObject(cursor.getString(0));

                // Existing bands are deleted before new ones are created. A missing workTime key
                // throws after that delete, is reported, and leaves the flag at 0, so the next
                // call tries again.
                PosWorkTimeBand.deleteWorkTimeBandsOfPos(posId);
                PosWorkTimeBand.createAndSaveMultipleFromJson(posId, json.getJSONObject("workTime"));

                PosContact.deleteContactsOfPos(posId);
                // Contacts are optional: when the key is absent or null, the old contacts are
                // still deleted and none are created.
                if (json.has("contacts")&&!json.isNull("contacts")) PosContact.createAndSaveMultipleFromJson(posId, json.getJSONArray("contacts"));

                // Set last, so any failure above leaves the point to be parsed again on the next
                // call.
                db.execSQL("UPDATE " + Pos.TABLE_NAME + " SET " + ALL_DATA_PARSED_COLUMN_NAME + " = '1'" +
                        " WHERE " + ID_COLUMN_NAME + " = " + posId);
            }

            cursor.close();
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        } catch (JSONException e) {
            Utils.sendLogicError("JSONException", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Returns one row for the given id, or none. GROUP BY collapses the fan-out of the brand,
     * activity and offer joins; when a point has several brands, SQLite takes the brand columns
     * from one row of the group. The caller owns the cursor and must close it.
     */
    public static Cursor getPosCursorById(int posId) {
        DatabaseHelper helper = HelperFactory.getHelper();

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT Pos." + Pos.ID_COLUMN_NAME +
                        ", Pos." + Pos.LATITUDE_COLUMN_NAME +
                        ", Pos." + Pos.LONGITUDE_COLUMN_NAME +
                        ", Brand.logo" +
                        ", Brand.serverId" +
                        ", Brand.name" +
                        ", CASE WHEN Offer2Brand.offerId > 0 OR Offer2Pos.offerId > 0 THEN 1 ELSE 0 END AS " + Pos.OFFERS_EXIST_FLAG_COLUMN_NAME +
                        ", Pos." + Pos.RANDOM_EVENT_VALUE_COLUMN_NAME +
                        " FROM " + Pos.TABLE_NAME +
                        " LEFT OUTER JOIN Pos2Brand ON Pos2Brand.posId = " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME +
                        " LEFT OUTER JOIN Brand ON Brand.serverId = Pos2Brand.brandServerId" +
                        " LEFT OUTER JOIN Pos2CardActivity ON Pos2CardActivity.posId = " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME +
                        " LEFT OUTER JOIN Offer2Pos ON Offer2Pos.posServerId = " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME +
                        " LEFT OUTER JOIN Offer2Brand ON Offer2Brand.brandServerId = Pos2Brand.brandServerId" +
                        " WHERE " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME + " = ?" +
                        " GROUP BY " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME, new String[]{Integer.toString(posId)});
        return cursor;
    }

    /**
     * Builds the rows with buildPosSelectFull. The session id is bound first and the filter id
     * second, matching the placeholder order. The OFFER branch binds only the offer id and has no
     * session condition.
     */
    public static Cursor getPosLoadedInCurrentSession(SQLiteDatabase db, FilteringType filteringType, int filteringId) {
        String selection;
        String[] filterValues;

        switch (filteringType) {
            case ACTIVITY_CARD:
                selection = Pos.TABLE_NAME + "." + Pos.LOAD_SESSION_ID + " = ? AND Pos2CardActivity.cardServerId = ?";
                filterValues = new String[]{String.valueOf(LoadManager.getCurrentSessionId()), String.valueOf(filteringId)};
                break;
            case BRAND:
                selection = Pos.TABLE_NAME + "." + Pos.LOAD_SESSION_ID + " = ? AND Brand.serverId = ?";
                filterValues = new String[]{String.valueOf(LoadManager.getCurrentSessionId()), String.valueOf(filteringId)};
                break;
            case OFFER:
                selection = "Offer2Brand.offerId = ?";
                filterValues = new String[]{String.valueOf(filteringId)};
                break;
            default: // FilteringType.NONE
                selection = Pos.TABLE_NAME + "." + Pos.LOAD_SESSION_ID + " = ?";
                filterValues = new String[]{String.valueOf(LoadManager.getCurrentSessionId())};
        }

        Cursor cursor = db.rawQuery(buildPosSelectFull(selection), filterValues);

        // getCount makes the query run here, so its cost is paid before the cursor is returned.
        LogUtils.LOGD(TAG, "getPosLoadedInCurrentSession: " + LoadManager.getCurrentSessionId() + "; "+ cursor.getCount());
        return cursor;
    }

    /**
     * Same selects without the session condition. NONE uses the always-true condition "1" with
     * null arguments, which works because the built SQL has no other placeholders.
     */
    public static Cursor getAllPosCursor(SQLiteDatabase db, FilteringType filteringType, int filteringId) {
        String condition;
        String[] filterValues = null;

        switch (filteringType) {
            case ACTIVITY_CARD:
                condition = "Pos2CardActivity.cardServerId = ?";
                filterValues = new String[]{String.valueOf(filteringId)};
                break;
            case BRAND:
                condition = "Brand.serverId = ?";
                filterValues = new String[]{String.valueOf(filteringId)};
                break;
            case OFFER:
                condition = "Offer2Brand.offerId = ?";
                filterValues = new String[]{String.valueOf(filteringId)};
                break;
            default: // FilteringType.NONE
                condition = "1";
        }

        return db.rawQuery(buildPosSelectFull(condition), filterValues);
    }

    /**
     * condition is spliced verbatim after the offer-time test, so it must be a valid SQL
     * expression whose placeholders follow the caller's argument order. A point with no joined
     * offer passes through offersExistFlag = 0; otherwise a joined Offer row needs a finishTime
     * later, as text, than the formatted local time, so finishTime must use the same layout. GROUP
     * BY folds the joined rows back to one per point.
     */
    public static String buildPosSelectFull(String condition) {
        // текущая дата
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(new Date());
        // условие действующий оффер или нет
        String strTimeCondition = " (Offer.finishTime"
                +" >  '"+ currentTime + "'"
                + " or " +Pos.OFFERS_EXIST_FLAG_COLUMN_NAME+ "= 0 )";

        // Offer joins on either the brand's offer or the point's own offer. It is used only by the
        // WHERE test, and no Offer column is selected.
        return "SELECT DISTINCT Pos." + Pos.ID_COLUMN_NAME +
                ", Pos." + Pos.LATITUDE_COLUMN_NAME +
                ", Pos." + Pos.LONGITUDE_COLUMN_NAME +
                ", Pos." + Pos.ADDRESS_COLUMN_NAME +
                ", Brand.logo" +
                ", Brand.serverId" +
                ", Brand.name" +
                ", CASE WHEN Offer2Brand.offerId > 0 OR Offer2Pos.offerId > 0 THEN 1 ELSE 0 END AS " + Pos.OFFERS_EXIST_FLAG_COLUMN_NAME +
                " FROM " + Pos.TABLE_NAME +
                " LEFT OUTER JOIN Pos2Brand ON Pos2Brand.posId = " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME +
                " LEFT OUTER JOIN Brand ON Brand.serverId = Pos2Brand.brandServerId" +
                " LEFT OUTER JOIN Pos2CardActivity ON Pos2CardActivity.posId = " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME +
                " LEFT OUTER JOIN Offer2Pos ON Offer2Pos.posServerId = " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME +
                " LEFT OUTER JOIN Offer2Brand" +
                " ON Offer2Brand.brandServerId = Pos2Brand.brandServerId" +
                " LEFT OUTER JOIN Offer" +
                " on (Offer._id = Offer2Brand.offerId" +
                " or Offer._id = Offer2Pos.offerId)" +
                " WHERE " + strTimeCondition +
                " and " + condition +
                " GROUP BY " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME;

    }

    /**
     * Counts distinct points in the visible box. Arguments bind as southwest longitude, northeast
     * longitude, northeast latitude, southwest latitude, matching >=, <=, <=, >=. A box from
     * (55.5, 37.3) to (55.9, 37.9) binds 37.3, 37.9, 55.9, 55.5. A box whose west longitude
     * exceeds its east longitude matches nothing, since both longitude tests must hold.
     */
    public static int getPosCountInCurrentBounds(SQLiteDatabase db, LatLngBounds bounds, FilteringType filteringType, int filteringId) {
        String filteringClause;
        String[] filterValues;

        switch (filteringType) {
            case ACTIVITY_CARD:
                filteringClause = " AND Pos2CardActivity.cardServerId = ?";
                filterValues = new String[]{Double.toString(bounds.southwest.longitude), Double.toString(bounds.northeast.longitude), Double.toString(bounds.northeast.latitude), Double.toString(bounds.southwest.latitude), String.valueOf(filteringId)};
                break;
            case BRAND:
                filteringClause = " AND Brand.serverId = ?";
                filterValues = new String[]{Double.toString(bounds.southwest.longitude), Double.toString(bounds.northeast.longitude), Double.toString(bounds.northeast.latitude), Double.toString(bounds.southwest.latitude), String.valueOf(filteringId)};
                break;
            default: // FilteringType.NONE, or OFFER
                filteringClause = "";
                filterValues = new String[]{Double.toString(bounds.southwest.longitude), Double.toString(bounds.northeast.longitude), Double.toString(bounds.northeast.latitude), Double.toString(bounds.southwest.latitude)};
        }

        // Each point joins at most one brand, the one with the largest brandServerId, so the BRAND
        // filter counts a point only when the requested brand is that largest one.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM (SELECT " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME +
                        " FROM " + Pos.TABLE_NAME +
                        " LEFT JOIN Brand" +
                        " ON Brand.serverId" +
                        " = (" +
                        " SELECT MAX(Pos2Brand.brandServerId) FROM Pos2Brand" +
                        " WHERE Pos2Brand.posId = " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME +
                        " )" +
                        " LEFT OUTER JOIN Pos2CardActivity ON Pos2CardActivity.posId=" + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME +
                        " WHERE " + Pos.TABLE_NAME + "." + Pos.LONGITUDE_COLUMN_NAME + " >= ?" +
                        " AND " + Pos.TABLE_NAME + "." + Pos.LONGITUDE_COLUMN_NAME + " <= ?" +
                        " AND " + Pos.TABLE_NAME + "." + Pos.LATITUDE_COLUMN_NAME + " <= ?" +
                        " AND " + Pos.TABLE_NAME + "." + Pos.LATITUDE_COLUMN_NAME + " >= ?" +
                        filteringClause +
                        " GROUP BY " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME + ")", filterValues);

        // The outer COUNT counts the point groups, so the cursor holds one row with that number.
        // An empty result gives 0.
        cursor.moveToFirst();
        // Stays 0 if the cursor has no row.
        int count = 0;
        if (cursor.getCount() != 0)
            count = cursor.getInt(0);

        // Closed here because only the number leaves the method.
        cursor.close();
        return count;
    }


    /**
     * latBounds and lonBounds each hold a minimum at index 0 and a maximum at index 1, so each
     * needs at least two elements. There is no GROUP BY, so DISTINCT over the selected columns
     * returns a point once per distinct brand and offer pair. The cursor is returned unpositioned,
     * and the caller closes it.
     */
    public static Cursor getPosesInBounds(SQLiteDatabase db, float[] latBounds, float[] lonBounds) {
        String filteringClause = " Pos." + Pos.LONGITUDE_COLUMN_NAME + " >= ?" +
                " AND Pos." + Pos.LONGITUDE_COLUMN_NAME + " <= ?" +
                " AND Pos." + Pos.LATITUDE_COLUMN_NAME + " >= ?" +
                " AND Pos." + Pos.LATITUDE_COLUMN_NAME + " <= ? ";
        String[] filterValues = {
                Float.toString(lonBounds[0]),
                Float.toString(lonBounds[1]),
                Float.toString(latBounds[0]),
                Float.toString(latBounds[1])
        };

        // текущая дата
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(new Date());
        // условие действующий оффер или нет
        String strTimeCondition = " Offer.finishTime" +" >  '"+ currentTime + "' ";

        String sql = "SELECT DISTINCT Pos." + Pos.ID_COLUMN_NAME +
                ", Pos." + Pos.LATITUDE_COLUMN_NAME +
                ", Pos." + Pos.LONGITUDE_COLUMN_NAME +
                // id brand => serverId
                ", Brand.serverId as idBrand"+
                // id offer => offerid
                ", Offer2Pos.offerId as idOffer"+
                ", CASE WHEN Offer2Brand.offerId > 0 OR Offer2Pos.offerId > 0 THEN 1 ELSE 0 END AS " + Pos.OFFERS_EXIST_FLAG_COLUMN_NAME +
                " FROM " + Pos.TABLE_NAME +
                " LEFT OUTER JOIN Pos2Brand ON Pos2Brand.posId = " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME +
                " LEFT OUTER JOIN Brand ON Brand.serverId = Pos2Brand.brandServerId" +
                " LEFT OUTER JOIN Pos2CardActivity ON Pos2CardActivity.posId = " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME +
                " LEFT OUTER JOIN Offer2Pos ON Offer2Pos.posServerId = " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME +
                " LEFT OUTER JOIN Offer2Brand" +
                " ON Offer2Brand.brandServerId = Pos2Brand.brandServerId" +
                " LEFT OUTER JOIN Offer" +
                " on (Offer._id = Offer2Brand.offerId" +
                " or Offer._id = Offer2Pos.offerId)" +
                " WHERE " + filteringClause;


        Cursor cursor = db.rawQuery(sql, filterValues);

        return cursor;

    }

    /**
     * Like the bounds count, but with the extra test randomEventValue <= factor. Since the value
     * lies in [0, 1), a factor of 0.25 keeps roughly a quarter of the points, always the same ones
     * for the same coordinates, and a factor of 1 or more keeps every hashed point. Arguments bind
     * southwest longitude, northeast longitude, northeast latitude, southwest latitude, factor,
     * then any filter id.
     */
    public static Cursor getPosesCursorByCurrentBoundsAndFactor(SQLiteDatabase db, LatLngBounds bounds, FilteringType filteringType, int filteringId, float factor) {
        String filteringClause;
        String[] filterValues;

        switch (filteringType) {
            case ACTIVITY_CARD:
                filteringClause = " Pos." + Pos.LONGITUDE_COLUMN_NAME + " >= ?" +
                        " AND Pos." + Pos.LONGITUDE_COLUMN_NAME + " <= ?" +
                        " AND Pos." + Pos.LATITUDE_COLUMN_NAME + " <= ?" +
                        " AND Pos." + Pos.LATITUDE_COLUMN_NAME + " >= ?" +
                        " AND Pos." + Pos.RANDOM_EVENT_VALUE_COLUMN_NAME + " <= ?" +
                        " AND Pos2CardActivity.cardServerId = ?";
                filterValues = new String[]{Double.toString(bounds.southwest.longitude), Double.toString(bounds.northeast.longitude), Double.toString(bounds.northeast.latitude), Double.toString(bounds.southwest.latitude), Float.toString(factor), String.valueOf(filteringId)};
                break;
            case BRAND:
                filteringClause = " Pos." + Pos.LONGITUDE_COLUMN_NAME + " >= ?" +
                        " AND Pos." + Pos.LONGITUDE_COLUMN_NAME + " <= ?" +
                        " AND Pos." + Pos.LATITUDE_COLUMN_NAME + " <= ?" +
                        " AND Pos." + Pos.LATITUDE_COLUMN_NAME + " >= ?" +
                        " AND Pos." + Pos.RANDOM_EVENT_VALUE_COLUMN_NAME + " <= ?" +
                        " AND Brand.serverId = ?";
                filterValues = new String[]{Double.toString(bounds.southwest.longitude), Double.toString(bounds.northeast.longitude), Double.toString(bounds.northeast.latitude), Double.toString(bounds.southwest.latitude), Float.toString(factor), String.valueOf(filteringId)};
                break;
            case OFFER:
                filteringClause = " Pos." + Pos.LONGITUDE_COLUMN_NAME + " >= ?" +
                        " AND Pos." + Pos.LONGITUDE_COLUMN_NAME + " <= ?" +
                        " AND Pos." + Pos.LATITUDE_COLUMN_NAME + " <= ?" +
                        " AND Pos." + Pos.LATITUDE_COLUMN_NAME + " >= ?" +
                        " AND Pos." + Pos.RANDOM_EVENT_VALUE_COLUMN_NAME + " <= ?" +
                        " AND Offer2Brand.offerId = ? " +
                        " ";
                filterValues = new String[]{Double.toString(bounds.southwest.longitude), Double.toString(bounds.northeast.longitude), Double.toString(bounds.northeast.latitude), Double.toString(bounds.southwest.latitude), Float.toString(factor), String.valueOf(filteringId)};
                break;
            default: // FilteringType.NONE
                filteringClause = " Pos." + Pos.LONGITUDE_COLUMN_NAME + " >= ?" +
                        " AND Pos." + Pos.LONGITUDE_COLUMN_NAME + " <= ?" +
                        " AND Pos." + Pos.LATITUDE_COLUMN_NAME + " <= ?" +
                        " AND Pos." + Pos.LATITUDE_COLUMN_NAME + " >= ?" +
                        " AND Pos." + Pos.RANDOM_EVENT_VALUE_COLUMN_NAME + " <= ?";
                filterValues = new String[]{Double.toString(bounds.southwest.longitude), Double.toString(bounds.northeast.longitude), Double.toString(bounds.northeast.latitude), Double.toString(bounds.southwest.latitude), Float.toString(factor)};
        }

        // текущая дата
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(new Date());
        // условие действующий оффер или нет
        String strTimeCondition = " Offer.finishTime" +" >  '"+ currentTime + "' ";

        // With no GROUP BY and no Offer join, a point with several brands or offers can appear in
        // several rows. The OFFER case matches only offers linked through the point's brands.
        String sql = "SELECT DISTINCT Pos." + Pos.ID_COLUMN_NAME +
                ", Pos." + Pos.LATITUDE_COLUMN_NAME +
                ", Pos." + Pos.LONGITUDE_COLUMN_NAME +
                ", Pos." + Pos.RANDOM_EVENT_VALUE_COLUMN_NAME +
                ", Brand.logo" +
                ", Brand.serverId" +
                ", Brand.name" +
                ", CASE WHEN Offer2Brand.offerId > 0 OR Offer2Pos.offerId > 0 THEN 1 ELSE 0 END AS " + Pos.OFFERS_EXIST_FLAG_COLUMN_NAME +
                " FROM " + Pos.TABLE_NAME +
                " LEFT OUTER JOIN Pos2Brand ON Pos2Brand.posId = " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME +
                " LEFT OUTER JOIN Brand ON Brand.serverId = Pos2Brand.brandServerId" +
                " LEFT OUTER JOIN Pos2CardActivity ON Pos2CardActivity.posId = " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME +
                " LEFT OUTER JOIN Offer2Pos ON Offer2Pos.posServerId = " + Pos.TABLE_NAME + "." + Pos.ID_COLUMN_NAME +
                " LEFT OUTER JOIN Offer2Brand" +
                " ON Offer2Brand.brandServerId = Pos2Brand.brandServerId" +
                " WHERE " + filteringClause;

        Cursor cursor = db.rawQuery(sql, filterValues);
        // The cursor is returned already on its first row, or past the end when empty, so callers
        // read the current row before the first moveToNext.
        cursor.moveToFirst();

        return cursor;
    }

    /**
     * Result in meters. With no map bounds it measures from the current location. With bounds, it
     * measures from the current location when that lies inside them, else from the box centre, the
     * plain average of the corners: (55.5, 37.3) and (55.9, 37.9) give (55.7, 37.6). The current
     * location must be non-null in the first two cases.
     */
    public static float getDistance(float latitude, float longitude){
        TalraNoLocationManager locationManager = TalraNoLocationManager.getInstance();
        LatLngBounds bounds = locationManager.getMapBounds();
        Location currentPosition = TalraNoLocationManager.getInstance().getCurrentLocation();

        float distance;

        if (bounds != null) {
            Location mapPosLocation = new Location("Bosh'tet");
            mapPosLocation.setLatitude(latitude);
            mapPosLocation.setLongitude(longitude);

            if(locationManager.isCurrentPositionInMapBounds())
                distance = currentPosition.distanceTo(mapPosLocation);
            else {
                Location distancePointCoordinate = new Location("Bosh'tet");
                distancePointCoordinate.setLatitude((bounds.northeast.latitude + bounds.southwest.latitude) / 2);
                distancePointCoordinate.setLongitude((bounds.northeast.longitude + bounds.southwest.longitude) / 2);
                distance = distancePointCoordinate.distanceTo(mapPosLocation);
            }
        } else {
            float[] distanceResult = new float[1];
            Location.distanceBetween(currentPosition.getLatitude(), currentPosition.getLongitude(), latitude, longitude, distanceResult);
            distance = distanceResult[0];
        }
        return distance;
    }

    /**
     * Removes every point row and leaves the link, band and contact tables as they are.
     */
    public static void deleteAllPoses(SQLiteDatabase db) {
        db.delete(Pos.TABLE_NAME, null, null);
    }

    private String createTimeString(int seconds) {
        int h, m, s;
        h = (int) Math.floor(seconds / 3600.0);
        m = seconds - h * 3600;
        s = (int) (m / 60.0);

        return String.format("%02d:%02d", h, s);
    }

    /**
     * Calendar numbers Sunday as 1 and Monday as 2, so Sunday is mapped explicitly and other days
     * pass their index minus 2 to DayOfWeek.valueOf: Monday gives 0 and Saturday gives 5.
     */
    private PosWorkTimeBand.DayOfWeek getCurrentDayOfWeek() {
        int dayOfWeekIndex = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return dayOfWeekIndex == Calendar.SUNDAY ? PosWorkTimeBand.DayOfWeek.Sun : PosWorkTimeBand.DayOfWeek.valueOf(dayOfWeekIndex - 2);
    }

    /**
     * Only the first band is checked for round the clock; a null result tells the caller to scan
     * the bands.
     */
    private String getDayOffOrRoundTheClockWorkTime(List<PosWorkTimeBand> bands, Resources resources){
        String workTime = null;
        if(bands.size()==0) workTime = resources.getString(R.string.DAY_OFF);
        else if(bands.get(0).isRoundTheClock()) workTime = resources.getString(R.string.ROUND_THE_CLOCK);

        return workTime;
    }

    /**
     * 2^24, the number of values three bytes can hold.
     */
    private static final int MAX_DOWNGRADED_VALUE = 16777216;

    /**
     * Hashes the coordinates and scales the result into [0, 1). Equal coordinates always give
     * equal values, so thinning by a factor is stable across loads. It throws only if the runtime
     * lacks SHA-1.
     */
    private static float calculateRandomEventValue(float latitude, float longitude) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException: " + e.getMessage());
        }

        // Hashes the two float strings joined with no separator; 55.75f and 37.62f give
        // "55.7537.62".
        byte[] sha1hash = md.digest((String.valueOf(latitude) + String.valueOf(longitude)).getBytes());

        // The first three digest bytes become six hex digits, since Formatter prints a negative
        // Byte as its unsigned value. That 24-bit number is divided by 2^24: bytes 0x80, 0x00,
        // 0x00 give 8388608 / 16777216 = 0.5, and the largest result is just below 1.
        return Integer.parseInt(String.format("%02x%02x%02x", sha1hash[0], sha1hash[1], sha1hash[2]), 16) / (float) MAX_DOWNGRADED_VALUE;
    }

    /**
     * Plain holder with public fields and no behavior.
     */
    public static class PosForMap {
        public int id;
        public float latitude;
        public float longitude;
        public float randomEventValue;
        public boolean offersExist;
    }

    /**
     * Plain holder with public fields; besides the flat fields it can hold a full Pos reference.
     */
    public static class PosListItem {
        public int id;
        public float latitude;
        public float longitude;
        public Pos pos;

        public String brandLogo;
        public String address;
        public String brandName;
        public int brandServerId;
        public boolean offersExist;
    }

    /**
     * Inner and non-static, so each instance needs an enclosing Pos; marks sort by timestamp in
     * ascending order.
     */
    private class WorkTimeMark implements Comparable {
        public int timestamp;
        public boolean start;

        private WorkTimeMark(int timestamp, boolean start) {
            this.timestamp = timestamp;
            this.start = start;
        }

        @Override
        public int compareTo(Object another) {
            // Casts the argument to WorkTimeMark, so comparing with any other type throws
            // ClassCastException.
            return timestamp - ((WorkTimeMark) another).timestamp;
        }
    }
}
