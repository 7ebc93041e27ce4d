/*
 * Builds and runs a form for importing an offline map archive. The user types a city name, picks a
 * country from those whose flag image exists in the app's files, and chooses a zip through a
 * system chooser. Each text edit, spinner change and chooser result runs validateInputs, which
 * shows or hides the three validation markers and enables the import button only when all of them
 * pass. The host activity must pass the chooser result to processActivityRequestResult. Import
 * copies the zip under a random name on a worker thread, builds a MapData, unpacks the map, and
 * then reports to the listener on the UI thread.
 */
package com.weldelix.world;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.weldelix.world.data.MapData;
import com.weldelix.world.utils.Helpers;

import info.hoang8f.widget.FButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.mapsforge.core.model.LatLong;

public class ImportMapDialog extends FileOpenerDialog {

    /**
     * Request code the host activity must match in onActivityResult before it hands the result to
     * processActivityRequestResult.
     */
    public static final int MAP_FILE_SELECT_CODE = 13891;

    public interface MapImportListener {
        void onMapImported(MapData data);
    }

    private final Activity mActivity;
    private AlertDialog alertDialog = null;

    private EditText cityNameEdit = null;
    private Spinner countrySpinner = null;
    private View validateName = null;
    private View validateCountry = null;
    private TextView validateFile = null;
    /**
     * Source of the latitude and longitude written into the imported MapData; importMap reads both
     * fields, so it needs a non-null location.
     */
    private LatLong location = null;

    private FButton mapFileSelectButton = null;
    private TextView mapFileNameText = null;

    private MapImportListener mapImportListener = null;

    /**
     * Absolute path of the chosen local file; it stays null until processActivityRequestResult
     * accepts a path, and while null validateFile reports select_file.
     */
    private String selectedFile = null;
    private CountrySelectionAdapter cAdapter = null;

