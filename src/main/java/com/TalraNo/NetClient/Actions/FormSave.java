/*
 * Persistent command action that posts form answers to "/form/save". setFormFieldsValue turns a
 * FormField array into {"fields":[{"id":..,"value":..},...]} and stores it in the jsonData column,
 * so a queued action keeps its payload. collectData sends that string as the "data" parameter
 * together with the authorization parameters.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Model.FormField;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = FormSave.TABLE_NAME)
public class FormSave extends CommandApiAction {

    public static final String TABLE_NAME = "ApiAction_FormSave";

    private static final String TAG = "FormSave(!@#)";

    /**
     * Stays null until setFormFieldsValue or setJsonData is called; collectData sends whatever it
     * holds at that moment.
     */
    @DatabaseField()
    private String jsonData;

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public void setFormFieldsValue(FormField[] fields) {

        JSONObject obj = null;

        try {
            obj = new JSONObject();
            JSONArray array = new JSONArray();

            for (FormField ff: fields) {

                // An unknown or missing type name is treated as a regular field and sent.
                FormField.FormFieldTypes type = null;
                try {
                    type = FormField.FormFieldTypes.valueOf(ff.getType());
                } catch (IllegalArgumentException | NullPointerException e) {
                    e.printStackTrace();
                }

                // CHECKBOX_LIST and GROUP entries are skipped; a null type, from an unknown or
                // missing name, passes both checks and is sent.
                if (type != FormField.FormFieldTypes.CHECKBOX_LIST &&
                    type != FormField.FormFieldTypes.GROUP) {

                    JSONObject t = new JSONObject();
                    t.put("id", ff.getId());

                    Object value = ff.getValue();

                    // Missing values are sent as explicit JSON nulls
                    if (value == null)
                        value = JSONObject.NULL;

                    t.put("value", value);
                    array.put(t);
                }
            }

            obj.put("fields", array);

        } catch (Exception e) {
            // If anything in the loop throws, including a for-each over a null array, "fields" is
            // never added and jsonData becomes "{}".
            e.printStackTrace();
        }

        // This overwrites any value given earlier through setJsonData.
        jsonData = obj.toString();
    }

    @Override
    public String getPath() {
        return "/form/save";
    }

    @Override
    protected boolean isPersistent() {
        return true;
    }

    @Override
    public void collectData() {
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
        execParams.add("data", jsonData);

        super.collectData();
    }
}
