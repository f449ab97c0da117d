/*
 * Keeps one shared request pool running only while the network is connected and the HTTP service
 * has reported itself connected. The constructor loads the pool's vertex types and transitions
 * from assets, sets a database-backed provider of persistent actions, and hooks the pool's empty
 * and non-empty callbacks so that a connectivity receiver is registered only while the pool holds
 * work. Every change to either condition goes into the conditions map and then through
 * executeOrCancelPool. That method starts or cancels the pool once per change of state, tracked by
 * requestPoolIsRunning. Callers queue work through executeAction or the exe helpers.
 */
package com.TalraNo.RequestPoolManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.Utils;
import com.TalraNo.Database.DatabaseActionsProvider;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.NetClient.Actions.ApiActionStub;
import com.TalraNo.NetClient.Actions.OfferList;
import com.TalraNo.NetClient.Actions.OfferViewReport;
import com.TalraNo.NetClient.Actions.PosLightList;
import com.TalraNo.NetClient.Actions.SurveyList;
import com.TalraNo.NetClient.HttpClientService;
import com.TalraNo.NetClient.HttpClientServiceManager;
import com.TalraNo.NetworkManager.NetworkManager;
import com.TalraNo.TalraNoApplication;

import java.io.IOException;
import java.util.HashMap;

import pool.RequestPool;
import pool.core.TransitionMatrix;

public class RequestPoolManager {

    private static final String TAG = LogUtils.makeLogTag(RequestPoolManager.class);

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * manager that is only partly constructed.
     */
    private static volatile RequestPoolManager instance = null;
    private volatile RequestPool requestPool;
    /**
     * Guards register and unregister so that each happens only once per change of the pool between
     * empty and non-empty.
     */
    private volatile boolean broadcastReceiverRegistered;
    /**
     * True after executePool until the next cancelPool, so repeated condition updates do not
     * execute or cancel the pool twice.
     */
    private volatile boolean requestPoolIsRunning;
    private TalraNoApplication context;
    private NetworkStatusBroadcastReceiver br = new NetworkStatusBroadcastReceiver();
    /**
     * A missing entry counts as false; the HTTP entry is absent until onHttpServiceConnected, so
     * the pool cannot start before that call.
     */
    private HashMap<Condition, Boolean> conditions = new HashMap<Condition, Boolean>();
    private HttpClientServiceManager httpClientServiceManager;

    private RequestPoolManager() {
        context = TalraNoApplication.getInstance();
        try {
            // Both static definitions are set before the pool is constructed; an IOException is
            // rethrown unchecked, so instance stays null and the next getInstance tries again.
            RequestPool.setVertexTypes(context.getAssets().open("actionVertexTypes.xml"));
            TransitionMatrix.setTransitions(context.getAssets().open("actionTransitions.xml"));
        } catch (IOException e) {
            throw new RuntimeException("IOException: " + e.getMessage());
        }

        httpClientServiceManager = new HttpClientServiceManager(this);

        // Set statically before the RequestPool is created, so the new pool sees this provider
        // from the start.
        RequestPool.setPersistentActionsProvider(new DatabaseActionsProvider());
        requestPool = new RequestPool();

        // When the pool drains, connectivity is no longer watched and card rows flagged as deleted
        // are purged.
        requestPool.setOnPoolEmptyCallback(new Runnable() {
            @Override
            public void run() {
                unregisterNetworkBroadcastReceiver();
                removeCardsMarkedAsDeleted();
            }
        });

        requestPool.setOnPoolNotEmptyCallback(new Runnable() {
            @Override
            public void run() {
                registerNetworkBroadcastReceiver();
            }
        });

        // The callbacks are attached only after construction, so a pool that already holds actions
        // at this point registers the receiver here explicitly.
        if (!requestPool.isEmpty()) {
            registerNetworkBroadcastReceiver();
        }
        // Records current connectivity even when no receiver is registered; with the HTTP entry
        // still absent, the evaluation that follows cannot start the pool.
        setupNetworkCondition();
    }

    public static RequestPoolManager getInstance() {
        if (instance == null) {
            synchronized (RequestPoolManager.class) {
                if (instance == null) {
                    instance = new RequestPoolManager();
                }
            }
        }
        return instance;
    }

