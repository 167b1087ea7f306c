/*
 * Checks RemoteFileTools.info against a LocalServer. The name comes from Content-Disposition, or
 * else from the link's last path segment, percent-decoded and without its query. The length and
 * type come from the answer, and the reported url is the one finally reached after redirects. A
 * Google search redirect link is unwrapped to its url parameter before the probe, and an
 * unreachable address comes out as a RuntimeException.
 */
package com.altedor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altedor.testing.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class RemoteFileToolsTest {

    @Test
    public void infoReadsNameSizeAndTypeOfTheServedFile() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/get", "application/pdf", new byte[1234],
                    "Content-Disposition", "attachment; filename=\"report 2020.pdf\"");
            // Contexts match on the path only, so /get answers /get?id=7, and the reported url
            // still carries the query.
            RemoteFileTools.RemoteFileInfo info = RemoteFileTools.info(server.url("/get?id=7"));
            assertEquals("report 2020.pdf", info.name);
            assertEquals(1234, info.length);
            assertEquals("application/pdf", info.type);
            assertEquals(server.url("/get?id=7"), info.url);
        }
    }

    @Test
    public void infoFollowsARedirectToTheServedFile() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/files/song.mp3", "audio/mpeg", new byte[300]);
            // The redirect target is relative, so info has to resolve it against the first URL to
            // reach the file.
            server.redirect("/short", "/files/song.mp3");
            RemoteFileTools.RemoteFileInfo info = RemoteFileTools.info(server.url("/short"));
            assertTrue(info.url, info.url.endsWith("/files/song.mp3"));
            assertEquals(300, info.length);
            assertEquals("audio/mpeg", info.type);
        }
    }

    @Test
    public void aNameFromTheLinkIsPercentDecodedWithOrWithoutAQuery() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // A context on /files/ answers every path under it, so this one serve covers both
            // requests below.
            server.serve("/files/", "audio/mpeg", new byte[300]);
            assertEquals("my song.mp3", RemoteFileTools.info(server.url("/files/my%20song.mp3")).name);
            assertEquals("my song.mp3", RemoteFileTools.info(server.url("/files/my%20song.mp3?x=1")).name);
        }
    }

    @Test
    public void aGoogleSearchRedirectLinkIsUnwrappedBeforeTheProbe() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/clip.mp4", "video/mp4", new byte[50]);
            // URLEncoder escapes the colon and slashes of the local URL, so info has to decode the
            // url parameter; only the local server is then contacted.
            RemoteFileTools.RemoteFileInfo info = RemoteFileTools.info(
                    "https://www.google.com/url?sa=t&url=" + URLEncoder.encode(server.url("/clip.mp4"), "UTF-8") + "&ved=1");
            assertEquals("clip.mp4", info.name);
            assertEquals("video/mp4", info.type);
        }
    }

    @Test(expected = RuntimeException.class)
    public void infoOfAnUnreachableUrlThrows() {
        // Nothing normally listens on loopback port 1, so the connection is refused.
        RemoteFileTools.info("http://127.0.0.1:1/nothing");
    }
}
