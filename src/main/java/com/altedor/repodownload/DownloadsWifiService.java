/*
 * Shares the files of one directory over the local Wi-Fi network through a DirServer. Construction
 * fails unless Wi-Fi is connected. serve then runs the server loop, which asks
 * DirServerListenerImp to build responses, and shutdownService stops it. A request for "/" gets an
 * HTML page listing the non-directory files with encoded download links. "/font.otf" gets a
 * bundled font. Any other path is treated as a file name inside the directory. The page comes from
 * a raw template in which two placeholders are replaced.
 */
package com.altedor.repodownload;

import android.content.Context;
import android.util.Log;

import com.altedor.tools.BytesTools;
import com.altedor.tools.DirServer;
import com.altedor.tools.Element;
import com.altedor.tools.UTF8Decoder;
import com.altedor.tools.WifiWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadsWifiService
{
    public static String TAG = "Main.Net";

    private WifiWrapper wifi;
    private DirServer server;

    private File dir;
    private Context context;

    public static void log(String s)
    {
        Log.d(TAG, s);
    }

    public DownloadsWifiService(Context c, File target)
    {
        wifi = new WifiWrapper(c);
        // Throws before any server is created, so callers must check the connection first or catch
        // IllegalStateException.
        if (!wifi.isWifiConnected()) throw new IllegalStateException();
        DirServerListenerImp dse = new DirServerListenerImp();

        // The same object serves as both the state listener and the response builder.
        server = new DirServer(dse, dse);
        dir = target;
        context = c;
    }

    public String getWifiIpAddressString()
    {
        return wifi.getWifiIpAddressString();
    }

    public boolean isServiceReachable()
    {
        return wifi.isWifiConnected();
    }

    public int getServicePort()
    {
        return server.getPort();
    }

    public String getServiceHostAddress()
    {
        String hostAddress = getWifiIpAddressString();
        return "0".equals(hostAddress)?"":hostAddress + ":" + getServicePort();
    }

    public void serve()
    {
        server.loop();
    }

    public void shutdownService()
    {
        server.shutdown();
    }

    private class DirServerListenerImp implements DirServer.DirServerStateListener, DirServer.ResponseDataBuilder
    {

        @Override
        public void onInit(DirServer server)
        {
        }

        @Override
        public DirServer.ResponseData buildResponse(DirServer.RequestData requestData)
        {
            return route(requestData);
        }

        private DirServer.ResponseData route(DirServer.RequestData requset)
        {
            String path = requset.path;
            switch (path)
            {
                case "/": return index(requset);
                case "/font.otf": return fontGet(requset);
                default: return resource(requset);
            }
        }

        private DirServer.ResponseData index(DirServer.RequestData requset)
        {
            IndexHtml indexHtml = getIndexHtml();
            // content-length is the UTF-8 byte count of the page, not its character count, so a
            // name containing "é" adds two bytes for that letter.
            Map<String, String> headers = new ConcurrentHashMap<>();
            headers.put("content-type", "text/html");
            headers.put("content-length", ""+indexHtml.bytesLength());
            return new DirServer.ResponseData(headers, indexHtml.toString());
        }

        private IndexHtml getIndexHtml()
        {
            // Only non-directory entries are listed, and an entry whose File calls throw is left
            // out.
            String[] names = dir.list();
            List<DownloadItem> list = new ArrayList<>();
            for (String e : names)
            {
                try
                {
                    File f = new File(dir, e);
                    if (!f.isDirectory())list.add(new DownloadItem(e, f.length()));
                }
                catch (Exception et) {}
            }
            return IndexHtmlBuilder.build(context, list);
        }

        private DirServer.ResponseData resource(DirServer.RequestData requset)
        {
            Map<String, String> headers = new ConcurrentHashMap<>();
            try
            {
                // Only the first slash is removed, so "/a/b.mp4" becomes "a/b.mp4" and resolves
                // into a subdirectory.
                String filename = requset.path.replaceFirst("/", "");
                // Reverses the encoding used in the index links. If decoding throws, the undecoded
                // name is kept.
                try { filename = UTF8Decoder.decode(filename); } catch (Exception e) {}
                // This check and the one below throw into the outer catch, which answers with
                // empty headers and an empty body.
                if (!new File(dir, filename).exists()) throw new IllegalStateException();
                File file = new File(dir, filename);
                // only serve files inside the shared directory
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) throw new IllegalStateException();
                try
                {
                    // The attachment disposition tells browsers to download the file rather than
                    // display it, under its decoded name.
                    headers.put("content-disposition", "attachment; filename=\""+filename+"\"");
                    headers.put("content-length", String.valueOf(file.length()));
                }
                catch (Exception d) { }
                return new DirServer.ResponseData(headers, file);
            }
            catch (Exception e)
            {
                return new DirServer.ResponseData(headers, "");
            }
        }

        private DirServer.ResponseData fontGet(DirServer.RequestData requset)
        {
            Map<String, String> headers = new ConcurrentHashMap<>();
            try {
                // The raw font stream is sent with no headers. If opening it fails, an empty body
                // is sent instead.
                return new DirServer.ResponseData(headers, context.getResources().openRawResource(R.raw.source_sans_pro_semibold));
            } catch (Exception d) { }
            return new DirServer.ResponseData(headers, "");
        }
    }

    private static class DownloadItem
    {
        public String name;
        public String urlpath;
        public long size;

        DownloadItem() { }

        DownloadItem(String n, long s)
        {
            name = n;
            // URLEncoder uses form encoding, so a space becomes "+". For example, "my file.mp4"
            // gives the path "/my+file.mp4".
            try { urlpath = "/" + URLEncoder.encode(n, "UTF-8"); } catch (Exception e) { throw new IllegalStateException(); }
            size = s;
        }

        public String path()
        {
            return urlpath;
        }

        public String formatName()
        {
            return formatNameImp(name);
        }

        /**
         * Drops the extension, splits on underscores and joins the trimmed, non-empty parts with a
         * space after each. For example, "my_holiday__clip.mp4" gives "my holiday clip " with a
         * trailing space. ".hidden" keeps its whole name, because a dot at index 0 is not treated
         * as an extension.
         */
        private String formatNameImp(final String name)
        {
            try
            {
                String baseName = name;
                int index = name.lastIndexOf(".");
                if (index > 0) baseName = name.substring(0, index);

                String[] array = baseName.split("_");

                String joined = "";
                for (String x : array)
                {
                    x = x.trim();
                    if (x.length() > 0)
                    {
                        joined += x + " ";
                    }
                }
                return joined;
            }
            catch (Exception e) { return name; }
        }

        public String formatSize()
        {
            try
            {
                return BytesTools.format(size).toLowerCase();
            }
            catch (Exception e) { return "Unkown";}
        }

        public String extension()
        {
            String ext = "Unkown";
            try
            {
                int index = name.lastIndexOf(".");
                // Only the text after the last dot counts, so "a.tar.gz" gives "gz". A name
                // without a dot, or whose only dot is first, stays "Unkown".
                if (index > 0) ext = name.substring(index + 1).toLowerCase();
            }
            catch (Exception e) {}
            return ext;
        }
    }

    private static class IndexHtmlBuilder
    {
        /**
         * Builds an anchor with class item that points at the encoded path. It holds the formatted
         * name (class nm) and the type and size lines (class dt).
         */
        private static Element fileView(DownloadItem item)
        {
            List<Element> list = new ArrayList<>();

            Element name = new Element("div", item.formatName());
            name.addCssClass("nm");
            list.add(name);

            Element type = new Element("div", "type: " + item.extension());
            type.addCssClass("dt");
            list.add(type);

            Element size = new Element("div", "size: " + item.formatSize());
            size.addCssClass("dt");
            list.add(size);

            Element aView = new Element("a", list);
            aView.addAttribute("href", item.path());
            aView.addCssClass("item");
            return aView;
        }

        public static IndexHtml build(Context con, List<DownloadItem> list)
        {
            List<Element> collection = new ArrayList<>();
            for (DownloadItem e : list)
            {
                try {
                    // An item whose view throws is skipped, while {downloads_count} still uses the
                    // full list size.
                    collection.add(fileView(e));
                }
                catch (Exception d) {}
            }

            Element column = new Element("div", collection);

            return new IndexHtml(fillIndexHtml(con, column.toString(), list.size()));
        }

        private static String fillIndexHtml(Context context, String contentToAdd, int count)
        {
            String indexHtml = rawIndexHtml(context);
            return indexHtml
                    .replace("{content_place_holder}", contentToAdd)
                    .replace("{downloads_count}", String.valueOf(count));
        }

        private static String rawIndexHtml(Context context)
        {
            return stringOfRaw(context, R.raw.index, true);
        }

        /**
         * Lines are joined with nothing between them, and for the index they are also trimmed, so
         * the template must not depend on line breaks or leading spaces. Any read failure becomes
         * an IllegalStateException.
         */
        private static String stringOfRaw(Context c, final int resId, boolean trim)
        {
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getResources().openRawResource(resId)));
                try
                {
                    String text = "";
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        text += trim?line.trim(): line;
                    }
                    return text;
                }
                finally
                {
                    reader.close();
                }
            }
            catch (Exception e)
            {
                throw new IllegalStateException();
            }
        }
    }

    private static class IndexHtml
    {
        private String html;
        private int length;

        private IndexHtml(String html)
        {
            try
            {
                this.html = html;
                // The byte length is computed once here so that index can send an exact
                // content-length.
                length = html.getBytes("UTF-8").length;
            }
            catch (Exception e)
            {
                throw new RuntimeException();
            }
        }

        @Override
        public String toString()
        {
            return html;
        }

        public int bytesLength()
        {
            return length;
        }
    }
}
