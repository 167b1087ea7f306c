/*
 * Drives the launched Main screen through what a user does: typing or pasting a link, having it
 * probed against the local web server and queued with the download manager, acting on listed
 * files, using the in-progress panel, and opening the extra-info and about screens and the update
 * banner. Each test inherits a started Main and its servers from MainTestCase. beforeStart seeds
 * two downloads and a thumbnail with no matching file before Main is built, so Main's first load
 * already sees them. The row helpers map shown names to adapter positions, so lookups follow the
 * adapter's order.
 */
package com.altedor.repodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altedor.tools.DownloadFile;
import com.altedor.tools.DownloadHandler;
import com.altedor.tools.KeyVal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainScreenTest extends MainTestCase {

    @Override
    protected void beforeStart() throws java.io.IOException {
        // notes.txt gets the older modification time and my_song.mp3 one 100,000 ms later, which
        // is what puts my song.mp3 first in the newest-first list checked below.
        putDownload("notes.txt", 1000).setLastModified(1_600_000_000_000L);
        putDownload("my_song.mp3", 3072).setLastModified(1_600_000_100_000L);
        // A thumbnail with no downloaded file of that name; the list test waits for it to
        // disappear as the sign that thumbnail work has finished.
        File thumbs = new File(application().getFilesDir(), "thumbs");
        thumbs.mkdirs();
        new File(thumbs, "gone.mp4").createNewFile();
    }

    /**
     * Lets an app of its own handle intents of the action for the type (or the scheme, for web
     * links), as an installed app would.
     */
    static void installAppFor(String action, String typeOrScheme) throws Exception {
        // The activity name comes from the action with dots turned into underscores, so each
        // action gets its own component, and a second call for the same action adds a filter to
        // the existing one instead of a new activity.
        ComponentName app = new ComponentName("org.other", "org.other." + action.replace('.', '_'));
        shadowOf(application().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A value with a slash is taken as a MIME type, otherwise as a URI scheme: "text/plain"
        // becomes a data type and "http" a scheme.
        if (typeOrScheme.contains("/")) filter.addDataType(typeOrScheme);
        else filter.addDataScheme(typeOrScheme);
        shadowOf(application().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Collects the laid-out view for each adapter position, in adapter order; a position with no
     * laid-out view adds null, and listedNames would then fail on it, so this relies on the short
     * lists here fitting on screen.
     */
    private List<View> rows() {
        RecyclerView list = view(R.id.list_view);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.getLayoutManager().findViewByPosition(i));
        }
        return rows;
    }

    private List<String> listedNames() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) names.add(((TextView) row.findViewById(R.id.name_text)).getText().toString());
        return names;
    }

    /**
     * Looks rows up by the name as shown, which replaces underscores with spaces (my_song.mp3 is
     * shown as my song.mp3); an unknown name gives index -1 and get throws.
     */
    private View row(String shownName) {
        return rows().get(listedNames().indexOf(shownName));
    }

    private static String value(View infoRow) {
        return ((TextView) infoRow.findViewById(R.id.value)).getText().toString();
    }

    /**
     * Fails unless the started intent is a chooser, then returns the intent it wraps so callers
     * can check the real action and data.
     */
    private Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aTypedLinkIsProbedShownAndDownloadedIntoRepoDownload() {
        // 2048 bytes is exactly 2 × 1024, so the probe's size row must read 2.0 KB.
        web.serve("/files/report.pdf", "application/pdf", new byte[2048]);
        String link = web.url("/files/report.pdf");
        requestDownload(link);
        await(() -> view(R.id.filename) != null);
        assertEquals("report.pdf", value(view(R.id.filename)));
        assertEquals("2.0 KB", value(view(R.id.length)));
        assertFalse(value(view(R.id.available)).isEmpty());

        // OK hands the link to the download manager off the main thread, hence the wait for the
        // request to appear.
        click(R.id.ok);
        await(() -> downloads().getRequestCount() == 1);
        DownloadManager.Request request = lastRequest();
        assertEquals(Uri.parse(link), shadowOf(request).getUri());
        // The destination has to be inside Download/RepoDownload, the same folder that
        // downloadsDir returns.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Download/RepoDownload/report.pdf"));
        // DownloadFile keeps one record per started download, with the id as key and the file name
        // as value.
        List<KeyVal<String, String>> recorded = DownloadFile.downloads(main);
        assertEquals(1, recorded.size());
        assertEquals("report.pdf", recorded.get(0).value);
        // The link history and the feedback message carrying #start: are both written in the
        // background, so each is awaited rather than checked at once.
        await(() -> link.equals(new LinksHistory(main).getLink("report.pdf")));
        await(() -> servers.feedback().stream().anyMatch(m -> m.contains("#start:")));
    }

    @Test
    public void anEmptyOrNonLinkInputIsRefused() {
        // An empty link is refused with the empty_url toast and the sheet stays open, which is why
        // url_input can be refilled without pressing add_tool again.
        requestDownload("");
        assertEquals(main.getString(R.string.empty_url), ShadowToast.getTextOfLatestToast());
        ((EditText) view(R.id.url_input)).setText("not a link");
        click(R.id.ok);
        assertEquals(main.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
        // Neither refused input reached the download manager, and the sheet is still open for
        // another try.
        assertEquals(0, downloads().getRequestCount());
        assertNotNull(view(R.id.url_input));
    }

    @Test
    public void cancellingTheLookupKeepsItsInfoFromShowing() throws InterruptedException {
        // The server holds its answer for 1000 ms, so Back is pressed while the probe is still
        // pending.
        web.serveAfter(1000, "/slow.bin", "application/octet-stream", new byte[10]);
        requestDownload(web.url("/slow.bin"));
        pressBack();
        // About two seconds of real time, longer than the server's delay, with the main looper run
        // on every round so a late result would have been posted and shown by now.
        for (int i = 0; i < 20; i++) {
            settle();
            Thread.sleep(100);
        }
        assertNull(view(R.id.filename));
    }

    @Test
    public void aLinkOnTheClipboardIsOfferedWhenMainGetsFocus() {
        String link = "https://files.example/movie.mkv";
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
        // Focus is dropped and regained so Main sees a fresh focus gain while the clipboard holds
        // the link.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // Accepting the prompt opens the new-download sheet with the clipboard link typed in.
        prompt.findViewById(R.id.ok).performClick();
        settle();
        assertEquals(link, ((EditText) view(R.id.url_input)).getText().toString());
    }

    /**
     * Neither file has a frame: once the thumbnails are made (the stale one of a gone file is then
     * removed), both rows still show the placeholder.
     */
    @Test
    public void theDownloadsAreListedNewestFirstWithSizeAndPlaceholder() {
        // my song.mp3 has the later modification time from beforeStart, so it is listed first;
        // names are shown with underscores turned into spaces.
        assertEquals(List.of("my song.mp3", "notes.txt"), listedNames());
        // The row's date field holds the size here: 3072 / 1024 gives 3.0 KB.
        assertEquals("Size: 3.0 KB", ((TextView) row("my song.mp3").findViewById(R.id.date)).getText().toString());
        // Once the orphaned thumbnail has been removed, the adapter is refreshed so each row
        // rebinds with whatever thumbnail now exists.
        await(() -> !new File(main.getFilesDir(), "thumbs/gone.mp4").exists());
        ((RecyclerView) view(R.id.list_view)).getAdapter().notifyDataSetChanged();
        settle();
        for (String name : listedNames()) {
            ImageView thumb = row(name).findViewById(R.id.thumb);
            // With no frame to take, each row still has a drawable, the placeholder, fitted to the
            // view.
            assertNotNull(thumb.getDrawable());
            assertEquals(ImageView.ScaleType.FIT_CENTER, thumb.getScaleType());
        }
    }

    /**
     * The media parser rejects the file, as a device's does for a text file.
     */
    @Test
    public void aTappedFileOpensSharesShowsMoreAndCopiesItsLink() throws Exception {
        // The history maps the file name to its source link; copy_url reads it back at the end of
        // the test.
        new LinksHistory(main).putLink("notes.txt", "https://files.example/notes.txt");
        // Registers apps for viewing and sending plain text, so the open and share actions have a
        // target to offer in their choosers.
        installAppFor(Intent.ACTION_VIEW, "text/plain");
        installAppFor(Intent.ACTION_SEND, "text/plain");
        // Every file in the downloads root is made to fail in the metadata retriever, keyed by its
        // content URI, so no media details are found for notes.txt.
        for (ExternalDownloadsProvider.Media media : new ExternalDownloadsProvider(main, MainInit.getDownloadsRoot(), -16).getMediaList()) {
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(main, media.getUri()), new IllegalArgumentException());
        }

        // Tapping a row opens its file sheet, which holds the open, more, share and copy_url
        // buttons used below.
        row("notes.txt").performClick();
        settle();
        click(R.id.open);
        Intent open = chosen(shadowOf(main).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is handed to other apps by its media content URI, not by a file path.
        assertTrue(open.getData().toString().startsWith("content://media/"));

        row("notes.txt").performClick();
        settle();
        click(R.id.more);
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(FileMoreInfoActivity.class.getName(), more.getComponent().getClassName());
        // The details screen gets the same content URI as a string extra and is built from that
        // intent, so its own launch button can be checked too.
        assertEquals(open.getData().toString(), more.getStringExtra("d.file.path"));
        FileMoreInfoActivity details = Robolectric.buildActivity(FileMoreInfoActivity.class, more).setup().get();
        details.findViewById(R.id.launch_file).performClick();
        Intent openWith = chosen(shadowOf(details).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, openWith.getAction());
        assertEquals(open.getData(), openWith.getData());

        // Share sends the same content URI as EXTRA_STREAM inside a chooser.
        click(R.id.share);
        Intent share = chosen(shadowOf(main).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // copy_url puts the link recorded in the history for this file onto the clipboard.
        click(R.id.copy_url);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://files.example/notes.txt", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aVideoOrAudioFileOffersTheAppsOwnPlayer() {
        // The test relies on the first media entry being my_song.mp3; tagging it audio/mpeg is
        // what makes the open menu offer the app's own player.
        ExternalDownloadsProvider.Media media = new ExternalDownloadsProvider(main, MainInit.getDownloadsRoot(), -16).getMediaList().get(0);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(main, media.getUri()),
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
        row("my song.mp3").performClick();
        settle();
        click(R.id.open);
        click(R.id.open_with_downit_player);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayer2.class.getName(), player.getComponent().getClassName());
        // The player gets the URI as a string extra and the real file name, underscore kept, as
        // its title.
        assertEquals(media.getUri().toString(), player.getStringExtra("musta.player"));
        assertEquals("my_song.mp3", player.getStringExtra(VideoPlayer2Kt.MEDIA_TITLE));
    }

    @Test
    public void checkedFilesAreDeletedFromStorageListAndHistory() {
        // Both files get history links so the test can check that only the deleted file's link is
        // cleared.
        new LinksHistory(main).putLink("notes.txt", "https://files.example/notes.txt");
        new LinksHistory(main).putLink("my_song.mp3", "https://files.example/my_song.mp3");
        // The row's checkbox is taken as the first child of its container view.
        CheckBox check = (CheckBox) ((ViewGroup) row("notes.txt").findViewById(R.id.container)).getChildAt(0);
        check.performClick();
        settle();
        click(R.id.delete_selected);
        // Delete asks first; only the dialog's ok button removes the files.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();
        settle();
        assertFalse(new File(downloadsDir(), "notes.txt").exists());
        assertTrue(new File(downloadsDir(), "my_song.mp3").exists());
        assertEquals(List.of("my song.mp3"), listedNames());
        // The deleted file's history entry now reads back as an empty string, while the other file
        // keeps its link.
        assertEquals("", new LinksHistory(main).getLink("notes.txt"));
        assertEquals("https://files.example/my_song.mp3", new LinksHistory(main).getLink("my_song.mp3"));
        assertEquals(main.getString(R.string.delete_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theInProgressPanelListsCancelsRevisitsAndRestartsDownloads() throws Exception {
        // The download is started directly with DownloadHandler, without the sheet, so the panel
        // has exactly one request and one history link to work with.
        String link = web.url("/big.zip");
        web.serve("/big.zip", "application/zip", new byte[100]);
        long id = new DownloadHandler(main, "RepoDownload", "d").download("big.zip", link);
        new LinksHistory(main).putLink("big.zip", link);
        // A handler for http links lets go_website open the recorded link through a chooser.
        installAppFor(Intent.ACTION_VIEW, "http");

        click(R.id.inprogress_tap);
        await(() -> view(R.id.progress) != null);
        assertEquals("big.zip", text(R.id.name));
        // No bytes have been transferred yet, so the progress reads 0%.
        assertEquals("0%", text(R.id.progress));

        click(R.id.more);
        click(R.id.go_website);
        assertEquals(Uri.parse(link), chosen(shadowOf(main).getNextStartedActivity()).getData());

        click(R.id.more);
        // download_again probes the recorded link and reopens the new-download sheet; cancel
        // closes it without queueing a second request, so the count can drop to 0 below.
        click(R.id.download_again);
        await(() -> view(R.id.filename) != null);
        assertEquals("big.zip", value(view(R.id.filename)));
        click(R.id.cancel);

        // Tapping the progress asks whether to cancel; ok removes the only request, leaving the
        // download manager empty.
        click(R.id.progress);
        click(R.id.ok);
        await(() -> downloads().getRequestCount() == 0);
        assertEquals(main.getString(R.string.download_canceled), ShadowToast.getTextOfLatestToast());
        // Back closes the panel, so its content view is gone from Main.
        pressBack();
        assertNull(view(R.id.inprogress_content));
    }

    /**
     * The row of the in-progress panel that shows the download's name.
     */
    private View inProgressRow(String name) {
        // Looks only at the panel's attached children, so a row that was removed, or is not laid
        // out, gives null.
        RecyclerView list = ((View) view(R.id.inprogress_content)).findViewById(R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) return row;
        }
        return null;
    }

    /**
     * The threads not in before that are inside a method of the class named className.
     */
    private static List<Thread> threadsIn(String className, Set<Thread> before) {
        // Threads already in before are skipped, so threads that were running before the test
        // starts are not counted.
        List<Thread> found = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (before.contains(thread.getKey())) continue;
            for (StackTraceElement frame : thread.getValue()) {
                // Matches on the end of the fully qualified class name of any frame; the break
                // adds each thread at most once.
                if (frame.getClassName().endsWith(className)) {
                    found.add(thread.getKey());
                    break;
                }
            }
        }
        return found;
    }

    @Test
    public void cancellingOneOfTwoDownloadsLeavesTheInProgressPanelOnePoller() throws Exception {
        // Snapshot of the threads alive before this test, so only pollers it causes are counted.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        web.serve("/a.zip", "application/zip", new byte[100]);
        web.serve("/b.zip", "application/zip", new byte[100]);
        new DownloadHandler(main, "RepoDownload", "d").download("a.zip", web.url("/a.zip"));
        new DownloadHandler(main, "RepoDownload", "d").download("b.zip", web.url("/b.zip"));

        click(R.id.inprogress_tap);
        // Both downloads are listed and share a single progress-polling thread.
        await(() -> inProgressRow("b.zip") != null && threadsIn("DownloadingProgressUpdater", before).size() == 1);
        Thread poller = threadsIn("DownloadingProgressUpdater", before).get(0);

        // Cancels b.zip only, so a.zip is still in progress afterwards.
        inProgressRow("b.zip").findViewById(R.id.progress).performClick();
        settle();
        click(R.id.ok);
        await(() -> downloads().getRequestCount() == 1 && inProgressRow("b.zip") == null);
        // After the cancel the first poller ends and another replaces it; the count must stay at
        // one, not grow.
        await(() -> !poller.isAlive());
        assertEquals(1, threadsIn("DownloadingProgressUpdater", before).size());
        pressBack();
    }

    @Test
    public void theLinkHistoryStopsWaitingForADownloadRemovedBeforeItHadAFile() {
        // The download is removed from the manager before Main hears of its start, so it never has
        // a file.
        long id = new DownloadHandler(main, "RepoDownload", "d").download("gone.zip", web.url("/gone.zip"));
        ((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
        // Threads that exist before onDownloadStart; any thread it starts must end within the
        // await timeout instead of waiting for a file that never comes.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        main.onDownloadStart(web.url("/gone.zip"), "gone.zip", id);
        List<Thread> started = new ArrayList<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        await(() -> started.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void extraInfoShowsTheTotalSizeAndCountOfTheDownloads() {
        // The two files total 1000 + 3072 = 4072 bytes, and 4072 / 1024 ≈ 3.98 is shown as 4.0 KB;
        // the count is 2.
        click(R.id.extra_info_tap);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ExtraInfoActivity info = Robolectric.buildActivity(ExtraInfoActivity.class, intent).setup().get();
        assertEquals("4.0 KB", ((TextView) info.findViewById(R.id.size)).getText().toString());
        assertEquals("2", ((TextView) info.findViewById(R.id.downloads)).getText().toString());
    }

    @Test
    public void theAboutItemShowsTheNameVersionAndYears() {
        // The more_tool menu item shows the about view.
        assertTrue(shadowOf(main).clickMenuItem(R.id.more_tool));
        settle();
        assertEquals("RepoDownload 1.0", text(R.id.app_name));
        // The year range ends at the current year, read from the calendar at run time.
        assertEquals("2018-" + Calendar.getInstance().get(Calendar.YEAR), text(R.id.year));
    }

    @Test
    public void aNewerReleaseInTheFeedbackAnswerShowsTheUpdateBanner() {
        // No banner shows before any answer from the servers.
        assertNull(view(R.id.update_view));
        // The servers' answer is set to offer a newer release; requesting a download is what makes
        // the app contact them.
        servers.offer(2, "2.0");
        web.serve("/a.txt", "text/plain", "a");
        requestDownload(web.url("/a.txt"));
        await(() -> new UpdateChecker(main).isUpdateAlreadyFound());
        // The banner is only checked again on resume, so the activity is paused and resumed after
        // the update has been recorded.
        controller.pause().resume();
        await(() -> view(R.id.update_view) != null);
        click(R.id.update_view);
        Intent store = shadowOf(main).getNextStartedActivity();
        // The banner opens the app's own store listing, addressed to the store app's package.
        assertEquals("https://play.google.com/store/apps/details?id=com.altedor.repodownload", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }
}
