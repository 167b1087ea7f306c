/*
 * Gives every test a running Main. Setup resets the static initial URL, starts AppServers and
 * LocalServer, registers MediaStoreProvider under the media authority, grants storage unless a
 * subclass declines, calls beforeStart and only then builds Main, so files written there are
 * present on Main's first load. Teardown takes Main down before closing both servers. The helpers
 * find and click views, press Back, wait for background work, and read the download manager's
 * requests back through the ids the app recorded.
 */
package com.altedor.repodownload;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altedor.stubs.AppServers;
import com.altedor.tools.DownloadFile;
import com.altedor.tools.KeyVal;
import com.altedor.stubs.MediaStoreProvider;
import com.altedor.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs Main as the launcher starts it, with the host's parts the app needs here: storage
 * permission, the media provider stand-in, the maker's servers stand-in and a local web server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MainTestCase {
    protected AppServers servers;
    protected LocalServer web;
    protected ActivityController<Main> controller;
    protected Main main;

    @Before
    public void startMain() throws IOException {
        UserUrlStateMonitorService.mInitialUrl = "";
        servers = new AppServers();
        web = new LocalServer();
        // Registered before Main is built, so Main's media queries are answered from its very
        // first load.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        if (grantStorage()) {
            shadowOf(application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Main has not been built yet here, so anything this writes is in place before Main first
        // looks.
        beforeStart();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(Main.class, launch).setup();
        main = controller.get();
        // Runs what startup posted to the main thread before any test code acts on the screen.
        settle();
    }

    @After
    public void stopServers() {
        // Main is destroyed while both servers are still open; the servers are closed afterwards.
        controller.pause().stop().destroy();
        web.close();
        servers.close();
    }

    /**
     * Subclasses return false to start Main without the storage permission.
     */
    protected boolean grantStorage() {
        return true;
    }

    /**
     * Runs before Main starts, e.g. to put files in place.
     */
    protected void beforeStart() throws IOException {
    }

    protected static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The app's folder inside the public Download directory, used by putDownload and by the tests'
     * file checks.
     */
    protected static File downloadsDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RepoDownload");
    }

    /**
     * Creates missing folders, then writes size bytes of zeros, so the app's shown size is just
     * size / 1024: 3072 gives 3.0 KB.
     */
    protected static File putDownload(String name, int size) throws IOException {
        File file = new File(downloadsDir(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * Lets the main thread run what is due, animations included, for a moment.
     */
    protected static void settle() {
        // Advances the main looper's clock by 500 ms and runs everything due in that span; it does
        // not wait for any other thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Settles until condition holds, while background threads do their part.
     */
    protected static void await(BooleanSupplier condition) {
        // Fails after 10 seconds of real time. Each round runs the looper for 500 ms of its clock,
        // then sleeps 20 ms of real time so background threads can move on.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    protected <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    protected void click(int id) {
        View view = view(id);
        // A missing view fails with its resource name instead of a null pointer.
        assertTrue("no view " + main.getResources().getResourceEntryName(id), view != null);
        view.performClick();
        settle();
    }

    protected void pressBack() {
        // Only the key-down event is sent, straight to Main's onKeyDown, then the main thread is
        // settled.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /**
     * The first view under root, in layout order, that is shown with text starting with start.
     */
    protected static TextView withText(View root, String start) {
        // A hidden view ends the search of its whole subtree; the search is depth-first, so the
        // first match in layout order wins.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(start)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), start);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected TextView withText(String start) {
        return withText(main.getWindow().getDecorView(), start);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Opens the new-download sheet with the add tool, types link and presses OK.
     */
    protected void requestDownload(String link) {
        // add_tool opens the sheet that holds url_input; the link is then typed in and OK pressed.
        click(R.id.add_tool);
        ((EditText) view(R.id.url_input)).setText(link);
        click(R.id.ok);
    }

    protected static ShadowDownloadManager downloads() {
        // The download manager's shadow, which keeps every request the app has enqueued.
        return shadowOf((DownloadManager) application().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * The requests of the unfinished downloads that the app recorded, oldest first.
     */
    protected static List<DownloadManager.Request> recordedRequests() {
        // Record keys are download ids stored as strings; they are parsed and sorted in ascending
        // order before the matching requests are fetched.
        List<Long> ids = new ArrayList<>();
        for (KeyVal<String, String> download : DownloadFile.downloads(application())) {
            ids.add(Long.parseLong(download.key));
        }
        Collections.sort(ids);
        List<DownloadManager.Request> requests = new ArrayList<>();
        for (long id : ids) requests.add(downloads().getRequest(id));
        return requests;
    }

    protected static DownloadManager.Request lastRequest() {
        List<DownloadManager.Request> requests = recordedRequests();
        // Null when nothing is recorded, otherwise the request with the highest id.
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }
}
