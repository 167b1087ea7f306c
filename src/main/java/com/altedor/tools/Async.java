package com.altedor.tools;

public class Async {
    private Runnable task;
    private Thread th;

    public Async(Runnable task){
        this.task = task;
    }

    public static final void run(Runnable task) {
        new Async(task).start();
    }

    public void start() {
        synchronized (this) {
            if (th == null) {
                th = new Thread(task);
                th.start();
            }
        }
    }

    public void cancel() {
        synchronized (this) {
            if (th != null) {
                th.interrupt();
            }
            th = null;
        }
    }
}
