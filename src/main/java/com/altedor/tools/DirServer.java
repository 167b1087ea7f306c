/*
 * Serves HTTP responses on a local port: the constructor binds the first free port from 5000, then
 * loop accepts connections until shutdown and handles each one on its own thread. For each
 * connection, Request parses the header lines into RequestData and the caller's
 * ResponseDataBuilder turns that into ResponseData. RangeResponser then writes a status line, the
 * headers and a File, String or InputStream body, cut to one byte range when a Range header and a
 * content-length header allow it. The socket is closed after every response, so each connection
 * carries one request.
 */
package com.altedor.tools;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class DirServer {

    private ServerSocket server;
    private int port = -1;
    /**
     * Set by shutdown and cleared by loop; loop checks it after each accept returns or fails.
     */
    private boolean stopped;
    private DirServerStateListener listener;
    private ResponseDataBuilder builder;

    public DirServer(DirServerStateListener listener, ResponseDataBuilder builder) {
        // bind to the first free port starting at 5000
        for (int i = 5000; i < 65535; i++) {
            // Ports that are busy or not permitted throw and are skipped; if every port through
            // 65534 fails, port stays -1 and the constructor throws.
            try {
                server = new ServerSocket(i);
                port = i;
                break;
            } catch (Exception e) {}
        }

        if (port < 0) {
            throw new IllegalStateException();
        }

        this.listener = listener;
        this.builder = builder;
        // Called last, once port and builder are set, so the listener can already read getPort.
        listener.onInit(this);
    }

    private static final String TAG = "Main.Net";

    private static void log(String s) {
        Log.d(TAG, s);
    }

    public int getPort() {
        return port;
    }

    public boolean shutdown() {
        try {
            // Closing the socket makes a blocked accept throw, which lets loop see stopped and
            // return; the result is always false.
            stopped = true;
            server.close();
        } catch (Exception ex) {

        }
        return false;
    }

    public void loop() {
        // Blocks the calling thread until shutdown; accept failures are ignored and the loop tries
        // again.
        stopped = false;
        while (!stopped) {
            try {
                final Socket request = server.accept();
                Async.run(() -> {
                    try {
                        response(request);
                    } catch (Exception e) {

                    }
                });
            } catch (Exception e) {

            }
        }
    }

    private void response(Socket request) {
        try {
            RangeResponser resp = new RangeResponser(new Request(request));
            resp.send(builder);
        } catch (Exception ex) {
            try {
                request.close();
            } catch (Exception e) {}
        }
    }

    private final class Request {
        private Socket request;
        /**
         * Stays null when no header line was read; send then answers without calling the builder.
         */
        private RequestData data = null;

        public Request(Socket request) {
            this.request = request;
            // Parsing happens in the constructor, so a read failure throws IllegalStateException
            // out of it.
            initRequestData(readHeaderLines());
        }

        /**
         * Reads trimmed lines up to the first empty line or the end of the stream; a request body
         * is never read.
         */
        private List<String> readHeaderLines() {
            List<String> lines = new ArrayList<>();
            String str;
            BufferedReader in = null;
            // The reader is not closed on success, because closing a socket's input stream closes
            // the socket, which must stay open for the response.
            try {
                in = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
                while ((str = in.readLine()) != null) {
                    str = str.trim();
                    if (str.isEmpty()) {
                        break;
                    }
                    lines.add(str);
                }
            } catch (Exception e) {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ex) {
                    throw new IllegalStateException();
                }
                throw new IllegalStateException();
            }
            return lines;
        }

        private void initRequestData(List<String> header) {
            // The first line is the request line; all lines, including it, go through the header
            // parser, which skips it when it lacks ": ".
            if (header.size() > 0) {
                data = new RequestData();
                fillMethodToRequestData(data, header.get(0));
                data.headers = buildHeadersMap(header);
            }
        }

        private void fillMethodToRequestData(RequestData data, String s) {
            // Example: "GET /a b.txt HTTP/1.1" gives method "get", path "/a b.txt" (split at the
            // last space, so inner spaces stay) and protocol "http/1.1". The path keeps its case
            // and is not decoded. With "GET /" both path and protocol become empty.
            int index = s.indexOf(" ");
            if (index > 0) {
                String method = s.substring(0, index);
                String rest = s.replaceFirst(method + " ", "");
                index = rest.lastIndexOf(" ");
                String protocol = "";
                String path;
                if (index > 0) {
                    path = rest.substring(0, index);
                    protocol = rest.replaceFirst(Pattern.quote(path + " "), "");
                } else {
                    path = "";
                }
                data.protocol = protocol.toLowerCase();
                data.method = method.toLowerCase();
                data.path = path;
            }
        }

        private Map<String, String> buildHeadersMap(List<String> header) {
            Map<String, String> headers = new ConcurrentHashMap<>();
            for (String line : header) {
                // Only the exact separator ": " counts, so "Host:x" is skipped. Names are
                // lowercased and values kept as sent. An empty value becomes "", and a repeated
                // name keeps its last value.
                int index = line.indexOf(": ");
                if (index >= 0) {
                    headers.put(
                            line.substring(0, index).toLowerCase(),
                            ((index + 2) < line.length() ? line.substring(index + 2) : "")
                    );
                }
            }
            return headers;
        }
    }

    private class RangeResponser extends Responser {
        /**
         * -1 means there is no usable bound; parsed values are made non-negative with Math.abs.
         */
        private long rangeStart = -1;
        private long rangeEnd = -1;

        RangeResponser(Request request) {
            super(request);
            try {
                // A missing Range header or missing request data throws here and is ignored, so
                // both bounds stay at -1 and the whole body is sent with 200.
                initResponseLength(request.data.headers.get("range"));
            } catch (Exception e) {}
        }

        /**
         * Examples: "bytes=100-199" gives 100 and 199. "bytes=100-" splits into one part, so
         * parts[1] throws and the catch sets the end to 0, meaning "to the end". "bytes=-500"
         * fails on the empty start and keeps both at -1.
         */
        private void initResponseLength(String rangeStr) {
            rangeStr = rangeStr.replace("bytes=", "");
            String[] parts = rangeStr.split("-");
            if (parts.length > 0) {
                try {
                    rangeStart = Math.abs(Long.valueOf(parts[0]));
                    rangeEnd = Math.abs(Long.valueOf(parts[1].trim().length() == 0 ? "0" : parts[1]));
                } catch (Exception e) {
                    if (rangeStart >= 0) {
                        rangeEnd = 0;
                    }
                }
            }
        }

        /**
         * Takes the builder's lowercase content-length header as the full length. It can change
         * status, so it must run before the status line is produced. Example with length 1000 and
         * "bytes=100-": the end becomes 999, content-length 900, content-range "bytes
         * 100-999/1000", 100 bytes are skipped, 900 are sent, and status is 206.
         */
        @Override
        public void onBuildResponseHeader(Map<String, String> resHeaders) {
            String contentLengthStr = resHeaders.get("content-length");
            if (contentLengthStr != null) {
                try {
                    long realContentLength = Long.valueOf(contentLengthStr);
                    if (rangeStart >= realContentLength || rangeStart < 0) {
                        return;
                    } else if (rangeEnd > realContentLength) {
                        status = 416;
                        return;
                    }

                    // An end of 0 or below is treated as open-ended and becomes the last byte
                    // index.
                    if (rangeEnd == 0 || rangeEnd < 0) {
                        rangeEnd = realContentLength - 1;
                    }

                    if (rangeEnd >= rangeStart) {
                        resHeaders.put("content-length", String.valueOf(rangeEnd - rangeStart + 1));
                        resHeaders.put("content-range", "bytes " + rangeStart + "-" + rangeEnd + "/" + realContentLength);
                        this.skipedBytesCount = rangeStart;
                        this.sentBytesCount = rangeEnd - rangeStart + 1;
                        status = 206;
                    } else if (rangeEnd < rangeStart) {
                        status = 416;
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    private class Responser {
        protected Request req;
        protected int status = 200;
        protected long skipedBytesCount = 0;
        /**
         * Long.MAX_VALUE means no limit, so a File body is sent to its end unless a range narrows
         * it.
         */
        protected long sentBytesCount = Long.MAX_VALUE;

        Responser(Request req) {
            this.req = req;
        }

        public void send(ResponseDataBuilder builder) {
            ResponseData res = null;
            // With no parsed request the builder is skipped and res stays null, which gives a bare
            // status line and a blank line with status 200.
            if (req.data != null) {
                res = builder.buildResponse(req.data);
            }
            closeItWith(res);
        }

        private void closeItWith(ResponseData resp) {
            try {
                BufferedOutputStream out = new BufferedOutputStream(req.request.getOutputStream());
                try {
                    // Headers are built before the status line is read, because
                    // onBuildResponseHeader may set status to 206 or 416.
                    String header = resp != null ? buildResponseHeader(resp.headers) : "";
                    String status = getResponseStatusString();
                    Object data = resp != null ? resp.get() : null;
                    // Writes the status line, the headers and the blank line that ends them, then
                    // a String body only for statuses below 400; empty pieces are skipped.
                    for (String str : new String[]{
                            status, header, "\r\n", (data != null && (data instanceof String) && this.status < 400 ? (String) data : "")
                    }) {
                        if (!str.isEmpty()) {
                            byte[] bytes = str.getBytes("UTF-8");
                            out.write(bytes, 0, bytes.length);
                        }
                    }

                    // Error statuses stop here, so File and InputStream bodies are not sent; the
                    // finally block still closes the stream.
                    if (this.status >= 400) {
                        return;
                    }

                    if (data != null) {
                        if (data instanceof File) {
                            writeTo(out, (File) data);
                        } else if (data instanceof InputStream) {
                            writeTo(out, (InputStream) data);
                        }
                    }
                } finally {
                    // Closing the socket's output stream also closes the socket, which ends the
                    // connection after one response.
                    out.close();
                }
            } catch (Exception e) {}
        }

        private void writeTo(BufferedOutputStream out, File data) {
            try {
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(data));
                try {
                    // Skips to the range start, then sends at most sentBytesCount bytes, capped by
                    // the file length, in chunks of up to 1000.
                    in.skip(skipedBytesCount);
                    long filePartLen = Math.min(data.length(), sentBytesCount);
                    long readedCount = 0;
                    while (readedCount < filePartLen) {
                        byte[] buf = new byte[1000];
                        // Each read asks for no more than what remains of the part, so the last
                        // chunk stops exactly at the range end.
                        int fileReaded = in.read(buf, 0, (int) Math.min(buf.length, filePartLen - readedCount));
                        if (fileReaded < 0) {
                            break;
                        }
                        readedCount += fileReaded;
                        out.write(Arrays.copyOf(buf, fileReaded), 0, fileReaded);
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {

            }
        }

        private void writeTo(BufferedOutputStream out, InputStream data) {
            try {
                BufferedInputStream in = new BufferedInputStream(data);
                try {
                    // A stream body skips the range start and is then copied to its end;
                    // sentBytesCount is not consulted here.
                    in.skip(skipedBytesCount);
                    while (true) {
                        byte[] buf = new byte[1000];
                        int fileReaded = in.read(buf, 0, buf.length);
                        if (fileReaded < 0) {
                            break;
                        }
                        out.write(Arrays.copyOf(buf, fileReaded), 0, fileReaded);
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {

            }
        }

        private String getResponseStatusString() {
            return "HTTP/1.1 " + status + " OK\r\n";
        }

        private String buildResponseHeader(Map<String, String> headers) {
            // Lets the subclass rewrite the builder's map in place, so that map must be mutable
            // and its content-length key must be lowercase.
            onBuildResponseHeader(headers);

            String header = "";
            for (Map.Entry<String, String> e : headers.entrySet()) {
                header += e.getKey() + ": " + e.getValue() + "\r\n";
            }
            return header;
        }

        public void onBuildResponseHeader(Map<String, String> headers) {

        }
    }

    private interface AnyConsumer<T> {
        void accept(T t);
    }

    public static class ResponseData {
        private Map<String, String> headers;
        private File bodyFile;
        private String bodyString;

        public ResponseData(Map<String, String> headers, File bodyFile) {
            this.headers = headers;
            this.bodyFile = bodyFile;
        }

        public ResponseData(Map<String, String> headers, String bodyString) {
            this.headers = headers;
            this.bodyString = bodyString;
        }

        private InputStream input;

        public ResponseData(Map<String, String> headers, InputStream input) {
            this.headers = headers;
            this.input = input;
        }

        /**
         * Prefers the file, then the string, then the stream; returns null when the constructor
         * was given a null body.
         */
        public Object get() {
            return bodyFile != null ? bodyFile : (bodyString != null ? bodyString : (input != null ? input : null));
        }
    }

    public interface ResponseDataBuilder {
        /**
         * Called once per request with the parsed data; returning null yields an empty 200
         * response.
         */
        ResponseData buildResponse(RequestData reqData);
    }

    public static final class RequestData {
        public String method;
        public String path;
        public String protocol;
        public Map<String, String> headers;
        public String body;
    }

    public interface DirServerStateListener {
        void onInit(DirServer server);
    }
}
