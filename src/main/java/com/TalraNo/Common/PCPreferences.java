/*
 * Static wrapper over Android SharedPreferences that holds the app's settings and stored values in
 * two files: PREF_ID holds every key here except the first-run flag, which lives in
 * PREF_ID_PERSISTENT. The generic put/get methods go through the cached instance from
 * getInstance(), while the named accessors reopen PREF_ID through TalraNoApplication on each call;
 * both paths reach the same file, so a value written one way is read back the other way. Every
 * write ends with commit(), which writes synchronously before returning, and its success result is
 * ignored. Every method needs TalraNoApplication.getInstance() to be set already.
 */
package com.TalraNo.Common;

import android.content.Context;
import android.content.SharedPreferences;

import com.TalraNo.TalraNoApplication;

public class PCPreferences
{
	private static final String TAG = "PCPreferences(!@#)";
	
	public static final String PREF_ID = "TalraNo";
	/**
	 * Kept in its own file, so remove() and the generic putters, which act only on PREF_ID, can
	 * never touch the first-run flag.
	 */
	public static final String PREF_ID_PERSISTENT = "TalraNoPersistent";
	
	/**
	 * These strings are the names written to disk; renaming one leaves the stored value under the
	 * old name, and the getter then returns its default.
	 */
	public static final String FIRST_TIME_RUN = "FIRST_TIME_RUN";
	public static final String OFFER_VIEWED_REPORT_TIME = "PCPreferences.OFFER_VIEWED_REPORT_TIME";
	public static final String RECOVERY_MODE = "PCPreferences.RECOVERY_MODE";
	public static final String RECOVERY_LOGIN = "PCPreferences.RECOVERYPSW_LOGIN";
	public static final String RECOVERY_PSW = "PCPreferences.RECOVERYPSW_PSW";	
	public static final String SERVICE_OFFER_UPDATE = "SERVICE_OFFER_UPDATE";
	public static final String CFG_SHARING_TEXT = "CFG_SHARING_TEXT";
	public static final String CFG_DEFAULT_SHARING_TYPE = "CFG_DEFAULT_SHARING_TYPE";
	public static final String CFG_DEFAULT_FORM_INSISTENCE_TYPE = "CFG_DEFAULT_FORM_INSISTENCE_TYPE";
	public static final String SETTINGS_STATE = "SETTINGS_STATE";
	public static final String TIME_NOTIFY_ACTION = "TIME_NOTIFY_ACTION";
	public static final String NEAR_NOTIFY_ACTION = "NEAR_NOTIFY_ACTION";
	public static final String BIRTHDAY_NOTIFY_ACTION = "BIRTHDAY_NOTIFY_ACTION";
	public static final String BIRTHDAY = "BIRTHDAY";
	public static final String USER_EMAIL = "USER_EMAIL";
	public static final String USER_NAME = "USER_NAME";
	public static final String NOTIFICATION_INDEX = "NOTIFICATION_INDEX";
	public static final String REFRESH_DATA = "REFRESH_DATA";
	public static final String APP_PUSH_NOTIFY_FIRST = "PCPreferreces.APP_PUSH_NOTIFY_FIRST";
	
	/**
	 * volatile lets the double-checked locking in getInstance() publish the reference so that
	 * other threads see it fully set.
	 */
	public static volatile SharedPreferences sharedPreferences = null;
	/**
	 * Lazily opens the PREF_ID file. TalraNoApplication.getInstance() must already be set, so
	 * this must not run before the application object exists.
	 */
	public static SharedPreferences getInstance()
	{
	    // Fast path once the instance is cached: no lock is taken.
	    if (PCPreferences.sharedPreferences == null)
	    {
	        synchronized (PCPreferences.class)
	        {
		        // Checked again under the lock, because another thread may have set the field
		        // between the first check and taking the lock.
		        if (PCPreferences.sharedPreferences == null)
		        {
		        	PCPreferences.sharedPreferences = TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		        }
			}				
	    }
	    return PCPreferences.sharedPreferences;
	}
	
	/**
	 * The context argument is not used; the call only fills the cache through getInstance(), so it
	 * still needs the application instance.
	 */
	public static void initWithContext(Context context)
	{
		PCPreferences.getInstance();
	}
	
