package com.altedor.tools;

import java.util.ArrayList;
import java.util.List;

public class Strings {

	/**
	 * Argument order matters: every occurrence of q is removed from r.
	 */
	public static String removeAll(String q, String r){
		return r.replace(q, "");
	}

	/**
	 * Returns text from the start of q up to the first j after q, excluding j. For example,
	 * pickFrom("a=1,b", "a", ",") gives "a=1". Returns null when q or j is missing.
	 */
	public static String pickFrom(String r, String q, String j){
		int indx = r.indexOf(q);
		if(indx >= 0){
			int ix = r.indexOf(j, q.length() + indx);
			if(ix < 0 || ix < indx){
				return null;
			}
			return r.substring(indx, ix);
		}
		return null;
	}

	/**
	 * Reads a flat JSON value up to the next comma. For example, {"id":7,"n":2} with q "id" gives
	 * "7". A non-matching hit is removed from r so that the loop moves on.
	 */
	public static String pickAsJson(String q, String r){
		final String mn = "\\";
		r = removeAll(mn, r);
		while(true){
			String value = pickFrom(r, q, ",");
			if(value != null){
				String cleaned = removeAll("\"", value).trim();
				final String ix = q + ":";
				if(cleaned.indexOf(ix) == 0){
					return removeAll(ix, cleaned);
				}else{
					r = removeAll(value, r);
				}
			}else{
				break;
			}
		}

		return null;
	}
	
	/**
	 * Tries q:[ and then q":[. The result is returned as "[...}]".
	 */
	public static String pickArrayAsJson(String q, String r){
		String s = q + ":[";
		String value = pickFrom(r, s, "}]");
		if(value == null){
			String j = q+"\":[";
			value = pickFrom(r, j, "}]");
			if(value != null){
				s = j;
			}
		}
		if(value == null)
			return null;

		value = value + "}]";
		String rex = removeAll(s, value);
		
		value = "[" + rex;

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
		String r = val.replace(start + tag, "");
		int i = r.indexOf(stop_e);
		if(i >= 0){
			r = r.substring(i + 1, r.length());
		}
		return r;
	}

	/**
	 * Assumes q starts with r; only r's length is cut off the front.
	 */
	public static String removeAtZeroIndex(String r, String q){
		return q.substring(r.length());
	}


	/**
	 * Returns "" when rem is absent or sits at index 0.
	 */
	public static String removeFirst(String rem, String ch){
		String two = "";
		String one = "";
		int i = ch.indexOf(rem);
		if(i > 0){
			if(ch.length() > i + rem.length()){
				two = ch.substring(i + rem.length());
			}

			one = ch.substring(0, i);
		}

		return one + two;
	}
	
	/**
	 * Each key:value pair taken is removed from val, so the next indexOf finds the following one.
	 * A value ends at the next comma or at the closing brace of its object. Returns null without
	 * brackets.
	 */
	public static List<String> pickFromJsonArray(String val, String key){
		int r = val.indexOf("[");
		int q = val.lastIndexOf("]");
		
		if(r + 1 == 0){
			return null;
		}
		
		if(q -1 <= 0 || q -1 < r + 1){
			return null;
		}
		
		val = val.replace("\"", "");
		
		List<String> values = new ArrayList<>();
		
		String new_key = key + ":";
		int indx = -1;
		while(true){
			indx = val.indexOf(new_key);

			int ix = val.indexOf(",", indx);
			int brace = val.indexOf("}", indx);
			if(brace >= 0 && (ix < 0 || brace < ix)){
				ix = brace;
			}
			if(indx > 0 && indx < val.length() && ix >= indx){
				String t = val.substring(indx, ix);
				values.add(removeAtZeroIndex(new_key, t));
				val = val.substring(0, indx) + val.substring(ix);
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
