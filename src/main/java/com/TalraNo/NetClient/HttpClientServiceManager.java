/*
 * BINDS HTTPCLIENTSERVICE AS SOON AS IT IS CONSTRUCTED, CREATING THE SERVICE IF NEEDED, AND
 * EXPOSES THE SERVICE ONCE THE CONNECTION CALLBACK ARRIVES. GETHTTPCLIENTSERVICE RETURNS NULL
 * UNTIL THEN, AND THE REQUEST POOL MANAGER IS NOTIFIED WHEN THE REFERENCE IS SET.
 */
package com.TalraNo.NetClient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.TalraNo.TalraNoApplication;
import com.TalraNo.RequestPoolManager.RequestPoolManager;

public class HttpClientServiceManager {
	private boolean bound;
	private HttpClientService httpClientService;
	private RequestPoolManager requestPoolManager;
	private static volatile HttpClientServiceManager instance;

	public HttpClientServiceManager(RequestPoolManager aRequestPoolManager) {
		requestPoolManager = aRequestPoolManager;
		Context context = TalraNoApplication.getInstance();
		Intent intent = new Intent(context, HttpClientService.class);
		ServiceConnection serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder service) {
				httpClientService = ((HttpClientService.LocalBinder) service).getService();
				// RUNS BEFORE BOUND IS SET, SO ISBOUND STILL RETURNS FALSE INSIDE THIS CALLBACK,
				// THOUGH THE SERVICE REFERENCE IS ALREADY SET.
				requestPoolManager.onHttpServiceConnected();
				bound = true;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// ONLY THE FLAG IS CLEARED. THE OLD SERVICE REFERENCE IS KEPT.
				bound = false;
			}
		};
		// CONNECTING SERVICE
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public HttpClientService getHttpClientService() {
		return httpClientService;
	}

	public boolean isBound() {
		return bound;
	}

}
