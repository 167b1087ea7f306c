/*
 * Looks up a remote file's name, size and content type without reading its body. info first
 * rewrites Drive share links into a download link or unwraps Google search redirect links.
 * openNoRedirectConnection then connects with a Range header and follows Location headers hop by
 * hop. The headers of the last connection feed filenameOfConnection, lengthOfFile and typeOf, and
 * its getURL() becomes the reported address. asyncInfo and AsyncUrlsInfoGetHandler run info over a
 * list of URLs inside an Async task and pass the collected map to a consumer.
 */
package com.altedor.tools;

import android.net.Uri;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteFileTools {

    public static final String TAG = "Main.Net";

    public static void log(String t){
        Log.d(TAG, t);
    }

    /**
     * The connection is disconnected only after the name is read, because filenameOfConnection
     * needs its headers; a non-HTTP connection is left open.
     */
    public static String filenameOfUrl(final String url) {

        final URLConnection connection = openNoRedirectConnection(url);

        String name = filenameOfConnection(connection, url);
        if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();

        return name;
    }

    /**
     * Content-Disposition wins, and the URL is parsed only when that header gives no name. The
     * fallback uses orgUrl, not connection.getURL(), so after redirects the name comes from the
     * requested address. Returns null when neither source has a name; any exception becomes a bare
     * RuntimeException.
     */
    public static String filenameOfConnection(final URLConnection connection, String orgUrl) {
        try {
            String cd = getHeaderFieldOf(connection, "Content-Disposition");
            String from_cd = getNameFromContentDisposition(cd);

            String from_u = null;
            if(from_cd==null){
                from_u = getFromUrl(orgUrl);
            }

            if(from_cd!=null){
                return from_cd;
            }else{
                return from_u;
            }
        }catch (Exception e){
            throw new RuntimeException();
        }
    }

    /**
     * Example: attachment; filename="a b.zip" is split at ';'. The trimmed piece filename="a
     * b.zip" matches, and the text after '=' loses its quotes, giving a b.zip. The first matching
     * piece wins; null when no piece yields a name.
     */
    private static String getNameFromContentDisposition(String cd){
        if(cd == null || !cd.contains("filename")){
            return null;
        }
        final String filename = "filename";
        String name = null;
        String [] arr = cd.split(";");
        for(int loop = 0; loop < arr.length; ++loop){
            String t = arr[loop].trim();
            if(t.startsWith(filename)){
                int ei = t.indexOf("=");
                int ui = t.indexOf("*");
                // skip extended "filename*=" parameters
                if(ui < 0 || ui > ei){
                    // A piece that ends right at '=' has no value, so the loop moves on to the
                    // next piece.
                    if(ei+1 < t.length()){
                        String tn = t.substring(ei+1);
                        tn = tn.replace("\"", "");
                        tn = tn.trim();
                        name = tn;
                        break;
                    }
                }
            }
        }

        return name;
    }

    private static String getFromUrl(String url){
        try{
            String name = null;

            String [] arr = url.split("/");
            if(arr.length > 0){
                String u8 = Uri.decode(arr[arr.length - 1]);

                int qi = u8.indexOf("?");
                String qname;
                if(qi > 0){
                    qname = u8.substring(0, qi);
                }else{
                    qname = u8;
                }

                qname = qname.trim();
                if(!qname.isEmpty()){
                    name = qname;
                }

            }

            return name;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Each Location hop opens a new connection and disconnects the one before. Only the last one is
     * returned, so its getURL() is the final address.
     */
    private static URLConnection openNoRedirectConnection(String u){
        try {
            // setFollowRedirects is a static HttpURLConnection setting, so it applies to every
            // HttpURLConnection created afterwards.
            HttpURLConnection.setFollowRedirects(true);
        }catch (Exception e){}

        try {
            URLConnection connection = null;
            String location = null;
            // follow "Location" headers until a connection without one is reached
            do {
                connection = openNewConnection(u);

                location = connection.getHeaderField("Location");
                if (location == null) {
                    location = connection.getHeaderField("location");
                }

                if (location != null) {
                    // The Location value is used as it stands, so it must be absolute; new URL
                    // rejects a relative one and the call throws.
                    u = location;
                    ((HttpURLConnection) connection).disconnect();
                }
            } while (location != null);

            return connection;
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    private static URLConnection openNewConnection(String u){
        try {
            URL url = new URL(u);

            URLConnection connection = url.openConnection();
            connection.setRequestProperty("Range", "bytes=0-");

            // Connecting here makes connection failures throw inside this try, where they become a
            // RuntimeException.
            connection.connect();

            return connection;
        }catch (Exception e){
            throw new RuntimeException();
        }
    }

    private static String getHeaderFieldOf(URLConnection connection, String head){
        String r = connection.getHeaderField(head);
        if(r == null){
            r = connection.getHeaderField(head.toLowerCase());
        }
        return r;
    }

    private static String typeOf(URLConnection connection, String url) {
        try {
            String r = getHeaderFieldOf(connection, "Content-Type");
            if (r == null) {
                r = getHeaderFieldOf(connection, "content-type");
            }
            // Without a Content-Type header, only URLs ending in .html or .php get text/html;
            // others yield null, and "" comes back only from an exception.
            if(r == null && (url.endsWith(".html") || url.endsWith(".php"))){
                r = "text/html";
            }
            return r;
        }catch (Exception e){
            return "";
        }
    }

    /**
     * The address is rewritten first, then one connection chain supplies name, length and type.
     * RemoteFileInfo.url is the final address after the Location hops, while the name fallback and
     * the .html/.php check use the rewritten address. A missing or non-numeric Content-Length
     * leaves size at -1.
     */
    public static RemoteFileInfo info(String u){
        try {
            if(GDriveUtil.isGdriveUrl(u)){
                u = GDriveUtil.buildGDriveUrl(u);
            }else{
                u = refineUrlToUsableOne(u);
            }
        }catch (Exception e){
            // A Drive link that cannot be rewritten is refined like any other; a second failure
            // aborts with a RuntimeException.
            try{
                u = refineUrlToUsableOne(u);
            }catch (Exception d){
                throw new RuntimeException();
            }
        }

        try {
            URLConnection connection = openNoRedirectConnection(u);
            String filename = filenameOfConnection(connection, u);
            String length = lengthOfFile(connection);
            String type = typeOf(connection, u);

            long size = -1;
            try{
                size = Long.valueOf(length);
            }catch (Exception e){}
            RemoteFileInfo info = new RemoteFileInfo(
                    connection.getURL().toString(),
                    filename,
                    size);
            info.type = type;
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
            return info;
        }catch (Exception e){
            throw new RuntimeException();
        }
    }

    /**
     * Runs info for each URL in list order and keys each result by the URL as given, not as
     * rewritten. Null entries and URLs whose lookup throws are left out, and duplicates share one
     * entry. The consumer gets the map once, after the whole list.
     */
    public static Async asyncInfo(List<String> urls, ObjectConsumer<Map<String, RemoteFileInfo>> consumer){
        return new Async(()->{
            Map<String, RemoteFileInfo> map = new ConcurrentHashMap<>();
            for(int loop = 0, t = urls.size(); loop < t; ++loop){
                String u = urls.get(loop);
                if(u != null){
                    try{
                        map.put(u, info(u));
                    }catch (Exception e){
                    }
                }
            }

            consumer.accept(map);
        });
    }

    /**
     * Holds the result of one asyncInfo run, started as soon as buildAsyncUrlsInfoGet builds the
     * handler; getUrlsInfo returns null until the map arrives.
     */
    public static final class AsyncUrlsInfoGetHandler{

        private Map<String, RemoteFileInfo> urlsInfoMap;
        private Async asyncTask;

        private AsyncUrlsInfoGetHandler(List<String> urls, ObjectConsumer<AsyncUrlsInfoGetHandler> consumer){
            asyncTask = RemoteFileTools.asyncInfo(urls, (map)->{
                // Inside the lambda, this is the handler, so the write shares the monitor used by
                // getUrlsInfo and cancelInfoGet. The consumer is called after the lock is
                // released.
                synchronized (this){
                    urlsInfoMap = map;
                }
                consumer.accept(AsyncUrlsInfoGetHandler.this);
            });
            asyncTask.start();
        }

        public Map<String, RemoteFileInfo> getUrlsInfo(){
            synchronized (this){
                return urlsInfoMap;
            }
        }

        public void cancelInfoGet(){
            synchronized (this){
                asyncTask.cancel();
            }
        }
    }

    public static AsyncUrlsInfoGetHandler buildAsyncUrlsInfoGet(List<String> urls, ObjectConsumer<AsyncUrlsInfoGetHandler> consumer){

        return new AsyncUrlsInfoGetHandler(urls, consumer);
    }

    private static String refineUrlToUsableOne(String u){
        if(u == null){
            return u;
        }

        final String googleWebSearchRedirect = "https://www.google.";

        if(!u.startsWith(googleWebSearchRedirect)){
            return u;
        }

        int qi = u.indexOf("?");
        if(qi <= 0){
            return u;
        }

        String t = u.substring(0, qi).trim();
        if(!t.endsWith("/url")){
            return u;
        }

        qi = qi + 1;
        if(qi >= u.length()){
            return u;
        }
        t = u.substring(qi);
        String [] arr = t.split("&");

        for(int loop = 0, count = arr.length; loop < count; ++loop){
            t = arr[loop].trim();
            if(t.startsWith("url=")){
                return Uri.decode(t.replaceFirst("url=", ""));
            }
        }

        return u;
    }

    /**
     * Returns the raw header text, or "-1" when it is absent; info turns it into a number.
     */
    private static String lengthOfFile(final URLConnection connection){
        String length = getHeaderFieldOf(connection, "Content-Length");

        if(length == null){
            length = "-1";
        }
        return length;
    }

    public static class RemoteFileInfo{
        public String url, name;
        public long length;
        public String type;
        public RemoteFileInfo(String url, String name, long length){
            this.url = url;
            this.name = name;
            this.length = length;
        }
    }

    private static class GDriveUtil{

        private static final String GDRIVE_ID_PREFIX = "https://drive.google.com/file/d/";
        private static final String GDRIVE_DOWNLOAD_URI_PREFIX = "https://drive.google.com/uc?export=download&id=";

        public static String buildGDriveUrl(String gurl){
            if(!isGdriveUrl(gurl)){
                throw new IllegalArgumentException();
            }

            try{
                String idAndRest = gurl.replaceFirst(GDRIVE_ID_PREFIX, "");
                String gid = idAndRest.substring(0, idAndRest.lastIndexOf("/view"));
                return GDRIVE_DOWNLOAD_URI_PREFIX + gid;
            }catch (Exception e){
                throw new IllegalArgumentException();
            }

        }

        public static boolean isGdriveUrl(String gurl){
            return gurl.trim().startsWith(GDRIVE_ID_PREFIX);
        }

    }

}
