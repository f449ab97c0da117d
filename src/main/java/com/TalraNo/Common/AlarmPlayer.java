/*
 * Alerts the user in a way that matches the ringer mode. In normal mode it vibrates and plays the
 * default notification sound, in vibrate mode it only vibrates, and in silent mode it does
 * nothing. A single instance keeps the Context from the first getInstance(Context) call.
 */
package com.TalraNo.Common;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

public class AlarmPlayer {
    private static AlarmPlayer instance;
    private Context appContext;
    /**
     * Vibration length in milliseconds, passed as is to Vibrator.vibrate.
     */
    private long vibroTime = 500; // msec

    public static AlarmPlayer getInstance(Context context) {
        if (instance == null){
            synchronized (AlarmPlayer.class) {
                if (instance == null) {
                    // Only the first caller's context is stored; contexts passed to later calls
                    // are ignored.
                    instance = new AlarmPlayer(context);
                }
            }
        }
        return instance;
    }

    public static AlarmPlayer getInstance() {
        // Returns null until the Context overload has created the instance.
        return instance;
    }

    protected AlarmPlayer(Context context) {
        appContext = context;
    }

    public void alarm() {
        AudioManager audio = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // Silent mode matches no case and falls through with no effect.
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                vibrate();
                playSound();
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrate();
                break;
        }
    }

    protected void vibrate() {
        Vibrator vibro = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without vibration hardware skip the call.
        if (vibro.hasVibrator()) {
            vibro.vibrate(vibroTime);
        }
    }

    protected void playSound() {
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(appContext, uri);
            ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
