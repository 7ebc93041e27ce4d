// Stand-in for Play services' DataMap: a typed key/value map. A missing key, or a value of another
// type, gives the default (0, false, null), as the real DataMap does.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    private <T> T get(String key, T defaultValue, Class<T> type) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return get(key, null, String.class);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return get(key, defaultValue, Integer.class);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public long getLong(String key) {
        return get(key, 0L, Long.class);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public double getDouble(String key) {
        return get(key, 0d, Double.class);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public float getFloat(String key, float defaultValue) {
        return get(key, defaultValue, Float.class);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return get(key, defaultValue, Boolean.class);
    }

    public void putDataMap(String key, DataMap value) {
        values.put(key, value);
    }

    public DataMap getDataMap(String key) {
        return get(key, null, DataMap.class);
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        values.put(key, new ArrayList<>(value));
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        return get(key, null, ArrayList.class);
    }

    public void putStringArray(String key, String[] value) {
        values.put(key, value.clone());
    }

    public String[] getStringArray(String key) {
        return get(key, null, String[].class);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public Asset getAsset(String key) {
        return get(key, null, Asset.class);
    }
}
