/*
 * Application entry point: on process start it records the singleton, starts crash reporting and
 * launches setup. Preferences and the database are prepared on a background AsyncTask, which ends
 * by setting isApplicationInited and broadcasting ACTION_INIT_DONE locally. Meanwhile the
 * location, image, alarm and app-mode managers are created on the main thread without waiting.
 * App-mode hooks mark data stale when the app goes to the background and refetch the card, offer
 * and survey lists on return. startInitialApiActions is public and not called in this class; it
 * submits the Config startup actions through RequestPoolManager.
 */
package com.TalraNo;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.TalraNo.Common.AlarmPlayer;
import com.TalraNo.Common.ApiBackCompatibility;
import com.TalraNo.Common.AppModeManager;
import com.TalraNo.Common.DeviceInfo;
import com.TalraNo.Common.Fonts;
import com.TalraNo.Common.ImageCache;
import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.PCPreferences;
import com.TalraNo.Common.Utils;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.ImageProcessor.ImageProcessor;
import com.TalraNo.LightPosManager.LightPosManager;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.ApiActionStub;
import com.TalraNo.NetClient.Actions.CardList;
import com.TalraNo.NetClient.Actions.OfferList;
import com.TalraNo.NetClient.Actions.SurveyList;
import com.TalraNo.PosLoadManagement.PartialLoadManager;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.offernotifyservice.ServiceAwaker;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA sends crash reports to formUri; formKey is left empty.
 */
@ReportsCrashes(
    formKey = "", // will not be used
    formUri = "https://crash-reports.example/reporter/android.php"
)
public class TalraNoApplication extends Application {

    public static final String ACTION_INIT_DONE = "TalraNoApplication.ACTION_INIT_DONE";

    /**
     * Null until onCreate runs, so getInstance returns null before that.
     */
    private static TalraNoApplication instance;

    public static TalraNoApplication getInstance() { return instance; }

    private static final String TAG = LogUtils.makeLogTag(TalraNoApplication.class);

    /**
     * Created in onCreate, which Android runs on the main thread, so runnables posted here run on
     * the main looper.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Reset before setup so that isApplicationInited reports false until the background task
        // finishes.
        isApplicationInited = false;
        instance = this;

        handler = new Handler();

        // Started before setupApplication so that crashes during setup are reported.
        ACRA.init(this);
        setupApplication();
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Инициализация приложения
     * */
    public void setupInBackground(){
        AsyncTask<Void, Void, Void> setupAction = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Order matters: HelperFactory.setHelper must run before clearTemporaryCards and
                // clearTemporaryBrands, which both go through HelperFactory.getHelper.
                ApiBackCompatibility.initWithContext(instance);
                DeviceInfo.getInstance();
                PCPreferences.initWithContext(instance);
                Config.init();
                Fonts.initWithContext(instance);
                HelperFactory.setHelper(getApplicationContext());
                clearTemporaryCards();
                // Runs after clearTemporaryCards, so brands whose only cards were just deleted are
                // no longer referenced and are removed too. It also calls
                // RequestPoolManager.getInstance, so the pool already exists before the explicit
                // call below.
                clearTemporaryBrands();
                RequestPoolManager.getInstance();
                // Set last and volatile, so a reader that sees true also sees every step above
                // completed. If any earlier step throws, the flag stays false and no broadcast is
                // sent.
                isApplicationInited = true;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(instance);
                Intent intent = new Intent(ACTION_INIT_DONE);
                lbm.sendBroadcast(intent);
            }
        };

        setupAction.execute();
    }

    public void setupApplication() {
        setupInBackground();
        // setupInBackground only starts the task, so these calls run while background setup may
        // still be in progress.
        TalraNoLocationManager.getInstance();
        LightPosManager.getInstance();
        ImageProcessor.init(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.empty_photo), 0.25f);
        ImageCache.init(this, ImageProcessor.getInstance());
        AlarmPlayer.getInstance(this);
        ServiceAwaker.setupAlarm(this);
        AppModeManager bgm = AppModeManager.getInstance();

        // Marks data as stale whenever the app goes to the background.
        bgm.addBackgroundTask(new Runnable() {
            @Override
            public void run() {
                PCPreferences.setRefreshDataNeed(true);
            }
        });


        bgm.addForegroundTaskAsync(new Runnable() {
            @Override
            public void run() {
                // Only when the flag set above is true are the card, offer and survey lists
                // requested again through the pool.
                if (PCPreferences.isRefreshDataNeed()) {
                    RequestPoolManager rm = RequestPoolManager.getInstance();
                    rm.executeAction(new CardList());
                    rm.executeAction(new OfferList());
                    rm.executeAction(new SurveyList());
                }
            }
        });
    }

    public void startInitialApiActions(){
        LogUtils.LOGD(TAG, "startInitialApiActions");
        AsyncTask<Void, Void, Void> executeInitialTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                RequestPoolManager rpm = RequestPoolManager.getInstance();
                // Actions are created by reflection in the order of Config.getInitialActions. A
                // failed instantiation is rethrown unchecked, which stops the remaining actions,
                // the partial load and the brand list update.
                for (Class actionClass : Config.getInitialActions()){
                    try {
                        rpm.executeAction((ApiActionStub) actionClass.newInstance());
                    } catch (InstantiationException e) {
                        throw new RuntimeException("InstantiationException: " + e.getMessage());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("IllegalAccessException: " + e.getMessage());
                    }
                }
                LogUtils.LOGD(TAG, "startInitialApiActions#1");
                // Slow devices skip the initial partial load.
                if (!DeviceInfo.getInstance().isSlowDevice()) {
                    LogUtils.LOGD(TAG, "startInitialApiActions#2");
                    PartialLoadManager.executeInitialPartialLoad();
                }
                Utils.updateBrandListIfNecessary();
                return null;
            }
        };

        executeInitialTask.execute();
    }

    private volatile boolean isApplicationInited = false;

    public boolean isApplicationInited(){
        return isApplicationInited;
    }

    private Toast prevToast;

    public void toast(String message){
        System.out.println("Toast "+message);
        // Cancelling the previous toast makes a new message replace it at once instead of waiting
        // behind it.
        if(prevToast != null){
            prevToast.cancel();
        }
        prevToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        prevToast.show();
    }


    /**
     * Очистка временных карт(с serverId = 0)
     */
    private void clearTemporaryCards(){
        try {
            DeleteBuilder<Card, Integer> db = HelperFactory.getHelper().getCardDao().deleteBuilder();
            // Only cards with serverId 0 that are not readyToCreate are deleted; serverId 0 cards
            // flagged readyToCreate survive. An SQLException becomes an unchecked exception, which
            // aborts the background setup.
            db.where().eq("serverId", 0).and().eq("readyToCreate", false);
            db.delete();
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
    }


    /**
     * Очистка временных Brand
     */
    private void clearTemporaryBrands(){
        // Runs only when RequestPoolManager reports itself empty.
        if (RequestPoolManager.getInstance().isEmpty()){
            SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
            // Removes brands with serverId 0 that no card row references through brand_id.
            String queryString = "DELETE" + " FROM " + "Brand" + " WHERE " + "serverId" + " = 0" + " AND " +
                "_id" + " NOT IN " + "(SELECT " + "DISTINCT " + "brand_id" + " FROM " + "card)";
            db.execSQL(queryString);
        }
    }
}
