/*
 * Fetches media for a link asynchronously and lists a video item followed by one item per image
 * through MultiUrlInfoGetTask. A loading dialog with a cancel action appears only when a sheet is
 * given. If anything in the callback throws, the view is still shown, with a null title and an
 * empty list.
 */
package com.altedor.repodownload;

import com.altedor.facebook.Facebook;
import com.altedor.facebook.InstagramFileInfo;
import com.altedor.facebook.InstagramImage;
import com.altedor.tools.Async;
import com.altedor.tools.LocaleStrings;
import com.altedor.tools.Sequence;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

// instagram task
public final class InstagramRequestTask
{
    public static void get(Main main, String uri)
    {
        new InstagramRequestTask(main, uri).start();
    }

    public static void get(Main main, BottomSheet sheet, String uri)
    {
        new InstagramRequestTask(main, sheet, uri).start();
    }

    private Main owner;
    private BottomSheet sheet;
    private String url;
    private InstagramFileInfo info;
    private LocaleStrings strings = new LocaleStrings();

    private InstagramRequestTask(Main main, String uri)
    {
        owner = main;
        url = uri;

        strings.put("video", "Video", "فديو");
        strings.put("image", "Image", "صورة");
    }

    private InstagramRequestTask(Main main, BottomSheet sheet, String url)
    {
        this(main, url);
        this.sheet = sheet;
    }

    private List<MultiUrlInfoGetTask.MultiUrlItem> buildUrls()
    {
        List<MultiUrlInfoGetTask.MultiUrlItem> items = buildItemsForImages(info.images);
        // The video entry is inserted at index 0 even when videoUrl is null. This relies on
        // buildItemsForImages returning a mutable ArrayList. The image labels add one to the index
        // that Sequence.doOn supplies.
        items.add(0, new MultiUrlInfoGetTask.MultiUrlItem(strings.get("video"), info.videoUrl, "mp4"));
        return items;
    }

    private List<MultiUrlInfoGetTask.MultiUrlItem> buildItemsForImages(List<InstagramImage> images)
    {
        // A null or empty image list yields a new, modifiable ArrayList, so the caller can still
        // insert the video item.
        if (images == null || images.size() == 0) return new ArrayList<>();
        List<MultiUrlInfoGetTask.MultiUrlItem> items = new ArrayList<>(images.size());
        Sequence.doOn(images, (image, index) ->
        {
            items.add(new MultiUrlInfoGetTask.MultiUrlItem(strings.get("image") + " " + (index + 1),
                            image.url, "jpg"));
        });
        return items;
    }

    private void start()
    {
        Async async = Facebook.buildInstagramFileInfo(url, (info) ->
        {
            try
            {
                // Stored before buildUrls runs, because buildUrls reads info rather than taking it
                // as an argument.
                this.info = info;
                MultiUrlInfoGetTask.showView(owner, sheet, R.string.instagram_download_title,
                        info.title, buildUrls());
            }
            catch (Exception e)
            {
                MultiUrlInfoGetTask.showView(owner, sheet,
                        R.string.instagram_download_title,
                        null, new ArrayList<>());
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
}
