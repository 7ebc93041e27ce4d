/*
 * Shows a non-cancelable dialog that lists the Placemarks of a user-chosen KML file and hands the
 * checked ones to a listener as PinData for the current map. "Select file" starts a content
 * chooser through the activity. The activity must route that result into
 * processActivityRequestResult, which opens the stream and passes it to readKMLFile. readKMLFile
 * parses the placemarks and flags each one that lies outside the map's bounding box or matches a
 * pin already stored for the map. It then fills the list and shows the dialog again. The Import
 * button stays enabled only while at least one listed item is checked; checkIfPinSelected and the
 * adapter's selection callback keep it in step.
 */
package com.weldelix.world;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.weldelix.world.data.MapData;
import com.weldelix.world.data.PinData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;

public class ImportPinsDialog extends FileOpenerDialog {

    /**
     * Request code given to startActivityForResult; the result arrives at the hosting activity,
     * not here, so the activity must match this code and forward the result to
     * processActivityRequestResult.
     */
    public static final int KML_FILE_SELECT_CODE = 13874;

    /**
     * Called only from the Import button, and only with a non-empty list of the checked items.
     */
    public interface ImportPinsDialogListener {
        void onPinsImported(List<PinData> importedPinDatas);
    }

    private Activity mActivity = null;
    private String selectedFile = null;

    private ListView pinsList = null;
    private View emptyLabel = null;
    private ImportPinAdapter importPinAdapter = null;

    private AlertDialog importDialog = null;

    /**
     * May be null; Import then sends nothing.
     */
    private final ImportPinsDialogListener mPinsImportListener;

    private MapData mapData;
    /**
     * May be null, in which case no imported pin is flagged as outside the map.
     */
    private BoundingBox mapBoundingBox;

