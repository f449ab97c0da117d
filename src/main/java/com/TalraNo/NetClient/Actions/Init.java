/*
 * Non-persistent action that calls "/init" with the init and auth parameters. The success callback
 * applies the response in order: the bonus balance, optional config strings, brand categories,
 * personal user data, then the "settings" object. The keys config, brandCategories and settings
 * are required. A missing one throws JSONException partway through, leaving the steps before it
 * applied and the later ones skipped.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.DateStringFormater;
import com.TalraNo.Common.PCPreferences;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.Model.BrandCategory;
import com.TalraNo.NetClient.Actions.DataProviders.AuthDataProvider;
import com.TalraNo.NetClient.Actions.DataProviders.InitDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.Settings;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Init extends CommandApiAction {
    private static final String TAG = "Init";

    public Init() {
        super();
        addCallback(new OnJsonSuccessCallback() {
            @Override
            public void handleTrueResponse() throws JSONException {
                JSONObject obj = new JSONObject(getResponse().getBodyAsString());
                handleData(obj);
            }
        }, CallbackType.ON_SUCCESS);
    }

    @Override
    public String getPath() {
        return "/init";
    }

    @Override
    public void collectData() {
        execParams.putAll(InitDataProvider.getInstance().getData());
        execParams.putAll(AuthDataProvider.getInstance().getData());
        super.collectData();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    private void handleData(JSONObject data) throws JSONException {
        // optInt returns 0 when bonusBalance is missing or not numeric, so the stored balance is
        // then reset to 0.
        UserInfo.setBonusBalance(data.optInt("bonusBalance"));
        JSONObject config = data.getJSONObject("config");
        // Each of these config keys is optional; when one is absent, the stored preference keeps
        // its old value.
        if (config.has("appSharingText")) {
            PCPreferences.setConfigSharingText(config.getString("appSharingText"));
        }

        if (config.has("defaultSharingType")) {
            PCPreferences.setDefaultSharingType(config.getString("defaultSharingType"));
        }

        if (config.has("defaultFormInsistenceType")) {
            PCPreferences.setDefaultFormInsistenceType(config.getString("defaultFormInsistenceType"));
        }

        try {
            // getJSONObject throws if brandCategories is absent, before the personal data and
            // settings are handled.
            BrandCategory.createAndSaveMultipleFromJson(config.getJSONObject("brandCategories"));
        } catch (SQLException e) {
            // The SQL failure becomes an unchecked exception carrying only its message, and the
            // remaining steps are skipped.
            throw new RuntimeException("SQLException: " + e.getMessage());
        }

        if (config.has("personalUserData")) {
            JSONObject personalData = config.getJSONObject("personalUserData");
            if (personalData != null) {
                // When BIRTHDAY is missing or JSON null, Long.MIN_VALUE is stored, so a stored
                // birthday is overwritten whenever personalUserData is present.
                long bDay = Long.MIN_VALUE;
                if (personalData.has("BIRTHDAY") && !personalData.isNull("BIRTHDAY")) {
                    bDay = DateStringFormater.getBirthday(personalData.getString("BIRTHDAY"));
                }
                PCPreferences.setBirthday(bDay);
                // Email and name follow the same rule: missing or JSON null stores null.
                // Preferences stay untouched only when personalUserData is absent altogether.
                String emailUser = null;
                if (personalData.has("E_MAIL") && !personalData.isNull("E_MAIL")) {
                    emailUser = personalData.getString("E_MAIL");
                }
                PCPreferences.setUserEmail(emailUser);
                String strUserName = null;
                if (personalData.has("NAME") && !personalData.isNull("NAME")) {
                    strUserName = personalData.getString("NAME");
                }
                PCPreferences.setUserName(strUserName);
            }
        }

        // Settings are read last; if they are missing, the exception comes after all earlier
        // values have been saved.
        JSONObject settings = data.getJSONObject("settings");
        Settings.saveFromJson(settings);
    }
}
