package com.altedor.kt.tools;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Streams {

    /**
     * Reads the whole stream as UTF-8 in 1000-byte chunks and rechecks state before and after each
     * read. Returns null on an I/O error. Closing the buffered wrapper also closes inputStream.
     */
    public static String textOf(InputStream inputStream, StreamState state) {

        try {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            try (BufferedInputStream is = new BufferedInputStream(inputStream)) {

                while (!state.isCanceled) {

                    byte[] buffer = new byte[1000];
                    int len = state.isCanceled ? 0 : is.read(buffer, 0, buffer.length);

                    if (len < 0) break;
                    if (state.isCanceled) break;

                    stream.write(buffer, 0, len);

                }

                if (!state.isCanceled) {

                    return stream.toString("UTF-8");

                }

            } finally {

                stream.close();

            }

        } catch (Exception e) {
        }

        // Cancellation throws instead of returning null, so callers can tell it apart from a read
        // failure.
        if (state.isCanceled) throw new RuntimeException();

        return null;

    }

    public static String textOf(InputStream is) {

        return textOf(is, new StreamState());

    }

    public static String textOfRaw(Context c, int resId) {

        return textOf(c.getResources().openRawResource(resId));

    }

}
