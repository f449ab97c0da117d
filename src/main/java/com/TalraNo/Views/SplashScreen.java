/*
 * Splash screen that opens MainActivity once application setup has finished. On the first launch
 * in the process it listens for a local init-done broadcast and also checks the application's init
 * flag at once and every 2000 ms after; whichever sees completion first moves on.
 * isShowNextActivity limits each instance to one transition, and the static splashScreenShown
 * makes later launches in the same process forward at once.
 */
package com.TalraNo.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.TalraNo.TalraNoApplication;
import com.TalraNo.R;
import com.TalraNo.Views.MainScreen.MainActivity;

public class SplashScreen extends FragmentActivity {
    private static final String TAG = "SplashScreen";
    protected ImageView splashLoading;
    protected boolean isShowNextActivity = false;
    /**
     * Static, so it lasts as long as the process and not just one activity instance.
     */
    private static boolean splashScreenShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        splashLoading = (ImageView) findViewById(R.id.splashLoading);
        if (isSplashScreenShown()) {
            showNextActivity();
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction("TalraNoApplication.ACTION_INIT_DONE");
            LocalBroadcastManager.getInstance(SplashScreen.this).registerReceiver(receiver, filter);
            setShowNextActivityAsync();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Starts the loading animation once the window has focus; splashLoading's background
            // must be an AnimationDrawable for this cast.
            AnimationDrawable ani = (AnimationDrawable) splashLoading.getBackground();
            ani.start();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(SplashScreen.this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Checks the init flag now, then reposts itself on the splash view every 2000 ms. Once
     * showNextActivity has run, later ticks that find the flag set do nothing more.
     */
    private void setShowNextActivityAsync() {

        if (TalraNoApplication.getInstance().isApplicationInited()) {
            showNextActivity();
        }
        findViewById(R.id.splash).postDelayed((new Runnable() {
            @Override
            public void run() {
                setShowNextActivityAsync();
            }
        }), 2000);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares the action so only the init-done broadcast triggers the switch.
            if (intent.getAction().equals("TalraNoApplication.ACTION_INIT_DONE")) {
                showNextActivity();
            }
        }
    };

    private void showNextActivity() {
        // The flag is set before starting MainActivity, and both the broadcast and the poll run on
        // the main thread, so only the first of them starts the next screen.
        if (!isShowNextActivity) {
            isShowNextActivity = true;
            Intent intent = new Intent(SplashScreen.this, MainActivity.class);
            startActivity(intent);
            finish();
            setSplashScreenShown(true);
        }
    }

    private static boolean isSplashScreenShown() {
        return splashScreenShown;
    }

    private static void setSplashScreenShown(boolean splashScreenShown) {
        SplashScreen.splashScreenShown = splashScreenShown;
    }
}
