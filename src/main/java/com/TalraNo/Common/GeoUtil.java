/*
 * Spherical-earth geometry on float degrees. getDistance turns two lon/lat points into a
 * straight-line distance in meters. The four-argument getAzimuth builds a right triangle from such
 * distances to get a compass bearing. The range and shift helpers convert meters into degrees of
 * latitude or longitude around a point. Bearings are degrees clockwise from north, and
 * UNCORRECT_ANGEL is returned when no direction exists.
 */
package com.TalraNo.Common;

/**
 * Collection of geo utility methods
 */
public class GeoUtil {
	/** Pi as float */
	public final static float	F_PI = 3.1415927F;
	/** The earth radius in meters */
	public final static float	EARTH_RADIUS_M = 6378000.0F;
	/** The earth radius in kilometers */
	public final static float	EARTH_RADIUS_КM = EARTH_RADIUS_M/1000.0F;
	/** Conversion a geo degree to km */
	public final static float	GEO_DEG_TO_KM = 111.3171F;
	/** Conversion a geo degree to m */
	public final static float	GEO_DEG_TO_M = 111317.1F;
	/** Epsilon */
	public final static float	EPS = 1e-4f;
	/** Convert degree to radian */
	public final static float	DEG_TO_RADIAN = 0.017453292F;
	/** Convert radian to degree */
	public final static float	RADIAN_TO_DEG = 57.295776F;
	/** Return incorrect azimuth if point not position */
	public final static int		UNCORRECT_ANGEL = 365;
	/** West longitude */
	public final static int		WEST_LONGITUDE = 19;
	/** Medium longitude */
	public final static int		MEDIUM_LONGITUDE = 62;
	/** East longitude */
	public final static int		EAST_LONGITUDE = -170;
	/** North latitude */
	public final static int		NORTH_LATITUDE = 82;
	/** South latitude */
	public final static int		SOUTH_LATITUDE = 41;
	/** Div for horizontal distance by select train region and region 90 - 180 */
	public final static int		EAST_PART_HORIZONTAL_DIV = 16;
	/** Div for horizontal distance by select train region and region 119 - 180 */
	public final static int		WEST_PART_HORIZONTAL_DIV = 20;
	/** Div for vertical distance by select train region and region 90 - 180 */
	public final static int		EAST_PART_VERTICAL_DIV = 12;
	/** Analog of {@link #EAST_PART_VERTICAL_DIV} for west part map */
	public final static int		WEST_PART_VERTICAL_DIV = 30;
	/** Default div multiplier antonym for zooming */
	public final static int		EAST_DIRECTORY_DEFAULT_DIV = 5;
	/** Default value of division horizontal distance by select train region for west part map */
	public final static int		WEST_DIRECTORY_DEFAULT_DIV = 10;

	/** Coordinates dimension */
	public final static int		COORDINATE_POINT_POS = 22;
	/** Converts speed in km/h to m/s (5/18) */
	public final static float	TO_MSEC = 0.2777778F;
	/** Local buffer for longitude and latitude point */
	private final static float[] xy = new float[2];

	/**
	 * EPS is 1e-4 degrees, roughly 11 m of latitude (1e-4 × 111317.1), so points closer than that
	 * on both axes count as equal.
	 */
	public final static boolean isPointsEqual (float x1, float y1, float x2, float y2) {
		return Math.abs(x2-x1) < EPS && Math.abs(y2-y1) < EPS;
	}
	/**
	 * Get azimuth 1 point to 2 point
	 * @param lon1 longitude first point
	 * @param lat1 latitude first point
	 * @param lon2 longitude second point
	 * @param lat2 latitude second point
	 * @return {@link #UNCORRECT_ANGEL} if points are equal, else measured degree
	 */
	public static float getAzimuth(float lon1,float lat1,float lon2,float lat2) {
		if (isPointsEqual(lon1, lat1, lon2, lat2)) return UNCORRECT_ANGEL;
		float ret;
		// third point (lon2, lat1) closes a right triangle with the two given points
		float dy = lat1;
		float dx = lon2;
		// x is the north-south leg: the distance from point two to the point at its own longitude
		// and lat1.
		float x = getDistance(lon2,lat2,dx,dy);
		
		if (x == 0) { // Degree 90 or 270
			if (lon2 > lon1) ret = 90;
			else ret = 270;
		}
		else {
			// y is the east-west leg along lat1, so atan(y/x) is the angle measured from the
			// north-south line.
			float y = getDistance(lon1,lat1,dx,dy);
			float singleDegree;
			
			singleDegree = (float)Math.atan(y/x);
			
			ret = singleDegree*RADIAN_TO_DEG;
			
			// The triangle angle is then mirrored by quadrant. For example, a point south-east of
			// the start with a 30 degree triangle angle gives 180 - 30 = 150.
			if (((lat2 >= lat1) && (lon2 >= lon1)) ) {// right upper quadrant
			}
			else if (((lat2 < lat1) && (lon2 >= lon1))) { // right lower quadrant 90-180
				ret = 180.0f - ret;
			}
			else if (((lat2 < lat1) && (lon2 < lon1))) { // left lower quadrant 180-270
				ret = 180.0f + ret;
			}
			else  { // left upper quadrant 270-360
				ret = 360.0f - ret;
			}
		}
		
		return ret;
	}

