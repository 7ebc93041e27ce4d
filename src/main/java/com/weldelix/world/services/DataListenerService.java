/*
 * Bridges a phone and a watch over the Wearable Data API, with this one service playing both ends.
 * onStartCommand turns local intents into data items, and onDataChanged reacts to the items the
 * other end puts: it answers with a response item, broadcasts the result locally and deletes the
 * handled item. Map, navigation and track files travel chunk by chunk in stop-and-wait fashion. A
 * TransferThread per transfer path puts one chunk and waits on syncObject until onDataChanged
 * passes it the matching ack through progress, and resends the chunk on timeout. On the receiving
 * end, receiveChunk fills a temporary file and finishTransfer moves it into place. Every blocking
 * await runs on a worker thread or inside onDataChanged, and all of them share mGoogleApiClient,
 * which onCreate connects and onDestroy disconnects.
 */
package com.weldelix.world.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.weldelix.world.R;
import com.weldelix.world.data.GpsSat;
import com.weldelix.world.data.GpsStats;
import com.weldelix.world.data.MapData;
import com.weldelix.world.data.PinData;
import com.weldelix.world.utils.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Also receives ConnectionCallbacks, but both callbacks are empty, so nothing waits for the
 * connection; sendChunk checks isConnected itself.
 */
public class DataListenerService extends WearableListenerService implements
        GoogleApiClient.ConnectionCallbacks {

    /**
     * Built and connected in onCreate and disconnected in onDestroy; used by the main thread, the
     * GPS and debug threads, every TransferThread and onDataChanged.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Posts to the main looper so that it can be called from worker threads; a Toast needs a
     * thread with a Looper to be shown.
     */
    public void showToast(final String toastText){
        final DataListenerService service = this;
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                Toast toast = Toast.makeText(service, toastText, Toast.LENGTH_LONG);
                toast.show();
            }});
    }

    /**
     * Wear data API paths and keys
     */
    public static final String SET_PREFERENCE_PATH = "/setPreference";
    /**
     * The pin, transfer and delete paths end in a slash because a filename, and for chunks also a
     * chunk id, is appended. Each request path and its response path differ before that slash (for
     * example "/dataTransfer/" and "/dataTransferResponse/"), so a startsWith or contains test on
     * one never matches the other.
     */
    public static final String PIN_ADD_PATH = "/addPin/";
    public static final String PIN_REMOVE_PATH = "/removePin/";
    public static final String PIN_UPDATE_PATH = "/updatePin/";
    public static final String DATA_TRANSFER_PATH = "/dataTransfer/";
    public static final String DATA_DELETE_PATH = "/dataDelete/";
    public static final String DATA_TRANSFER_RESPONSE_PATH = "/dataTransferResponse/";
    public static final String DATA_DELETE_RESPONSE_PATH = "/dataDeleteResponse/";
    public static final String KEY_EXTRA_NAME = "key";
    public static final String VALUE_EXTRA_NAME = "value";
    public static final String PREFERENCE_BUNDLE_KEY = "PreferenceBundle";

    /**
     * Intent extras to initiate actions on the wear side
     */
    public static final String SET_PREFERENCE_ACTION = "SetPreference";
    /**
     * Intent actions and extras exchanged with the app's activities. PIN_EXTRA holds a Parcelable
     * array of PinData for add and remove, but a Bundle for update.
     */
    public static final String PIN_ADD_ACTION = "addPinAction";
    public static final String PIN_REMOVE_ACTION = "removePinAction";
    public static final String PIN_UPDATE_ACTION = "updatePinAction";
    public static final String PIN_EXTRA = "pinExtra";
    public static final String PIN_OVERWRITE_EXTRA = "pinOverwriteExtra";
    public static final String MAP_DATA_EXTRA = "mapDataExtra";
    public static final String DATA_TRANSFER_MODE_EXTRA = "dataTransferModeExtra";
    public static final String START_DATA_TRANSFER_ACTION = "startDataTransferAction";
    public static final String DELETE_DATA_TRANSFER_ACTION = "deleteDataTransferAction";
    public static final String REQUEST_DATA_TRANSFER_NOTIFICATION_ACTION = "requestDataTransferNotificationAction";
    public static final String CANCEL_DATA_TRANSFER_ACTION = "cancelDataTransferAction";
    public static final String DATA_TRANSFER_FILE_SIZE_EXTRA = "dataTransferFileSizeExtra";
    public static final String DATA_TRANSFER_NOTIFICATION_ACTION = "dataTransferNotificationAction";
    public static final String DATA_TRANSFER_NOTIFICATION_PROGRESS_EXTRA = "dataTransferProgressExtra";
    public static final String DATA_TRANSFER_FINISH_NOTIFICATION_ACTION = "dataTransferFinishNotificationAction";
    public static final String DATA_TRANSFER_ABORT_NOTIFICATION_ACTION = "dataTransferAbortNotificationAction";
    public static final String NOTIFY_PREFERENCES_UI_ACTION = "notifyPreferencesUIAction";
    public static final String REQUEST_WEAR_MAP_LIST_ACTION = "requestWarMapListAction";
    public static final String REQUEST_WEAR_MAP_LIST_EXTRA = "requestWearMapListExtra";
    public static final String REQUEST_WEAR_MAP_LIST_NOTIFICATION = "requestWarMapListNotification";
    public static final String DELETE_NAV_DATA_ACTION = "deleteNavDataAction";
    public static final String COMMIT_PURCHASE_ACTION = "commitPurchaseAction";
    public static final String REQUEST_QUERY_TRIAL_STATUS_ACTION = "requestQueryTrialStatusAction";

    /**
     * Fixed paths with no suffix, so each is matched with equals in onDataChanged, and a new put
     * replaces the previous item at the same path.
     */
    public static final String REQUEST_WEAR_MAP_LIST_PATH = "/requestWarMapList";
    public static final String REQUEST_WEAR_MAP_LIST_RESPONSE_PATH = "/requestWarMapListResponse";

    public static final String COMMIT_PURCHASE_PATH = "/commitPurchasePath";
    public static final String COMMIT_PURCHASE_RESPONSE_PATH = "/commitPurchaseResponsePath";

    public static final String REQUEST_QUERY_TRIAL_STATUS_PATH = "/requestQueryTrialStatusPath";
    public static final String REQUEST_QUERY_TRIAL_STATUS_RESPONSE_PATH = "/requestQueryTrialStatusResponsePath";
    public static final String REQUEST_QUERY_TRIAL_STATUS_EXTRA = "trialStatusExtra";

    public static final String REQUEST_GPS_STATUS_NOTIFICATION_PATH = "/gpsStatusNotificationPath";
    public static final String REQUEST_GPS_STATUS_NOTIFICATION_EXTRA = "gpsStatusNotificationExtra";

    /**
     * Tile download requests
     */
    public static final String REQUEST_TILE_DOWNLOAD_PATH = "/tileDownloadPath/";
    /**
     * The request path gets the caller's id appended, and the response path reuses that same
     * suffix, so the requester can read its id back from the response path.
     */
    public static final String REQUEST_TILE_DOWNLOAD_RESPONSE_PATH = "/tileDownloadResponsePath/";
    public static final String REQUEST_TILE_DOWNLOAD_ASSET_EXTRA = "requestTileDownloadAssetExtra";
    public static final String REQUEST_TILE_DOWNLOAD_EXPIRATION_EXTRA = "requestTileDownloadExpirationExtra";
    public static final String REQUEST_TILE_DOWNLOAD_URL_EXTRA = "requestTileDownloadUrlExtra";
    public static final String REQUEST_TILE_DOWNLOAD_ID_EXTRA = "requestTileDownloadIdExtra";
    public static final String REQUEST_TILE_DOWNLOAD_ACTION = "requestTileDownloadAction";

    static float dNotFixSNR = 25.0f;
    static float dFixSNR = 25.0f;
    static int dFixSats = 0;
    static int dNotFixSats = 0;
    /**
     * Time of the last status the GPS listener forwarded, used to throttle it to one status per
     * MIN_GPS_STATS_INTERVAL milliseconds.
     */
    private long lastGpsStatsTimestamp = 0;

    private SharedPreferences prefs = null;

    /**
     * Forwards GPS satellite status to the other end, keeping at most one status per 500 ms window
     * and putting each one on its own worker thread.
     */
    private GpsStatus.Listener gpsListener = new GpsStatus.Listener(){
        @Override
        public void onGpsStatusChanged(int event) {
            // Drops events inside the window: with a last send at t=1000 ms, an event at 1300
            // gives 1000+500 > 1300 and is dropped, while an event at 1500 is forwarded and moves
            // the window start to 1500.
            if(lastGpsStatsTimestamp + MIN_GPS_STATS_INTERVAL > System.currentTimeMillis()){
                return;
            }
            lastGpsStatsTimestamp = System.currentTimeMillis();

            // getGpsStatus(null) returns a freshly allocated status, which may be null, and the
            // iterable of satellites is wrapped into GpsStats here on the listener's thread.
            GpsStatus status = locationManager.getGpsStatus(null);
            if(status != null) {
                final Iterable<GpsSatellite> sats = status.getSatellites();
                final GpsStats gpsStats = new GpsStats(event, sats);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A random UUID suffix gives every status its own data item, so identical
                        // consecutive statuses still raise a change event; the receiver accepts
                        // both this form and the bare path and deletes each item after use.
                        PutDataMapRequest dataRequest = PutDataMapRequest.create(DataListenerService.REQUEST_GPS_STATUS_NOTIFICATION_PATH+"/"+UUID.randomUUID().toString());
                        dataRequest.getDataMap().putLong("timeStamp", System.currentTimeMillis());
                        dataRequest.getDataMap().putDataMap(DataListenerService.REQUEST_GPS_STATUS_NOTIFICATION_EXTRA, gpsStats.asDataMap());

                        Wearable.DataApi.putDataItem(mGoogleApiClient, dataRequest.asPutDataRequest())
                                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                    @Override
                                    public void onResult(DataApi.DataItemResult dataItemResult) {

                                    }
                                });
                    }
                }).start();
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(DataListenerService.this);
        // The client is built before initGpsStatus registers the listener, because the listener's
        // worker threads put items through mGoogleApiClient.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .build();
        mGoogleApiClient.connect();

        initGpsStatus();
        //simulation

        if(Helpers.isDebug(this)){
            // In debug builds, generates a fake satellite status every second, forever, and sends
            // it through the same data path and keys as the real listener, using the bare path
            // without a UUID.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while(true) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        List<GpsSat> debugSats = new ArrayList<GpsSat>();
                        Random rand = new Random();
                        // 23 satellites, numbered 0 to 22, are each randomly in or out of the fix.
                        // Those in the fix get an SNR drawn around 10 with spread 20 and clipped
                        // at 0; the others get 0.
                        for(int i = 0; i < 23; i++) {
                            GpsSat sat = new GpsSat();
                            sat.setPnr(i);
                            sat.setInFix(rand.nextBoolean());
                            if(sat.usedInFix()){
                                sat.setSnr((float)Math.max(0,10+rand.nextGaussian()*20));
                            }
                            else{
                                sat.setSnr(0.0f);
                            }
                            debugSats.add(sat);
                        }

                        final GpsStats gpsStats = new GpsStats(GpsStatus.GPS_EVENT_SATELLITE_STATUS, debugSats, true);
                        PutDataMapRequest dataRequest = PutDataMapRequest.create(DataListenerService.REQUEST_GPS_STATUS_NOTIFICATION_PATH);
                        dataRequest.getDataMap().putLong("timeStamp", System.currentTimeMillis());
                        dataRequest.getDataMap().putDataMap(DataListenerService.REQUEST_GPS_STATUS_NOTIFICATION_EXTRA, gpsStats.asDataMap());

                        Wearable.DataApi.putDataItem(mGoogleApiClient, dataRequest.asPutDataRequest())
                                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                    @Override
                                    public void onResult(DataApi.DataItemResult dataItemResult) {

                                    }
                                });

                    }
                }
            }).start();

        }
    }

    private LocationManager locationManager = null;
    private static final long MIN_GPS_STATS_INTERVAL = 500;

    @Override
    public void onDestroy() {
        // Pairs with onCreate: the GPS listener and the API client end with the service.
        locationManager.removeGpsStatusListener(gpsListener);
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Called once from onCreate; onDestroy removes the same listener from this locationManager.
     */
    private void initGpsStatus(){
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.addGpsStatusListener(gpsListener);
    }

    /**
     * Deletes every data item whose path contains pathToClean as a substring, not only exact
     * matches. It blocks on await, so it is called only from worker threads.
     */
    private void cleanPath(CharSequence pathToClean) {
        DataItemBuffer data = Wearable.DataApi.getDataItems(mGoogleApiClient).await();
        if(data != null && data.getCount() > 0) {
            List<Uri> toDelete = new ArrayList<Uri>();
            for (int i = 0; i < data.getCount(); i++) {
                Uri testUri = data.get(i).getUri();
                // The items are collected first and deleted afterwards, so no item is deleted
                // while the buffer is still being read; a failing delete skips the remaining
                // deletions silently.
                if (testUri != null && testUri.getPath().contains(pathToClean)) {
                    toDelete.add(testUri);
                }
            }
            try {
                for (Uri uri : toDelete) {
                    Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri).await().getNumDeleted();
                }
            } catch (Exception e) {}
        }
        // The buffer is released whether or not it had items; it is not used after this point.
        if(data != null) data.release();
    }

    /**
     * Dispatches on the intent action; a null intent, as on a sticky restart, matches no branch.
     * Branches that block or read files start their own thread, because this method runs on the
     * main thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The purchase commit carries only a timestamp; the other end answers on
        // COMMIT_PURCHASE_RESPONSE_PATH, which sets purchaseCommittedPref in onDataChanged.
        if(intent != null && COMMIT_PURCHASE_ACTION.equals(intent.getAction())){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PutDataMapRequest dataRequest = PutDataMapRequest.create(COMMIT_PURCHASE_PATH);
                    dataRequest.getDataMap().putLong("timeStamp", System.currentTimeMillis());

                    Wearable.DataApi.putDataItem(mGoogleApiClient, dataRequest.asPutDataRequest())
                            .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                @Override
                                public void onResult(DataApi.DataItemResult dataItemResult) {

                                }
                            });
                }
            }).start();
        }
        else if(intent != null && START_DATA_TRANSFER_ACTION.equals(intent.getAction())){
            // A transfer is keyed by DATA_TRANSFER_PATH plus the transfer filename of the map and
            // mode, and the same key is rebuilt in the progress, cancel and ack handling to find
            // its thread.
            Bundle mapDataBundle = intent.getBundleExtra(MAP_DATA_EXTRA);
            final MapData mapData = new MapData(mapDataBundle);
            int transferMode = intent.getIntExtra(DATA_TRANSFER_MODE_EXTRA,0);
            String transferPath = DATA_TRANSFER_PATH + Helpers.getTransferFilename(mapData, transferMode);

            // A running transfer of the same file and mode is aborted before the new one takes its
            // key. The old thread then removes its entry only if the entry still maps to itself.
            TransferThread tt = path2Thread.get(transferPath);
            if(tt != null){
                tt.abort();
            }
            TransferThread t = new TransferThread(mapData,transferMode);
            path2Thread.put(transferPath,t);
            new Thread(t).start();
        }
        else if(intent != null && DELETE_DATA_TRANSFER_ACTION.equals(intent.getAction())){
            Bundle mapDataBundle = intent.getBundleExtra(MAP_DATA_EXTRA);
            final MapData mapData = new MapData(mapDataBundle);
            final int transferMode = intent.getIntExtra(DATA_TRANSFER_MODE_EXTRA,0);
            // Clears any pending items under this delete path first, then puts a request that the
            // other end answers on DATA_DELETE_RESPONSE_PATH; cleanPath blocks, hence the worker
            // thread.
            final String deletePath = DATA_DELETE_PATH + Helpers.getTransferFilename(mapData, transferMode);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cleanPath(deletePath);
                    PutDataMapRequest dataRequest = PutDataMapRequest.create(deletePath);
                    dataRequest.getDataMap().putLong("timestamp", System.currentTimeMillis());
                    dataRequest.getDataMap().putDataMap("MapData", mapData.asDataMap());
                    dataRequest.getDataMap().putInt(DATA_TRANSFER_MODE_EXTRA, transferMode);
                    Wearable.DataApi.putDataItem(mGoogleApiClient, dataRequest.asPutDataRequest())
                            .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                @Override
                                public void onResult(DataApi.DataItemResult dataItemResult) {

                                }
                            });
                }
            }).start();
        }
        else if(intent != null && REQUEST_DATA_TRANSFER_NOTIFICATION_ACTION.equals(intent.getAction())
                && intent.hasExtra(MAP_DATA_EXTRA)){
            // Makes a running transfer re-broadcast its progress, so a UI can pick it up again; if
            // no transfer runs under this key, nothing is broadcast.
            Bundle mapDataBundle = intent.getBundleExtra(MAP_DATA_EXTRA);
            MapData mapData = new MapData(mapDataBundle);

            int transferMode = intent.getIntExtra(DATA_TRANSFER_MODE_EXTRA, 0);
            String transferPath = DATA_TRANSFER_PATH + Helpers.getTransferFilename(mapData, transferMode);
            TransferThread tt = path2Thread.get(transferPath);
            if(tt != null){
                tt.broadcastProgress();
            }
        }
        else if(intent != null && CANCEL_DATA_TRANSFER_ACTION.equals(intent.getAction())){
            // Cancel only sets the abort flag; the TransferThread notices it after its current
            // wait, then broadcasts the abort and asks the other end to delete the partial data.
            Bundle mapDataBundle = intent.getBundleExtra(MAP_DATA_EXTRA);
            MapData mapData = new MapData(mapDataBundle);

            int transferMode = intent.getIntExtra(DATA_TRANSFER_MODE_EXTRA, 0);
            String transferPath = DATA_TRANSFER_PATH + Helpers.getTransferFilename(mapData, transferMode);
            TransferThread tt = path2Thread.get(transferPath);
            if(tt != null){
                tt.abort();
            }
        }
        else if(intent != null && intent.getAction() != null && intent.getAction().equals(SET_PREFERENCE_ACTION)){
            // Both extras are required; otherwise the intent is ignored.
            if(intent.hasExtra(KEY_EXTRA_NAME) && intent.hasExtra(VALUE_EXTRA_NAME)){
                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(SET_PREFERENCE_PATH);
                // The data map of a freshly created request has no bundle under this key, so every
                // request carries a single key and value. The receiving end applies every key it
                // finds in the bundle.
                DataMap prefBundle = putDataMapRequest.getDataMap().getDataMap(PREFERENCE_BUNDLE_KEY);
                if(prefBundle == null){
                    prefBundle = new DataMap();
                }

                prefBundle.putString(intent.getStringExtra(KEY_EXTRA_NAME), intent.getStringExtra(VALUE_EXTRA_NAME));
                putDataMapRequest.getDataMap().putDataMap(PREFERENCE_BUNDLE_KEY, prefBundle);
                PutDataRequest request = putDataMapRequest.asPutDataRequest();
                Wearable.DataApi.putDataItem(mGoogleApiClient, request);
            }
        }
        else if(intent != null && intent.getAction() != null && intent.getAction().equals(PIN_ADD_ACTION)
                && intent.hasExtra(PIN_EXTRA)  && intent.hasExtra(MAP_DATA_EXTRA)){
            MapData mapData = new MapData(intent.getBundleExtra(MAP_DATA_EXTRA));
            // Every element must be a PinData, because each one is cast. Each pin is sent whole as
            // a DataMap, and the path names the map file so the receiver knows which pin file to
            // change.
            Parcelable pins[] = intent.getParcelableArrayExtra(PIN_EXTRA);
            ArrayList<DataMap> pinList = new ArrayList<DataMap>();
            for (Parcelable p : pins){
                pinList.add(((PinData)p).asDataMap());
            }
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(PIN_ADD_PATH+mapData.getFilename());
            putDataMapRequest.getDataMap().putDataMapArrayList(PIN_EXTRA, pinList);
            // Overwrite holds only when the extra is present and true; the receiver then starts
            // from an empty pin list instead of the stored one.
            putDataMapRequest.getDataMap().putBoolean(PIN_OVERWRITE_EXTRA, intent.hasExtra(PIN_OVERWRITE_EXTRA) && intent.getBooleanExtra(PIN_OVERWRITE_EXTRA, false));
            PutDataRequest request = putDataMapRequest.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, request);
        }
        else if(intent != null && intent.getAction() != null && intent.getAction().equals(PIN_REMOVE_ACTION)
                && intent.hasExtra(PIN_EXTRA) && intent.hasExtra(MAP_DATA_EXTRA)){
            MapData mapData = new MapData(intent.getBundleExtra(MAP_DATA_EXTRA));
            Parcelable pins[] = intent.getParcelableArrayExtra(PIN_EXTRA);
            ArrayList<String> pinList = new ArrayList<String>();
            for (Parcelable p : pins){
                pinList.add(((PinData)p).getId());
            }

            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(PIN_REMOVE_PATH+mapData.getFilename());
            putDataMapRequest.getDataMap().putStringArray("pinIds", pinList.toArray(new String[pinList.size()]));
            PutDataRequest request = putDataMapRequest.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, request);
        }
        else if(intent != null && intent.getAction() != null && intent.getAction().equals(PIN_UPDATE_ACTION)
                && intent.hasExtra(PIN_EXTRA) && intent.hasExtra(MAP_DATA_EXTRA)){
            MapData mapData = new MapData(intent.getBundleExtra(MAP_DATA_EXTRA));
            // For update, PIN_EXTRA must hold a Bundle rather than the Parcelable array used for
            // add and remove.
            PinData pin = new PinData(intent.getBundleExtra(PIN_EXTRA));

            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(PIN_UPDATE_PATH+mapData.getFilename());
            putDataMapRequest.getDataMap().putDataMap(PIN_EXTRA, pin.asDataMap());
            PutDataRequest request = putDataMapRequest.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, request);
        }
        else if(intent != null && REQUEST_TILE_DOWNLOAD_ACTION.equals(intent.getAction())){
            // The caller's id becomes the path suffix, which the response path repeats, so several
            // tile requests can be outstanding at once.
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(REQUEST_TILE_DOWNLOAD_PATH + intent.getStringExtra(REQUEST_TILE_DOWNLOAD_ID_EXTRA));
            putDataMapRequest.getDataMap().putString(REQUEST_TILE_DOWNLOAD_URL_EXTRA, intent.getStringExtra(REQUEST_TILE_DOWNLOAD_URL_EXTRA));
            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataMapRequest.asPutDataRequest());
        }
        // Tested independently rather than as part of the chain above; because the actions are
        // distinct strings, at most one branch of either part runs.
        if(intent != null && REQUEST_WEAR_MAP_LIST_ACTION.equals(intent.getAction())){
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(REQUEST_WEAR_MAP_LIST_PATH);
            putDataMapRequest.getDataMap().putLong("timeStamp", System.currentTimeMillis());
            PutDataRequest request = putDataMapRequest.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, request);
        }
        // Whatever the branch, the result comes from the superclass, so the restart behaviour is
        // the one WearableListenerService chooses.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns an instance of InputStream of a given connection.
     * If the response is GZipped, returns a GZip input stream
     */
    private static InputStream getInputStream(URLConnection urlConnection)
            throws IOException
    {
        // Only the exact Content-Encoding value "gzip" is decompressed; any other encoding is
        // returned raw.
        return "gzip".equals(urlConnection.getContentEncoding())
                               ? new GZIPInputStream(urlConnection.getInputStream())
                               : urlConnection.getInputStream();
    }

    private static final int TIMEOUT_CONNECT = 5000;
    private static final int TIMEOUT_READ = 10000;
    /**
     * Rejects any scheme other than http or https before opening, and sets a 5 s connect and a 10
     * s read timeout, so a stalled server ends the download thread with an exception.
     */
    private static URLConnection getURLConnection(URL url)
            throws IOException
    {
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new MalformedURLException("Unsupported protocol: " + protocol);
        }
        URLConnection urlConnection = url.openConnection();
        urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
        urlConnection.setReadTimeout(TIMEOUT_READ);
        return urlConnection;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(Bundle data) {}

    /**
     * One file transfer in stop-and-wait fashion: run sends chunk chunkCnt, waits for progress or
     * abort from other threads, then either moves on or resends. chunkCnt, moveToNext and abort
     * are set under syncObject.
     */
    private class TransferThread implements  Runnable{
        private MapData mapData = null;
        private int transferMode = 0;
        /**
         * Monitor the transfer thread waits on; progress and abort notify it.
         */
        private Object syncObject = new Object();
        /**
         * Index of the chunk being sent, which is also the number of chunks already acknowledged;
         * byte offset is chunkCnt times CHUNK_SIZE.
         */
        private int chunkCnt = 0;
        private boolean abort = false;
        private boolean moveToNext = false;
        /**
         * Toggled on every send, so a chunk keeps its id for one resend and gets a fresh id on the
         * next one; run resets it once a chunk is acknowledged.
         */
        boolean reuseChunkId = false;
        private NotificationManager mNotifyManager;
        private NotificationCompat.Builder mBuilder;
        private String chunkId = null;
        /**
         * Bytes of the file being sent; File.length gives 0 for a missing file, so it stays -1
         * only until run starts.
         */
        private long transferFileSize = -1;
        /**
         * Hex MD5 of the last chunk read by getAsset, sent with that chunk under the key chunkXOR.
         */
        private String chunkDigest = "";

        public TransferThread(MapData mapData, int transferMode) {
            this.mapData = mapData;
            this.transferMode = transferMode;
        }

        /**
         * An ack counts only if it names the chunk being sent and carries the current chunk id. An
         * ack for a chunk id that a resend has replaced sets moveToNext to false, yet still wakes
         * the waiter.
         */
        public void progress(int chunkDone, String chunkIdAck){
            synchronized (syncObject){
                moveToNext = (chunkDone == chunkCnt && chunkId != null && chunkId.equals(chunkIdAck));
                syncObject.notify();
            }
        }

        public void abort(){
            synchronized (syncObject){
                abort = true;
                syncObject.notify();
            }
        }

        /**
         * Broadcasts bytes sent so far, capped at the file size, and updates the notification.
         * Example: chunkCnt 2 of a 200000-byte file gives min(2 × 94208, 200000) = 188416 bytes
         * and 188416 × 100 / 200000 = 94 percent.
         */
        public void broadcastProgress(){
            int progressCnt = (int)Math.min(chunkCnt * CHUNK_SIZE, transferFileSize);
            Intent intent = new Intent(DATA_TRANSFER_NOTIFICATION_ACTION);
            intent.putExtra(DATA_TRANSFER_NOTIFICATION_PROGRESS_EXTRA, progressCnt);
            intent.putExtra(MAP_DATA_EXTRA, mapData.asBundle());
            intent.putExtra(DATA_TRANSFER_FILE_SIZE_EXTRA, transferFileSize);
            intent.putExtra(DATA_TRANSFER_MODE_EXTRA, transferMode);

            sendBroadcast(intent);
            // The notification exists once run has built it; an empty file counts as done.
            if(mBuilder == null) return;
            mBuilder.setProgress((int)transferFileSize, progressCnt, false);
            // Multiplies as long before dividing so the byte count times 100 cannot overflow an
            // int, and a zero size shows 100 percent instead of dividing by zero.
            int progressPercent = transferFileSize > 0 ? (int)(progressCnt * 100L / transferFileSize) : 100;
            mBuilder.setContentText(getString(R.string.transfer_in_progress) + " ("+progressPercent+"%)");

            mNotifyManager.notify(mapData.getFilename().hashCode(), mBuilder.build());
        }

        /**
         * Marks the file as present on the watch in the default preferences, with a key prefix per
         * mode (onWatch:, onWatchNav:, onWatchGpx:), before telling the UI the transfer finished.
         */
        private void broadcastFinish(){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DataListenerService.this);
            SharedPreferences.Editor edit = prefs.edit();
            if(transferMode == 1){
                edit.putBoolean("onWatchNav:" +mapData.getFilename(), true);
            }
            else if(transferMode == 2){
                edit.putBoolean("onWatchGpx:" +mapData.getFilename(), true);
            }
            else{
                edit.putBoolean("onWatch:" +mapData.getFilename(), true);
            }
            edit.apply();
            Intent intent = new Intent(DATA_TRANSFER_FINISH_NOTIFICATION_ACTION);
            intent.putExtra(MAP_DATA_EXTRA, mapData.asBundle());
            intent.putExtra(DATA_TRANSFER_MODE_EXTRA, transferMode);
            sendBroadcast(intent);
        }

        private void broadcastAbort(){
            Intent intent = new Intent(DATA_TRANSFER_ABORT_NOTIFICATION_ACTION);
            intent.putExtra(MAP_DATA_EXTRA, mapData.asBundle());
            intent.putExtra(DATA_TRANSFER_MODE_EXTRA, transferMode);
            sendBroadcast(intent);
        }

        /**
         * Deletes every chunk item of every transfer, and with alsoResponse also every ack item.
         * It uses the same substring test as cleanPath and blocks on await.
         */
        private void cleanTransfers(boolean alsoResponse){
            DataItemBuffer data = Wearable.DataApi.getDataItems(mGoogleApiClient).await();
            if(data != null && data.getCount() > 0) {
                List<Uri> toDelete = new ArrayList<Uri>();
                for (int i = 0; i < data.getCount(); i++) {
                    Uri testUri = data.get(i).getUri();
                    // contains("/dataTransfer/") does not match "/dataTransferResponse/" paths, so
                    // acks are removed only when alsoResponse is set.
                    if (testUri != null && (testUri.getPath().contains(DATA_TRANSFER_PATH)
                            || (alsoResponse &&  testUri.getPath().contains(DATA_TRANSFER_RESPONSE_PATH))
                    )) {
                        toDelete.add(testUri);
                    }
                }
                try {
                    for (Uri uri : toDelete) {
                        Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri).await().getNumDeleted();
                    }
                } catch (Exception e) {}
            }
            if(data != null) data.release();
        }

        /**
         * Puts the current chunk with the map data, mode, total size and digest under
         * transferPath/chunkId. It returns false only when reading the chunk fails. A failed put
         * is only logged, and the missing ack then makes run resend.
         */
        private boolean sendChunk(String transferPath, final long transferFileSize) {
            boolean sent = true;
            if (mGoogleApiClient.isConnected()) {
                // The id is new on the first send of a chunk and again on every second resend.
                // Example: send uses id A, timeout resends A, the next timeout gets id B.
                if (!reuseChunkId || chunkId == null || chunkId.length() == 0) {
                    chunkId = UUID.randomUUID().toString();
                }
                reuseChunkId = !reuseChunkId;
                PutDataMapRequest dataRequest = PutDataMapRequest.create(transferPath + "/" + chunkId);
                try {
                    dataRequest.getDataMap().putDataMap("MapData", mapData.asDataMap());
                    dataRequest.getDataMap().putString("Part", "Part_" + chunkCnt);
                    // getAsset must run before chunkXOR is put on the next lines, because it is
                    // what sets chunkDigest for this chunk.
                    dataRequest.getDataMap().putAsset("Part_" + chunkCnt, getAsset(chunkCnt));
                    dataRequest.getDataMap().putInt(DATA_TRANSFER_MODE_EXTRA, transferMode);
                    dataRequest.getDataMap().putLong("TotalFileSize", transferFileSize);
                    dataRequest.getDataMap().putLong("timestamp", System.currentTimeMillis());
                    dataRequest.getDataMap().putString("chunkXOR", chunkDigest);
                    Wearable.DataApi.putDataItem(mGoogleApiClient, dataRequest.asPutDataRequest())
                            .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                @Override
                                public void onResult(DataApi.DataItemResult dataItemResult) {
                                    final Status status = dataItemResult.getStatus();
                                    if (!status.isSuccess()) {
                                        Log.d("SEND", "fail:(");
                                    }
                                }
                            });
                } catch (IOException e) {
                    e.printStackTrace();
                    sent = false;
                }
            }
            return sent;
        }

        @Override
        public void run() {
            reuseChunkId = false;
            String transferPath = DATA_TRANSFER_PATH + Helpers.getTransferFilename(mapData, transferMode);
            Uri deletePath = new Uri.Builder().scheme("wear").path(transferPath).build();

            // Removes chunk and ack items left by any earlier transfer before the first chunk, so
            // no stale ack can satisfy progress.
            cleanTransfers(true);
            Wearable.DataApi.deleteDataItems(mGoogleApiClient, deletePath).await().getNumDeleted();

            String path = DataListenerService.this.getFilesDir() + "/maps/" + mapData.getFilename();
            if(transferMode == 1){
                path = DataListenerService.this.getFilesDir() + "/nav/" + mapData.getFilename().replace(".zip", ".gh.zip");
            }
            else if(transferMode == 2){
                path = DataListenerService.this.getFilesDir() + "/gpx/" + mapData.getFilename().replace(".zip", ".gpx.csv");
            }

            File toSend = new File(path);
            // The size fixes the number of rounds: a 200000-byte file needs chunks 0, 1 and 2, and
            // the loop stops when chunkCnt reaches 3, because 3 × 94208 = 282624 ≥ 200000. An
            // empty file still sends chunk 0, with no bytes.
            transferFileSize = toSend.length();
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(DataListenerService.this);

            String message = String.format(getString(R.string.map_transfer_msg), mapData.getCityName());
            if(transferMode == 1){
                message = String.format(getString(R.string.nav_transfer_msg), mapData.getCityName());
            }
            else if(transferMode == 2){
                message = String.format(getString(R.string.gpx_transfer_msg), mapData.getCityName());
            }
            mBuilder.setContentTitle(message)
                    .setContentText(getString(R.string.transfer_in_progress))
                    .setSmallIcon(R.drawable.ic_transfer);

            mBuilder.setProgress((int)transferFileSize, 0, false);
            // Issues the notification
            mNotifyManager.notify(mapData.getFilename().hashCode(), mBuilder.build());

            boolean isDebug = Helpers.isDebug(DataListenerService.this);
            boolean sent = true;

            do{
                // Removes the previous chunk's item before putting the next, so at most one chunk
                // item of this transfer is in the data layer at a time.
                cleanTransfers(false);
                if(! (sent = sendChunk(transferPath, transferFileSize))){
                    break;
                }

                // Wait for the ack of the current chunk; on timeout the same chunk is sent again
                synchronized (syncObject) {
                    // The loop ends after a single wait in every case. A matching ack advances
                    // chunkCnt. A timeout, or an ack that does not match, sets moveToNext only to
                    // leave the loop, and the same chunk is sent again.
                    while(!moveToNext && !abort) {
                        try {
                            syncObject.wait(isDebug ? 2500 : 1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue;
                        }
                        // moveToNext is true here only if progress set it during the wait, that
                        // is, only for a matching ack.
                        if(moveToNext){
                            chunkCnt ++;
                            reuseChunkId = false;
                        }
                        else{
                            moveToNext = true;
                        }
                    }
                    // Reset under the lock so the next chunk starts from "not acknowledged".
                    moveToNext = false;
                }
                // Broadcasts after every round, resends included, so the UI keeps getting updates
                // while the watch is slow.
                broadcastProgress();

            }
            while((chunkCnt * CHUNK_SIZE) < transferFileSize && !abort);

            // A chunk that could not be read, as of a missing file, ends the transfer as aborted.
            if(sent && (chunkCnt * CHUNK_SIZE) >= transferFileSize){
                // Clearing the progress bar with setProgress(0,0,false) turns the notification
                // into a plain finished message; it is posted again after this branch.
                mBuilder.setContentText(getString(R.string.transfer_complete)).setProgress(0,0,false);
                broadcastFinish();
                // Pins are sent only after a map (mode 0) has arrived, because they belong to the
                // map file.
                if(transferMode == 0) {
                    transferPins();
                }
            }
            else if(abort || !sent){
                broadcastAbort();
                // Asks the other end to delete what it got so far; its answer arrives on
                // DATA_DELETE_RESPONSE_PATH and updates the on-watch flags in onDataChanged.
                PutDataMapRequest dataRequest = PutDataMapRequest.create(DataListenerService.DATA_DELETE_PATH+Helpers.getTransferFilename(mapData, transferMode));
                dataRequest.getDataMap().putDataMap("MapData", mapData.asDataMap());
                dataRequest.getDataMap().putInt(DataListenerService.DATA_TRANSFER_MODE_EXTRA, transferMode);

                Wearable.DataApi.putDataItem(mGoogleApiClient, dataRequest.asPutDataRequest())
                        .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                            @Override
                            public void onResult(DataApi.DataItemResult dataItemResult) {

                            }
                        });

                mBuilder.setContentText(getString(R.string.transfer_aborted)).setProgress(0,0,false);

            }
            mNotifyManager.notify(mapData.getFilename().hashCode(), mBuilder.build());
            // A restarted transfer has put its own thread under this path; that entry stays.
            path2Thread.remove(transferPath, this);
        }

        /**
         * Sends all pins stored beside the map, at maps/<name>.csv instead of <name>.zip, as one
         * add request with overwrite set, so the receiver's pin file ends up exactly this list.
         * With no pin file, nothing is sent.
         */
        private void transferPins(){
            final File pinFile = new File(DataListenerService.this.getFilesDir(), "maps/" + mapData.getFilename().replace(".zip", ".csv"));
            if(pinFile.exists()){
                List<PinData> pinList = PinData.loadFromCSV(pinFile);
                ArrayList<DataMap> pinListData = new ArrayList<DataMap>();
                for(PinData pin : pinList){
                    pinListData.add(pin.asDataMap());
                }

                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(PIN_ADD_PATH+mapData.getFilename());
                putDataMapRequest.getDataMap().putDataMapArrayList(PIN_EXTRA, pinListData);
                putDataMapRequest.getDataMap().putBoolean(PIN_OVERWRITE_EXTRA, true);
                PutDataRequest request = putDataMapRequest.asPutDataRequest();
                Wearable.DataApi.putDataItem(mGoogleApiClient, request);
            }
        }


        /**
         * Reads chunk n from the same per-mode path that run measured and computes its MD5 into
         * chunkDigest. A missing file throws here, which sendChunk turns into a failed send.
         */
        private Asset getAsset(int chunk) throws IOException {
            String path = DataListenerService.this.getFilesDir() + "/maps/" + mapData.getFilename();
            if(transferMode == 1){
                path = DataListenerService.this.getFilesDir() + "/nav/" + mapData.getFilename().replace(".zip", ".gh.zip");
            }
            else if(transferMode == 2){
                path = DataListenerService.this.getFilesDir() + "/gpx/" + mapData.getFilename().replace(".zip", ".gpx.csv");
            }


            RandomAccessFile raf = new RandomAccessFile(path, "r");
            // Example for chunk 2 of a 200000-byte file: seek to 188416, leftSize = 200000 −
            // 188416 = 11584, so the last chunk is shorter than CHUNK_SIZE.
            raf.seek(chunk * CHUNK_SIZE);
            long leftSize = new File(path).length() - chunk * CHUNK_SIZE;
            if(leftSize > CHUNK_SIZE){
                leftSize = CHUNK_SIZE;
            }
            byte[] buffer = new byte[(int)leftSize];

            int cnt = 0;
            // read may return fewer bytes than asked, so it repeats until the buffer is full; for
            // an empty buffer the single zero-length read ends the loop.
            do{
                cnt+=raf.read(buffer, cnt, buffer.length - cnt);
            }
            while(cnt < leftSize);

            raf.close();

            try {
                // The digest is the check value that receiveChunk recomputes; a chunk whose digest
                // does not match is not acknowledged.
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] res = md.digest(buffer);
                chunkDigest = Helpers.getHexString(res);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return Asset.createFromBytes(buffer);
        }
    }

    /**
     * Transfer key to running thread, written from onStartCommand and TransferThread.run and read
     * from onDataChanged, hence the synchronized wrapper.
     */
    private Map<String, TransferThread> path2Thread = Collections.synchronizedMap(new HashMap<String, TransferThread>());
    /**
     * 92 KiB = 94208 bytes per chunk, shared by sender and receiver to compute offsets and
     * completion.
     */
    private final int CHUNK_SIZE = 92*1024;

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);

        // Freezing copies the events, so the buffer can be closed right away while the copies stay
        // usable in the loop below.
        final List<DataEvent> events = FreezableUtils
                .freezeIterable(dataEvents);

        dataEvents.close();
        for(DataEvent event : events){
            Uri uri = event.getDataItem().getUri();
            String path = uri.getPath();
            // The trial query is answered only when adsRemovedPref is set; otherwise the request
            // is just deleted and the asker gets no response.
            if (event.getType() == DataEvent.TYPE_CHANGED && path.equals(REQUEST_QUERY_TRIAL_STATUS_PATH)) {
                if(prefs.getBoolean("adsRemovedPref", false)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PutDataMapRequest dataRequest = PutDataMapRequest.create(REQUEST_QUERY_TRIAL_STATUS_RESPONSE_PATH);
                            dataRequest.getDataMap().putLong("timeStamp", System.currentTimeMillis());
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DataListenerService.this);
                            dataRequest.getDataMap().putBoolean(REQUEST_QUERY_TRIAL_STATUS_EXTRA, prefs.getBoolean("adsRemovedPref", false));

                            Wearable.DataApi.putDataItem(mGoogleApiClient, dataRequest.asPutDataRequest())
                                    .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                        @Override
                                        public void onResult(DataApi.DataItemResult dataItemResult) {

                                        }
                                    });
                        }
                    }).start();
                }

                // Every handled request item is deleted after use, so a later request with the
                // same path and content is again a change that raises an event.
                Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri).await();
            }
            if (event.getType() == DataEvent.TYPE_CHANGED && path.equals(COMMIT_PURCHASE_RESPONSE_PATH)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean("purchaseCommittedPref", true);
                editor.apply();
            }

            // Acks must carry PartAckNumber, timeStamp and the mode; an ack missing any of them is
            // ignored and not deleted.
            if (event.getType() == DataEvent.TYPE_CHANGED &&  path.startsWith(DATA_TRANSFER_RESPONSE_PATH)) {
                DataMap data = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                if (data.containsKey("PartAckNumber")
                        && data.containsKey("timeStamp")
                        && data.containsKey(DATA_TRANSFER_MODE_EXTRA)) {
                    int ackChunk = data.getInt("PartAckNumber");
                    String chunkIdAck = "";
                    // The chunk id is the last path segment. If the path ends in a slash or has
                    // none, the id stays empty and progress cannot match.
                    int pos = path.lastIndexOf('/');
                    if (pos != -1 && pos+1 < path.length()) {
                        chunkIdAck = path.substring(pos + 1);
                    }
                    Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri).await().getNumDeleted();

                    TransferThread tt = path2Thread.get(DATA_TRANSFER_PATH
                            + path.replace(DataListenerService.DATA_TRANSFER_RESPONSE_PATH, "").replace("/" + chunkIdAck, ""));

                    if (tt != null) {
                        tt.progress(ackChunk, chunkIdAck);
                    }
                }

            }
            // Answer to a delete request. The flags are cleared before the UI is told, through the
            // abort broadcast, that the data is gone from the watch.
            if (event.getType() == DataEvent.TYPE_CHANGED &&  path.startsWith(DATA_DELETE_RESPONSE_PATH)) {
                DataMap data = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                MapData mapData = new MapData(data.getDataMap("MapData"));
                int deleteMode = data.getInt(DataListenerService.DATA_TRANSFER_MODE_EXTRA, 0);

                if(deleteMode == 0
                        || deleteMode == 1) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DataListenerService.this);
                    SharedPreferences.Editor edit = prefs.edit();
                    // For mode 0 this clears the map flag. For mode 1 it keeps the map flag as it
                    // was and clears only the navigation flag. Mode 2 leaves all flags alone.
                    edit.putBoolean("onWatch:" + mapData.getFilename(), deleteMode == 1 && prefs.getBoolean("onWatch:" + mapData.getFilename(), false));
                    edit.putBoolean("onWatchNav:" + mapData.getFilename(), false);
                    edit.apply();
                }
                Intent intent = new Intent(DATA_TRANSFER_ABORT_NOTIFICATION_ACTION);
                intent.putExtra(MAP_DATA_EXTRA, mapData.asBundle());
                intent.putExtra(DATA_TRANSFER_MODE_EXTRA, deleteMode);
                sendBroadcast(intent);
                Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri).await();
            }
            // Passes the watch's map filenames to the UI; a list missing from the response arrives
            // as a null extra.
            if(event.getType() == DataEvent.TYPE_CHANGED && path.equals(REQUEST_WEAR_MAP_LIST_RESPONSE_PATH)){
                DataMapItem mapDataItem = DataMapItem.fromDataItem(event.getDataItem());
                DataMap data = mapDataItem.getDataMap();
                String mapsList[] = data.getStringArray(REQUEST_WEAR_MAP_LIST_EXTRA);
                Intent intent = new Intent(REQUEST_WEAR_MAP_LIST_NOTIFICATION);
                intent.putExtra(REQUEST_WEAR_MAP_LIST_EXTRA, mapsList);
                sendBroadcast(intent);
                Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri).await();
            }
            // Tile requests are downloaded on a new thread, and the request item is deleted at
            // once, without waiting for the download.
            if (event.getType() == DataEvent.TYPE_CHANGED &&  path.startsWith(REQUEST_TILE_DOWNLOAD_PATH)) {
                DataMap data = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                if(! data.containsKey(REQUEST_TILE_DOWNLOAD_URL_EXTRA)){
                    //skip requests without a URL
                    continue;
                }
                // Strips the request prefix to keep the caller's id, which becomes the suffix of
                // the response path.
                final String downloadPath = path.replace(REQUEST_TILE_DOWNLOAD_PATH, "");
                final String urlStr = data.getString(REQUEST_TILE_DOWNLOAD_URL_EXTRA);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        InputStream input = null;
                        try{
                            // Any failure here, from a bad URL, a refused scheme, a timeout or a
                            // read error, is only logged, and no response is put.
                            URLConnection urlConnection = getURLConnection(new URL(urlStr));
                            input = getInputStream(urlConnection);
                            int cnt = 0;
                            byte buff[] = new byte[4096];
                            ByteArrayOutputStream bout = new ByteArrayOutputStream();
                            // Reads the whole body into memory in 4 KiB steps; the body becomes
                            // one Asset.
                            while((cnt = input.read(buff, 0, buff.length)) > 0){
                                bout.write(buff, 0, cnt);
                            }

                            // The Expires header as epoch milliseconds, or 0 when the server sends
                            // none; it is passed to the requester unchanged.
                            long expiration = urlConnection.getExpiration();
                            PutDataMapRequest dataRequest = PutDataMapRequest.create(REQUEST_TILE_DOWNLOAD_RESPONSE_PATH + downloadPath);

                            dataRequest.getDataMap().putLong(REQUEST_TILE_DOWNLOAD_EXPIRATION_EXTRA, expiration);

                            Asset dataAsset = Asset.createFromBytes(bout.toByteArray());
                            dataRequest.getDataMap().putAsset(REQUEST_TILE_DOWNLOAD_ASSET_EXTRA, dataAsset);

                            Wearable.DataApi.putDataItem(mGoogleApiClient, dataRequest.asPutDataRequest())
                                    .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                        @Override
                                        public void onResult(DataApi.DataItemResult dataItemResult) {

                                        }
                                    });
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                        finally {
                            if(input != null){
                                try {
                                    input.close();
                                }catch(IOException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }).start();

                Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri).await();
            }
            // Values arrive as strings. "true" and "false" become boolean preferences, anything
            // else a string, so "5" is stored as the string "5". Each key is announced to the UI
            // with its raw string value.
            if (event.getType() == DataEvent.TYPE_CHANGED &&  SET_PREFERENCE_PATH.equals(path)) {
                DataMap data = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                if(data.containsKey(PREFERENCE_BUNDLE_KEY)){
                    DataMap prefBundle = data.getDataMap(PREFERENCE_BUNDLE_KEY);
                    SharedPreferences.Editor edit = prefs.edit();
                    for(String key : prefBundle.keySet()){
                        String value = prefBundle.getString(key);
                        if(Boolean.TRUE.toString().equals(value) || Boolean.FALSE.toString().equals(value)) {
                            edit.putBoolean(key, Boolean.parseBoolean(value));
                        }
                        else{
                            edit.putString(key, value);
                        }

                        Intent intent = new Intent(NOTIFY_PREFERENCES_UI_ACTION);
                        intent.putExtra(KEY_EXTRA_NAME,key);
                        intent.putExtra(VALUE_EXTRA_NAME, value);
                        sendBroadcast(intent);
                    }
                    edit.apply();
                    Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri).await();
                }
            }

            // The watch half: it answers what the phone half puts (both halves are this one service).
            if (event.getType() == DataEvent.TYPE_CHANGED && path.startsWith(DATA_TRANSFER_PATH)) {
                receiveChunk(path, DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
            }
            // Delete request on the watch side. It answers with the same MapData and mode so that
            // the phone's handler above can update its flags.
            if (event.getType() == DataEvent.TYPE_CHANGED && path.startsWith(DATA_DELETE_PATH)) {
                DataMap data = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                MapData mapData = new MapData(data.getDataMap("MapData"));
                int deleteMode = data.getInt(DATA_TRANSFER_MODE_EXTRA, 0);
                // The response path ends with the transfer filename, the same name the phone uses
                // for its transfer key.
                String file = Helpers.getTransferFilename(mapData, deleteMode);
                // files/ is the phone's too, so the watch drops its unfinished copy and, for a map,
                // its record of it; the phone's files stay.
                new File(getFilesDir(), "transfer/" + file).delete();
                receivedChunks.remove(file);
                if (deleteMode == 0) {
                    recordWatchMap(mapData, false);
                }
                PutDataMapRequest response = PutDataMapRequest.create(DATA_DELETE_RESPONSE_PATH + file);
                response.getDataMap().putLong("timeStamp", System.currentTimeMillis());
                response.getDataMap().putDataMap("MapData", mapData.asDataMap());
                response.getDataMap().putInt(DATA_TRANSFER_MODE_EXTRA, deleteMode);
                Wearable.DataApi.putDataItem(mGoogleApiClient, response.asPutDataRequest());
                Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri).await();
                sendBroadcast(new Intent("notifyUIDeleteMapAction"));
            }
            // Answers with the filenames of the maps the watch has, in the order
            // Helpers.loadMapData returns them.
            if (event.getType() == DataEvent.TYPE_CHANGED && path.equals(REQUEST_WEAR_MAP_LIST_PATH)) {
                ArrayList<MapData> watchMaps = new ArrayList<>();
                Helpers.loadMapData(this, watchMaps);
                String[] filenames = new String[watchMaps.size()];
                for (int i = 0; i < filenames.length; i++) {
                    filenames[i] = watchMaps.get(i).getFilename();
                }
                PutDataMapRequest response = PutDataMapRequest.create(REQUEST_WEAR_MAP_LIST_RESPONSE_PATH);
                response.getDataMap().putLong("timeStamp", System.currentTimeMillis());
                response.getDataMap().putStringArray(REQUEST_WEAR_MAP_LIST_EXTRA, filenames);
                Wearable.DataApi.putDataItem(mGoogleApiClient, response.asPutDataRequest());
                Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri).await();
            }
            // Add, remove and update share one rewrite of the map's pin file: drop listed ids,
            // drop ids of incoming pins, then append the incoming pins.
            if (event.getType() == DataEvent.TYPE_CHANGED && (path.startsWith(PIN_ADD_PATH)
                    || path.startsWith(PIN_REMOVE_PATH) || path.startsWith(PIN_UPDATE_PATH))) {
                DataMap data = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                List<String> dropIds = new ArrayList<>();
                List<PinData> addPins = new ArrayList<>();
                if (path.startsWith(PIN_REMOVE_PATH)) {
                    dropIds.addAll(Arrays.asList(data.getStringArray("pinIds")));
                } else if (path.startsWith(PIN_UPDATE_PATH)) {
                    addPins.add(new PinData(data.getDataMap(PIN_EXTRA)));
                } else {
                    for (DataMap pin : data.getDataMapArrayList(PIN_EXTRA)) {
                        addPins.add(new PinData(pin));
                    }
                }
                // Ids of incoming pins are dropped first, so a pin that is added or updated
                // replaces the stored pin with the same id instead of duplicating it.
                for (PinData pin : addPins) {
                    dropIds.add(pin.getId());
                }
                File pinFile = new File(getFilesDir(), "maps/" + path.substring(path.lastIndexOf('/') + 1).replace(".zip", ".csv"));
                // The pin file comes from the last path segment, so "/addPin/city.zip" gives
                // maps/city.csv. Overwrite starts from an empty list; without the key the flag
                // reads false, so remove and update always build on the stored pins.
                List<PinData> pins = data.getBoolean(PIN_OVERWRITE_EXTRA) ? new ArrayList<PinData>() : PinData.loadFromCSV(pinFile);
                for (Iterator<PinData> it = pins.iterator(); it.hasNext(); ) {
                    if (dropIds.contains(it.next().getId())) {
                        it.remove();
                    }
                }
                pins.addAll(addPins);
                // The directory may not exist yet on the receiving end, before any map has
                // arrived.
                pinFile.getParentFile().mkdirs();
                PinData.saveToCSV(pinFile, pins);
                Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri).await();
            }
            // Acknowledges a purchase commit with a timestamped response, which the phone side
            // turns into purchaseCommittedPref.
            if (event.getType() == DataEvent.TYPE_CHANGED && path.equals(COMMIT_PURCHASE_PATH)) {
                PutDataMapRequest response = PutDataMapRequest.create(COMMIT_PURCHASE_RESPONSE_PATH);
                response.getDataMap().putLong("timeStamp", System.currentTimeMillis());
                Wearable.DataApi.putDataItem(mGoogleApiClient, response.asPutDataRequest());
                Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri).await();
            }
            // Accepts both the bare path from the debug simulation and the UUID-suffixed paths
            // from the GPS listener.
            if (event.getType() == DataEvent.TYPE_CHANGED && (path.equals(REQUEST_GPS_STATUS_NOTIFICATION_PATH)
                    || path.startsWith(REQUEST_GPS_STATUS_NOTIFICATION_PATH + "/"))) {
                DataMap data = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                Intent intent = new Intent("gpsStatusNotificationAction");
                intent.putExtra(REQUEST_GPS_STATUS_NOTIFICATION_EXTRA, new GpsStats(data.getDataMap(REQUEST_GPS_STATUS_NOTIFICATION_EXTRA)).asBundle());
                sendBroadcast(intent);
                Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri).await();
            }
            // The id extra is everything after the response prefix, the id that the request path
            // carried; the asset bytes are read here and may be null if reading fails.
            if (event.getType() == DataEvent.TYPE_CHANGED && path.startsWith(REQUEST_TILE_DOWNLOAD_RESPONSE_PATH)) {
                DataMap data = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                Intent intent = new Intent("tileDownloadBroadcast");
                intent.putExtra(REQUEST_TILE_DOWNLOAD_ID_EXTRA, path.substring(REQUEST_TILE_DOWNLOAD_RESPONSE_PATH.length()));
                intent.putExtra(REQUEST_TILE_DOWNLOAD_ASSET_EXTRA, readAsset(data.getAsset(REQUEST_TILE_DOWNLOAD_ASSET_EXTRA)));
                intent.putExtra(REQUEST_TILE_DOWNLOAD_EXPIRATION_EXTRA, data.getLong(REQUEST_TILE_DOWNLOAD_EXPIRATION_EXTRA));
                sendBroadcast(intent);
                Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri).await();
            }
        }
    }

    /**
     * Chunks of the transfers the watch half is receiving, by transfer filename; a chunk 0 starts a
     * transfer afresh.
     */
    private final Map<String, Set<Integer>> receivedChunks = new HashMap<>();

    /**
     * Writes chunk n at n x CHUNK_SIZE into files/transfer/<file>, never into the file the phone
     * half is still reading, and acknowledges it. A chunk whose digest does not match its chunkXOR
     * is not acknowledged, so the phone half sends it again.
     */
    private void receiveChunk(String path, DataMap data) {
        // The transfer filename is derived from the map data and mode exactly as the sender did,
        // so both ends agree on which file a chunk belongs to.
        int mode = data.getInt(DATA_TRANSFER_MODE_EXTRA, 0);
        MapData mapData = new MapData(data.getDataMap("MapData"));
        String file = Helpers.getTransferFilename(mapData, mode);
        String part = data.getString("Part");
        // The Part string names both the chunk and its asset key: "Part_3" gives chunk 3 and the
        // asset under "Part_3".
        int chunk = Integer.parseInt(part.substring("Part_".length()));
        byte[] bytes = readAsset(data.getAsset(part));
        try {
            // A chunk that is unreadable or fails the digest check returns before any write or
            // ack.
            if (bytes == null || !Helpers.getHexString(MessageDigest.getInstance("MD5").digest(bytes)).equals(data.getString("chunkXOR"))) {
                return;
            }
            File temp = new File(getFilesDir(), "transfer/" + file);
            temp.getParentFile().mkdirs();
            // Chunk 0 drops any partial file and starts a fresh set, so a restarted transfer never
            // mixes in old bytes.
            if (chunk == 0) {
                temp.delete();
                receivedChunks.put(file, new HashSet<Integer>());
            }
            Set<Integer> received = receivedChunks.get(file);
            // Without a set, as when no chunk 0 of this transfer was seen, the bytes are not
            // written, yet the ack below is still sent.
            if (received != null) {
                RandomAccessFile raf = new RandomAccessFile(temp, "rw");
                raf.seek((long) chunk * CHUNK_SIZE);
                raf.write(bytes);
                raf.close();
                received.add(chunk);
                // Completion counts distinct chunks. With 200000 bytes, three chunks give 3 ×
                // 94208 = 282624 ≥ 200000. The entry is removed before finishing, so a repeated
                // final chunk finds no set and writes nothing.
                if ((long) received.size() * CHUNK_SIZE >= data.getLong("TotalFileSize")) {
                    receivedChunks.remove(file);
                    finishTransfer(temp, mapData, mode);
                }
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return;
        }
        PutDataMapRequest ack = PutDataMapRequest.create(DATA_TRANSFER_RESPONSE_PATH + path.substring(DATA_TRANSFER_PATH.length()));
        ack.getDataMap().putInt("PartAckNumber", chunk);
        ack.getDataMap().putLong("timeStamp", System.currentTimeMillis());
        ack.getDataMap().putInt(DATA_TRANSFER_MODE_EXTRA, mode);
        Wearable.DataApi.putDataItem(mGoogleApiClient, ack.asPutDataRequest());
    }

    /**
     * Moves a received file into place and unpacks it as the phone does after a download: a map
     * (mode 0) also goes into the watch's own map list, navigation data (mode 1) into nav/X/.
     */
    private void finishTransfer(File temp, MapData mapData, int mode) {
        String file = Helpers.getTransferFilename(mapData, mode);
        // Mode 1 goes to nav/, mode 2 to gpx/, anything else to maps/, under the transfer
        // filename.
        File dest = new File(getFilesDir(), (mode == 1 ? "nav/" : mode == 2 ? "gpx/" : "maps/") + file);
        dest.getParentFile().mkdirs();
        // The rename is not checked; the extraction steps below read whatever is at their own
        // paths.
        temp.renameTo(dest);
        if (mode == 0) {
            File mapFile = new File(getFilesDir(), "maps/" + mapData.getFilename().replace(".zip", ".map"));
            if (!mapFile.exists()) {
                Helpers.extractMap(this, mapData.getFilename(), mapFile);
            }
            recordWatchMap(mapData, true);
        } else if (mode == 1) {
            File navDir = new File(getFilesDir(), "nav/" + mapData.getFilename().replace(".zip", ""));
            // Unpacks only if the directory is missing or has fewer than five entries, so repeated
            // transfers do not unpack again into a filled directory.
            if (!navDir.exists() || navDir.listFiles().length < 5) {
                navDir.mkdirs();
                Helpers.extractNav(this, file, navDir);
            }
        }
        sendBroadcast(new Intent("notifyUINewMapAction"));
    }

    /** Puts the map into the watch's own map list, or takes it off. */
    private void recordWatchMap(MapData mapData, boolean onWatch) {
        File watchMapsFile = new File(getFilesDir(), Helpers.WATCH_MAPS_FILE);
        List<MapData> watchMaps = MapData.loadFromCSV(this, watchMapsFile);
        // Removes any entry equal to mapData before the add, so a map recorded again appears once,
        // at the end of the list.
        watchMaps.remove(mapData);
        if (onWatch) {
            watchMaps.add(mapData);
        }
        MapData.saveToCSV(watchMapsFile, watchMaps);
    }

    private byte[] readAsset(Asset asset) {
        // getFdForAsset blocks on await, so this is only called from onDataChanged; the
        // try-with-resources closes the stream on every path.
        try (InputStream input = Wearable.DataApi.getFdForAsset(mGoogleApiClient, asset).await().getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int cnt;
            // Reads until read returns 0 or -1; an I/O or runtime failure, for example a null
            // asset, returns null, which callers must handle.
            while ((cnt = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, cnt);
            }
            return bytes.toByteArray();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