    public ImportPinsDialog(Activity activity, MapData mapData, BoundingBox boundingBox, ImportPinsDialogListener importPinsDialogListener) {
        if(activity == null) throw new IllegalArgumentException("Activity cannot be NULL!");
        mActivity = activity;
        mPinsImportListener = importPinsDialogListener;
        this.mapData = mapData;
        this.mapBoundingBox = boundingBox;

        LayoutInflater inflater = LayoutInflater.from(activity);
        View rootView = inflater.inflate(R.layout.import_pins_dialog, null);
        pinsList = (ListView)rootView.findViewById(R.id.import_pins_list);
        emptyLabel = rootView.findViewById(R.id.import_pins_emtpy_label);
        pinsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(rootView);
        builder.setTitle("Import pins...");
        // The dialog cannot be closed with the back key, so it leaves the screen only through one
        // of its three buttons.
        builder.setCancelable(false);
        builder.setNeutralButton("Select file", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //call to select KML file with FileChooser
                Intent target = FileUtils.createGetContentIntent();
                Intent intent = Intent.createChooser(target, "Select a file");
                mActivity.startActivityForResult(intent, KML_FILE_SELECT_CODE);
            }
        });

        builder.setPositiveButton("Import", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each checked item becomes a PinData with its name as title. The color and icon
                // may have been copied from a matching stored pin by containsLoc.
                List<PinData> pinList = new ArrayList<>();
                if(pinsList.getAdapter() instanceof ImportPinAdapter && mPinsImportListener != null) {
                    ImportPinAdapter adapter = (ImportPinAdapter)pinsList.getAdapter();
                    for(int i = 0; i < adapter.getCount(); i++) {
                        ImportPinData importPin = adapter.getItem(i);
                        if(importPin.isSelected()) {
                            LatLong pinLoc = new LatLong(importPin.getLocation().getLatitude(), importPin.getLocation().getLongitude());
                            PinData pin = new PinData(ImportPinsDialog.this.mapData, pinLoc, importPin.getPinColor(), importPin.getPinIcon());
                            pin.setTitle(importPin.getName());
                            pinList.add(pin);
                        }
                    }
                    // Nothing is sent when no item is checked, so the listener never gets an empty
                    // list.
                    if(pinList.size() > 0) mPinsImportListener.onPinsImported(pinList);
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        importDialog = builder.create();
        // Dialog buttons exist only once the dialog is shown, so the Import button's state is set
        // here and reset on every re-show.
        importDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                checkIfPinSelected();
            }
        });
        importDialog.show();
    }

    /**
     * Anything other than RESULT_OK leaves the current list unchanged. Read failures are only
     * logged. In both cases the dialog, closed by Select file, is shown again.
     */
    public void processActivityRequestResult(Intent data, int resultCode) {
        if(resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            try {
                InputStream inputStream = mActivity.getContentResolver().openInputStream(uri);
                readKMLFile(inputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                importDialog.show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            importDialog.show();
        }
    }



    /**
     * Matches on exact double equality of latitude and longitude, so a coordinate written with
     * different rounding counts as new. On the first match it also copies that pin's icon and
     * color onto the imported item as a side effect.
     */
    private boolean containsLoc(List<PinData> existingPins, ImportPinData pin) {
        for(PinData pd : existingPins) {
            if(pd.getLoc().latitude == pin.getLocation().getLatitude() && pd.getLoc().longitude == pin.getLocation().getLongitude()) {
                pin.setPinIcon(pd.getPinId());
                pin.setPinColor(pd.getColor());
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the whole stream into one string with the platform default charset before parsing. It
     * then rebuilds the list and re-shows the dialog, which the Select file button had closed.
     */
    private void readKMLFile(InputStream inputStream) {

        List<ImportPinData> importPinList = new ArrayList<>();

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            StringBuilder sb = new StringBuilder();
            while((line = br.readLine()) != null) sb.append(line+"\n");
            br.close();

            //load already imported pins and check if same pins are in
            File csvFile = new File(mActivity.getFilesDir(), "maps/"+mapData.getFilename().replace(".zip", ".csv"));
            List<PinData> existingPins = new ArrayList<>();
            if(csvFile.exists()) existingPins = PinData.loadFromCSV(csvFile);

            Document doc = Jsoup.parse(sb.toString(), "", Parser.xmlParser());
            Elements placemarkElems = doc.select("Placemark");
            for(Element placemarkElem : placemarkElems) {
                // text() joins the text of every matching descendant "name" element with spaces.
                String name = placemarkElem.select("name").text();
                String coordinates = placemarkElem.select("coordinates").text();
                // KML gives longitude first, then latitude, then optional altitude, e.g.
                // "2.35,48.85,0". Points are separated by white space; only the first one is read.
                String[] coords = coordinates.trim().split("\\s+")[0].split(",");
                Location pinLoc = null;
                // Coordinates with fewer than two comma-separated parts, such as an empty element,
                // give no location, and the placemark is skipped.
                if(coords.length >= 2) {
                    pinLoc = new Location("kml");
                    pinLoc.setLatitude(Double.parseDouble(coords[1]));
                    pinLoc.setLongitude(Double.parseDouble(coords[0]));
                }
                if(pinLoc != null) {
                    ImportPinData importPin = new ImportPinData(name, pinLoc, 3);
                    LatLong latLongLoc = new LatLong(pinLoc.getLatitude(), pinLoc.getLongitude());
                    if(mapBoundingBox != null)
                        importPin.setOutside(!mapBoundingBox.contains(latLongLoc));
                    importPin.setAlreadyAdded(containsLoc(existingPins, importPin));
                    importPinList.add(importPin);
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        }




        // A non-empty result replaces any earlier adapter. Checking an item enables Import
        // directly; unchecking triggers a full rescan, because other items may still be checked.
        if(importPinList.size() > 0) {
            //show pins on list

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    emptyLabel.setVisibility(View.INVISIBLE);
                    importPinAdapter = new ImportPinAdapter(mActivity, R.layout.import_pin_item, importPinList, new ImportPinAdapter.ImportPinAdapterListener() {
                        @Override
                        public void onSelectionChange(ImportPinData pinData) {
                            if(pinData.isSelected()) importDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            else checkIfPinSelected();
                        }
                    });
                    pinsList.setAdapter(importPinAdapter);
                }
            });
        } else {

            // An empty result clears the earlier list, so pins from a previous file can no longer
            // be imported.
            if(pinsList.getAdapter() instanceof ImportPinAdapter) {
                ImportPinAdapter adapter = (ImportPinAdapter)pinsList.getAdapter();
                adapter.clear();
            }

            emptyLabel.setVisibility(View.VISIBLE);
            Toast.makeText(mActivity, "No valid Placemark found in selected file.", Toast.LENGTH_LONG).show();
        }

        if(importDialog != null) importDialog.show();
    }

    /**
     * Enables Import if any adapter item is checked. Before any file has been read there is no
     * ImportPinAdapter, so the button stays disabled.
     */
    private void checkIfPinSelected() {
        if(pinsList.getAdapter() instanceof ImportPinAdapter) {
            ImportPinAdapter adapter = (ImportPinAdapter) pinsList.getAdapter();
            boolean isOneSelected = false;
            for(int i = 0; i < adapter.getCount(); i++) {
                if(adapter.getItem(i).isSelected()){
                    isOneSelected = true;
                    break;
                }
            }

            importDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isOneSelected);
        } else importDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }
}
