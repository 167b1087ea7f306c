package com.altedor.tools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UrlHosts {

    private static String[] buildHttpPrefixes(){
        return new String[]{"http://www.", "http://", "http://m.", "https://www.", "https://", "https://m."};
    }

    private static String[] buildMobileHttpPrefixes(){
        return new String[]{"http://m.", "https://m."};
    }

    private String [] hosts;
    private String [] shorts;

    /**
     * Both arrays are kept as passed. With no shorts arguments, shorts is an empty array, and
     * isShortendUrl returns false.
     */
    public UrlHosts(String[] hosts, String ... shorts){
        this.hosts = hosts;
        this.shorts = shorts;
    }

    public boolean isHostUrl(String url){

        String [] pre = buildHttpPrefixes();

        for(String str : hosts){
            for(String pr : pre){
                if(url.startsWith(pr + str)){
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isShortendUrl(String url){
        if(shorts == null){
            return false;
        }

        for(String str : shorts){
            for(String pr : buildHttpPrefixes()){
                if(url.startsWith(pr + str)){
                    return true;
                }
            }
        }

        return false;
    }

    public static String makeAsDesktopUrl(String url){
        url = url.trim();
        String [] pre = buildMobileHttpPrefixes();

        final Map<String, String> map = new ConcurrentHashMap<>();
        map.put(pre[0], "http://www.");
        map.put(pre[1], "https://www.");

        for(String p : pre){
            if(url.startsWith(p)){
                String rp = Strings.removeAtZeroIndex(p, url);
                url = map.get(p) + rp;
            }
        }

        return url;
    }


}
