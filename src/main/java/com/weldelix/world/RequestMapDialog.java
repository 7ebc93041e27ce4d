/*
 * Builds a dialog where the user names a city and picks a country, then sends that request to a
 * server as a GET query. Validation runs on every text edit and spinner change and enables the
 * send button only when both fields are filled. On send, the city is first checked against the
 * local cities CSV; a match notifies the listener and asks for confirmation. Without a match, or
 * after confirming, a background thread submits and stores the HTTP status in submitCode, which
 * the UI thread then reads to pick a toast.
 */
package com.weldelix.world;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.weldelix.world.data.MapData;
import com.weldelix.world.utils.Helpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class RequestMapDialog {
	private AlertDialog alertDialog = null;
	private EditText cityNameEdit = null;
	private Spinner countrySpinner = null;
	private View validateName = null;
	private View validateCountry = null;
	private CountrySelectionAdapter cAdapter = null;
	private final Activity mActivity;
	private static final String SUBMIT_DATA_SERVER = "ContentServer.aspx";
	private RequestDialogListener mRequestDialogListener = null;
	/**
	 * Written by the submit thread and read afterwards on the UI thread; any status other than 200
	 * or 201 is reported as a failure.
	 */
	private int submitCode = HttpURLConnection.HTTP_NOT_FOUND;
	
	public RequestMapDialog(final Activity mActivity, RequestDialogListener requestDialogListener) {
		if (mActivity == null)
			throw new IllegalArgumentException("Activity cannot be NULL!");
		
		this.mActivity = mActivity;
		this.mRequestDialogListener = requestDialogListener;
		View rootView = LayoutInflater.from(mActivity).inflate(R.layout.request_map_dialog, null);
		this.cityNameEdit = (EditText)rootView.findViewById(R.id.request_map_city_name);
		this.countrySpinner = (Spinner)rootView.findViewById(R.id.request_map_country);
		this.validateName = rootView.findViewById(R.id.validator_name);
		this.validateCountry = rootView.findViewById(R.id.validator_country);
		this.cityNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				validateInputs();
			}
		});

	    this.countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				validateInputs();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				validateInputs();				
			}
		});
	    
	    //Get our country codes and add country names.
		Map<String, String> countryCodes = Helpers.getCountryCodes();
		// Keys are country names, so the sorted map orders the codes alphabetically by name; only
		// two-letter codes whose flag file exists are kept, for example code XX needs
		// flags48/XX.png under the app's files directory.
		SortedMap<String, String> countryCodesTmp = 
				new ConcurrentSkipListMap<String, String>();
		for (String cName : countryCodes.keySet())	{
			String cCode = countryCodes.get(cName);
			if (cCode.length() == 2) {
				String flagPath = mActivity.getFilesDir()+"/flags48/" + cCode + ".png";
				File flag = new File(flagPath);
				if (flag.exists()) {
					countryCodesTmp.put(cName, cCode);
				}
			}
		}
		List<String> countryCodeList = new ArrayList<String>(countryCodesTmp.values());
		// this will add a dummy first entry to the list to give the user instructions about selecting
		countryCodeList.add(0, "");
		this.cAdapter = new CountrySelectionAdapter(mActivity, countryCodeList);
		// The empty string inserted at index 0 is the placeholder row, and validateInputs treats
		// position 0 as no country chosen.
		this.cAdapter.setFirstEmpty(true);
		this.cAdapter.setEmptyText(mActivity.getString(R.string.validate_country));		
	    this.countrySpinner.setAdapter(this.cAdapter);
	    

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(rootView);
		builder.setTitle(R.string.request_map);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		// A null listener here plus a View.OnClickListener set in onShow replaces the button's
		// default handling, so a click does not dismiss the dialog by itself; it stays open while
		// the request runs.
		builder.setPositiveButton(R.string.send_map_request, null);
		this.alertDialog = builder.create();
		this.alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				// Starts disabled; validateInputs enables it once both fields are valid.
				RequestMapDialog.this.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				RequestMapDialog.this.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String requestCityName = RequestMapDialog.this.cityNameEdit.getText().toString().trim();
						// The selected item is the country code string, not its name; submitData
						// later turns it into a name.
						String requestCountryCode = RequestMapDialog.this.cAdapter.getItem(RequestMapDialog.this.countrySpinner.getSelectedItemPosition()).toString();
						// check if a map already exists
						if (checkIfMapOnList(requestCityName, requestCountryCode)) {
							// On a match this dialog is dismissed and a second one lets the user
							// still send; executeSubmit then reads city and country from this
							// dialog's views.
							AlertDialog.Builder eDialog = new AlertDialog.Builder(mActivity);
							eDialog.setTitle(R.string.request_map);
							eDialog.setMessage(R.string.map_already_provided);
							eDialog.setNegativeButton(R.string.cancel, null);
							eDialog.setPositiveButton(R.string.send_map_request, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									executeSubmit();
								}
							});
							eDialog.create().show();
							RequestMapDialog.this.alertDialog.dismiss();
						} else {
							executeSubmit();
						}	
					}
				});
			}
		});
	}
	
	private void executeSubmit() {
		// Indeterminate and not cancelable, so it stays up until the UI callback below dismisses
		// it.
		final ProgressDialog progressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.request_map), 
				mActivity.getString(R.string.submit_request_map_message), true, false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				submitData();
				// When Helpers.isDebug is true, the progress dialog stays up at least 3 seconds
				// after the request returns.
				if (Helpers.isDebug(mActivity)) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressDialog.dismiss();
						// Only 200 closes the request dialog; 201 and failures leave it open with
						// its inputs.
						if (submitCode == HttpURLConnection.HTTP_OK) {
							if (alertDialog != null)
								alertDialog.dismiss();
							Toast.makeText(mActivity, R.string.request_map_message_ok, Toast.LENGTH_LONG).show();
						} else if (submitCode == HttpURLConnection.HTTP_CREATED) {
							// already posted those coordinates!
							Toast.makeText(mActivity, R.string.request_map_message_already_reported, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(mActivity, R.string.request_map_message_fail, Toast.LENGTH_LONG).show();						
						}
					}
				});
			}
		}).start();		
	}

	/**
	 * Check if the requested city map already exists.
	 * @param cityName
	 * @param countryCC
	 * @return true if the city already exists on the list or false
	 */
	private boolean checkIfMapOnList(String cityName, String countryCC) {
		boolean exists = false;
		MapData mapData = null;
		// A null city or code returns false without reading the file.
		if (countryCC == null || cityName == null)
			return exists;
		// Both sides are lowercased and flattened, and the input only has to appear somewhere in a
		// stored name with the same country code, compared case-insensitively: "york" matches "New
		// York".
		cityName = Helpers.flattenToAscii(cityName.toLowerCase());
				
		// check if the city already exists (name and code)
		File citiesListFile = new File(this.mActivity.getFilesDir(), "citiesList.csv");
		List<MapData> mapDataList = MapData.loadFromCSV(this.mActivity, citiesListFile);		
		for (MapData md : mapDataList) {
			if (md.getCountryCode().toLowerCase().equals(countryCC.toLowerCase())) {
				// country matches - does this city already exist?
				String mapDataCity = Helpers.flattenToAscii(md.getCityName().toLowerCase());
				int pos = mapDataCity.indexOf(cityName);
				if (pos != -1) {
					mapData = md;
					exists = true;
					break;
				}
			}
		}
		if (exists) {
			if (this.mRequestDialogListener != null) {
				final MapData mapDataParam = mapData;
				// The listener runs on a new background thread, not the UI thread, so
				// implementations that touch views have to post back to it.
				new Thread(new Runnable() {
					public void run() {
						mRequestDialogListener.onMapAlreadyExists(mapDataParam);
					}
				}).start();

			}
		}
		
		// return whether the map already exists
		return exists;
	}
	
	private void submitData() {
		String charset = "UTF-8";
		String requestCityName = this.cityNameEdit.getText().toString().trim();
		String requestCountry = Helpers.getCountryName(this.cAdapter.getItem(this.countrySpinner.getSelectedItemPosition()).toString());
		// Reset on every call so a 200 from an earlier request cannot carry over into a failed
		// one.
		this.submitCode = HttpURLConnection.HTTP_NOT_FOUND;
		try {
			// Both values are URL-encoded in UTF-8; the country is sent as the name from
			// Helpers.getCountryName, not the two-letter code.
			String query = String.format("requestCityName=%s&requestCountry=%s", 
					URLEncoder.encode(requestCityName, charset), URLEncoder.encode(requestCountry, charset));
			 
			URLConnection connection = new URL(Helpers.getServerUrl(mActivity)+SUBMIT_DATA_SERVER+"?"+query).openConnection();
			// Each timeout is 5000 ms; exceeding one throws an IOException, leaving the 404
			// default.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestProperty("Accept-Charset", charset);
			// HttpURLConnection throws IOException here for error statuses. The catch below then
			// leaves submitCode at 404, set before the request.
			InputStream response = connection.getInputStream();
			// A non-HTTP connection leaves submitCode at 404 even when the stream opened.
			if (connection instanceof HttpURLConnection) {
				this.submitCode = ((HttpURLConnection) connection).getResponseCode();				
			}
			response.close();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	private boolean validateInputs() {
		boolean valid = true;
		// The name needs at least two characters after trimming: "a" fails, "ab" passes.
		if (this.cityNameEdit.getText().toString().trim().length() > 1) {
			this.validateName.setVisibility(View.GONE);
		} else {
			this.validateName.setVisibility(View.VISIBLE);
			valid = false;
		}
		
		// Both checks always run so each validator view is updated, even when the name already
		// failed.
		if (countrySpinner.getSelectedItemPosition() == 0)	{
			valid = false;
			this.validateCountry.setVisibility(View.VISIBLE);
		} else {
			this.validateCountry.setVisibility(View.GONE);
		}
		
		// Null until the constructor has created the dialog.
		if (this.alertDialog != null)
			this.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
		
		return valid;
	}
	
	public void show() {
		if (this.alertDialog != null) {
			this.alertDialog.show();
		}
	}
	
	public interface RequestDialogListener {
		/**
		 * Called if the map requested already exists.
		 * @param mapData the existing map
		 */
		public void onMapAlreadyExists(MapData mapData);
	}
}
