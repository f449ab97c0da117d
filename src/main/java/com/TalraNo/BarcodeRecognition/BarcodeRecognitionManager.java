/*
 * Runs recognition tasks one after another, each on its own new thread. The first task added
 * starts at once and later ones wait in the queue. Each RECOGNITION_TASK_FINISHED event starts the
 * next queued task whose card is not already FRONT_RECOGNIZED. The singleton subscribes to that
 * event when it is built.
 */
package com.TalraNo.BarcodeRecognition;

import com.TalraNo.EventManager.EventListener;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Card;

import java.util.concurrent.LinkedBlockingQueue;

public class BarcodeRecognitionManager implements EventListener {
    public static final String TAG = "BarcodeRecognitionManager(!@#)";
    private static BarcodeRecognitionManager instance;
    /**
     * Holds only waiting tasks; the task currently running was never added here.
     */
    private LinkedBlockingQueue<RecognitionTask> recognitionTasksQueue = new LinkedBlockingQueue<>();
    /**
     * Set when a thread is started, and cleared only when a finished event finds no queued task
     * left to start.
     */
    private boolean runningRecognitionTask;

    private BarcodeRecognitionManager() {
        // RecognitionTask fires this event from a finally block, so the queue moves on even when
        // recognition throws.
        EventManager.getInstance().obtain(EventType.RECOGNITION_TASK_FINISHED).addListener(this);
    }

    public static BarcodeRecognitionManager getInstance() {
        if (instance == null) {
            instance = new BarcodeRecognitionManager();
        }
        return instance;
    }

    public void cancelAllRecognitionTasks() {
        // Marks only queued tasks. They stay in the queue and still run later, but skip their
        // database write; the running task is not reached.
        for (RecognitionTask task : recognitionTasksQueue) {
            task.cancel();
        }
    }

    public synchronized void addRecognitionTask(RecognitionTask task) {
        if (!runningRecognitionTask) {
            new Thread(task).start();
            runningRecognitionTask = true;
        } else {
            recognitionTasksQueue.add(task);
        }
    }

    public boolean isRecognizing() {
        return runningRecognitionTask || recognitionTasksQueue.size() > 0;
    }

    @Override
    public synchronized void onEventFired(EventType eventType, Object param) {
        RecognitionTask task;
        // Skip queued tasks whose card is already recognized from the front side
        while ((task = recognitionTasksQueue.poll()) != null) {
            // Each polled task leaves the queue whether it is started or skipped.
            if (task.getCard().getRecognitionState() != Card.RecognitionState.FRONT_RECOGNIZED) {
                new Thread(task).start();
                runningRecognitionTask = true;
                return;
            }
        }
        runningRecognitionTask = false;
    }
}
