/*
 * Renders a checklist of pins offered for import, one row per ImportPinData, with a checkbox, a
 * pin image button, the name and the coordinates. Checking a row writes the flag back into its
 * ImportPinData and notifies the listener; tapping the name or the coordinates toggles the same
 * checkbox. Rows for pins outside the map or already added are disabled and show a status text in
 * place of coordinates. The pin button opens a picker where a grid chooses the icon and a color
 * picker the color, and both are written to the ImportPinData when Select is pressed.
 */
package com.weldelix.world;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.chiralcode.colorpicker.ColorPickerDialog;
import com.weldelix.world.utils.Helpers;

import java.util.List;

public class ImportPinAdapter extends ArrayAdapter<ImportPinData> {

    public interface ImportPinAdapterListener {
        void onSelectionChange(ImportPinData data);
    }

    /**
     * Shared across picker dialogs: the last color chosen in any row becomes the starting color of
     * the next grid, and Select applies it even if the user never opened the color picker in that
     * dialog.
     */
    private int selectedColor = Color.RED;
    /**
     * Hold the current picker dialog and its grid adapter; showColorDialog replaces both each time
     * it runs, and its callbacks read these fields.
     */
    private AlertDialog aDialog = null;
    private PinAdapter pinAdapter = null;

    private final ImportPinAdapterListener mImportPinAdapterListener;

    public ImportPinAdapter(Context context, int resource, List<ImportPinData> objects, ImportPinAdapterListener listener) {
        super(context, resource, objects);

        this.mImportPinAdapterListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImportPinData pinData = this.getItem(position);
        // Every call inflates a new row, so listeners and tags are set up again each time and
        // never carry over from a recycled view.
        View root = LayoutInflater.from(this.getContext()).inflate(R.layout.import_pin_item, parent, false);

        CheckBox select = (CheckBox) root.findViewById(R.id.import_pin_select);
        // The position tag lets each listener look up the current item when it is clicked, instead
        // of holding on to pinData.
        select.setTag(new Integer(position));
        // Registered before the initial setChecked below, so a row whose data is already selected
        // fires onSelectionChange once while it is drawn, with the same value.
        select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Object tag = compoundButton.getTag();
                if(tag instanceof Integer) {
                    getItem((Integer)tag).setSelected(isChecked);

                    if(mImportPinAdapterListener != null) {
                        mImportPinAdapterListener.onSelectionChange(getItem((Integer)tag));
                    }
                }

            }
        });
        select.setChecked(pinData.isSelected());

        ImageButton button = (ImageButton) root.findViewById(R.id.import_pin_button);
        button.setTag(new Integer(position));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view instanceof ImageButton && view.getTag() instanceof Integer) {
                    showColorDialog((ImageButton)view, getItem((Integer)view.getTag()));
                }
            }
        });
        Bitmap pinBitmap = Helpers.getAndroidPin(this.getContext(), pinData.getPinIcon(), pinData.getPinColor());
        button.setImageBitmap(pinBitmap);

        TextView name = (TextView) root.findViewById(R.id.import_pin_name);
        name.setText(pinData.getName());
        // The name and coordinates carry the checkbox as their tag and toggle it only for enabled
        // rows; the toggle then runs the checkbox listener, which updates the data.
        name.setTag(select);
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view.getTag() instanceof CheckBox) {
                    CheckBox cb = (CheckBox) view.getTag();
                    if(cb.getTag() instanceof Integer) {
                        ImportPinData ipd = getItem((Integer)cb.getTag());
                        if(!ipd.isOutside() && !ipd.isAlreadyAdded()) {
                            cb.setChecked(!cb.isChecked());
                        }
                    }
                }
            }
        });

        TextView coordinates = (TextView) root.findViewById(R.id.import_pin_coordinates);
        // Four decimals in the default locale, e.g. 48.85661 and 2.35222 give "48.8566 ; 2.3522"
        // where the locale uses a decimal point.
        coordinates.setText(String.format("%.4f ; %.4f", pinData.getLocation().getLatitude(), pinData.getLocation().getLongitude()));
        coordinates.setTag(select);
        coordinates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view.getTag() instanceof CheckBox) {
                    CheckBox cb = (CheckBox) view.getTag();
                    if(cb.getTag() instanceof Integer) {
                        ImportPinData ipd = getItem((Integer)cb.getTag());
                        if(!ipd.isOutside() && !ipd.isAlreadyAdded()) {
                            cb.setChecked(!cb.isChecked());
                        }
                    }
                }
            }
        });

        // Disabled rows can be neither checked nor recoloured, which matches the guards in the
        // text click handlers.
        select.setEnabled(!pinData.isOutside() && !pinData.isAlreadyAdded());
        button.setEnabled(!pinData.isOutside() && !pinData.isAlreadyAdded());

        // When both flags are set, the outside text wins over already added.
        if(pinData.isOutside()) {
            coordinates.setText("pin outside the map");
        } else {
            if(pinData.isAlreadyAdded()) {
                coordinates.setText("already added");
            }
        }

        return root;
    }

    private void showColorDialog(ImageButton pinButton, ImportPinData pinData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        View view = LayoutInflater.from(this.getContext()).inflate(R.layout.pin_selection_view, null);

        GridView selectionGrid = (GridView) view.findViewById(R.id.pins_grid);
        pinAdapter = new PinAdapter(this.getContext(), Color.WHITE);
        selectionGrid.setAdapter(pinAdapter);

        pinAdapter.setSelectedColor(this.selectedColor);
        // Icons are 1-based in ImportPinData and 0-based in the grid, so icon 3 selects cell 2,
        // and Select adds the one back.
        pinAdapter.setSelected(pinData.getPinIcon() - 1);

        selectionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                pinAdapter.setSelected(position);
                pinAdapter.notifyDataSetChanged();
                // Picking a cell enables Select, which onShow may have left disabled.
                aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });

        builder.setTitle(R.string.select_pin);
        builder.setView(view);

        builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(pinAdapter.getSelected() != -1) {
                    pinData.setPinColor(selectedColor);
                    pinData.setPinIcon(pinAdapter.getSelected() + 1);

                    Bitmap pinBitmap = Helpers.getAndroidPin(getContext(), pinData.getPinIcon(), pinData.getPinColor());
                    pinButton.setImageBitmap(pinBitmap);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // A null listener here; onShow attaches the handler, so tapping Pick color opens the color
        // picker without closing this dialog.
        builder.setNeutralButton(R.string.pick_color, null);

        aDialog = builder.create();
        aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Select starts enabled only if pinAdapter already reports a selected cell.
                aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(pinAdapter != null && pinAdapter.getSelected() != -1);

                aDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker starts from the pin's own color, but the chosen color goes
                        // only to selectedColor and the grid preview; pinData changes only when
                        // Select is pressed.
                        ColorPickerDialog colorDialog = new ColorPickerDialog(getContext(), pinData.getPinColor(), new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                selectedColor = color;
                                pinAdapter.setSelectedColor(color);
                                pinAdapter.notifyDataSetChanged();

                            }
                        });
                        colorDialog.show();
                    }
                });
            }
        });

        aDialog.show();
    }
}
