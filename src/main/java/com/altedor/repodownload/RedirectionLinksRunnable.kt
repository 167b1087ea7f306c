/*
 * Collects the thread's links whose keys are video itags and passes them to correctLinksOf; only
 * when at least one exists are audio-only itag links added straight to the activity as valid. With
 * no video links, every link is passed instead. showDownloadIfResultsFound always runs at the end,
 * even after a throwable.
 */
package com.altedor.repodownload

import com.altedor.repodownload.UrlWebViewActivity2.UrlRedirectionCheckThread
import com.altedor.youtube.ItagsIDs

internal class RedirectionLinksRunnable(private val thread: UrlRedirectionCheckThread): Runnable {
    override fun run() {
        try{
            val redirectedLinks = ArrayList<Pair<String, String>>()
            // Each lookup is guarded separately, so one failing itag does not stop the rest; itags
            // missing from links are skipped.
            for (itag in ItagsIDs.getVideoURLsItags()){
                try{
                    thread.links[itag.toString()]?.let {
                        redirectedLinks.add(itag.toString() to it)
                    }
                }catch (e: Exception) {}
            }
            if (redirectedLinks.isNotEmpty()){
                thread.correctLinksOf(redirectedLinks)
                for (itag in ItagsIDs.getAudioOnlyItags()){
                    try{
                        thread.links[itag.toString()]?.let {
                            thread.activity.addValidLinkInfo(itag.toString(), it)
                        }
                    }catch (e: Exception) {}
                }
            }
            // Example: links holding only audio itags give an empty list, so all pairs, audio ones
            // included, go to correctLinksOf.
            if (redirectedLinks.isEmpty())
                thread.correctLinksOf(thread.links.toList())
            thread.activity.showDownloadIfResultsFound()
        }catch (t: Throwable){
            thread.activity.showDownloadIfResultsFound()
        }
    }
}
