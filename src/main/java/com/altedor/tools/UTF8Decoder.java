/*
 * Turns percent-encoded text, including doubly encoded URL parts, into plain text. decode looks up
 * UTF-8 among the platform charsets and runs URLDecoder once. It then applies a fixed list of
 * regex replacements in order. Example: a%25253Ab becomes a%253Ab after URLDecoder, and the %253A
 * entry then gives a:b.
 */
package com.altedor.tools;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public final class UTF8Decoder {

    public static final String decode(String text){
        return decodeText(text, utf8Charset());
    }

    /**
     * Scans the available charsets for the key UTF-8 or the alias unicode-1-1-utf-8 and takes the
     * first match; it throws UnsupportedCharsetException when neither is found.
     */
    public static Charset utf8Charset(){
        for(Map.Entry<String, Charset> e : Charset.availableCharsets().entrySet()){
            if("UTF-8".equals(e.getKey())){
                return e.getValue();
            }else{
                for(String s : e.getValue().aliases()){
                    if("unicode-1-1-utf-8".equals(s)){
                        return e.getValue();
                    }
                }
            }
        }

        throw new UnsupportedCharsetException("utf-8");
    }

    private static String decodeText(String text, Charset charset){
        String result = text;

        try{
            // URLDecoder also turns '+' into a space. If it throws, for example on a malformed %
            // sequence, result keeps the original text and only the replacement list is applied.
            result = URLDecoder.decode(text, charset.name());
        }catch (Exception e){}

        for(Map.Entry<String, String> e : decodingList()){
            try{
                // Each key is a regular expression and each value a replacement, applied in list
                // order to the running result.
                result = result.replaceAll(e.getKey(), e.getValue());
            }catch (Exception d){}
        }

        return result;
    }


    private static List<Map.Entry<String, String>> decodingList(){
        List<Map.Entry<String, String>> values = new ArrayList<>();
        values.add(new AbstractMap.SimpleImmutableEntry<>("%253A", ":"));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%252F", "/"));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%253F", "?"));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%253D", "="));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%2526", "&"));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%2525", "%"));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%253B", ";"));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%2522", "\""));

        values.add(new AbstractMap.SimpleImmutableEntry<>("%25", "%"));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%26", "&"));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%3D", "="));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%2F", "/"));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%2C", ","));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%3B", ";"));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%3A", ":"));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%2B", "+"));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%3F", "?"));
        values.add(new AbstractMap.SimpleImmutableEntry<>("%22", "\""));
        // quoteReplacement doubles the backslash, and as a regex that matches one literal
        // backslash, so every backslash is removed.
        values.add(new AbstractMap.SimpleImmutableEntry<>(Matcher.quoteReplacement("\\"),""));

        values.add(new AbstractMap.SimpleImmutableEntry<>("u0026","&"));

        return values;
    }

    /*
    %3A	(singular encoded :)
    %2F	(singular encoded /)
    %2b (singular encoded +)
    %25 (singular encoded %)
    %2C (singular encoded ,)

    %2526 (double encoded &)
    %253B (double encoded ;)
    %253A (double encoded :)
    %253F (double encoded ?)
    %253D (double encoded =)
    * */

}
