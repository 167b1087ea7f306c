/*
 * Plain holder for an Instagram title, video and image links.
 */
package com.altedor.facebook;

import java.util.List;

public class InstagramFileInfo {

    public String title;
    public String videoUrl;
    public String mainImageUrl;
    public List<InstagramImage> images;

}
