/*
 * Loads a URL passed in the launching intent into a WebView and collects media links from the page
 * so the user can return them as the activity result. WebClient records every resource request,
 * and PageSourceInspector scrapes quoted .mp4 links from the page source; both add to shared sets.
 * Each page finish or new link re-runs a raw-resource script whose callbacks on WebInterface make
 * WebpageMediaLinks probe every candidate's remote info on the three-worker AsyncTaskExecutor2.
 * Links whose type starts with audio, video or octa end up in infos, which drives the badge and
 * list in the Discovering overlay. Pressing download writes the JSON list and title to
 * PrivateStorageSheet and finishes with RESULT_OK, and onDestroy cancels the workers and tears
 * down the WebView.
 */
package com.altedor.repodownload

import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.altedor.kt.tools.PrivateStorageSheet
import com.altedor.kt.tools.Streams
import com.altedor.kt.tools.Tools
import com.altedor.tools.Async
import com.altedor.tools.BytesTools
import com.altedor.tools.RemoteFileTools
import com.altedor.tools.net.BodyConsumer
import com.altedor.tools.net.Http

import java.net.URL
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

class UrlWebViewActivity4 : AppCompatActivity() {


    /**
     * Assigned in onCreate; if isLowMemory runs earlier, the uninitialized access throws, is
     * caught, and the result is false.
     */
    private lateinit var actMan: ActivityManager


    /**
     * Reports the device low-RAM flag only when Tools.isApi21OrMore passes, and false otherwise or
     * when the lookup throws; AsyncTaskExecutor2.run drops tasks while this is true.
     */
    private fun isLowMemory() : Boolean {
        var result = false
        try{
            if(Tools.isApi21OrMore(this)){
                result = actMan.isLowRamDevice

            }
        }catch(ex:Exception){ }

        return result
    }

    /**
     * Starts one Async per task and keeps it in asyncs until the task ends, so cancelAll can reach
     * every task still running.
     */
    inner class AsyncTaskExecutor{
        val asyncs = mutableListOf<Async>()

        inner class TaskHolder(val task:()->Unit){

            lateinit var asyncHold : Async

            // Once canceling is set, a new holder starts nothing, so the task is silently dropped.
            init{
                try{
                    if(!canceling){
                        val async  = Async(Runnable {
                            try{task()}catch(ex:Exception){}

                            // Inside the lambda, this is the TaskHolder, so this lock is on the
                            // holder rather than the executor; task exceptions are swallowed above
                            // so removal is always reached.
                            synchronized(this){
                                try{asyncs.remove(asyncHold)}catch(ex:Exception){}
                            }
                        })
                        // attach runs before start so asyncHold is set before the runnable can
                        // read it on completion; reading it unset would throw.
                        attach(async)
                        async.start()
                    }
                }catch(ex:Exception){}
            }

            private fun attach(async:Async){
                asyncs.add(async)
                asyncHold = async
            }
        }

        private var canceling = false

        fun run(task:()->Unit){
            synchronized(this){
                try{
                    TaskHolder(task)
                }catch(ex:Exception){}
            }
        }

        /**
         * The flag is set before taking the lock and is never cleared, so after this call the
         * executor starts nothing new.
         */
        fun cancelAll(){
            canceling = true
            synchronized(this){
                try{
                    asyncs.forEach{
                        try{it.cancel()}catch(ex:Exception){}
                    }
                }catch(ex:Exception){}
            }
        }
    }

