/*
 * Shows a grid of maps that the user narrows to a continent or a single country, sorts by name or
 * by country, and taps to open a dialog for one map. newInstance must run before the view is
 * created, because it fills the static list that every other method reads. onCreateView builds the
 * continent sets, calls setupGUI to build the spinner codes and a fresh adapter, and wires the
 * listeners. While the fragment is resumed, a receiver merges maps added or removed elsewhere into
 * the list and rebuilds the GUI. Each listed map's state changes refresh the grid.
 */
package com.weldelix.world;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;

import com.weldelix.world.data.MapData;
import com.weldelix.world.utils.Helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Fragment that contains a filterable / sortable GUI for the
 * list of MapData
 */
public class MapDataListFragment extends Fragment implements MapData.OnStateChangeListener, MapDataDialog.OnMapShowListener {

    /**
     * Static, so all instances share one list; it stays null until newInstance runs, and any
     * earlier use of it fails.
     */
    private static List<MapData> mapDataList = null;
    private Spinner countrySpinner = null;
    private Spinner sortSpinner = null;

    /**
     * Broadcast receiver that listens to changes in the list of maps
     * e.g. imported, changed, deleted
     */
    private BroadcastReceiver mapUpdateBroadcastReceiver = new BroadcastReceiver() {
        // Applies removals before additions, so a map found in both extras ends up in the list
        // once. The list is then re-sorted by filename and the whole GUI is rebuilt, which also
        // resets the country filter to "eur".
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null &&
                    "mapUpdateBroadcast".equals(intent.getAction())) {
                if (intent.hasExtra("mapsRemovedExtra")) {
                    ArrayList<Parcelable> removed = intent.getParcelableArrayListExtra("mapsRemovedExtra");
                    if (removed != null) {
                        for (Parcelable removedParcel :
                                removed) {
                            // Entries that are not MapData are skipped rather than cast.
                            if (!(removedParcel instanceof MapData)) {
                                continue;
                            }
                            MapData removedMap = (MapData) removedParcel;
                            // Removal relies on MapData equality, so a parcelled copy removes the
                            // matching entry already in the list.
                            mapDataList.remove(removedMap);
                        }
                    }
                }

                if (intent.hasExtra("mapsAddedExtra")) {
                    ArrayList<Parcelable> added = intent.getParcelableArrayListExtra("mapsAddedExtra");
                    if (added != null) {
                        for (Parcelable addedParcel :
                                added) {
                            if (!(addedParcel instanceof MapData)) {
                                continue;
                            }
                            MapData addedMap = (MapData) addedParcel;
                            // only add maps that are not on the list yet, and follow their state
                            if (!mapDataList.contains(addedMap)) {
                                // Subscribing here matches onCreateView, which only subscribes to
                                // the maps present when the view was created.
                                mapDataList.add(addedMap);
                                addedMap.addStateListener(MapDataListFragment.this);
                            }
                        }
                    }
                }

                Collections.sort(mapDataList, new Comparator<MapData>() {
                    @Override
                    public int compare(MapData lhs, MapData rhs) {
                        return lhs.getFilename().compareTo(rhs.getFilename());
                    }
                });

                // Views may only be touched on the UI thread, and setupGUI replaces adapters and
                // spinner contents.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupGUI();
                    }
                });
            }
        }
    };

    /**
     * Interface that must be implemented to be used
     * to listen to state changes on the MapData
     */
    public interface OnMapDataStateListener {
        void onMapDataStateChanged(MapData mapData);
    }

    /**
     * Maps each continent key used by the country spinner to its set of two-letter codes; a
     * selected code with no entry here is treated as a single country.
     */
    private Map<String, Set<String>> continent2CountrySet = new HashMap<>();
    /**
     * Most recent dialog, kept so that permission results can be forwarded to it.
     */
    private MapDataDialog mdd = null;

    /**
     * Creates a new instance
     *
     * @param mapDataList list of MapData to be handled by the Fragment
     * @return a new MapDataListFragment
     */
    public static MapDataListFragment newInstance(Collection<MapData> mapDataList) {
        // The caller's collection is copied, so later changes are made to this copy only.
        MapDataListFragment.mapDataList = new ArrayList<>(mapDataList);
        Collections.sort(MapDataListFragment.mapDataList, new Comparator<MapData>() {
            @Override
            public int compare(MapData lhs, MapData rhs) {
                return lhs.getFilename().compareTo(rhs.getFilename());
            }
        });
        MapDataListFragment fragment = new MapDataListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MapDataListFragment() {

    }

    /**
     * Spinner position i selects codesList.get(i); setupGUI replaces the list each time it runs.
     */
    private List<String> codesList = new ArrayList<>();

    /**
     * 0 means sort by name, any other value means sort by country, matching the order of the sort
     * spinner's two entries.
     */
    private int sortType = 0;
    private GridView gridView = null;
    private MapDataAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map_data_list, container, false);

        countrySpinner = (Spinner) rootView.findViewById(R.id.country_selection);
        gridView = (GridView) rootView.findViewById(R.id.cities_list);
        sortSpinner = (Spinner) rootView.findViewById(R.id.sort_type);

        // sets of country codes per continent
        Set<String> africa = new HashSet<>(Arrays.asList(
                "dz", "ao", "sh", "bj", "bw", "bf",
                "bi", "cm",
                "cv", "cf", "td", "km", "cg", "dj", "eg", "gq",
                "er", "et", "ga", "gm", "gh", "gw", "gn", "ci",
                "ke", "ls", "lr", "ly", "mg", "mw", "ml",
                "mr", "mu", "yt", "ma", "mz", "na", "ne", "ng",
                "st", "re", "rw", "st", "sn", "sc", "sl", "so",
                "za", "sh", "sd", "sz", "tz", "tg", "tn",
                "ug", "cd", "zm", "tz", "zw", "ss", "cd"));
        Set<String> asia = new HashSet<>(Arrays.asList(
                "af", "am", "az", "bh", "bd", "bt", "bn", "kh",
                "cn", "cx", "cc", "io", "ge", "hk", "in", "id", "ir", "iq", "il",
                "jp", "jo", "kz", "kp", "kr", "kw", "kg", "la", "lb", "mo",
                "my", "mv", "mn", "mm", "np", "om", "pk", "ph", "qa",
                "sa", "sg", "lk", "sy", "tw", "tj", "th", "tr", "tm",
                "ae", "uz", "vn", "ye", "ps"));

        Set<String> europe = new HashSet<>(Arrays.asList(
                "al", "ad", "at", "by", "be", "ba", "bg", "hr",
                "cy", "cz", "dk", "ee", "fo", "fi", "fr", "de",
                "gi", "gr", "hu", "is", "ie", "it", "lv", "li",
                "lt", "lu", "mk", "mt", "md", "mc", "nl", "no",
                "pl", "pt", "ro", "ru", "sm", "rs", "sk", "si",
                "es", "se", "ch", "ua", "gb", "va", "rs", "im", "rs",
                "me", "uk"));

        Set<String> oceania = new HashSet<>(Arrays.asList(
                "as", "au", "nz", "ck", "fj", "pf", "gu",
                "ki", "mp", "mh", "fm", "um", "nr", "nc",
                "nz", "nu", "nf", "pw", "pg", "mp", "sb", "tk",
                "to", "tv", "vu", "um", "wf", "ws", "tl"));

        Set<String> north_america = new HashSet<>(Arrays.asList(
                "ai", "ag", "aw", "bs", "bb", "bz", "bm", "vg", "ca",
                "ky", "cr", "cu", "cw", "dm", "do", "sv", "gl", "gd",
                "gp", "gt", "ht", "hn", "jm", "mq", "mx", "pm", "ms",
                "cw", "kn", "ni", "pa", "pr", "kn",
                "lc", "pm", "vc", "tt", "tc", "vi", "us", "sx", "bq"));
        Set<String> south_america = new HashSet<>(Arrays.asList(
                "ar", "bo", "br", "cl", "co", "ec", "fk", "gf", "gy", "gy",
                "py", "pe", "sr", "uy", "ve"));

        // These keys must match the six codes that setupGUI puts at the front of the spinner list.
        continent2CountrySet.put("afr", africa);
        continent2CountrySet.put("asi", asia);
        continent2CountrySet.put("eur", europe);
        continent2CountrySet.put("aus", oceania);
        continent2CountrySet.put("nam", north_america);
        continent2CountrySet.put("sam", south_america);


        // Runs after the continent sets are filled, because setupGUI applies the "eur" set as its
        // initial filter.
        setupGUI();

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: a "de" selection has no continent entry, so the filter becomes {"de"}
                // and the list is sorted by name. Choosing "eur" keeps the sort spinner visible
                // and applies the stored sortType.
                String code = codesList.get(position);
                Set<String> selectionSet = continent2CountrySet.get(code);
                int sType = sortType;
                if (selectionSet == null) {
                    // if no country set is found (i.e. it is a single country)
                    // force sorting by name
                    sType = 0;
                    sortSpinner.setVisibility(View.INVISIBLE);
                    selectionSet = new HashSet<>();
                    selectionSet.add(code);
                } else {
                    sortSpinner.setVisibility(View.VISIBLE);
                }
                // Filters from the full shared list, not from the adapter's current contents, so
                // switching selections never loses entries.
                adapter.filterByCountrySet(mapDataList, selectionSet);
                if (sType == 0) {
                    adapter.sortByName();
                } else {
                    adapter.sortByCountry();
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored so that a later continent selection reuses this order.
                sortType = position;
                if (sortType == 0) {
                    adapter.sortByName();
                } else {
                    adapter.sortByCountry();
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MapData mapData = adapter.getItem(position);
                // A new dialog is made per tap; the fragment receives its show and delete
                // callbacks.
                mdd = new MapDataDialog(getActivity(), mapData, MapDataListFragment.this);
                mdd.show();
            }
        });

        // Paired with the removal in onDestroyView, so a map holds this listener only while the
        // view exists.
        for (MapData mp : mapDataList) {
            mp.addStateListener(this);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The maps outlive this view, so the fragment stops listening to them until its next view.
        for (MapData mp : mapDataList) {
            mp.removeStateListener(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to the last dialog created, and only once a dialog has been
        // opened.
        if (mdd != null) {
            mdd.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Rebuilds everything that depends on mapDataList; apart from its first call in onCreateView
     * it runs only from the broadcast receiver, each time replacing both adapters and the code
     * list.
     */
    private void setupGUI() {
        // build country codes list
        Set<String> countryCodes = new HashSet<>();
        for (MapData md :
                mapDataList) {
            // The set collapses repeated codes, so each country appears once in the spinner.
            countryCodes.add(md.getCountryCode());
        }

        // sort codes by country name
        SortedMap<String, String> sortedByName = new ConcurrentSkipListMap<>();
        for (String cc :
                countryCodes) {
            // Codes with no known name are left out of the spinner. The sorted map orders codes by
            // display name, and two codes with the same name keep only the last one put.
            String countryName = Helpers.getCountryName(cc);
            if (countryName != null) {
                sortedByName.put(countryName, cc);
            }
        }

        // change keys (country names) into codes
        codesList = new ArrayList<>(sortedByName.values());

        // Continents take positions 0 to 5 ahead of the countries, so the spinner's default first
        // item "eur" matches the initial filter below.
        codesList.add(0, "eur");
        codesList.add(1, "nam");
        codesList.add(2, "sam");
        codesList.add(3, "asi");
        codesList.add(4, "aus");
        codesList.add(5, "afr");

        // The adapter gets its own copy, so its filtering and sorting leave mapDataList in
        // filename order.
        adapter = new MapDataAdapter(getActivity(), R.layout.map_data_view, new ArrayList<>(mapDataList));
        adapter.filterByCountrySet(mapDataList, continent2CountrySet.get("eur"));
        gridView.setAdapter(adapter);

        // Entry order defines sortType: position 0 sorts by name, position 1 by country.
        ArrayAdapter<CharSequence> sortAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_element, new String[]{getActivity().getString(R.string.sort_by_name), getActivity().getString(R.string.sort_by_country)});
        sortSpinner.setAdapter(sortAdapter);

        CountrySelectionAdapter cAdapter = new CountrySelectionAdapter(getActivity(), codesList);
        countrySpinner.setAdapter(cAdapter);
    }

    /**
     * May be called from any thread; the refresh is posted to the UI thread and skipped when the
     * fragment is no longer attached to an activity.
     */
    @Override
    public void onStateChanged(MapData mapData, MapData.StateChangeEnum state) {
        // instruct to run on the UI thread
        // to avoid calls from different threads
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MapDataAdapter) gridView.getAdapter()).notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onMapShow(MapData mapData) {
        // The map is passed as a bundle from asBundle rather than as the object itself.
        Intent mapIntent = new Intent(getActivity(), MapActivity.class);
        mapIntent.setAction("showMapAction");
        mapIntent.putExtra("mapDataExtra", mapData.asBundle());
        // The same launch flag as the map screen uses in its onMapShow.
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(mapIntent);
    }

    @Override
    public void onDeleteImportedMap(MapData mapData) {
        // The map screen drops the map's row from citiesList.csv and its marker.
        MapDataMapFragment.INSTANCE.onDeleteImportedMap(mapData);
        // Removing it from both the shared list and the adapter keeps the grid and later filters
        // in step without rebuilding the GUI.
        mapDataList.remove(mapData);
        adapter.remove(mapData);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter mapFilter = new IntentFilter("mapUpdateBroadcast");
        // From TIRAMISU on, the receiver is registered as not exported, so it gets only broadcasts
        // from this app; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mapUpdateBroadcastReceiver, mapFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mapUpdateBroadcastReceiver, mapFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration in onResume; updates that arrive while paused are not applied
        // to the list.
        getActivity().unregisterReceiver(mapUpdateBroadcastReceiver);
    }
}
