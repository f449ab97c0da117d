/*
 * Decides which stored offer notifications should fire and delivers each one either as an in-app
 * dialog broadcast or as a system notification. A location update enters through
 * handleOfferNotifications, which refreshes the cached nearby Pos rows, fixes the current time
 * once, and feeds each database row through handleOfferNotify. Each row must pass the region
 * filter, then isNotifyReady (background permission, allowed daily window, repeat rules), then at
 * least one type check: Pos closeness, time point, time interval or birthday. The singleton holds
 * the state these steps share: settings flags, time fields, location and the Pos list. The static
 * test routines drive checkNotification on the same singleton through mockSettings.
 */
package com.TalraNo.offernotifyservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.TalraNo.Common.AlarmPlayer;
import com.TalraNo.Common.DateUtil;
import com.TalraNo.Common.PCPreferences;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.Model.LightPos;
import com.TalraNo.Model.Offer;
import com.TalraNo.Model.OfferNotification;
import com.TalraNo.Model.OfferNotification.NotificationType;
import com.TalraNo.Model.Pos;
import com.TalraNo.Model.Region;
import com.TalraNo.Model.helpers.LightPosDb;
import com.TalraNo.Model.helpers.OfferDb;
import com.TalraNo.Model.helpers.OfferNotificationDb;
import com.TalraNo.Model.helpers.OfferNotifyNotViewedDb;
import com.TalraNo.TalraNoApplication;
import com.TalraNo.R;
import com.TalraNo.Views.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

public class OfferNotifyManager {
	/**
	 * Declared volatile so that double-checked locking in getInstance never hands another thread a
	 * reference to a partly constructed object.
	 */
	private static volatile OfferNotifyManager instance;	
	
	/**
	 * While true, handleOfferNotifications zeroes each row's last-notify time, so the repeat rules
	 * in isNotifyReady treat every row as never notified.
	 */
	private volatile boolean testing = false;
	
	/**
	 * Kept in the range 0..99 by getNextAndroidIdNotification and reloaded from preferences by
	 * refreshSettings.
	 */
	protected int idNotification = 0;
	
	/**
	 * Serializes handling passes; a pass that finds the lock held returns at once instead of
	 * waiting.
	 */
	private ReentrantLock lock = new ReentrantLock();
	
	/**
	 * The time fields are set together by initTime: time in milliseconds, curTimeSec in seconds,
	 * and curTimeOffsetSec from DateUtil.getSecFromMidnight, which is compared against each row's
	 * allowed-period bounds.
	 */
	private long time;
	private long curTimeSec;
	private long curTimeOffsetSec;	
	private Location curLocation;
	private volatile boolean isTimeNotifyAction;
	private volatile boolean isNearNotifyAction;
	private volatile boolean isBirthDayNotifyAction;
	/**
	 * Long.MIN_VALUE means no birthday is set; isNotificationByBirthday skips that case.
	 */
	private volatile long birthday;
	/**
	 * Set when a dialog broadcast has been sent. It is cleared when the app is seen in the
	 * background or when more than an hour has passed since the previous pass. While it is set,
	 * further matches in the foreground become system notifications.
	 */
	boolean isDialogDone = false;
	boolean isForeground = false;
	/**
	 * Reset at the start of each pass so the alarm sounds at most once per pass.
	 */
	boolean isAlarmPlayed = false;
	private LinkedList<LightPos> lstLightPos = new LinkedList<LightPos>();
	/**
	 * The raw offset is read once, when the singleton is built. A later change of the device time
	 * zone is not picked up, and daylight saving is not part of a raw offset.
	 */
	private long timezoneOffset = TimeZone.getDefault().getRawOffset();
	private long timezoneOffsetSec = timezoneOffset / 1000;

	public static final long DAY_IN_MS = 24*60*60*1000;
	public static final long HOUR = 60 * 60 * 1000;
	public static final long DAY_IN_SEC = 24*60*60;
	/**
	 * Number of system-notification slots cycled by handleOfferNotify; with 2, slots 0 and 1
	 * alternate and a third match replaces the first.
	 */
	public static final int COUNT_NOTIFICATIONS = 2;

	public static final boolean ALWAYS_SUPPORT_BACKGROUND = true;  

	public static final float F_PI = (float) Math.PI;
	public static final float EARTH_RADIUS_M = 6378000;	
	/**
	 * Scratch arrays that loadDataForNear overwrites on each call before passing them to the Pos
	 * query as [min, max] bounds.
	 */
	private float [] latRange = new float[2];
	private float [] lonRange = new float[2];
	/**
	 * One Location reused for every distance test in isNotificationByLocation, with its
	 * coordinates overwritten per Pos row.
	 */
	private Location testLocation = new Location((String)null);
	/**
	 * Count of system notifications shown in the current pass; it picks the slot and is reset to
	 * zero at each pass start.
	 */
	private int newNotifyShowed = 0;	
	private long timeHandling = 0;	
	private long sendOfferViewReportTime = 0;	
	/**
	 * Pos rows inside the box around lastLoadLocation, filled only by loadDataForNear and scanned
	 * by isNotificationByLocation.
	 */
	private ArrayList<PosRow> lstPos = new ArrayList<>();
	private Location lastLoadLocation;
		
