/*
 * Declares the single callback through which a listener receives the selected MapData.
 */
package com.weldelix.world.interfaces;

import com.weldelix.world.data.MapData;

public interface MapWallDialogListener {
    public void onMapSelected(MapData mapData);
}