	/**
	 * Returns the straight-line distance in meters between two points given in degrees,
	 * computed from their positions on a sphere of radius {@link #EARTH_RADIUS_M}.
	 */
	public final static float getDistance(float longitude_1, float latitude_1, float longitude_2, float latitude_2) { 

		 // Each point becomes a unit vector (cos lat cos lon, cos lat sin lon, sin lat). The
		 // length of the difference times the radius is the chord; for two equator points one
		 // degree apart it is about 111,316 m.
		 float r1=(float)Math.cos(DEG_TO_RADIAN * latitude_1);
		 float z1=(float)Math.sin(DEG_TO_RADIAN * latitude_1);
		 float x1=r1*(float)Math.cos(DEG_TO_RADIAN * longitude_1);
		 float y1=r1*(float)Math.sin(DEG_TO_RADIAN * longitude_1);

		 float r2=(float)Math.cos(DEG_TO_RADIAN * latitude_2);
		 float z2=(float)Math.sin(DEG_TO_RADIAN * latitude_2);
		 float x2=r2*(float)Math.cos(DEG_TO_RADIAN * longitude_2);
		 float y2=r2*(float)Math.sin(DEG_TO_RADIAN * longitude_2);

		 float dx = x1-x2;
		 float dy = y1-y2;
		 float dz = z1-z2;
		 return (float)Math.sqrt(dx*dx+dy*dy+dz*dz) * EARTH_RADIUS_M;
	}

	/** Returns azimuth of the vector (vlon, vlat) in degrees */
	public final static float getAzimuth(float vlon,float vlat) {
		 
		 float ret;
		 
		 // The axis cases are settled before dividing by vlat, so a zero vlat never reaches atan.
		 if (vlon == 0 && vlat == 0 ) { // zero vector
			 ret = UNCORRECT_ANGEL;
		 	}
		 else if (vlat == 0 && vlon > 0 ) { // right side - this mean is equal 90 grad !!!
			 ret = 90;
		 	}
		 else if (vlat == 0 && vlon < 0 ) {// left side - this mean is equal 270 grad !!!
		 	ret = 270;
		 	}
		 else {
			 float singleDegree;

			 // atan(vlon/vlat) measures from the north axis toward east. For example, (1, -1)
			 // gives -45, which is shifted by 180 to 135; (-1, 1) gives -45, which is shifted by
			 // 360 to 315.
			 singleDegree = (float)Math.atan(vlon / vlat);

			 ret = singleDegree * RADIAN_TO_DEG;
			 
			 if (vlon >= 0 && vlat >= 0) {// right upper quadrant
			 	}
			 else if (vlon >= 0 && vlat < 0) {// right lower quadrant
					ret += 180;
				}
			 else if (vlon < 0 && vlat < 0) {// left lower quadrant
				 	ret += 180;
					}
			 else {// left upper quadrant
				 	ret += 360;
				 }
		 }
		 return ret;
	}

	/**
	 * Return latitude range to radius in meters  
	 */
	public static float [] getLatitudeRange (float latitude, float longitude, float radius, float []xy_coord) {
		 // The caller may pass a reusable two-element array, which is filled and returned;
		 // otherwise a new one is made. Element 0 holds the lower bound and element 1 the upper.
		 if (xy_coord == null) xy_coord = new float[2];
		 if (radius == 0) xy_coord[0] = xy_coord[1] = latitude;
		 else {
			// meters to degrees of latitude (1 / GEO_DEG_TO_M)
			float angle = radius * 8.983346e-06F;
			
			// Example: a 1000 m radius gives an angle of about 0.008983, so the range spans about
			// 0.018 degrees centred on the latitude.
			xy_coord[0] = (latitude - angle);
			xy_coord[1] = (latitude + angle);
		 }
		 return xy_coord;
	}

	/**
	 * Return longitude range to radius in meters  
	 */
	public static float [] getLongitudeRange (float latitude, float longitude, float radius, float []xy_coord) {
		 if (xy_coord == null) xy_coord = new float[2];
		 if (radius == 0) xy_coord[0] = xy_coord[1] = longitude;
		 else {
			// 2.0037078E07 is half of the equator length in meters
			float one_degree = (180.0f * radius) / (2.0037078E07F * (float)Math.cos(latitude * DEG_TO_RADIAN));

			// Dividing by cos(latitude) widens the span toward the poles. At latitude 60, 1000 m
			// gives 180000 / (2.0037078e7 × 0.5) ≈ 0.01797 degrees per side, twice the equator
			// value; near ±90 the span grows without bound.
			xy_coord[0] = longitude  - one_degree;
			xy_coord[1] = longitude  + one_degree;
		 }
		 return xy_coord;
	}

	/** Shifts latitude to the north by distance in meters */
	public static float shiftLatitudeToDistance(float latitude, float distance) {
		 // A negative distance moves south, and zero returns the input unchanged. The conversion
		 // matches getLatitudeRange, so shifting by the radius lands on that range's upper bound.
		 if (distance != 0) {
			float one_degree = distance * 8.983346e-06F;
			latitude += one_degree;
		 }

		 return latitude;
	}

	/** Shifts longitude to the east by distance in meters */
	public static float shiftLongitudeToDistance(float longitude, float latitude, float distance) {
		 // A negative distance moves west. The cos(latitude) scaling matches getLongitudeRange, so
		 // the size of the shift depends on the latitude passed in with it.
		 if (distance != 0) {
			 float one_degree = (180.0f * distance) / (2.0037078E07F * (float)Math.cos(latitude * DEG_TO_RADIAN));
			 	
			 longitude += one_degree;
		 }

		 return longitude;
	}
}