	public static boolean isFirstTimeRun()
	{
		SharedPreferences prefs = TalraNoApplication.getInstance().getSharedPreferences(PREF_ID_PERSISTENT, Context.MODE_PRIVATE);
		// Returns true while the key is absent, so it reports true until setFirstTimeRun() has
		// been called once.
		return prefs.getBoolean(FIRST_TIME_RUN, true);
	}
	
	public static void setFirstTimeRun()
	{
		SharedPreferences prefs = TalraNoApplication.getInstance().getSharedPreferences(PREF_ID_PERSISTENT, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(FIRST_TIME_RUN, false).commit();
	}
	
	/*
	 * 	BOOLEAN
	 */
	public static void putBoolean(String key, boolean value)
	{
		// Writes to the same PREF_ID file as the named accessors, so for example
		// putLong(SERVICE_OFFER_UPDATE, 5) makes getServiceOfferUpdate() return 5.
		getInstance().edit().putBoolean(key, value).commit();
	}

	public static boolean getBoolean(String key, boolean defValue)
	{
		return getInstance().getBoolean(key, defValue);
	}
	
	/*
	 * 	STRING
	 */
	public static void putString(String key, String value)
	{
		getInstance().edit().putString(key, value).commit();
	}

	public static String getString(String key)
	{
		// Returns null for a missing key, whereas getInt, getLong and getFloat return 0, so a
		// stored 0 cannot be told apart from a missing value.
		return getInstance().getString(key, null);
	}
	
	public static void remove(String key)
	{
		getInstance().edit().remove(key).commit();
	}
	
	
	/*
	 * 	INTEGER
	 */
	public static void putInt(String key, int value)
	{
		getInstance().edit().putInt(key, value).commit();
	}

	public static int getInt(String key)
	{
		return getInstance().getInt(key, 0);
	}
	
	/*
	 * 	LONG
	 */
	public static void putLong(String key, long value)
	{
		getInstance().edit().putLong(key, value).commit();
	}

	public static long getLong(String key)
	{
		return getInstance().getLong(key, 0);
	}
	
	public static void setServiceOfferUpdate(long firstUpdate)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
								.edit().putLong(SERVICE_OFFER_UPDATE, firstUpdate).commit();
	}
	
	public static long getServiceOfferUpdate()
	{
		return TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
								.getLong(SERVICE_OFFER_UPDATE, 0);
	}
	