	protected OfferNotifyManager(){
	}
	
	/**
	 * Double-checked locking: the unsynchronized first test skips the monitor once the instance
	 * exists, and the second test inside the monitor stops two threads from both creating one.
	 */
	public static OfferNotifyManager getInstance() {
		   if (instance == null) {
		      synchronized (OfferNotifyManager.class) {
		        if (instance == null) {
		          instance = new OfferNotifyManager();
		        }
		      }
		   }
		   return instance;		
	}

	/**
	 * Overwrites the live settings, time and location of the singleton for the test routines. A
	 * null list leaves lstLightPos as it was. refreshSettings restores the flags and birthday from
	 * preferences; the time fields and location are replaced by the next handling pass.
	 */
	private void mockSettings(boolean isNotifyAction, boolean isNear, boolean isBirthDay, long birthday, long time, Location l, Collection<LightPos> lst){		
		initTime(time);
		this.curLocation = l;
		
		this.isTimeNotifyAction = isNotifyAction;
		this.isNearNotifyAction = isNear;
		this.isBirthDayNotifyAction = isBirthDay;
		this.birthday = birthday;
		
		if (lst != null){
			lstLightPos.clear();
			lstLightPos.addAll(lst);
		}
	}

	public int getCurrentIdNotification(){
		return idNotification;
	}
	
	/**
	 * Reads flags, birthday and the last notification id from preferences. Changed preferences
	 * take effect only after this is called.
	 */
	public void refreshSettings(){
		idNotification = PCPreferences.getIdNotification();
		this.isTimeNotifyAction = PCPreferences.isNewNotifyAction();
		this.isNearNotifyAction = PCPreferences.isNearNotifyAction();
		this.isBirthDayNotifyAction = PCPreferences.isBirthdayNotifyAction();
		this.birthday = PCPreferences.getBirthday();
	}
	
	/**
	 * Pre-increments and wraps, so 98 gives 99 and 99 gives 100 % 100 = 0; the stored field and
	 * the return value are always equal.
	 */
	protected int getNextAndroidIdNotification(){
		idNotification = (++idNotification) % 100; 
		return idNotification;
	}
	
	private boolean isApplicationInBackground(){
		return BaseActivity.isAppBackground();
	}
	
	/**
	 * Runs a full handling pass with the repeat rules bypassed, then clears the flag again.
	 */
	public void testingHandleOfferNotifications(Location l) {
		testing = true;
		handleOfferNotifications(l);
		testing = false;
	}

	/**
	 * Does nothing while near notifications are off, which also leaves curLocation unchanged for
	 * the region filter in handleOfferNotify. A null argument falls back to the location manager's
	 * current location. The list is reloaded once the device is more than 1000 m from where it was
	 * last loaded.
	 */
	protected void loadPosNearest(Location l){
		if (isNearNotifyAction) {
			if (l == null) {
				l = TalraNoLocationManager.getInstance().getCurrentLocation();
			}

			if (lastLoadLocation != null && l != null) {
				if (lastLoadLocation.distanceTo(l) > 1000) {
					loadDataForNear(l);
				}
			}

			// The distance check above compares against the place where lstPos was last loaded.
			// This check covers the first pass and an empty result.
			if (lstPos.size() == 0 && l != null) {
				loadDataForNear(l);
			}

			// Stored even when null, so a pass with no known location skips the region filter and
			// makes every Pos closeness check fail.
			curLocation = l;
		}
	}

