/*
 * Seeds a Host with one generated map file and a one-line watch maps list, builds
 * MapSelectionActivity, then prints and saves its screen. It then clicks a row, builds
 * MainActivity from the intent that click started, and prints and saves that screen too. Both
 * files are written before either activity is built. The Host is idled after each activity starts
 * and is shut down at the end.
 */
package com.weldelix.world;

import android.content.Intent;
import android.view.View;

import com.weldelix.world.utils.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the watch half under Robolectric (the app's host here) with one map on the watch: the
 * list of maps, then the chosen map. README: "Start the watch app".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp-round")
public class WatchStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        MapFileMaker.write(mkdirs(host.file("maps/berlin.map")), new BoundingBox(52.3, 13.0, 52.7, 13.8), (byte) 10,
                (byte) 6, (byte) 16, Arrays.asList(new MapFileMaker.Poi(52.52, 13.405, "place=city", "Berlin"),
                        new MapFileMaker.Poi(52.40, 13.06, "place=town", "Potsdam")));
        Host.write(host.file(Helpers.WATCH_MAPS_FILE), "berlin.zip,Berlin,de,52.52,13.405,1000,0,-1\n");

        // setup() drives the activity through create, start, resume and becoming visible, so its
        // views exist before they are read.
        MapSelectionActivity selection = Robolectric.buildActivity(MapSelectionActivity.class).setup().get();
        host.idle();
        View list = selection.getWindow().getDecorView();
        Screens.print("maps on the watch", list);
        Screens.png(list, "watch-list.png");

        android.widget.ListView maps = selection.findViewById(R.id.sample_list_view);
        // getChildAt returns null when fewer than two rows are laid out, and this call would then
        // throw NullPointerException.
        maps.getChildAt(1).performClick();
        // Null if the click started no activity.
        Intent chosen = shadowOf(selection).getNextStartedActivity();
        MainActivity map = Robolectric.buildActivity(MainActivity.class, chosen).setup().get();
        // Sleeps for real time, so work on other threads can run before host.idle.
        Thread.sleep(3000);
        host.idle();
        View screen = map.getWindow().getDecorView();
        // Throws NullPointerException if the intent carries no "mapSelectedExtra" bundle.
        Screens.print("watch map of " + chosen.getBundleExtra("mapSelectedExtra").getString("cityName"), screen);
        Screens.png(screen, "watch-map.png");
        host.shutdown();
    }

    /**
     * Creates the parent folders so the writer can create the file, ignores whether mkdirs
     * succeeded, and returns the same file so the call can wrap the argument.
     */
    private static java.io.File mkdirs(java.io.File file) {
        file.getParentFile().mkdirs();
        return file;
    }
}
