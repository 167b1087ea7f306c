/*
 * Static Android helpers for density conversion, app version lookup, recursive cache deletion,
 * video thumbnails, SDK level checks, window flags, DownloadManager queries, the storage
 * permission check and opening a URL through a chooser. The methods share no state. Most of them
 * swallow exceptions and return a fallback instead: "", -1, false or null.
 */
package com.altedor.kt.tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

public class Tools {

    /**
     * The cast truncates toward zero: 10dp at density 2.75 gives 27.5, so 27. Back through pxToDp,
     * 27 / 2.75 is about 9.8, so 9, which means a round trip can lose a unit.
     */
    public static int dpToPx(int dp) { //return pixels
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) { //return dp
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Returns "" when the package lookup throws.
     */
    public static String appVersion(Context c) {

        try {

            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;

        } catch (Exception e) {

            return "";

        }

    }

    /**
     * Internal cache first, then external; each has its own catch, so one failure does not skip
     * the other.
     */
    public static void deleteCache(Context c) {

        deleteInternalCache(c);
        deleteExternalCache(c);

    }

    public static void deleteInternalCache(Context c) {
        try {
            deleteFolder(c.getCacheDir());
        } catch (Exception ignored) {}
    }

    /**
     * Depth first: children are removed before their parent, because File.delete fails on a
     * non-empty directory. The root directory itself is deleted too. A failure on one entry does
     * not stop its siblings. listFiles gives null for a non-directory or a null-free I/O error,
     * and then only the delete is tried.
     */
    private static void deleteFolder(File dir) {
        try{
            File[] files;
            if((files = dir.listFiles()) != null) {
                for(File f: files) {
                    try {
                        if(f.isDirectory()) {
                            deleteFolder(f);
                        }
                        f.delete();
                    }catch (Exception ignored) {}
                }
            }
            dir.delete();
        } catch (Exception ignored){}
    }

    public static void deleteExternalCache(Context c) {
        try {deleteFolder(c.getExternalCacheDir());} catch(Exception ignored){}
    }

    public static Bitmap thumbnailOfVideo(Context c, String path) {

        Bitmap thumb = null;

        try {

            MediaMetadataRetriever media = new MediaMetadataRetriever();

            media.setDataSource(c, Uri.parse(path));
            // The time is in microseconds, so this asks for the first sync frame at or after 1 ms.
            // Any failure returns null.
            thumb = media.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
            media.release();

        } catch (Exception e) {}

        return thumb;

    }

    public static int appVersionCode(Context c) {

        try {

            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;

        } catch (Exception e) {}

        // -1 signals that the package lookup failed.
        return -1;

    }

    public static boolean isApi29OrMore(Context c) {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    }

    public static boolean isApi21OrMore(Context c) {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    }

    public static boolean isApi28OrMore(Context c) {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

    }

    public static boolean isKitKatAndMore() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    }

    public static void transparentNavBarWindow(Window w) {

        try {

            if (isKitKatAndMore()) {

                // Passing the same value as flag and mask sets only FLAG_LAYOUT_NO_LIMITS, which
                // lets the window extend past the screen bounds, under the navigation bar.
                int flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

                w.setFlags(flags, flags);

            }

        } catch (Exception e) {}

    }

    public static void enableEdgeToEdgeScreen(Window w) {

        // Below API 28 nothing is changed; layoutInDisplayCutoutMode exists only from API 28.
        if (!isApi28OrMore(w.getContext())) return;

        int flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        w.addFlags(flags);

        w.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

    }

    /**
     * Reads the local URI of the first row for the id and returns the part after the last '/'. For
     * example, ".../Download/clip.mp4" gives "clip.mp4". An unknown id, a null URI or a query
     * failure gives "".
     */
    public static String findNameOfDownload(long id, DownloadManager downloadManager) {

        try {

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);

            Cursor c = downloadManager.query(query);
            c.moveToFirst(); //Move to the first row in the Cursor.

            @SuppressLint("Range")
            String downloadedLocalUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));//Get local file uri
            String lastPath = downloadedLocalUri.substring(downloadedLocalUri.lastIndexOf("/") + 1).trim();//find last /
            c.close();

            return lastPath;

        } catch (Exception e) {}

        return "";

    }

    /**
     * Only STATUS_SUCCESSFUL counts as finished. Pending, running, paused or failed downloads,
     * unknown ids and query errors all give false.
     */
    public static boolean isDownloadFinished(long id, DownloadManager d) {

        boolean finished = false;

        try {

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);

            Cursor c = d.query(query);
            c.moveToFirst(); //Move to the first row in the Cursor.

            @SuppressLint("Range")
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            c.close();

            finished = status == DownloadManager.STATUS_SUCCESSFUL;

        } catch (Exception e) {}

        return finished;

    }

    public static boolean haveStoragePermission(Context c) {
        // Runtime permission checks exist from API 23; below that the permission is granted at
        // install, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return c.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return true;
    }

    public static boolean openWebsite(Context c, int title, String websiteUrl) {

        boolean launched = true;

        try {

            Intent i = new Intent(Intent.ACTION_VIEW);

            i.setData(Uri.parse(websiteUrl));
            // Grants the handler read and write access to the URI, and NO_HISTORY keeps the opened
            // activity out of the back stack. A parse or launch exception returns false.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            launched = launchIntentActivity(c, title, i);

        } catch (Exception e) {

            launched = false;

        }

        return launched;

    }

    /**
     * Resolution is tested on the original intent rather than the chooser. The chooser, titled
     * with string resource title, starts only when some activity can handle the intent; otherwise
     * false is returned.
     */
    public static boolean launchIntentActivity(Context c, int title, Intent i) {

        Intent chooser = Intent.createChooser(i, c.getResources().getString(title));
        if (i.resolveActivity(c.getPackageManager()) != null) {
            c.startActivity(chooser);
            return true;
        }
        return false;

    }

}
