/*
 * RUNS HTTP API ACTIONS ON A THREAD POOL, RETRYING OR FAILING THEM, AND PARKS THEM WHILE THE
 * NETWORK IS DOWN. EXECUTE EITHER BUILDS A CLIENT, REQUEST AND RUNNABLE FOR A READY ACTION OR
 * SCHEDULES A DELAYED RETRY ON THE MAIN LOOPER. TWO MAPS LINK EACH SUBMITTED ACTION TO ITS CLIENT
 * AND EACH RUNNABLE TO ITS ACTION. CANCEL, THE REJECTION HANDLER, THE RETRY CHECK AND THE
 * NETWORK-CONNECTED EVENT ALL READ THESE MAPS TO DECIDE WHETHER A RUN IS STILL LIVE. ONE SHARED
 * FAILURE TIMESTAMP SETS HOW LONG FOREGROUND ACTIONS KEEP RETRYING AND HOW LONG EACH RETRY WAITS.
 * THE POOL EXISTS ONLY AFTER ONBIND CALLS RECONFIGURE, SO EXECUTE MUST COME AFTER BINDING.
 */
package com.TalraNo.NetClient;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.TalraNo.Common.AppModeManager;
import com.TalraNo.Common.DeviceInfo;
import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.Config;
import com.TalraNo.EventManager.EventListener;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.NetClient.Actions.ApiAction;
import com.TalraNo.NetClient.Actions.CallbackType;
import com.TalraNo.NetClient.Actions.CommandApiAction;
import com.TalraNo.NetworkManager.NetworkManager;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpGet;
import com.turbomanage.httpclient.HttpPost;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.RequestLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class HttpClientService extends Service implements EventListener {

	public static final String TAG = LogUtils.makeLogTag(HttpClientService.class);

	/**
	 * NAME OF THE COOKIE THAT CARRIES THE USER TOKEN. CREATEHTTPREQUEST ADDS IT TO THE SHARED
	 * COOKIE STORE WHEN NO COOKIE OF THIS NAME IS THERE.
	 */
	private static final String TOKEN = "token";
	private final IBinder binder = new LocalBinder();
	private ThreadPoolExecutor threadPoolExecutor;
	/**
	 * AN ENTRY LIVES FROM SUBMISSION UNTIL THE RUN SUCCEEDS, FAILS OR IS RETRIED. CANCEL NEEDS IT
	 * TO REACH THE CLIENT.
	 */
	private ConcurrentHashMap<ApiAction, BasicHttpClient> apiActionHttpClients = new ConcurrentHashMap<>();
	/**
	 * KEYED BY THE RUNNABLE INSTANCE ITSELF. DORETRY TREATS A RUN WHOSE KEY IS GONE AS CANCELLED,
	 * AND THE DEFERRED RESTORE SKIPS IT.
	 */
	private ConcurrentHashMap<Runnable, ApiAction> runnableApiActions = new ConcurrentHashMap<>();
	/**
	 * MILLISECOND START OF THE CURRENT FAILURE PERIOD, SHARED BY ALL ACTIONS. IT IS NULL UNTIL THE
	 * FIRST RETRY.
	 */
	private Long lastFail;
	/**
	 * RUNNABLES THAT FOUND NO NETWORK. THEY KEEP THEIR MAP ENTRIES SO ONEVENTFIRED CAN SUBMIT THEM
	 * AGAIN.
	 */
	private Queue<Runnable> deferredExecutionRoutines = new LinkedBlockingDeque<>();
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		// EVERY BIND BUILDS A NEW POOL FROM THE CURRENT CONFIG AND REPLACES THE FIELD.
		reconfigure();
		return this.binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		EventManager.getInstance().obtain(EventType.NETWORK_CONNECTED).addListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventManager.getInstance().obtain(EventType.NETWORK_CONNECTED).removeListener(this);
	}

	@Override
	public void onEventFired(EventType eventType, Object eventParam) {
		if (eventType == EventType.NETWORK_CONNECTED) {
			// DRAINS THE WHOLE QUEUE. A RUN STILL MAPPED TO AN ACTION IS SUBMITTED AGAIN, AND A
			// CANCELLED ONE IS JUST DROPPED. A RESUBMITTED RUN THAT AGAIN FINDS NO NETWORK PUTS
			// ITSELF BACK IN THE QUEUE.
			for (Iterator<Runnable> iterator = deferredExecutionRoutines.iterator(); iterator.hasNext(); ) {
				Runnable runnable = iterator.next();
				if (runnableApiActions.get(runnable) != null) {
					LogUtils.LOGD("HTTPREST", ".");
					LogUtils.LOGD("HTTPREST", "RESTORING FROM DEFERRED >>> " + runnableApiActions.get(runnable).getUrl());
					threadPoolExecutor.execute(runnable);
				}
				iterator.remove();
			}
		}
	}

	/**
	 * A NOT-READY ACTION GOES STRAIGHT TO RETRY. THAT ALSO STARTS THE SHARED FAILURE PERIOD, AND
	 * THE ACTION IS POLLED AGAIN AFTER A DELAY UNTIL IT IS READY OR THE RETRY WINDOW CLOSES.
	 */
	public void execute(final ApiAction apiAction) {
		if (apiAction.isReady()) {
			doExecute(apiAction);
		} else {
			retry(apiAction);
		}
	}

	public void cancel(ApiAction apiAction) {
		// ONLY AN ACTION WITH A REGISTERED CLIENT CAN BE CANCELLED. AN ACTION WAITING ON A RETRY
		// DELAY HAS NO CLIENT, SO THIS CALL DOES NOTHING FOR IT. THE ENTRIES GO BEFORE THE ABORT, SO
		// THE ABORTED RUN FINDS NONE AND DOES NOT RETRY.
		BasicHttpClient basicHttpClient = apiActionHttpClients.get(apiAction);
		if (basicHttpClient != null) {
			removeApiAction(apiAction);
			basicHttpClient.cancel();
		}
	}

	public void reconfigure() {
		threadPoolExecutor = new ThreadPoolExecutor(
				Config.getThreadPoolExecutorCorePoolSize(),
				Config.getThreadPoolExecutorMaximumPoolSize(),
				Config.getThreadPoolExecutorKeepAliveTime(),
				TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(Config.getThreadPoolExecutorWorkQueueSize()),
				new RejectedExecutionHandler() {
					@Override
					public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
						// THE QUEUE SIZE COMES FROM CONFIG. WHEN THE POOL AND THE QUEUE ARE BOTH
						// FULL, THE REJECTED RUN IS UNREGISTERED AND ITS ACTION GETS ON_CANCEL
						// RATHER THAN ON_FAIL.
						runnableApiActions.remove(runnable).runAllCallbacks(CallbackType.ON_CANCEL);
					}
				});
	}

	/**
	 * RETURNS THE VALUE OF THE FIRST COOKIE IN THE SHARED STORE WITH EXACTLY THIS NAME, OR NULL IF
	 * NONE MATCHES.
	 */
	public static String getCookie(String cookieName) {
		List<HttpCookie> allCookies = HttpClientService.getAllCookies();
		for (HttpCookie c : allCookies) {
			if (c.getName().equals(cookieName)) {
				return c.getValue();
			}
		}
		return null;
	}

	public class LocalBinder extends Binder {
		/**
		 * FOR IN-PROCESS BINDING. HTTPCLIENTSERVICEMANAGER CASTS THE BINDER TO THIS CLASS TO REACH
		 * THE SERVICE.
		 */
		HttpClientService getService() {
			return HttpClientService.this;
		}
	}

	private void doExecute(final ApiAction apiAction) {
		// EACH RUN GETS A FRESH CLIENT, SO CANCEL ABORTS ONLY THIS ACTION. COOKIES STILL COME FROM
		// THE LIBRARY'S SHARED COOKIE MANAGER.
		BasicHttpClient client = new BasicHttpClient();
		client.addHeader("User-Agent", DeviceInfo.getInstance().getUserAgent());
		// IF A COMMAND, PERMIT GZIP
		if (apiAction instanceof CommandApiAction) {
			client.addHeader("Accept-Encoding", "gzip");
		}
		// THE REQUEST IS BUILT NOW ON THE CALLER'S THREAD. SO THE TOKEN COOKIE CHECK HAPPENS AT
		// SUBMISSION, NOT WHEN THE RUN STARTS OR IS RESTORED.
		final HttpRequest request = createHttpRequest(apiAction);
		client.setReadTimeout(60 * 1000);
		// DISABLING DEFAULT LOGGER
		client.setRequestLogger(noLog);
		// CONVERTING API ACTION INTO RUNNABLE
		Runnable executionRoutine = new Runnable() {
			@Override
			public void run() {
				// CHECKED ON THE WORKER THREAD. THE RUN RETURNS WITHOUT CALLBACKS AND STAYS
				// REGISTERED UNTIL ONEVENTFIRED SUBMITS IT AGAIN.
				if (!NetworkManager.getInstance().isConnected()) {
					LogUtils.LOGD("HTTPREST", ".");
					LogUtils.LOGD("HTTPREST", "DEFERRING >>> " + apiAction.getUrl());
					deferredExecutionRoutines.add(this);
					return;
				}
				HttpResponse response;
				try {
					// MULTIPART REQUESTS NEED THEIR OWN CALL BECAUSE HTTPPOSTMULTIPART.GETCONTENT
					// THROWS.
					if (request instanceof HttpPostMultipart) {
						response = client.executeMultipart((HttpPostMultipart) request);
					} else {
						response = client.execute(request);
					}
					LogUtils.LOGD("HTTPREST", ".");
					LogUtils.LOGD("HTTPREST", "RECEIVED <<< " + response.getUrl());
					LogUtils.LOGD("HTTPREST", ".            " + response.getBodyAsString());
					for (HttpCookie cookie : getAllCookies()) {
						LogUtils.LOGD("HTTPREST", ".     cookie " + cookie.getName());
					}
					int responseStatus = response.getStatus();
					// 400 IS A PERMANENT FAILURE WITH NO RETRY. ANY OTHER NON-200 STATUS, OR A 200
					// WHOSE BODY IS BLANK OR ONLY WHITESPACE, IS RETRIED. FOR EXAMPLE 503 RETRIES,
					// 200 WITH ONLY SPACES RETRIES, AND 200 WITH TEXT SUCCEEDS.
					if (responseStatus == 400) {
						LogUtils.LOGD("HTTPREST", "FAIL (" + responseStatus + "): " + String.valueOf(apiAction));
						// REMOVING FAILED API ACTION
						removeApiAction(apiAction);
						// RUNNING FAIL CALLBACKS
						apiAction.runAllCallbacks(CallbackType.ON_FAIL);
						return;
					} else if (StringUtils.isBlank(response.getBodyAsString()) || responseStatus != 200) {
						LogUtils.LOGD("HTTPREST", "FAIL (null or empty body): " + String.valueOf(apiAction));
						doRetry();
						return;
					}
				} catch (FileNotFoundException fileException) {
					LogUtils.LOGD("HTTPREST", "FAIL (FileNotFoundException): " + String.valueOf(apiAction));
					LogUtils.LOGD("HTTPREST", ".            " + fileException.getMessage());
					// REMOVING FAILED API ACTION
					removeApiAction(apiAction);
					// RUNNING FAIL CALLBACK
					apiAction.runAllCallbacks(CallbackType.ON_FAIL);
					return;
				} catch (Exception exception) {
					LogUtils.LOGD("HTTPREST", "FAIL (exception): " + String.valueOf(apiAction));
					LogUtils.LOGD("HTTPREST", ".            " + exception.getMessage());
					doRetry();
					return;
				}
				// REMOVING API ACTION FROM EXECUTION POOL
				removeApiAction(apiAction);
				// APPLYING RESPONSE TO API ACTION
				apiAction.setResponse(response);
				// RUNNING SUCCESS CALLBACK
				apiAction.runAllCallbacks(CallbackType.ON_SUCCESS);
			}

			private void doRetry() {
				// REMOVING API ACTION AND RETRYING UNLESS THIS RUN WAS CANCELLED (CANCEL REMOVED ITS ENTRY)
				if (runnableApiActions.containsKey(this)) {
					removeApiAction(apiAction);
					retry(apiAction);
				}
			}
		};
		// BOTH ENTRIES GO IN BEFORE SUBMISSION, SO THE REJECTION HANDLER, CANCEL AND A QUICK
		// FAILURE ON A WORKER CAN ALL FIND THEM.
		apiActionHttpClients.put(apiAction, client);
		runnableApiActions.put(executionRoutine, apiAction);
		// EXECUTING API ACTION
		threadPoolExecutor.execute(executionRoutine);
	}

	private HttpRequest createHttpRequest(ApiAction apiAction) {
		LogUtils.LOGD("HTTPREST", ".");
		LogUtils.LOGD("HTTPREST", "SENDING >>> " + apiAction.getUrl());
		for (String paramKey : apiAction.getRequestParams().keySet()) {
			LogUtils.LOGD("HTTPREST", ".           " + paramKey + ": " + apiAction.getRequestParams().get(paramKey));
		}
		// A COOKIE IS ONLY MADE WHEN THE STORE HAS NONE NAMED TOKEN AND USERINFO HAS A TOKEN. AN
		// EXISTING TOKEN COOKIE IS LEFT AS IT IS.
		if (!containsCookieWithName(getAllCookies(), TOKEN) && UserInfo.getToken() != null) {
			// NO TOKEN COOKIE, CREATING ONE
			LogUtils.LOGD("HTTPREST", ".    NO TOKEN COOKIE, CREATING ONE");

			// FORMING TOKEN COOKIE
			HttpCookie httpCookie = new HttpCookie(TOKEN, UserInfo.getToken());
			httpCookie.setComment(null);
			httpCookie.setCommentURL(null);
			httpCookie.setDomain(Config.getDomain());
			// THIS COOKIE SHOULD BE APPLIED TO ANY URL
			httpCookie.setPortlist(null);
			// THIS COOKIE SHOULD BE APPLIED TO ANY URL
			httpCookie.setPath("/");
			httpCookie.setVersion(0);
			// ROUGHLY ONE YEAR EXPIRATION PERIOD
			httpCookie.setMaxAge(31449584L);
			httpCookie.setDiscard(false);
			// RESTRICTING TO HTTPS WHEN THE HOST IS SERVED OVER HTTPS
			URI hostUri = URI.create(Config.getHost());
			httpCookie.setSecure("https".equalsIgnoreCase(hostUri.getScheme()));
			// STORING NEW COOKIE IN COOKIE MANAGER
			BasicHttpClient.getCookieManager().getCookieStore().add(hostUri, httpCookie);
		}
		for (HttpCookie cookie : getAllCookies()) {
			LogUtils.LOGD("HTTPREST", ".    cookie " + cookie.getName());
		}
		// A POST WITH FILES BECOMES MULTIPART, ANY OTHER POST BECOMES A PLAIN HTTPPOST, AND EVERY
		// OTHER METHOD BECOMES A GET WITH THE PARAMS.
		return apiAction.getMethod() == ApiAction.Method.POST
				? (!apiAction.getUploadingFiles().isEmpty()
						? new HttpPostMultipart(apiAction.getUrl(), apiAction.getRequestParams(), apiAction.getUploadingFiles())
						: new HttpPost(apiAction.getUrl(), apiAction.getRequestParams()))
				: new HttpGet(apiAction.getUrl(), apiAction.getRequestParams());
	}

	/**
	 * FOREGROUND ACTIONS SHARE ONE RETRY WINDOW, CONFIG.GETRETRYTIMEOUT LONG, STARTING AT
	 * LASTFAIL. BACKGROUND ACTIONS IGNORE THE WINDOW AND ARE ALWAYS RESCHEDULED. FOR EXAMPLE, WITH
	 * A 30 S TIMEOUT, A FOREGROUND FAILURE 10 S AFTER LASTFAIL IS RESCHEDULED. ONE 35 S AFTER GETS
	 * ON_FAIL AND RESETS LASTFAIL TO NOW, WHICH OPENS A NEW WINDOW FOR THE NEXT FAILURE.
	 */
	private void retry(ApiAction apiAction) {
		LogUtils.LOGD("HTTPREST", "retry");
		if (!apiAction.isBackground() && lastFail == null) {
			lastFail = System.currentTimeMillis();
		}
		if (apiAction.isBackground() || System.currentTimeMillis() - lastFail < Config.getRetryTimeout()) {
			final long oneShotDelay = getDelay();
			LogUtils.LOGD("HTTPREST", String.format("postDelayed(%s): %d", apiAction.getName(), oneShotDelay));
			// THE DELAYED RUN CALLS EXECUTE ON THE MAIN THREAD, WHICH CHECKS ISREADY AGAIN AND
			// BUILDS A NEW CLIENT AND RUNNABLE. UNTIL THEN THE ACTION IS IN NEITHER MAP.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					execute(apiAction);
				}
			}, oneShotDelay);
		} else {
			LogUtils.LOGD("HTTPREST", String.format("removeApiAction(%s)", apiAction.getName()));
			removeApiAction(apiAction);
			lastFail = System.currentTimeMillis();
			apiAction.runAllCallbacks(CallbackType.ON_FAIL);
		}
	}

	public void removeApiAction(ApiAction apiAction) {
		// REMOVE ON THE VALUES VIEW DROPS ONE RUNNABLE ENTRY THAT MAPS TO THIS ACTION.
		runnableApiActions.values().remove(apiAction);
		apiActionHttpClients.remove(apiAction);
	}

	/**
	 * PHASES ARE MEASURED FROM LASTFAIL, WITH RETRY TIMEOUT R AND LONG DELAY L. UP TO R GIVES THE
	 * SHORT DELAY. UP TO R+L GIVES THE LONG DELAY, OR FOUR HOURS (14,400,000 MS) IN BACKGROUND
	 * MODE. AFTER THAT LASTFAIL RESTARTS AT NOW WITH THE SHORT DELAY. FOREGROUND CALLERS HAVE JUST
	 * PASSED RETRY'S CHECK THAT LESS THAN R HAS ELAPSED, SO THEY NORMALLY GET THE SHORT DELAY.
	 */
	private long getDelay() {
		long oneShotDelay;
		long currentTime = System.currentTimeMillis();
		if (lastFail == null) {
			lastFail = currentTime;
			oneShotDelay = Config.getShortDelayTimeout();
		} else if (currentTime <= lastFail + Config.getRetryTimeout()) {
			oneShotDelay = Config.getShortDelayTimeout();
		} else if (currentTime <= lastFail + Config.getRetryTimeout() + Config.getLongDelayTimeout()) {
			oneShotDelay = AppModeManager.getInstance().isBackgroundMode() ? 4 * 1000 * 60 * 60L : Config.getLongDelayTimeout();
		} else {
			lastFail = currentTime;
			oneShotDelay = Config.getShortDelayTimeout();
		}
		return oneShotDelay;
	}

	private static List<HttpCookie> getAllCookies() {
		// THE LIBRARY'S SHARED COOKIE MANAGER, SO EVERY CLIENT AND BOTH STATIC HELPERS SEE THE
		// SAME COOKIES.
		CookieManager cookieManager = BasicHttpClient.getCookieManager();
		CookieStore cookieStore = cookieManager.getCookieStore();
		return cookieStore.getCookies();
	}

	private static boolean containsCookieWithName(List<HttpCookie> cookies, String token) {
		for (HttpCookie httpCookie : cookies) {
			if (httpCookie.getName().equals(token)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * SET ON EVERY CLIENT SO THE LIBRARY LOGS NOTHING. THIS CLASS LOGS THROUGH LOGUTILS INSTEAD.
	 */
	private RequestLogger noLog = new RequestLogger() {
		@Override
		public boolean isLoggingEnabled() {
			return false;
		}

		@Override
		public void log(String msg) {

		}

		@Override
		public void logRequest(HttpURLConnection uc, Object content) throws IOException {

		}

		@Override
		public void logResponse(HttpResponse res) {

		}
	};

}
