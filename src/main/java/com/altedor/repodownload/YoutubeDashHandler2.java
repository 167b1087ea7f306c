/*
 * Declares a public class with no fields or methods.
 */
package com.altedor.repodownload;

public class YoutubeDashHandler2{
}
