/*
 * Tests a point of sale's work-time text and the geo helpers. workTime() stores a point through
 * the same JSON path a PosList reply uses, then reads back the text its list row shows. The
 * work-time test pins the default zone so that local time is 10:xx, which makes the band outcomes
 * fixed, and it restores the zone afterwards. The geo test compares GeoUtil and Pos.getDistance
 * with Location.distanceBetween and formats distances for display.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.res.Resources;
import android.location.Location;

import com.TalraNo.Common.GeoUtil;
import com.TalraNo.Common.Utils;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.Model.Pos;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Work-time bands of a point of sale and the geo rules. */
@RunWith(RobolectricTestRunner.class)
public class PosRulesTest {
    /**
     * Indexed by Calendar.DAY_OF_WEEK − 1, since Sunday is 1.
     */
    static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /** Stores a point as a PosList reply does, then gives the work time its list row shows. */
    static String workTime(int id, String workTime) throws Exception {
        // The work time is spliced into the JSON as raw JSON text. The point is then finished and
        // read back through the DAO.
        Pos.createOrUpdateFromJson(new JSONObject("{\"id\":" + id + ",\"latitude\":55.75,\"longitude\":37.62,\"address\":\"a\","
                + "\"brandIds\":[1],\"activity\":{},\"workTime\":" + workTime + "}"), new ContentValues());
        Pos.parseRemainingDataIfNecessary(id);
        return HelperFactory.getHelper().getPosDao().queryForId(id).getWorkTimeForList();
    }

    static float metres(double lat1, double lng1, double lat2, double lng2) {
        float[] d = new float[1];
        // distanceBetween writes the distance in metres into d[0].
        Location.distanceBetween(lat1, lng1, lat2, lng2, d);
        return d[0];
    }

    @Test
    public void workTimeBands() throws Exception {
        Start.launch();
        TimeZone saved = TimeZone.getDefault();
        // A zone where it is now between 10:00 and 10:59.
        int off = ((10 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        // %+03d gives a sign and two digits, such as GMT+03:00 or GMT-05:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off > 14 ? off - 24 : off)));
        try {
            String today = DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
            String other = "Mon".equals(today) ? "Tue" : "Mon";
            Resources r = RuntimeEnvironment.getApplication().getResources();
            // At 10:xx, a band of 09–12 is open now. Bands of 07–08 and 13–20 give "opens after
            // 13:00", and a band ending at 09:59 gives closed. A day listed only for another day
            // is a day off, and an empty list for today means round the clock.
            assertEquals(r.getString(R.string.FROM) + " 09:00 " + r.getString(R.string.TILL) + " 12:00",
                    workTime(901, "{\"" + other + "\":[], \"" + today + "\":[[\"09:00\",\"12:00\"]]}"));
            assertEquals(r.getString(R.string.OPENED_AFTER) + ": 13:00",
                    workTime(902, "{\"" + today + "\":[[\"07:00\",\"08:00\"],[\"13:00\",\"20:00\"]]}"));
            assertEquals(r.getString(R.string.CLOSED), workTime(903, "{\"" + today + "\":[[\"07:00\",\"09:59\"]]}"));
            assertEquals(r.getString(R.string.DAY_OFF), workTime(904, "{\"" + other + "\":[[\"09:00\",\"18:00\"]]}"));
            assertEquals(r.getString(R.string.ROUND_THE_CLOCK), workTime(905, "{\"" + today + "\":[]}"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void geoDistanceAndRanges() throws Exception {
        Start.launch();
        // Chord distance and azimuth.
        assertEquals(metres(55.75, 37.62, 55.76, 37.64), GeoUtil.getDistance(37.62f, 55.75f, 37.64f, 55.76f), 5);
        assertEquals(0, GeoUtil.getAzimuth(37f, 55f, 37f, 56f), 0.01);
        assertEquals(90, GeoUtil.getAzimuth(37f, 55f, 38f, 55f), 0.01);
        assertEquals(180, GeoUtil.getAzimuth(37f, 55f, 37f, 54f), 0.01);
        // The south-west diagonal gives 225°, with a looser tolerance.
        assertEquals(225, GeoUtil.getAzimuth(0f, 0f, -1f, -1f), 0.5);
        assertEquals(315, GeoUtil.getAzimuth(-1f, 1f), 0.01);
        assertEquals(135, GeoUtil.getAzimuth(1f, -1f), 0.01);
        // Two equal points give UNCORRECT_ANGEL.
        assertEquals(GeoUtil.UNCORRECT_ANGEL, GeoUtil.getAzimuth(37f, 55f, 37f, 55f), 0);
        // A 1 km range (and shift) is 1 km on the ground, north and east.
        float[] lat = GeoUtil.getLatitudeRange(55.75f, 37.62f, 1000, null);
        float[] lng = GeoUtil.getLongitudeRange(55.75f, 37.62f, 1000, null);
        assertEquals(1000, metres(55.75, 37.62, lat[1], 37.62), 10);
        assertEquals(1000, metres(55.75, 37.62, lat[0], 37.62), 10);
        assertEquals(1000, metres(55.75, 37.62, 55.75, lng[1]), 10);
        assertEquals(lng[1], GeoUtil.shiftLongitudeToDistance(37.62f, 55.75f, 1000), 1e-5);
        assertEquals(lat[1], GeoUtil.shiftLatitudeToDistance(55.75f, 1000), 1e-5);

        // Shown distances: metres up to 1000, then kilometres.
        Resources r = RuntimeEnvironment.getApplication().getResources();
        String m = r.getString(R.string.METERS_ABBREVIATION), km = r.getString(R.string.KILOMETERS_ABBREVIATION);
        assertEquals("0 " + m, Utils.getFormattedDistance(RuntimeEnvironment.getApplication(), 0));
        assertEquals("1000 " + m, Utils.getFormattedDistance(RuntimeEnvironment.getApplication(), 1000));
        // 2460 m shows as 2.5 km, since %.1f rounds 2.46. Using format keeps the locale's decimal
        // separator.
        assertEquals(String.format("%.1f ", 2.5f) + km, Utils.getFormattedDistance(RuntimeEnvironment.getApplication(), 2460));

        // Pos.getDistance: from the user while the user is on the map, else from the map's centre.
        NearbyTest.locate(55.75, 37.62);
        TalraNoLocationManager lm = TalraNoLocationManager.getInstance();
        // These bounds contain the user at 55.75, 37.62, so the distance is measured from the
        // user.
        lm.setMapBounds(new LatLngBounds(new LatLng(55.74, 37.60), new LatLng(55.76, 37.64)));
        assertEquals(metres(55.75, 37.62, 55.75, 37.63), Pos.getDistance(55.75f, 37.63f), 2);
        // The user is outside these bounds, so the distance is measured from their centre, 59.91,
        // 30.32.
        lm.setMapBounds(new LatLngBounds(new LatLng(59.90, 30.30), new LatLng(59.92, 30.34)));
        assertEquals(metres(59.91, 30.32, 59.91, 30.33), Pos.getDistance(59.91f, 30.33f), 2);
    }
}
