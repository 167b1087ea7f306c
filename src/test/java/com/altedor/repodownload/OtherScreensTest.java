/*
 * Covers the screens reached beyond Main's list: the app's video player, the file details screen,
 * the in-progress downloads screen, Wi-Fi sharing over a local HTTP server, the web player and the
 * clipboard notification service. beforeStart writes one 5000-byte clip, my_clip.mp4, so the media
 * list has a single entry that clip returns. Media facts are registered with the metadata
 * retriever by content URI through describe before a screen reads them, and the player is reached
 * along the same file-sheet path a user would take.
 */
package com.altedor.repodownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.altedor.kt.tools.PrivateStorageSheet;
import com.altedor.tools.DownloadHandler;
import com.altedor.tools.WifiWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

public class OtherScreensTest extends MainTestCase {

    @Override
    protected void beforeStart() throws IOException {
        putDownload("my_clip.mp4", 5000);
    }

    /**
     * With only one file in the folder, the first media entry is always my_clip.mp4.
     */
    private ExternalDownloadsProvider.Media clip() {
        return new ExternalDownloadsProvider(main, MainInit.getDownloadsRoot(), -16).getMediaList().get(0);
    }

    /**
     * Registers a value the metadata retriever returns for this URI and key.
     */
    private void describe(Uri uri, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(main, uri), key, value);
    }

    /**
     * Opens the clip from the file sheet in the app's own player, as MediaLauncher starts it.
     */
    private ActivityController<VideoPlayer2> playClip(String durationMillis) {
        // The video mime type makes the sheet offer the app's player, and the duration drives the
        // player's times. The clip's row is then found by its shown name and clicked two parents
        // above the name text.
        Uri uri = clip().getUri();
        describe(uri, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        describe(uri, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMillis);
        ((android.view.View) withText("my clip.mp4").getParent().getParent()).performClick();
        settle();
        click(R.id.open);
        click(R.id.open_with_downit_player);
        // The player is started for a result, which the player test later delivers back to main by
        // hand.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The recorded intent is built into a running activity here, since it is only recorded,
        // not started.
        return Robolectric.buildActivity(VideoPlayer2.class, intent).setup();
    }

    private static int iconOf(ImageView view) {
        // Identifies an icon by the drawable resource it was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void thePlayerShowsItsControlsAndFollowsPlayback() {
        // A 120000 ms clip, so the remaining time reads 02:00.
        ActivityController<VideoPlayer2> controller = playClip("120000");
        VideoPlayer2 player = controller.get();
        VideoView video = player.findViewById(R.id.video_view);
        assertTrue(video.isPlaying());
        // Tapping the video area brings up the controls that are read below.
        player.findViewById(R.id.main_view).performClick();
        assertEquals("my clip.mp4", ((TextView) player.findViewById(R.id.title)).getText().toString());
        assertEquals("02:00", ((TextView) player.findViewById(R.id.remain_time)).getText().toString());

        ImageView play = player.findViewById(R.id.play);
        assertEquals(R.drawable.baseline_pause_white_36, iconOf(play));
        // Forward moves 10 seconds: position 10000, shown as 00:10, and the bar at 8, since 10000
        // / 120000 of 100 is 8.33, rounded down.
        player.findViewById(R.id.forward).performClick();
        settle();
        assertEquals(10000, video.getCurrentPosition());
        assertEquals("00:10", ((TextView) player.findViewById(R.id.current_time)).getText().toString());
        assertEquals(8, ((SeekBar) player.findViewById(R.id.progress)).getProgress());
        play.performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.baseline_play_arrow_white_36, iconOf(play));
        // Backward goes 10 seconds back, from 10000 to 0.
        player.findViewById(R.id.backward).performClick();
        assertEquals(0, video.getCurrentPosition());

        SeekBar bar = player.findViewById(R.id.progress);
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(bar).getOnSeekBarChangeListener();
        // The seek happens when tracking stops: 50 of 100 on a 120000 ms clip gives 60000.
        seeking.onStartTrackingTouch(bar);
        bar.setProgress(50);
        seeking.onStopTrackingTouch(bar);
        assertEquals(60000, video.getCurrentPosition());

        ImageView fullscreen = player.findViewById(R.id.fullscreen);
        // Each tap toggles full screen and swaps the icon between its two states.
        fullscreen.performClick();
        assertEquals(R.drawable.baseline_fullscreen_exit_white_36, iconOf(fullscreen));
        fullscreen.performClick();
        assertEquals(R.drawable.baseline_fullscreen_white_36, iconOf(fullscreen));

        // A value put in the web-view storage before leaving must still be there once the player
        // has finished and its result has reached main.
        new PrivateStorageSheet(main, UrlWebViewActivityKt.WEB_VIEW_DATA).put(UrlWebViewActivityKt.WEB_VIEW_BODY, "kept");
        player.onBackPressed();
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        // RESULT_CANCELED is delivered to main the way leaving with Back returns.
        shadowOf(main).receiveResult(player.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("kept", new PrivateStorageSheet(main, UrlWebViewActivityKt.WEB_VIEW_DATA).get(UrlWebViewActivityKt.WEB_VIEW_BODY));
    }

    @Test
    public void theTimesOfALongVideoShowItsHours() {
        // 7325000 ms is 7325 s = 7200 + 120 + 5, that is 2 h 2 min 5 s, so the hours field
        // appears.
        ActivityController<VideoPlayer2> controller = playClip("7325000");
        controller.get().findViewById(R.id.main_view).performClick();
        assertEquals("02:02:05", ((TextView) controller.get().findViewById(R.id.remain_time)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void fileDetailsShowTheMediaRowsAndLaunchTheFile() throws Exception {
        // The duration 3725000 ms is 1 h 2 min 5 s, shown as 01:02:05; width and height show as
        // 640 x 360.
        Uri uri = clip().getUri();
        describe(uri, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        describe(uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        describe(uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        describe(uri, MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        MainScreenTest.installAppFor(Intent.ACTION_VIEW, "video/mp4");
        Intent intent = new Intent(main, FileMoreInfoActivity.class).putExtra(FileMoreInfoActivityKt.DOWNLOAD_FILE_PATH, uri.toString());
        FileMoreInfoActivity details = Robolectric.buildActivity(FileMoreInfoActivity.class, intent).setup().get();
        assertEquals("my clip.mp4", ((TextView) details.findViewById(R.id.name)).getText().toString());
        // 5000 / 1024 ≈ 4.88, shown as 4.9 KB.
        assertEquals("4.9 KB", ((TextView) details.findViewById(R.id.size)).getText().toString());
        assertEquals("video/mp4", ((TextView) details.findViewById(R.id.mime)).getText().toString());
        assertFalse(((TextView) details.findViewById(R.id.date)).getText().toString().isEmpty());
        // The media rows are matched by the start of their text anywhere in the visible window.
        assertNotNull(withText(details.getWindow().getDecorView(), "640 x 360"));
        assertNotNull(withText(details.getWindow().getDecorView(), "01:02:05"));
        details.findViewById(R.id.launch_file).performClick();
        // Unwraps the chooser to check the view intent inside it.
        Intent view = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
    }

    @Test
    public void fileDetailsWithoutAFileFinish() {
        // Without the file path extra the screen has nothing to show and finishes at once.
        FileMoreInfoActivity details = Robolectric.buildActivity(FileMoreInfoActivity.class,
                new Intent(main, FileMoreInfoActivity.class)).setup().get();
        assertTrue(details.isFinishing());
    }

    @Test
    public void theInProgressScreenShowsProgressAndCancelsAfterAsking() {
        // Started directly through DownloadHandler; the request is then given 500 of 2000 bytes,
        // which is 25%.
        long id = new DownloadHandler(main, "RepoDownload", "d").download("big_file.zip", "https://files.example/big_file.zip");
        DownloadManager.Request request = downloads().getRequest(id);
        shadowOf(request).setTotalSize(2000);
        shadowOf(request).setBytesSoFar(500);
        ActivityController<InProgressDownloadsActivity> screen = Robolectric.buildActivity(InProgressDownloadsActivity.class).setup();
        InProgressDownloadsActivity activity = screen.get();
        // Progress is read in the background, so the test waits until 25% appears.
        await(() -> withText(activity.getWindow().getDecorView(), "25%") != null);
        assertNotNull(withText(activity.getWindow().getDecorView(), "big file.zip"));

        // The first confirmation is answered with cancel and the request survives; the second with
        // ok and the request is removed.
        withText(activity.getWindow().getDecorView(), "25%").performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel).performClick();
        assertNotNull(downloads().getRequest(id));
        withText(activity.getWindow().getDecorView(), "25%").performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();
        assertNull(downloads().getRequest(id));
        screen.pause().stop().destroy();
    }

    private void connectWifi(String address) throws IOException {
        // Wi-Fi connection info carrying the given address, set on the Wi-Fi manager for the app
        // to read.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) application().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * The status line of the Wi-Fi dialog.
     */
    private String wifiStatus() {
        // The dialog is taken to be the switch's parent view.
        android.view.View dialog = (android.view.View) view(R.id.switch_btn).getParent();
        return ((TextView) dialog.findViewById(R.id.status)).getText().toString();
    }

    /**
     * status and contentRange are one-element arrays that carry out the response code and the
     * content-range header; the whole body is read and returned.
     */
    private static byte[] get(String url, String range, int[] status, String[] contentRange) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        status[0] = connection.getResponseCode();
        contentRange[0] = connection.getHeaderField("content-range");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void wifiSharingServesTheIndexTheFontAndRangesOfTheFiles() throws Exception {
        // A loopback address lets the test connect to the server the app starts.
        connectWifi("127.0.0.1");
        assertTrue(shadowOf(main).clickMenuItem(R.id.wifi_tool));
        CompoundButton toggle = view(R.id.switch_btn);
        toggle.setChecked(true);
        await(() -> wifiStatus().startsWith("Serving on : 127.0.0.1:"));
        // The base URL is the address and port that follow the status prefix.
        String base = "http://" + wifiStatus().substring("Serving on : ".length());
        int[] status = new int[1];
        String[] contentRange = new String[1];

        String index = new String(get(base + "/", null, status, contentRange), "UTF-8");
        // The index names the folder with its count of one download and links both the clip and
        // the font.
        assertTrue(index, index.contains("RepoDownload: 1 downloads"));
        assertTrue(index, index.contains("href=\"/my_clip.mp4\""));
        assertTrue(index, index.contains("/font.otf"));

        byte[] font = get(base + "/font.otf", null, status, contentRange);
        try (InputStream raw = main.getResources().openRawResource(R.raw.source_sans_pro_semibold)) {
            // The font is served byte for byte from the raw resource.
            assertArrayEquals(raw.readAllBytes(), font);
        }

        byte[] file = get(base + "/my_clip.mp4", null, status, contentRange);
        assertEquals(5000, file.length);
        // bytes=100-199 is inclusive at both ends: 100 bytes, answered with 206 and the range
        // 100-199 of 5000.
        byte[] part = get(base + "/my_clip.mp4", "bytes=100-199", status, contentRange);
        assertEquals(206, status[0]);
        assertEquals("bytes 100-199/5000", contentRange[0]);
        assertEquals(100, part.length);
        // An open-ended range runs to the last byte: 4000 to 4999, which is 1000 bytes.
        byte[] tail = get(base + "/my_clip.mp4", "bytes=4000-", status, contentRange);
        assertEquals("bytes 4000-4999/5000", contentRange[0]);
        assertEquals(1000, tail.length);

        // Switching off clears the status line and stops the service.
        toggle.setChecked(false);
        assertEquals("", wifiStatus());
        assertFalse(Main.DownloadsWifiServiceManager.isWifiServiceOn());
    }

    @Test
    public void wifiSharingNeedsAConnectedWifiAndTakesEveryAddress() throws Exception {
        // No Wi-Fi connection has been set, so switching on fails and the switch turns itself off
        // again.
        assertTrue(shadowOf(main).clickMenuItem(R.id.wifi_tool));
        CompoundButton toggle = view(R.id.switch_btn);
        toggle.setChecked(true);
        await(() -> wifiStatus().equals(main.getString(R.string.wifi_service_fail_text)));
        assertFalse(toggle.isChecked());

        // Any address is taken, not only loopback; WifiWrapper reports it as a dotted string.
        connectWifi("192.168.1.200");
        WifiWrapper wifi = new WifiWrapper(main);
        assertTrue(wifi.isWifiConnected());
        assertEquals("192.168.1.200", wifi.getWifiIpAddressString());
    }

    @Test
    public void theWebPlayerLoadsItsPageFromTheWifiService() throws Exception {
        // The extras name the clip and the raw page that the web player loads.
        Intent intent = new Intent(main, VideoPlayerWebView.class)
                .putExtra(UrlWebViewActivityKt.WEB_VIEW_URL, "my_clip.mp4").putExtra(UrlWebViewActivityKt.WEB_VIEW_RAW, R.raw.index);
        ActivityController<VideoPlayerWebView> withoutService = Robolectric.buildActivity(VideoPlayerWebView.class, intent).setup();
        // With the Wi-Fi service off, no page is loaded.
        assertNull(shadowOf(withoutService.get().webView).getLastLoadDataWithBaseURL());
        withoutService.destroy();

        connectWifi("127.0.0.1");
        assertTrue(shadowOf(main).clickMenuItem(R.id.wifi_tool));
        ((CompoundButton) view(R.id.switch_btn)).setChecked(true);
        await(() -> wifiStatus().startsWith("Serving on"));
        ActivityController<VideoPlayerWebView> screen = Robolectric.buildActivity(VideoPlayerWebView.class, intent).setup();
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page =
                shadowOf(screen.get().webView).getLastLoadDataWithBaseURL();
        // The page's base is the running service's host address, and the loaded HTML still
        // contains the placeholder text.
        assertEquals("http://" + Main.DownloadsWifiServiceManager.getServiceHostAddress(), page.baseUrl);
        assertTrue(page.data.contains("{content_place_holder}"));
        assertEquals("text/html", page.mimeType);
        screen.destroy();
        ((CompoundButton) view(R.id.switch_btn)).setChecked(false);
    }

    @Test
    public void aCopiedLinkIsNotifiedAndItsNotificationOpensTheSheet() {
        // Main schedules the notification service with an alarm; the alarm's saved intent is used
        // to start the service here.
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        Intent start = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
        // The service runs in the foreground with a notification.
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(foreground);

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Plain words produce no notification 1; only a link on the clipboard does.
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "just some words"));
        assertNull(shadowOf(notifications).getNotification(1));
        String link = "https://files.example/talk.mp3";
        clipboard.setPrimaryClip(ClipData.newPlainText("t", link));
        Notification copied = shadowOf(notifications).getNotification(1);
        assertNotNull(copied);

        Intent tap = shadowOf(copied.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SEND, tap.getAction());
        assertEquals("https://clipboard", tap.getStringExtra(Intent.EXTRA_TEXT));
        // Delivered as a new intent to the running Main, then followed by a focus change.
        controller.newIntent(tap);
        controller.windowFocusChanged(false).windowFocusChanged(true);
        settle();
        assertEquals(link, ((EditText) view(R.id.url_input)).getText().toString());
        service.destroy();
    }
}
