package com.altedor.youtube;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Class for translating YouTube page URLs into the real video file
 * URLs.
 */
public class YoutubeURLTranslator3 {

    private static final String YOUTUBE_URL = "www.youtube.com";

    private int timeout = 7000;
    
    /**
     * Maps are keyed by itag and kept sorted by it. They are filled once during construction.
     */
    private final Map<Integer, String> videoURLsMap = new ConcurrentSkipListMap<>();
    private final Map<Integer, String> video3DURLsMap = new ConcurrentSkipListMap<>();
    private final Map<Integer, String> audioOnlyURLsMap = new ConcurrentSkipListMap<>();
    private final Map<Integer, String> videoOnlyURLsMap = new ConcurrentSkipListMap<>();

    private String initialURLString, videoTitle;

    private Charset translationCharsetUsed;

    /**
     * Check whether the URL associated with this object is a genuine
     * YouTube URL.
     * 
     * @param url URL string to test.
     * @return Whether the given URL is a genuine YouTube one.
     */
    public static boolean isYoutubeURL(String url) {
	if (url != null) {
	    final String actualURL = url.trim();
	    return actualURL.startsWith(YOUTUBE_URL) || actualURL.startsWith("https://" + YOUTUBE_URL);
	} else {
	    return false;
	}
    }
    
