/*
 * Robolectric checks of the page parsers behind Facebook and Instagram links, using fixed HTML
 * from a LocalServer. Each builder returns a thread that hands one result to a consumer, so a test
 * starts it and waits on a one-slot queue. A result that never comes leaves the wait null, so the
 * test fails on the first field read. The page constants are public because LinkResolverTest
 * serves the same pages to the app.
 */
package com.altedor.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.altedor.testing.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * In the served HTML each slash is written as "\/"; the asserted links show it read back as
     * "/".
     */
    public static final String VIDEO_PAGE = "<html><head><title>Funny cat</title></head><body><script>"
            + "{\"hd_src\":\"https:\\/\\/video.example\\/hd.mp4?tag=hd\",\"sd_src\":\"https:\\/\\/video.example\\/sd.mp4?tag=sd\","
            + "\"audio\":[{\"url\":\"https:\\/\\/video.example\\/audio.mp4?tag=a\",\"start\":0}]}</script></body></html>";

    /**
     * Two display resources share one size and are both kept, so three images are expected in
     * source order.
     */
    public static final String POST_PAGE = "<html><head><title>Cat on Instagram: sunny day</title></head><body><script>"
            + "{\"is_video\":true,\"video_url\":\"https:\\/\\/cdn.example\\/post.mp4\",\"display_url\":\"https:\\/\\/cdn.example\\/main.jpg\","
            + "\"display_resources\":[{\"src\":\"https:\\/\\/cdn.example\\/640.jpg\",\"config_width\":640,\"config_height\":800},"
            + "{\"src\":\"https:\\/\\/cdn.example\\/1080.jpg\",\"config_width\":1080,\"config_height\":1350},"
            + "{\"src\":\"https:\\/\\/cdn.example\\/1080b.jpg\",\"config_width\":1080,\"config_height\":1350}]}</script></body></html>";

    private static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        // poll returns null after ten seconds instead of throwing.
        return queue.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void aVideoPageGivesItsTitleAndHdSdAndAudioLinks() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/watch", "text/html", VIDEO_PAGE);
            BlockingQueue<FacebookVideoInfo> infos = new ArrayBlockingQueue<>(1);
            // add on the one-slot queue throws if a second result arrives before the first is
            // taken.
            Facebook.buildFacebookVideoInfoFrom(server.url("/watch"), infos::add).start();
            FacebookVideoInfo info = await(infos);
            assertEquals("Funny cat", info.title);
            assertEquals("https://video.example/hd.mp4?tag=hd", info.hdUrl);
            assertEquals("https://video.example/sd.mp4?tag=sd", info.sdUrl);
            assertEquals(Collections.singletonList("https://video.example/audio.mp4?tag=a"), info.audioUrls);
        }
    }

    @Test
    public void aPageWithoutSourcesGivesNoLinks() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/watch", "text/html", "<html><body>nothing here</body></html>");
            BlockingQueue<FacebookVideoInfo> infos = new ArrayBlockingQueue<>(1);
            Facebook.buildFacebookVideoInfoFrom(server.url("/watch"), infos::add).start();
            FacebookVideoInfo info = await(infos);
            // The name used when the page gives no title.
            assertEquals("facebookfile", info.title);
            assertNull(info.hdUrl);
            assertNull(info.sdUrl);
        }
    }

    @Test
    public void aGroupPageWhoseVideoFieldHoldsNoLinkIsNotReady() {
        // The data-store attribute holds HTML-escaped JSON whose video field is not a link; for
        // "Group" this is not ready.
        assertFalse(Facebook.isValidFacebookData(
                "<div data-store=\"{&quot;video&quot;:&quot;pending&quot;,&quot;w&quot;:1}\"></div>", "Group"));
    }

    @Test
    public void anInstagramPostGivesItsVideoAndEveryImage() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/p/abc/", "text/html", POST_PAGE);
            BlockingQueue<InstagramFileInfo> infos = new ArrayBlockingQueue<>(1);
            Facebook.buildInstagramFileInfo(server.url("/p/abc/"), infos::add).start();
            InstagramFileInfo info = await(infos);
            // " on Instagram:" is cut from "Cat on Instagram: sunny day", leaving the two spaces
            // around it.
            assertEquals("Cat  sunny day", info.title);
            assertEquals("https://cdn.example/post.mp4", info.videoUrl);
            assertEquals("https://cdn.example/main.jpg", info.mainImageUrl);
            assertEquals(3, info.images.size());
            String[] sizes = {"640x800", "1080x1350", "1080x1350"};
            String[] urls = {"https://cdn.example/640.jpg", "https://cdn.example/1080.jpg", "https://cdn.example/1080b.jpg"};
            for (int i = 0; i < 3; i++) {
                assertEquals(urls[i], info.images.get(i).url);
                assertEquals(sizes[i], info.images.get(i).width + "x" + info.images.get(i).height);
            }
        }
    }
}
