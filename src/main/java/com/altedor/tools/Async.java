/*
 * Runs a Runnable on its own thread: start launches at most one thread until cancel interrupts and
 * forgets it, after which start runs the task again on a new thread.
 */
package com.altedor.tools;

public class Async {
    private Runnable task;
    private Thread thread;

    public Async(Runnable task){
        this.task = task;
    }

    public static final void run(Runnable task) {
        new Async(task).start();
    }

    public void start() {
        synchronized (this) {
            if (thread == null) {
                thread = new Thread(task);
                thread.start();
            }
        }
    }

    public void cancel() {
        synchronized (this) {
            if (thread != null) {
                thread.interrupt();
            }
            thread = null;
        }
    }
}
