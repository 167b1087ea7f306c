/*
 * Plain holder for a title and Facebook video and audio links.
 */
package com.altedor.facebook;

import java.util.List;

public class FacebookVideoInfo {

    public String title;
    public String hdUrl;
    public String sdUrl;
    public List<String> audioUrls;

}
