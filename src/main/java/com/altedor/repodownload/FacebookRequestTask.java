/*
 * Looks up the downloadable streams for a video link and offers them as high-quality, standard and
 * audio-only choices through MultiUrlInfoGetTask. get fetches the data from the url asynchronously
 * and, when a sheet is given, shows a cancellable loading dialog on it. getFromData parses HTML
 * and a title that are already in hand. Both paths store the result in info before buildUrls reads
 * it. The forms without a sheet pass null on to showView.
 */
package com.altedor.repodownload;

import com.altedor.facebook.Facebook;
import com.altedor.facebook.FacebookVideoInfo;
import com.altedor.tools.Async;
import com.altedor.tools.LocaleStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

public final class FacebookRequestTask
{
    public static void get(Main main, String uri)
    {
        new FacebookRequestTask(main, uri).start();
    }

    public static void get(Main main, BottomSheet sheet, String uri)
    {
        new FacebookRequestTask(main, sheet, uri).start();
    }

    public static void getFromData(Main main, String url, String html, String title)
    {
        new FacebookRequestTask(main, url).startWith(html, title);
    }

    public static void getFromData(Main main, BottomSheet sheet, String url, String html, String title)
    {
        new FacebookRequestTask(main, sheet, url).startWith(html, title);
    }

    private Main owner;
    private BottomSheet  sheet;
    private String url;
    private FacebookVideoInfo info;
    private LocaleStrings strings = new LocaleStrings();

    private FacebookRequestTask(Main m, String uri)
    {
        owner = m;
        url = uri;

        strings.put("hd", "High Quality", "دقة عالية");
        strings.put("sd", "Standard Quality", "دقة اعتيادية");
        strings.put("audio", "Audio Only", "صوت فقط");
    }

    private FacebookRequestTask(Main m, BottomSheet  sheet, String url)
    {
        // Delegates to the other constructor so the labels are registered before the sheet is
        // stored.
        this(m, url);
        this.sheet = sheet;
    }

    private List<MultiUrlInfoGetTask.MultiUrlItem> buildUrls()
    {
        // All three items use the mp4 extension. The audio item takes the first audio URL, or null
        // when that list is null or empty.
        return Arrays.asList(
                new MultiUrlInfoGetTask.MultiUrlItem(strings.get("hd"), info.hdUrl, "mp4"),
                new MultiUrlInfoGetTask.MultiUrlItem(strings.get("sd"), info.sdUrl, "mp4"),
                new MultiUrlInfoGetTask.MultiUrlItem(strings.get("audio"), info.audioUrls != null && info.audioUrls.size() > 0 ? info.audioUrls.get(0) : null, "mp4")
        );
    }

    private void start()
    {
        Async async = Facebook.buildFacebookVideoInfoFrom(url, info ->
        {
            try
            {
                FacebookRequestTask.this.info = info;
                // This path needs all three fields to be set. If any is missing, or showView
                // throws, the app falls back to owner.showWebView instead of a quality list.
                if (info.sdUrl == null || info.hdUrl == null || info.audioUrls == null) throw new IllegalStateException();
                MultiUrlInfoGetTask.showView(owner, sheet, R.string.facebook_download_title,
                        info.title, buildUrls());
            }
            catch (Exception ce)
            {
                owner.showWebView();
            }
        });
        // The first callback cancels the pending request. Errors from cancelling are ignored. The
        // two-argument get has no sheet to show it in.
        if (sheet != null) new LoadingDialog(owner, sheet, () ->
        {
            try { async.cancel(); } catch (Exception e) {}
            return Unit.INSTANCE;
        }, () -> Unit.INSTANCE);
        async.start();
    }

    private void startWith(String html, String title)
    {
        // Unlike start, no field is checked here. Any exception, for example from a null dataInfo,
        // shows the view with no title and an empty list instead of falling back to the web view.
        Facebook.buildFacebookVideoInfoFromOfData(html, title, (dataInfo) ->
        {
            try
            {
                this.info = dataInfo;
                MultiUrlInfoGetTask.showView(owner, sheet, R.string.facebook_download_title,
                        info.title, buildUrls());
            }
            catch (Exception e)
            {
                MultiUrlInfoGetTask.showView(owner, sheet, R.string.facebook_download_title,
                        null, new ArrayList<>());
            }
        }).start();
    }
}
