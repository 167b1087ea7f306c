/*
 * Turns a video watch URL into direct stream URLs grouped by format. A constructor takes the v=
 * value, builds a get_video_info request, and reads the whole response using the chosen charset
 * and timeout. translate then URL-decodes that text over and over until its length stops changing.
 * It splits the result on "url=", keeps only videoplayback links, rebuilds each link's query in a
 * fixed parameter order with a sparams list added, and keys each link by its itag number. That
 * itag-to-URL map is then filtered into four sorted maps: muxed video, 3D, audio-only and
 * video-only. Their getters return copies.
 */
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
import java.util.concurrent.ConcurrentSkipListMap;

public class YoutubeURLTranslator2 {
	/**
	 * Host prefix, used both to recognise input strings and to build the get_video_info request
	 * URL.
	 */
	private static final String YOUTUBE_URL = "www.youtube.com";

	public static boolean isYoutubeURL(String url) {
		boolean result = false;
		if(url!=null) {
			url = url.trim();
			if(		url.startsWith(YOUTUBE_URL)
					|| url.startsWith("https://"+YOUTUBE_URL)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Literal replacements, used only when URLDecoder throws. They are applied in list order, so
	 * the two-level %25xx forms are replaced before the bare "%25" entry can turn them into
	 * one-level codes.
	 */
	private static List<Map.Entry<String,String>> decodingList(){
		List<Map.Entry<String,String>> list = new ArrayList<>();
		list.add(new AbstractMap.SimpleImmutableEntry<>("%253A", ":"));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%252F", "/"));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%253F", "?"));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%253D", "="));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%2526", "&"));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%2525", "%"));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%253B", ";"));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%2522", "\""));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%25", "%"));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%26", "&"));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%3D", "="));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%2F", "/"));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%2C", ","));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%3B", ";"));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%3A", ":"));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%2B", "+"));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%3F", "?"));
		list.add(new AbstractMap.SimpleImmutableEntry<>("%22", "\""));
		return list;
	}

	/**
	 * Parameter prefixes (with "=") kept when a playback URL is rebuilt. The order of this list
	 * becomes the order of parameters in the rebuilt query, and any parameter matching no prefix
	 * is dropped.
	 */
	private static List<String> queryList() {
		List<String> list = new ArrayList<>();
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

	/**
	 * Names that may go into the sparams parameter. Each name is tested by substring containment
	 * anywhere in the rebuilt query, not by exact parameter name.
	 */
	private static String[] sparamsValues() {
		return new String[] {
				"aitags",
				"clen",
				"dur",
				"ei",
				"gcr",
				"gir",
				"id",
				"initcwndbps",
				"ip",
				"ipbits",
				"itag",
				"keepalive",
				"lmt",
				"mime",
				"mm",
				"mn",
				"ms",
				"mv",
				"pcm2cms",
				"pl",
				"ratebypass",
				"requiressl",
				"source",
				"upn",
				"expire"
		};
	}

	/**
	 * Pairs each known itag with its "itag=N" text so identifyByItag can compare it against the
	 * itag query parameter as a string. Each itag here appears in exactly one of the four category
	 * arrays below, and links with any other itag are discarded.
	 */
	private static List<Map.Entry<Integer, String>> itagList() {
		List<Map.Entry<Integer, String>> list = new ArrayList<>();
		int[] itagValues = new int[] {
		    5,  13,  17,  18,  22,  34,  35,  36,  37,  38,  43,
			44,  45,  46,  59,  78,  82,  83,  84,  85, 100, 101,
			102, 133, 134, 135, 136, 137, 139, 140, 141, 160, 171,
			172, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251,
			264, 266, 271, 272, 278, 298, 302, 313};
		for(int itag : itagValues) {
			list.add( new AbstractMap.SimpleImmutableEntry<Integer, String>(itag, itagValue(itag)) );
		}
		return list;
	}

	/**
	 * Null when the decoded info has no "title=" field, or when that field is the last text in it.
	 */
	private String videoTitle;
	private String initialURLString;
	/**
	 * Set before the fetch and used both to read the response and to URL-decode it; getEncoding
	 * reports its name.
	 */
	private Charset translationCharsetUsed;

	public String getEncoding() {
		return translationCharsetUsed.name();
	}

	public String getSourceURL() {
		return initialURLString;
	}

	public String getTitle() {
		return videoTitle;
	}

	/**
	 * Milliseconds, applied to both the connect timeout and the read timeout of the info request.
	 */
	private int timeout = 7000;

	/**
	 * Each map is keyed by itag, so the skip-list keeps entries in ascending itag order. All four
	 * are filled once, from the constructor.
	 */
	private final Map<Integer, String> videoURLsMap = new ConcurrentSkipListMap<>();
	private final Map<Integer, String> video3DURLsMap = new ConcurrentSkipListMap<>();
	private final Map<Integer, String> audioOnlyURLsMap = new ConcurrentSkipListMap<>();
	private final Map<Integer, String> videoOnlyURLsMap = new ConcurrentSkipListMap<>();

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeoutMillis) {
		timeout = timeoutMillis;
	}

	/**
	 *
	 * @param url Youtube video url
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public YoutubeURLTranslator2(String url) throws MalformedURLException, IOException {
		// Uses a 7000 ms timeout, and the delegate uses UTF-8.
		this(url, 7000);
	}

	/**
	 *
	 * @param url Youtube video url
	 * @param timeoutMillis Timeout value in milliseconds
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public YoutubeURLTranslator2(String url, int timeoutMillis) throws MalformedURLException, IOException {
		// The timeout must be set before the fetch below, because getTimeout is read while the
		// request is being built.
		setTimeout(timeoutMillis);
		initialURLString = url;
		translationCharsetUsed = utf8Charset();
		// The network fetch runs inside the constructor. A bad URL, a missing v= value or any I/O
		// failure propagates, and no instance is created.
		Map.Entry<String, Map<Integer, String>> titleAndURLs = translate(
				getVideoInfo(getInfoURL(new URL(
											initialURLString)
										), translationCharsetUsed, getTimeout()
							),
				translationCharsetUsed);

		videoTitle = titleAndURLs.getKey();
		updateURLsMaps(titleAndURLs.getValue());
	}

	/**
	 *
	 * @param url Youtube video url
	 * @param charset Charset used in translation
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public YoutubeURLTranslator2(String url, Charset charset) throws MalformedURLException, IOException {
		this(url, charset, 7000);
	}

	/**
	 *
	 * @param url Youtube video url
	 * @param charset Charset used in translation, UTF-8 if null
	 * @param timeoutMillis Timeout value in milliseconds
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public YoutubeURLTranslator2(String url, Charset charset, int timeoutMillis) throws MalformedURLException, IOException {
		setTimeout(timeoutMillis);
		initialURLString = url;
		// A null charset falls back to UTF-8.
		translationCharsetUsed = (charset==null ? utf8Charset() : charset);
		Map.Entry<String, Map<Integer, String>> titleAndURLs = translate(
				getVideoInfo(getInfoURL(new URL(
											initialURLString)
										), translationCharsetUsed, getTimeout()
							),
				translationCharsetUsed);

		videoTitle = titleAndURLs.getKey();
		updateURLsMaps(titleAndURLs.getValue());
	}

	/**
	 * Each filter reads only the shared full map and writes only to its own target map, so the
	 * results do not depend on call order.
	 */
	private void updateURLsMaps(Map<Integer, String> allVideoURLsMapWithItags) {
		updateVideoURLsMap(allVideoURLsMapWithItags);
		updateAudioURLsMap(allVideoURLsMapWithItags);
		update3DVideoURLsMap(allVideoURLsMapWithItags);
		updateAudioURLsMap(allVideoURLsMapWithItags);
		updateVideoOnlyURLsMap(allVideoURLsMapWithItags);
	}

	/**
	 * Returns a copy, so callers cannot change the stored map.
	 */
	public Map<Integer, String> getVideoURLs() {
		return new ConcurrentSkipListMap<Integer, String>(videoURLsMap);
	}

	private void updateVideoURLsMap(Map<Integer, String> map) {
		updateURLsMapWith(videoURLsMap, map, getVideoURLsItags());
	}

	public Map<Integer, String> get3DVideoURLs() {
		return new ConcurrentSkipListMap<Integer, String>(video3DURLsMap);
	}

	private void update3DVideoURLsMap(Map<Integer, String> map) {
		updateURLsMapWith(video3DURLsMap, map, get3DItags());
	}
	public Map<Integer, String> getAudioOnlyURLs() {
		return new ConcurrentSkipListMap<Integer, String>(audioOnlyURLsMap);
	}

	private void updateAudioURLsMap(Map<Integer, String> map) {
		updateURLsMapWith(audioOnlyURLsMap, map, getAudioOnlyItags());
	}
	public Map<Integer, String> getVideoOnlyURLs() {
		return new ConcurrentSkipListMap<Integer, String>(videoOnlyURLsMap);
	}

	private void updateVideoOnlyURLsMap(Map<Integer, String> map) {
		updateURLsMapWith(videoOnlyURLsMap, map, getVideoOnlyItags());
	}

	/**
	 * For example, 22 gives "itag=22".
	 */
	private static String itagValue(final int itag) {
		return "itag=" + itag;
	}

	private static URL getInfoURL(URL url) throws MalformedURLException {
		String stringQuery = "https://"+YOUTUBE_URL+"/get_video_info?" + getVideoId(url);
		return new URL(stringQuery);
	}

	/**
	 * Takes the text after the first "v=" in the query, up to the next '&' or the end, and trims
	 * it. For "v=abc&t=5", the position becomes 0+2=2, the end is 5, and the result is
	 * "video_id=abc". It throws MalformedURLException when there is no query, no "v=", or nothing
	 * after it.
	 */
	private static String getVideoId(URL url) throws MalformedURLException {
		int postion = -1;
		String query = url.getQuery();
		if(query!=null) {
			postion = query.indexOf("v=");
		}
		if(postion!=-1) {
			postion+=2;
			if(postion < query.length()) {
				int endPostion = query.indexOf('&', postion);
				endPostion = (endPostion==-1 ? query.length() : endPostion);
				return "video_id=" + query.substring(postion, endPostion).trim();
			}
		}
		throw new MalformedURLException();
	}

	/**
	 * Reads in 100-char chunks. A short read is cut to its length so unused slots of the buffer
	 * are not appended. An empty response returns "".
	 */
	private static String getVideoInfo(URL url, Charset charset, int timeoutMillis) throws IOException {
		String videoInfo = "";
		URLConnection connection = url.openConnection();
		connection.setDoInput(true);
		connection.setConnectTimeout(timeoutMillis);
		connection.setReadTimeout(timeoutMillis);
		try (final InputStreamReader reader = new InputStreamReader(connection.getInputStream(), charset)) {
			char[] buff;
			while(true) {
				buff = new char[100];
				int read = reader.read(buff, 0, buff.length);
				if(read==-1) {
					break;
				}
				if(read < buff.length) {
					buff = Arrays.copyOf(buff, read);
				}
				videoInfo += String.valueOf(buff);
			}
		}
		return videoInfo;
	}

	private static Map.Entry<String, Map<Integer, String>> translate(String videoInfo, Charset charset) {
		String decodedVideoInfoPrevious = "";
		String decodedVideoInfoCurrent = videoInfo;
		// Each pass that decodes any %xx code makes the text shorter, so the loop stops at the
		// first pass that changes nothing. For example, "%253A" becomes "%3A", then ":", and a
		// third pass leaves ":" unchanged and ends the loop. Empty input matches the initial ""
		// and skips decoding.
		while(decodedVideoInfoCurrent.length()!=decodedVideoInfoPrevious.length()) {
			decodedVideoInfoPrevious = decodedVideoInfoCurrent;
			decodedVideoInfoCurrent = decodeVideoInfo(decodedVideoInfoCurrent, charset);
		}
		String title = findVideoTitle(decodedVideoInfoCurrent);
		List<String> urlsList = splitVideoInfoToURLs(decodedVideoInfoCurrent);
		List<Map.Entry<String, String>> correctedToQueryURLsList = buildURLsWithCorrectedQuery(urlsList, queryList());
		Map<Integer, String> resultMap = identifyByItag(correctedToQueryURLsList, itagList());

		return new AbstractMap.SimpleImmutableEntry<>(title, resultMap);
	}

	/**
	 * URLDecoder also turns '+' into a space. If it throws, for example on a malformed % sequence
	 * or an unknown charset name, the text falls back to the literal replacement list instead.
	 */
	private static String decodeVideoInfo(String videoInfo, Charset charset) {
		String decoded = videoInfo;
		try {
			decoded = URLDecoder.decode(decoded, charset.name());
		} catch(Exception e) {
			for(Map.Entry<String, String> replacement : YoutubeURLTranslator2.decodingList()) {
				decoded = decoded.replaceAll(replacement.getKey(), replacement.getValue());
			}
		}
		return decoded;
	}

	/**
	 * Takes the value of the first "title=" up to the next '&' or the end of the text.
	 */
	private static String findVideoTitle(String decodedVideoInfo) {
		String title = null;
		int start = decodedVideoInfo.indexOf("title=");
		if(start!=-1) {
			start+="title=".length();
			if(start < decodedVideoInfo.length()) {
				int finish = decodedVideoInfo.indexOf('&', start);
				title = decodedVideoInfo.substring(start, finish==-1 ? decodedVideoInfo.length() : finish);
			}
		}
		return title;
	}

	/**
	 * The first piece is whatever comes before the first "url=". Each later piece still carries
	 * the trailing fields of its entry; later steps discard pieces that do not parse as URLs and
	 * drop parameters they do not recognise.
	 */
	private static List<String> splitVideoInfoToURLs(String decodedVideoInfo) {
		String[] URLs = decodedVideoInfo.split("url=");
		return Arrays.asList(URLs);
	}

	/**
	 * Keeps only pieces that parse as a URL and whose first path segment starts with
	 * "videoplayback". Each result pairs the link's "itag=N" parameter (or "") with the rebuilt
	 * URL.
	 */
	private static List<Map.Entry<String, String>> buildURLsWithCorrectedQuery(List<String> URLs, List<String> queryList) {
		List<Map.Entry<String, String>> result = new ArrayList<>();
		for(String url : URLs) {
			System.out.println(url);
			System.out.println();
			URL parsedUrl = buildURL(url);
			boolean playBack = isPlayback(url);
			if(parsedUrl!=null && playBack) {
				// Only the text between the first and second '?' is used as the query; pieces
				// without a '?' are skipped.
				String[] parted = url.split("\\?");
				if(parted.length<2) {
					continue;
				}
				String correctedUrl = parted[0];
				String query = parted[1];
				String[] queryParams = query.split("\\&");
				String correctedOrderQuery = "";
				String itag="";
				// Looping over queryList on the outside makes the output order follow queryList.
				// The inner break keeps only the first matching parameter for each name.
				for(String queryParam : queryList) {
					for(String requestParam : queryParams) {
						requestParam = requestParam.trim();
						if(requestParam.startsWith(queryParam)) {
							// Handles fields glued together by commas. For "itag=22,type=video",
							// '=' is found at indexes 4 and 11 and a comma is present, so the
							// commas become spaces and only "itag=22" is kept.
							if(requestParam.indexOf('=')!=requestParam.lastIndexOf('=') && requestParam.indexOf(",") > -1) {
								requestParam = requestParam.replace(",", " ").trim();
								String[] requestParams = requestParam.split(" ");
								if(requestParams.length > 0) {
									requestParam = requestParams[0].trim();
								}
							}
							correctedOrderQuery = correctedOrderQuery + requestParam + "&";
							// If no itag parameter is found, the key stays "", and identifyByItag
							// matches nothing for it.
							if(requestParam.startsWith("itag=")) {
								itag=requestParam;
							}
							break;
						}
					}
				}
				// Names are appended in the order of sparamsValues. For example, "itag=22&dur=10&"
				// gains "sparams=dur,itag,".
				String[] sparams = sparamsValues();
				String sparams_param="sparams=";
				for(String sparam : sparams) {
					if(correctedOrderQuery.contains(sparam))
						sparams_param = sparams_param + sparam + ",";
				}
				correctedOrderQuery += sparams_param;

				// Drops the final character, which is the comma after the last sparams name,
				// giving "...&sparams=dur,itag".
				int endPostion = correctedOrderQuery.length()-1;
				endPostion = (endPostion < 0 ? correctedOrderQuery.length() : endPostion);
				correctedOrderQuery = correctedOrderQuery.substring(0, endPostion);
				correctedUrl += "?" + correctedOrderQuery;
				result.add(new AbstractMap.SimpleImmutableEntry<String, String>(itag, correctedUrl));
			}
		}
		return result;
	}

	private static boolean isPlayback(String url) {
		boolean result = false;
		if(url!=null) {
			url = url.replaceFirst("http://", "").replaceFirst("https://", "");
			String[] part = url.split("/");
			if(part.length > 1) {
				part[1] = part[1].trim();
				result = part[1].startsWith("videoplayback");
			}
		}
		return result;
	}

	/**
	 * Matches each key exactly against "itag=N". A later link with the same itag replaces an
	 * earlier one, and unknown itags are dropped.
	 */
	private static Map<Integer, String> identifyByItag(List<Map.Entry<String, String>> list, List<Map.Entry<Integer, String>> itagList) {
		Map<Integer, String> retMap = new ConcurrentSkipListMap<>();
		for(Map.Entry<String, String> queryEntry : list) {
			String query = queryEntry.getKey();
			if(query!=null) {
				for(Map.Entry<Integer, String> itagEntry : itagList) {
					if(query.equals(itagEntry.getValue())) {
						retMap.put(itagEntry.getKey(), queryEntry.getValue());
						break;
					}
				}
			}
		}
		return retMap;
	}

	/**
	 * Returns null instead of throwing, so the caller can skip pieces that do not parse.
	 */
	private static URL buildURL(String url) {
		URL result = null;
		try {
			result = new URL(url);
		} catch (MalformedURLException ex) {}
		return result;
	}

	/**
	 * Copies only those itags from the array that are present in fullList. Entries already in
	 * urlsMap are kept.
	 */
	private static void updateURLsMapWith(Map<Integer, String> urlsMap, Map<Integer, String> fullList, int[] itags) {
		for(int itag : itags) {
			String link = fullList.get(itag);
			if(link != null) {
				urlsMap.put(itag, link);
			}
		}
	}

	private static int[] getVideoURLsItags() {
		return new int[] {  5,  13,  17, 18, 22, 34, 35, 36, 37, 38, 43, 44, 45, 46, 59, 78};
	}

	private static int[] get3DItags() {
		return new int[] {82, 83, 84, 85, 100, 101, 102};
	}

	private static int[] getAudioOnlyItags() {
		return new int[] {139, 140, 141, 171, 172, 249, 250, 251};
	}

	private static int[] getVideoOnlyItags() {
		return new int[] {133, 134, 135, 136, 137, 160, 242, 243, 244, 245, 246, 247, 248, 264, 266, 271, 272, 278, 298, 302, 313};
	}

	/**
	 * Scans the available charsets for the canonical name "UTF-8" or the alias
	 * "unicode-1-1-utf-8". It throws UnsupportedCharsetException if neither is found.
	 */
	private static Charset utf8Charset() {
		Map<String, Charset> charsets = Charset.availableCharsets();
		for(Map.Entry<String, Charset> charsetEntry : charsets.entrySet()) {
			if("UTF-8".equals(charsetEntry.getKey())) {
				return charsetEntry.getValue();
			}
			for(String alias : charsetEntry.getValue().aliases()) {
				if("unicode-1-1-utf-8".equals(alias)) {
					return charsetEntry.getValue();
				}
			}
		}
		throw new UnsupportedCharsetException("utf-8");
	}
}
