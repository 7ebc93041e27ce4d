/*
 * Mutable holder for one pin offered for import: its name, location, icon number and color, plus a
 * selection flag and the outside and alreadyAdded flags that ImportPinAdapter reads to disable
 * rows and to label them.
 */
package com.weldelix.world;

import android.graphics.Color;
import android.location.Location;

public class ImportPinData {

    /**
     * Icon numbers are 1-based, since ImportPinAdapter subtracts one to find the matching grid
     * cell.
     */
    public static final int DEFAULT_PIN_ICON = 3;

    private String name;
    private Location location;

    private boolean selected = false;
    private boolean outside = false;
    private boolean alreadyAdded = false;

    /**
     * The constructor does not set a color, so each pin starts red until the picker dialog changes
     * it.
     */
    private int pinColor = Color.RED;
    private int pinIcon = DEFAULT_PIN_ICON;

    /**
     * Both status flags start false and the pin starts unselected; callers set the flags after
     * construction.
     */
    public ImportPinData(String name, Location location, int pinIcon) {
        this.name = name;
        this.location = location;
        this.pinIcon = pinIcon;
        this.selected = false;
    }

    public int getPinIcon() {
        return pinIcon;
    }

    public void setPinIcon(int pinIcon) {
        this.pinIcon = pinIcon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getPinColor() {
        return pinColor;
    }

    public void setPinColor(int pinColor) {
        this.pinColor = pinColor;
    }

    public boolean isOutside() {
        return outside;
    }

    public void setOutside(boolean outside) {
        this.outside = outside;
    }

    public boolean isAlreadyAdded() {
        return alreadyAdded;
    }

    public void setAlreadyAdded(boolean alreadyAdded) {
        this.alreadyAdded = alreadyAdded;
    }
}
