/*
 * Queues file downloads through the platform DownloadManager and keeps a record of them. download
 * cleans the file name, picks a destination under the public or the app-specific Downloads folder,
 * enqueues the request and saves the returned id with the cleaned name in a PrivateStorageSheet.
 * downloads and redownload later look those ids up in the manager again. Every instance and the
 * static helpers open the sheet under one fixed name, so records from all instances are kept
 * together.
 */
package com.altedor.tools;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.altedor.kt.tools.PrivateStorageSheet;
import com.altedor.kt.tools.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DownloadFile {
    public static String TAG = "Main.MeteorD";

    public static void log(String text) {Log.d(TAG, text);}

    private Context context;
    /**
     * true writes into the shared public Downloads folder, false into the app-specific external
     * one; only the three-argument constructor sets it.
     */
    private boolean publicDownload = true;
    private String relativeDownloadPath, description;
    private PrivateStorageSheet sheet;
    /**
     * Static, so it is fetched once from the first downloading instance's context and then reused
     * by all instances.
     */
    private static DownloadManager manager;

    public DownloadFile(Context context, String relativeDownloadPath) {
        this.context = context;
        this.relativeDownloadPath = relativeDownloadPath;
        sheet = getSheet(context);
    }

    public DownloadFile(Context context, String relativeDownloadPath, boolean publicDownload) {
        this.context = context;
        this.relativeDownloadPath = relativeDownloadPath;
        sheet = getSheet(context);
        this.publicDownload = publicDownload;
    }

    private static PrivateStorageSheet getSheet(Context context) {
        return new PrivateStorageSheet(context, "me.altedor.tools.down_file");
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // remember the download id and the refined file name it was stored under
    private void updateSheet(long downloadId, String refinedName) {
        // The id set is read, extended and written back, then the id is mapped to the cleaned
        // name, so downloads can list the ids and find each name.
        Set<String> set = sheet.getSetOrEmpty("downloads");
        set.add("" + downloadId);
        sheet.put("downloads",set);
        sheet.put("" + downloadId, refinedName);

    }

    /**
     * Lists (id, cleaned name) for recorded ids whose status is anything other than
     * STATUS_SUCCESSFUL, so pending, running, paused and failed ones all appear. An id that throws
     * while being read, such as one with no row left in the manager, is silently left out.
     */
    public static List<KeyVal<String, String>> downloads(Context context) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        PrivateStorageSheet sheet = getSheet(context);
        Set<String> set = sheet.getSetOrEmpty("downloads");
        List<KeyVal<String, String>> list = new ArrayList<>();
        for(String id:set) {
            try {
                long downloadId = Long.valueOf(id);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cur = downloadManager.query(query);
                cur.moveToFirst();
                if(cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL)
                    list.add(new KeyVal<>(id, sheet.get(id)));

            } catch (Exception e) {
            }
        }
        return list;
    }

    public static boolean isDownloadFinished(long downloadId, DownloadManager downloadManager) {
        return Tools.isDownloadFinished(downloadId, downloadManager);
    }

    /**
     * Reads the first row for this id without checking that it exists, and is true only for
     * STATUS_FAILED.
     */
    public static boolean isDownloadFailedOrPaused(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cur = downloadManager.query(query);
        cur.moveToFirst();
        int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
        return (status == DownloadManager.STATUS_FAILED);
    }

    /**
     * Acts only on STATUS_FAILED. It takes the file name, its folder under public Downloads and
     * the source URL from the old row, removes that row, and queues the URL again through a new
     * public DownloadFile.
     */
    public static void redownload(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cur = downloadManager.query(query);
        cur.moveToFirst();
        int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
        if (status == DownloadManager.STATUS_FAILED) {
            String uri = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            File file = new File(Uri.parse(uri).getPath());
            String fileName = file.getName();
            // Example: with Downloads at /storage/emulated/0/Download and the file at
            // /storage/emulated/0/Download/music/a.mp3, path becomes music; a file outside public
            // Downloads gives an empty path and is queued into the Downloads root.
            String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            // the folder of the file relative to the public Downloads folder, "" for the folder itself
            String path = file.getParent().startsWith(downloads + "/") ? file.getParent().substring(downloads.length() + 1) : "";
            String url = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_URI));
            downloadManager.remove(downloadId);
            new DownloadFile(context, path).download(fileName, url);
        }

    }

    /**
     * Returns the enqueue id, or -1 if any step throws, in which case nothing is recorded.
     */
    public long download(String fileName, String url) {
        DownloadManager.Request request;
        try {
            if (manager == null) {
                manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            }

            request = new DownloadManager.Request(Uri.parse(url));
            String refineName = refineNameFromUnAcceptables(fileName);      // file name
            // Example: folder music and name 'my song.mp3' store the file as music/my_song.mp3,
            // while the notification title keeps 'my song.mp3'.
            String relativePath = new File(new File(relativeDownloadPath), refineName).getPath();     // relative path inside the downloads dir
            if (publicDownload)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, relativePath);
            else
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, relativePath);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setTitle(fileName);
            request.setDescription(description != null ? description:"");
            long downloadID = manager.enqueue(request);

            updateSheet(downloadID, refineName);
            return downloadID;
        } catch (Exception e) {
            return -1;
        }
    }

    public static String refineNameFromUnAcceptables(String fileName) {
        try {
            return partialNameRefine(fileName);
        } catch (Exception e) {
            // fall back to only replacing the invalid characters
            return replaceInvalidChars(fileName);
        }
    }

    /**
     * Each listed substring, including space, '-' and the two-character '..', becomes '_' in list
     * order, so 'a b-c.txt' turns into 'a_b_c.txt'. Single dots stay, so extensions survive.
     */
    public static String replaceInvalidChars(String fileName) {
        String[] invalids = new String[]{"\\", "/", "|", "&", "?", "*", ",", "-", " ", ":", ";", "#", "..", "[", "]", "<", ">", "+", "\"", "'", "\n", "\t", "\r"};
        for (String invalid : invalids) {
            fileName = fileName.replace(invalid, "_");
        }
        return fileName;
    }

    /**
     * Names of at most 64 characters return right after replacement. Longer ones keep an extension
     * only if pickExtensionOfUri gives a non-null one of at most 8 characters. For example, a
     * 70-character name for which it gives mp3 keeps its first 61 characters, loses their dots and
     * gets .mp3 back; otherwise the name is cut to 64 characters with its dots removed.
     */
    private static String partialNameRefine(String fileName) {
        int maxName = 64;
        fileName = replaceInvalidChars(fileName);
        if (fileName.length() > maxName) {
            String extension = Strings.pickExtensionOfUri(fileName);
            int extensionLen = extension != null ? extension.length() : Integer.MAX_VALUE;
            boolean returnExtension = extensionLen <= 8;
            int newLen = returnExtension ? maxName - extensionLen : maxName;
            // shorten the name and drop its dots, then put the extension back
            fileName = fileName.substring(0, newLen).replace(".", "");
            fileName = fileName + (returnExtension ? "." + extension : "");
        }
        return fileName;
    }

    // if the given path leads to an existing file, make another
    private static String newFileIfExist(String path) {
        if (new File(path).exists()) {
            int indexOfExtension = path.lastIndexOf(".");
            String name = indexOfExtension > 0 ? path.substring(0, indexOfExtension) : path;
            int index = name.lastIndexOf("_");
            long newNumber = 0L;
            if (index + 1 > 0) {
                try {
                    String last = name.substring(index + 1).trim();
                    if (!last.isEmpty())
                        newNumber = Long.valueOf(last);
                } catch (Exception ignore) {
                }
            }
            path = name + "_" + (newNumber + 1) + (indexOfExtension > 0 ? path.substring(indexOfExtension) : "");
        }
        return path;
    }


}
