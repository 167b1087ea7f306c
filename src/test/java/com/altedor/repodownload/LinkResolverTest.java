/*
 * Each case drives Main from a pasted link to the DownloadManager request, pointing public host
 * names at the local server so the app's own requests get fixed answers. Where a job goes through
 * a web-view screen, the case first checks the intent and request code Main started, builds that
 * screen from the intent, and plays the page through its bridge. It then presses download and
 * hands the result back to Main. The chooser is read by item text, and the saved name comes from
 * the request destination. YouTube cases first publish the app, since a link before that is
 * refused.
 */
package com.altedor.repodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.widget.RadioButton;
import android.widget.TextView;

import com.altedor.facebook.FacebookTest;
import com.altedor.stubs.AppServers;
import com.altedor.youtube.YoutubeInfoTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each link resolver from the new-download sheet to the DownloadManager request. Under Robolectric
 * a WebView runs no script, so where a job passes a web-view screen the test plays the page's part
 * through that screen's JavaScript interface.
 */
public class LinkResolverTest extends MainTestCase {

    /**
     * Sends requests for host to the local server's port, so links keep their real host names.
     */
    private void route(String host) {
        AppServers.route(host, web.port());
    }

    /**
     * Starts the web-view screen that Main asked for, with its request code.
     */
    private <T extends Activity> ActivityController<T> webViewScreen(Class<T> type, int requestCode) {
        // Unlike peek, this consumes the recorded start, so each started screen can be taken only
        // once.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // setup runs the lifecycle through resume, so onCreate has already loaded the url from the
        // intent.
        return Robolectric.buildActivity(type, started.intent).setup();
    }

    private static Object bridge(Activity screen, String name) {
        // Returns the object registered in onCreate; its methods are called on the test thread
        // instead of a WebView thread.
        return shadowOf((android.webkit.WebView) screen.findViewById(R.id.webview)).getJavascriptInterface(name);
    }

    /**
     * Presses the screen's download button once the page's part is done, and hands its result to
     * Main as Android does.
     */
    private void download(ActivityController<? extends Activity> screen, int requestCode) {
        Activity activity = screen.get();
        // Waits because the download layout appears only when the flip animation ends.
        await(() -> withText(activity.getWindow().getDecorView(), main.getString(R.string.download_text)) != null);
        withText(activity.getWindow().getDecorView(), main.getString(R.string.download_text)).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        screen.destroy();
        // Robolectric doesn't pass the result back, so Main gets it for the very intent it
        // started, which identifies the request code.
        shadowOf(main).receiveResult(activity.getIntent(), Activity.RESULT_OK, new Intent());
        settle();
    }

    /**
     * Waits for the chooser to show the item with its size.
     */
    private TextView offered(String item) {
        // A "(" in the item text marks that the fetched size is shown.
        await(() -> withText(item) != null && withText(item).getText().toString().contains("("));
        return withText(item);
    }

    private void choose(String item) {
        offered(item).performClick();
        settle();
    }

    private DownloadManager.Request requestFor(String url) {
        await(() -> lastRequest() != null && url.equals(shadowOf(lastRequest()).getUri().toString()));
        return lastRequest();
    }

    private static String savedName(DownloadManager.Request request) {
        // Only the file name part of the destination is compared.
        return shadowOf(request).getDestination().getLastPathSegment();
    }

    @Test
    public void aFacebookVideoOffersItsQualitiesAndDownloadsTheChosenOne() {
        route("www.facebook.com");
        route("video.example");
        web.serve("/watch/", "text/html", FacebookTest.VIDEO_PAGE);
        web.serve("/hd.mp4", "video/mp4", new byte[4096]);
        web.serve("/sd.mp4", "video/mp4", new byte[2048]);
        web.serve("/audio.mp4", "audio/mp4", new byte[1024]);
        requestDownload("https://www.facebook.com/watch/?v=123");
        // 4096 bytes show as 4096 / 1024 = 4.0 KB.
        assertTrue(offered("High Quality").getText().toString().contains("4.0 KB"));
        choose("Standard Quality");
        // The chosen link keeps its query, "?tag=sd".
        DownloadManager.Request request = requestFor("https://video.example/sd.mp4?tag=sd");
        // The space in "Funny cat" becomes an underscore.
        assertEquals("Funny_cat.mp4", savedName(request));
    }

