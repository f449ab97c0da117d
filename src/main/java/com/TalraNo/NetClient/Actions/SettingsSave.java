/*
 * Uploads the user's application settings as JSON. collectData takes a fresh snapshot from
 * Settings.getJson and sends it under "settings" with the authorization fields. The action is
 * persistent and runs in the background, and the snapshot is kept in an ORMLite field. On a
 * success whose body parses as JSON, it sets the settings-saved flag in preferences.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.PCPreferences;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.Settings;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Сохраняет настройки приложения для пользователя
 */
@DatabaseTable(tableName = SettingsSave.TABLE_NAME)
public class SettingsSave extends CommandApiAction {

    private final static String TAG = "SettingsSave";
    public final static String TABLE_NAME = "SettingsSave";

    @Override
    public boolean isBackground() {
        return true;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public String getPath() {
        return "/settings/save";
    }


    @Override
    public void collectData() {
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
        // The snapshot is taken again on every collectData call, so what is sent is the settings
        // at send time, not at creation.
        jsonParam = Settings.getJson();
        execParams.put("settings", jsonParam);

        super.collectData();
    }

    /**
     * The stored copy of the last collected settings JSON, kept with the persistent action.
     */
    @DatabaseField
    private String jsonParam;

    public String getJsonParam() {
        return jsonParam;
    }

    public void setJsonParam(String jsonParam) {
        this.jsonParam = jsonParam;
    }

    // Обработчики событий
    public SettingsSave() {
        addCallback(new OnJsonSuccessCallback() {

                        @Override
                        public void handleTrueResponse() throws JSONException {
                            // проверяет, что ответ является корректным JSON
                            new JSONObject(getResponse().getBodyAsString());

                            // If the body is not valid JSON, the parse above throws and this flag
                            // stays unset.
                            PCPreferences.setSettingsSaved(true);
                        }
                    }
                , CallbackType.ON_SUCCESS);
    }
}