	/**
	 * The listener is told of changes to PREF_ID made by any method here, generic or named;
	 * SharedPreferences keeps only a weak reference to it, so the caller must hold the listener to
	 * keep getting callbacks.
	 */
	public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
								.registerOnSharedPreferenceChangeListener(listener);
	}
	
	/**
	 * Only removes the listener if the same object that was registered is passed in.
	 */
	public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
								.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	public static void setConfigSharingText(String val)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
		.edit().putString(CFG_SHARING_TEXT, val).commit();
	}
	
	public static String getConfigSharingText()
	{
		return TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
				.getString(CFG_SHARING_TEXT, "Очень полезное приложение. http://www.site.example/");
	}
	
	public static void setDefaultSharingType(String val)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
		.edit().putString(CFG_DEFAULT_SHARING_TYPE, val).commit();
	}
	
	public static String getDefaultSharingType()
	{
		return TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
									.getString(CFG_DEFAULT_SHARING_TYPE, "UNLIMITED");
	}
	
	public static void setDefaultFormInsistenceType(String val)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
		.edit().putString(CFG_DEFAULT_FORM_INSISTENCE_TYPE, val).commit();
	}
	
	public static String getDefaultFormInsistenceType()
	{
		return TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
									.getString(CFG_DEFAULT_FORM_INSISTENCE_TYPE, "RECOMMENDED");
	}
	
	public static boolean isSettingsSaved()
	{
		return TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
				.getBoolean(SETTINGS_STATE, true);
	}
	
	public static void setSettingsSaved(boolean val)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
		.edit().putBoolean(SETTINGS_STATE, val).commit();
	}
	
	public static boolean isNewNotifyAction()
	{
		// Uses the TIME_NOTIFY_ACTION key and defaults to true while it is unset, as do the near
		// and birthday flags below.
		return TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
				.getBoolean(TIME_NOTIFY_ACTION, true);
	}
	
	public static void setNewNotifyAction(boolean val)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
		.edit().putBoolean(TIME_NOTIFY_ACTION, val).commit();
	}
	
	public static boolean isNearNotifyAction()
	{
		return TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
				.getBoolean(NEAR_NOTIFY_ACTION, true);
	}
	
	public static void setNearNotifyAction(boolean val)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
		.edit().putBoolean(NEAR_NOTIFY_ACTION, val).commit();
	}
	
	public static boolean isBirthdayNotifyAction()
	{
		return TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
				.getBoolean(BIRTHDAY_NOTIFY_ACTION, true);
	}
	
	public static void setBirthdayNotifyAction(boolean val)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
		.edit().putBoolean(BIRTHDAY_NOTIFY_ACTION, val).commit();
	}
	
	public static long getBirthday()
	{
		return TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
							.getLong(BIRTHDAY, 0);
	}
	
	public static void setBirthday(long val)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
		.edit().putLong(BIRTHDAY, val).commit();
	}
	
	public static void setUserEmail(String val)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
		.edit().putString(USER_EMAIL, val).commit();
	}
	
	public static void setUserName(String val)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
		.edit().putString(USER_NAME, val).commit();
	}
	
	public static String getUserEmail()
	{
		return	TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
				.getString(USER_EMAIL, null);
	}
	
	public static String getUserName()
	{
		return	TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
				.getString(USER_NAME, null);
	}
	
	public static void setIdNotification(int ind)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
		.edit().putInt(NOTIFICATION_INDEX, ind).commit();
	}
	
	public static int getIdNotification()
	{
		 return	TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
									.getInt(NOTIFICATION_INDEX, 0);
	}
	
	/*
	 * FLOAT
	 */
	public static void putFloat(String key, float value)
	{
		getInstance().edit().putFloat(key, value).commit();
	}
	
	public static float getFloat(String key)
	{
		return getInstance().getFloat(key, 0);
	}
	
	public static boolean isRefreshDataNeed()
	{
		return	TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
				.getBoolean(REFRESH_DATA, true);
	}
	
	public static void setRefreshDataNeed(boolean val)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
		.edit().putBoolean(REFRESH_DATA, val).commit();
	}
	
	public static void setRecovery(int recoveryMode, String login, String psw)
	{
		SharedPreferences sp = TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		// One editor and one commit, so the mode and the credentials are written together.
		SharedPreferences.Editor ed = sp.edit();
		
		ed.putInt(RECOVERY_MODE, recoveryMode);
		// Mode 0 deletes the stored login and password, so both getters below then return null;
		// for example setRecovery(0, "a", "b") stores mode 0 and no strings. Any other mode stores
		// both strings as given.
		if (recoveryMode == 0)
		{
			ed.remove(RECOVERY_LOGIN);
			ed.remove(RECOVERY_PSW);
		}
		else
		{
			ed.putString(RECOVERY_LOGIN, login);
			ed.putString(RECOVERY_PSW, psw);
		}
		
		ed.commit();
	}
	
	public static int getRecoveryMode()
	{
		return TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
									.getInt(RECOVERY_MODE, 0);		
	}
	
	public static String getRecoveryLogin()
	{
		return TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
									.getString(RECOVERY_LOGIN, null);
	}
	
	public static String getRecoveryPsw()
	{
		return TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
									.getString(RECOVERY_PSW, null);
	}


	public static long getAppPushFirst()
	{
		return TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
								.getLong(APP_PUSH_NOTIFY_FIRST, 0);
	}
	
	/**
	 * This overload takes a value and writes it under APP_PUSH_NOTIFY_FIRST; the no-argument
	 * getAppPushFirst() reads it back, returning 0 when it is unset.
	 */
	public static void getAppPushFirst(long firstUpdate)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
								.edit().putLong(APP_PUSH_NOTIFY_FIRST, firstUpdate).commit();
	}
	
	public static long getOfferViewedReportTime()
	{
		return TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
										.getLong(OFFER_VIEWED_REPORT_TIME, 0L);
	}
	
	public static void setOfferViewedReportTime(long reportTime)
	{
		TalraNoApplication.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE)
					.edit().putLong(OFFER_VIEWED_REPORT_TIME, reportTime).commit();		
	}
}