    @Test
    public void aFacebookPageWithoutMediaOpensTheWebView() {
        route("www.facebook.com");
        web.serve("/watch/", "text/html", "<html><head><title>Login</title></head></html>");
        requestDownload("https://www.facebook.com/watch/?v=1");
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // Request code 15 is the Facebook web-view screen.
        webViewScreen(UrlWebViewActivity.class, 15).destroy();
    }

    @Test
    public void aFacebookGroupVideoGoesThroughTheWebViewToTheChooser() {
        route("video.example");
        web.serve("/sd.mp4", "video/mp4", new byte[2048]);
        requestDownload("https://www.facebook.com/groups/42/permalink/7/");
        ActivityController<UrlWebViewActivity> screen = webViewScreen(UrlWebViewActivity.class, 15);
        assertEquals("https://www.facebook.com/groups/42/permalink/7/", shadowOf(screen.get().webView).getLastLoadedUrl());
        UrlWebViewActivity.WebInterface page = (UrlWebViewActivity.WebInterface) bridge(screen.get(), "mywebinterface");
        page.title("Group | Facebook");
        page.consume("<html><head><meta property=\"og:title\" content=\"Band practice\"></head><body>"
                + "<div data-store=\"{&quot;video&quot;:&quot;https:\\/\\/video.example\\/sd.mp4&quot;,&quot;w&quot;:1}\"></div></body></html>");
        page.done();
        download(screen, 15);
        choose("Standard Quality");
        // The name comes from og:title, "Band practice", not from the page title passed to title.
        assertEquals("Band_practice.mp4", savedName(requestFor("https://video.example/sd.mp4")));
    }

    @Test
    public void anInstagramPostOffersItsVideoAndImages() {
        route("www.instagram.com");
        route("cdn.example");
        web.serve("/p/abc/", "text/html", FacebookTest.POST_PAGE);
        web.serve("/post.mp4", "video/mp4", new byte[5000]);
        web.serve("/640.jpg", "image/jpeg", new byte[640]);
        web.serve("/1080.jpg", "image/jpeg", new byte[1080]);
        requestDownload("https://www.instagram.com/p/abc/");
        // 5000 bytes give 5000 / 1024 ≈ 4.88, shown as 4.9 KB.
        assertTrue(offered("Video").getText().toString().contains("4.9 KB"));
        choose("Image 2");
        // Image 2 is the second display resource; the two spaces in "Cat  sunny day" become two
        // underscores.
        assertEquals("Cat__sunny_day.jpg", savedName(requestFor("https://cdn.example/1080.jpg")));
    }

    @Test
    public void anInstagramPageWithoutMediaShowsTheRestriction() {
        route("www.instagram.com");
        web.serve("/p/gone/", "text/html", "<html><body>Sorry</body></html>");
        requestDownload("https://www.instagram.com/p/gone/");
        // With no media, Instagram shows the restriction dialog instead of opening a web view.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message);
        assertEquals(main.getString(R.string.download_restriction_text), message.getText().toString());
    }

    @Test
    public void aPinterestPinGoesThroughItsWebViewToTheChooser() {
        route("v.pinimg.com");
        web.serve("/videos/mc/720p/aa/pin.mp4", "video/mp4", new byte[3000]);
        requestDownload("https://www.pinterest.com/pin/99/");
        ActivityController<UrlWebViewActivity3> screen = webViewScreen(UrlWebViewActivity3.class, NewTaskDialogKt.REQUEST_CODE_PINTEREST);
        UrlWebViewActivity3.WebInterface page = (UrlWebViewActivity3.WebInterface) bridge(screen.get(), "mywebinterface");
        page.title("Pin");
        page.consume("<div data-test-id=\"pinTitle\"><h3><span>Sunset</span></h3></div>"
                + "<video src=\"https://v.pinimg.com/videos/mc/720p/aa/pin.mp4\"></video>");
        page.done();
        download(screen, NewTaskDialogKt.REQUEST_CODE_PINTEREST);
        choose("Video 1");
        // The name comes from the pinTitle span, "Sunset".
        assertEquals("Sunset.mp4", savedName(requestFor("https://v.pinimg.com/videos/mc/720p/aa/pin.mp4")));
    }

