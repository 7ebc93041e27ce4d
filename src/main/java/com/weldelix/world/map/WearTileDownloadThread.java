/*
 * Runs one worker of the watch tile pool. Each pass takes the next job from the shared queue and,
 * if the cache lacks the tile, fetches it through WearTileDownloader. It then scales the bitmap,
 * caches it and asks the layer to redraw. Pausing and interruption come from PausableThread.
 */
package com.weldelix.world.map;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.DownloadJob;
import org.mapsforge.map.layer.queue.JobQueue;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.util.PausableThread;

import java.io.IOException;

/**
 * Works as mapsforge's TileDownloadThread: takes a job from the queue, has WearTileDownloader fetch
 * the tile unless it is cached, puts the bitmap into the tile cache and redraws the layer.
 */
class WearTileDownloadThread extends PausableThread {
    private final TileCache tileCache;
    private final JobQueue<DownloadJob> jobQueue;
    private final Layer layer;
    private final GraphicFactory graphicFactory;
    private final DisplayModel displayModel;

    WearTileDownloadThread(TileCache tileCache, JobQueue<DownloadJob> jobQueue, Layer layer,
                           GraphicFactory graphicFactory, DisplayModel displayModel) {
        this.tileCache = tileCache;
        this.jobQueue = jobQueue;
        this.layer = layer;
        this.graphicFactory = graphicFactory;
        this.displayModel = displayModel;
    }

    @Override
    protected void doWork() throws InterruptedException {
        // Blocks until the layer queues a job.
        DownloadJob downloadJob = jobQueue.get();
        try {
            if (!tileCache.containsKey(downloadJob)) {
                TileBitmap bitmap = new WearTileDownloader(downloadJob, graphicFactory).downloadImage();
                // An interrupted thread throws away its result, and a null bitmap leaves the cache
                // unchanged.
                if (!isInterrupted() && bitmap != null) {
                    // Tiles are brought to the display's tile size, whatever size the server
                    // delivered.
                    bitmap.scaleTo(displayModel.getTileSize(), displayModel.getTileSize());
                    tileCache.put(downloadJob, bitmap);
                    layer.requestRedraw();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Removed in finally so that a failed or skipped job can be queued again later.
            jobQueue.remove(downloadJob);
        }
    }

    @Override
    protected ThreadPriority getThreadPriority() {
        return ThreadPriority.BELOW_NORMAL;
    }

    @Override
    protected boolean hasWork() {
        // Always reports work; the blocking get keeps an idle thread waiting.
        return true;
    }
}
