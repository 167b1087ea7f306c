/*
 * Takes the URL the user typed or copied, which is shared through
 * UserUrlStateMonitorService.mInitialUrl, and routes it to a download flow. startDownloadOperation
 * validates the URL first. showOtherTasks then hands YouTube, Facebook, Instagram and Pinterest
 * links to site task classes, whose constructors do all the work. Any other URL goes to
 * NormalDownload, which fetches remote file info behind a loading dialog. Pinterest pages are
 * loaded in a web view, and their HTML is scanned for video or image links that become a
 * multi-item download list. Results and errors are posted back to the UI thread.
 */
package com.altedor.repodownload

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.altedor.facebook.Facebook
import com.altedor.tools.InfoGetListener
import com.altedor.tools.RemoteFileTools
import com.altedor.tools.Strings
import com.altedor.tools.UrlHosts
import com.altedor.youtubeclient.YoutubeLinks
import java.net.URL

/**
 * Request code for Pinterest results; must stay distinct from the other codes: 15, 16, Main.WEB
 * (17) and 1900.
 */
const val REQUEST_CODE_PINTEREST=18

/**
 * When withView is true, the constructor shows the URL entry sheet at once. With false, the caller
 * must call startDownloadOperation itself.
 */
class NewTaskDialog(val app: Main, val sheetView: BottomSheet, withView: Boolean = true) {

    /**
     * Each site task does its work in init, so constructing it starts the request, using whatever
     * the shared url holds at that moment.
     */
    inner class InstagramTask {
        init {
            InstagramRequestTask.get(app,sheetView,url)
        }
    }

    inner class FacebookTask {
        init {
            // Facebook group links open Main's web view instead of going through
            // FacebookRequestTask.
            if (Facebook.isFacebookGroup(url)) {
                app.showWebView()
            }else{
                FacebookRequestTask.get(app,sheetView,url)
            }
        }
    }

    inner class YoutubeTask {
        init {
            val callBack = object :YoutubeRequestTask.OnYoutubeInfoGetEnd{
                // Negative ids are errors: -3 means too many requests, -2 means restricted and -1
                // means failure. Each shows its alert and then hides the sheet. Any other id
                // returns early and leaves the sheet open.
                override fun onEnd(messageId: Int) {
                    when(messageId){
                        -3->{
                            showTooManyRequestMessage()
                        }
                        -2 ->{
                            showRestrictedOnUiThread()
                        }
                        -1->{
                            showFailOnUiThread()
                        }else -> {
                        return
                    }
                    }
                    // The sheet is hidden via runOnUiThread, so onEnd does not have to arrive on
                    // the UI thread.
                    app.runOnUiThread { sheetView.hide {  } }
                }

            }

            YoutubeRequestTask.get2(app,sheetView,url,callBack)

        }
    }

    /**
     * This and the next two helpers each post an AlertDialog through runOnUiThread, so callbacks
     * on any thread can call them.
     */
    private fun showFailOnUiThread() {
        app.runOnUiThread{
            AlertDialog(app,R.string.fail_to_download_text)
        }
    }

    private fun showRestrictedOnUiThread() {
        app.runOnUiThread {
            AlertDialog(app, R.string.download_restriction_text)
        }
    }

    private fun showTooManyRequestMessage() {
        app.runOnUiThread{
            AlertDialog(app,R.string.youtube_toomany_requests)
        }
    }