    @Test
    public void aPinterestImageIsSavedWithTheTypeOfItsLinkBeforeTheQuery() {
        route("i.pinimg.com");
        web.serve("/originals/aa/photo.png", "image/png", new byte[2000]);
        requestDownload("https://www.pinterest.com/pin/98/");
        ActivityController<UrlWebViewActivity3> screen = webViewScreen(UrlWebViewActivity3.class, NewTaskDialogKt.REQUEST_CODE_PINTEREST);
        UrlWebViewActivity3.WebInterface page = (UrlWebViewActivity3.WebInterface) bridge(screen.get(), "mywebinterface");
        // No title is given, so the name falls back to "Pinterest_Image", and png comes from the
        // path before "?w=736".
        page.consume("<div data-test-id=\"pinImage\"><img src=\"https://i.pinimg.com/originals/aa/photo.png?w=736\"></div>");
        page.done();
        download(screen, NewTaskDialogKt.REQUEST_CODE_PINTEREST);
        choose("Image 1");
        assertEquals("Pinterest_Image.png", savedName(requestFor("https://i.pinimg.com/originals/aa/photo.png?w=736")));
    }

    @Test
    public void aPinterestPageWithoutMediaKeepsWaiting() {
        requestDownload("https://pin.it/abc");
        ActivityController<UrlWebViewActivity3> screen = webViewScreen(UrlWebViewActivity3.class, NewTaskDialogKt.REQUEST_CODE_PINTEREST);
        UrlWebViewActivity3.WebInterface page = (UrlWebViewActivity3.WebInterface) bridge(screen.get(), "mywebinterface");
        page.consume("<div>loading</div>");
        page.done();
        settle();
        // A body without media leaves the screen waiting, with no download button.
        assertNull(withText(screen.get().getWindow().getDecorView(), main.getString(R.string.download_text)));
        screen.pause().stop().destroy();
    }

    @Test
    public void aWebPageListsItsMediaAndDownloadsTheCheckedOnes() {
        web.serve("/page.html", "text/html", "<html><video src=\"/clip.mp4\"></video></html>");
        web.serve("/clip.mp4", "video/mp4", new byte[8192]);
        web.serve("/theme.mp3", "audio/mpeg", new byte[1024]);
        web.serve("/intro.mp4", "video/mp4", new byte[512]);
        requestDownload(web.url("/page.html"));
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ActivityController<UrlWebViewActivity4> screen = webViewScreen(UrlWebViewActivity4.class, Main.WEB);
        UrlWebViewActivity4.WebInterface page = (UrlWebViewActivity4.WebInterface) bridge(screen.get(), "mywebinterface");
        page.title("Media page");
        // The count must still reach 3 after a stop and restart, before any data arrives.
        screen.pause().stop().restart().resume();
        page.pageHtml("<html><video src=\"" + web.url("/intro.mp4") + "\"></video></html>");
        // consume takes several links joined by ";".
        page.consume(web.url("/clip.mp4") + ";" + web.url("/theme.mp3"));
        TextView found = screen.get().findViewById(R.id.found);
        // Three items: intro.mp4 from pageHtml plus clip.mp4 and theme.mp3 from consume.
        await(() -> "3".equals(found.getText().toString()));
        ((android.view.View) found.getParent()).performClick();
        settle();
        assertNotNull(withText(screen.get().getWindow().getDecorView(), "clip.mp4"));
        screen.get().findViewById(R.id.download).performClick();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        shadowOf(main).receiveResult(screen.get().getIntent(), Activity.RESULT_OK, new Intent());
        await(() -> withText("clip.mp4") != null);
        click(R.id.download);
        // The name is the title "Media page" with underscores, then "_" and the file name.
        assertEquals("Media_page_clip.mp4", savedName(requestFor(web.url("/clip.mp4"))));
        // Exactly one request is made, for clip.mp4.
        assertEquals(1, recordedRequests().size());
    }

