/*
 * Downloads map and navigation archives through the system DownloadManager and reports progress,
 * abort and completion as broadcasts. onStartCommand starts, aborts or queries one DownloadThread
 * per filename; each thread enqueues its request, polls its row every 35 ms and broadcasts
 * percentages. Two synchronized maps, one by filename and one by download id, are shared by the
 * main thread, the worker threads and the completion receiver, which hands a finished id back to
 * its thread. On success the file is copied under the app's files directory and unpacked, and then
 * a complete broadcast is sent; a failed download or a failed copy goes through abort, which
 * clears both maps.
 */
package com.weldelix.world.services;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.weldelix.world.data.MapData;
import com.weldelix.world.utils.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {

    public static final String DOWNLOAD_START_ACTION = "downloadStartAction"; // Included extra "filenameExtra" of type Bundle holding a MapData
    public static final String DOWNLOAD_ABORT_ACTION = "downloadAbortAction"; // Included extra "filenameExtra" of type String
    public static final String DOWNLOAD_REQUEST_NOTIFICATION_ACTION = "downloadRequestNotificationAction"; // Included extra "filenameExtra" of type String
    public static final String DOWNLOAD_PROGRESS_NOTIFICATION_ACTION = "downloadProgressNotificationAction"; // Included extras "progressExtra" of type double and "filenameExtra" of type String
    public static final String DOWNLOAD_ABORT_NOTIFICATION_ACTION = "downloadAbortNotificationAction"; // Included extra "filenameExtra" of type String
    public static final String DOWNLOAD_COMPLETE_NOTIFICATION_ACTION = "downloadCompleteNotificationAction"; // Included extra "filenameExtra" of type String
    public static final String DOWNLOAD_FILENAME_EXTRA = "filenameExtra";
    public static final String DOWNLOAD_PROGRESS_EXTRA = "progressExtra";
    public static final String DOWNLOAD_NAVIGATION_EXTRA = "navigationExtra";

    /**
     * Runs for every DownloadManager completion broadcast, not only for this service's downloads;
     * ids not in downloadId2Thread are ignored, and a missing id extra reads as 0.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloadId2Thread.containsKey(downloadId)) {
                    DownloadThread dt = downloadId2Thread.get(downloadId);
                    dt.downloadComplete(intent);
                }
            }
        }
    };

    /**
     * Running downloads by map filename; an entry blocks a second start for the same file and is
     * removed on abort or completion, so the file can then be downloaded again.
     */
    private Map<String, DownloadThread> file2Thread = Collections.synchronizedMap(new HashMap<String, DownloadThread>());
    /**
     * Holds the same threads keyed by their DownloadManager id, filled only once run has enqueued
     * the request, so the receiver can find the thread for a completed id.
     */
    private Map<Long, DownloadThread> downloadId2Thread = Collections.synchronizedMap(new HashMap<Long, DownloadThread>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered for the service's whole life and unregistered in onDestroy,
        // so completions that arrive while the service is not running are not seen.
        registerReceiver(mBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The three actions are checked independently; a null intent, another action or a missing
        // filename extra does nothing.
        if (intent != null && DOWNLOAD_START_ACTION.equals(intent.getAction())) {
            if (intent.hasExtra(DOWNLOAD_FILENAME_EXTRA)) {
                MapData downloadFile = new MapData(intent.getBundleExtra(DOWNLOAD_FILENAME_EXTRA));

                // A filename that fails the path check, or one that is already downloading, is
                // dropped silently without any broadcast.
                if (isValidMapFilename(downloadFile.getFilename()) && !file2Thread.containsKey(downloadFile.getFilename())){
                    boolean downloadNav = false;
                    if (intent.hasExtra(DOWNLOAD_NAVIGATION_EXTRA) && intent.getBooleanExtra(DOWNLOAD_NAVIGATION_EXTRA, false)) {
                        downloadNav = true;
                    }

                    DownloadThread dt = new DownloadThread(downloadFile, downloadNav);
                    // The thread is registered before it starts, so an abort or progress request
                    // that arrives right away for this filename already finds it.
                    file2Thread.put(downloadFile.getFilename(), dt);
                    (new Thread(dt)).start();
                }
            }
        }

        if (intent != null && DOWNLOAD_ABORT_ACTION.equals(intent.getAction())) {
            if (intent.hasExtra(DOWNLOAD_FILENAME_EXTRA)) {
                String downloadFilename = intent.getStringExtra(DOWNLOAD_FILENAME_EXTRA);
                if (file2Thread.containsKey(downloadFilename)){
                    file2Thread.get(downloadFilename).abort();
                }
            }
        }

        if (intent != null && DOWNLOAD_REQUEST_NOTIFICATION_ACTION.equals(intent.getAction())) {
            if (intent.hasExtra(DOWNLOAD_FILENAME_EXTRA)) {
                String downloadFilename = intent.getStringExtra(DOWNLOAD_FILENAME_EXTRA);
                if (file2Thread.containsKey(downloadFilename)){
                    file2Thread.get(downloadFilename).requestProgress();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Accepts a filename only when it and every name derived from it stay inside the directories
     * the download writes to. For "berlin.zip" those are maps/berlin.zip, maps/berlin.map,
     * nav/berlin.gh.zip and nav/berlin; a name such as "../x.zip" resolves outside maps and is
     * rejected.
     */
    private boolean isValidMapFilename(String filename) {
        if (filename == null) {
            return false;
        }
        File mapsDir = new File(getFilesDir(), "maps");
        File navDir = new File(getFilesDir(), "nav");
        return isWithinDir(mapsDir, filename)
                && isWithinDir(mapsDir, filename.replace(".zip", ".map"))
                && isWithinDir(navDir, filename.replace(".zip", ".gh.zip"))
                && isWithinDir(navDir, filename.replace(".zip", ""));
    }

    private boolean isWithinDir(File dir, String name) {
        try {
            // The trailing separator makes a sibling such as "maps2" fail the prefix test, and it
            // also rejects names that resolve to the directory itself, such as ".".
            String base = dir.getCanonicalPath() + File.separator;
            return new File(dir, name).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the directory.
            return false;
        }
    }

    /**
     * One download job per filename; its fields are read and written by its own worker, by the
     * main thread and by the copy thread.
     */
    private class DownloadThread implements Runnable {

        private String mapFilename = null;
        private boolean supportsNavigation = false;
        private boolean downloadNav = false;
        /**
         * Stays -1 until run enqueues the request, and is reset to -1 once abort or
         * downloadComplete has cleared the maps.
         */
        private long downloadId = -1;
        /**
         * Set by abort and also by downloadComplete; either way it stops the polling loop in run,
         * and downloadComplete reads its previous value to tell a real abort from a normal finish.
         */
        private boolean abort = false;
        /**
         * Percentage from the last poll; it is a whole number because it is computed in long
         * arithmetic.
         */
        private double dl_progress = 0;
        private long bytes_total = 0;

        public DownloadThread(MapData mapFile, boolean downloadNav){
            this.mapFilename = mapFile.getFilename();
            // Starts from the MapData size of the chosen archive; run raises it if DownloadManager
            // reports a larger total.
            this.bytes_total = downloadNav ? mapFile.getNavSize() : mapFile.getSize();
            this.supportsNavigation = mapFile.supportsNavigation();
            this.downloadNav = downloadNav;
        }

        /**
         * The flag is set under the same lock the polling loop holds while it broadcasts, so no
         * progress broadcast from that loop follows the abort broadcast. The download is then
         * removed from DownloadManager, both maps are cleared, and the abort broadcast carries the
         * filename and navigation flag.
         */
        public void abort(){
            synchronized (this) {
                abort = true;
            }

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.remove(downloadId);
            downloadId2Thread.remove(downloadId);
            downloadId = -1;
            file2Thread.remove(mapFilename);
            Intent abortIntent = new Intent(DOWNLOAD_ABORT_NOTIFICATION_ACTION);
            abortIntent.putExtra(DOWNLOAD_FILENAME_EXTRA, mapFilename);
            abortIntent.putExtra(DOWNLOAD_NAVIGATION_EXTRA, downloadNav);
            sendBroadcast(abortIntent);
        }

        /**
         * Re-broadcasts the last computed percentage without querying DownloadManager.
         */
        public void requestProgress(){
            Intent progressIntent = new Intent(DOWNLOAD_PROGRESS_NOTIFICATION_ACTION);
            progressIntent.putExtra(DOWNLOAD_FILENAME_EXTRA, mapFilename);
            progressIntent.putExtra(DOWNLOAD_PROGRESS_EXTRA, dl_progress);
            progressIntent.putExtra(DOWNLOAD_NAVIGATION_EXTRA, downloadNav);
            sendBroadcast(progressIntent);
        }

        @Override
        public void run() {
            // An initial 0% broadcast goes out before the request is enqueued, so listeners can
            // show the download at once.
            Intent progressIntent = new Intent(DOWNLOAD_PROGRESS_NOTIFICATION_ACTION);
            progressIntent.putExtra(DOWNLOAD_FILENAME_EXTRA, mapFilename);
            progressIntent.putExtra(DOWNLOAD_PROGRESS_EXTRA, (double) 0);
            progressIntent.putExtra(DOWNLOAD_NAVIGATION_EXTRA, downloadNav);
            sendBroadcast(progressIntent);

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // The navigation archive is fetched only when the map supports navigation and it was
            // asked for. For "berlin.zip" the URL is the server URL plus "nav/berlin.gh.zip";
            // otherwise it is the server URL plus "maps/berlin.zip".
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(
                    (this.supportsNavigation && downloadNav) ?
                            Helpers.getServerUrl(DownloadService.this) + "nav/" + mapFilename.replace(".zip", ".gh.zip") :
                            Helpers.getServerUrl(DownloadService.this) + "maps/" + this.mapFilename));

            // Registering the id here lets the completion receiver route this download back to
            // this thread.
            downloadId = dm.enqueue(request);
            downloadId2Thread.put(downloadId, this);
            // An abort that came before the download was enqueued could not remove it.
            if (abort) {
                dm.remove(downloadId);
            }

            boolean downloading = true;
            boolean failed = false;

            try {
                // Polls until DownloadManager reports a final status or the abort flag is set;
                // downloadComplete also sets that flag when it handles a success.
                while (downloading && !abort) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);

                    Cursor cursor = dm.query(q);
                    cursor.moveToFirst();
                    long bytes_downloaded = cursor.getLong(cursor
                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                    long bytes_total_service = cursor.getLong(cursor.
                            getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    // Keeps the larger of the expected and reported totals, so a smaller or
                    // negative reported size does not replace the MapData size.
                    if (bytes_total_service > bytes_total){
                        bytes_total = bytes_total_service;
                    }

                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // A successful status ends the loop normally; any status other than pending,
                    // paused or running is treated as a failure.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || (status != DownloadManager.STATUS_PENDING && status != DownloadManager.STATUS_PAUSED && status != DownloadManager.STATUS_RUNNING)) {
                        downloading = false;
                        failed = status != DownloadManager.STATUS_SUCCESSFUL;
                    }

                    // Long division before the assignment truncates: 512 of 2048 bytes gives 25,
                    // and 999 of 1000 gives 99. A zero total gives 0 instead of throwing an
                    // ArithmeticException.
                    dl_progress = bytes_total > 0 ? 100 * bytes_downloaded / bytes_total : 0;
                    cursor.close();

                    // The flag is checked under the lock, so no progress broadcast goes out once
                    // abort has set it.
                    synchronized (this) {
                        if (!abort) {
                            Intent progressIntent1 = new Intent(DOWNLOAD_PROGRESS_NOTIFICATION_ACTION);
                            progressIntent1.putExtra(DOWNLOAD_FILENAME_EXTRA, mapFilename);
                            progressIntent1.putExtra(DOWNLOAD_PROGRESS_EXTRA, dl_progress);
                            progressIntent1.putExtra(DOWNLOAD_NAVIGATION_EXTRA, downloadNav);
                            sendBroadcast(progressIntent1);
                        }
                    }

                    try {
                        Thread.sleep(35);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }catch (Exception e){
            }

            // A failed download is removed and reported like an aborted one, so it can be started
            // again.
            if (failed) {
                abort();
            }
            // Clears the maps again after an abort or a completion; removing keys that are already
            // gone has no effect.
            if (abort) {
                file2Thread.remove(mapFilename);
                downloadId2Thread.remove(downloadId);
            }
        }

        /**
         * Called from the receiver on the main thread for this thread's id. It acts only when the
         * row still exists and reports success; otherwise it only closes the cursor.
         */
        public void downloadComplete(Intent intent){
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = dm.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c
                        .getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == c
                        .getInt(columnIndex)) {

                    final String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    // Navigation archives go to nav/<name>.gh.zip and maps go to maps/<name>, the
                    // same paths isValidMapFilename checked.
                    final File destFile = new File(getFilesDir(), (downloadNav ? "nav/" : "maps/") + (downloadNav ? mapFilename.replace(".zip", ".gh.zip") : mapFilename));

                    destFile.getParentFile().mkdirs();

                    boolean wasAbort;
                    // Setting abort under the lock stops the polling loop and its progress
                    // broadcasts. The old value shows whether an abort came before completion, in
                    // which case nothing is copied.
                    synchronized (this) {
                        wasAbort = abort;
                        abort = true;
                    }

                    // The maps are cleared before the copy starts, so a later start or abort for
                    // this filename no longer reaches this thread.
                    file2Thread.remove(mapFilename);
                    downloadId2Thread.remove(downloadId);
                    downloadId = -1;

                    if (!wasAbort) {

                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Copy the downloaded file into the app's files directory, off the
                                // main thread; a failed copy is reported as an aborted download.
                                try {
                                    Helpers.copyFile(DownloadService.this.getContentResolver().openInputStream(Uri.parse(uriString)), destFile.getAbsolutePath());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    abort();
                                    return;
                                }
                                if (!downloadNav) {
                                    // Unpacks the map only when its .map file is not there yet;
                                    // for "berlin.zip" that file is maps/berlin.map.
                                    File destFile = new File(getFilesDir(), "maps/" + mapFilename.replace(".zip", ".map"));

                                    if (!destFile.exists()) {
                                        Helpers.extractMap(DownloadService.this, mapFilename, destFile);
                                    }
                                } else {
                                    if (supportsNavigation && downloadNav) {
                                        File destNavDir = new File(getFilesDir(), "nav/" + mapFilename.replace(".zip", ""));
                                        // Extracts again when the nav directory is missing or
                                        // holds fewer than five entries.
                                        if (!destNavDir.exists() || destNavDir.listFiles().length < 5) {
                                            destNavDir.mkdirs();
                                            Helpers.extractNav(DownloadService.this, mapFilename.replace(".zip", ".gh.zip"), destNavDir);
                                        }
                                    }
                                }

                                // Sent only after copying and extraction finish, so receivers can
                                // use the files.
                                Intent completeIntent = new Intent(DOWNLOAD_COMPLETE_NOTIFICATION_ACTION);
                                completeIntent.putExtra(DOWNLOAD_FILENAME_EXTRA, mapFilename);
                                completeIntent.putExtra(DOWNLOAD_NAVIGATION_EXTRA, downloadNav);
                                sendBroadcast(completeIntent);
                            }
                        })).start();
                    }
                }
            }
            c.close();

        }
    }
}
