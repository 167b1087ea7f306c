package com.altedor.tools;

import java.util.ArrayList;
import java.util.List;

public class Strings {

	/**
	 * Argument order matters: every occurrence of part is removed from text.
	 */
	public static String removeAll(String part, String text){
		return text.replace(part, "");
	}

	/**
	 * Returns text from where start begins up to the first end after it, excluding end. For example,
	 * pickFrom("a=1,b", "a", ",") gives "a=1". Returns null when start or end is missing.
	 */
	public static String pickFrom(String text, String start, String end){
		int startIndex = text.indexOf(start);
		if(startIndex >= 0){
			int endIndex = text.indexOf(end, start.length() + startIndex);
			if(endIndex < 0 || endIndex < startIndex){
				return null;
			}
			return text.substring(startIndex, endIndex);
		}
		return null;
	}

	/**
	 * Reads a flat JSON value up to the next comma. For example, {"id":7,"n":2} with key "id" gives
	 * "7". A non-matching hit is removed from json so that the loop moves on.
	 */
	public static String pickAsJson(String key, String json){
		final String backslash = "\\";
		json = removeAll(backslash, json);
		while(true){
			String value = pickFrom(json, key, ",");
			if(value != null){
				String cleaned = removeAll("\"", value).trim();
				final String keyPrefix = key + ":";
				if(cleaned.indexOf(keyPrefix) == 0){
					return removeAll(keyPrefix, cleaned);
				}else{
					json = removeAll(value, json);
				}
			}else{
				break;
			}
		}

		return null;
	}
	
	/**
	 * Tries key:[ and then key":[. The result is returned as "[...}]".
	 */
	public static String pickArrayAsJson(String key, String json){
		String start = key + ":[";
		String value = pickFrom(json, start, "}]");
		if(value == null){
			String quotedStart = key+"\":[";
			value = pickFrom(json, quotedStart, "}]");
			if(value != null){
				start = quotedStart;
			}
		}
		if(value == null)
			return null;

		value = value + "}]";
		String elements = removeAll(start, value);
		
		value = "[" + elements;

		return value;
	}

	public static String pickAsHtmlTag(String tag, String html){
		final String start = "<";
		final String stop = "</";
		final String stop_e = ">";
		final String val = pickFrom(html, start + tag, stop + tag + stop_e);
		if(val == null){
			return null;
		}
		String content = val.replace(start + tag, "");
		int i = content.indexOf(stop_e);
		if(i >= 0){
			content = content.substring(i + 1, content.length());
		}
		return content;
	}

	/**
	 * Assumes text starts with prefix; only prefix's length is cut off the front.
	 */
	public static String removeAtZeroIndex(String prefix, String text){
		return text.substring(prefix.length());
	}


	/**
	 * Returns "" when rem is absent or sits at index 0.
	 */
	public static String removeFirst(String rem, String text){
		String after = "";
		String before = "";
		int i = text.indexOf(rem);
		if(i > 0){
			if(text.length() > i + rem.length()){
				after = text.substring(i + rem.length());
			}

			before = text.substring(0, i);
		}

		return before + after;
	}
	
	/**
	 * Each key:value pair taken is removed from val, so the next indexOf finds the following one.
	 * A value ends at the next comma or at the closing brace of its object. Returns null without
	 * brackets.
	 */
	public static List<String> pickFromJsonArray(String val, String key){
		int open = val.indexOf("[");
		int close = val.lastIndexOf("]");
		
		if(open + 1 == 0){
			return null;
		}
		
		if(close -1 <= 0 || close -1 < open + 1){
			return null;
		}
		
		val = val.replace("\"", "");
		
		List<String> values = new ArrayList<>();
		
		String new_key = key + ":";
		int keyIndex = -1;
		while(true){
			keyIndex = val.indexOf(new_key);

			int endIndex = val.indexOf(",", keyIndex);
			int brace = val.indexOf("}", keyIndex);
			if(brace >= 0 && (endIndex < 0 || brace < endIndex)){
				endIndex = brace;
			}
			if(keyIndex > 0 && keyIndex < val.length() && endIndex >= keyIndex){
				String pair = val.substring(keyIndex, endIndex);
				values.add(removeAtZeroIndex(new_key, pair));
				val = val.substring(0, keyIndex) + val.substring(endIndex);
			}else{
				break;
			}
		}
		
		return values;
	}

	/**
	 * Reads the extension of the last path segment, without any query. Returns "" without a dot,
	 * for a dot at index 0 of the segment or for a trailing dot.
	 */
	public static String pickExtensionOfUri(String uri){
		try{
			uri = uri.split("[?#]")[0];
			uri = uri.substring(uri.lastIndexOf("/") + 1);
			int i = uri.lastIndexOf(".") + 1;
			if(i > 1){
				if(i < uri.length()){
					return uri.substring(i);
				}
			}
		}catch (Exception e){}

		return "";
	}

}
