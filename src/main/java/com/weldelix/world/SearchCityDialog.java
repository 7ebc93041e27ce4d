/*
 * Lets the user search the cities from the local CSV by typing and pick one from a live result
 * list. The CSV is read once in the constructor; each text change calls processQuery, which builds
 * a new WallItemAdapter from the matches, and a click on a row passes that row's MapData to the
 * listener and closes the dialog.
 */
package com.weldelix.world;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.weldelix.world.data.MapData;
import com.weldelix.world.utils.Helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchCityDialog {
	private final Activity mActivity;
	private final List<MapData> mapDataList;
	private ListView resultsList = null;
	private EditText queryText = null;
	private View emptyLabel = null;
	private AlertDialog searchDialog = null;
	private final SearchCityDialogListener mListener;
	
	public SearchCityDialog(final Activity mActivity, SearchCityDialogListener listener) {
		this.mActivity = mActivity;
		this.mListener = listener;
		// get our cities from the file
		File citiesListFile = new File(this.mActivity.getFilesDir(), "citiesList.csv");
		this.mapDataList = MapData.loadFromCSV(mActivity, citiesListFile);
		
		// Setup our dialog.
		View rootView = LayoutInflater.from(mActivity).inflate(R.layout.search_city_dialog, null);
		this.emptyLabel = rootView.findViewById(R.id.search_city_emtpy_label);
		this.queryText = (EditText)rootView.findViewById(R.id.search_city_query);
		// Cleared before the watcher is attached, so this does not run processQuery and the list
		// starts with no adapter.
		this.queryText.setText("");
	    this.queryText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				processQuery(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	    this.resultsList = (ListView)rootView.findViewById(R.id.search_city_list);
	    this.resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				try {
					// Looked up by position in the adapter's own list, which is the match list
					// from the last processQuery.
					MapData selMapData = 
							((WallItemAdapter)SearchCityDialog.this.resultsList.getAdapter()).getMaps().get(position);
					if (mListener != null)
						mListener.onCitySelected(selMapData);
					SearchCityDialog.this.searchDialog.dismiss();					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	    
		AlertDialog.Builder cityDialogBuilder = new AlertDialog.Builder(mActivity);
		cityDialogBuilder.setTitle(R.string.search_city);
		cityDialogBuilder.setView(rootView);
		cityDialogBuilder.setPositiveButton(R.string.dismiss, null);
		this.searchDialog = cityDialogBuilder.create();
	}
	
	private void processQuery(String queryString) {
		// A null list from loadFromCSV makes searching do nothing, leaving earlier results in
		// place.
		if (this.mapDataList == null)
			return;
		List<MapData> maps = new ArrayList<MapData>();
		String flatQuery = Helpers.flattenToAscii(queryString.toLowerCase());
		// An empty query skips matching, so clearing the text shows an empty list and the empty
		// label.
		if (flatQuery.length() > 0)	{
			for (MapData mapData : this.mapDataList)	{
				String flatName = Helpers.flattenToAscii(mapData.getCityName().toLowerCase());
				String flatCaption = mapData.getCityName();
				// match at the start of a word: string start, after a space, or at an upper-case letter
				int idx = flatName.indexOf(flatQuery);
				while (idx != -1)	{
					// For query "york", "new york" has a hit at 4 after a space, so it matches;
					// "ork" hits at 5 after "y" and the original character 'o' is above 'Z', so
					// with no later hit the city is skipped. The last test reads the unflattened
					// name at the same index, and digits and most punctuation are also at or below
					// 'Z'.
					if (idx == 0 || flatName.charAt(idx-1) == ' ' || flatCaption.charAt(idx) <= 'Z')	{
						maps.add(mapData);
						break;
					}
					idx = flatName.indexOf(flatQuery, idx+1);
				}
			}			
		}
		WallItemAdapter adapter = new WallItemAdapter(this.mActivity, R.layout.map_wall_item, maps);
		adapter.setQueryHighlight(flatQuery);
		this.resultsList.setAdapter(adapter);
		this.emptyLabel.setVisibility(maps.size() > 0 ? View.INVISIBLE : View.VISIBLE);
	}
	
	public void show() {
		this.searchDialog.show();
	}
	
	public interface SearchCityDialogListener {
		/**
		 * A city/map in the list was chosen.
		 * @param mapData the map data
		 */
		public void onCitySelected(MapData mapData);
	}
}
