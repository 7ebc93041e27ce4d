/*
 * Shows one map's details in a non-cancelable dialog where the user can download or delete the map
 * and its navigation data on the phone, and copy them to or remove them from a connected watch.
 * Each click sends an action intent to DownloadService or DataListenerService and changes the
 * button's label and listener. Two receivers turn the services' broadcasts into UI updates on the
 * UI thread and set flags on the shared MapData. setButtonsState reads those flags and
 * wearConnected to enable buttons. The receivers are registered in show() and unregistered in
 * release(), so show() must come first.
 */
package com.weldelix.world;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.weldelix.world.data.MapData;
import com.weldelix.world.services.DataListenerService;
import com.weldelix.world.services.DownloadService;
import com.weldelix.world.utils.Helpers;

import info.hoang8f.widget.FButton;

import java.io.File;

/**
 * Dialog with map details.
 */
public class MapDataDialog {

    private long downloadId = -1;
    /**
     * The map on display; handlers change its availability flags in place, and several UI-thread
     * runnables lock on it while they read and change those flags.
     */
    private MapData mapData = null;
    private Activity mActivity = null;
    /**
     * Handles the download service's complete, progress and abort broadcasts; each one is acted on
     * only when its filenameExtra equals this map's filename, so broadcasts for other maps are
     * ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // A broadcast without an action, filenameExtra or navigationExtra is dropped entirely,
            // even though navigationExtra is read again later with a default of false.
            if (intent != null &&
                    intent.getAction() != null &&
                    intent.hasExtra("filenameExtra") &&
                    intent.hasExtra("navigationExtra")) {
                String action = intent.getAction();
                String mapFilename = intent.getStringExtra("filenameExtra");
                if ("downloadCompleteNotificationAction".equals(action)
                        && mapData.getFilename().equals(mapFilename)) {
                    // View changes are posted with runOnUiThread so they run on the activity's UI
                    // thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mapData) {
                                downloadProgress.setVisibility(View.INVISIBLE);
                                downloadProgress.setProgress(0);
                                downloadProgressText.setVisibility(View.INVISIBLE);
                                downloadProgressText.setText("0%");

                                // navigationExtra true means the finished download was navigation
                                // data; otherwise it was the map itself.
                                if (intent.getBooleanExtra("navigationExtra", false)) {
                                    mapData.setNavigationAvailable(true);
                                    // The transfer label follows whether navigation data is
                                    // already on the watch, while its click listener is left
                                    // unchanged.
                                    navTransferButton
                                            .setText(mapData.isNavigationAvailableOnWatch()
                                                    ? R.string.delete_nav_data_from_watch
                                                    : R.string.transfer_nav_data_to_watch);
                                    navDownloadButton
                                            .setText(R.string.delete_nav_data);
                                    // A click now deletes the navigation data instead of starting
                                    // another download.
                                    navDownloadButton.setOnClickListener(navDeleteListener);
                                } else {
                                    // The flag is set just before the status is computed, so the
                                    // status becomes on_phone or on_phone_watch and never
                                    // on_server, and Show map becomes enabled.
                                    mapData.setAvailableLocally(true);
                                    statusText.setText(
                                            mapData.isAvailableLocally()
                                                    ? (mapData.isAvailableOnWatch()
                                                    ? R.string.on_phone_watch
                                                    : R.string.on_phone)
                                                    : R.string.on_server);
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                            .setEnabled(mapData.isAvailableLocally());

                                    transferButton
                                            .setText(mapData.isAvailableOnWatch()
                                                            ? R.string.delete_from_watch
                                                            : R.string.transfer_to_watch);

                                    downloadButton.setText(R.string.delete_map);
                                    downloadButton.setOnClickListener(deleteListener);
                                }
                                // Enables the buttons that the running download disabled,
                                // according to the updated flags.
                                setButtonsState();
                            }
                        }
                    });
                } else if ("downloadProgressNotificationAction".equals(action)
                        && mapData.getFilename().equals(mapFilename)) {
                    // Progress arrives as a double percentage and is 0 when the extra is missing.
                    final double dl_progress = intent.getDoubleExtra("progressExtra",
                            0);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mapData) {
                                boolean navDownload = intent
                                        .getBooleanExtra("navigationExtra", false);
                                // Progress is shown only while its item is not yet on the phone. A
                                // map download shows it only while the map is not local, and a
                                // navigation download only while navigation data is unavailable. A
                                // late progress broadcast therefore cannot turn a Delete button
                                // back into Abort.
                                if ((navDownload || !mapData.isAvailableLocally())
                                        && (!navDownload || !mapData.isNavigationAvailable())) {
                                    if (navDownload) {
                                        navDownloadButton.setText(R.string.abort_download);
                                        navDownloadButton.setOnClickListener(abortDownloadListener);
                                    } else {
                                        downloadButton.setText(R.string.abort_download);
                                        downloadButton.setOnClickListener(abortDownloadListener);
                                    }
                                    downloadProgress.setVisibility(View.VISIBLE);
                                    downloadProgressText.setVisibility(View.VISIBLE);
                                    // The bar truncates while the text rounds, so 42.6 sets the
                                    // bar to 42 and the text to "43%".
                                    downloadProgress.setProgress((int) dl_progress);
                                    downloadProgressText
                                            .setText(String.valueOf(Math.round(dl_progress)) + "%");
                                }
                            }
                        }
                    });
                } else if ("downloadAbortNotificationAction".equals(action)
                        && mapData.getFilename().equals(mapFilename)) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the button for the aborted kind of download gets its download
                            // label and listener back; the progress widgets are reset in both
                            // cases.
                            boolean navDownload = intent
                                    .getBooleanExtra("navigationExtra", false);
                            if (navDownload) {
                                navDownloadButton.setText(R.string.download_to_phone_nav_data);
                                navDownloadButton.setOnClickListener(navDownloadListener);
                            } else {
                                downloadButton.setText(R.string.download_to_phone);
                                downloadButton.setOnClickListener(downloadListener);
                            }
                            downloadProgress.setVisibility(View.INVISIBLE);
                            downloadProgress.setProgress(0);
                            downloadProgressText.setVisibility(View.INVISIBLE);
                            downloadProgressText.setText("0%");
                            setButtonsState();
                        }
                    });
                }
            }
        }
    };
    /**
     * Handles the transfer service's progress, finish and abort broadcasts for this map.
     * dataTransferModeExtra gives the kind of transfer: 1 means navigation data, and a missing
     * extra or any value other than 1 or 2 counts as a map transfer.
     */
    private BroadcastReceiver dataTransferReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            boolean navTransfer = true;
            // Notifications with transfer mode 2 are not handled here.
            if (intent == null || !intent.hasExtra("dataTransferModeExtra")
                    || intent.getIntExtra("dataTransferModeExtra", 0) != 2) {
                // navTransfer stays true only when the extra is present and equals 1. For example,
                // mode 0 or no extra at all gives false.
                if (intent == null || !intent.hasExtra("dataTransferModeExtra")
                        || intent.getIntExtra("dataTransferModeExtra", 0) != 1) {
                    navTransfer = false;
                }
                if (intent != null &&
                        "dataTransferNotificationAction".equals(intent.getAction())
                        && intent.hasExtra("dataTransferProgressExtra")
                        && intent.hasExtra("mapDataExtra")) {
                    // The broadcast carries the whole MapData as a bundle, but only its filename
                    // is compared with this map.
                    MapData md = new MapData(intent.getBundleExtra("mapDataExtra"));
                    if (md.getFilename().equals(mapData.getFilename())) {
                        // Progress comes from an int extra widened to long, so the product
                        // progress * 100 below is computed in long arithmetic.
                        final long progress = intent
                                .getIntExtra("dataTransferProgressExtra", 0);
                        final boolean isNavTransfer = navTransfer;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mapData) {
                                    // For a map transfer, progress is shown only while the map is
                                    // not yet on the watch; navigation transfers always show it.
                                    // The download button is disabled while progress is shown.
                                    if (!mapData.isAvailableOnWatch() || isNavTransfer) {
                                        setEnabled(downloadButton, false);
                                        // The expected size defaults to the MapData size for the
                                        // matching kind, and dataTransferFileSizeExtra replaces it
                                        // when present.
                                        long totalFileSize = isNavTransfer ? mapData.getNavSize() : mapData.getSize() ;
                                        if (intent.hasExtra("dataTransferFileSizeExtra")) {
                                            totalFileSize = intent
                                                    .getLongExtra("dataTransferFileSizeExtra", totalFileSize);
                                        }
                                        // Integer division truncates. For example, 5,242,880 of
                                        // 20,971,520 bytes gives 524,288,000 / 20,971,520 = 25
                                        // percent, and 5,000,000 of the same total gives 23.
                                        int progressPercent = (int) (progress * 100 / totalFileSize);
                                        downloadProgress.setProgress(progressPercent);
                                        downloadProgressText.setText(String.valueOf(progressPercent) + "%");
                                        downloadProgress.setVisibility(View.VISIBLE);
                                        downloadProgressText.setVisibility(View.VISIBLE);

                                        // Only the button for the running kind turns into Abort;
                                        // the other one keeps its label and listener.
                                        if (isNavTransfer) {
                                            navTransferButton.setText(R.string.abort_nav_transfer);
                                            navTransferButton.setOnClickListener(navAbortListener);
                                        } else {
                                            transferButton.setText(R.string.abort_transfer);
                                            transferButton.setOnClickListener(abortListener);
                                        }
                                    }
                                }
                            }
                        });
                    }
                } else if (intent != null &&
                        "dataTransferFinishNotificationAction".equals(intent.getAction())
                        && intent.hasExtra("mapDataExtra")) {
                    MapData md = new MapData(intent.getBundleExtra("mapDataExtra"));
                    if (md.getFilename().equals(mapData.getFilename())) {
                        final boolean isNavTransfer = navTransfer;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mapData) {
                                    // The progress widgets are hidden and reset to 0 before the
                                    // flags change, so the next transfer starts from an empty bar.
                                    downloadProgress.setVisibility(View.INVISIBLE);
                                    downloadProgress.setProgress(0);
                                    downloadProgressText.setVisibility(View.INVISIBLE);
                                    downloadProgressText.setText("0%");

                                    // A finished transfer marks the matching item as on the watch
                                    // and turns its button into a watch-delete action; the status
                                    // follows the updated flags.
                                    if (isNavTransfer) {
                                        mapData.setNavigationAvailableOnWatch(true);
                                        navTransferButton.setText(R.string.delete_nav_data_from_watch);
                                        navTransferButton.setOnClickListener(navWatchDeleteListener);
                                    } else {
                                        mapData.setAvailableOnWatch(true);
                                        transferButton.setText(R.string.delete_from_watch);
                                        transferButton.setOnClickListener(watchDeleteListener);
                                    }
                                    statusText.setText(
                                            mapData.isAvailableLocally()
                                                    ? (mapData.isAvailableOnWatch()
                                                    ? R.string.on_phone_watch
                                                    : R.string.on_phone)
                                                    : R.string.on_server);
                                    setButtonsState();
                                }
                            }
                        });
                    }
                } else if (intent != null &&
                        "dataTransferAbortNotificationAction".equals(intent.getAction())
                        && intent.hasExtra("mapDataExtra")) {
                    MapData md = new MapData(intent.getBundleExtra("mapDataExtra"));
                    if (md.getFilename().equals(mapData.getFilename())) {
                        final boolean isNavTransfer = navTransfer;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An aborted map transfer clears the watch flag, while an aborted
                                // navigation transfer leaves all flags unchanged.
                                if (!isNavTransfer) {
                                    mapData.setAvailableOnWatch(false);
                                }
                                downloadProgress.setVisibility(View.INVISIBLE);
                                downloadProgress.setProgress(0);
                                downloadProgressText.setVisibility(View.INVISIBLE);
                                downloadProgressText.setText("0%");
                                statusText.setText(
                                        mapData.isAvailableLocally()
                                                ? (mapData.isAvailableOnWatch()
                                                ? R.string.on_phone_watch
                                                : R.string.on_phone)
                                                : R.string.on_server);

                                if (!isNavTransfer) {
                                    transferButton.setText(R.string.transfer_to_watch);
                                    transferButton.setOnClickListener(transferListener);
                                }
                                // The navigation transfer button is reset for either kind of
                                // abort; the map transfer button only for a map abort.
                                navTransferButton.setText(R.string.transfer_nav_data_to_watch);
                                navTransferButton.setOnClickListener(navTransferListener);
                                setButtonsState();
                            }
                        });
                    }
                }
            }
        }
    };
    /**
     * Each action button has its label and click listener swapped together, so the label always
     * matches what the next click will do.
     */
    private Button downloadButton = null;
    private Button navDownloadButton = null;
    private Button transferButton = null;
    private Button navTransferButton = null;
    /**
     * Deletes the map from both devices: the phone files first, then a delete request to the
     * watch. For an imported map it also closes the dialog.
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            File deleteFile = new File(mActivity.getFilesDir(), "maps/" + mapData.getFilename());
            // The remaining phone deletions and all flag and button resets depend on this delete
            // succeeding; if it fails they are skipped, though the watch delete below still runs.
            // For city.zip the archive is files/maps/city.zip and the extracted map is
            // files/maps/city.map.
            if (deleteFile.delete()) {
                File mapFile = new File(mActivity.getFilesDir(),
                        "maps/" + mapData.getFilename().replace(".zip", ".map"));
                if (mapFile.exists()) {
                    mapFile.delete();
                    mapFile.deleteOnExit();
                }

                // Navigation data for city.zip is the directory nav/city plus the archive
                // nav/city.gh.zip; both are removed with the map, in line with setButtonsState
                // allowing navigation actions only while the map is local.
                File deleteDir = new File(mActivity.getFilesDir(),
                        "nav/" + mapData.getFilename().replace(".zip", ""));
                Helpers.deleteRecursive(deleteDir);
                File destFile = new File(mActivity.getFilesDir(),
                        "nav/" + mapData.getFilename().replace(".zip", ".gh.zip"));
                destFile.delete();

                // After a successful delete, exists() returns false, so this clears the local
                // flag.
                mapData.setAvailableLocally(deleteFile.exists());
                mapData.setNavigationAvailable(false);

                downloadButton.setText(R.string.download_to_phone);
                downloadButton.setOnClickListener(downloadListener);
                transferButton.setText(R.string.transfer_to_watch);
                // With the map gone from the phone, the transfer and navigation buttons are
                // disabled directly here rather than through setButtonsState.
                setEnabled(transferButton, false);
                transferButton.setOnClickListener(transferListener);
                statusText.setText(
                        mapData.isAvailableLocally()
                                ? (mapData.isAvailableOnWatch()
                                ? R.string.on_phone_watch
                                : R.string.on_phone)
                                : R.string.on_server);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(mapData.isAvailableLocally());

                navDownloadButton.setText(R.string.download_to_phone_nav_data);
                navDownloadButton.setOnClickListener(navDownloadListener);
                setEnabled(navDownloadButton, false);
                navTransferButton.setText(R.string.transfer_nav_data_to_watch);
                navTransferButton.setOnClickListener(navTransferListener);
                setEnabled(navTransferButton, false);
            }
            // Runs whether or not the phone-side delete succeeded.
            deleteFromWatch();
            // For an imported map, the listener is told about the deletion and the dialog is
            // closed, as its buttons close it.
            if (mapData.isImported()) {
                if (mapShowListener != null) {
                    mapShowListener.onDeleteImportedMap(mapData);
                }
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                release();
            }
        }
    };
    /**
     * Removes only the navigation data, first nav/<name> and nav/<name>.gh.zip on the phone and
     * then the copy on the watch; the map itself stays.
     */
    private View.OnClickListener navDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            File deleteDir = new File(mActivity.getFilesDir(),
                    "nav/" + mapData.getFilename().replace(".zip", ""));
            Helpers.deleteRecursive(deleteDir);
            File destFile = new File(mActivity.getFilesDir(),
                    "nav/" + mapData.getFilename().replace(".zip", ".gh.zip"));
            destFile.delete();
            mapData.setNavigationAvailable(false);

            navDownloadButton.setText(R.string.download_to_phone_nav_data);
            navDownloadButton.setOnClickListener(navDownloadListener);

            navTransferButton.setText(R.string.transfer_nav_data_to_watch);
            // The flag was cleared just above, so this always disables the navigation transfer
            // button.
            setEnabled(navTransferButton, mapData.isNavigationAvailable());
            navTransferButton.setOnClickListener(navTransferListener);

            statusText.setText(
                    mapData.isAvailableLocally()
                            ? (mapData.isAvailableOnWatch()
                            ? R.string.on_phone_watch
                            : R.string.on_phone)
                            : R.string.on_server);
            deleteNavFromWatch();
        }
    };
    /**
     * Starts the map download; onRequestPermissionsResult calls the same method after a storage
     * permission is granted.
     */
    private View.OnClickListener downloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            initDownload();
        }
    };
    /**
     * Starts the navigation data download. The request carries the whole MapData bundle under
     * filenameExtra, plus navigationExtra set to true to mark it as navigation data.
     */
    private View.OnClickListener navDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navDownloadButton.setText(R.string.abort_download);
            navDownloadButton.setOnClickListener(abortDownloadListener);
            Intent downloadIntent = new Intent(mActivity, DownloadService.class);
            downloadIntent.setAction("downloadStartAction");
            downloadIntent.putExtra("filenameExtra", mapData.asBundle());
            downloadIntent.putExtra("navigationExtra", true);
            mActivity.startService(downloadIntent);

            downloadProgress.setVisibility(View.VISIBLE);
            downloadProgressText.setVisibility(View.VISIBLE);

            // The navigation download button stays enabled as Abort; the other three stay disabled
            // until a complete or abort broadcast calls setButtonsState.
            setEnabled(downloadButton, false);
            setEnabled(navTransferButton, false);
            setEnabled(transferButton, false);
        }
    };
    /**
     * Starts copying the map to the watch. The progress widgets restart at 0, the button becomes
     * Abort transfer, and the other three buttons stay disabled until a finish or abort broadcast.
     */
    private View.OnClickListener transferListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            downloadProgress.setProgress(0);
            downloadProgress.setVisibility(View.VISIBLE);
            downloadProgressText.setText("0%");
            downloadProgressText.setVisibility(View.VISIBLE);

            transferButton.setText(R.string.abort_transfer);
            transferButton.setOnClickListener(abortListener);
            setEnabled(downloadButton, false);
            setEnabled(navDownloadButton, false);
            setEnabled(navTransferButton, false);

            Intent transferIntent = new Intent(mActivity, DataListenerService.class);
            transferIntent.setAction("startDataTransferAction");
            transferIntent.putExtra("mapDataExtra", mapData.asBundle());
            // Mode 0 marks a map transfer; dataTransferReceiver treats anything other than 1 the
            // same way.
            transferIntent
                    .putExtra("dataTransferModeExtra",
                            0);
            mActivity.startService(transferIntent);
        }
    };
    /**
     * Works like transferListener but for navigation data, using mode 1 and the navigation
     * transfer button.
     */
    private View.OnClickListener navTransferListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            downloadProgress.setProgress(0);
            downloadProgress.setVisibility(View.VISIBLE);
            downloadProgressText.setText("0%");
            downloadProgressText.setVisibility(View.VISIBLE);

            navTransferButton.setText(R.string.abort_nav_transfer);
            navTransferButton.setOnClickListener(navAbortListener);
            setEnabled(downloadButton, false);
            setEnabled(navDownloadButton, false);
            setEnabled(transferButton, false);

            Intent transferIntent = new Intent(mActivity, DataListenerService.class);
            transferIntent.setAction("startDataTransferAction");
            transferIntent.putExtra("mapDataExtra", mapData.asBundle());
            transferIntent
                    .putExtra("dataTransferModeExtra",
                            1);
            mActivity.startService(transferIntent);
        }
    };
    /**
     * Removes the map from the watch; the click itself changes no flags or labels.
     */
    private View.OnClickListener watchDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteFromWatch();
        }
    };
    private View.OnClickListener navWatchDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteNavFromWatch();
        }
    };
    private View.OnClickListener abortDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The map's download button is reset at once; the navigation button, hiding the
            // progress bar and re-enabling the other buttons follow when the abort broadcast arrives.
            Intent abortIntent = new Intent(mActivity, DownloadService.class);
            abortIntent.setAction("downloadAbortAction");
            // Unlike the start request, which sends the whole bundle, the abort request sends only
            // the filename string under filenameExtra.
            abortIntent.putExtra("filenameExtra", mapData.getFilename());
            mActivity.startService(abortIntent);
            // The same listener serves both download buttons, so the clicked view decides which
            // one to reset.
            if (v == downloadButton) {
                downloadButton.setText(R.string.download_to_phone);
                downloadButton.setOnClickListener(downloadListener);
            }
        }
    };
    /**
     * Asks the service to cancel the map transfer; buttons and progress are reset only when
     * dataTransferReceiver receives the abort broadcast.
     */
    private View.OnClickListener abortListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent abortIntent = new Intent(mActivity, DataListenerService.class);
            abortIntent.setAction("cancelDataTransferAction");
            abortIntent.putExtra("mapDataExtra", mapData.asBundle());
            abortIntent
                    .putExtra("dataTransferModeExtra",
                            0);
            mActivity.startService(abortIntent);

        }
    };
    /**
     * The navigation counterpart of abortListener, sending mode 1.
     */
    private View.OnClickListener navAbortListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent abortIntent = new Intent(mActivity, DataListenerService.class);
            abortIntent.setAction("cancelDataTransferAction");
            abortIntent.putExtra("mapDataExtra", mapData.asBundle());
            abortIntent
                    .putExtra("dataTransferModeExtra",
                            1);
            mActivity.startService(abortIntent);
        }
    };
    private ProgressBar downloadProgress = null;
    private TextView downloadProgressText = null;
    private TextView statusText = null;
    /**
     * Notified when the user picks Show map or deletes an imported map.
     */
    private OnMapShowListener mapShowListener = null;
    /**
     * Created and connected in the constructor and disconnected in release(); its only use here is
     * to count connected watch nodes.
     */
    private final GoogleApiClient mGoogleApiClient;
    private AlertDialog alertDialog = null;
    /**
     * Starts as true, so the transfer buttons can be enabled before the node query returns; the
     * query result may switch it off.
     */
    private boolean wearConnected = true;

    /**
     * Constructor.
     *
     * @param activity The hosting activity.
     * @param mapData  The MapData to show the details from.
     */
    public MapDataDialog(Activity activity, MapData mapData, OnMapShowListener mapShowListener) {
        this.mapData = mapData;
        this.mActivity = activity;
        this.mapShowListener = mapShowListener;

        // Inflated without a parent because AlertDialog.Builder.setView attaches it to the dialog.
        View rootView = LayoutInflater.from(activity).inflate(R.layout.map_data_dialog, null);
        ImageView flag = (ImageView) rootView.findViewById(R.id.map_data_flag);
        ImageView nav = (ImageView) rootView.findViewById(R.id.map_data_nav);
        TextView name = (TextView) rootView.findViewById(R.id.map_data_name);
        TextView size = (TextView) rootView.findViewById(R.id.map_data_size);
        statusText = (TextView) rootView.findViewById(R.id.map_data_status);

        flag.setImageBitmap(Helpers.getBitmapForCode(activity, mapData.getCountryCode(), 0xff));
        nav.setVisibility(mapData.supportsNavigation() ? View.VISIBLE : View.GONE);
        name.setText(mapData.getCityName());
        // Sizes are bytes shown in MB, rounded to two decimals. For example, 15,728,640 bytes
        // reads "15.0 MB" and 1,572,864 bytes reads "1.5 MB"; with 524,288 bytes of navigation
        // data the text becomes "1.5 MB/0.5 MB".
        String sizeText = (Math
                .round(1.0f * mapData.getSize() / 1024.0f / 1024.0f * 100.0f) / 100.0f) + " MB";
        // The navigation size is appended only when it is above zero.
        if (mapData.getNavSize() > 0) {
            sizeText += "/" + (Math.round(1.0f * mapData.getNavSize() / 1024.0f / 1024.0f * 100.0f)
                    / 100.0f) + " MB";
        }
        size.setText(sizeText);
        // The status is on_server when the map is not on the phone; otherwise it is on_phone_watch
        // or on_phone, depending on the watch flag. Every handler that changes these flags
        // recomputes the same expression.
        statusText.setText(
                mapData.isAvailableLocally()
                        ? (mapData.isAvailableOnWatch()
                        ? R.string.on_phone_watch
                        : R.string.on_phone)
                        : R.string.on_server);

        downloadProgress = (ProgressBar) rootView.findViewById(R.id.map_download_progress);
        downloadProgress.setVisibility(View.INVISIBLE);
        downloadProgress.setProgress(0);

        downloadProgressText = (TextView) rootView.findViewById(R.id.map_download_progress_text);
        downloadProgressText.setVisibility(View.INVISIBLE);
        downloadProgressText.setText("0%");

        downloadButton = (Button) rootView.findViewById(R.id.map_download_button);
        // Each button's first label and listener follow the current flags, so a dialog opened for
        // a map already on the phone starts with Delete instead of Download.
        downloadButton.setOnClickListener(mapData.isAvailableLocally() ? deleteListener : downloadListener);
        downloadButton.setText(mapData.isAvailableLocally() ? R.string.delete_map :
                R.string.download_to_phone);

        navDownloadButton = (Button) rootView.findViewById(R.id.nav_download_button);
        navDownloadButton.setOnClickListener(mapData.isNavigationAvailable() ? navDeleteListener : navDownloadListener);
        navDownloadButton.setText(mapData.isNavigationAvailable()
                ? R.string.delete_nav_data
                : R.string.download_to_phone_nav_data);
        // Navigation buttons are hidden, not just disabled, for maps without navigation support.
        navDownloadButton.setVisibility(mapData.supportsNavigation() ? View.VISIBLE : View.GONE);
        // setButtonsState below overwrites this, and it also requires navigation support.
        navDownloadButton.setEnabled(mapData.isAvailableLocally());

        transferButton = (Button) rootView.findViewById(R.id.map_transfer_button);
        transferButton.setText(mapData.isAvailableOnWatch()
                ? R.string.delete_from_watch
                : R.string.transfer_to_watch);
        transferButton.setOnClickListener(mapData.isAvailableOnWatch()
                ? watchDeleteListener
                : transferListener);

        navTransferButton = (Button) rootView.findViewById(R.id.nav_transfer_button);
        navTransferButton.setVisibility(mapData.supportsNavigation() ? View.VISIBLE : View.GONE);
        navTransferButton.setText(mapData.isNavigationAvailableOnWatch()
                ? R.string.delete_nav_data_from_watch
                : R.string.transfer_nav_data_to_watch);
        navTransferButton.setOnClickListener(mapData.isNavigationAvailableOnWatch()
                ? navWatchDeleteListener :
                navTransferListener);

        // Sets enabled states and FButton colors from the flags; wearConnected still holds its
        // initial true at this point.
        setButtonsState();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(rootView);
        // Back and outside taps do not close the dialog. Its two buttons unregister the receivers
        // registered in show() and disconnect the Wearable API client.
        builder.setCancelable(false);
        builder.setTitle(R.string.map_details);
        // Both dialog buttons call release(), because back and outside taps cannot close the
        // dialog.
        builder.setNegativeButton(activity.getString(R.string.dismiss),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        release();
                    }
                });
        // Show map hands the map to the listener, then releases the receivers and the client.
        builder.setPositiveButton(activity.getString(R.string.show_map),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mapShowListener.onMapShow(mapData);
                        release();
                    }
                });
        alertDialog = builder.create();
        // The positive button exists only once the dialog is shown, so its first enabled state is
        // set in this callback: it is enabled only when the map is on the phone.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(mapData.isAvailableLocally());
            }
        });

        mGoogleApiClient = new GoogleApiClient.Builder(mActivity).addApi(Wearable.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        // Once connected, the connected nodes are counted; if there are none, both
                        // transfer buttons are disabled.
                        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient)
                                .setResultCallback(
                                        new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                                            @Override
                                            public void onResult(
                                                    final NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The result is applied on the UI thread because it
                                                        // changes buttons.
                                                        wearConnected = getConnectedNodesResult.getNodes()
                                                                .size() > 0;
                                                        // A later non-empty result enables nothing by
                                                        // itself; setButtonsState reads the flag on its next
                                                        // call.
                                                        if (!wearConnected) {
                                                            setEnabled(transferButton, false);
                                                            setEnabled(navTransferButton, false);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }
                }).build();
        // connect() returns at once; onConnected runs later, after the constructor has finished.
        mGoogleApiClient.connect();
    }

    /**
     * Builds and shows a confirmation dialog whose OK button runs okListener, while Cancel only
     * closes it.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(mActivity).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * The request code that onRequestPermissionsResult matches for the storage permission.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 22136;

    /**
     * Acts only on REQUEST_PERMISSION_STORAGE. If the first result is a grant, the map download
     * starts as if its button had been pressed; a denial or any other request code does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_STORAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initDownload();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The button turns into Abort before the download service starts. Progress, completion and
     * abort then come back as broadcasts with the navigation flag false.
     */
    private void initDownload() {
        downloadButton.setText(R.string.abort_download);
        downloadButton.setOnClickListener(abortDownloadListener);
        Intent downloadIntent = new Intent(mActivity, DownloadService.class);
        downloadIntent.setAction("downloadStartAction");
        // The start request carries the whole MapData bundle under filenameExtra and no
        // navigationExtra.
        downloadIntent.putExtra("filenameExtra", mapData.asBundle());
        mActivity.startService(downloadIntent);

        downloadProgress.setVisibility(View.VISIBLE);
        downloadProgressText.setVisibility(View.VISIBLE);

        // The download button stays enabled as Abort; the other three stay disabled until
        // setButtonsState runs again.
        setEnabled(navDownloadButton, false);
        setEnabled(navTransferButton, false);
        setEnabled(transferButton, false);
    }

    /**
     * Asks the transfer service to remove the map from the watch using mode 0; deleteNavFromWatch
     * sends the same action with mode 1 for navigation data.
     */
    private void deleteFromWatch() {
        Intent deleteIntent = new Intent(mActivity, DataListenerService.class);
        deleteIntent.setAction("deleteDataTransferAction");
        deleteIntent.putExtra("mapDataExtra", mapData.asBundle());
        deleteIntent.putExtra("dataTransferModeExtra",
                0);
        mActivity.startService(deleteIntent);
    }

    private void deleteNavFromWatch() {
        Intent deleteIntent = new Intent(mActivity, DataListenerService.class);
        deleteIntent.setAction("deleteDataTransferAction");
        deleteIntent.putExtra("mapDataExtra", mapData.asBundle());
        deleteIntent.putExtra("dataTransferModeExtra",
                1);
        mActivity.startService(deleteIntent);
    }

    /**
     * The download button is always enabled, and navigation download needs a local map that
     * supports navigation. Transfer needs a local map and a connected watch. Navigation transfer
     * also needs navigation data and the map already on the watch. A local, navigation-capable map
     * with navigation data, not yet on a connected watch, enables every button except navigation
     * transfer.
     */
    private void setButtonsState() {
        setEnabled(downloadButton, true);
        setEnabled(navDownloadButton,
                mapData.isAvailableLocally() && mapData.supportsNavigation());
        setEnabled(transferButton, mapData.isAvailableLocally() && wearConnected);
        setEnabled(navTransferButton,
                mapData.isAvailableLocally() && mapData.isNavigationAvailable()
                        && wearConnected && mapData.isAvailableOnWatch());
    }

    /**
     * Sets the enabled state; FButton instances also get a fixed color when enabled and the
     * platform's darker gray when disabled, while plain Buttons only change their enabled state.
     */
    private void setEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        if (button instanceof FButton) {
            ((FButton) button).setButtonColor(
                    enabled
                            ? 0xff3eadeb
                            : mActivity.getResources().getColor(android.R.color.darker_gray));
        }
    }

    /**
     * What a closing button does besides closing: the receivers registered in show() are
     * unregistered and the Wearable API client is disconnected.
     */
    private void release() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so release() must follow show() and run only once per show().
        mActivity.unregisterReceiver(mBroadcastReceiver);
        mActivity.unregisterReceiver(dataTransferReceiver);
        mGoogleApiClient.disconnect();
    }

    /**
     * Only closes the dialog; unlike the dialog's buttons, it does not call release(), so the
     * receivers stay registered.
     */
    public void dismiss() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /***
     * Show the alert dialog.
     */
    public void show() {
        if (alertDialog != null) {
            // The receivers are registered before the state requests below are sent, so any
            // broadcast those requests lead to can reach them.
            IntentFilter downloadIntentFilter = new IntentFilter();
            downloadIntentFilter.addAction("downloadCompleteNotificationAction");
            downloadIntentFilter.addAction("downloadProgressNotificationAction");
            downloadIntentFilter.addAction("downloadAbortNotificationAction");
            mActivity.registerReceiver(mBroadcastReceiver, downloadIntentFilter);

            IntentFilter transferIntentFilter = new IntentFilter();
            transferIntentFilter.addAction("dataTransferNotificationAction");
            transferIntentFilter.addAction("dataTransferFinishNotificationAction");
            transferIntentFilter.addAction("dataTransferAbortNotificationAction");
            mActivity.registerReceiver(dataTransferReceiver, transferIntentFilter);

            // Both requests name this map, so whatever state the services report back passes the
            // receivers' filename checks.
            Intent queryProgress = new Intent(mActivity, DataListenerService.class);
            queryProgress.setAction("requestDataTransferNotificationAction");
            queryProgress.putExtra("mapDataExtra", mapData.asBundle());
            mActivity.startService(queryProgress);

            // The download state request sends only the filename string, as the abort request
            // does.
            Intent downloadProgressIntent = new Intent(mActivity, DownloadService.class);
            downloadProgressIntent.setAction("downloadRequestNotificationAction");
            downloadProgressIntent
                    .putExtra("filenameExtra", mapData.getFilename());
            mActivity.startService(downloadProgressIntent);

            alertDialog.show();
        }
    }

    /**
     * Implemented by the caller to handle Show map and the deletion of an imported map; both
     * methods receive the dialog's MapData.
     */
    public static interface OnMapShowListener {
        void onMapShow(MapData map);
        void onDeleteImportedMap(MapData map);
    }
}
