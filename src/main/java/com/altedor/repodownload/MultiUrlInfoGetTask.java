/*
 * Shows the download variants of one named item, either in an app dialog or in a bottom sheet, and
 * starts a download for the row the user taps. The static entry points post to the UI thread and
 * build an instance that keeps only descriptors with url, extension and title all set, in three
 * lists sharing one index. Each view inflates one row per url; if sizes are not cached yet, it
 * starts an async remote-info lookup whose result is stored under the instance lock, after which
 * every row gains a formatted size. Dialog rows go through handleThisUrl, which can show an info
 * dialog whose callback rebuilds this dialog from the cached sizes. Sheet rows download straight
 * away.
 */
package com.altedor.repodownload;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.altedor.kt.tools.BannerAdsLoader;
import com.altedor.kt.tools.DialogHelper3;
import com.altedor.tools.Async;
import com.altedor.tools.BytesTools;
import com.altedor.tools.RemoteFileTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

 final public class  MultiUrlInfoGetTask{
    /**
     * Posts construction and display to the UI thread, so callers may be on any thread; any
     * exception thrown while building or showing the dialog is swallowed and nothing appears.
     */
    public static void showView(Main owner, int titleText, String name, List<MultiUrlItem> allUrlsDescriptors ){
        owner.runOnUiThread(
                () -> {
                    try {
                        new MultiUrlInfoGetTask(owner, titleText,name, allUrlsDescriptors).showView();
                    } catch (Exception ignored){

                    }
                });
    }

    /**
     * Sheet variant: the UI-thread and swallowed-exception rules match the other overload, but the
     * content goes into the given sheet. Without a sheet the dialog variant is shown.
     */
    public static void showView(Main owner, BottomSheet sheet, int titleText, String name, List<MultiUrlItem> allUrlsDescriptors ){
        if (sheet == null) {
            showView(owner, titleText, name, allUrlsDescriptors);
            return;
        }
        owner.runOnUiThread(
                () -> {
                    try {
                        new MultiUrlInfoGetTask(owner, sheet, titleText,name, allUrlsDescriptors).showView2();
                    } catch (Exception ignored){

                    }
                });
    }

    /**
     * Parallel lists: index i in urls, extensions and titles describes one item, and row i of
     * either view is bound to that index. They stay equal in length because the constructor adds
     * to all three together or to none.
     */
    final private List<String> urls = new ArrayList<>();
    final private List<String> extensions = new ArrayList<>();
    final private List<String> titles= new ArrayList<>();
    private Main     owner;
    private int titleText;
    private BottomSheet sheet;
    private String name;
    /**
     * Null until the first lookup completes. The loader callback writes it under this instance's
     * lock, and handleThisUrl reads it under the same lock. Once set, a later showView skips the
     * lookup and fills the sizes at once.
     */
    private Map<String, RemoteFileTools.RemoteFileInfo> urlsInfosMap = null;
    /**
     * Holds the most recently started loader so the dialog's done listener can cancel it.
     */
    private Async urlsInfoLoader=null;
    private LayoutInflater inflater;
    private BannerAdsLoader banner ;

    private MultiUrlInfoGetTask(Main owner, int titleText, String name , List<MultiUrlItem> allUrlsDescriptors){
        this.owner = owner;
        this.name = name != null? name.trim():name ;
        this.titleText = titleText;
        inflater = LayoutInflater.from(owner);
        banner = new BannerAdsLoader(owner);
        // A descriptor with any null field is dropped, so three descriptors where one lacks an
        // extension give two rows. A null list throws here, and the exception ends up swallowed by
        // the static showView.
        for(MultiUrlItem descriptor: allUrlsDescriptors ){
                if(descriptor.url !=null && descriptor.extension !=null && descriptor.title != null){
                    urls.add(descriptor.url);
                    extensions.add(descriptor.extension);
                    titles.add(descriptor.title);
                }
            }
    }

    /**
     * Chains to the dialog constructor and then stores the sheet; instances built by the other
     * constructor keep sheet null and use only the dialog path.
     */
    private MultiUrlInfoGetTask(Main owner, BottomSheet sheet,int titleText, String name , List<MultiUrlItem> allUrlsDescriptors){
        this(owner, titleText, name, allUrlsDescriptors);
        this.sheet= sheet;
    }


    /**
     * Note that the three-argument constructor takes title first, then url, then extension.
     */
    public static final class MultiUrlItem {
        public String url,title,extension;

        public MultiUrlItem(){}
        public MultiUrlItem(String title, String url, String extension){
            this.url=url; this.title=title; this.extension=extension;
        }
    }

    /**
     * Synchronized with the loader callback that assigns urlsInfosMap. Before sizes arrive, or for
     * a url whose lookup failed, a click downloads under the bare name. Otherwise it names the file
     * name.extension and shows the info dialog, whose callback reopens this dialog from the cached
     * map.
     */
    private synchronized void handleThisUrl(MainInit.AppDialog dialog, String url, String extension){
        if(urlsInfosMap !=null && urlsInfosMap.get(url) != null){
            RemoteFileTools.RemoteFileInfo info = urlsInfosMap.get(url);
            // Renames the cached info before it is shown: name "song" with extension "mp3" gives
            // "song.mp3".
            info.name = name + "." + extension;
            owner.showStackDownloadInfoDialog(info,  () ->showView());
        }else{
            dialog.hide(false);
            owner.download(name,url);
        }
    }

    private void showView(){
        MainInit.AppDialogParams params = new MainInit.AppDialogParams(R.string.cancel_text);
        params.height=MainInit.MAX_HEIGHT; params.title= titleText;

      MainInit.AppDialog dialog =  owner.showAlertDialog(R.layout.multi_url_download_dialog,params);
        // When the dialog finishes, this calls cancel on whatever loader the field holds at that
        // moment.
        dialog.setOnDoneListener((b,o )->{
            Async loader = urlsInfoLoader;
                    if(loader!=null) loader.cancel();
        });

      // With no usable urls, the restriction message goes into the list container in place of
      // rows, and no lookup starts.
      if(urls.size()<=0){
          showRestrictionMessege(dialog);return;
      }
        ViewGroup content = (ViewGroup) dialog.getContent();
      try{
          // Ad failures are ignored, including a failed cast when the view is not an AdView, so
          // the list still shows.
          banner.loadAds( (AdView) content.findViewById(R.id.adView));
      }catch (Exception ignored){}
      ViewGroup group= (ViewGroup) content.findViewById(R.id.loading_view);
      ((TextView)content.findViewById(R.id.name)).setText(name.length()>80?name.substring(0,80):name);

      // Rows are built with titles only. The returned list keeps them in url order so updateViews
      // can find each row's size by index.
      List<View> list = addViewsTo(dialog);



        // The first show displays the loading panel and starts the lookup. A rebuild from the info
        // dialog callback finds the map already cached and fills the sizes without animation.
        if(urlsInfosMap ==null){
            group.setVisibility(View.VISIBLE);
            // The lambda parameter shadows the field, so the assignment needs this. UI work is
            // posted with runOnUiThread, so the callback works whichever thread the loader uses.
            urlsInfoLoader = RemoteFileTools.asyncInfo(urls, urlsInfosMap -> {
                synchronized (this){
                    this.urlsInfosMap = urlsInfosMap;
                }
                owner.runOnUiThread(()->{
                    group.removeView(group.findViewById(R.id.indeterminateBar));

                    TextView loading_text = group.findViewById(R.id.loading_text);
                    updateTextOfLoadingToDone(loading_text);

                    // Leaves the "done" text visible for one second, slides the panel down over
                    // 400 ms, then detaches it from the content.
                    group.animate()
                            .setStartDelay(1000)
                            .setDuration(400)
                            .translationY(1000f)
                            .withEndAction(()->{content.removeView(group);})
                            .start();

                    updateViews(list, true);
                });
            });
            // The loader is only created above; the lookup begins with this start call.
            urlsInfoLoader.start();
        }else{

            updateViews(list, false);
        }


    }


    private void showView2(){

        // An empty sheet variant closes the sheet and shows the standalone restriction dialog.
        if(urls.size()<=0){
            sheet.hide(g->Unit.INSTANCE);
            showRestrictionMessege(owner);return;
        }

        // The builder inflates with attachToRoot false, wires the ads, rows and loader, and then
        // adds the view to the sheet's group. It returns Unit because the callback is a Kotlin
        // function.
        sheet.replace(group -> {
            ViewGroup view = (ViewGroup) owner.getLayoutInflater().inflate(R.layout.multi_url_download_dialog2, group, false);


            try{
                banner.loadAds(view.findViewById(R.id.adView));
            }catch (Exception ignored){}
            ViewGroup loading_view = (ViewGroup) view.findViewById(R.id.loading_view);
            // This is the only path that checks for a null name before setting the title text.
            if(name != null)
                ((TextView)view.findViewById(R.id.name)).setText((name.length() > 80) ? name.substring(0, 80) : name);
            List<View> list = addViewsTo2(view.findViewById(R.id.urls_info_container));

            if(urlsInfosMap ==null){
                loading_view.setVisibility(View.VISIBLE);

                urlsInfoLoader = RemoteFileTools.asyncInfo(urls, urlsInfosMap -> {
                    synchronized (this){
                        this.urlsInfosMap = urlsInfosMap;
                    }

                    owner.runOnUiThread(()->{
                        loading_view.removeView(loading_view.findViewById(R.id.indeterminateBar));

                        TextView loading_text = loading_view.findViewById(R.id.loading_text);
                        updateTextOfLoadingToDone(loading_text);

                        loading_view.animate()
                                .setStartDelay(1000)
                                .setDuration(400)
                                .translationY(1000f)
                                .withEndAction(()->{view.removeView(loading_view);})
                                .start();

                        updateViews(list, true);
                    });
                });
                urlsInfoLoader.start();
            }else{

                updateViews(list, false);
            }

            group.addView(view);

            return Unit.INSTANCE;
        });



    }

    /**
     * Places the "done" text far to the left and slides it back into place over 400 ms.
     */
    private void updateTextOfLoadingToDone(TextView loading_text) {
        {
            loading_text.setTranslationX(-4000f);
            loading_text.setText(R.string.done_text);
            loading_text.animate().setDuration(400).translationX(0f).start();
        }
    }

    /**
     * Adds one row per url in index order, each with a click handler bound to its index.
     */
    private List<View> addViewsTo2( ViewGroup container) {

        int size = urls.size();
        List<View> list = new ArrayList<>(size);
        for(int i=0;i<size;i++){
            TextView view = (TextView) inflater.inflate(R.layout.multi_url_download_dialog_item2, container, false );
            view.setText(titles.get(i));
            setOnClick2(view, i);
            list.add(view);
            container.addView(view);
        }

        return list;
    }


    private List<View> addViewsTo(MainInit.AppDialog dialog){

        ViewGroup container = dialog.getContent().findViewById(R.id.urls_info_container);
        int size = urls.size();
        List<View> list = new ArrayList<>(size);
        for(int i=0;i<size;i++){
            TextView view = (TextView) inflater.inflate(R.layout.multi_url_download_dialog_item, container, false )
                    ;
            view.setText(titles.get(i));
            setOnClick(dialog,view, i);

            list.add(view);
            container.addView(view);
        }


        return list;
    }

    /**
     * Shows a standalone dialog whose ok button dismisses it; the sheet path uses this when there
     * is nothing to offer.
     */
    static public void showRestrictionMessege(Main owner) {
        new DialogHelper3(owner, R.layout.restrictions_messege_view2, (view,dialog)->{
            view.findViewById(R.id.ok).setOnClickListener(v-> dialog.dismiss());
            return Unit.INSTANCE;
        }).show();
    }

    private void showRestrictionMessege(MainInit.AppDialog dialog){
        ViewGroup container = dialog.getContent().findViewById(R.id.urls_info_container);
        container.addView(inflater.inflate(R.layout.restrictions_messege_view, container, false));
    }

    /**
     * A sheet row closes the sheet and downloads at once, with no info dialog. The file name is
     * name.extension, and it falls back to the bare name if reading the extension throws.
     */
    private void setOnClick2(View view, int i){
        view.setOnClickListener(v->{
            sheet.hide(g->Unit.INSTANCE);
            String name= this.name;
            try{
                name= this.name+"."+extensions.get(i);
            }catch (Exception ignored){

            }

            owner.download(name, urls.get(i));
        });
    }

    private void setOnClick(MainInit.AppDialog dialog, View view,final int i){
        view.setOnClickListener(v->{
            handleThisUrl(dialog,urls.get(i), extensions.get(i));
        });
    }

    /**
     * Appends " ( size )" to each row's current text, so it expects rows fresh from addViewsTo or
     * addViewsTo2. It needs urlsInfosMap to be set; both callers run only after that is true.
     */
    private  void updateViews(List<View> list, boolean animate){

        int size = list.size();

        for(int i=0;i<size;i++){
            RemoteFileTools.RemoteFileInfo info = urlsInfosMap.get(urls.get(i));
            // A url with no info gets the text "unkown", which makes Long.valueOf throw, so that
            // row shows "( ? kb)" in place of a size.
            String length = (info!=null)? ""+info.length:"unkown";

            TextView view = (TextView) list.get(i);

            if(animate)
                view.setTranslationX(-4000f);

            try{
                long l= Long.valueOf(length);
                view.setText(view.getText()+ " ( "+ BytesTools.format(l) + " )" );
            } catch (Exception ignored){
                view.setText(view.getText()+ " ( ? kb) " );
            }
            if(animate)
                view.animate().setDuration(200+i*100).translationX(0f).start();
        }
    }
}
