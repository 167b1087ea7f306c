/*
 * Holds a lookup outcome. On success the status stays "200" with name, url and stream maps set;
 * failures carry another status and null maps.
 */
package com.altedor.youtubeclient;

import java.util.Map;

public class YoutubeInfoGetResult {
    public String status = "200";
    public String name;
    public String url;
    public Map<Integer,String> videoMap;
    public Map<Integer,String> audioMap;

    public YoutubeInfoGetResult(){}
    public YoutubeInfoGetResult(String name,String url,Map<Integer,String> videoMap,Map<Integer,String> audioMap){
        this.name=name;
        this.url=url;
        this.audioMap=audioMap;
        this.videoMap=videoMap;
    }
}
