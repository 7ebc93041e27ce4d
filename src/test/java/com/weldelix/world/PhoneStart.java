/*
 * Runs the phone app's first start against the stub map server and records each screen as printed
 * text and as a PNG. The maps list is placed in the server root before the activity starts,
 * because the first start fetches it and shows the newly added maps in a dialog. Accepting the
 * dialog, zooming the world map and switching to the list tab each need the main looper idled
 * before the screen is captured.
 */
package com.weldelix.world;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Starts the phone half under Robolectric (the app's host here) with the stub map server: the
 * first run, the maps list update, the world map and the list. README: "Start the phone app".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Only Berlin has navigation data (flag 2, size 90000) and a map zip; the other four rows
        // have flag 0 and -1.
        Host.write(new File(host.serverRoot, "city_maps_gh.csv"), "berlin.zip,Berlin,de,52.52,13.405,30000,2,90000\n"
                + "paris.zip,Paris,fr,48.8566,2.3522,42000,0,-1\n"
                + "rome.zip,Rome,it,41.9,12.5,38000,0,-1\n"
                + "madrid.zip,Madrid,es,40.4168,-3.7038,35000,0,-1\n"
                + "newyork.zip,New York,us,40.71,-74.0,51000,0,-1\n");
        Host.write(new File(host.serverRoot, "maps/berlin.zip"), Host.zip("berlin.map", Host.mapFile(52.3, 13.0, 52.7, 13.8)));
        System.out.println("map server: " + host.server());

        MapDataActivity phone = Robolectric.buildActivity(MapDataActivity.class).setup().get();
        // The dialog appears only after the list has been downloaded, so its presence shows that
        // the update finished.
        host.await("the maps list update", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog wall = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.print("dialog: Recently added maps", wall.getWindow().getDecorView());
        wall.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        PhoneJobsTest.mapView(phone).getModel().mapViewPosition.setZoomLevel((byte) 3);
        // The pause lets work started by the zoom finish before the looper is idled and the screen
        // is captured.
        Thread.sleep(2000);
        host.idle();
        View screen = phone.getWindow().getDecorView();
        Screens.print("world map: " + PhoneJobsTest.markers(PhoneJobsTest.mapView(phone)).size() + " map markers", screen);
        Screens.png(screen, "phone-map.png");

        phone.findViewById(R.id.tab_list).performClick();
        host.idle();
        Screens.print("list of maps", screen);
        Screens.png(screen, "phone-list.png");
        host.shutdown();
    }
}