    private static List<Entry<String, String>> decodingList() {
	final List<Entry<String, String>> list = new ArrayList<>();
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%253A", ":"));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%252F", "/"));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%253F", "?"));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%253D", "="));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%2526", "&"));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%2525", "%"));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%253B", ";"));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%2522", "\""));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%25", "%"));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%26", "&"));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%3D", "="));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%2F", "/"));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%2C", ","));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%3B", ";"));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%3A", ":"));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%2B", "+"));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%3F", "?"));
	list.add(new AbstractMap.SimpleImmutableEntry<String, String>("%22", "\""));
	return list;
    }
    
    private static List<String> queryList() {
	final List<String> list = new ArrayList<>();
	list.add("clen=");
	list.add("ipbits=");
	list.add("initcwndbps=");
	list.add("aitags=");
	list.add("expire=");
	list.add("mime=");
	list.add("pl=");
	list.add("itag=");
	list.add("dur=");
	list.add("source=");
	list.add("keepalive=");
	list.add("requiressl=");
	list.add("gcr=");
	list.add("lmt=");
	list.add("mv=");
	list.add("ei=");	
	list.add("mn=");	
	list.add("mm=");	
	list.add("id=");
	list.add("key=");
	list.add("ip=");		
	list.add("gir=");
	list.add("mt=");
	list.add("ms=");
	list.add("ratebypass=");
	list.add("alr=");
	list.add("signature=");	
	list.add("upn=");
	list.add("sver=");
	list.add("cver=");
	list.add("fps=");	
	list.add("pcm2cms=");	
	list.add("fallback_host=");
	list.add("nh=");
	return list;
    }
    
    private static String[] sparamsValues() {
	return new String[] {"aitags", "clen", "dur", "ei", "gcr", "gir", "id", "initcwndbps", "ip", "ipbits", "itag", "keepalive", "lmt", "mime", "mm", "mn", "ms", "mv", "pcm2cms", "pl", "ratebypass", "requiressl", "source", "upn", "expire" };
    }
    
    private static List<Map.Entry<Integer, String>> itagList() {
	final List<Map.Entry<Integer, String>> list = new ArrayList<>();
	final int[] itags = {5, 13, 17, 18, 22, 34, 35, 36, 37, 38, 43, 44, 45, 46, 59, 78, 82, 83, 84, 85, 100, 101, 102, 133, 134, 135, 136, 137, 139, 140, 141, 160, 171, 172, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 264, 266, 271, 272, 278, 298, 302, 313};
	for (int itag : itags) {list.add(new AbstractMap.SimpleImmutableEntry<Integer, String>(itag, "itag=" + itag));}
	return list;
    }

    /**
     * The id comes from the page URL's query; the info request always goes to the fixed host over
     * https.
     */
    private static URL getInfoURL(URL sourceURL) throws MalformedURLException {
	return new URL("https://" + YOUTUBE_URL + "/get_video_info?" + getVideoId(sourceURL));
    }

    private static String getVideoId(URL sourceURL) throws MalformedURLException {
	String videoId = null;
	final String query = sourceURL.getQuery();
	// The first "v=" anywhere in the query is taken, and at least one character must follow it.
	// For example, "v=abc&t=10" gives "video_id=abc".
	int vInd = query != null ? query.indexOf("v=") : -1;
	if (vInd != -1 && vInd + 2 < query.length()) {
	    vInd += 2;
	    int ampInd = query.indexOf('&', vInd);
	    videoId = "video_id=" + query.substring(vInd, ampInd == -1 ? query.length() : ampInd).trim();
	} else {
	    // Also thrown when the URL has no query at all.
	    throw new MalformedURLException();
	}
	return videoId;
    }

    private static String getVideoInfo(URL videoInfoURL, Charset encoding, int timeout) throws IOException {
	final URLConnection urlConnection = videoInfoURL.openConnection();
	urlConnection.setDoInput(true);
	urlConnection.setConnectTimeout(timeout);
	urlConnection.setReadTimeout(timeout);
	
	// Chunks of up to 100 chars are appended. A short read is trimmed first so unused array slots
	// are not added to the result.
	try (final InputStreamReader is = new InputStreamReader(urlConnection.getInputStream(), encoding);) {
	    String result = "";
	    int charsRead = 0;
	    do {
		char[] chars = new char[100];
		charsRead = is.read(chars, 0, chars.length);
		if (charsRead != -1) {
		    if (charsRead < chars.length) {
			chars = Arrays.copyOf(chars, charsRead);
		    }
		    result += String.valueOf(chars);
		}
	    } while (charsRead != -1);
	    return result;
	}
    }

    private static Map.Entry<String, Map<Integer, String>> translate(String videoInfo, Charset encoding) {
	// buffer starts empty, so any non-empty input is decoded at least once. Each pass that removes
	// an escape shortens the string by 2 chars. For example, "%253A" becomes "%3A" (5 to 3 chars),
	// then ":" (1), then stays ":" and the loop stops.
	String result = videoInfo, buffer = "";
	// Decode repeatedly until a pass no longer changes the length.
	while (result.length() != buffer.length()) {
	    buffer = result;
	    result = decodeVideoInfo(result, encoding);
	}
	final String title = findVideoTitle(result);
	// The page is split into URL fragments, and each fragment keyed by "itag=N" is matched against
	// the supported list.
	final List<Entry<String, String>> urlList = buildURLsWithCorrectedQuery(splitVideoInfoToURLs(result), queryList());
	final Map<Integer, String> fileURLs = identifyByItag(urlList, itagList());
	return new AbstractMap.SimpleImmutableEntry<>(title, fileURLs);
    }

    /**
     * Decodes one level of URL encoding of the video info page for the
     * youtube video. Some of the URL parameters have multiple levels of
     * encoding in them. If URLDecoder.decode fails, the known encoded
     * sequences are replaced manually instead.
     */
    private static String decodeVideoInfo(String videoInfo, Charset encoding) {
	String decoded;
	try {
	    // URLDecoder throws IllegalArgumentException on an incomplete or non-hex escape such as a
	    // trailing "%". The table below is then used instead.
	    decoded = URLDecoder.decode(videoInfo, encoding.name());
	} catch (Exception e) {
	    // Order matters: the double-encoded "%25xx" keys come before "%25" so that "%253A" is
	    // replaced whole. Otherwise "%25" would consume its prefix and leave "3A".
	    for (Entry<String, String> pair : decodingList()) {
		videoInfo = videoInfo.replaceAll(pair.getKey(), pair.getValue());
	    }
	    decoded = videoInfo;
	}
	return decoded;
    }

    private static String findVideoTitle(String videoInfo) {
	String result = null;
	// The value runs from the first "title=" to the next '&' or the end. The result is null if
	// there is no "title=" or nothing follows it.
	int titleInd = videoInfo.indexOf("title=");
	if (titleInd != -1 && titleInd + 6 < videoInfo.length()) {
	    titleInd += 6;
	    int ampInd = videoInfo.indexOf('&', titleInd);
	    result = videoInfo.substring(titleInd, ampInd == -1 ? videoInfo.length() : ampInd);
	}
	return result;
    }

    private static List<String> splitVideoInfoToURLs(String videoInfo) {
	// The "http" separator is removed here and added back to every piece in
	// buildURLsWithCorrectedQuery, including the text before the first URL.
	return Arrays.asList(videoInfo.split("http"));
    }

    private static List<Map.Entry<String, String>> buildURLsWithCorrectedQuery(List<String> splittedVideoInfoParts, List<String> queryList) {
	final List<Map.Entry<String, String>> URLs = new ArrayList<>();
	for (final String splittedVideoInfoPart : splittedVideoInfoParts) {
	    String urlPart = "http" + splittedVideoInfoPart.replace("\\u0026", "&");
	    int itagInd = urlPart.indexOf("itag=");
	    if (itagInd > -1) {
		// The key is "itag=N" up to the next '&'. For example, "...&itag=22&mime=..." gives
		// "itag=22". Pieces without "itag=" are dropped.
		final String itagKey = urlPart.substring(itagInd).trim();
		final int secondAmp = itagKey.indexOf("&");
		URLs.add(new AbstractMap.SimpleImmutableEntry<>(secondAmp > 0 ? itagKey.substring(0, secondAmp) : itagKey, urlPart));
	    }
	}
	return URLs;
    }

    /*
     * Checks whether the first path segment of the URL starts with "videoplayback".
     */
    private static boolean isPlayback(String videoUrl) {
	if (videoUrl != null) {
	    // Only the path segment after the host is checked. Input without a '/' after the host
	    // gives false.
	    final String[] splittedURL = videoUrl.replaceFirst("http://", "").replaceFirst("https://", "").split("/");
	    if (splittedURL.length > 1) {
		splittedURL[1] = splittedURL[1].trim();
		return (splittedURL[1].startsWith("videoplayback"));
	    } else {
		return false;
	    }
	} else {
	    return false;
	}
    }

    private static Map<Integer, String> identifyByItag(List<Entry<String, String>> videoInfoURLs, List<Entry<Integer, String>> supportedItags) {
	final Map<Integer, String> supportedItagURLs = new ConcurrentSkipListMap<>();
	for (Entry<String, String> urlEntry : videoInfoURLs) {
	    final String itagKey = urlEntry.getKey();
	    int itag = -1;
	    if (itagKey != null) { 
		for (Entry<Integer, String> itagEntry : supportedItags) {
		    // Matching is exact on the "itag=N" string, so a key with trailing text that was not
		    // cut at '&' matches nothing.
		    itag = itagKey.equals(itagEntry.getValue()) ? itagEntry.getKey() : -1;
		    if (itag != -1) break;
		}
	    }
	    if (itag != -1) {
		// When several URLs share an itag, the last one seen wins.
		supportedItagURLs.put(itag, urlEntry.getValue());
	    }
	}
	return supportedItagURLs;
    }

    private static URL buildURL(String videoURL) {
	try {
	    return new URL(videoURL);
	} catch (MalformedURLException e) {
	    // Nothing here, just return null
	}
	return null;
    }

    /**
     * Only formats present in source are copied. Entries already in target are overwritten, never
     * removed.
     */
    private static void updateURLsMapWith(Map<Integer, String> target, Map<Integer, String> source, int[] formats) {
	for (int format : formats) {
	    final String url = source.get(format);
	    if (url != null) {
		target.put(format, url);
	    }
	}
    }

    /**
     * @return Itags of the regular video formats.
     */
    private static int[] getVideoURLsItags() {
	// Together these four groups partition itagList(). An itag added there must also be added to
	// one group, or it is matched and then never exposed.
	return new int[] { 5, 13, 17, 18, 22, 34, 35, 36,
					37, 38, 43, 44, 45, 46, 59, 78 };
    }

    private static int[] get3DItags() {
	return new int[] { 82, 83, 84, 85, 100, 101, 102 };
    }

    private static int[] getAudioOnlyItags() {
	return new int[] { 139, 140, 141, 171, 172, 249, 250, 251 };
    }

    private static int[] getVideoOnlyItags() {
	return new int[] { 133, 134, 135, 136, 137, 160, 242, 243, 244, 245, 246, 247, 248, 264, 266, 271, 272, 278, 298, 302, 313 };
    }
    
    private static Charset utf8Charset() {
	// The charset is looked up by canonical name or by alias. If neither is found,
	// UnsupportedCharsetException is thrown.
	for (Entry<String, Charset> encoding : Charset.availableCharsets().entrySet()) {
	    if("UTF-8".equals(encoding.getKey())) return encoding.getValue();
	    for (String alias : encoding.getValue().aliases()) {
		if("unicode-1-1-utf-8".equals(alias)) return encoding.getValue();
	    }
	}
	throw new UnsupportedCharsetException("utf-8");
    }
    
    /**
     * Will return the encoding used for the translation (given to the constructor or UTF-8).
     * @return Encoding used on HTML page.
     */
    public String getEncoding() {
	return this.translationCharsetUsed.name();
    }
    
    /**
     * Will return the source URL given to the constructor.
     * @return Source URL string.
     */
    public String getSourceURL() {
	return this.initialURLString;
    }
    
    /**
     * Will return the title of the Youtube page.
     * @return the title of the page or null, if it was not found.
     */
    public String getTitle() {
	return videoTitle;
    }
    
    /**
     * Will translate a given string that represents a Youtube URL
     * into a Map which maps quality strings into actual file URL
     * strings.
     * 
     * @param sourceURL String that represents a YouTube video URL.
     * @throws MalformedURLException URL is not valid.
     * @throws IOException If the URL cannot be read for some reason.
     */
    public YoutubeURLTranslator3(String sourceURL, String page, int timeout) throws MalformedURLException, IOException  {
	this.setTimeout(timeout);
	this.initialURLString = sourceURL;
	this.translationCharsetUsed = utf8Charset();
	// The info URL is built even when a page is supplied. A source URL without a usable "v="
	// therefore throws before any translation.
	final URL infoURL = getInfoURL(new URL(sourceURL));
	// A non-blank page is translated directly and no request is made. A null or whitespace-only
	// page triggers a fetch using the timeout set above.
	final Map.Entry<String, Map<Integer, String>> titleAndURLs = translate(page != null && !page.trim().isEmpty() ? page : getVideoInfo(infoURL, this.translationCharsetUsed, this.getTimeout()), this.translationCharsetUsed);
	this.videoTitle = titleAndURLs.getKey();
	this.updateURLsMaps(titleAndURLs.getValue());
    }
    
    /**
     * Will translate a given string that represents a Youtube URL
     * into a Map which maps quality strings into actual file URL
     * strings.
     * 
     * @param sourceURL String that represents a YouTube video URL.
     * @throws MalformedURLException URL is not valid.
     * @throws IOException If the URL cannot be read for some reason.
     */
    public YoutubeURLTranslator3(String sourceURL, String page, Charset encoding, int timeout) throws MalformedURLException, IOException  {
	this.setTimeout(timeout);
	this.initialURLString = sourceURL;
	// A null encoding falls back to UTF-8, the same default the three-argument constructor uses.
	this.translationCharsetUsed = encoding == null ? utf8Charset() : encoding;
	final URL infoURL = getInfoURL(new URL(sourceURL));
	final Map.Entry<String, Map<Integer, String>> titleAndURLs = translate(page != null && !page.trim().isEmpty() ? page : getVideoInfo(infoURL, this.translationCharsetUsed, this.getTimeout()), this.translationCharsetUsed);
	this.videoTitle = titleAndURLs.getKey();
	this.updateURLsMaps(titleAndURLs.getValue());
    }
    
    /**
     * Will return the Timeout value in milliseconds.
     * Default initial value is 7000ms.
     * @return the timeout in milliseconds
     */
    public int getTimeout() {
        return this.timeout;
    }

    /**
     * Will set the Timeout as amount of milliseconds.
     * Default initial value is 7000ms.
     * @param timeout the timeout to set
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    /**
     * Will translate a given string that represents a Youtube URL
     * into a Map which maps quality strings into actual file URL
     * strings. Encoding is set to UTF-8.
     * 
     * @param sourceURL String that represents a YouTube video URL.
     * @throws MalformedURLException URL is not valid.
     * @throws IOException If the URL cannot be read for some reason.
     */
    public YoutubeURLTranslator3(String sourceURL, String page) throws MalformedURLException, IOException  {
	// Uses UTF-8 and the default 7000 ms timeout.
	this(sourceURL, page, 7000);
    }
    
    /**
     * Will translate a given string that represents a Youtube URL
     * into a Map which maps quality strings into actual file URL
     * strings.
     * 
     * @param sourceURL String that represents a YouTube video URL.
     * @throws MalformedURLException URL is not valid.
     * @throws IOException If the URL cannot be read for some reason.
     */
    public YoutubeURLTranslator3(String sourceURL, String page, Charset encoding) throws MalformedURLException, IOException  {
	this(sourceURL, page, encoding, 7000);
    }

    private void updateURLsMaps(Map<Integer, String> urls) {
	updateVideoURLsMap(urls);
	updateAudioURLsMap(urls);
	update3DVideoURLsMap(urls);
	updateAudioURLsMap(urls);
	updateVideoOnlyURLsMap(urls);
    }
    
    /**
     * Will return the supported video formats.
     * @return Map containing the supported video format video URLs.
     */
    public Map<Integer, String> getVideoURLs() {
	// A copy is returned, so callers cannot change the stored map.
	return new ConcurrentSkipListMap<>(this.videoURLsMap);
    }
    
    private void updateVideoURLsMap(Map<Integer, String> urls) {
	YoutubeURLTranslator3.updateURLsMapWith(videoURLsMap, urls, YoutubeURLTranslator3.getVideoURLsItags());
    }
    
    /**
     * Will return the supported 3D video formats.
     * @return Map containing the supported 3D video format video URLs.
     */
    public Map<Integer, String> get3DVideoURLs() {
	return new ConcurrentSkipListMap<>(this.video3DURLsMap);
    }
    
    private void update3DVideoURLsMap(Map<Integer, String> urls) {
	YoutubeURLTranslator3.updateURLsMapWith(video3DURLsMap, urls, YoutubeURLTranslator3.get3DItags());
    }
    
    /**
     * Will return the supported audio only file formats.
     * @return Map containing the audio-only formats.
     */
    public Map<Integer, String> getAudioOnlyURLs() {
	return new ConcurrentSkipListMap<>(this.audioOnlyURLsMap);
    }
    
    private void updateAudioURLsMap(Map<Integer, String> urls) {
	YoutubeURLTranslator3.updateURLsMapWith(audioOnlyURLsMap, urls, YoutubeURLTranslator3.getAudioOnlyItags());
    }
    
    /**
     * Will return the supported video only file formats.
     * @return Map containing the video-only formats.
     */
    public Map<Integer, String> getVideoOnlyURLs() {
	return new ConcurrentSkipListMap<>(this.videoOnlyURLsMap);
    }
    
    private void updateVideoOnlyURLsMap(Map<Integer, String> urls) {
	YoutubeURLTranslator3.updateURLsMapWith(videoOnlyURLsMap, urls, YoutubeURLTranslator3.getVideoOnlyItags());
    }
}
