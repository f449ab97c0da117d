/*
 * Exposes three notification switches stored in PCPreferences and converts them to and from JSON
 * under fixed key names. saveFromJson copies incoming values into the preferences, and getJson
 * serialises the current ones.
 */
package com.TalraNo;

import com.TalraNo.Common.PCPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {

    public static final String SET_BIRTHDAY = "notifyAboutBirthdayOffers";
    public static final String SET_NEAR_OFFER_NOTIFY = "notifyAboutNearbyOffers";
    public static final String SET_NEW_OFFER_NOTIFY = "notifyAboutNewOffers";

    public static boolean isNewNotifyAction() {
        return PCPreferences.isNewNotifyAction();

    }

    public static void setNewNotifyAction(boolean val) {
        PCPreferences.setNewNotifyAction(val);
    }

    public static boolean isNearNotifyAction() {
        return PCPreferences.isNearNotifyAction();
    }

    public static void setNearNotifyAction(boolean val) {
        PCPreferences.setNearNotifyAction(val);
    }

    public static boolean isBirthdayNotifyAction() {
        return PCPreferences.isBirthdayNotifyAction();
    }

    public static void setBirthdayNotifyAction(boolean val) {
        PCPreferences.setBirthdayNotifyAction(val);
    }

    public static void saveFromJson(JSONObject jsonObject) throws JSONException {
        // Incoming values are applied only when PCPreferences.isSettingsSaved() returns true;
        // otherwise the whole object is ignored. Each key is optional. If a key is present but its
        // value is not a boolean, getBoolean throws JSONException, and any keys handled before it
        // stay stored.
        if (PCPreferences.isSettingsSaved()) {
            if (jsonObject.has(SET_BIRTHDAY))
                setBirthdayNotifyAction(jsonObject.getBoolean(SET_BIRTHDAY));
            if (jsonObject.has(SET_NEAR_OFFER_NOTIFY))
                setNearNotifyAction(jsonObject.getBoolean(SET_NEAR_OFFER_NOTIFY));
            if (jsonObject.has(SET_NEW_OFFER_NOTIFY))
                setNewNotifyAction(jsonObject.getBoolean(SET_NEW_OFFER_NOTIFY));
        }
    }

    /**
     * The text is built by hand because the keys are fixed constants that need no escaping and
     * booleans print as true or false. The keys always come in this order, for example
     * {"notifyAboutBirthdayOffers":true,"notifyAboutNearbyOffers":false,"notifyAboutNewOffers":true}.
     */
    public static String getJson() {
        StringBuilder jsonBuild = new StringBuilder();
        jsonBuild.append("{");

        // Набор настроек
        jsonBuild.append("\"").append(SET_BIRTHDAY).append("\":").append(Settings.isBirthdayNotifyAction());
        jsonBuild.append(',');
        jsonBuild.append("\"").append(SET_NEAR_OFFER_NOTIFY).append("\":").append(Settings.isNearNotifyAction());
        jsonBuild.append(',');
        jsonBuild.append("\"").append(SET_NEW_OFFER_NOTIFY).append("\":").append(Settings.isNewNotifyAction());

        jsonBuild.append('}');

        return jsonBuild.toString();
    }
}
