/*
 * Keeps offer checks running from a repeating alarm. setupAlarm registers an inexact repeating
 * broadcast aimed at this receiver. Each delivery reaches onReceive, which only starts
 * OfferNotifyService, so the work runs on the service's worker thread and not in the receiver.
 */
package com.TalraNo.offernotifyservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Receiver of a repeating alarm that starts OfferNotifyService, so offer notifications are
 * checked while the application is in the background too.
 */
public class ServiceAwaker extends BroadcastReceiver {

	/**
	 * Inexact repeating lets the system shift and batch deliveries, so the gap is about fifteen
	 * minutes, not exact.
	 */
	private static final long INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	/**
	 * Called on every application start. The same PendingIntent replaces the earlier alarm, so
	 * there is one alarm at a time; its first run is right away. The alarm does not wake the
	 * device: a check due while it sleeps runs when it wakes.
	 */
	public static void setupAlarm(Context context) {
		Intent intent = new Intent(context, ServiceAwaker.class);
		// The explicit intent with request code 0 and no extras matches the same PendingIntent on
		// every call, which is what lets a new alarm replace the old one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME counts time since boot, so changes to the wall clock do not move the
		// schedule.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime(), INTERVAL_MS, pendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// onReceive runs on the main thread; starting the service keeps it short.
		OfferNotifyService.startService(context);
	}
}
