/*
 * Decides whether a URL ends in one of a fixed set of file extensions, and also exposes that set
 * as a list.
 */
package com.altedor.repodownload;

import java.util.Arrays;
import java.util.List;

public class DownloadExtensions
{

	public static List<String> get()
	{
		// Arrays.asList returns a fixed-size list, so calling add or remove on it throws.
		return  Arrays.asList(getExtensionsArray());
	}

	private static String[] getExtensionsArray()
	{
		return new String[]{
			"mp4", "avi", "aac", "arc", "bin", "bz", "bz2", "csh", "doc", "docx", "epub", "odp", "odt", "oga", "ogv", "ogx", "pdf", "ppt", "pptx", "rar", "rtf", "sh", "tar", "tif", "tiff", "ts", "vsd", "wav", "weba", "webm", "zip", "3gp", "3g2", "7z", "msi", "exe", "ace", "aif", "arj", "asf", "gz", "gzip", "img", "iso",
			"lzh", "m4a", "m4v", "mkv", "mov", "mp3", "mpa", "mpe", "mpeg", "mpg", "msu", "ogg", "ogv", "plj", "pps", "qt", "ra", "rm", "rmvb", "sea", "sit", "sitx", "wma", "wmv", "z", "xls", "xlsx", "dmg"
		};
	}

	public static boolean hasDownloadExtension(String url)
	{
		int index = url.lastIndexOf(".");
		if (index > 0 && ++index < url.length())
		{
			String extension = url.substring(index);
			return isDownloadableExtension(extension);
		}
		return false;
	}

	private static boolean isDownloadableExtension(final String extension)
	{
		String trimed = extension.trim().toLowerCase();
		for (String knownExtension : getExtensionsArray())
		{
			if (knownExtension.equals(trimed))
			{
				return true;
			}
		}
		return false;
	}

}