	/**
	 * A single pass over all stored offer notifications. The Pos list is refreshed before the time
	 * is fixed, and every row in the pass is then judged against the same time.
	 */
	public void handleOfferNotifications(Location location) {
		System.out.println("OfferNotifyManager handleOfferNotifications ");

		// Checking before locking lets a second caller return immediately instead of blocking
		// behind a running pass.
		if (lock.isLocked()) {
			return;
		}
		lock.lock();
		try {
			loadPosNearest(location);
			Cursor cursor = OfferDb.getOfferNotificationList();
			// Returning here still unlocks through the finally block.
			if (cursor == null) return;

			initTime( System.currentTimeMillis() );
			
			OfferDb.RowWrapper rowWraper = new OfferDb.RowWrapper(cursor);
			// One object is reused for every row, so each row overwrites the values that
			// fillOfferNotification sets; nothing may keep a reference to it between iterations.
			OfferNotification offerNotification = new OfferNotification();
			offerNotification.setOffer(new Offer());
			isAlarmPlayed = false;
			newNotifyShowed = 0;
			
			// More than an hour since the previous pass allows one new foreground dialog.
			if (System.currentTimeMillis() - timeHandling > 60*60*1000){
				isDialogDone = false;
			}
			
			while (cursor.moveToNext()) {				
				rowWraper.fillOfferNotification(offerNotification);
				// Regions are loaded per row by its id, since handleOfferNotify filters on them
				// before any other check.
				offerNotification.setRegions(Region.loadRegions(offerNotification.getId()));
				
				if (testing){
					offerNotification.setTimeNotify(0);
				}
				
				handleOfferNotify( offerNotification );
			}
			// Recorded only when the loop finishes, so it marks the end of the last completed
			// pass.
			timeHandling = System.currentTimeMillis();
			cursor.close();
		}
		finally {
			lock.unlock();
		}
	}
	

	/**
	 * Takes milliseconds. Seconds-from-midnight comes from DateUtil rather than from atime, so a
	 * mocked time does not change the daily-window check.
	 */
	private void initTime(long atime) {
		this.time = atime;
		this.curTimeSec = time / 1000;
		this.curTimeOffsetSec = DateUtil.getSecFromMidnight();
	}	
		
	/**
	 * Order of gates: region, readiness and type, then non-null brand and promo text. A row
	 * stopped by any gate does not get its notify time updated, so it is checked again on the next
	 * pass.
	 */
	private void handleOfferNotify( OfferNotification offerNotification ) {

		// A row is skipped only when a location is known and lies outside its regions; with no
		// location this filter passes every row.
		if (curLocation != null && !offerNotification.isInRegions(curLocation.getLatitude(), curLocation.getLongitude())) {
			return;
		}

		System.out.println("OfferNotifyManager not in any regions curLocation: " + curLocation);
		System.out.println("OfferNotifyManager regions passed: ");

		if( !checkNotification(offerNotification) ) {
			System.out.println("OfferNotifyManager check notify not passed ");
			return;
		}

		String brandName = offerNotification.getBrandName();
		String promoTitle = offerNotification.getPromoTitle();
		System.out.println("OfferNotifyManager check notify not passed ");
		if (brandName == null || promoTitle == null){
			System.out.println("OfferNotifyManager brandName and promoTitle");
			return;
		}

		isForeground = BaseActivity.isAppForeground();
		// Only the first match while the app is in the foreground becomes a dialog broadcast.
		// Later matches in the same state fall to the else branch as system notifications.
		if ( isForeground && !isDialogDone){
			isDialogDone = true;
			Context context = TalraNoApplication.getInstance();
			Intent bi = newBroadcastIntent(offerNotification.getOfferId(), offerNotification.getBrandName(), offerNotification.getPromoTitle(), offerNotification.getId(), curTimeSec);
			LocalBroadcastManager.getInstance(context).sendBroadcast(bi);
		}
		else{
			if (!isForeground){
				isDialogDone = false;
			}
			// Slot = newNotifyShowed % 2, so the first, second and third shown in a pass use ids
			// 0, 1, 0; the third replaces the first on screen.
			int androidIdNotification = newNotifyShowed % OfferNotifyManager.COUNT_NOTIFICATIONS;
			Notification n = newNotification(offerNotification.getOfferId(), offerNotification.getBrandName(), offerNotification.getPromoTitle(), androidIdNotification , curTimeSec );
			showNotification(n, androidIdNotification);
			newNotifyShowed++;

			// Only system notifications are recorded as not viewed; the dialog branch records
			// nothing.
			OfferNotifyNotViewedDb.addNotification(offerNotification.getId(), offerNotification.getOfferId(), time);
			
			if (!isAlarmPlayed){
				AlarmPlayer.getInstance().alarm();
				isAlarmPlayed = true;
			}
		}

		// Runs for both delivery branches. The stored time is what isNotifyReady reads as the last
		// notify time, so geo rows wait minInterval and other types stop firing.
		OfferNotificationDb.updateNotificationsTime( offerNotification.getId(), time );
	}
	
	/**
	 * Posting with an id that is already shown replaces that notification, which is how the two
	 * slots are reused.
	 */
	private void showNotification(Notification n, int androidIdNotification) {
		NotificationManager noteManager = (NotificationManager)TalraNoApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		noteManager.notify(androidIdNotification, n);		
	}

