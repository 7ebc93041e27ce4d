/*
 * Supplies a one-row Wear grid where each column is a card for one GraphHopper instruction,
 * followed by a final delete column. Cards use this adapter as their action listener, so any
 * card's dismiss button reaches the DirectionsGridAdapterListener as onDismiss, while the delete
 * card calls onDelete. setActivePage asks the listener to show the page's instruction start point
 * on the map. findClosestInstructionToLocation chooses a starting column from a device location.
 * Distances are formatted with the unit code read from default shared preferences.
 */
package com.weldelix.world;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.wearable.view.FragmentGridPagerAdapter;

import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.RoundaboutInstruction;
import com.graphhopper.util.Translation;
import com.weldelix.world.utils.Helpers;

import java.util.HashMap;
import java.util.Map;

import org.mapsforge.core.model.LatLong;

public class DirectionsGridPagerAdapter extends FragmentGridPagerAdapter implements
        CustomCardFragment.CardActionListener {

    /**
     * In metres, as Location.distanceTo returns metres; instruction start points farther away than
     * this are never chosen.
     */
    private final static int MAX_DISTANCE_TO_CONSIDER=1000;

    public InstructionList getInstructionList() {
        return instructionList;
    }

    /**
     * Returns -1 for a null or empty list and 0 when loc is null or no start point lies within the
     * limit. Otherwise it returns the index of the nearest start point under 1000 m. Example:
     * start points 1200 m, 400 m and 300 m away give 2, with the first skipped as too far.
     */
    public int findClosestInstructionToLocation(Location loc) {
        int bestInstruction = (instructionList!=null && instructionList.size()>0)?0:-1;
        if (loc!=null) {
            double best=Double.MAX_VALUE;
            if (bestInstruction == 0) {
                for (int i = 0; i < instructionList.size(); i++) {
                    if (instructionList.get(i).getPoints() != null) {
                        double lat = instructionList.get(i).getPoints().getLat(0);
                        double lon = instructionList.get(i).getPoints().getLon(0);
                        Location ptLoc = new Location("point");
                        ptLoc.setLatitude(lat);
                        ptLoc.setLongitude(lon);
                        double distToLoc = ptLoc.distanceTo(loc);
                        if (distToLoc < MAX_DISTANCE_TO_CONSIDER && distToLoc < best) {
                            best = distToLoc;
                            bestInstruction = i;
                        }
                    }
                }
            }
        }
        return bestInstruction;
    }

    public static interface DirectionsGridAdapterListener {
        public void showInstructionOnMap(LatLong latLong);
        public void onDismiss();
        public void onDelete();
    }

    private final InstructionList instructionList;
    private final Translation translation;
    /**
     * Keys are instruction sign values; a sign missing from this map produces a card without an
     * icon.
     */
    private final static Map<Integer, Integer> signToResource;
    private final DirectionsGridAdapterListener listener;
    private SharedPreferences prefs=null;
    private boolean instructionShown = false;
    private Context context;

    static {
        signToResource = new HashMap<Integer, Integer>();
        signToResource.put(-3, R.drawable.sharp_left);
        signToResource.put(-2, R.drawable.left);
        signToResource.put(-1, R.drawable.slight_left);
        signToResource.put(0, R.drawable.continue_on_street);
        signToResource.put(1, R.drawable.slight_right);
        signToResource.put(2, R.drawable.right);
        signToResource.put(3, R.drawable.sharp_right);
        signToResource.put(6, R.drawable.roundabout);
        signToResource.put(4, R.drawable.flag_red_icon);
    }


    public DirectionsGridPagerAdapter(Context ctx, FragmentManager fm, InstructionList instructions,
                                      Translation translation,
                                      DirectionsGridAdapterListener listener) {
        super(fm);
        context = ctx;
        instructionList = instructions;
        this.translation = translation;
        this.listener = listener;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setActivePage(int row, int column) {
        // Columns outside the instruction range, including the delete column at index size(), are
        // ignored, as are instructions with no points.
        if (column>=0 && column<instructionList.size() && listener!=null) {
            if (instructionList.get(column).getPoints().size()>=1) {
                double lat = instructionList.get(column).getPoints().getLat(0);
                double lng = instructionList.get(column).getPoints().getLon(0);
                listener.showInstructionOnMap(new LatLong(lat,lng));
            }
        }
    }

    @Override
    public Fragment getFragment(int row, int column) {
        // one card per route instruction, followed by a delete action
        Fragment fragment;
        if (column==instructionList.size()) {
            fragment = ActionFragment.create(R.drawable.ic_full_cancel, R.string.delete, new ActionFragment.Listener() {
                @Override
                public void onActionPerformed() {
                    if (listener!=null)
                        listener.onDelete();
                }
            });
        } else {
            Instruction instruction = instructionList.get(column);
            // Strips the street name out of the turn description so the title holds the manoeuvre
            // and the name becomes the body text. Example: description "Turn left onto X" with
            // name "X" gives the title "Turn left onto ".
            String direction = instruction.getTurnDescription(translation).replace(instruction.getName(), "");

            CustomCardFragment cardFragment;
            // show the sign's icon when one is mapped
            if (signToResource.containsKey(instruction.getSign())) {
                // Roundabout cards replace the description with a fixed title and the exit number,
                // e.g. exit 2 gives the text "Take exit 2".
                if (instruction instanceof RoundaboutInstruction) {
                    cardFragment = CustomCardFragment.create("At roundabout...",
                            "Take exit " + ((RoundaboutInstruction) instruction).getExitNumber(),
                            signToResource.get(instruction.getSign()), this);
                    fragment = cardFragment;
                } else {
                    cardFragment = CustomCardFragment.create(direction,
                            instruction.getName(),
                            signToResource.get(instruction.getSign()), this);
                    fragment = cardFragment;
                }
            } else {
                // An icon of 0 stores no icon key, so the card title has no drawable.
                cardFragment = CustomCardFragment.create(direction,
                        instruction.getName(), 0, this);
                fragment = cardFragment;
            }
            if (fragment!=null) {
                // A zero distance adds no header. Otherwise the header is this instruction's
                // distance, followed for all but the last column by the distance left in
                // parentheses. Example: distances 200, 300 and 500 at column 0 give 200 with 1000
                // in brackets, both formatted in the preferred unit.
                if (instruction.getDistance()>0) {
                    String headerText = Helpers.formatDistance(instruction.getDistance(),prefs.getString("prefDistanceUnits","0"));
                    if (column < instructionList.size()-1) {
                        double remainingDistance = 0;
                        // The sum starts at the current column, so it includes this instruction's
                        // own distance.
                        for (int i=column; i<instructionList.size();i++) {
                            remainingDistance+=instructionList.get(i).getDistance();
                        }
                        if (remainingDistance>0)
                            headerText+=" ("+Helpers.formatDistance(remainingDistance, prefs.getString("prefDistanceUnits","0"))+")";
                    }
                    cardFragment.setHeaderText(headerText);
                }
            }
        }
        return fragment;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount(int i) {
        // One extra column beyond the instructions holds the delete action card.
        return instructionList.size()+1;
    }

    @Override
    public void onActionClicked() {
        if (listener!=null)
            listener.onDismiss();
    }

}
