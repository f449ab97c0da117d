/*
 * Handles each start on the IntentService worker thread, one intent at a time, so starts arriving
 * close together run as separate passes in turn. A pass first waits until the application reports
 * that it is set up, then rereads the manager's settings and runs the notification check.
 */
package com.TalraNo.offernotifyservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.TalraNoApplication;

/**
 * Runs one offer notification pass of OfferNotifyManager on a worker thread and stops. Started by
 * the ServiceAwaker alarm and when the settings screen is left.
 */
public class OfferNotifyService extends IntentService {

	private static final String TAG = LogUtils.makeLogTag(OfferNotifyService.class);

	/**
	 * Wait between checks while the application finishes its background setup.
	 */
	private static final long INIT_WAIT_MS = 100;

	public OfferNotifyService() {
		super("OfferNotifyService");
	}

	/**
	 * Each call queues one more pass.
	 */
	public static void startService(Context context) {
		context.startService(new Intent(context, OfferNotifyService.class));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An alarm can start the process; the database and preferences are ready only once the
		// application's background setup is done.
		TalraNoApplication app = TalraNoApplication.getInstance();
		// Polls every INIT_WAIT_MS with no upper limit, so a pass can wait as long as setup takes.
		while (!app.isApplicationInited()) {
			try {
				Thread.sleep(INIT_WAIT_MS);
			} catch (InterruptedException e) {
				// An interrupt drops this pass without running the check; the service goes on with
				// any queued intent or stops.
				return;
			}
		}
		LogUtils.LOGD(TAG, "offer notification pass");
		OfferNotifyManager manager = OfferNotifyManager.getInstance();
		// The settings are read again on every pass, so changes made on the settings screen apply.
		manager.refreshSettings();
		// A null location makes the manager take the current one itself.
		manager.handleOfferNotifications(null);
	}
}
