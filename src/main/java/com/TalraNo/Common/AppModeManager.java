/*
 * Tracks started activities with a counter. The first incActivity of a foreground period runs
 * fgTasks on the calling thread and then fgTasksAsync on a new thread. When the count drops to
 * zero, one background thread waits, pauses for up to timeout ms, and runs bgTasks only if the
 * count is still zero. It then resets the foreground flag so the next incActivity starts a new
 * foreground period. One ReentrantLock guards the task lists, and every task runs while it is
 * held.
 */
package com.TalraNo.Common;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 *  Intended for handling relatively lengthy operations, while the application goes to background.
 *  In foreground mode task fired immediately. In background mode all registered tasks fired after
 *  all stopped activities not started again in some period of time.
 *
 *  onStart() - incActivity
 *  onStop() - decActivity
 */
public class AppModeManager {
    protected ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled by tryBackgroundMode each time the count reaches zero.
     */
    protected Condition conditionNoActivity = lock.newCondition();
    /**
     * Nothing in this class signals it, so its timed await serves as a pause of up to timeout ms.
     */
    protected Condition conditionWaitActivity = lock.newCondition();
    protected Thread thread;
    protected ArrayList<Runnable> bgTasks = new ArrayList<>();
    protected ArrayList<Runnable> fgTasks = new ArrayList<>();
    protected ArrayList<Runnable> fgTasksAsync = new ArrayList<>();
    /**
     * Grace period in ms after the last activity stops before bgTasks run.
     */
    protected long timeout = 1500;
    protected volatile int activityCounter = 0;
    /**
     * Set by the first incActivity of a foreground period; cleared only after bgTasks have run.
     */
    protected volatile boolean isForegroundModeTaskHandled = false;
    protected static volatile AppModeManager instance;

    protected AppModeManager() {}

    public static AppModeManager getInstance() {
        if (instance == null) {
            synchronized (AppModeManager.class) {
                if (instance == null) {
                    instance = new AppModeManager();
                }
            }
        }
        return instance;
    }

    public void incActivity() {
        // Going from 1 to 2 still calls tryForegroundMode, but the flag keeps the tasks from
        // running again.
        activityCounter++;
        tryForegroundMode();
    }

    public void decActivity() {
        activityCounter--;
        tryBackgroundMode();
    }

    protected void tryBackgroundMode() {
        lock.lock();
        try {
            if(activityCounter == 0) {
                // A waiting background thread is reused; that thread sets this field back to null
                // itself once the bgTasks are done.
                if (thread == null) {
                    thread = new Thread(onBackground);
                    thread.start();
                }
                // Wakes a background thread that is blocked in its first await.
                conditionNoActivity.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    protected Runnable onBackground = new Runnable() {
        @Override
        public void run() {
            while (true) {
                lock.lock();
                try {
                    // Waits for a zero-count signal unless the count is already zero (the signal may
                    // have come before this thread took the lock), then pauses for up to timeout ms.
                    if (activityCounter != 0) conditionNoActivity.await();
                    // Awaiting releases the lock, so incActivity and decActivity can run during
                    // the pause.
                    conditionWaitActivity.await(timeout, TimeUnit.MILLISECONDS);
                    // If an activity started during the pause, the count is nonzero, so the loop
                    // goes back to wait for the next zero signal.
                    if (activityCounter == 0) {
                        for (Runnable r : bgTasks) {
                            r.run();
                        }
                        thread = null;
                        isForegroundModeTaskHandled = false;
                        break;
                    }
                } catch (InterruptedException e) {
                    // After an interrupt the loop simply starts over.
                    e.printStackTrace();
                } finally {
                    lock.unlock();
                }
            }
        }
    };

    public void addBackgroundTask(Runnable task) {
        lock.lock();
        try {
            bgTasks.add(task);
        } finally {
            lock.unlock();
        }
    }

    public void addForegroundTask(Runnable task) {
        lock.lock();
        try {
            fgTasks.add(task);
        } finally {
            lock.unlock();
        }
    }

    public void addForegroundTaskAsync(Runnable task) {
        lock.lock();
        try {
            fgTasksAsync.add(task);
        } finally {
            lock.unlock();
        }
    }

    protected void tryForegroundMode() {
        boolean handle;
        lock.lock();
        try {
            // For example, after startup the first incActivity handles the tasks; later ones are
            // skipped until bgTasks reset the flag.
            handle = !isForegroundModeTaskHandled;
            if (handle) {
                isForegroundModeTaskHandled = true;
                for (Runnable r : fgTasks) {
                    // Runs on the caller's thread, such as an activity's onStart, while holding
                    // the lock.
                    r.run();
                }
            }
        } finally {
            lock.unlock();
        }
        if (handle) {
            // This thread takes the same lock, so it waits until any foreground or background
            // tasks that are running have finished.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    lock.lock();
                    try {
                        for (Runnable r : fgTasksAsync) {
                            r.run();
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            });
            t.start();
        }
    }

    public final boolean isBackgroundMode() {
        // Stays false during the grace period after the last stop, because the flag is cleared
        // only once bgTasks have run.
        return activityCounter == 0 && !isForegroundModeTaskHandled;
    }
}