    @Test
    public void aWebPageWithoutMediaOffersNothingToDownload() {
        web.serve("/empty.html", "text/html", "<html>nothing</html>");
        requestDownload(web.url("/empty.html"));
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ActivityController<UrlWebViewActivity4> screen = webViewScreen(UrlWebViewActivity4.class, Main.WEB);
        UrlWebViewActivity4.WebInterface page = (UrlWebViewActivity4.WebInterface) bridge(screen.get(), "mywebinterface");
        page.consume("");
        settle();
        ((android.view.View) screen.get().findViewById(R.id.found).getParent()).performClick();
        settle();
        screen.get().findViewById(R.id.download).performClick();
        // With nothing found, download only shows a toast and the screen stays open.
        assertEquals(main.getString(R.string.no_discovered_downloads), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.get().isFinishing());
        screen.destroy();
    }

    private static final String WATCH = "https://www.youtube.com/watch?v=abcdefghijk";

    /**
     * Publishes the app on the publish-state server, lets Main find it published, and sends a
     * YouTube link through the sheet to its web view.
     */
    private ActivityController<UrlWebViewActivity2> youtubeScreen() {
        return youtubeScreen(WATCH);
    }

    private ActivityController<UrlWebViewActivity2> youtubeScreen(String link) {
        servers.publish("repodownload");
        // Pause and resume make Main check the publish state again.
        controller.pause().resume();
        await(() -> main.checker.isAppPublished());
        route("r1.example");
        web.serve("/videoplayback", "video/mp4", new byte[1000]);
        requestDownload(link);
        ActivityController<UrlWebViewActivity2> screen = webViewScreen(UrlWebViewActivity2.class, 16);
        // The link reaches the web view unchanged, even with leading spaces and a query.
        assertEquals(link, shadowOf(screen.get().webView).getLastLoadedUrl());
        return screen;
    }

    private void showFormats(ActivityController<UrlWebViewActivity2> screen, String streamingData) throws Exception {
        UrlWebViewActivity2.WebInterface page = (UrlWebViewActivity2.WebInterface) bridge(screen.get(), "mywebinterface");
        page.title("My clip");
        page.consume(YoutubeInfoTest.body("My clip", streamingData));
        page.done();
        download(screen, 16);
        // The option with id 18 has its full label once the text contains " - ".
        await(() -> view(18) != null && ((TextView) view(18)).getText().toString().contains(" - "));
    }

    @Test
    public void aYoutubeVideoOffersItsFormatsAndDownloadsTheChosenOne() throws Exception {
        showFormats(youtubeScreen("  https://youtu.be/abcdefghijk?si=shared"), YoutubeInfoTest.streams("https://r1.example/videoplayback"));
        ((RadioButton) view(18)).setChecked(true);
        assertNotNull(view(22));
        assertNotNull(view(137));
        click(R.id.ok);
        // The request url is the stream's own link, itag and id included.
        assertEquals("My_clip.mp4", savedName(requestFor("https://r1.example/videoplayback?itag=18&id=1")));
    }

