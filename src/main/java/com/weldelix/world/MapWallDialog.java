/*
 * Builds an AlertDialog that lists the given maps through WallItemAdapter. Tapping a row passes
 * that map to the listener's onMapSelected and closes the dialog; OK just closes it. The
 * constructor builds everything, and show only displays it.
 */
package com.weldelix.world;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weldelix.world.data.MapData;
import com.weldelix.world.interfaces.MapWallDialogListener;

import java.util.List;

/**
 * Dialog listing the recently added maps.
 */
public class MapWallDialog {
    private ListView appWall = null;
    private AlertDialog alertDialog = null;
    private Activity mActivity = null;
    private List<MapData> maps = null;
    private MapWallDialogListener listener = null;


    /**
     * A null activity throws. A null listener is allowed, and then taps only close the dialog. The
     * same list backs both the adapter and the lookup by position.
     */
    public MapWallDialog(Activity activity, final List<MapData> maps, MapWallDialogListener listener) {
        super();
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be NULL!");
        }

        mActivity = activity;

        this.maps = maps;
        this.listener = listener;
        // get the inflator:
        LayoutInflater inflater = LayoutInflater.from(activity);
        // inflate the view:
        View rootView = inflater.inflate(R.layout.map_wall_layout, null);
        // get a reference to the ListView:
        appWall = (ListView) rootView.findViewById(R.id.mapWall);

        WallItemAdapter adapter = new WallItemAdapter(activity, R.layout.map_wall_item, maps);
        appWall.setAdapter(adapter);
        appWall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the list given to the adapter, so a row and its map match as
                // long as that list is not changed.
                MapData selCity = maps.get(position);
                if (MapWallDialog.this.listener != null) {
                    MapWallDialog.this.listener.onMapSelected(selCity);
                }

                // Checked because alertDialog is only set at the end of the constructor.
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Recently added maps");
        builder.setView(rootView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog = builder.create();
    }

    /**
     * Show this dialog.
     */
    public void show() {
        if (alertDialog != null) {
            alertDialog.show();
        }
    }
}
