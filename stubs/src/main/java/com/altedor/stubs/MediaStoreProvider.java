package com.altedor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric does not have. The
 * start command and the tests register it as the host's part. Its rows are the real files on the
 * emulated external storage, in the collections file, downloads, video/media, audio/media and
 * images/media of the volumes external and external_primary. It answers queries (a projection or
 * all columns, one "column == value" or "column == ?" selection, a "column [ASC|DESC]" order),
 * inserts a new file by display name and relative path (null when that file exists), updates the
 * pending flag, deletes, and opens a row's file.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.IS_PENDING};

    private final Map<String, Long> ids = new HashMap<>();
    private final Set<String> pending = new HashSet<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The volume that holds the public folders (under Robolectric it is not
     * getExternalStorageDirectory()).
     */
    private static File root() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile();
    }

    private synchronized long idOf(File file) {
        Long id = ids.get(file.getAbsolutePath());
        if (id == null) {
            // In this stub an _ID is the order in which this instance first meets a path and lives
            // only in memory, unlike Android's media provider, whose ids are stored database row
            // ids.
            id = ids.size() + 1L;
            ids.put(file.getAbsolutePath(), id);
        }
        return id;
    }

    private static String mimeOf(File file) {
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        return mime == null ? "application/octet-stream" : mime;
    }

    private static String relativePathOf(File file) {
        String path = file.getParentFile().getAbsolutePath().substring(root().getAbsolutePath().length());
        return path.startsWith("/") ? path.substring(1) + "/" : path + "/";
    }

    /**
     * The collection that a uri names: file, downloads, video, audio or images.
     */
    private static String collectionOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 1 ? segments.get(1) : "";
    }

    private static Long itemIdOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.valueOf(last) : null;
    }

    private boolean inCollection(File file, String collection) {
        switch (collection) {
            case "file":
                return true;
            case "downloads":
                return relativePathOf(file).startsWith(Environment.DIRECTORY_DOWNLOADS + "/");
            case "video":
            case "audio":
            case "images":
                return mimeOf(file).startsWith(collection.equals("images") ? "image" : collection);
            default:
                return false;
        }
    }

    private Object[] rowOf(File file) {
        return new Object[]{idOf(file), file.getName(), relativePathOf(file), file.length(),
                file.lastModified() / 1000, mimeOf(file), file.getAbsolutePath(),
                pending.contains(file.getAbsolutePath()) ? 1 : 0};
    }

    private void collect(File dir, String collection, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collect(child, collection, files);
            else if (inCollection(child, collection)) files.add(child);
        }
    }

    /**
     * The files a uri and a selection name, each with its row.
     */
    private List<Object[]> rows(Uri uri, String selection, String[] selectionArgs) {
        List<File> files = new ArrayList<>();
        collect(root(), collectionOf(uri), files);
        Long id = itemIdOf(uri);
        List<Object[]> rows = new ArrayList<>();
        for (File file : files) {
            Object[] row = rowOf(file);
            if ((id == null || id.equals(row[0])) && matches(row, selection, selectionArgs)) rows.add(row);
        }
        return rows;
    }

    private static boolean matches(Object[] row, String selection, String[] selectionArgs) {
        if (selection == null || selection.trim().isEmpty()) return true;
        // Only a single "column = value" or "column == value" test is understood here, and
        // anything else throws IllegalArgumentException, unlike Android's media provider, which
        // takes a full SQL WHERE clause.
        String[] parts = selection.split("==|=", 2);
        int column = Arrays.asList(COLUMNS).indexOf(parts[0].trim());
        if (parts.length < 2 || column < 0) throw new IllegalArgumentException("Unsupported selection: " + selection);
        String value = parts[1].trim();
        if (value.equals("?")) value = selectionArgs[0];
        return String.valueOf(row[column]).equals(value);
    }

    private static File fileOf(Object[] row) {
        return new File((String) row[6]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Object[]> rows = rows(uri, selection, selectionArgs);
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] order = sortOrder.trim().split("\\s+");
            int column = Arrays.asList(COLUMNS).indexOf(order[0]);
            Comparator<Object[]> byColumn = Comparator.comparing(row -> (Comparable) row[column]);
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
        }
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row[Arrays.asList(COLUMNS).indexOf(columns[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File dir = new File(root(), relativePath == null ? Environment.DIRECTORY_DOWNLOADS : relativePath);
        File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            dir.mkdirs();
            // An existing file gives null in this stub, whereas Android's media provider makes the
            // display name unique by adding a number to it.
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        Integer isPending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        if (isPending != null && isPending == 1) pending.add(file.getAbsolutePath());
        return ContentUris.withAppendedId(uri, idOf(file));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<Object[]> rows = rows(uri, selection, selectionArgs);
        // Only IS_PENDING is applied here, and other values such as DISPLAY_NAME or RELATIVE_PATH
        // are ignored, unlike Android's media provider, which writes them to the row and moves or
        // renames the file.
        Integer isPending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        for (Object[] row : rows) {
            if (isPending != null && isPending == 0) pending.remove(fileOf(row).getAbsolutePath());
            if (isPending != null && isPending == 1) pending.add(fileOf(row).getAbsolutePath());
        }
        return rows.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (Object[] row : rows(uri, selection, selectionArgs)) {
            if (fileOf(row).delete()) count++;
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<Object[]> rows = rows(uri, null, null);
        if (itemIdOf(uri) == null || rows.isEmpty()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(fileOf(rows.get(0)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        List<Object[]> rows = itemIdOf(uri) == null ? new ArrayList<>() : rows(uri, null, null);
        return rows.isEmpty() ? null : (String) rows.get(0)[5];
    }
}