    /**
     * A fixed pool of three Async workers, started when the executor is constructed, all pull from
     * one task stack. Because asyncExec is a field initializer, the workers start when the
     * activity object is built.
     */
    inner class AsyncTaskExecutor2{
        val asyncs = mutableListOf<Async>()
        var canceling = false
        private val tasks = ArrayDeque<()->Unit>()

        init{
            // Three workers keep polling the task stack until cancelled
            repeat(3){
                val runnable = object : Runnable{
                    override fun run() {
                        // A worker leaves this loop only after canceling is set; an empty stack
                        // makes it sleep 500 ms, so a newly pushed task can wait up to half a
                        // second.
                        while(!canceling){
                            try{
                                val task = getNext()
                                if(task != null){
                                    task()
                                }else{
                                    SystemClock.sleep(500)
                                }
                            }catch(ex:Exception){}
                        }
                    }
                }
                val asy = Async(runnable)

                try{
                    asyncs.add(asy)
                    asy.start()
                }catch(ex:Throwable){
                    LowOfMemoryMessage(applicationContext)
                }
            }

        }

        /**
         * Pops under the same lock that run pushes under, so two workers never take the same task;
         * it returns null on an empty stack.
         */
        fun getNext() : (()->Unit)?{
            synchronized(this){
                if(tasks.size != 0){
                    return tasks.pop()
                }
            }

            return null
        }
        /**
         * push and pop both work on the head of the ArrayDeque, so tasks run newest-first: push A
         * then B and the next free worker takes B. On a low-RAM device the task is dropped and
         * LowOfMemoryMessage is shown.
         */
        fun run(task:()->Unit){
            try{
                if(!isLowMemory()){
                    synchronized(this){
                        try{
                            tasks.push(task)
                        }catch(ex:Exception){}
                    }
                }else{
                    LowOfMemoryMessage(applicationContext)
                }
            }catch(ex:Throwable){
                LowOfMemoryMessage(applicationContext)
            }
        }

        /**
         * Works like the holder in AsyncTaskExecutor; run in this executor queues tasks on the
         * stack and does not create holders.
         */
        inner class TaskHolder(val task:()->Unit){

            lateinit var asyncHold : Async

            init{
                try{
                    if(!canceling){
                        val async  = Async(Runnable {
                            try{task()}catch(ex:Exception){}

                            synchronized(this){
                                try{asyncs.remove(asyncHold)}catch(ex:Exception){}
                            }
                        })
                        attach(async)
                        async.start()

                    }
                }catch(ex:Exception){}
            }

            private fun attach(async:Async){
                asyncs.add(async)
                asyncHold = async
            }
        }

        /**
         * Workers notice canceling only between tasks, so a task already running finishes first;
         * each listed Async is then cancelled.
         */
        fun cancelAll(){
            canceling = true
            synchronized(this){
                try{
                    asyncs.forEach{
                        try{it.cancel()}catch(ex:Exception){}
                    }
                }catch(ex:Exception){}
            }
        }
    }

    /**
     * actMan and container are set before Discovering is created, because isLowMemory and the
     * overlay depend on them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.url_web_view)
        actMan = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        container = findViewById(R.id.container)
        sheet = PrivateStorageSheet(this, "wvurl.data.downit")
        // RESULT_CANCELED is the default, so leaving without pressing download reports
        // cancellation.
        setResult(RESULT_CANCELED)

        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebClient()
        webView.webChromeClient = WebChrome()
        // The injected script must call WebInterface under this exact name.
        webView.addJavascriptInterface(WebInterface(), "mywebinterface")

        try {
            // A missing extra makes !! throw; the catch leaves currentUrl, initialUrl and rawResId
            // at their defaults and loads nothing.
            currentUrl = intent.getStringExtra("wvurl.musta.donwit")!!
            initialUrl = currentUrl
            rawResId = intent.getIntExtra("wvurl.raw..downit", -1)
            webView.loadUrl(currentUrl)
        } catch (ex: Exception) {
        }

        // Its init inflates the badge into container right away.
        discovering = Discovering()


    }

    lateinit var webView: WebView
    var rawResId = 0
    /**
     * Compared with currentUrl in WebInterface to decide whether callbacks still belong to the
     * first page.
     */
    var initialUrl = ""
    var currentUrl = ""
    lateinit var sheet: PrivateStorageSheet
    /**
     * Holds the ';'-separated text from WebInterface.consume, which VideoUrls parses; it is later
     * overwritten with a JSON array.
     */
    var pagehtml = ""
    /**
     * Renamed on the JVM so its String getter does not clash with Activity.getTitle().
     */
    @get:JvmName("getTitle_2")
    var title = ""
    private val downloadIntent = Intent()
    /**
     * Set in onStop and cleared in onStart; while set, script reinjection from detect is skipped
     * and VideoUrls stops queuing probes.
     */
    private var stopped = false
    lateinit var container: ViewGroup

