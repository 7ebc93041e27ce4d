/*
 * Shows live satellite signal strength as ten vertical bars, plus a position and accuracy readout,
 * on one Android screen. Satellite data arrive as "gpsStatusNotificationAction" broadcasts; the
 * receiver unpacks them into GpsStats, orders the satellites and paints each bar through
 * displaySat. Location fixes come from either the Play services fused provider (requested from
 * onConnected once the client connects) or the platform GPS provider (requested from onResume),
 * and both listeners end in processLocationUpdate. Bar heights scale against usableBarSize, which
 * onPostCreate derives from three view measurements; broadcasts are ignored until it and barWidth
 * are nonzero. onResume and onPause pair the receiver registration, client connection and location
 * requests.
 */
package com.weldelix.world;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.weldelix.world.data.GpsSat;
import com.weldelix.world.data.GpsStats;
import com.weldelix.world.utils.Helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the client callbacks itself, so the same instance is passed to addConnectionCallbacks
 * and addOnConnectionFailedListener in onCreate.
 */
public class GpsStatsActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GpsStatsActivity";
    /**
     * Sizes barColors and the three view arrays; it must match the ten bar, id and value views
     * looked up one by one in setupBars.
     */
    private static final int SIGNAL_BARS_COUNT = 10;
    /**
     * Updates Interval
     */
    private static final long UPDATE_INTERVAL_MS = 2500;
    /**
     * Fastest updates interval
     */
    public static final long FASTEST_INTERVAL_MS = 1500;
    /**
     * SNR at which a bar reaches the full usableBarSize height; larger SNR values are clamped to
     * it in displaySat, and the debug generator caps its values here too.
     */
    private static final float MAX_SIGNAL_VALUE = 50;

    /**
     * Colors for signal bars
     */
    private int[] barColors = new int[SIGNAL_BARS_COUNT];

    /**
     * Indicator made visible when a broadcast reports zero satellites and hidden otherwise;
     * onCreate starts it visible.
     */
    private View noSignalStatus = null;

    /**
     * BroadcastReceiver receiving gps status broadcasts.
     * Notifies when new data is available to display
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both sizes are needed for bar geometry; until onPostCreate and its posted runnables
            // finish measuring, whole broadcasts are dropped rather than drawn with zero height.
            if (usableBarSize == 0 || barWidth == 0) {
                // View not measured yet, skip
                return;
            }
            if (intent != null) {
                // Must match the action added to the filter in onResume.
                if ("gpsStatusNotificationAction".equals(intent.getAction())) {
                    GpsStats gpsStats = new GpsStats(intent.getBundleExtra("gpsStatusNotificationExtra"));
                    // Only the no-fix text is written here; with a fix, fixStatus keeps whatever
                    // processLocationUpdate last wrote.
                    if (!gpsStats.isFix()) {
                        fixStatus.setText("no fix");
                    }
                    // Used-in-fix count over seen count, e.g. "4/9".
                    satsStatus.setText(String.format("%d/%d", gpsStats.getSatellitesUsedInFixCount(), gpsStats.getSatellitesCount()));
                    noSignalStatus.setVisibility(gpsStats.getSatellitesCount() > 0 ? View.GONE : View.VISIBLE);

                    List<GpsSat> satsWithSnr = new ArrayList<GpsSat>();
                    List<GpsSat> satsWithoutSnr = new ArrayList<GpsSat>();
                    // Satellites with SNR above zero fill bars first; zero or negative SNR counts
                    // as seen but without signal.
                    for (GpsSat sat : gpsStats.getGpsSatellites()) {
                        if (sat.getSnr() > 0) {
                            satsWithSnr.add(sat);
                        } else {
                            satsWithoutSnr.add(sat);
                        }
                    }
                    /* Sort each list by pnr */
                    Collections.sort(satsWithSnr, new Comparator<GpsSat>() {
                        @Override
                        public int compare(GpsSat lhs, GpsSat rhs) {
                            // Ascending by pnr, so bar order stays stable between broadcasts
                            // instead of following the order in the bundle.
                            return lhs.getPnr() - rhs.getPnr();
                        }
                    });
                    Collections.sort(satsWithoutSnr, new Comparator<GpsSat>() {
                        @Override
                        public int compare(GpsSat lhs, GpsSat rhs) {
                            return lhs.getPnr() - rhs.getPnr();
                        }
                    });

                    /* First put in bars those who have really received signal */
                    for (int i = 0; i < Math.min(signalBars.length, satsWithSnr.size()); i++) {
                        displaySat(satsWithSnr.get(i), i);
                    }
                    /* Put others who "could see" */
                    if (satsWithSnr.size() < signalBars.length) {
                        // Remaining bars take signal-less satellites in pnr order. Example: 7 with
                        // SNR and 5 without fill bars 7, 8 and 9 from satsWithoutSnr 0 to 2, and
                        // the other two are not shown.
                        for (int i = satsWithSnr.size(); i < Math.min(signalBars.length, satsWithSnr.size() + satsWithoutSnr.size()); i++) {
                            displaySat(satsWithoutSnr.get(i - satsWithSnr.size()), i);
                        }
                    }
                    /* Fill bars with no signal */
                    if (satsWithSnr.size() + satsWithoutSnr.size() < signalBars.length) {
                        // Resets leftover bars so satellites that disappeared don't keep stale
                        // bars. Example: 3 plus 2 satellites reset bars 5 to 9; with 12 satellites
                        // this block is skipped.
                        for (int i = satsWithSnr.size() + satsWithoutSnr.size(); i < signalBars.length; i++) {
                            displaySat(null, i);
                        }
                    }
                    // With a fix the accuracy text is left as processLocationUpdate wrote it;
                    // without one it becomes "n/a". Both only happen while the view is visible.
                    if (accuracyStatus.getVisibility() == View.VISIBLE) {
                        accuracyStatus.setText(gpsStats.isFix() ? accuracyStatus.getText() : "n/a");
                    }
                }
            }
        }
    };
    /**
     * Read by onCreate and initGps; onCreate assigns it before onResume first calls initGps.
     */
    private SharedPreferences prefs = null;

    /**
     * BarWidth used for displaying stats in bars
     */
    private int barWidth;

    /**
     * Written both by the receiver ("no fix") and by processLocationUpdate (coordinates), so the
     * latest of the two wins.
     */
    private TextView fixStatus = null;
    private TextView accuracyStatus = null;
    private TextView satsStatus = null;

    /**
     * Views representing bars reporting sat snr
     */
    private View[] signalBars = new View[SIGNAL_BARS_COUNT];
    /**
     * Parallel to signalBars: index i in all three arrays is the same on-screen bar.
     */
    private TextView[] signalValues = new TextView[SIGNAL_BARS_COUNT];
    private TextView[] signalIds = new TextView[SIGNAL_BARS_COUNT];

    /**
     * Size of the bar band used to display bars
     */
    private float usableBarSize = 0;
    /**
     * Counts how many of the three measurements in onPostCreate have been applied; the third one
     * copies the running total into usableBarSize.
     */
    private int barCalcCnt = 0;

    // Google client to interact with Google API
    private GoogleApiClient mGoogleApiClient;

    /**
     * Running total: bar-area height minus the id label height minus the value label height.
     */
    private float interBarSizeValue = 0;

    /**
     * Binds each array slot i to the views whose ids end in _i; reordering these lines would mix
     * labels and bars.
     */
    private void setupBars(){
        signalBars[0] = findViewById(R.id.sat_signal_bar_0);
        signalBars[1] = findViewById(R.id.sat_signal_bar_1);
        signalBars[2] = findViewById(R.id.sat_signal_bar_2);
        signalBars[3] = findViewById(R.id.sat_signal_bar_3);
        signalBars[4] = findViewById(R.id.sat_signal_bar_4);
        signalBars[5] = findViewById(R.id.sat_signal_bar_5);
        signalBars[6] = findViewById(R.id.sat_signal_bar_6);
        signalBars[7] = findViewById(R.id.sat_signal_bar_7);
        signalBars[8] = findViewById(R.id.sat_signal_bar_8);
        signalBars[9] = findViewById(R.id.sat_signal_bar_9);

        signalIds[0] = (TextView) findViewById(R.id.sat_signal_id_0);
        signalIds[1] = (TextView) findViewById(R.id.sat_signal_id_1);
        signalIds[2] = (TextView) findViewById(R.id.sat_signal_id_2);
        signalIds[3] = (TextView) findViewById(R.id.sat_signal_id_3);
        signalIds[4] = (TextView) findViewById(R.id.sat_signal_id_4);
        signalIds[5] = (TextView) findViewById(R.id.sat_signal_id_5);
        signalIds[6] = (TextView) findViewById(R.id.sat_signal_id_6);
        signalIds[7] = (TextView) findViewById(R.id.sat_signal_id_7);
        signalIds[8] = (TextView) findViewById(R.id.sat_signal_id_8);
        signalIds[9] = (TextView) findViewById(R.id.sat_signal_id_9);

        signalValues[0] = (TextView) findViewById(R.id.sat_signal_val_0);
        signalValues[1] = (TextView) findViewById(R.id.sat_signal_val_1);
        signalValues[2] = (TextView) findViewById(R.id.sat_signal_val_2);
        signalValues[3] = (TextView) findViewById(R.id.sat_signal_val_3);
        signalValues[4] = (TextView) findViewById(R.id.sat_signal_val_4);
        signalValues[5] = (TextView) findViewById(R.id.sat_signal_val_5);
        signalValues[6] = (TextView) findViewById(R.id.sat_signal_val_6);
        signalValues[7] = (TextView) findViewById(R.id.sat_signal_val_7);
        signalValues[8] = (TextView) findViewById(R.id.sat_signal_val_8);
        signalValues[9] = (TextView) findViewById(R.id.sat_signal_val_9);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must run before any findViewById call below, or they return null.
        setContentView(R.layout.activity_gps_stats);

        // Built here but connected only in onResume and disconnected in onPause.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        fixStatus = (TextView) findViewById(R.id.fix_status);
        accuracyStatus = (TextView) findViewById(R.id.accuracy_status);
        // Starts hidden; the receiver only touches its text while it is visible.
        accuracyStatus.setVisibility(View.GONE);
        satsStatus = (TextView) findViewById(R.id.sats_status);

        setupBars();

        noSignalStatus = findViewById(R.id.no_signal_status);

        // One color per 10 SNR units: red below 10, orange 10 to 20, the fixed yellow 20 to 30,
        // light green 30 to 50 and dark green from 50 up.
        barColors[0] = getResources().getColor(android.R.color.holo_red_dark);
        barColors[1] = getResources().getColor(android.R.color.holo_orange_dark);
        barColors[2] = 0xffd0d000;
        barColors[3] = getResources().getColor(android.R.color.holo_green_light);
        barColors[4] = getResources().getColor(android.R.color.holo_green_light);
        barColors[5] = getResources().getColor(android.R.color.holo_green_dark);
        barColors[6] = getResources().getColor(android.R.color.holo_green_dark);
        barColors[7] = getResources().getColor(android.R.color.holo_green_dark);
        barColors[8] = getResources().getColor(android.R.color.holo_green_dark);
        barColors[9] = getResources().getColor(android.R.color.holo_green_dark);

        // barWidth is still 0 here, so the first displaySat call measures bar 0 with unspecified
        // specs to get a width for the placeholder bars.
        for (int i = 0; i < signalBars.length; i++) {
            // Initialize all views
            displaySat(null, i);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Keeps the display awake while this screen is shown unless the preference is off; it
        // defaults to on.
        findViewById(R.id.gps_root_view).setKeepScreenOn(prefs.getBoolean("prefKeepScreenOnWatch", true));

        /* If debug mode, display some dummy values */
        if (Helpers.isDebug(this)) {
            // Debug builds repaint all ten bars every 1500 ms after a 1500 ms delay, on the UI
            // thread; onDestroy cancels the timer. Real broadcasts may repaint the same bars in
            // between.
            debugTimer = new Timer();
            debugTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips until a width is known; if usableBarSize is still 0,
                            // displaySat draws each random bar 1 px tall.
                            if (barWidth == 0) return;
                            for (int i = 0; i < signalBars.length; i++) {
                                GpsSat sat = new GpsSat();
                                sat.setPnr(i);
                                /* Generate a random snr with average of 20 and deviation 10 */
                                sat.setSnr((float) Math.min(MAX_SIGNAL_VALUE,
                                        Math.max(0,
                                                (20 + new Random().nextGaussian() * 10))));
                                displaySat(sat, i);
                                noSignalStatus.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }, FASTEST_INTERVAL_MS, FASTEST_INTERVAL_MS);
        }

        // Visible until a broadcast reports at least one satellite or the debug timer first fires.
        noSignalStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Derives usableBarSize as bar-area height minus id label height minus value label height,
     * e.g. 300 - 20 - 20 = 260 px. Each of the three terms is read at once if the view is already
     * measured, otherwise in a runnable posted 1 ms later that reads it only once. Each term bumps
     * barCalcCnt, and the third to arrive, in any order, sets usableBarSize.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        /* Calculate available width and height for bars */
        barWidth = signalBars[0].getMeasuredWidth();
        if (barWidth == 0) {
        }
        
        final View barRef = findViewById(R.id.sat_bar_0);
        int barHeight = barRef.getMeasuredHeight();
        barWidth = barRef.getMeasuredWidth();
        if (barHeight == 0 || barWidth == 0) {
            // Not yet measured, postpone to next event
            barRef.postDelayed(new Runnable() {
                @Override
                public void run() {
                    barRef.invalidate();
                    barWidth = barRef.getMeasuredWidth();
                    // A container still unmeasured at this point adds 0, and nothing retries the
                    // read.
                    interBarSizeValue += barRef.getMeasuredHeight();
                    barCalcCnt++;
                    if (barCalcCnt == 3) {
                        // Set final bar size value for usage with calculations
                        usableBarSize = interBarSizeValue;
                    }
                }
            }, 1);
        } else {
            interBarSizeValue += barHeight;
            barCalcCnt++;
            if (barCalcCnt == 3) {
                // Set final bar size value for usage with calculations
                usableBarSize = interBarSizeValue;
            }
        }

        barHeight = signalIds[0].getMeasuredHeight();
        if (barHeight == 0) {
            // Not yet measured, postpone to next event
            signalIds[0].postDelayed(new Runnable() {
                @Override
                public void run() {
                    signalIds[0].invalidate();
                    // Label heights are subtracted so the tallest bar plus its id and value labels
                    // still fits in the container.
                    interBarSizeValue -= signalIds[0].getMeasuredHeight();
                    barCalcCnt++;
                    if (barCalcCnt == 3) {
                        // Set final bar size value for usage with calculations
                        usableBarSize = interBarSizeValue;
                    }
                }
            }, 1);
        } else {
            interBarSizeValue -= barHeight;
            barCalcCnt++;
            if (barCalcCnt == 3) {
                // Set final bar size value for usage with calculations
                usableBarSize = interBarSizeValue;
            }
        }

        barHeight = signalValues[0].getMeasuredHeight();
        if (barHeight == 0) {
            // Not yet measured, postpone to next event
            signalValues[0].postDelayed(new Runnable() {
                @Override
                public void run() {
                    signalValues[0].invalidate();
                    interBarSizeValue -= signalValues[0].getMeasuredHeight();
                    barCalcCnt++;
                    if (barCalcCnt == 3) {
                        // Set final bar size value for usage with calculations
                        usableBarSize = interBarSizeValue;
                    }
                }
            }, 1);
        } else {
            interBarSizeValue -= barHeight;
            barCalcCnt++;
            if (barCalcCnt == 3) {
                // Set final bar size value for usage with calculations
                usableBarSize = interBarSizeValue;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the platform provider can start here; with fusion selected this call does nothing
        // and the request waits for onConnected to call initGps(true).
        initGps(false);
        // Connect the client.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

        /*
         * Initialize broadcast receiver to handle statistics events when they arrive.
         */
        IntentFilter notifyUIFilter = new IntentFilter();
        notifyUIFilter.addAction("gpsStatusNotificationAction");
        // Registered here and unregistered in onPause; the two calls must stay paired because
        // unregistering a receiver that isn't registered throws IllegalArgumentException.
        registerReceiver(mBroadcastReceiver, notifyUIFilter);
    }

    /**
     * Non-null only when Helpers.isDebug returned true in onCreate.
     */
    private Timer debugTimer = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The debug build's dummy satellites stop with the screen.
        if (debugTimer != null) {
            debugTimer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs before disconnect because fused removal is attempted only while the client is still
        // connected.
        stopGps();
        // Disconnecting the client invalidates it.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Tries to use different gps providers with following order of preference:
     * 1. Fusion provider
     * 2. Android pure gps provider
     *
     * @param isApiClientConnected flag whether api client is connected and ready to use.
     */
    private void initGps(boolean isApiClientConnected) {

        // Fusion is used when the preference is on (it defaults to on) or the device has no GPS
        // hardware. The platform provider is used only when the preference is off and GPS hardware
        // exists.
        boolean shouldFuse = prefs.getBoolean("prefFusionLocationProvider", true) || !hasGps();
        if (shouldFuse && isApiClientConnected) {
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(UPDATE_INTERVAL_MS)
                    .setFastestInterval(FASTEST_INTERVAL_MS);
            // Fused updates arrive about every 2500 ms, never more often than every 1500 ms, at
            // high accuracy.
            PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, locationRequest, fusionLocationListener);
            pendingResult.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    // The outcome is only logged; a failed request does not fall back to the
                    // platform provider.
                    if (status.getStatus().isSuccess()) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Successfully requested location updates");
                        }
                    } else {
                        Log.e(TAG,
                                "Failed in requesting location updates, "
                                        + "status code: "
                                        + status.getStatusCode() + ", message: " + status
                                        .getStatusMessage());
                    }
                }
            });
        } else if (!shouldFuse) {
            // Use simple gps provider.
            LocationManager mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Platform updates at least 2500 ms and 5 m apart, delivered on the calling thread's
            // looper, here the main thread.
            mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 5, localLocationListener);
        }
    }

    /**
     * Try to stop location tracking gracefully
     */
    private void stopGps() {

        // Fused removal needs a connected client; an unconnected client has no active request to
        // remove.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, fusionLocationListener);
        }

        // Platform removal is attempted whenever GPS hardware exists, whichever provider initGps
        // actually used.
        if (hasGps()) {
            LocationManager mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            mgr.removeUpdates(localLocationListener);
        }
    }

    /**
     * Display data regarding one satellite into the bar identified by parameter.
     * If sat is null, put standard values to indicate that.
     *
     * @param sat   data for one satellite
     * @param index index of the bar where the data should be displayed
     */
    private void displaySat(GpsSat sat, int index) {

        // This early return applies only once usableBarSize is set; callers in this class pass
        // indexes below signalBars.length.
        if (index >= signalBars.length && usableBarSize != 0) {
            // Out of range index, don't display any data
            return;
        }

        // Fallback when onPostCreate has not yet produced a width: measures bar 0 with unspecified
        // specs.
        if (barWidth == 0) {
            // Calculate bar width
            signalBars[0].measure(0, 0);
            barWidth = signalBars[0].getMeasuredWidth();
        }

        if (sat == null) {
            // Placeholder bar: 1 px tall, id "na", value "0", in the first color.
            signalBars[index].setLayoutParams(new LinearLayout.LayoutParams(barWidth, 1));
            signalIds[index].setText("na");
            signalValues[index].setText("0");
            signalBars[index].setBackgroundColor(barColors[0]);
            signalBars[index].invalidate();
        } else {

            // Height is proportional to the clamped SNR. Example: usableBarSize 260 and SNR 25
            // give 260 * 25 / 50 = 130 px, SNR 80 is clamped to 50 and gives 260 px, and SNR 0
            // floors at 1 px.
            int targetBarHeight = Math.max(1, (int) (usableBarSize * Math.min(sat.getSnr(), MAX_SIGNAL_VALUE) / MAX_SIGNAL_VALUE));

            signalBars[index].setLayoutParams(new LinearLayout.LayoutParams(barWidth, targetBarHeight));
            signalBars[index].setAlpha(1.f);
            // One color per 10 SNR units, e.g. SNR 25 picks barColors[2] and SNR 7 picks
            // barColors[0]; values outside the table take its first or last color.
            int colorIdx = (int) Math.floor(sat.getSnr() / 10);
            signalBars[index].setBackgroundColor(barColors[Math.max(0, Math.min(colorIdx, barColors.length - 1))]);
            signalBars[index].invalidate();

            // Two-digit id, e.g. pnr 7 shows as "07".
            signalIds[index].setText(String.format("%02d", sat.getPnr()));
            // Satellites used in the fix show their id at full opacity, the others at 75%.
            signalIds[index].setAlpha(sat.usedInFix() ? 1.f : 0.75f);

            // SNR is truncated toward zero, e.g. 23.9 shows as 23.
            signalValues[index].setText(String.valueOf((int) sat.getSnr()));
        }
    }

    /**
     * Location listener receiving updates from the google play services fusion provider.
     */
    private LocationListener fusionLocationListener = new com.google.android.gms.location.LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Both listener types hand fixes to the same processLocationUpdate, so the display
            // does not depend on which provider initGps chose.
            processLocationUpdate(location);
        }
    };

    /**
     * Local location listener receiving updates from build in gps tracker.
     * Used if the fusion provider is not preferred
     */
    private android.location.LocationListener localLocationListener = new android.location.LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Platform fixes take the same path as fused ones.
            processLocationUpdate(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Nothing to do here yet
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Nothing to do here yet
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Nothing to do here yet
        }
    };

    private void processLocationUpdate(Location location) {
        // Accuracy is truncated to whole meters; the text is updated even while accuracyStatus is
        // hidden.
        accuracyStatus.setText("Accuracy: " + String.valueOf((int) location.getAccuracy()) + "m");
        // Coordinates with four decimals and accuracy in meters, e.g. "12.3456:-7.8900 ± 4m";
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        fixStatus.setText(String.format("%.4f:%.4f \u00b1 ", location.getLatitude(), location.getLongitude())
                + String.valueOf((int) location.getAccuracy()) + "m");
    }

    /**
     * Drives both the fusion choice in initGps and the platform removal in stopGps.
     */
    private boolean hasGps() {
        return getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    // Implementation of interface ConnectionCallback
    @Override
    public void onConnected(Bundle bundle) {
        // Start location updates only after connection was successfully established
        initGps(true);
    }

    /**
     * Suspension and failure both do nothing, so with fusion selected and no connection the screen
     * gets no location fixes, while satellite bars still come from broadcasts.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    // Implementation of interface OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
