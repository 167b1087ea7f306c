/*
 * Turns a YouTube watch URL into its video id, title, thumbnails and stream URLs keyed by itag. A
 * constructor calls construct, which takes the id from the URL's "v=" parameter and uses the given
 * video info text, or downloads it with getVideoInfo when none is given. translate then parses
 * that form-encoded text into JSON and wraps it in a Description, from which findTitle,
 * findThumbnails and findStreams fill the instance fields. The URL getters then select entries
 * from those stream maps using itag lists from ItagsIDs. Separately, translateManifest parses the
 * same kind of info text, fetches its DASH manifest and sorts the manifest's BaseURL entries into
 * audio and video maps by itag.
 */
package com.altedor.youtube;

import com.altedor.tools.ProxyHttp;
import com.altedor.tools.net.Http;
import com.altedor.tools.net.Request;
import com.altedor.tools.net.TextResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeURLTranslator {

    /**
     * Prefix for the info request that UrlInfo.get builds; the video id is appended directly after
     * the final "=".
     */
    private static final String GET_INFO_PREFIX = "https://www.youtube.com/get_video_info?html5=1&hd=1&video_id=";
    private static final String YOUTUBE_URL = "www.youtube.com";

    /**
     * Overwritten by every constructor before any request is made, so the 7000 here is only what
     * the two-argument constructors pass on.
     */
    private int timeout = 7000;
    private Description description;
    private String initialURLString;
    private JSONArray thumbnails;
    /**
     * Stays empty if construct fails before the id is assigned, for example when the info download
     * throws.
     */
    private String videoId = "";
    private String videoTitle;
    /**
     * Filled by findStreams and read by the itag URL getters; a stream whose itag appears twice
     * keeps the last entry seen.
     */
    private UrlStreams streams = new UrlStreams();
    /**
     * Charset used both to download the info and to percent-decode its values; never null after a
     * constructor, since null falls back to UTF-8.
     */
    private Charset translationCharsetUsed;

    /**
     * Runs the whole manifest lookup inside the handler's constructor and returns its translation.
     * The maps hold whatever responseHandler has added by the time Http.get returns, and they stay
     * empty if any step fails.
     */
    public static ManifestTranslation translateManifest(final String videoInfo) {
        return new ManifestTranslationHandler(videoInfo).translation;
    }

    /**
     * Builds only the videoDetails part of a Description from raw info text, always decoding as
     * UTF-8. Unlike findTitle, which falls back to "Video", any failure here yields null.
     */
    public static final String titleOf(final String videoInfo) {
        try {
            return Description.createVideoDetailsDescription(videoInfo)
                    .videoDetails.getString("title").replace("+", " ");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses form-encoded info text into a JSONObject with one entry per key, always decoding as
     * UTF-8. It is used only for the title lookup.
     */
    private static JSONObject createJsonForInfo(final String videoInfo) {
        final Charset charset = utf8Charset();
        // Split before decoding, so that an encoded "&" stays inside its value.
        try {
            final String[] pairs = videoInfo.split("&");
            JSONObject jsonDescription = new JSONObject();

            // Each value is decoded and tried first as a JSON array, then as a JSON object,
            // then stored as a plain string. Pairs with no "=" or an empty key are skipped. A
            // repeated key keeps the last value, and a pair that throws is dropped without
            // stopping the loop.
            for (String pair : pairs) {
                try {
                    final int index = pair.indexOf("=");
                    if (index > 0) {
                        final String key = pair.substring(0, index);
                        final String value = pair.substring(index + 1);

                        try {
                            jsonDescription.put(key, new JSONArray(decodeVideoInfo(value, charset)));
                        } catch (Exception e) {//Not an array
                            try {
                                jsonDescription.put(key, new JSONObject(decodeVideoInfo(value, charset)));
                            } catch (Exception e1) {//Not an object
                                jsonDescription.put(key, decodeVideoInfo(value, charset));
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            return jsonDescription;

        } catch (Exception e) {
            // Reached when the text itself cannot be split, such as a null videoInfo; a failure
            // inside one pair is caught in the loop instead.
            throw new IllegalStateException();
        }
    }

    public static boolean isYoutubeURL(String url) {
        if (url == null) {
            return false;
        }
        url = url.trim();
        if (url.startsWith(YOUTUBE_URL) || url.startsWith("https://" + YOUTUBE_URL)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Manual replacements used when URLDecoder rejects a value. The double-encoded forms ("%25"
     * followed by the code) are listed before the plain "%25" entry, so each is turned straight
     * into its character; for example "a%253Db" becomes "a=b".
     */
    private static List<Map.Entry<String, String>> decodingList() {
        final List<Map.Entry<String, String>> decodingList = new ArrayList<>();
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%253A", ":"));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%252F", "/"));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%253F", "?"));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%253D", "="));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%2526", "&"));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%2525", "%"));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%253B", ";"));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%2522", "\""));
        // Any "%25" left after the double-encoded entries becomes a lone "%". The single-encoded
        // entries after it are then applied to the result.
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%25", "%"));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%26", "&"));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%3D", "="));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%2F", "/"));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%2C", ","));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%3B", ";"));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%3A", ":"));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%2B", "+"));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%3F", "?"));
        decodingList.add(new AbstractMap.SimpleImmutableEntry<String, String>("%22", "\""));
        return decodingList;
    }

    /**
     * Decodes with URLDecoder using the charset's name, which also turns "+" into a space. If that
     * throws, for example on a "%" not followed by two hex digits, the table from decodingList is
     * applied instead, and any escape not in that table is left as it is.
     */
    public static String decodeVideoInfo(String description, Charset charset) {
        try {
            description = URLDecoder.decode(description, charset.name());
        } catch (Exception e) {
            // Each key is used as a regular expression by replaceAll, but none of the keys contain
            // special regex characters, so each one matches literally.
            for (Map.Entry<String, String> decodingEntry : decodingList()) {
                description = description.replaceAll(decodingEntry.getKey(), decodingEntry.getValue());
            }
        }
        return description;
    }

    /**
     * Same pair parsing as createJsonForInfo, but it uses the caller's charset. For example
     * "a=1&b=[2]&c&=x" gives a as the string "1" and b as a one-element array, while "c" (no "=")
     * and "=x" (empty key) are skipped.
     */
    private static Description translate(final String videoInfo, final Charset charset) {
        // Split before decoding, so that an encoded "&" stays inside its value.
        try {
            final String[] pairs = videoInfo.split("&");
            JSONObject jsonDescription = new JSONObject();

            for (String pair : pairs) {
                try {
                    final int index = pair.indexOf("=");
                    if (index > 0) {
                        final String key = pair.substring(0, index);
                        final String value = pair.substring(index + 1);

                        try {
                            jsonDescription.put(key, new JSONArray(decodeVideoInfo(value, charset)));
                        } catch (Exception e) {//Not an array
                            try {
                                jsonDescription.put(key, new JSONObject(decodeVideoInfo(value, charset)));
                            } catch (Exception e1) {//Not an object
                                jsonDescription.put(key, decodeVideoInfo(value, charset));
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            // The Description needs player_response and its streamingData to be present; if either
            // is missing, this throws and becomes the IllegalStateException below.
            return Description.fromVideoInfoJson(jsonDescription);

        } catch (Exception e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Fetches the info text once with the given timeout and charset. Only when that response is
     * marked failed with status "429" is the same URL requested again, once, through ProxyHttp.
     */
    private static String getVideoInfo(final URL url, final Charset charset, final int timeout) {
        TextResponse response;
        try {
            response = Http.get(new Request(url.toExternalForm(), timeout, charset));
        } catch (Exception e) {
            throw new RuntimeException();
        }

        // A failed response with any other status is not retried and falls through to the return.
        if (response.isFailed() && response.status().trim().equals("429")) {
            try {
                //Call http request with proxy
                response = Http.get((HttpURLConnection) new ProxyHttp().openOnProxy(url.toExternalForm()));
            } catch (Exception e) {
                // The exception message carries the original status, taken from the response that
                // caused the retry.
                throw new IllegalStateException(response.status(), null);
            }
        }

        // Returns the raw text of the last response received, which may be the proxied one.
        return response.raw();
    }

    private static boolean isPlayback(String url) {
        if (url != null) {
            String[] parts = url.replaceFirst("http://", "").replaceFirst("https://", "").split("/");
            if (parts.length > 1) {
                url = parts[1].trim();
                return url.startsWith("videoplayback");
            }
        }
        return false;
    }

    /**
     * Returns null instead of throwing on a malformed URL string.
     */
    private static URL buildURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Looks up UTF-8 by its canonical name, or else by the alias "unicode-1-1-utf-8", among the
     * charsets this runtime provides.
     */
    private static Charset utf8Charset() {
        for (Map.Entry<String, Charset> charset : Charset.availableCharsets().entrySet()) {
            if ("UTF-8".equals(charset.getKey())) {
                return charset.getValue();
            }
            for (String alias : charset.getValue().aliases()) {
                if ("unicode-1-1-utf-8".equals(alias)) {
                    return charset.getValue();
                }
            }
        }

        // Thrown only when neither the name nor the alias is found.
        throw new UnsupportedCharsetException("utf-8");
    }

    /**
     * Name of the charset chosen at construction, either UTF-8 or the caller's charset.
     */
    public String getEncoding() {
        return translationCharsetUsed.name();
    }

    public String getSourceURL() {
        return initialURLString;
    }

    /**
     * Can throw MalformedURLException from parsing the URL, or IllegalArgumentException when it
     * has no "v=" value; network and parse failures after that are absorbed by construct.
     */
    public YoutubeURLTranslator(final String url, final String description, final int timeout) throws MalformedURLException, IOException {
        this.setTimeout(timeout);
        this.initialURLString = url;

        translationCharsetUsed = utf8Charset();
        this.construct(url, description);
    }

    public YoutubeURLTranslator(final String url, final String description, final Charset charset, final int timeout) throws MalformedURLException, IOException {
        this.setTimeout(timeout);
        this.initialURLString = url;

        // A null charset means the same UTF-8 default as the charset-less constructor.
        translationCharsetUsed = charset == null ? utf8Charset() : charset;

        this.construct(url, description);
    }

    public int getTimeout() {
        return this.timeout;
    }

    private void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getVideoId() {
        return this.videoId;
    }

    /**
     * Plus signs left in the title become spaces. A missing videoDetails or title gives "Video"
     * instead of failing.
     */
    private void findTitle() {
        try {
            this.videoTitle = this.description.videoDetails.getString("title").replace("+", " ");
        } catch (Exception e) {
            this.videoTitle = "Video";
        }
    }

    public String getTitle() {
        return this.videoTitle;
    }

    /**
     * A missing "thumbnail" object makes the chained call throw, which leaves an empty array. An
     * object without "thumbnails" instead leaves the field null.
     */
    private void findThumbnails() {
        try {
            this.thumbnails = this.description.videoDetails.optJSONObject("thumbnail").optJSONArray("thumbnails");
        } catch (Exception e) {
            this.thumbnails = new JSONArray();
        }
    }

    public JSONArray getThumbnails() {
        return this.thumbnails;
    }
    /**
     * Indexes both stream arrays by their "itag", parsed from a string to an Integer. An entry
     * whose itag cannot be read or parsed is skipped. A null formats array throws out of this
     * method into construct, which also skips the adaptive loop.
     */
    private void findStreams() {
        final int normalStreamsSize = this.description.normalStreams.length();
        for (int numberOfNormalStream = 0; numberOfNormalStream < normalStreamsSize; numberOfNormalStream++) {
            final JSONObject streamsObject = this.description.normalStreams.optJSONObject(numberOfNormalStream);
            try {
                streams.normal.put(Integer.valueOf(streamsObject.getString("itag")), streamsObject);
            } catch (Exception e) {
            }
        }
        final int adaptiveStreamsSize = this.description.adaptiveStreams.length();
        for (int numberOfAdaptiveStream = 0; numberOfAdaptiveStream < adaptiveStreamsSize; numberOfAdaptiveStream++) {
            final JSONObject streamsObject = this.description.adaptiveStreams.optJSONObject(numberOfAdaptiveStream);
            try {
                streams.adaptive.put(Integer.valueOf(streamsObject.getString("itag")), streamsObject);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Steps run in order: id and info URL, info text, Description, then title, thumbnails and
     * streams. Each find method reads this.description, so none can run before translate. Any
     * exception inside the try ends the remaining steps, and the fields keep whatever was set so
     * far.
     */
    private void construct(final String url, final String description) throws MalformedURLException, IOException {
        // Kept outside the try so a bad URL or a missing video id reaches the caller instead of
        // being swallowed.
        final UrlInfo urlInfo = UrlInfo.get(new URL(url));
        try {
            // A non-blank description given by the caller is used as it is, and no network request
            // is made; null or whitespace-only text triggers the download.
            final String translationDescription = ((description == null) || (description.trim().isEmpty())) ? getVideoInfo(urlInfo.descriptionUrl,
                    translationCharsetUsed, getTimeout()) : description;
            // Assigned before translate, so the id survives even when the info text fails to
            // parse.
            this.videoId = urlInfo.videoId;

            this.description = translate(translationDescription, translationCharsetUsed);

            this.findTitle();
            this.findThumbnails();
            this.findStreams();

        } catch (Exception e) {
        }
    }

    public YoutubeURLTranslator(final String url, final String description) throws MalformedURLException, IOException {
        this(url, description, 7000);
    }

    public YoutubeURLTranslator(final String url, final String description, Charset charset) throws MalformedURLException, IOException {
        this(url, description, charset, 7000);
    }

    /**
     * Looks up each requested itag in the normal streams and keeps its "url". An itag that is
     * absent, or a stream without a string "url", is skipped. The skip-list map returns entries in
     * ascending itag order; for example itags {22, 18} with only 18 present give {18=url}.
     */
    private Map<Integer, String> getUrlsOfNormalItags(final int[] itags) {
        final Map<Integer, String> itagsToURLs = new ConcurrentSkipListMap<>();
        for (int itag : itags) {
            try {
                itagsToURLs.put(itag, this.streams.normal.get(itag).getString("url"));
            } catch (Exception e) {
            }
        }
        return itagsToURLs;
    }

    /**
     * Same lookup as getUrlsOfNormalItags, but over the adaptive streams.
     */
    private Map<Integer, String> getUrlsOfAdaptiveItags(final int[] itags) {
        final Map<Integer, String> itagsToURLs = new ConcurrentSkipListMap<>();
        for (int itag : itags) {
            try {
                itagsToURLs.put(itag, this.streams.adaptive.get(itag).getString("url"));
            } catch (Exception e) {
            }
        }
        return itagsToURLs;
    }

    /**
     * Muxed video URLs come from the normal formats, while the 3D, audio-only and video-only
     * getters below read the adaptive formats.
     */
    public Map<Integer, String> getVideoURLs() {
        return this.getUrlsOfNormalItags(ItagsIDs.getVideoURLsItags());
    }

    public Map<Integer, String> get3DVideoURLs() {
        return this.getUrlsOfAdaptiveItags(ItagsIDs.get3DItags());
    }

    public Map<Integer, String> getAudioOnlyURLs() {
        return this.getUrlsOfAdaptiveItags(ItagsIDs.getAudioOnlyItags());
    }

    public Map<Integer, String> getVideoOnlyURLs() {
        return this.getUrlsOfAdaptiveItags(ItagsIDs.getVideoOnlyItags());
    }

    /**
     * Takes the text after the first "v=" in the query, up to the next "&" or the end, and trims
     * it. For example the query "v=abc&t=10" gives index 0 and end 5, so the id is "abc".
     */
    public static String getVideoId(final URL url) {
        try {
            String query = url.getQuery();
            int index = -1;

            if (query != null) {
                index = query.indexOf("v=");
            }

            String id = "";

            // Requires at least one character after "v="; a null query, no "v=" or a trailing "v="
            // leads to the IllegalArgumentException.
            if (index != -1 && index + 2 < query.length()) {
                int end = query.indexOf('&', index + 2);
                if (end == -1) {
                    end = query.length();
                }
                id = query.substring(index + 2, end);
            } else {
                throw new MalformedURLException();
            }
            id = id.trim();
            return id;
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Any failure, including a malformed string, is reported as IllegalArgumentException.
     */
    public static String getVideoId(final String strURL) {
        try {
            return getVideoId(new URL(strURL));
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Result of translateManifest: manifest URLs keyed by itag, split by whether the itag is
     * audio-only.
     */
    public static class ManifestTranslation {
        public Map<Integer, String> videoMap = new ConcurrentHashMap<>();
        public Map<Integer, String> audioMap = new ConcurrentHashMap<>();
    }

    /**
     * Holds the state of one manifest lookup. The constructor starts it, and responseHandler and
     * addUrl fill translation.
     */
    private static class ManifestTranslationHandler {
        private Charset decodingCharset = utf8Charset();
        ManifestTranslation translation = new ManifestTranslation();
        YoutubeItags.AudioOnlyItagsValidator audioValidator = YoutubeItags.getAudioOnlyItagsValidator();

        /**
         * Navigates player_response, then streamingData, then dashManifestUrl in the parsed info.
         * If any level is missing, the chain throws, nothing is fetched and the maps stay empty.
         */
        ManifestTranslationHandler(final String videoInfo) {
            try {
                Http.get(
                        VideoInfoJsonBuilder.buildForm(videoInfo)
                                .optJSONObject("player_response")
                                .optJSONObject("streamingData")
                                .optString("dashManifestUrl"),
                        response -> responseHandler(response));
            } catch (Exception e) {
            }
        }

        /**
         * Walks the manifest text, cutting out each <BaseURL>…</BaseURL> body in turn and passing
         * on only those that contain "source/youtube".
         */
        private void responseHandler(String response) {
            try {
                int start = 0;

                while (true) {
                    start = response.indexOf("<BaseURL>", start);
                    if (start < 0)
                        break;

                    // Nine is the length of "<BaseURL>", so start now points at the first
                    // character of the URL.
                    start += 9;
                    int end = response.indexOf("</BaseURL>", start);

                    // With no closing tag, start is left just after the opening tag, so the next
                    // search looks for a later <BaseURL> or ends the loop.
                    if (end > 0) {
                        String url = response.substring(start, end);
                        start = end + 10; //"</BaseURL>".length()

                        try {
                            if (url.contains("source/youtube")) {
                                addUrl(url);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Reads the number between "/itag/" and the next "/"; for example
         * ".../itag/140/source/youtube/..." gives 140. The audio validator decides which map it
         * goes into, and a repeated itag replaces the earlier URL.
         */
        private void addUrl(String url) {
            try {
                int itagIndex = url.indexOf("/itag");
                if (itagIndex > 0) {
                    int numberStart = itagIndex + 6; // "/itag/".length
                    int numberEnd = url.indexOf("/", numberStart);
                    // If no "/" follows the number, numberEnd is -1 and substring throws, so the
                    // URL is dropped by the catch.
                    int itag = Integer.valueOf(url.substring(numberStart, numberEnd));

                    if (audioValidator.isAudioOnlyItag(itag)) {
                        translation.audioMap.put(itag, url);
                    } else {
                        translation.videoMap.put(itag, url);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same pair parsing as translate, always decoding as UTF-8, but it returns the raw JSONObject
     * for the manifest lookup.
     */
    private static class VideoInfoJsonBuilder {
        private Charset decodingCharset = utf8Charset();

        static JSONObject buildForm(final String videoInfo) {
            return new VideoInfoJsonBuilder().build(videoInfo);
        }

        /**
         * A failure to split the text is reported as IllegalArgumentException here, rather than
         * the IllegalStateException used by the other two parsers.
         */
        JSONObject build(String videoInfo) {

            // Split before decoding, so that an encoded "&" stays inside its value.

            JSONObject jsonObject = null;

            try {
                final String[] pairs = videoInfo.split("&");
                jsonObject = new JSONObject();

                for (String pair : pairs) {
                    try {
                        final int index = pair.indexOf("=");
                        if (index > 0) {
                            final String key = pair.substring(0, index);
                            final String value = pair.substring(index + 1);

                            try {
                                jsonObject.put(key, new JSONArray(decodeVideoInfo(value, decodingCharset)));
                            } catch (Exception e) {//Not an array
                                try {
                                    jsonObject.put(key, new JSONObject(decodeVideoInfo(value, decodingCharset)));
                                } catch (Exception e1) {//Not an object
                                    jsonObject.put(key, decodeVideoInfo(value, decodingCharset));
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                return jsonObject;
            } catch (Exception e) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Streams by itag: normal holds streamingData "formats" and adaptive holds "adaptiveFormats".
     */
    private static final class UrlStreams {
        public Map<Integer, JSONObject> normal = new ConcurrentHashMap<>();
        public Map<Integer, JSONObject> adaptive = new ConcurrentHashMap<>();
    }

    /**
     * Pairs a video id with the info request URL built from it; get is the only method that fills
     * the fields.
     */
    public static final class UrlInfo {
        public URL descriptionUrl;
        public String videoId;

        /**
         * Builds a relative info path for the same id that get would extract; it throws
         * IllegalArgumentException when the URL is malformed or has no "v=" value.
         */
        public static String getInfoPath(final String strURL) {
            try {
                return "get_video_info?html5=1&video_id=" + getVideoId(new URL(strURL));
            } catch (Exception e) {
                throw new IllegalArgumentException();
            }
        }

        public static String getDetailsInfoPath(final String strURL) {
            try {
                return "get_video_info?hd=1&el=detailpage&html5=1&video_id=" + getVideoId(new URL(strURL));
            } catch (Exception e) {
                throw new IllegalArgumentException();
            }
        }

        /**
         * Puts the mobile host in front of the detail-page path, with the same id extraction and
         * exceptions as getDetailsInfoPath.
         */
        public static String buildDetailsInfoUrl(final String strURL) {
            return "https://" + "m.youtube.com/" + getDetailsInfoPath(strURL);
        }

        /**
         * getVideoId throws IllegalArgumentException when there is no "v=" value; the id is
         * appended to GET_INFO_PREFIX without encoding.
         */
        public static UrlInfo get(final URL url) throws MalformedURLException {

            final UrlInfo urlInfo = new UrlInfo();
            urlInfo.videoId = getVideoId(url);

            urlInfo.descriptionUrl = new URL(GET_INFO_PREFIX + urlInfo.videoId);

            return urlInfo;
        }
    }

    /**
     * Parts of the parsed player_response that the translator reads: the video details and the two
     * stream format arrays.
     */
    private static final class Description {
        public JSONObject videoDetails;
        public JSONArray normalStreams;
        public JSONArray adaptiveStreams;

        /**
         * optJSONObject returns null for a missing player_response or streamingData, so the next
         * call throws; missing format arrays just leave null fields.
         */
        private static final Description fromVideoInfoJson(final JSONObject videoInfoForm) {
            final Description description = new Description();

            description.videoDetails = videoInfoForm.optJSONObject("player_response").optJSONObject("videoDetails");
            description.normalStreams = videoInfoForm.optJSONObject("player_response").optJSONObject("streamingData").optJSONArray("formats");
            description.adaptiveStreams = videoInfoForm.optJSONObject("player_response").optJSONObject("streamingData").optJSONArray("adaptiveFormats");

            return description;
        }

        /**
         * Fills only videoDetails, leaving both stream arrays null; this is enough for titleOf.
         */
        static Description createVideoDetailsDescription(final String videoInfo) {
            Description description = new Description();
            description.videoDetails = YoutubeURLTranslator.createJsonForInfo(videoInfo).optJSONObject("player_response").optJSONObject("videoDetails");
            return description;
        }
    }
}
