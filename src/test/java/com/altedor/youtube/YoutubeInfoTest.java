/*
 * Builds get_video_info style forms by hand and checks how YoutubeInfoGet splits their
 * player_response into a title, an itag-to-URL map for video streams and one for audio. It also
 * checks YoutubeURLTranslator and the itag tables. YoutubeInfoGet hands its result to a callback
 * after start(), so get() waits on a one-slot queue for it.
 */
package com.altedor.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altedor.youtubeclient.YoutubeInfoGet;
import com.altedor.youtubeclient.YoutubeInfoGetResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class YoutubeInfoTest {

    static final String WATCH = "https://www.youtube.com/watch?v=abcdefghijk";

    /**
     * A get_video_info form as the YouTube web view hands it on: player_response is URL-encoded
     * JSON whose "&" are written as \u0026.
     */
    public static String body(String title, String streamingData) throws Exception {
        String json = "{\"videoDetails\":{\"title\":\"" + title + "\"},\"streamingData\":" + streamingData + "}";
        return "status=ok&player_response=" + URLEncoder.encode(json.replace("&", "\\u0026"), "UTF-8");
    }

    static String format(int itag, String url) {
        return "{\"itag\":" + itag + ",\"url\":\"" + url + "\"}";
    }

    /**
     * Two muxed formats (18, 22) and three adaptive ones (137, 140, 251). The tests expect 18 and
     * 22 in videoMap, 140 and 251 in audioMap, and 137 outside audioMap.
     */
    public static String streams(String base) {
        return "{\"formats\":[" + format(18, base + "?itag=18&id=1") + "," + format(22, base + "?itag=22&id=1") + "],"
                + "\"adaptiveFormats\":[" + format(137, base + "?itag=137&id=1") + ","
                + format(140, base + "?itag=140&id=1") + "," + format(251, base + "?itag=251&id=1") + "]}";
    }

    private static YoutubeInfoGetResult get(String body) throws Exception {
        // With one slot, add throws if a second result arrives while the first is still queued.
        BlockingQueue<YoutubeInfoGetResult> results = new ArrayBlockingQueue<>(1);
        new YoutubeInfoGet(WATCH, body, results::add).start();
        // poll gives null after ten seconds without a result, and the caller then fails with a
        // NullPointerException on its first field read.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void aPlayerResponseIsTurnedIntoItagMaps() throws Exception {
        YoutubeInfoGetResult result = get(body("My clip", streams("https://r1.example/videoplayback")));
        assertEquals("My clip", result.name);
        assertEquals("https://r1.example/videoplayback?itag=18&id=1", result.videoMap.get(18));
        assertEquals("https://r1.example/videoplayback?itag=22&id=1", result.videoMap.get(22));
        assertEquals("https://r1.example/videoplayback?itag=140&id=1", result.audioMap.get(140));
        assertEquals("https://r1.example/videoplayback?itag=251&id=1", result.audioMap.get(251));
        assertFalse(result.audioMap.containsKey(137));

        // A form that encodes each "&" in its values, as a video info answer does.
        String json = "{\"videoDetails\":{\"title\":\"Tom & Jerry\"},\"streamingData\":" + streams("https://r1.example/v") + "}";
        // Here the & signs stay raw in the JSON, and URLEncoder turns them into %26. The title
        // "Tom & Jerry" and the stream URLs must therefore come through decoding of the outer form
        // without being split at &.
        result = get("status=ok&player_response=" + URLEncoder.encode(json, "UTF-8"));
        assertEquals("Tom & Jerry", result.name);
        assertEquals("https://r1.example/v?itag=18&id=1", result.videoMap.get(18));

        // The translator reads the same form and lists 137, which stays out of audioMap, among its
        // video-only URLs; the video id comes from the v parameter of WATCH.
        YoutubeURLTranslator translator = new YoutubeURLTranslator(WATCH, body("My clip", streams("https://r1.example/v")), 0);
        assertEquals("https://r1.example/v?itag=137&id=1", translator.getVideoOnlyURLs().get(137));
        assertEquals("abcdefghijk", translator.getVideoId());
    }

    @Test
    public void aPlayerResponseWithoutFormatsGivesNoStreams() throws Exception {
        // Only an HLS manifest URL, with no formats or adaptiveFormats arrays: both maps come back
        // empty rather than null, and the title is still read.
        YoutubeInfoGetResult result = get(body("Live", "{\"hlsManifestUrl\":\"https://m.example/x\"}"));
        assertTrue(result.videoMap.isEmpty());
        assertTrue(result.audioMap.isEmpty());
        assertEquals("Live", result.name);
    }

    @Test
    public void itagTablesSortVideoAudioAndMuxedStreams() {
        assertTrue(YoutubeItags.isVideoOnlyItag(137));
        assertFalse(YoutubeItags.isVideoOnlyItag(18));
        assertTrue(YoutubeItags.isAudioOnlyItag(140));
        assertTrue(YoutubeItags.isMuxedVideoItag(22));
        assertEquals(ItagCategory.MP4, YoutubeItags.getVideoCategoryOfItag(137));
        java.util.Map<Integer, String> audio = new java.util.HashMap<>();
        audio.put(141, "a");
        audio.put(140, "b");
        audio.put(251, "c");
        // With 141, 140 and 251 on offer, MP4 picks 140 over 141 and WEBM picks 251; an empty map
        // gives -1.
        assertEquals(140, YoutubeItags.getAudioItagOfVideoFrom(ItagCategory.MP4, audio));
        assertEquals(251, YoutubeItags.getAudioItagOfVideoFrom(ItagCategory.WEBM, audio));
        assertEquals(-1, YoutubeItags.getAudioItagOfVideoFrom(ItagCategory.MP4, new java.util.HashMap<>()));
        int[] muxed = ItagsIDs.getVideoURLsItags();
        assertTrue(java.util.Arrays.stream(muxed).anyMatch(i -> i == 18));
        assertFalse(java.util.Arrays.stream(ItagsIDs.getAudioOnlyItags()).anyMatch(i -> i == 137));
    }
}
