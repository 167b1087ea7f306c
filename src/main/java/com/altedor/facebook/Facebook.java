/*
 * Builds link records for Facebook and Instagram pages out of their HTML. Each public builder
 * either fetches a URL with Http.getAsync or wraps HTML the caller already holds in an Async. The
 * parsed FacebookVideoInfo or InstagramFileInfo then goes to the consumer, or null goes there if
 * parsing throws. Titles, video, audio and image values are picked out of the markup with the
 * Strings helpers. Links are kept only if the java.net.URL constructor accepts them. The isX
 * checks are independent host tests that share no state with the builders.
 */
package com.altedor.facebook;

import com.altedor.tools.Async;
import com.altedor.tools.ObjectConsumer;
import com.altedor.tools.Strings;
import com.altedor.tools.UTF8Decoder;
import com.altedor.tools.UrlHosts;
import com.altedor.tools.net.Http;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Facebook {

    public static boolean isFacebook(String url) {

        return new UrlHosts(new String[]{"facebook.com"}).isHostUrl(url);

    }

    public static boolean isFacebookGroup(String url) {

        return new UrlHosts(new String[]{"facebook.com/groups"}).isHostUrl(url);

    }

    public static boolean isInstagram(String url) {

        return new UrlHosts(new String[]{"instagram.com"}).isHostUrl(url);

    }

    /**
     * Nothing is parsed here; the HTML reaches provideInfoTo only once the fetch completes.
     */
    public static Async buildFacebookVideoInfoFrom(String url, ObjectConsumer<FacebookVideoInfo> c) {

        return Http.getAsync(url, html -> provideInfoTo(html, c));

    }

    public static Async buildFacebookVideoInfoFromOfData(String html, String title,
                                                         ObjectConsumer<FacebookVideoInfo> c) {

        // No network access: the caller supplies both the HTML and a fallback title, and parsing
        // runs inside the returned Async.
        return new Async(() -> provideInfoOfDataTo(html, title, c));

    }

    private static void provideInfoTo(String html, ObjectConsumer<FacebookVideoInfo> c) {

        // Any exception, including one thrown by the consumer itself, ends in c.accept(null), so a
        // consumer that throws on its first call is called a second time with null.
        try {

            c.accept(buildFacebookVideoInfo(html));

        } catch (Exception e) {

            c.accept(null);

        }

    }

    private static void provideInfoOfDataTo(String html, String title, ObjectConsumer<FacebookVideoInfo> c) {

        try {

            c.accept(buildFacebookVideoInfoOfData(html, title));

        } catch (Exception e) {

            c.accept(null);

        }

    }

    private static FacebookVideoInfo buildFacebookVideoInfo(String html) {

        FacebookVideoInfo info = new FacebookVideoInfo();

        info.title = Strings.pickAsHtmlTag("title", html);
        // A page without a usable title tag still yields the name "facebookfile".
        info.title = info.title == null ? "facebookfile" : info.title;

        info.hdUrl = Strings.pickAsJson("hd_src", html);
        // Only a syntax check: a null or malformed value becomes null and no request is made.
        info.hdUrl = nullOnInvalidUrl(info.hdUrl);
        info.sdUrl = Strings.pickAsJson("sd_src", html);
        info.sdUrl = nullOnInvalidUrl(info.sdUrl);

        String audioJson = Strings.pickArrayAsJson("audio", html);
        // If no audio list can be read, the exception is swallowed and audioUrls stays null or
        // empty; the title and video links are still returned.
        try {
            info.audioUrls = Strings.pickFromJsonArray(audioJson, "url");
            info.audioUrls = nullOnInvalidUrl(info.audioUrls);

            int size = info.audioUrls == null ? 0 : info.audioUrls.size();
            for (int i = 0; i < size; i++) {

                // Backslashes are stripped only after validation, so every kept entry has passed
                // the URL check in its escaped form.
                String url = Strings.removeAll("\\", info.audioUrls.get(i));
                info.audioUrls.set(i, url);

            }

        } catch (Exception e) {
        }
        return info;

    }

    /**
     * True only when data parsing yields a non-blank sdUrl; any exception while parsing counts as
     * invalid.
     */
    public static boolean isValidFacebookData(String html, String title) {

        boolean valid = false;

        try {
            FacebookVideoInfo info = buildFacebookVideoInfoOfData(html, title);
            if (info.sdUrl != null && !info.sdUrl.trim().isEmpty())
                valid = true;
        } catch (Exception e) {
        }

        return valid;
    }

    /**
     * Takes the first "og:title", then the first content=" after it, and returns the text up to
     * the next quote, trimmed. For example, og:title" content=" My Clip " gives "My Clip". A match
     * at index 0 is ignored because the test is index > 0. If nothing is found, or the HTML is
     * null, the title argument is returned.
     */
    private static String findOgTitle(String html, String title) {

        String value = null;

        try {

            int index = html.indexOf("og:title");

            if (index > 0) {
                String keyStart = "content=\"";
                int keyIndex = html.indexOf(keyStart, index);
                if (keyIndex > 0) {
                    int startIndex = keyIndex + keyStart.length();
                    int endIndex = html.indexOf("\"", startIndex);
                    if (endIndex > 0) {
                        value = html.substring(startIndex, endIndex).trim();
                    }
                }
            }

        } catch (Exception e) {
        }

        return value == null || value.length() <= 0 ? title : value;

    }

    private static FacebookVideoInfo buildFacebookVideoInfoOfData(String html, String title) {

        FacebookVideoInfo info = new FacebookVideoInfo();

        // Title priority: og:title first, then the caller's title, then the page's title tag, then
        // "facebookfile".
        title = findOgTitle(html, title);

        info.title = (title == null || title.trim().length() == 0) ?
                Strings.pickAsHtmlTag("title", html) :
                title;
        info.title = info.title == null ? "facebookfile" : info.title;

        info.sdUrl = Strings.pickFrom(html, "video&quot;", "&quot;,");

        // Unescapes &quot;, &amp; and backslashes, then cuts at the first "http" so that only the
        // URL remains.
        try {
            // A null fragment from pickFrom also throws here and is caught below.
            info.sdUrl = info.sdUrl.replace("video&quot;", "");
            info.sdUrl = info.sdUrl.replace("&quot;", "");
            info.sdUrl = info.sdUrl.replace("&amp;", "&");
            info.sdUrl = info.sdUrl.replace("\\", "");

            int index = info.sdUrl.indexOf("http");
            info.sdUrl = info.sdUrl.substring(index);
            info.sdUrl = nullOnInvalidUrl(info.sdUrl);
        } catch (Exception e) {
            // A fragment with no URL in it is no SD link.
            info.sdUrl = null;
        }

        String audioJson = Strings.pickArrayAsJson("audio", html);
        try {
            info.audioUrls = Strings.pickFromJsonArray(audioJson, "url");
            info.audioUrls = nullOnInvalidUrl(info.audioUrls);

            int size = info.audioUrls == null ? 0 : info.audioUrls.size();
            for (int i = 0; i < size; i++) {

                String url = Strings.removeAll("\\", info.audioUrls.get(i));
                info.audioUrls.set(i, url);

            }

        } catch (Exception e) {
        }
        return info;

    }

    private static String nullOnInvalidUrl(String url) {

        try {

            new URL(url);

            return url;

        } catch (Exception e) {

            return null;

        }

    }

    /**
     * Invalid entries are dropped rather than kept as nulls, so the result can be shorter than the
     * input; order is kept. A null list throws, and the callers' catch blocks absorb that.
     */
    private static List<String> nullOnInvalidUrl(List<String> urls) {

        List<String> items = new ArrayList<>();

        int size = urls.size();

        for (int i = 0; i < size; i++) {

            String url = nullOnInvalidUrl(urls.get(i));
            if (url != null) items.add(url);

        }

        return items;

    }

    public static Async buildInstagramFileInfo(String url, ObjectConsumer<InstagramFileInfo> c) {

        return Http.getAsync(url, html -> {

            try {

                c.accept(buildInstagramInfo(html));

            } catch (Exception e) {

                c.accept(null);

            }

        });

    }

    private static InstagramFileInfo buildInstagramInfo(String html) {

        InstagramFileInfo info = new InstagramFileInfo();

        info.title = Strings.pickAsHtmlTag("title", html);
        // Strips the "on Instagram:" phrase from the page title and falls back to "instagramfile"
        // when there is no title.
        info.title = info.title == null ? "instagramfile" : Strings.removeAll("on Instagram:", info.title);

        info.videoUrl = Strings.pickAsJson("video_url", html);
        info.videoUrl = UTF8Decoder.decode(info.videoUrl);

        info.mainImageUrl = Strings.pickAsJson("display_url", html);
        info.mainImageUrl = UTF8Decoder.decode(info.mainImageUrl);

        String arrayJson = Strings.pickArrayAsJson("display_resources", html);

        try {

            // The three lists are read separately and paired by position within the
            // display_resources array.
            List<String> urls = Strings.pickFromJsonArray(arrayJson, "src");
            List<String> widths = Strings.pickFromJsonArray(arrayJson, "config_width");
            List<String> heights = Strings.pickFromJsonArray(arrayJson, "config_height");

            info.images = new ArrayList<>();
            int size = urls.size();
            int sizeW = widths.size();
            int sizeH = heights.size();

            // size becomes the smallest of the three counts. With 3 srcs, 3 widths and 2 heights,
            // size is 2.
            size = size <= sizeW ? size : sizeW;
            size = size <= sizeH ? size : sizeH;

            // An image is created for every src, so in the 3/3/2 example the third image keeps a
            // null width and a null height.
            for (String str : urls) {

                InstagramImage image = new InstagramImage();
                info.images.add(image);
                image.url = str;
                image.url = UTF8Decoder.decode(image.url);

            }

            for (int i = 0; i < size; i++) info.images.get(i).width = widths.get(i);

            for (int i = 0; i < size; i++) info.images.get(i).height = heights.get(i);

        } catch (Exception e) {

        }

        return info;

    }

}
