/*
 * Fetches URL content over HTTP as text, either on the caller's thread or through a cancelable
 * Async task. Each request goes through openConnection, which rewrites the URL with
 * UrlHosts.makeAsDesktopUrl, sets a fixed User-Agent and a timeout, connects, and follows Location
 * headers by recursing. readStreamAsText then reads the body in chunks of up to 1000 bytes and
 * checks a shared State flag between reads, so HttpAsyncImp.cancel can stop a transfer already in
 * progress. The callback-based get throws on failure, while the TextResponse-returning overloads
 * record failure in the response's failed flag.
 */
package com.altedor.tools.net;

import com.altedor.tools.Async;
import com.altedor.tools.UrlHosts;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Http {

    /**
     * Runs on the caller's thread with a fresh State that nothing can cancel, so the body is read
     * to end of stream or the call throws.
     */
    public static void get(final String url, final BodyConsumer onResponse) {
        get(url, onResponse, new State());
    }

    private static void get(final String url, final BodyConsumer onResponse, final State state) {
        try {
            // The whole body is buffered before the callback runs; if readStreamAsText returns
            // null after a cancel, the consumer is still called, with null.
            final String response = readStreamAsText(openInputStream(url), state);

            onResponse.consume(response);
        } catch (final Exception e) {
            // Every failure, including one thrown by the consumer, is rethrown as a bare
            // RuntimeException.
            throw new RuntimeException();
        }
    }

    /**
     * Failures while opening the connection set failed and return an otherwise empty response;
     * once a connection exists, the private overload fills the response.
     */
    public static TextResponse get(final Request request) {
        final TextResponse response = new TextResponse();

        try {
            // The same request timeout is set for both connect and read, before connecting.
            final HttpURLConnection connection = (HttpURLConnection) openConnection(request.url, request.timeout);

            return get(connection, response);
        } catch (final Exception e) {
            response.failed = true;
            return response;
        }
    }

    /**
     * Takes a connection the caller has already opened and configured; no URL rewrite, User-Agent
     * or timeout is applied here.
     */
    public static TextResponse get(final HttpURLConnection connection) {
        TextResponse response = new TextResponse();
        try {
            return get(connection, response);
        } catch (Exception e) {
            response.failed = true;
            return response;
        }
    }

    /**
     * Fills status, method and text into the given response and never throws; any read error only
     * sets failed.
     */
    private static TextResponse get(final HttpURLConnection connection, final TextResponse response) {
        try {
            try {
                // A failed status lookup leaves status empty instead of aborting, so reading the
                // body is still attempted.
                response.status = String.valueOf(connection.getResponseCode());
            } catch (final Exception e) {
                response.status = "";
            }

            response.method = connection.getRequestMethod();
            // Each call gets its own State that is never canceled.
            // HttpURLConnection.getInputStream throws for error status codes, so such a response
            // ends with failed set and status already filled.
            response.text = readStreamAsText(connection.getInputStream(), new State());
        } catch (final Exception e) {
            response.failed = true;
        }
        return response;
    }

    // Returns null when reading fails after cancellation; throws when canceled without a failure.
    private static String readStreamAsText(final InputStream in, final State state) {
        // try-with-resources closes both streams, and closing the BufferedInputStream also closes
        // the caller's stream.
        try (final ByteArrayOutputStream out = new ByteArrayOutputStream();
             InputStream buffered = new BufferedInputStream(in)) {
            // The volatile flag is checked before, instead of, and after each read, so a cancel
            // from another thread ends the loop at the next chunk.
            while (!state.isCanceled) {
                // A single read returns at most 1000 bytes, so a 2500-byte body needs at least
                // three reads plus one that returns -1.
                final byte[] buffer = new byte[1000];
                int readTotal;
                if (state.isCanceled) {
                    readTotal = 0;
                } else {
                    readTotal = buffered.read(buffer, 0, buffer.length);
                }

                // -1 marks end of stream; a read that returns 0 just goes round the loop again.
                if (readTotal < 0) {
                    break;
                }

                // A cancel that arrives during a blocking read discards the chunk that read
                // returned.
                if (state.isCanceled) {
                    break;
                }

                out.write(buffer, 0, readTotal);
            }

            // Decoding as UTF-8 only after all bytes are collected keeps a multi-byte character
            // split across two chunks intact.
            if (!state.isCanceled) {
                return out.toString("UTF-8");
            }
        } catch (final Exception e) {
            if (state.isCanceled) {
                return null;
            }
        }
        // Also reached when reading fails without a cancel, so such errors propagate instead of
        // returning null.
        throw new RuntimeException();
    }

    /**
     * Opens the redirect-followed connection with no timeout and returns its body stream, which
     * the caller is then responsible for closing.
     */
    public static InputStream openInputStream(final String inURL) {
        try {
            return openConnection(inURL).getInputStream();
        } catch (final Exception e) {
            throw new RuntimeException();
        }
    }

    public static URLConnection openConnection(final String inURL) {
        // For URLConnection a timeout of 0 means no limit, so connecting and reading can block
        // indefinitely.
        return openConnection(inURL, 0);
    }

    /**
     * The URL is rewritten by UrlHosts.makeAsDesktopUrl and connected, with the given connect and
     * read timeout, before headers are read. A Location header recurses with the same rewrite.
     */
    public static URLConnection openConnection(final String inURL, final int timeout) {
        try {
            final URL url = new URL(UrlHosts.makeAsDesktopUrl(inURL));
            final URLConnection c = url.openConnection();
            // The same desktop browser User-Agent is sent on every hop of a redirect chain.
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                    "Chrome/65.0.3325.181 Safari/537.36");
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.connect();
            // HttpURLConnection follows same-protocol redirects itself by default, so a Location
            // header mostly remains on responses it did not follow, such as a switch between http
            // and https; both header spellings are tried.
            String location = c.getHeaderField("Location");
            if (location == null) {
                location = c.getHeaderField("location");
            }
            // follow redirects manually
            return location == null ? c : openConnection(location, timeout);
        } catch (final Exception e) {
            // A failure at any hop of the chain surfaces as one RuntimeException from the
            // outermost call.
            throw new RuntimeException();
        }
    }

    /**
     * Cancellation flag shared between the reading thread and whichever thread calls cancel; the
     * private constructor keeps every instance inside Http.
     */
    private static final class State {

        public volatile boolean isCanceled = false;

        private State() {
        }
    }

    /**
     * The State is shared by the task and the returned handle, so cancel reaches the read loop.
     * Exceptions are swallowed, so a failed or canceled fetch never calls onResponse, except for a
     * cancel during a failing read, which calls it with null.
     */
    public static Async getAsync(final String httpsUrl, final BodyConsumer onResponse) {
        final State state = new State();

        return new HttpAsyncImp(state, () -> {
            try {
                get(httpsUrl, onResponse, state);
            } catch (final Exception e) {
            }
        });
    }

    /**
     * Async subclass whose cancel raises the shared flag before delegating to Async.cancel.
     */
    private static final class HttpAsyncImp extends Async {

        private State state;

        private HttpAsyncImp(final State state, final Runnable task) {
            super(task);

            this.state = state;
        }

        @Override
        public void cancel() {
            // Synchronized, so concurrent cancels set the flag and call the base cancel one at a
            // time.
            synchronized (this) {
                state.isCanceled = true;
                super.cancel();
            }
        }
    }
}
