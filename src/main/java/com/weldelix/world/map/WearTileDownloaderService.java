/*
 * Singleton that forwards tile download requests to DataListenerService and routes the answers
 * back to the listeners that asked for them. Each request is tagged with a random UUID, and its
 * listener is kept in a synchronized map under that id. A "tileDownloadBroadcast" broadcast
 * carrying the same id completes the request. createInstance must run before requestDownload is
 * used through INSTANCE. destroyInstance unregisters the receiver and drops all pending listeners,
 * so downloaders still waiting simply time out.
 */
package com.weldelix.world.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.weldelix.world.services.DataListenerService;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * class which handles the download of a tile...
 */
public class WearTileDownloaderService
{
    public static WearTileDownloaderService INSTANCE = null;

    private Context mContext = null;

    /**
     * The map is shared by the receiver thread and the requesting threads, hence the synchronized
     * wrapper.
     */
    private static Map<String,OnDownloadListener> id2Listener = Collections.synchronizedMap(new HashMap<String,OnDownloadListener>());

    public static void createInstance(Context context)
    {
        if (INSTANCE == null)
            INSTANCE = new WearTileDownloaderService(context);
    }

    private WearTileDownloaderService(Context context)
    {
        mContext = context;
        IntentFilter filter = new IntentFilter("tileDownloadBroadcast");
        context.registerReceiver(mBroadcastReceiver, filter);
    }


    private void onDestroy()
    {
        mContext.unregisterReceiver(mBroadcastReceiver);
        id2Listener.clear();
        mContext = null;
    }

    /**
     * Broadcast receiver for handling downloading of files
     */
    private static BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
                return;
            // A reply is handled only when it carries an id, an asset and an expiration. Replies
            // missing any of these are ignored.
            if (intent.hasExtra("requestTileDownloadIdExtra"))
            {
                if (intent.hasExtra("requestTileDownloadAssetExtra"))
                {
                    if (intent.hasExtra("requestTileDownloadExpirationExtra"))
                    {
                        String id = intent.getStringExtra("requestTileDownloadIdExtra");
                        if (id2Listener.containsKey(id))
                        {
                            // The listener is removed before it is called, so each id completes at
                            // most once. Duplicate or late replies for an unknown id are dropped.
                            OnDownloadListener listener = id2Listener.remove(id);
                            listener.onDownloadDone(intent.getByteArrayExtra("requestTileDownloadAssetExtra"),
                                    intent.getLongExtra("requestTileDownloadExpirationExtra",0));
                        }
                    }
                }
            }

        }
    };

    public void requestDownload(URL url,OnDownloadListener downloadListener)
    {
        String id = UUID.randomUUID().toString();
        // The listener is registered before the service is started, so a fast reply always finds
        // its id in the map.
        id2Listener.put(id,downloadListener);
        Intent downloadIntent = new Intent(mContext,DataListenerService.class);
        downloadIntent.setAction("requestTileDownloadAction");
        downloadIntent.putExtra("requestTileDownloadIdExtra",id);
        downloadIntent.putExtra("requestTileDownloadUrlExtra", url.toString());
        mContext.startService(downloadIntent);
    }

    public static void destroyInstance()
    {
        if (INSTANCE != null)
        {
            INSTANCE.onDestroy();
            INSTANCE = null;
        }
    }
}