    @Test
    public void aYoutubeLinkIsRefusedUntilTheAppIsPublished() {
        requestDownload(WATCH);
        // Until the app is published, a YouTube link only gives a toast and starts no screen.
        assertEquals(main.getString(R.string.unsupported), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
    }

    @Test
    public void aRestrictedYoutubeVideoGetsItsLinksThroughThePage() throws Exception {
        ActivityController<UrlWebViewActivity2> screen = youtubeScreen();
        UrlWebViewActivity2.WebInterface page = (UrlWebViewActivity2.WebInterface) bridge(screen.get(), "mywebinterface");
        page.title("Locked");
        // Its only format has a signatureCipher and no url, so done takes the restricted path.
        page.consume("status=ok&player_response=" + Uri.encode("{\"videoDetails\":{\"title\":\"Locked\"},\"streamingData\":{\"formats\":[{\"itag\":18,\"signatureCipher\":\"s=1\"}]}}"));
        page.done();
        // On that path the web view goes on to load a player request.
        assertTrue(shadowOf(screen.get().webView).getLastLoadedUrl().contains("youtubei/v1/player"));
        UrlWebViewActivity2.WebInterface4 links = (UrlWebViewActivity2.WebInterface4) bridge(screen.get(), "mywebinterface4");
        links.link("22", "https://r1.example/videoplayback?itag=22&r=1");
        links.link("140", "https://r1.example/videoplayback?itag=140&r=1");
        // No route exists for gone.example, so this link fails its check and is dropped, as
        // asserted for view 99.
        links.link("99", "https://gone.example/videoplayback?itag=99");
        links.linksDone();
        download(screen, 16);
        await(() -> view(22) != null && ((TextView) view(22)).getText().toString().contains(" - "));
        assertNull(view(99));
        ((RadioButton) view(R.id.audio)).setChecked(true);
        click(R.id.ok);
        // The audio choice saves itag 140 as .aac, using the link reported by the page.
        assertEquals("Locked.aac", savedName(requestFor("https://r1.example/videoplayback?itag=140&r=1")));
    }

    /**
     * Chooses the video-only format and lets its video and audio downloads finish, each file with
     * its track when tracks is set. Returns the two downloaded files.
     */
    private List<File> downloadVideoOnlyFormat(boolean tracks) throws Exception {
        showFormats(youtubeScreen(), YoutubeInfoTest.streams("https://r1.example/videoplayback"));
        ((RadioButton) view(137)).setChecked(true);
        click(R.id.ok);
        // Format 137 is video only, so a video and an audio download are requested.
        await(() -> recordedRequests().size() == 2);
        List<File> files = new ArrayList<>();
        for (DownloadManager.Request request : recordedRequests()) {
            File file = new File(shadowOf(request).getDestination().getPath());
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Each download gets 100 bytes, so the halves can be checked later.
                out.write(new byte[100]);
            }
            files.add(file);
            boolean isVideo = shadowOf(request).getUri().toString().contains("itag=137");
            // With tracks, MediaExtractor finds 700 bytes of video and 300 bytes of audio in the
            // two files.
            if (tracks) ShadowMediaExtractor.addTrack(DataSource.toDataSource(main, Uri.fromFile(file)),
                    isVideo ? MediaFormat.createVideoFormat("video/avc", 640, 360)
                            : MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2),
                    isVideo ? new byte[700] : new byte[300]);
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
        // Pause and resume let Main see the finished downloads.
        controller.pause().resume();
        return files;
    }

    @Test
    public void aVideoOnlyFormatIsDownloadedWithItsAudioAndMuxedIntoRepoDownload() throws Exception {
        downloadVideoOnlyFormat(true);
        File muxed = new File(downloadsDir(), "My_clip.mp4");
        File output = new File(main.getFilesDir(), "output/My_clip.mp4");
        await(() -> muxed.exists() && !output.exists());
        // The muxed file holds 700 + 300 = 1000 bytes of samples, and the working copy under
        // output is gone.
        assertEquals(1000, muxed.length());
    }

    @Test
    public void aFailedMuxKeepsBothDownloadsAndPutsNothingInRepoDownload() throws Exception {
        List<File> halves = downloadVideoOnlyFormat(false);
        await(() -> main.getString(R.string.lowmemory).equals(ShadowToast.getTextOfLatestToast()));
        controller.pause().resume();
        settle();
        String[] left = downloadsDir().list();
        // With no tracks the mux fails, so nothing is left in the downloads folder while both
        // 100-byte halves remain.
        assertTrue(left == null || left.length == 0);
        for (File half : halves) assertEquals(100, half.length());
    }
}
