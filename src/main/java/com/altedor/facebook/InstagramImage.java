/*
 * One Instagram image link with its width and height as text.
 */
package com.altedor.facebook;

public class InstagramImage {

    public String url;
    public String width;
    public String height;

}
