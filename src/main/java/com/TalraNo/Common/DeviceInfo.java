/*
 * A lazily created singleton that reads display metrics from the application context once and
 * answers device questions from them: screen size normalized to portrait, density, app version,
 * user agent and a hardware map. getScreenResolution caches a string map that
 * getSizeRelativeToWidth and getHardware both read, so all three report the numbers taken at
 * construction. The version-based methods query the package manager on every call.
 */
package com.TalraNo.Common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.TalraNo.TalraNoApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceInfo {

    private static final String TAG = "DeviceInfo(!@#)";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object.
     */
    private static volatile DeviceInfo instance;

    private Context context;
    /**
     * Pixels
     */
    private int widthPixels;
    /**
     * Pixels
     */
    private int heightPixels;
    private int densityDpi;
    private HashMap<String, String> screen;
    private Boolean slowDevice;

    public static DeviceInfo getInstance() {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }

    /**
     * The shorter side is always stored as the width and the longer as the height. A 1920x1080
     * landscape reading therefore becomes width 1080 and height 1920, whatever the rotation at
     * startup.
     */
    protected DeviceInfo() {
        context = TalraNoApplication.getInstance();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        densityDpi = displayMetrics.densityDpi;
        if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
            widthPixels = displayMetrics.widthPixels;
            heightPixels = displayMetrics.heightPixels;
        } else {
            widthPixels = displayMetrics.heightPixels;
            heightPixels = displayMetrics.widthPixels;
        }
    }

    public int getWidthPixels() {
        return widthPixels;
    }

    public int getHeightPixels() {
        return heightPixels;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    /**
     * Unix time in seconds.
     */
    public long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public String getTimestampString() {
        return String.format("%d", getTimestamp());
    }

    public String getAppVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionName;
    }

    /**
     * Built on the first call and reused afterwards, under the keys w, h and d. The fixed
     * 720/1280/320 values are used only when no context was available.
     */
    public Map<String, String> getScreenResolution() {
        if (screen == null) {
            screen = new HashMap<String, String>();
            if (context != null) {
                screen.put("w", String.valueOf(widthPixels));
                screen.put("h", String.valueOf(heightPixels));
                screen.put("d", String.valueOf(densityDpi));
            } else {
                screen.put("w", "720");
                screen.put("h", "1280");
                screen.put("d", "320");
            }
        }
        return screen;
    }

	/**
	 * Reads the density from the default display instead of using the cached densityDpi. Only the
	 * default, low and high densities change the letters; every other value, including 180 dpi, TV
	 * and any higher density, yields xh.
	 */
	public static String getDensityLetters () {
		String szRet = "xh";
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)TalraNoApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_DEFAULT:
				szRet = "m";
				break;
			case DisplayMetrics.DENSITY_180:
				break;
			case DisplayMetrics.DENSITY_LOW:
				szRet = "l";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				szRet = "h";
				break;
			case DisplayMetrics.DENSITY_TV:
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				break;
		}
		return szRet;
	}
    /**
     * Возвращает размер элемента экрана в px относительно размера устройства
     * @param relativePercentage относительная величина относительно ширины экрана
     * @return размер элемента на экране в px
     */
    public float getSizeRelativeToWidth(float relativePercentage) {
        return Float.parseFloat(getScreenResolution().get("w")) * relativePercentage;
    }

    public String getUserAgent() {
        // Produces text of the form "TalraNo / versionName (Android codename, SDK level)", with
        // the codename taken from Build.VERSION.
        return String.format("TalraNo / %s (Android %s, SDK %d)",
                getAppVersion(),
                Build.VERSION.CODENAME,
                Build.VERSION.SDK_INT);
    }

    public Map<String, String> getHardware() {
        HashMap<String, String> hardware = new HashMap<String, String>();

        // The screen map is embedded as a JSON string under screenResolution; every other value is
        // a plain string.
        JSONObject screenResolution = new JSONObject(getScreenResolution());
        hardware.put("systemDeviceId", Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));

        hardware.put("screenResolution", screenResolution.toString());

        hardware.put("manufacturer", Build.MANUFACTURER);
        hardware.put("model", Build.MODEL);

        hardware.put("osType", "Android");
        hardware.put("osVersion", Build.VERSION.RELEASE);
        hardware.put("sdkVersion", String.valueOf(Build.VERSION.SDK_INT));

        hardware.put("appVersion", getAppVersion());
        return hardware;
    }

    /**
     * Always returns false.
     */
    public boolean isSlowDevice () {
        return false;
    }
}
