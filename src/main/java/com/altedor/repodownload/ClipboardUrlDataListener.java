/*
 * Takes the first item of each changed clip and hands its text to a UrlConsumer, but only when
 * java.net.URL can parse it. A missing item is passed on as null. Any exception, such as from a
 * clip with no items, is swallowed and nothing is delivered.
 */
package com.altedor.repodownload;

import android.content.ClipData;

import java.net.URL;

public final class ClipboardUrlDataListener implements NotificationService.OnClipboardDataChanged
{
    private UrlConsumer consumer;

    public ClipboardUrlDataListener(UrlConsumer consumer)
    {
        this.consumer = consumer;
    }

    @Override
    public void onChange(ClipData clip)
    {

        try
        {
            ClipData.Item item = clip.getItemAt(0);

            if(item == null)
            {
                consumer.accept(null);
                return;
            }

            String text = item.getText().toString();

            if(isUrl(text))
            {
                consumer.accept(text);
            }
        }
        catch (Exception e)
        {
        }
    }

    public interface UrlConsumer
    {
        void accept(String url);
    }

    /**
     * Returns true if url is a valid url address
     *
     * @param url
     * @return
     */
    public static boolean isUrl(String url)
    {
        try
        {
            new URL(url);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
