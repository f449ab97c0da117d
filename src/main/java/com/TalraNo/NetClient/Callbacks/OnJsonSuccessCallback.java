/*
 * Handles JSON responses of API actions. run parses the action's response text and reads its
 * boolean "result": true goes to the subclass handler, false collects the "errors" object into a
 * map keyed by ErrorCode. An UNAUTHORIZED entry triggers logout and reauthorization, and any other
 * errors show as a toast by default. JSON failures, including those thrown by subclass handlers,
 * are reported through Utils.sendLogicError.
 */
package com.TalraNo.NetClient.Callbacks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.Common.Utils;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.NetClient.Actions.Auth;
import com.TalraNo.NetClient.Enums.ErrorCode;
import com.TalraNo.TalraNoApplication;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.BaseActivity;
import com.TalraNo.Views.CabinetScreens.CheckRegistrationActivity;
import com.turbomanage.httpclient.BasicHttpClient;

import java.net.CookieStore;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OnJsonSuccessCallback extends Callback {
    public static final String TAG = "OnSuccessCallback(!@#)";
    /**
     * Set only when the response result is false, and read by toastErrors and by subclasses
     * overriding handleFalseResponse.
     */
    protected HashMap<ErrorCode, String> errors;

    @Override
    public void run() {
        started(this);
        try {
            // A missing or non-boolean "result", or a malformed body, throws JSONException and
            // goes to the catch below.
            JSONObject responseJson = new JSONObject(apiAction.getResponseString());
            boolean result = responseJson.getBoolean("result");
            if (result) {
                handleTrueResponse();
            } else {
                errors = parseErrors(responseJson);
                // UNAUTHORIZED takes precedence: when it is present, handleFalseResponse is not
                // called even if other errors were parsed.
                if (errors.containsKey(ErrorCode.UNAUTHORIZED)) {
                    Log.d(TAG, "UNAUTHORIZED");
                    handleUnauthorizedError();
                } else {
                    handleFalseResponse();
                }
            }
        } catch (JSONException e) {
            // The catch also receives JSONException thrown by handleTrueResponse or
            // handleFalseResponse, and returns before finished is called.
            handleJsonException(e);
            return;
        }
        finished(this);
    }

    /**
     * Called only when "result" is true; a JSONException thrown here is reported as a logic error
     * by run.
     */
    protected abstract void handleTrueResponse() throws JSONException;

    /**
     * Default reaction to a false result; subclasses can override it and still read the errors
     * map.
     */
    protected void handleFalseResponse() throws JSONException {
        toastErrors();
    }

    /**
     * Joins the messages with newlines and toasts them on the main thread, so two errors show as
     * two lines in HashMap order; an empty map shows nothing.
     */
    private void toastErrors() {
        if (errors.size() > 0) {
            final StringBuffer buffer = new StringBuffer();
            for (ErrorCode errorCode : errors.keySet()) {
                if (buffer.length() > 0) {
                    buffer.append('\n');
                }
                buffer.append(errors.get(errorCode));
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TalraNoApplication.getInstance().toast(buffer.toString());
                }
            });
        }
    }

    private void handleJsonException(Exception e) {
        Utils.sendLogicError("JSONException(" + apiAction.getName() + ")", e.getMessage(),
                e.getStackTrace());
    }

    /**
     * Requires an "errors" object, otherwise getJSONObject throws JSONException; an empty object
     * has null names and gives an empty map.
     */
    private HashMap<ErrorCode, String> parseErrors(JSONObject responseJson) throws JSONException {
        HashMap<ErrorCode, String> errors = new HashMap<>();
        JSONObject errorsJson = responseJson.getJSONObject("errors");
        JSONArray errorMnemonics = errorsJson.names();
        if (errorMnemonics != null) {
            for (int i = 0; i < errorMnemonics.length(); i++) {
                try {
                    // A name that matches no ErrorCode constant makes valueOf throw; it is
                    // reported and skipped, and the remaining names are still parsed.
                    ErrorCode errorCode = ErrorCode.valueOf(errorMnemonics.getString(i));
                    errors.put(errorCode, errorsJson.getString(errorMnemonics.getString(i)));
                } catch (IllegalArgumentException e) {
                    Utils.sendLogicError("Unknown error", "", e.getStackTrace());
                }
            }
        }
        return errors;
    }

    /**
     * Drops all cookies and the stored token, then always queues a new Auth action and restarts
     * the initial API actions. If the user still counts as logged in, their data is cleared and,
     * on the main thread, the login check screen opens or an unexpected logout is flagged, then
     * LOGGED_OUT fires.
     */
    private void handleUnauthorizedError() {
        CookieStore cookieStore = BasicHttpClient.getCookieManager().getCookieStore();
        cookieStore.removeAll();
        UserInfo.clearToken();
        if (UserInfo.isUserLoggedIn()) {
            Log.d(TAG, "UserInfo.clear");
            UserInfo.clear();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "handleUnauthorizedError: handler.post");
                    // handle unauthorized error
                    Activity currentActivity = BaseActivity.getCurrentActivity();
                    // With no activity in front, the flag set below makes the logout show when the
                    // user next opens the interface.
                    if (currentActivity != null) {
                        Log.d(TAG, "currentActivity != null");
                        Intent intent = new Intent(currentActivity, CheckRegistrationActivity.class);
                        currentActivity.startActivity(intent);
                    } else {
                        // Ничего пока не делаем. Выбрасываем пользователя на экран авторизации, когда откроет интерфейс.
                        Log.d(TAG, "setUnexpectedLogout");
                        UserInfo.setUnexpectedLogout(true);
                    }
                    // fire the event
                    EventManager.getInstance().obtain(EventType.LOGGED_OUT).fire();
                }
            });
        }
        // reauthorize
        Log.d(TAG, "Auth");
        // Runs whether or not a user was logged in, so anonymous sessions are reauthorized too.
        RequestPoolManager.getInstance().executeAction(new Auth());
        TalraNoApplication.getInstance().startInitialApiActions();
    }

}
