package com.altedor.repodownload;

import com.altedor.tools.InfoGetListener;
import com.altedor.tools.RemoteFileTools;
import com.altedor.tools.ThreadController;

public class InfoGetClient  extends ThreadController
{
    private InfoGetListener<RemoteFileTools.RemoteFileInfo> listener;
    private String url;

    public InfoGetClient(final String url, final InfoGetListener<RemoteFileTools.RemoteFileInfo> listener)
    {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected void run()
    {
        // A failed lookup is reported as onGet(null). If the listener itself throws, it is called
        // again with null, so it must handle null. After stop(), nothing is reported.
        try
        {
            RemoteFileTools.RemoteFileInfo info = RemoteFileTools.info(url);
            if (!isStopped()) listener.onGet(info);
        }
        catch (Exception e)
        {
            if (!isStopped()) listener.onGet(null);
        }
    }
}