    /**
     * A plain case-sensitive suffix test: "logo.png" is ignored but "logo.PNG" is not. detect
     * strips any query before calling this.
     */
    private fun isIgnoredFileTypes(url:String):Boolean{
        return url.endsWith(".js")
                || url.endsWith(".css")
                || url.endsWith(".png")
                || url.endsWith(".jpg")
                || url.endsWith(".jpeg")
                || url.endsWith(".ico")
                || url.endsWith(".svg")
                || url.endsWith(".json")
                || url.endsWith(".icon")
                || url.endsWith(".txt")
    }

    lateinit var discovering: Discovering


    /**
     * Re-reads the raw resource on every call and runs it as a javascript: URL; it touches the
     * WebView, so background callers post it with runOnUiThread.
     */
    fun loadScript() {
        val cont = Streams.textOf(resources.openRawResource(rawResId))
        webView.loadUrl("javascript:" + cont)
    }

    /**
     * A concurrent set, because WebView calls shouldInterceptRequest on a background thread.
     */
    private val catchedLinks = ConcurrentHashMap.newKeySet<String>()

    private inner class WebClient : WebViewClient() {

        // currentUrl follows navigations only until vaidFound is set, after which it stays on the
        // page that was accepted.
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            if (!vaidFound) {
                currentUrl = url ?: currentUrl
            }

            srcInsepector.inspect(currentUrl)

            loadScript()
        }

        private fun findExtension(url: String): String {
            var extension = ""
            try {
                var lastSlash = url.lastIndexOf("/")
                extension = url.substring(lastSlash + 1)
                lastSlash = extension.indexOf("?")
                if (lastSlash > 0) {
                    extension = extension.substring(0, lastSlash)
                }
            } catch (ex: Exception) {
                extension = ""
            }
            return extension
        }


        private var audioFound = false

        // An empty segment, as with a trailing slash, falls back to the full URL for the type
        // test. Only a new URL not already in catchedLinks or urlsSet is recorded and triggers a
        // script run.
        private fun detect(url:String){
            val extension : String
            var exten = findExtension(url)
            if (exten.length > 0) {
                extension = exten
            } else {
                extension = url
            }
            if(!isIgnoredFileTypes(extension)){
                if(!catchedLinks.contains(url) && !webpageMediaLinks.urlsSet.contains(url)){
                    catchedLinks.add(url)

                    if(!stopped){
                        runOnUiThread(Runnable {
                            loadScript()
                        })
                    }
                }
            }
        }


        // Only observes requests; returning null lets the WebView load each resource normally.
        override fun shouldInterceptRequest(webView: WebView, resoure: WebResourceRequest): WebResourceResponse? {
            try{
                if(Tools.isApi21OrMore(this@UrlWebViewActivity4)){
                    val url = resoure.url.toString()
                    detect(url)
                }
            }catch(ex:Exception){}

            return null
        }

