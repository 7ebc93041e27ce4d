/*
 * A list row for an option: a circled image with a caption that reflects an OptionItem's current
 * state, grows and brightens when centred, and toggles the option when tapped. OptionsAdapter
 * creates rows and binds each to an item and position; setOptionItem must run before any centring
 * callback or click, since those read the item without a null check. A toggle of an option with a
 * preference name is sent to DataListenerService as a "SetPreference" action with the new state as
 * text. Tapping only the caption of a point of interest with a long name shows the full name
 * briefly.
 */
package com.weldelix.world;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldelix.world.data.OptionItem;
import com.weldelix.world.data.POIData;
import com.weldelix.world.services.DataListenerService;
import com.weldelix.world.utils.Helpers;

public class OptionItemView extends FrameLayout implements WearableListView.OnCenterProximityListener, View.OnClickListener {

    private CircledImageView image = null;
    private TextView text = null;
    private static GestureDetector gestureDetector;
    /**
     * Read from resources by the first row constructed and then shared by all rows.
     */
    private static String dots;
    public View labelView = null;
    private int position = -1;
    private OptionItem optionItem = null;
    private boolean centered = false;
    private WearableListView parent = null;
    private boolean enabled = true;

    public OptionItemView(Context context, WearableListView parent, View labelView, int layoutRes) {
        super(context);

        if (dots == null) {
            dots = context.getString(R.string.dots);
        }
        View.inflate(context, layoutRes, this);

        image = (CircledImageView) findViewById(R.id.image);
        // The pressed circle is drawn 5% larger than the normal radius.
        image.setCircleRadiusPressed(1.05f * image.getCircleRadius());

        text = (TextView) findViewById(R.id.text);
        this.labelView = labelView;


        this.parent = parent;

        setOnClickListener(this);

        text.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (optionItem.getTag() instanceof POIData) {
                                            POIData poiData = (POIData) optionItem.getTag();
                                            // Names of 13 characters or fewer already fit, so only
                                            // longer ones get a toast; for those, substring(0, 1)
                                            // always has a first letter to upper-case.
                                            if (poiData.getName().length() > 13) {
                                                final String name = poiData.getName().substring(0, 1).toUpperCase() + poiData.getName().substring(1);
                                                final Toast toast = Toast.makeText(getContext(), name, Toast.LENGTH_SHORT);
                                                toast.show();

                                                // The Handler posts to the looper of the thread
                                                // handling the click, and cancelling after 1000 ms
                                                // ends the short toast early.
                                                Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        toast.cancel();
                                                    }
                                                }, 1000);
                                            }
                                        }
                                    }
                                }
        );
    }

    /**
     * Keeps its own flag without calling the View methods, so the row's built-in enabled state and
     * touch handling are left as they were.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOptionItem(OptionItem optionItem) {
        this.optionItem = optionItem;
        // A state resource id of -1 means none; the image path is then drawn at 24 dp width, and
        // with neither, the image keeps whatever the recycled row showed before.
        if (optionItem.getStateImageResourceId() != -1) {
            //---> Sets the image resource when the widget is in centered state. In unselected state the alpha = 0.5 is applied;
            image.setImageResource(optionItem.getStateImageResourceId());
        } else {
            if (optionItem.getImagePath() != null) {
                int targetWidth = (int) Helpers.dipToPixels(getContext(), 24);

                Drawable drawable = Helpers.getSizedDrawable(getContext(), optionItem.getImagePath(), targetWidth);
                image.setImageDrawable(drawable);
            }
        }

        // Disabled options are drawn with a dark gray border and caption instead of white.
        image.setCircleBorderColor(getResources().getColor(optionItem.isEnabled() ? android.R.color.white : android.R.color.darker_gray));

        text.setText(optionItem.getStateText());

        text.setTextColor(getResources().getColor(optionItem.isEnabled() ? android.R.color.white : android.R.color.darker_gray));
    }

    @Override
    public void onCenterPosition(boolean b) {
        centered = true;
        if (position == 0 && labelView != null) {
            labelView.animate().alpha(1f);
        }

        // The caption is refreshed on every centring change, as the item's state text may have
        // changed since binding.
        text.setText(optionItem.getStateText());

        // The scale animates only when not already at the target, while alpha jumps at once.
        if (image.getScaleX() != 1f) {
            image.animate().scaleX(1f).scaleY(1f);
            text.animate().scaleX(1f).scaleY(1f);
        }
        image.setAlpha(1f);
        text.setAlpha(1f);

        if (optionItem != null) {
            // The item is told it became the centred one.
            optionItem.centered();
        }
    }

    @Override
    public void onNonCenterPosition(boolean b) {
        centered = false;

        if (position == 0 && labelView != null) {
            labelView.animate().alpha(0f);
        }

        text.setText(optionItem.getStateText());

        if (image.getScaleX() != 0.8f) {
            image.animate().scaleX(0.8f).scaleY(0.8f);
            text.animate().scaleX(0.8f).scaleY(0.8f);
        }

        image.setAlpha(0.5f);
        text.setAlpha(0.5f);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // toggle returns the new state, which is sent on below; image, border and caption are
        // redrawn the same way as in setOptionItem.
        boolean state = optionItem.toggle();

        if (optionItem.getStateImageResourceId() != -1) {
            //---> Sets the image resource when the widget is in centered state. In unselected state the alpha = 0.5 is applied;
            image.setImageResource(optionItem.getStateImageResourceId());
        } else {
            if (optionItem.getImagePath() != null) {
                int targetWidth = (int) Helpers.dipToPixels(getContext(), 24);

                Drawable drawable = Helpers.getSizedDrawable(getContext(), optionItem.getImagePath(), targetWidth);
                image.setImageDrawable(drawable);
            }
        }

        image.setCircleBorderColor(getResources().getColor(optionItem.isEnabled() ? android.R.color.white : android.R.color.darker_gray));
        text.setText(optionItem.getStateText());
        text.setTextColor(getResources().getColor(optionItem.isEnabled() ? android.R.color.white : android.R.color.darker_gray));

        if (optionItem.getPrefName() != null) {
            Intent service = new Intent(getContext(), DataListenerService.class);
            service.setAction("SetPreference");
            service.putExtra("key", optionItem.getPrefName());
            // The value travels as the string "true" or "false".
            service.putExtra("value", String.valueOf(state));
            getContext().startService(service);
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
