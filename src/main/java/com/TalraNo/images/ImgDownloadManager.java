/*
 * Queues image downloads and runs them on a small thread pool. The two download methods add a
 * DownloadParam to waitingList, at the tail or at the head, under the shared lock, and record its
 * destination in files so that the same destination is not queued twice. runDownloading submits a
 * worker while the pool has fewer than COUNT_THREADS threads. Each worker polls the deque,
 * downloads through ImgDownloader, then calls onDownloadEnd, which removes the destination from
 * files and notifies the listeners under the same lock.
 */
package com.TalraNo.images;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ImgDownloadManager {

    public static final long TIME_FOR_WAITING_SEC = 60;
    public static final int COUNT_THREADS = 2;

    public interface ImgDownloadManagerListener{
        public void onImageDownloaded(DownloadParam p);
    }

    public interface UrlMapper {
        public File mappingUrlToFile(String url);
    }

    protected ImgDownloader imgDownloader = new ImgDownloader();
    protected ThreadPoolExecutor executor;
    protected final ReentrantLock lock = new ReentrantLock();
    protected Set<File> files = new HashSet<>();
    protected LinkedBlockingDeque<DownloadParam> waitingList = new LinkedBlockingDeque<>();
    protected ArrayList<ImgDownloadManagerListener> listeners = new ArrayList<>();
    protected UrlMapper urlMapper;

    public void setUrlMapper(UrlMapper urlMapper) {
        // Only a second non-null mapper is rejected; passing null always clears the field, after
        // which a new mapper can be set.
        if (urlMapper!=null && this.urlMapper!=null)
            throw new RuntimeException("ImgDownloader allready have url mapper");
        this.urlMapper = urlMapper;
    }

    public void addListener(ImgDownloadManagerListener l){
        lock.lock();
        try {
            listeners.add(l);
        }finally{
            lock.unlock();
        }
    }

    public void removeListener(ImgDownloadManagerListener l){
        lock.lock();
        try {
            listeners.remove(l);
        }finally{
            lock.unlock();
        }
    }

    public void ini() {
        // Core size 1, maximum 2, and a task queue of capacity 2; a task that finds the queue full
        // and both threads busy goes to the DiscardPolicy and is silently dropped.
        executor = new ThreadPoolExecutor(1, COUNT_THREADS,
                TIME_FOR_WAITING_SEC, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(COUNT_THREADS));
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
    }

    public ImgDownloadManager() {
        ini();
    }

    protected void runDownloading(){
        // The pool size counts pool threads, whether or not they are running a worker; otherwise
        // the workers already submitted take the request from waitingList.
        if (executor.getPoolSize()<COUNT_THREADS){
            executor.execute(getDownloadingTask());
        }
    }

    public void downloadImage(String srcUrl, File dst) {
        lock.lock();
        try {
            // Skips a destination that is still queued or in progress, or whose file already
            // exists, so each destination is downloaded by at most one worker at a time.
            if (files.contains(dst))
                return;
            //
            if (dst.exists())
                return;
            //
            waitingList.add(new DownloadParam(srcUrl, dst));
            // The entry stays in files until onDownloadEnd removes it after the download.
            files.add(dst);
            runDownloading();
        }finally {
            lock.unlock();
        }
    }

    public void downloadImagePrior(String srcUrl, File dst) {
        lock.lock();
        try {
            if (files.contains(dst))
                return;
            //
            if (dst.exists())
                return;
            //
            waitingList.addFirst(new DownloadParam(srcUrl, dst));
            files.add(dst);
            runDownloading();
        }finally {
            lock.unlock();
        }
    }

    protected Runnable getDownloadingTask() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Blocks for up to TIME_FOR_WAITING_SEC seconds waiting for a request.
                        DownloadParam info = ImgDownloadManager.this.waitingList.poll(TIME_FOR_WAITING_SEC, TimeUnit.SECONDS);
                        if (info==null) {
                            // no request for 60 seconds: only this worker ends, the executor stays
                            return;
                        }
                        // A DownloadParam with a null dst acts as a stop signal; the loop ends and
                        // the code below shuts down the executor.
                        if (info.dst==null) {
                            // параметр без файла означает остановку потока
                            break;
                        }
                        //
                        if (!info.dst.exists()) {
                            // Returns whether or not the download succeeded, because ImgDownloader
                            // reports failures only through onError.
                            ImgDownloadManager.this.imgDownloader.downloadImage(info.srcUrl, info.dst);
                            // Listeners are therefore notified even when every attempt failed and
                            // dst still does not exist.
                            ImgDownloadManager.this.onDownloadEnd(info);
                        }
                    }
                    //
                } catch (InterruptedException e) {
                }
                // Reached only after the stop signal or an interruption. After shutdown, later
                // execute calls from runDownloading go to the DiscardPolicy and are dropped.
                ImgDownloadManager.this.executor.shutdown();
            }
        };
    }

    /**
     * Runs on the worker thread with the lock held, so listeners are called one at a time. Because
     * the lock is reentrant, a listener may queue a new download from inside its callback.
     */
    protected void onDownloadEnd(DownloadParam p){
        lock.lock();
        try {
            files.remove(p.dst);
            for(ImgDownloadManagerListener l: listeners){
                l.onImageDownloaded(p);
            }
        }finally{
            lock.unlock();
        }
    }

    public static volatile ImgDownloadManager sharedInstance;
    /**
     * Double-checked initialization: the volatile field lets the unlocked first check see a fully
     * constructed instance, and the synchronized second check prevents two threads from each
     * creating one.
     */
    public static ImgDownloadManager getSharedInstance(){
        if (sharedInstance==null){  //check 1
            synchronized(ImgDownloadManager.class){
                if(sharedInstance==null)  { //check 2
                    sharedInstance = new ImgDownloadManager();
                }
            }
        }
        return sharedInstance;
    }
}
