/*
 * Keeps the user's session values (login, display login, token, salt, customer code, bonus
 * balance, anonymous id, logout flag and last known coordinates) in static fields that mirror
 * entries in PCPreferences. Each getter reads preferences only while its field still holds its
 * unloaded value: null, or 0 for the balance. Each setter writes both the field and the
 * preference, so the two stay in step as long as writes go through this class. clear() ends a
 * session by wiping stored values, database tables and stored files. Token and salt accessors and
 * the clearing methods lock on the class; the other accessors don't.
 */
package com.TalraNo.Common;

import android.content.Context;

import com.TalraNo.Config;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Pos;
import com.TalraNo.TalraNoApplication;
import com.TalraNo.Views.CabinetScreens.CabinetConst;

import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class UserInfo {
	
	/**
	 * Preference keys under which each value is saved; renaming one leaves values already saved
	 * under the old key unreachable.
	 */
	private static final String LOGIN = "login";
	private static final String UI_LOGIN = "uiLogin";
	private static final String ANONYMOUS_ID = "anonymousId";
	private static final String TOKEN = "token";
	private static final String SALT = "salt";
	private static final String BONUS_BALANCE = "bonusBalance";
	private static final String CUSTOMER_CODE = "customerCode";
	private static final String UNEXPECTED_LOGOUT = "UNEXPECTED_LOGOUT";
	private static final String CACHED_LATITUDE = "CACHED_LATITUDE";
	private static final String CACHED_LONGITUDE = "CACHED_LONGITUDE";

	
	/**
	 * In-memory copies: null (0 for bonusBalance) means not yet read, so the matching getter falls
	 * back to preferences.
	 */
	private static String anonymousId;
	private static String token;
	private static String salt;
	private static int bonusBalance;
	private static String loggedInPhone;
	private static String uiPhoneNumber;
	private static String customerCode;
	private static Boolean unexpectedLogout;
	private static Float cachedLatitude;
	private static Float cachedLongitude;


	/**
	 * Logged-in state depends only on a stored login being present; the token is not checked.
	 */
	public static boolean isUserLoggedIn() {
		return getLogin() != null ? true : false;
	}
	
	/**
	 * Random version-4 UUID in its 36-character hyphenated text form.
	 */
	private static String generateAnonymousId() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
	
	/**
	 * Wipes preferences, cached fields, database tables and every file in the files and image
	 * storage directories. Preferences and tables are already cleared when an IOException is
	 * rethrown unchecked. UI login, unexpected-logout flag and cached coordinates are kept. A
	 * password or login change waiting for its code ends, so no later start reopens it.
	 */
	public static synchronized void clear() {
		// Each preference is removed before or alongside nulling its field; if the field were
		// nulled but the key left, the next getter would reload the old value.
		PCPreferences.remove(ANONYMOUS_ID);
		anonymousId = null;
		
		PCPreferences.remove(LOGIN);
		loggedInPhone = null;
		
		PCPreferences.remove(TOKEN);
		token = null;
		
		PCPreferences.remove(SALT);
		salt = null;		
		
		PCPreferences.remove(BONUS_BALANCE);
		bonusBalance = 0;
		
		PCPreferences.remove(CUSTOMER_CODE);
		customerCode = null;	
		
		Brand.clearBrandListUpdateTime();
		
		Pos.clearAllPosesLoadedFlag();
		
		PCPreferences.setUserName(null);
		PCPreferences.setUserEmail(null);
		PCPreferences.remove("BIRTHDAY");
		PCPreferences.setRecovery(CabinetConst.RECOVERY_MODE_NONE, null, null);
		
		// Tables are emptied before the directories, so a failure while cleaning files still
		// leaves the database cleared.
		HelperFactory.getHelper().clearAllTables();
		
		try {
			// Commons IO cleanDirectory deletes the contents but keeps the directories themselves.
			FileUtils.cleanDirectory(TalraNoApplication.getInstance().getFilesDir());
			FileUtils.cleanDirectory(TalraNoApplication.getInstance().getDir(Config.getImageStorageDirName(), Context.MODE_PRIVATE));
		
		} catch (IOException e) {
			// Callers get an unchecked exception carrying only the original message text.
			throw new RuntimeException("IOException: " + e.getMessage());
		}
	}
	
	/**
	 * After this, the next getAnonymousId call creates and stores a fresh id.
	 */
	public static synchronized void clearAnonymousId() {
		PCPreferences.remove(ANONYMOUS_ID);
		anonymousId = null;
	}
	
	public static synchronized void clearToken() {
		PCPreferences.remove(TOKEN);
		token = null;
	}
	
	/**
	 * Checks the preference rather than the field, so it reports whether an id has been persisted,
	 * not merely cached.
	 */
	public static synchronized boolean isAnonymousIdGenerated() {
		return PCPreferences.getString(ANONYMOUS_ID) == null ? false : true;
	}
	
	/**
	 * The id is created on first use and persisted, so it stays the same across restarts until
	 * clear() or clearAnonymousId() removes it.
	 */
	public static String getAnonymousId() {
		if (anonymousId == null) {
			anonymousId = PCPreferences.getString(ANONYMOUS_ID);
			if (anonymousId == null) {
				anonymousId = generateAnonymousId();
				PCPreferences.putString(ANONYMOUS_ID, anonymousId);
			}
		}
		
		return anonymousId;
	}
	
	public static String getCustomerCode() {
		if (customerCode == null) {
			customerCode = PCPreferences.getString(CUSTOMER_CODE);
		}
		return customerCode;
	}
	
	/**
	 * Prefixes the code with the barcode format name and a space, e.g. code 12345670 gives "EAN_8
	 * 12345670"; a missing code gives "EAN_8 null".
	 */
	public static String getCustomerBarcode() {
		return "EAN_8 " + getCustomerCode();
	}
	
	public static void setCustomerCode(String customerCode) {
		UserInfo.customerCode = customerCode;
		PCPreferences.putString(CUSTOMER_CODE, customerCode);
	}
	
	public static synchronized String getToken() {
		if (token == null) {
			token = PCPreferences.getString(TOKEN);
		}
		return token;
	}
	
	public static synchronized void setToken(String token) {
		UserInfo.token = token;
		PCPreferences.putString(TOKEN, token);
	}
	
	public static synchronized String getSalt() {
		if (salt == null) {
			salt = PCPreferences.getString(SALT);
		}
		return salt;
	}
	
	public static synchronized void setSalt(String salt) {
		UserInfo.salt = salt;
		PCPreferences.putString(SALT, salt);
	}
	
	public static String getUserName() {
		return PCPreferences.getUserName();
	}
	
	public static String getUserEmail() {
		return PCPreferences.getUserEmail();
	}
	
	public static String getLogin() {
		if (loggedInPhone == null) {
			loggedInPhone = PCPreferences.getString(LOGIN); 
		}
		return loggedInPhone;
	}
	
	public static void setLogin(String login) {
		loggedInPhone = login;
		PCPreferences.putString(LOGIN, login);
	}
	
	public static String getUiLogin() {
		if (uiPhoneNumber == null) {
			uiPhoneNumber = PCPreferences.getString(UI_LOGIN); 
		}
		return uiPhoneNumber;
	}
	
	public static void setUiLogin(String uiLogin) {
		uiPhoneNumber = uiLogin;
		PCPreferences.putString(UI_LOGIN, uiLogin);
	}
	
	/**
	 * Because 0 doubles as "not loaded", a real zero balance is re-read from preferences on every
	 * call; the result is whatever PCPreferences.getInt returns.
	 */
	public static int getBonusBalance() {
		if (bonusBalance == 0) {
			bonusBalance = PCPreferences.getInt(BONUS_BALANCE);
		}
		return bonusBalance;
	}
	
	public static void setBonusBalance(int bonusBalance) {
		UserInfo.bonusBalance = bonusBalance;
		PCPreferences.putInt(BONUS_BALANCE, bonusBalance);
	}
	
	/**
	 * A Boolean wrapper lets null mean "not loaded" while a stored false is still cached; a
	 * missing key reads as false.
	 */
	public static boolean isUnexpectedLogout() {
		if (unexpectedLogout == null) {
			unexpectedLogout = PCPreferences.getBoolean(UNEXPECTED_LOGOUT, false);
		}
		return unexpectedLogout;
	}
	
	public static void setUnexpectedLogout(boolean unexpectedLogout) {
		UserInfo.unexpectedLogout = unexpectedLogout;
		PCPreferences.putBoolean(UNEXPECTED_LOGOUT, unexpectedLogout);
	}

	/**
	 * Float wrapper lets null mean "not loaded", so a stored 0.0 coordinate is cached like any
	 * other value.
	 */
	public static float getCachedLatitude() {
		if (cachedLatitude == null) {
			cachedLatitude = PCPreferences.getFloat(CACHED_LATITUDE);
		}
		return cachedLatitude;
	}
	
	public static void setCachedLatitude(float cachedLatitude) {
		UserInfo.cachedLatitude = cachedLatitude;
		PCPreferences.putFloat(CACHED_LATITUDE, cachedLatitude);
	}
	
	public static float getCachedLongitude() {
		if (cachedLongitude == null) {
			cachedLongitude = PCPreferences.getFloat(CACHED_LONGITUDE);
		}
		return cachedLongitude;
	}
	
	public static void setCachedLongitude(float cachedLongitude) {
		UserInfo.cachedLongitude = cachedLongitude;
		PCPreferences.putFloat(CACHED_LONGITUDE, cachedLongitude);
	}
}