	/**
	 * The notification row id is sent under the NOTIFY_ID extra, and the text is brand and promo
	 * title joined by a colon.
	 */
	private Intent newBroadcastIntent(int idOffer, String brandName, String promoTitle, int androidIdNotification, long timeSec){
		Intent notificationIntent = new Intent("TalraNo.ACTION_SHOW_NOTIFICATION_DLG");
		notificationIntent.putExtra("OFFER_ID", idOffer);	
		notificationIntent.putExtra("OfferActivity.NOTIFY_ID", androidIdNotification);
		String text = brandName + ": " + promoTitle; 
		notificationIntent.putExtra("OfferNotifyDlg.OFFER_NOTIFY_TXT", text);
		return notificationIntent;
	}

	private Notification newNotification(int idOffer, String brandName, String promoTitle, int androidIdNotification, long timeSec) {
		int resNotifyLogo = R.drawable.ic_notify_small;
		Context context = TalraNoApplication.getInstance();		
		Intent notificationIntent = new Intent("OfferActivity.ACTION_SHOW_OFFER");
		notificationIntent.putExtra("OFFER_ID", idOffer);	
		notificationIntent.putExtra("OfferActivity.NOTIFY_ID", androidIdNotification);
		// The request code equals the slot id and FLAG_CANCEL_CURRENT is set, so a new
		// notification in the same slot cancels the earlier PendingIntent and its offer id extra.
		PendingIntent contentIntent = PendingIntent.getActivity(context, androidIdNotification,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		String text = brandName + ": " + promoTitle; 
		
		NotificationCompat.Builder notifyBuilder =
		        new NotificationCompat.Builder(context)
		        	.setContentTitle("SkyCard a\u043a\u0446\u0438\u044f")
		            .setContentText(text)
		            .setContentIntent(contentIntent)
		            .setSmallIcon(resNotifyLogo);
		// The shown timestamp is curTimeSec plus 3 seconds, turned back into milliseconds.
		notifyBuilder.setWhen((timeSec + 3) * 1000);

		Notification notification = notifyBuilder.getNotification();
		// FLAG_AUTO_CANCEL makes the system remove the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		return notification;
	}
	
	/**
	 * Readiness is evaluated first; the type checks run only if it passes, because of the
	 * short-circuit &&.
	 */
	public boolean checkNotification(OfferNotification offerNotification) {
		return 
				isNotifyReady(offerNotification, curTimeSec, curTimeOffsetSec) 
				&& checkNotificationByType(offerNotification, lstLightPos);
	}
	/**
	 * All four type checks are always evaluated so the log line can show each result; the row
	 * passes if any one is true.
	 */
	private boolean checkNotificationByType(OfferNotification offerNotification, LinkedList<LightPos> lstLightPos){
		boolean byLocation = isNotificationByLocation(offerNotification, curLocation, curTimeSec, curTimeOffsetSec, lstLightPos);
		boolean byTime = isNotificationByTime(offerNotification, curTimeSec, curTimeOffsetSec);
		boolean byPeriod = isNotificationByPeriod(offerNotification, curTimeSec, curTimeOffsetSec);
		boolean byBirthday = isNotificationByBirthday(offerNotification, curTimeSec, curTimeOffsetSec);
		boolean ret = (byLocation || byTime || byPeriod || byBirthday);
		System.out.println("OfferNotifyManager checkNotificationByType ret=" + ret + " idOffer = " + offerNotification.getOfferId() +
				" id=" + offerNotification.getId() + " byLocation=" + byLocation + " byTime=" + byTime + " byPeriod=" + byPeriod + " byBirthday=" + byBirthday
				+ " brand = " + offerNotification.getOffer().getBrand());
		return ret;
	}
		
	/**
	 * Only POS_CLOSENESS rows with near notifications on and a known location can match. Rows
	 * whose offerExist is false are only measured and logged, never matched. A row with an offer
	 * matches when its offer id or brand id equals the notification's and the distance in metres
	 * is at most posClosenessDistance. Example: a limit of 100 matches a row at 87.5 m but not one
	 * at 100.1 m.
	 */
	private boolean isNotificationByLocation(OfferNotification n, Location location, long curTimeSec, long curTimeOffsetSec, LinkedList<LightPos> lstLightPos){
		if (isNearNotifyAction && location != null){			
			if (n.getType() == NotificationType.POS_CLOSENESS){
	
				System.out.println("OfferNotifyManager isNotificationByLocation lstPos.size=" + lstPos.size() + " offer " + n.getOffer());
				System.out.println("OfferNotifyManager isNotificationByLocation offer id=" + n.getOfferId());
				System.out.println("OfferNotifyManager isNotificationByLocation offer brand = " + n.getOffer().getBrand());
				System.out.println("OfferNotifyManager isNotificationByLocation offer brandname = " + n.getOffer().getBrandName());

				int idOffer = n.getOfferId();
				// Reading the brand server id requires the offer to carry a brand object.
				int idBrand = n.getOffer().getBrand().getServerId();

					for (PosRow posRow : lstPos) {
						if (!posRow.offerExist) {
						    testLocation.setLatitude(posRow.latitude);
						    testLocation.setLongitude(posRow.longitude);
						    float dist = location.distanceTo(testLocation);
						    System.out.println("OfferNotifyManager isNotificationByLocation no offer tested dist = " + dist);
						} else if ((idOffer == posRow.idOffer) || (idBrand == posRow.idBrand)) {
						    testLocation.setLatitude(posRow.latitude);
						    testLocation.setLongitude(posRow.longitude);
						    float dist = location.distanceTo(testLocation);
						    System.out.println("OfferNotifyManager isNotificationByLocation tested dist = " + dist);
							if (n.getPosClosenessDistance() >= dist) {
							    return true;
							}
						}
					}
	
	        }
		}
		return false;		
	}	
	
	/**
	 * Negative ids are skipped; for others LightPosDb fills the given list.
	 */
	private void loadLightPoses(int offerId, LinkedList<LightPos> lstLightPos){
		if (offerId >= 0){
			LightPosDb.getLightPosListByEntityId(offerId, lstLightPos);		            
		}
	}	
	
	/**
	 * The time point is shifted by the raw zone offset before comparing with the current time in
	 * seconds. Example: an offset of +3 h gives 10800 s, so a value of 1,700,010,800 becomes
	 * 1,700,000,000. The row fires from 1,700,000,001 on, and keeps firing only until the repeat
	 * rule in isNotifyReady stops it.
	 */
	private boolean isNotificationByTime(OfferNotification n, long time, long timeOffset){
		if (isTimeNotifyAction && n.getType() == NotificationType.TIME_POINT){
			long timePoint = n.getTimePointValue();
			timePoint -= timezoneOffsetSec;
			long timeDiff = time - timePoint;
	    	if (timeDiff > 0){				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Bounds are compared with the current time in seconds without any zone shift, and both ends
	 * are inclusive.
	 */
	private boolean isNotificationByPeriod(OfferNotification n, long time, long timeOffet){
		if (isTimeNotifyAction && n.getType() == NotificationType.TIME_INTERVAL){
			long from = n.getTimeIntervalFrom(); 
			long to = n.getTimeIntervalTo();
			if (time >= from && time <= to){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds one-day windows shifted by getTimeBirthdayShift days around the birthday in the
	 * previous, current and next year. Checking three years lets a shift cross a year boundary.
	 * Example: a birthday on 1 January with shift -1 falls on 31 December, which the next-year
	 * window covers while the current year is ending. The time since midnight must also have
	 * reached getTimeBirthdayNotify.
	 */
	private boolean isNotificationByBirthday(OfferNotification n, long time, long timeFromMidnight){
		if (isBirthDayNotifyAction && birthday != Long.MIN_VALUE && 
				n.getType() == NotificationType.BIRTHDAY){
			long birthdateCur = DateUtil.getBirthdayCurYearTimestamp(birthday); 
			long birthdatePrev = DateUtil.getBirthdayPrevYearTimestamp(birthday);
			long birthdateNext = DateUtil.getBirthdayNextYearTimestamp(birthday);
			long shiftDays = n.getTimeBirthdayShift() * DAY_IN_SEC;
			long from1 = birthdateCur + shiftDays;
			long from2 = birthdatePrev + shiftDays;
			long from3 = birthdateNext + shiftDays;
			// Each window spans DAY_IN_SEC = 86400 s from its start, inclusive at both ends.
			long to1 = from1 + DAY_IN_SEC;
			long to2 = from2 + DAY_IN_SEC;
			long to3 = from3 + DAY_IN_SEC;
			long timeToNotify = n.getTimeBirthdayNotify();
			if (timeFromMidnight >= timeToNotify &&
				( (time >= from1 && time <= to1) ||
					(time >= from2 && time <= to2) ||
					(time >= from3 && time <= to3)
				)
			){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Readiness combines three gates. In the background the row must allow background delivery.
	 * The seconds since midnight must lie in the inclusive allowed period; a period whose from is
	 * greater than its to never matches. The repeat rule must also pass.
	 */
	private boolean isNotifyReady(OfferNotification notification, long currentTimeSec, long currentTimeOffsetSec){
		boolean chkBakgroundMode = true;
			if (isApplicationInBackground()){
				chkBakgroundMode = notification.isAllowBackground();
			}
		// The stored notify time is in milliseconds; dividing by 1000 makes it comparable with
		// currentTimeSec and with minInterval in seconds.
		long timeNotifySec = notification.getTimeNotify() / 1000;
		
		boolean isGeo = false;
		NotificationType type = notification.getType();
		if (type == NotificationType.POLYGON_ENTERING || 
				type == NotificationType.POS_CLOSENESS){
			isGeo = true;
		}
		boolean chkGeoNotify = false;
		if (isGeo){
			// Geo rows fire again once minInterval seconds have passed. Example: a last notify at
			// 1,000,000,000 s with minInterval 7200 is ready again at 1,000,007,200 s.
			if (timeNotifySec == 0 || (currentTimeSec - timeNotifySec) >= notification.getMinInterval()){
				chkGeoNotify = true;
			}
		}
		boolean chkTimeNotify = false;
		boolean inAllowedPeriod = (currentTimeOffsetSec >= notification.getAllowedPeriodFrom() && currentTimeOffsetSec <= notification.getAllowedPeriodTo());
        // Non-geo rows are one-shot: once a notify time is stored they never pass again.
        if (!isGeo && notification.getTimeNotify() == 0) {
            chkTimeNotify = true;
        }
		boolean chkReady = inAllowedPeriod && (chkGeoNotify || chkTimeNotify);
		boolean ret = chkBakgroundMode && chkReady;		
		return ret;
	}
		
	
	/**
	 * Cancels a notification shown with that id through the system NotificationManager.
	 */
	public static void removeNotification(int idNotification){
		NotificationManager noteManager = (NotificationManager)TalraNoApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		noteManager.cancel(idNotification);		
	}
	
	/**
	 * cancelAll removes every notification this app has posted, including both slots used here.
	 */
	public static void removeAllNotifications(){
		NotificationManager noteManager = (NotificationManager)TalraNoApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		noteManager.cancelAll();		
	}
	
	/**
	 * testLocation is run last and sets no settings of its own. It relies on the flags, time and
	 * location left by testBirthday's final mockSettings call, so this order matters.
	 */
	public static void testing(){
		testCommonAndTimePoint();
		testTimePeriod();
		testBirthday();
		testLocation();
	}
	
	/**
	 * Uses a time point one day before now and an allowed period of one hour either side of now.
	 * The row must pass at first, then fail for background denial, for periods that exclude now,
	 * after a notify time has been stored, and with time notifications switched off.
	 */
	private static void testCommonAndTimePoint(){
		OfferNotifyManager onm = getInstance();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 1950);
		Location l = new Location((String)null);
		l.setLatitude(55.7113898);
		l.setLongitude(37.4760388);
		long time = System.currentTimeMillis();
		long timestamp = time / 1000;
		long secFromMidnight = DateUtil.getSecFromMidnight();
		long minFromMidnight = secFromMidnight / 60;
		onm.mockSettings(true, true, true, cal.getTimeInMillis(), time, l, null);
		OfferNotification offerNotification = new OfferNotification();
		offerNotification.setType(NotificationType.TIME_POINT);
		offerNotification.setOffer(new Offer());
		offerNotification.setTimePointValue(timestamp - DAY_IN_SEC);
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight - 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight + 3600));
		offerNotification.setAllowBackground(true);
		if (!onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager time_point test: unknown problem");
		}
		// Expecting false here holds only while isApplicationInBackground() is true, since
		// allowBackground is read only in that case.
		offerNotification.setAllowBackground(false);
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager time_point test: problem with background allowed");
		}
		offerNotification.setAllowBackground(true);
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight + 3 * 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight + 4 * 3600));
		if (onm.checkNotification(offerNotification)){
			String err = "OfferNotificationManager time_point test: problem with allowed period from="
					+ offerNotification.getAllowedPeriodFrom() + " to " + offerNotification.getAllowedPeriodTo()
					+ " cur = " + secFromMidnight;
			throw new RuntimeException(err);
		}
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight - 2 * 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight - 3600));
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager time_point test: problem with allowed period 2");
		}
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight - 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight + 3600));
		offerNotification.setTimeNotify(time);
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager time_point test: problem with repeat notify for TIME_POINT type");
		}
		offerNotification.setTimeNotify(0);
		onm.mockSettings(false, true, true, cal.getTimeInMillis(), time, l, null);
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager time_point test: problem with settings flag");
		}
	}
	
	/**
	 * The birthday is set to one day before today, in 1950. Besides the common checks it expects a
	 * shift of 26 days to fail, a shift of -1 to pass, and the birthday flag switched off to fail.
	 */
	private static void testBirthday(){
		OfferNotifyManager onm = getInstance();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 1950);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		Location l = new Location((String)null);
		l.setLatitude(55.7113898);
		l.setLongitude(37.4760388);
		long time = System.currentTimeMillis();
		long timestamp = time / 1000;
		long secFromMidnight = DateUtil.getSecFromMidnight();
		long minFromMidnight = secFromMidnight / 60;
		onm.mockSettings(true, true, true, cal.getTimeInMillis(), time, l, null);
		OfferNotification offerNotification = new OfferNotification();
		offerNotification.setType(NotificationType.BIRTHDAY);
		offerNotification.setOffer(new Offer());
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight - 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight + 3600));
		offerNotification.setAllowBackground(true);
		if (!onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager birthday test: unknown problem");
		}
		offerNotification.setAllowBackground(false);
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager birthday test: problem with background allowed");
		}
		offerNotification.setAllowBackground(true);
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight + 3 * 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight + 4 * 3600));
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager birthday test: problem with allowed period");
		}
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight - 2 * 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight - 3600));
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager birthday test: problem with allowed period 2");
		}
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight - 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight + 3600));
		offerNotification.setTimeNotify(time);
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager birthday test: problem with repeat notify ");
		}
		offerNotification.setTimeNotify(0);
		offerNotification.setTimeBirthdayShift(26);
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager birthday test: problem with positive shift");
		}
		offerNotification.setTimeBirthdayShift(-1);
		if (!onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager birthday test: problem with negative shift 1");
		}
		onm.mockSettings(true, true, false, cal.getTimeInMillis(), time, l, null);
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager birthday test: problem with settings flag");
		}
	}
	
	/**
	 * Uses an interval from one day before to one day after now and expects it to pass. Intervals
	 * lying wholly in the future or the past must fail, as must the common failure cases. The int
	 * casts hold while the second counts stay below 2,147,483,647.
	 */
	private static void testTimePeriod(){
		OfferNotifyManager onm = getInstance();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 1950);
		Location l = new Location((String)null);
		l.setLatitude(55.7113898);
		l.setLongitude(37.4760388);
		long time = System.currentTimeMillis();
		long timestamp = time / 1000;
		long secFromMidnight = DateUtil.getSecFromMidnight();
		long minFromMidnight = secFromMidnight / 60;
		onm.mockSettings(true, true, true, cal.getTimeInMillis(), time, l, null);
		OfferNotification offerNotification = new OfferNotification();
		offerNotification.setType(NotificationType.TIME_INTERVAL);
		offerNotification.setOffer(new Offer());
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight - 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight + 3600));
		offerNotification.setAllowBackground(true);
		offerNotification.setTimeIntervalFrom((int)(timestamp - DAY_IN_SEC));
		offerNotification.setTimeIntervalTo((int)(timestamp + DAY_IN_SEC));
		if (!onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager time_interval test: unknown problem");
		}
		offerNotification.setAllowBackground(false);
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager time_interval test: problem with background allowed");
		}
		offerNotification.setAllowBackground(true);
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight + 3 * 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight + 4 * 3600));
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager time_interval test: problem with allowed period");
		}
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight - 2 * 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight - 3600));
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager time_interval test: problem with allowed period 2");
		}
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight - 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight + 3600));
		offerNotification.setTimeNotify(time);
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager time_interval test: problem with repeat notify ");
		}
		offerNotification.setTimeNotify(0);
		offerNotification.setTimeIntervalFrom((int)(timestamp + 2 * DAY_IN_SEC));
		offerNotification.setTimeIntervalTo((int)(timestamp + 3 * DAY_IN_SEC));
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager time_interval test: problem with interval 1");
		}
		offerNotification.setTimeIntervalFrom((int)(timestamp - 3 * DAY_IN_SEC));
		offerNotification.setTimeIntervalTo((int)(timestamp - 2 * DAY_IN_SEC));
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager time_interval test: problem with interval 2");
		}
		onm.mockSettings(false, true, true, cal.getTimeInMillis(), time, l, null);
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager time_interval test: problem with settings flag");
		}
	}
	
	/**
	 * Builds a POS_CLOSENESS row with a 100 m limit and a 7200 s minimum interval. It expects a
	 * stored notify time equal to now to block it, and one of 2 × 7200 s ago to allow it again.
	 * Its results depend on what lstPos and curLocation hold when it runs.
	 */
	private static void testLocation(){
		OfferNotifyManager onm = getInstance();
		Calendar.getInstance().set(Calendar.YEAR, 1950);
		Location l = new Location((String)null);
		l.setLatitude(55.7113898);
		l.setLongitude(37.4760388);
		long time = System.currentTimeMillis();
		long timestamp = time / 1000;
		long secFromMidnight = DateUtil.getSecFromMidnight();
		long minFromMidnight = secFromMidnight / 60;
		OfferNotification offerNotification = new OfferNotification();
		offerNotification.setType(NotificationType.POS_CLOSENESS);
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight - 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight + 3600));
		offerNotification.setAllowBackground(true);
		offerNotification.setOffer(new Offer());
		offerNotification.getOffer().setId(-1);
		offerNotification.setPosClosenessDistance(100);
		offerNotification.setMinInterval(7200);
		if (!onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager location test: unknown problem");
		}
		offerNotification.setAllowBackground(false);
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager location test: problem with background allowed");
		}
		offerNotification.setAllowBackground(true);
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight + 3 * 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight + 4 * 3600));
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager location test: problem with allowed period");
		}
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight - 2 * 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight - 3600));
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager location test: problem with allowed period 2");
		}
		offerNotification.setAllowedPeriodFrom((int)(secFromMidnight - 3600));
		offerNotification.setAllowedPeriodTo((int)(secFromMidnight + 3600));
		offerNotification.setTimeNotify(time);
		if (onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager location test: problem with repeat notify 1");
		}
		// getMinInterval is in seconds, so ×2×1000 makes a millisecond time 14,400 s in the past.
		offerNotification.setTimeNotify(time - offerNotification.getMinInterval() * 2 * 1000);
		if (!onm.checkNotification(offerNotification)){
			throw new RuntimeException("OfferNotificationManager location test: problem with repeat notify 2");
		}
		// The shared notification is reset to never notified after the last check.
		offerNotification.setTimeNotify(0);
	}
	 	
	/**
	 * Half-height of the box is distance times a fixed factor. Example: 2000 × 8.866207e-05 =
	 * 0.17732414, so latitude 55.0 gives the range 54.8227 to 55.1773. A distance of zero
	 * collapses the range to the single value.
	 */
	@SuppressWarnings("unused")
	void latitudeRange(float lat, float distance, float [] range){
		if (distance == 0){
			range[0] = lat;
			range[1] = lat;
		}
		else{
			float deltaLat = distance * 8.866207e-05f; 
			range[0] = lat - deltaLat;
			range[1] = lat + deltaLat;
		}
	}


	/**
	 * Half-width in degrees is 180 × distance / (EARTH_RADIUS_M × π × cos latitude). The box
	 * widens as meridians converge toward the poles, where the cosine approaches zero and the
	 * angle grows very large. Example: 2000 m at latitude 60°, where the cosine is 0.5, gives
	 * 360000 / 10018539 ≈ 0.0359°.
	 */
	@SuppressWarnings("unused")
	void longitudeRange(float latitude, float longitude, float distance, float [] range){
		if (distance == 0){
			range[0] = longitude;
			range[1] = longitude;
		}
		else{
			float angle = (float)(180f * (distance) / (EARTH_RADIUS_M * Math.PI * Math.cos(Math.toRadians(latitude))));
			range[0] = longitude - angle;
			range[1] = longitude + angle;
		}
	}

	/**
	 * One row of the nearby Pos query, read from cursor columns 0 to 5. offerExist is true only
	 * when column 5 holds 1.
	 */
	private static class PosRow{
		public int idPos;
		public float latitude;
		public float longitude;
		public int idBrand;
		public int idOffer;
		public boolean offerExist;
	}

	
	/**
	 * Queries the Pos rows inside a 2000 m box around loc. The reload threshold in loadPosNearest
	 * is 1000 m, half that size. When the query returns null, both lstPos and lastLoadLocation
	 * keep their old values.
	 */
	private void loadDataForNear(Location loc){
		latitudeRange((float)loc.getLatitude(), 2000, latRange);
		longitudeRange((float)loc.getLatitude(), (float)loc.getLongitude(), 2000, lonRange);	

		SQLiteDatabase db = HelperFactory.getHelper().getReadableDatabase();
		Cursor c = Pos.getPosesInBounds(db, latRange, lonRange);
		if (c != null){
			// Set only on a non-null cursor, so the distance test in loadPosNearest measures from
			// the point the current list was actually loaded for.
			lastLoadLocation = loc;
			lstPos.clear();
			while (c.moveToNext()){
				PosRow posRow = new PosRow();
				posRow.idPos = c.getInt(0);
				posRow.latitude = c.getFloat(1);
				posRow.longitude = c.getFloat(2);
				posRow.idBrand = c.getInt(3);
				posRow.idOffer = c.getInt(4);
				posRow.offerExist = c.getInt(5) == 1;
				lstPos.add(posRow);
			}
			c.close();
		}
	}


	/**
	 * Immutable pair of an offer id and a built notification; both fields are final and set once
	 * in the constructor.
	 */
	protected final static class ShowNotification{
		public final int idOffer;
		public final Notification notification;
		public ShowNotification(int idOffer, Notification n){
			this.idOffer = idOffer;
			this.notification = n;
		}
	}

}
