/*
 * Fetches one map tile for a mapsforge download job without network access of its own. The tile
 * URL is passed to WearTileDownloaderService, and the calling thread blocks until onDownloadDone
 * reports back or 15 s pass. The reported bytes are then decoded into a TileBitmap that carries
 * the reported expiration. syncObject guards the state handed between the two threads:
 * downloadDone, inputStream and expiration. downloadDone is only ever set to true, so each
 * instance serves a single download.
 */
package com.weldelix.world.map;

import com.weldelix.world.utils.Helpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import org.mapsforge.core.graphics.CorruptedInputStreamException;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.util.IOUtils;
import org.mapsforge.map.layer.download.DownloadJob;

public class WearTileDownloader implements OnDownloadListener
{
    private static final int TIMEOUT_CONNECT = 5000;
    private static final int TIMEOUT_READ = 10000;
    private static final long MAX_TILE_DOWNLOAD_TIMEOUT = 15000;

    private static InputStream getInputStream(URLConnection urlConnection) throws IOException
    {
        if ("gzip".equals(urlConnection.getContentEncoding()))
        {
            return new GZIPInputStream(urlConnection.getInputStream());
        }
        return urlConnection.getInputStream();
    }

    private static URLConnection getURLConnection(URL url) throws IOException
    {
        URLConnection urlConnection = url.openConnection();
        urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
        urlConnection.setReadTimeout(TIMEOUT_READ);
        return urlConnection;
    }

    private Object syncObject = new Object();
    private boolean downloadDone = false;
    InputStream inputStream = null;

    private final GraphicFactory graphicFactory;
    private long expiration;
    private final DownloadJob downloadJob;

    WearTileDownloader(DownloadJob downloadJob, GraphicFactory graphicFactory)
    {
        if (downloadJob == null)
        {
            throw new IllegalArgumentException("downloadJob must not be null");
        }
        else if (graphicFactory == null)
        {
            throw new IllegalArgumentException("graphicFactory must not be null");
        }

        this.downloadJob = downloadJob;
        this.graphicFactory = graphicFactory;
    }

    /**
     * Returns null when the device reports no connection, the wait is interrupted or times out,
     * the reply carries no bytes, or the bytes cannot be decoded as an image.
     */
    TileBitmap downloadImage() throws IOException
    {
        URL url = this.downloadJob.tileSource.getTileUrl(this.downloadJob.tile);
        if (!Helpers.getConnectedState())
            return null;
        // the download itself is done by the service, the result arrives in onDownloadDone
        WearTileDownloaderService.INSTANCE.requestDownload(url, this);
        // The request is sent before this block is entered. If the reply arrives first,
        // downloadDone is already true and the loop never waits, so the notification is not lost.
        synchronized (syncObject)
        {
            long ts = System.currentTimeMillis();
            // The deadline is rechecked after every wake-up because wait can return spuriously.
            // For example, with a request at t=0 and no reply, the loop ends once the clock passes
            // 15000 ms and null is returned.
            while (!downloadDone && ((ts + MAX_TILE_DOWNLOAD_TIMEOUT) > System.currentTimeMillis()))
            {
                try
                {
                    syncObject.wait(MAX_TILE_DOWNLOAD_TIMEOUT);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    // The exception cleared the flag; it is set again for the caller.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            if (!downloadDone)
                return null;
        }

        // A null stream here means onDownloadDone was called with a null asset.
        if (inputStream == null)
        {
            return null;
        }
        TileBitmap tileBitmap = null;
        try
        {
            // The tile size and alpha flag come from the job, and the expiration stored by
            // onDownloadDone is applied to the bitmap.
            tileBitmap = this.graphicFactory.createTileBitmap(inputStream, this.downloadJob.tile.tileSize, this.downloadJob.hasAlpha);

            tileBitmap.setExpiration(expiration);
        }
        catch (CorruptedInputStreamException e)
        {
            return null;
        }
        finally
        {
            // The stream is closed on every path, including a decode failure.
            IOUtils.closeQuietly(inputStream);
        }
        return tileBitmap;
    }

    /**
     * Called on the service's broadcast-receiver thread. It publishes the result under the lock
     * and wakes the waiting downloadImage call. An asset that is not null replaces the stream and
     * the expiration, while a null asset clears the stream so the waiter returns null.
     */
    public void onDownloadDone(byte[] asset,long expiration)
    {
        synchronized (syncObject)
        {
            if (asset != null)
            {
                inputStream = new ByteArrayInputStream(asset);
                this.expiration = expiration;
            }
            else
                inputStream = null;
            downloadDone = true;
            syncObject.notify();
        }
    }
}
