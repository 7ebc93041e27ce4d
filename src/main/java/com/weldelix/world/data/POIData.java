/*
 * Describes one point of interest: name, address, Location, base type, type, icon name, a distance
 * given at construction, and a runtime distance from the current location. Two instances are equal
 * when their names and exact latitude and longitude match, and hashCode uses the same three
 * values. getDescription() builds a multi-line list label from the type, the name when it differs
 * from the type, and the distances. The static isRoundShape flag is shared by all instances and
 * controls how long names are truncated.
 */
package com.weldelix.world.data;

import android.location.Location;

import com.weldelix.world.utils.Helpers;

public class POIData {
	
	public static boolean isRoundShape = false;
	
	public static final String POI_TYPE_TAXI	= "taxi";
	
	/**
	 * A negative value means not yet set; getDescription() checks for this.
	 */
	private double distanceCurrentLocation = -1;	// distance from current location (set and used at runtime)
	
	@Override
	public boolean equals(Object obj) {
		// Any other type of object falls back to Object identity.
		if (!(obj instanceof POIData)) return super.equals(obj);
		POIData data = (POIData)obj;
		return this.name.equals(data.name) && 
				location.getLatitude() == data.location.getLatitude() && location.getLongitude() == data.location.getLongitude();
	}

	@Override
	public int hashCode() {
		// Built from the fields that equals compares.
		return (name.hashCode() * 31 + Double.valueOf(location.getLatitude()).hashCode()) * 31
				+ Double.valueOf(location.getLongitude()).hashCode();
	}
	
	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	private Location location;
	private String name;
	private String addr;
	private String baseType;	// e.g. "amenity"
	private String type;		// e.g. "drinking_water" (amenity type)
	private String iconName;
	private double distance;

	// some additional logic to separate taxi POIs from general ("parking") POIs
	public static String getSubType(String type, String name) {
		// "Parking" named "Taxi rank" returns "taxi"; "parking" with a null name returns
		// "parking". The type must be non-null.
		if ("parking".equals(type.toLowerCase()) && (name != null) && name.toLowerCase().contains("taxi")) {
			return POI_TYPE_TAXI;
		}
		return type;
	}
	
	public POIData(String baseType, String type, String iconName, String name, String addr, Location location, double distance) {
		super();
		this.baseType = baseType;
		this.type = type;
		this.iconName = iconName;
		this.name = name;
		this.addr = addr;
		this.location = location;
		this.distance = distance;
		
		this.distanceCurrentLocation = -1;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getAddr() {
		return addr;
	}
	
	public void setAddr(String addr) {
		this.addr = addr;
	}
	
	public String getIconName() {
		return iconName;
	}
	
	public void setIconName(String iconName) {
		this.iconName = iconName;
	}
	
	public String getBaseType() {
		return baseType;
	}
	
	public void setBaseType(String baseType) {
		this.baseType = baseType;
	}

	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public CharSequence getDescription(boolean allowTruncate, boolean includeDistance) {
		// create type and name part (if different)
        boolean hasName = !(getType().replace("_", " ").equalsIgnoreCase(getName()));
		// Type "drinking_water" becomes "Drinking water". When the name equals this text, ignoring
		// case, the name line is left out.
		String poiText = getType().substring(0, 1).toUpperCase() + getType().substring(1);
		poiText = poiText.replace("_", " ");
		if (hasName) {
			String name = getName().substring(0, 1).toUpperCase() + getName().substring(1);
			// On square screens, a 20-character name becomes its first 12 characters plus an
			// ellipsis. Round screens keep up to 25 characters and cut longer names to 24
			// characters plus an ellipsis.
			if (allowTruncate) {
				// truncate long names (square screens allow fewer characters)
				if (name.length() > 13 && !isRoundShape) name = name.substring(0, 12) + "\u2026";
				else if (name.length() > 25) name = name.substring(0, 24) + "\u2026";
			}
			poiText += '\n' + name;
		}
		// Adds the stored distance, then either the current-location distance in parentheses when
		// it is set, or " away".
		if (includeDistance) {
			poiText += '\n' + Helpers.formatDistance(distance, "0");
			if (distanceCurrentLocation >= 0) poiText += " (" + Helpers.formatDistance(distanceCurrentLocation, "0") + ")";
			else poiText += " away";
		}
		return poiText;
	}

	public double getDistanceCurrentLocation() {
		return distanceCurrentLocation;
	}

	public void setDistanceCurrentLocation(double distance) {
		this.distanceCurrentLocation = distance;
	}
}