        // The string overload used by older WebView versions goes through the same detection.
        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
            detect(url)
            return null
        }


        private fun isMediaExtension(extension:String){

        }
    }

    private inner class WebChrome : WebChromeClient() {

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            // Writes the activity's own title property, not the window title.
            this@UrlWebViewActivity4.title = title ?: ""
        }
    }


    private fun validateBodyContent() {

    }


    private var loaded = false
    /**
     * Once true, it freezes currentUrl, pagehtml and the title taken from the script; only
     * onPageLoaded sets it.
     */
    private var vaidFound = false
    private fun onPageLoaded() {
        try {
            vaidFound = true
        } catch (ex: Exception) {
        }
    }


    private val webpageMediaLinks = WebpageMediaLinks()
    /**
     * Filled from both the fetched page source and HTML sent through WebInterface.pageHtml.
     */
    val srcInsepector = PageSourceInspector()

    private val audioMap = mutableMapOf<Int, String>()


    /**
     * inspect fetches the page with Http.getAsync and scans the body; if any link is found, the
     * script is re-run on the UI thread. Links stored in inspectionUrlList are later named "Video"
     * by getInfo.
     */
    inner class PageSourceInspector {
        val inspectionUrlList = ConcurrentHashMap.newKeySet<String>()

        fun inspect(url: String) {
            try {

                Http.getAsync(url, object : BodyConsumer {
                    override fun consume(text: String) {
                        val quantity = inspectBody(text)
                        if (quantity > 0) {
                            runOnUiThread(Runnable {
                                loadScript()
                            })
                        }
                    }
                }).start()
            } catch (ex: Exception) {
            }
        }

        // Walks the body backwards collecting quoted http links that end in .mp4
        fun inspectBody(body: String): Int {
            var quantity = 0
            var body = body
            try {
                while (true) {
                    var index = body.lastIndexOf(".mp4")
                    if (index >= 0) {
                        val singleQuote = body.indexOf("'", index)
                        var quote = body.indexOf("\"", index)
                        // The nearer quote wins; a single quote is used when it comes before the
                        // double quote or when there is no double quote.
                        if ((singleQuote >= 0 && singleQuote < quote) || quote < 0) {
                            quote = singleQuote
                        }
                        if (quote > 0) {
                            val urlCandidate = body.substring(0, quote)
                            index = urlCandidate.lastIndexOf("http")
                            if (index >= 0) {
                                val url = urlCandidate.substring(index)

                                try {
                                    // Only strings that java.net.URL accepts are counted, but the
                                    // body is trimmed either way so the loop keeps moving
                                    // backwards.
                                    URL(url)
                                    inspectionUrlList.add(url)
                                    quantity++
                                } catch (ex: Exception) {
                                }
                                body = urlCandidate.substring(0, index)
                            } else {
                                break
                            }
                        } else {
                            break
                        }
                    } else {
                        break
                    }
                }
            } catch (ex: Exception) {
                // Links already added stay in inspectionUrlList even when an exception zeroes the
                // count.
                quantity = 0
            }

            return quantity
        }
    }

    private val asyncExec = AsyncTaskExecutor2()

    /**
     * Switches the container between a compact badge view and a full list view; click handlers
     * remove one view and add the other. isList records which one is showing, so updateBadge does
     * nothing while the list is up.
     */
    inner class Discovering{
        var isList = false
        init{
            showDiscovering()
        }

        fun showDiscovering(){
            synchronized(this@Discovering){
                // Inflated without attaching, then added explicitly below.
                val discovering = layoutInflater.inflate(R.layout.discovering, container, false)
                discovering.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View) {
                        container.removeView(discovering)
                        showDisoveredView()
                    }
                })
                container.addView(discovering)
                discoveringView = discovering
                isList = false
                updateBadge()
            }
        }

        private var discoveringView: View? = null

        fun updateBadge(){
            synchronized(this){
                if(!isList){
                    // The badge shows infos.size; any failure, for example a missing view, is
                    // swallowed.
                    try{discoveringView!!.findViewById<TextView>(R.id.found).setText(webpageMediaLinks.infos.size.toString())}catch(ex:Exception){}
                }
            }
        }

        fun showDisoveredView(){
            synchronized(this@Discovering){
                isList = true
                // A snapshot copy, so the list and the download button do not change while the
                // view is shown; links found later appear only after going back and reopening.
                var downs = emptyMap<String, RemoteFileTools.RemoteFileInfo>().plus(webpageMediaLinks.infos)
                val discovered = layoutInflater.inflate(R.layout.discovered_url_container, container, false)
                val disco : ViewGroup = discovered as ViewGroup
                try{disco.findViewById<TextView>(R.id.title).setText(title)}catch(ex:Exception){}

                // Swallows clicks on the overlay
                disco.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View) {
                    }
                })

                val download = disco.findViewById<TextView>(R.id.download)
                download.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View) {
                        if(downs.isNotEmpty()){
                            this@UrlWebViewActivity4.download()
                        }else{
                            Toast.makeText(applicationContext, R.string.no_discovered_downloads, Toast.LENGTH_SHORT).show()
                        }
                    }
                })


                if(downs.isEmpty()){
                    download.setTextColor(ContextCompat.getColor(applicationContext, R.color.gray))
                }

                val downloadsList = disco.findViewById<ViewGroup>(R.id.downloads_list)

                for(download in downs){
                    val item = layoutInflater.inflate(R.layout.discovered_download_view, downloadsList, false)

                    val name = item.findViewById<TextView>(R.id.name)
                    val size = item.findViewById<TextView>(R.id.size)
                    val mime = item.findViewById<TextView>(R.id.mime)

                    name.setText(download.value.name)
                    size.setText(BytesTools.format(download.value.length))

                    val type = download.value.type

                    // Types beginning with "octa" are shown with the literal label "unkown".
                    if(type.startsWith("octa")){
                        mime.setText("unkown")
                    }else{
                        mime.setText(download.value.type)
                    }
                    downloadsList.addView(item)
                }

                if(downs.isEmpty()){
                    val downloadsInfoContainer = disco.findViewById<ViewGroup>(R.id.downloads_info_container)
                    val nodownloadsView = layoutInflater.inflate(R.layout.no_downloads_yet, downloadsInfoContainer, false)
                    // Inserted at child index 1, so its position depends on the layout's existing
                    // children.
                    downloadsInfoContainer.addView(nodownloadsView, 1)
                }

                disco.findViewById<View>(R.id.back).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View) {
                        container.removeView(disco)
                        showDiscovering()
                    }
                })

                container.addView(disco)
            }
        }
    }

    /**
     * infos maps a URL to its probed RemoteFileInfo, and urlsSet is the union of every candidate
     * URL. Both are concurrent because probe workers, the UI thread and the JS bridge use them at
     * once.
     */
    inner class WebpageMediaLinks{

        /**
         * Appended on every VideoUrls construction, so repeated updates can repeat entries;
         * urlsSet removes duplicates.
         */
        val videoUrlList = mutableListOf<String>()
        val infos = ConcurrentHashMap<String, RemoteFileTools.RemoteFileInfo>()
        val urlsSet = ConcurrentHashMap.newKeySet<String>()

        inner class VideoUrls {
            init {
                for (url in pagehtml.split(";")) {
                    if (url.trim().length > 0) {
                        try {
                            val cleaned = url.trim()
                            if (cleaned.length > 0) {
                                URL(cleaned)
                                videoUrlList.add(cleaned)
                            }
                        }catch(h:Exception){}

                    }
                }

                urlsSet.addAll(videoUrlList)
                urlsSet.addAll(catchedLinks)
                urlsSet.addAll(srcInsepector.inspectionUrlList)

                for(key in urlsSet){
                    if(this@UrlWebViewActivity4.stopped){
                        break
                    }
                    getInfo(key)
                }
            }

            private fun getInfoAt(index:Int){
                if(index >= videoUrlList.size){
                    return
                }

                try{
                    val info = RemoteFileTools.info(videoUrlList[index])

                    if(info != null){
                        infos.put(videoUrlList[index], info)
                    }
                }catch(ex:Exception){}

                getInfoAt(index + 1)
            }

            // Each update queues every URL again, but cached infos avoid a second network probe.
            // Only media types are stored, and each stored link refreshes the badge and re-runs
            // the script on the UI thread.
            private fun getInfo(url:String){
                asyncExec.run {
                    try{
                        val info = if(infos.containsKey(url)) infos.get(url) else RemoteFileTools.info(url)
                        if(info != null && isMediaType(info.type)) {

                            try{if(srcInsepector.inspectionUrlList.contains(url)){
                                info.name = "Video"
                            }}catch(ex:Exception){}

                            infos.put(url, info)

                            runOnUiThread {
                                discovering.updateBadge()
                                try {
                                    loadScript()
                                }catch(ex:Exception){}
                            }
                        }
                    }catch(ex:Exception){

                    }
                }
            }

            private fun adddInfoOfMediaLinks(urlsSet:MutableSet<String>) : List<String>{
                val list = mutableListOf<String>()

                for (s in urlsSet) {
                    try{
                        val info = infos[s]!!
                        val data = mutableMapOf<String, Any>()
                        data["name"] = info.name
                        data["length"] = info.length
                        data["url"] = info.url
                        data["type"] = info.type

                        if(info.type.startsWith("audio") || info.type.startsWith("video") || info.type.startsWith("octa")){
                            list.add(JSONObject(data).toString())
                        }
                    }catch(ex:Exception) {}
                }

                return list
            }

            private fun done(){
                val list = getInfoOfLinks(urlsSet)

                pagehtml = JSONArray(list).toString()

                sheet.put("wvurl.title.downit", "")
                sheet.put("wvurl.body.downit", pagehtml)

                runOnUiThread(Runnable{
                    if(list.size > 0){
                        onPageLoaded()
                    }
                })
            }
        }

        /**
         * Prefix test: "video/mp4" and "audio/mpeg" pass, while "text/html" fails.
         */
        fun isMediaType(type:String) = type.startsWith("audio") || type.startsWith("video") || type.startsWith("octa")

        /**
         * URLs with no infos entry throw on !! and are skipped, so only probed media links are
         * serialized as objects with name, length, url and type.
         */
        private fun getInfoOfLinks(urlsSet:MutableSet<String>) : List<String>{
            val list = mutableListOf<String>()

            for (s in urlsSet) {
                try{
                    val info = infos[s]!!
                    val data = mutableMapOf<String, Any>()
                    data["name"] = info.name
                    data["length"] = info.length
                    data["url"] = info.url
                    data["type"] = info.type

                    list.add(JSONObject(data).toString())
                }catch(ex:Exception) {}
            }

            return list
        }


        fun update(){
            VideoUrls()
        }

        /**
         * Probes only a non-blank link that has no cached entry and stores whatever comes back,
         * whatever its type.
         */
        fun updateWith(link:String){
            synchronized(this){
                if(link.trim().length > 0 && infos[link] == null){
                    try{
                        val info = RemoteFileTools.info(link)
                        infos.put(link, info)
                    }catch(ex:Exception){}
                }
            }
        }

        /**
         * Takes the same lock as updateWith; any failure gives an empty string instead of a JSON
         * array.
         */
        fun buildJsonResult():String{
            return try{
                synchronized(this){
                    JSONArray(getInfoOfLinks(urlsSet)).toString()
                }
            }catch(ex:Exception){
                ""
            }
        }
    }



    /**
     * Runs the parsing and queuing off the caller's thread, which for WebInterface.consume is the
     * JavaScript bridge thread.
     */
    private fun getVideosInfos(){
        Async.run(Runnable{
            try{
                webpageMediaLinks.update()
            }catch(ex:Exception){}
        })
    }


    /**
     * The page script calls these methods on WebView's JavaScript bridge thread, so any UI work is
     * posted with runOnUiThread.
     */
    inner class WebInterface {

        @JavascriptInterface
        fun consume(htmlPart: String) {
            if (!vaidFound) {
                pagehtml = htmlPart
            }

            getVideosInfos()
            loaded = currentUrl == initialUrl
        }

        @JavascriptInterface
        fun done() {
            if (currentUrl == initialUrl) {
                validateBodyContent()

                sheet.put("wvurl.title.downit", title)
                sheet.put("wvurl.body.downit", pagehtml)
            }
            if (currentUrl == initialUrl) {
                runOnUiThread(Runnable {
                    onPageLoaded()
                })
            }
            loaded = currentUrl == initialUrl
        }

        @JavascriptInterface
        fun failed(msg: String) {
        }

        @JavascriptInterface
        fun title(titleText: String) {
            if (vaidFound || title.length > 0) {
                return
            }
            try {
                title = titleText.trim()
            } catch (ex: Exception) {
            }

        }

        @JavascriptInterface
        fun pageHtml(html:String){
            try{
                srcInsepector.inspectBody(html)
            }catch(ex:Exception){}
        }

        @JavascriptInterface
        fun getData(): String {
            return ""
        }

    }




    /**
     * The result data goes through the sheet, not the intent: the JSON of every probed media link
     * and the title are written before RESULT_OK is set with an empty intent.
     */
    fun download(){
        sheet.put("wvurl.body.downit", webpageMediaLinks.buildJsonResult())
        sheet.put("wvurl.title.downit", title)
        setResult(RESULT_OK, downloadIntent)
        finish()
    }

    /**
     * Workers are cancelled first so they take no more tasks. The WebView is then stripped of
     * clients, blanked, detached and destroyed, each step in its own try so one failure does not
     * skip the rest.
     */
    override fun onDestroy() {
        super.onDestroy()

        try{
            asyncExec.cancelAll()
        }catch(ex:Throwable){}

        try{
            webView.settings.javaScriptEnabled = false
            webView.webViewClient = null
            webView.webChromeClient = null
        }catch(ex:Throwable){}


        try{
            webView.loadUrl("about:blank")
        }catch(ex:Throwable){}


        try{
            container.removeView(webView)
        }catch(ex:Throwable){}

        try{
            webView.destroy()
        }catch(ex:Throwable){}
    }


    override fun onStop() {
        super.onStop()
        stopped = true
    }

    override fun onStart() {
        super.onStart()
        stopped = false
    }
}