    inner class NormalDownload {
        init {

            val getTask = InfoGetClient(url,object : InfoGetListener<RemoteFileTools.RemoteFileInfo> {
                override fun onGet(result: RemoteFileTools.RemoteFileInfo?) {
                    try {
                        // A text/html response opens the general web view instead of the download
                        // dialog. A null result makes the !! throw, and that exception is caught,
                        // so the null case falls through to the else branch below.
                        if(result!!.type.trim().toLowerCase().startsWith("text/html")){
                            app.showGeneralWebView()
                            return
                        }
                    }catch (e:Exception){}
                    if (result != null) {
                        app.runOnUiThread {
                            DownloadInfoDialog(app, sheetView, result)
                        }
                    } else {
                        try {
                            // Waits half a second before showing the broken-connection toast.
                            Thread.sleep(500)
                        } catch (e: Exception) {
                        }
                        app.runOnUiThread {
                            Toast.makeText(app, R.string.failed_broken_internet, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })

            // The first lambda stops the info request and the second starts it. LoadingDialog
            // decides when each one runs.
            LoadingDialog(app, sheetView,
                {   try {
                    getTask.stop()
                }catch (e:Exception){}
                }
                ,{
                    getTask.start()
                })
        }
    }

    /**
     * The getter reads the shared value on every access, so edits made through TextWatcherImp are
     * seen by every later check.
     */
    private val url: String?
        get() = UserUrlStateMonitorService.mInitialUrl


    fun startDownloadOperation() {

        try {
            // Feedback errors are swallowed, even Throwable, so sending feedback never stops the
            // download from starting.
            sendFeedBackMessage(app,"#start:$url")
        }catch (e:Throwable){}

        try {
            var url = url
            // A null or empty URL shows empty_url. A URL that java.net.URL cannot parse shows
            // invalid_url; for example, "example.com" fails because it has no protocol.
            if (url == null || url.length <= 0) {
                Toast.makeText(app, R.string.empty_url, Toast.LENGTH_SHORT).show()
                return
            } else if (!isValidUrl(url)) {
                Toast.makeText(app, R.string.invalid_url, Toast.LENGTH_SHORT).show()
                return
            }

            // Site-specific links are handled here, so only unrecognised URLs reach the generic
            // NormalDownload.
            if (showOtherTasks()) return

            NormalDownload()

        } catch (e: Exception) {
            Toast.makeText(app, R.string.empty_url, Toast.LENGTH_SHORT).show()
        }
    }

    private fun isValidUrl(url: String): Boolean {
        try {
            // Only the URL constructor's parse is checked, and no connection is opened.
            URL(url)
            return true
        } catch (e: Exception) {
        }
        return false
    }

    init {
        if (withView) {
            show()
        }
    }

    private fun show() {
        sheetView.show {
            // The layout is added before its views are looked up. The watcher then keeps
            // mInitialUrl in step with the field.
            it.addView(app.layoutInflater.inflate(R.layout.download_request_view2, it, false))
            it.findViewById<View>(R.id.ok).setOnClickListener { startDownloadOperation() }
            val clear = it.findViewById<View>(R.id.clear)
            val edit = it.findViewById<EditText>(R.id.url_input)
            clear.setOnClickListener { edit.setText("") }
            val watcherImp = TextWatcherImp(edit)
            edit.addTextChangedListener(watcherImp)
            val url = UserUrlStateMonitorService.mInitialUrl
            // Setting the text fires the watcher. So when the stored value is not a URL, the field
            // is cleared and mInitialUrl is overwritten with the cleared text.
            edit.setText(if (ClipboardUrlDataListener.isUrl(url)) UserUrlStateMonitorService.mInitialUrl else "")
        }
    }

    private fun showOtherTasks(): Boolean {

        // The checks run in a fixed order: YouTube, Facebook, Instagram, then Pinterest, and the
        // first match wins. A YouTube link returns true even when it is unsupported, so it never
        // falls through to the generic download.
        if (YoutubeLinks.isYoutubeWatchUrl(url)) {
            if (app.checker.isAppPublished) {
                YoutubeTask()
            } else {
                Toast.makeText(app, R.string.unsupported, Toast.LENGTH_SHORT).show()
            }
            return true
        }

        if (Facebook.isFacebook(url)) {
            FacebookTask()
            return true
        }

        if (Facebook.isInstagram(url)) {
            InstagramTask()
            return true
        }

        if (isPinterest(url)) {
            PinterestTask()
            return true
        }
        return false
    }

    private fun isPinterest(url: String?): Boolean {

        try {
            // The host must match pinterest.com or pin.it. A null url makes the !! throw, which
            // gives false.
            return UrlHosts(arrayOf("pinterest.com", "pin.it")).isHostUrl(url!!)
        } catch (e: Exception) {
            return false
        }
    }

    private inner class PinterestTask {

        init {
            try {
                // Opens UrlWebViewActivity3 with request code 18 and the R.raw.pin resource.
                // PinConsumer receives the loaded page's HTML.
                app.showWebView(UrlWebViewActivity3::class.java, REQUEST_CODE_PINTEREST, R.raw.pin, PinConsumer())
            }catch (s:Exception){}
        }

        private inner class PinConsumer : WebViewDataConsumer() {

            override fun consume(baseUrl: String?, data: String?) {

                try {
                    val html = data!!

                    // Video wins when both markers appear. Both checks need an index above 0, so a
                    // marker at position 0 is not counted. When neither marker is found, the
                    // exception leads to the restriction alert.
                    if(html.indexOf(".mp4")>0){
                        buildVideoResults(titleOfVideo(data),linksOfVideo(data))
                    }
                    else if(html.indexOf("data-test-id=\"pinImage\"")> 0){
                        buildImageResults(titleOfImage(),linksOfImage(data))
                    }
                    else throw IllegalStateException()
                }catch (e:Exception){
                    // Any parse failure, including null data, shows the restriction alert and
                    // hides the sheet.
                    showRestrictedOnUiThread()
                    sheetView.hide {  }
                }
            }

            private fun buildVideoResults(title: String, links: List<String>) {
                val items = ArrayList<MultiUrlInfoGetTask.MultiUrlItem>()
                // Items are named by their 1-based position, so the first link becomes "Video 1".
                links.forEachIndexed { index, link ->
                    items.add(MultiUrlInfoGetTask.MultiUrlItem("Video ${index+1}",link,"mp4"))
                }

                app.runOnUiThread{
                    MultiUrlInfoGetTask.showView(app,sheetView,R.string.new_download,title,items)
                }

            }

            private fun buildImageResults(title: String, links: List<String>) {
                val items = ArrayList<MultiUrlInfoGetTask.MultiUrlItem>()
                links.forEachIndexed { index, link ->
                    var ext = "jpg"
                    try{
                        ext = Strings.pickExtensionOfUri(link)
                        // An extension shorter than 2 or longer than 4 characters becomes jpg, and
                        // so does one whose lookup throws.
                        if(!(ext.length in 2..4)) ext="jpg"
                    }catch (e:Exception){}

                    items.add(MultiUrlInfoGetTask.MultiUrlItem("Image ${index+1}",link,ext))
                }
                app.runOnUiThread {
                    MultiUrlInfoGetTask.showView(app,sheetView,R.string.new_download,title,items)
                }
            }
            fun titleOfImage(): String {
                return "Pinterest_Image"
            }

            // Text between the last '>' and the last '<' before the "</h3" that follows the title marker
            fun titleOfVideo(data: String?): String {
                val html = data!!
                val findTitle= "data-test-id=\"pinTitle\""
                var start = html.indexOf(findTitle)
                if(start < 0) return ""
                var end = html.indexOf("</h3",start)
                // The end index steps back one character before "</h3". If "</h3" is missing,
                // indexOf gives -1, end becomes -2, and the guard returns an empty title.
                end-=1
                if(end <=start) return ""
                // Trace for data-test-id="pinTitle"><span>Cat</span></h3: the first cut ends at
                // "</span". Cutting at the last "<" leaves ...<span>Cat. Taking the text from the
                // last ">" gives ">Cat", and removing ">" returns "Cat".
                var title = html.substring(start,end)
                end = title.lastIndexOf("<")
                title = title.substring(0,end)
                start = title.lastIndexOf(">")
                title = title.substring(start)
                return title.replace(">","")
            }

            fun linksOfVideo(data: String?): List<String> {
                val results = ArrayList<String>()
                val html  = data!!
                // Every occurrence of this prefix is visited. Each match runs to the next double
                // quote and is kept only if it contains ".mp4", and duplicates are kept.
                val findStr = "https://v.pinimg.com/videos/"
                var startPosition = 0
                do{
                    val linkStart = html.indexOf(findStr,startPosition)
                    if(linkStart < 0) break
                    val linkEnd = html.indexOf('"',linkStart)

                    // A match with no closing quote gets linkEnd -1 and is skipped.
                    if(linkEnd > 0){
                        val link = html.substring(linkStart,linkEnd)
                        if(link.indexOf(".mp4") > 0){
                            results.add(link.trim())
                        }
                    }
                    // The search resumes past the current prefix, so the loop moves forward and
                    // ends when no further match exists.
                    startPosition = linkStart+findStr.length

                }while(true)
                return results
            }

            // Up to two quoted http links following the image marker
            fun linksOfImage(data: String?): List<String> {
                val results = ArrayList<String>()
                val html = data!!
                val findStr = "data-test-id=\"pinImage\""
                val pos = html.indexOf(findStr)
                if(pos > 0){
                    // Only the first marker is used. The second link's search starts at the first
                    // link's closing quote, so the two links never overlap.
                    val linkStart = html.indexOf("http",pos)
                    if(linkStart > 0){
                        val linkEnd = html.indexOf('"',linkStart)
                        if(linkEnd > 0){
                            results.add(html.substring(linkStart,linkEnd))

                            val linkStart2 = html.indexOf("http",linkEnd)
                            if(linkStart2>0){
                                val linkEnd2 = html.indexOf('"',linkStart2)
                                if(linkEnd2 > 0){
                                    results.add(html.substring(linkStart2,linkEnd2))
                                }
                            }
                        }
                    }
                }
                return results
            }
        }
    }

    /**
     * Copies each edit into the shared mInitialUrl, which the url property reads, so the OK button
     * acts on the field's current text.
     */
    inner class TextWatcherImp(private val editText: EditText) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            UserUrlStateMonitorService.mInitialUrl = editText.text.toString()
        }
    }
}
