/*
 * Non-persistent command action that requests "/form" with the authorization parameters. On a
 * successful JSON response, the callback registered in the constructor parses the body. It reads
 * its "fields" array into FormField objects and saves them with FormDb.saveList.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Model.FormField;
import com.TalraNo.Model.helpers.FormDb;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Form extends CommandApiAction {

    private static final String TAG = "Form(!@#)";

    public Form() {
        super();
        // The callback is registered in the constructor, so every instance handles success the
        // same way, with no setup needed by the caller.
        this.addCallback(new OnJsonSuccessCallback() {
            @Override
            public void handleTrueResponse() throws JSONException {
                String body = getResponse().getBodyAsString();
                JSONObject obj = new JSONObject(body);
                handleData(obj);
            }
        }, CallbackType.ON_SUCCESS);
    }


    @Override
    public String getPath() {
        return "/form";
    }

    @Override
    public void collectData() {
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
        super.collectData();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    private void handleData(JSONObject data) throws JSONException {
        // getJSONArray throws JSONException when "fields" is missing; the exception leaves
        // handleTrueResponse, and nothing is saved.
        JSONArray fields = data.getJSONArray("fields");
        List<FormField> lst = FormField.parseJsonArray(fields);

        FormDb.saveList(lst);
    }
}