    public RequestPool getPool() {
        return requestPool;
    }

    public boolean isServiceBound() {
        return httpClientServiceManager.isBound();
    }

    /**
     * Static shortcut; calling it creates the manager on first use.
     */
    public static HttpClientService getHttpService() {
        return getInstance().httpClientServiceManager.getHttpClientService();
    }

    /**
     * The only place the HTTP condition becomes true; the pool is then re-evaluated together with
     * the current network state.
     */
    public void onHttpServiceConnected() {
        conditions.put(Condition.HTTP_SERVICE_CONDITION, true);
        executeOrCancelPool();
    }

    private void removeCardsMarkedAsDeleted() {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        // Removes every row of the card table whose deleted column equals 1.
        db.delete("card", "deleted = 1", null);
    }

    /**
     * An IllegalArgumentException from unregisterReceiver is reported, but the flag is still
     * cleared and connectivity is re-read.
     */
    private void unregisterNetworkBroadcastReceiver() {
        LogUtils.LOGD(TAG, "setOnPoolEmptyCallback");
        if (broadcastReceiverRegistered) {
            LogUtils.LOGD(TAG, "unregisterReceiver");
            try {
                context.unregisterReceiver(br);
            } catch (IllegalArgumentException e) {
                Utils.sendLogicError("IllegalArgumentException", e.getMessage());
            }
            broadcastReceiverRegistered = false;
            setupNetworkCondition();
        }
    }

    private void registerNetworkBroadcastReceiver() {
        LogUtils.LOGD(TAG, "setOnPoolNotEmptyCallback");
        if (!broadcastReceiverRegistered) {
            LogUtils.LOGD(TAG, "registerReceiver");
            context.registerReceiver(br, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
            broadcastReceiverRegistered = true;
            setupNetworkCondition();
        }
    }

    /**
     * Any condition that is missing or false cancels a running pool and returns. The pool executes
     * only when every condition is true and it is not already running. Example: NETWORK true and
     * HTTP absent gives null, so the cancel branch is taken.
     */
    private void executeOrCancelPool() {
        for (Condition condition : Condition.values()) {
            if (conditions.get(condition) == null || !conditions.get(condition)) {
                if (requestPoolIsRunning) {
                    requestPoolIsRunning = false;
                    LogUtils.LOGD(TAG, "requestPool.cancelPool()");
                    requestPool.cancelPool();
                }
                return;
            }
        }
        if (!requestPoolIsRunning) {
            requestPoolIsRunning = true;
            LogUtils.LOGD(TAG, "requestPool.executePool()");
            requestPool.executePool();
        }
    }

    private void setupNetworkCondition() {
        // Read from NetworkManager at each call rather than taken from the broadcast intent.
        conditions.put(Condition.NETWORK_CONDITION, NetworkManager.getInstance().isConnected());
        executeOrCancelPool();
    }

    public boolean isEmpty() {
        return requestPool.isEmpty();
    }

    public void executeAction(ApiActionStub actionStub) {
        requestPool.executeAction(actionStub);
    }

    public void exeLightPosList() {
        executeAction(new PosLightList());
    }

    public void exeOfferList() {
        executeAction(new OfferList());
    }

    public void exeSurveyList() {
        executeAction(new SurveyList());
    }

    public void exeOfferViewReport() {
        executeAction(new OfferViewReport());
    }

    /**
     * Each constant must be true in conditions before the pool may run.
     */
    private static enum Condition {
        NETWORK_CONDITION,
        HTTP_SERVICE_CONDITION,
    }

    private class NetworkStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Publishes NETWORK_CONNECTED or NETWORK_DISCONNECTED through EventManager, which
            // screens such as BaseActivity listen to, and then updates the pool's network
            // condition.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                if (NetworkManager.getInstance().isConnected())
                    EventManager.getInstance().obtain(EventType.NETWORK_CONNECTED).fire();
                else
                    EventManager.getInstance().obtain(EventType.NETWORK_DISCONNECTED).fire();
                setupNetworkCondition();
            }
        }
    }
}
