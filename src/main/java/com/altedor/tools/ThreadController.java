/*
 * Base for a stoppable background job. start() runs the subclass's run() on a daemon thread, and
 * stop() sets a volatile flag and interrupts that thread. run() ends early only if it checks
 * isStopped() or reacts to the interrupt.
 */
package com.altedor.tools;

import android.util.Log;

public abstract class ThreadController {

    public static String TAG = "Main.MeteorD";

    public static void log(String t){
        Log.d(TAG, t);
    }

    private String url;
    private Thread thread;
    private volatile boolean stopped;

    protected final boolean isStopped() {
        return stopped;
    }

    public ThreadController(){

    }

    /**
     * Each call resets the flag and starts a new thread.
     */
    public void start(){
        synchronized (this){
            stopped = false;
            thread = new Thread(this::run);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void stop(){
        synchronized (this){
            stopped = true;
            if(thread != null){
                thread.interrupt();
            }
            thread = null;
        }

    }

    protected abstract void run();
}
