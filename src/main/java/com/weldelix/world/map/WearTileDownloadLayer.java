/*
 * Feeds mapsforge's tile layer with DownloadJobs and serves them with a pool of
 * WearTileDownloadThreads that share the layer's job queue and tile cache. The pool is built when
 * a display model is set and is interrupted when the model is cleared or the layer is destroyed.
 * The threads start on the first onResume and are then paused and resumed along with the activity.
 * The layer observes the tile cache, so any change to the cache triggers a redraw.
 */
package com.weldelix.world.map;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.DownloadJob;
import org.mapsforge.map.layer.download.tilesource.TileSource;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.model.common.Observer;

/**
 * Online tile layer of the watch: works as mapsforge's TileDownloadLayer, but its download threads
 * fetch each tile through the phone (WearTileDownloader) instead of over the watch's own network.
 */
public class WearTileDownloadLayer extends TileLayer<DownloadJob> implements Observer {
    /**
     * Upper bound on the pool size, whatever parallel limit the tile source reports.
     */
    private static final int DOWNLOAD_THREADS_MAX = 8;

    private final GraphicFactory graphicFactory;
    private final TileSource tileSource;
    /**
     * Starts empty, so start, pause and interrupt do nothing before a display model is set.
     */
    private WearTileDownloadThread[] downloadThreads = new WearTileDownloadThread[0];
    /**
     * A Thread can be started only once, so this flag makes onResume call start a single time.
     */
    private boolean started;

    public WearTileDownloadLayer(TileCache tileCache, MapViewPosition mapViewPosition, TileSource tileSource,
                                 GraphicFactory graphicFactory) {
        super(tileCache, mapViewPosition, graphicFactory.createMatrix(), tileSource.hasAlpha());
        this.tileSource = tileSource;
        this.graphicFactory = graphicFactory;
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // Outside the source's zoom range nothing is drawn, and so no jobs are queued.
        if (zoomLevel >= tileSource.getZoomLevelMin() && zoomLevel <= tileSource.getZoomLevelMax()) {
            super.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        }
    }

    @Override
    public synchronized void setDisplayModel(DisplayModel displayModel) {
        super.setDisplayModel(displayModel);
        if (displayModel != null) {
            // For example, a parallel request limit of 4 gives 4 threads, while a limit of 12 is
            // capped to 8.
            downloadThreads = new WearTileDownloadThread[Math.min(tileSource.getParallelRequestsLimit(), DOWNLOAD_THREADS_MAX)];
            for (int i = 0; i < downloadThreads.length; i++) {
                downloadThreads[i] = new WearTileDownloadThread(tileCache, jobQueue, this, graphicFactory, displayModel);
            }
        } else {
            // A null display model means the layer is being detached, so every worker is
            // interrupted.
            for (WearTileDownloadThread thread : downloadThreads) {
                thread.interrupt();
            }
        }
    }

    public void start() {
        for (WearTileDownloadThread thread : downloadThreads) {
            thread.start();
        }
        started = true;
    }

    /**
     * The first resume starts the threads, and every resume then lets them proceed.
     */
    public void onResume() {
        if (!started) {
            start();
        }
        for (WearTileDownloadThread thread : downloadThreads) {
            thread.proceed();
        }
    }

    public void onPause() {
        for (WearTileDownloadThread thread : downloadThreads) {
            thread.pause();
        }
    }

    @Override
    public void onDestroy() {
        for (WearTileDownloadThread thread : downloadThreads) {
            thread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    protected DownloadJob createJob(Tile tile) {
        return new DownloadJob(tile, tileSource);
    }

    /**
     * An expired bitmap counts as stale, so its tile is queued again.
     */
    @Override
    protected boolean isTileStale(Tile tile, TileBitmap bitmap) {
        return bitmap.isExpired();
    }

    @Override
    protected void onAdd() {
        // The layer observes the cache only while it is on the map, and onRemove unregisters it.
        tileCache.addObserver(this);
        super.onAdd();
    }

    @Override
    protected void onRemove() {
        tileCache.removeObserver(this);
        super.onRemove();
    }

    @Override
    public void onChange() {
        requestRedraw();
    }
}
