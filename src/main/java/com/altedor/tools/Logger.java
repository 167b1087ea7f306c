/*
 * Static logging helpers. d writes to the platform log under one tag, while store and publicStore
 * append to log.txt in the app's files folder or in the external storage root. setContext with a
 * non-null context turns file logging on; until then both store methods return without writing.
 */
package com.altedor.tools;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.Callable;

public final class Logger {
    public static final String TAG = "Logger.d";
    private static Context context;

    public static void d(String text) {
        Log.d(TAG, text);
    }

    public static void d(String text, Exception e) {
        Log.d(TAG, text, e);
    }

    public static void setContext(Context context) {
        Logger.context = context;
    }

    public static void store(final String text) {
        if(context == null) return;
        try (BufferedWriter out = new BufferedWriter(
                new FileWriter(new File(context.getFilesDir(), "log.txt"), true))) {
            // The FileWriter opens in append mode and each entry starts with a line break, so the
            // file begins with an empty line.
            out.newLine(); out.write(text);
        } catch (Exception e) {
            throw new RuntimeException();
        }

    }

    /**
     * Returns the callable's result; any exception is logged with the callable's class name and
     * rethrown as a plain IllegalStateException.
     */
    public static final Object tryFunc(Callable call) {
        try {
            return call.call();
        } catch (Exception e) {
            d("Failed on " + call.getClass().getName(), e);
            throw new IllegalStateException();
        }

    }

    public static final void d(List list) {
        for (Object e:list)
            d(e.toString());
    }

    public static void publicStore(final String text) {
        if(context == null) return;
        try (BufferedWriter out = new BufferedWriter(
                new FileWriter(new File(Environment.getExternalStorageDirectory(), "log.txt"), true))) {
            out.newLine(); out.write(text);
        } catch (Exception e) {
            throw new RuntimeException();
        }

    }

    public static boolean isLoggingState() {
        return context != null;
    }
}