    public ImportMapDialog(Activity activity, LatLong location, MapImportListener mapImportListener) {
        // The activity is needed at once for inflating, for the chooser and for the flag
        // directory, so a null activity is rejected before any of these.
        if (activity == null) throw new IllegalArgumentException("Activity cannot be NULL!");
        this.mActivity = activity;

        this.location = location;
        this.mapImportListener = mapImportListener;

        View root = LayoutInflater.from(activity).inflate(R.layout.import_map_dialog, null);

        mapFileSelectButton = (FButton) root.findViewById(R.id.map_file_select_button);
        mapFileSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent target = FileUtils.createGetContentIntent();
                Intent intent = Intent.createChooser(target, "Select a file");
                // The result goes to the activity's onActivityResult, not to this dialog; see
                // processActivityRequestResult.
                mActivity.startActivityForResult(intent, MAP_FILE_SELECT_CODE);
            }
        });

        mapFileNameText = (TextView) root.findViewById(R.id.map_file_name);

        cityNameEdit = (EditText)root.findViewById(R.id.request_map_city_name);
        countrySpinner = (Spinner)root.findViewById(R.id.request_map_country);

        validateName = root.findViewById(R.id.validator_name);
        validateCountry = root.findViewById(R.id.validator_country);
        validateFile = (TextView) root.findViewById(R.id.validator_file);

        cityNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
               // Revalidates on every edit so the name marker and the import button follow the
               // text as it is typed.
               validateInputs();
            }
        });

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                validateInputs();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                validateInputs();
            }
        });

        // Keeps only entries whose value has two characters and whose flags48 png exists in the
        // app files. The sorted map orders the rows by key, not by code, and collapses duplicate
        // keys to one row.
        Map<String, String> CC = Helpers.getCountryCodes();
        SortedMap<String, String> sortedAvailableCC = new ConcurrentSkipListMap<String, String>();

        Iterator<String> it = CC.keySet().iterator();
        while (it.hasNext()) {

            String key = it.next();
            String val = CC.get(key);

            if (val.length() == 2) {
                final String flagFilename =  activity.getFilesDir()
                        + "/flags48/" + val + ".png";

                File f = new File(flagFilename);
                if (f.exists()) {
                    sortedAvailableCC.put(key, val);
                }
            }
        }

        // The spinner holds codes, not names, so getItem at a position yields the code that
        // importMap stores.
        List<String> countryList = new ArrayList<String>(sortedAvailableCC.values());
        // A dummy row 0 becomes the "choose a country" placeholder. validateInputs rejects position 0.
        countryList.add(0, "");
        cAdapter = new CountrySelectionAdapter(mActivity, countryList);
        cAdapter.setFirstEmpty(true);
        cAdapter.setEmptyText(mActivity.getString(R.string.validate_country));

        countrySpinner.setAdapter(cAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(root);
        builder.setTitle(R.string.import_map_title);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });

        // A null listener still creates the button; its real click handler is attached in onShow,
        // once getButton can return it.
        builder.setPositiveButton(R.string.import_map_title, null);

        this.alertDialog = builder.create();
        this.alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button starts disabled; from here on only validateInputs changes its state.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                // Own click listener keeps the dialog open until the import has succeeded
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An indeterminate, non-cancelable progress dialog blocks input while the
                        // worker thread runs.
                        final ProgressDialog progressDialog = ProgressDialog.show(
                                mActivity, mActivity.getString(R.string.import_map),
                                mActivity.getString(R.string.import_map), true, false);

                        Thread task = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Copying, building the MapData and extraction run off the UI
                                // thread; when Helpers.isDebug reports true, a three-second pause
                                // follows.
                                final MapData result = importMap();
                                if(Helpers.isDebug(mActivity)) {
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Dismissing dialogs and showing toasts are posted back to the UI
                                // thread; on failure the form stays open so the user can retry
                                // with the same inputs.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();

                                        if(result != null) {
                                            if(alertDialog != null) {
                                                alertDialog.dismiss();
                                            }
                                            Toast.makeText(mActivity, R.string.map_import_ok, Toast.LENGTH_LONG).show();

                                            if(mapImportListener != null) {
                                                mapImportListener.onMapImported(result);
                                            }
                                        } else {
                                            Toast.makeText(mActivity, R.string.map_import_failed, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        });

                        task.start();
                    }
                });
            }
        });
    }

    /**
     * Called by the host activity with the chooser result. Only a path that resolves and that
     * FileUtils.isLocal accepts replaces selectedFile; a cancelled or rejected pick keeps the
     * previous selection. Validation runs in every case, so the markers and the button match the
     * outcome.
     */
    public void processActivityRequestResult(Intent data, int resultCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the Uri of the selected file
                Uri uri = data.getData();

                // getPath, inherited from FileOpenerDialog, turns the content Uri into a file
                // path; a null result is skipped below.
                String path = getPath(mActivity, uri);

                if (path != null && FileUtils.isLocal(path)) {
                    File file = new File(path);
                    selectedFile = file.getAbsolutePath();
                    validateInputs();
                }
            }
            this.validateInputs();
    }

    /**
     * Copies the selected zip to files/maps/<random UUID>.zip so repeated imports of the same file
     * never collide, builds a MapData from a seven-field array, and extracts the .map beside the
     * zip unless it already exists. Returns null when the copy throws or leaves no file behind.
     */
    private MapData importMap() {
        MapData result = null;
        String mapFilename = mActivity.getFilesDir() + "/maps/" + UUID.randomUUID().toString() + ".zip";
        File f = new File(mapFilename);
        try {
            // Creates the maps folder on the first import; without it the copy into a missing
            // directory would fail.
            f.getParentFile().mkdirs();
            Helpers.copyFile(selectedFile, mapFilename);
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }

        if(f.exists()) {
            // The fields are the stored zip name, the city, the country code, the latitude, the
            // longitude, the zip size in bytes, and the constant 8.
            String[] data = new String[7];
            data[0] = f.getName();
            data[1] = cityNameEdit.getText().toString();
            // The button is enabled only after validateInputs rejects position 0, so this is a
            // real code rather than the empty placeholder row.
            data[2] = cAdapter.getItem(countrySpinner.getSelectedItemPosition()).toString();
            data[3] = String.valueOf(location.latitude);
            data[4] = String.valueOf(location.longitude);
            data[5] = String.valueOf(f.length());
            data[6] = String.valueOf(8);

            result = new MapData(mActivity, data);

            // Derives the map name from the stored zip name, e.g. abc.zip becomes maps/abc.map in
            // the same folder.
            File destFile = new File(mActivity.getFilesDir(), "maps/" + result.getFilename().replace(".zip", ".map"));
            if(!destFile.exists()) {
                Helpers.extractMap(mActivity, result.getFilename(), destFile);
            }
        }
        return result;
    }

    /**
     * Evaluates all three checks without stopping early, so every marker is refreshed on each
     * call; the button is touched only once alertDialog exists.
     */
    private boolean validateInputs() {
        boolean result = true;

        // The trimmed name needs at least two characters: " a " fails and "Ur" passes.
        if (cityNameEdit.getText().toString().trim().length() <= 1) {
            validateName.setVisibility(View.VISIBLE);
            result = false;
        } else {
            validateName.setVisibility(View.GONE);
        }

        if (countrySpinner.getSelectedItemPosition() == 0) {
            result = false;
            validateCountry.setVisibility(View.VISIBLE);
        } else {
            validateCountry.setVisibility(View.GONE);
        }

        // The file label shows the chosen file's name only when it validates, and otherwise shows
        // no_file_selected, even if a file was picked.
        if(!this.validateFile()) {
            result = false;
            mapFileNameText.setText(R.string.no_file_selected);
            validateFile.setVisibility(View.VISIBLE);
        } else {
            validateFile.setVisibility(View.GONE);
            mapFileNameText.setText((new File(selectedFile)).getName());
        }
        if(alertDialog != null) {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(result);
        }

        return result;
    }

    /**
     * Accepts only an existing file whose path ends in .zip and that holds at least one entry
     * ending in .map, scanning entries until the first match. Each failing branch writes its own
     * reason into the validateFile label, which validateInputs then makes visible.
     */
    private boolean validateFile() {
        boolean result = false;

        if(this.selectedFile != null && new File(this.selectedFile).exists()) {
            if(this.selectedFile.endsWith(".zip")) {
                ZipInputStream is = null;
                boolean error = false;
                try {
                    is = new ZipInputStream(new FileInputStream(this.selectedFile));
                    for(ZipEntry ze = is.getNextEntry(); ze != null; ze = is.getNextEntry()) {
                        if(ze.getName().endsWith(".map")) {
                            result = true;
                            break;
                        }
                    }
                } catch (IOException e)
                {
                    // The error flag keeps the read-failure message from being overwritten by
                    // no_map_in_zip below.
                    error = true;
                    validateFile.setText(R.string.error_reading_zip);
                    e.printStackTrace();
                } finally {
                    // Closes the stream on both the success and the error path, so a failed scan
                    // does not keep the file open.
                    if(is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(!result && !error) {
                    validateFile.setText(R.string.no_map_in_zip);
                }
            } else {
                validateFile.setText(R.string.selected_file_not_zip);
            }
        } else {
            validateFile.setText(R.string.select_file);
        }
        return result;
    }

    /**
     * Does nothing when the dialog was never built, so callers can call it without checking.
     */
    public void show() {
        if(alertDialog != null) {
            alertDialog.show();
        }
    }
}
