/*
 * Throttles PosLightList requests that are triggered by displacement. The singleton creates its
 * own DisplacementDetector and observes it. Each displacement either sends the request at once, if
 * the last request is older than the configured delay, or schedules one deferred request on the
 * main looper. The routineDeferred flag keeps at most one deferred request pending.
 */
package com.TalraNo.LightPosManager;

import android.os.Handler;
import android.os.Looper;

import com.TalraNo.Config;
import com.TalraNo.Location.DisplacementDetector;
import com.TalraNo.NetClient.Actions.PosLightList;
import com.TalraNo.RequestPoolManager.RequestPoolManager;

import java.util.Observable;
import java.util.Observer;

public class LightPosManager implements Observer {
    private static volatile LightPosManager instance;

    /**
     * Deferred runs are posted to the main looper, so executeActionRoutine always runs on the main
     * thread.
     */
    private Handler handler   = new Handler(Looper.getMainLooper());
    private boolean routineDeferred;
    private long lastExecutionTimestamp;

    private Runnable executeActionRoutine = new Runnable() {
        @Override
        public void run() {
            doExecuteLightPosList();
            // The flag is cleared only after the request is sent, so the next early update can
            // schedule a new deferred run.
            routineDeferred = false;
        }
    };

    public static LightPosManager getInstance() {
        if (instance == null) {
            synchronized (LightPosManager.class) {
                if (instance == null) {
                    instance = new LightPosManager();
                }
            }
        }
        return instance;
    }

    private LightPosManager() {
        DisplacementDetector displacementDetector = new DisplacementDetector();
        // The detector is held only as this observer's subject; it is not stored in a field.
        displacementDetector.addObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Example: with a 5000 ms delay and the last request at t=10000, an update at t=14000 is
        // deferred and runs near t=19000, because the delay counts from this update rather than
        // from the last run.
        if (lastExecutionTimestamp + Config.getLightPosDelayMillis() < System.currentTimeMillis()) {
            doExecuteLightPosList();
        } else if (!routineDeferred) {
            routineDeferred = true;
            handler.postDelayed(executeActionRoutine, Config.getLightPosDelayMillis());
        }
    }

    private void doExecuteLightPosList() {
        // The timestamp is taken before the request is submitted, so the throttle measures from
        // when the request was sent.
        lastExecutionTimestamp = System.currentTimeMillis();
        RequestPoolManager.getInstance().executeAction(new PosLightList());
    }
}
