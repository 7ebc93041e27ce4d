/*
 * Shows a Wear card that inflates either a layout set by the caller or the default card content
 * layout. It fills that layout from the argument Bundle written by the static create factories,
 * under the keys "CardFragment_title", "CardFragment_text" and "CardFragment_icon". The header,
 * layout and icon setters only store values that onCreateContentView reads, so they take effect
 * only if called before the content view is created. setBackground also applies at once when the
 * top view already exists. The dismiss button forwards clicks to the listener given to create, and
 * updateFragment rewrites title and text in the arguments and refreshes an already inflated view.
 */
package com.weldelix.world;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.wearable.view.CardFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class CustomCardFragment extends CardFragment {
    private ImageButton dismissButton = null;
    private CardActionListener listener = null;
    private TextView headerText = null;
    private String headerStr = null;
    /**
     * -1 means no custom layout; any other value is inflated in place of the default card content
     * layout.
     */
    private int customLayoutResId = -1;
    /**
     * Captured when content is created; until then setBackground only stores the path, and it is
     * applied here from mBackgroundPath.
     */
    private View mTopView = null;
    private String mBackgroundPath = null;
    private Drawable iconDrawable = null;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        // The background goes on the container's parent, not on the inflated content, so it covers
        // the frame around the card content.
        mTopView = (View)container.getParent();
        if (mBackgroundPath!=null)
            mTopView.setBackground(Drawable.createFromPath(mBackgroundPath));
        View view = inflater.inflate((customLayoutResId != -1)?customLayoutResId:
                R.layout.custom_watch_card_content, container, false);
        // Started on the container, so the container and each ancestor that is a ViewGroup stop
        // clipping their children.
        disableClipOnParents(container);
        // The button is optional in the layout; without it no click listener is attached, and
        // updateView then hides an empty text view.
        dismissButton = (ImageButton)view.findViewById(R.id.dismiss_card_button);
        if (dismissButton != null) {
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onActionClicked();
                }
            });
        }
        headerText = (TextView) view.findViewById(R.id.card_header);
        if (headerText != null && headerStr != null) {
            headerText.setText(headerStr);
            headerText.setVisibility(View.VISIBLE);
        } else if (headerText != null)
            headerText.setVisibility(View.GONE);
        // Must run after dismissButton and headerText are looked up, because updateView reads both
        // fields.
        updateView(view);
        // A top padding of -10 shifts the content upward; the other sides get no padding.
        setContentPadding(0,-10,0,0);
        return view;
    }

    /**
     * Read by onCreateContentView and updateView; null makes both hide the header view.
     */
    public void setHeaderText(String str) {
        headerStr = str;
    }

    /**
     * Recurses upward: each view that has a parent and is a ViewGroup gets setClipChildren(false).
     * The walk stops when a parent is not a View. It also stops at a view with no parent, which
     * returns before its own clipping is changed.
     */
    public void disableClipOnParents(View v) {
        if (v.getParent() == null) {
            return;
        }

        if (v instanceof ViewGroup) {
            ((ViewGroup)v).setClipChildren(false);
        }

        if (v.getParent() instanceof View) {
            disableClipOnParents((View)v.getParent());
        }
    }

    public void setCustomContentLayout(int layoutResId) {
        customLayoutResId = layoutResId;
    }

    /**
     * The path is passed to Drawable.createFromPath; it is also kept so a later
     * onCreateContentView applies it to the new top view.
     */
    public void setBackground(String bgPath) {
        if (mTopView!=null)
            mTopView.setBackground(Drawable.createFromPath(bgPath));
        mBackgroundPath = bgPath;
    }

    public interface CardActionListener {
        public void onActionClicked();
    }

    /**
     * The shorter overloads pass 0 as icon and null as listener; an icon of 0 stores no icon key.
     */
    public static CustomCardFragment create(CharSequence title, CharSequence text) {
        return create(title, text, 0);
    }

    public static CustomCardFragment create(CharSequence title, CharSequence text, int icon) {
        return create(title, text, icon, null);
    }

    /**
     * A null title or text, or an icon of 0, leaves that key out of the Bundle, and updateView
     * then skips it. The listener is kept in a field, not in the Bundle.
     */
    public static CustomCardFragment create(CharSequence title, CharSequence text, int icon, CardActionListener listener) {
        CustomCardFragment fragment = new CustomCardFragment();

        Bundle args = new Bundle();
        if (title != null) {
            args.putCharSequence("CardFragment_title", title);
        }
        if (text != null) {
            args.putCharSequence("CardFragment_text", text);
        }
        if (icon != 0) {
            args.putInt("CardFragment_icon", icon);
        }
        fragment.setArguments(args);
        fragment.listener = listener;

        return fragment;
    }

    /**
     * A title from the arguments goes into the title view. Non-empty text is shown; otherwise the
     * text view is hidden only when there is no dismiss button. An icon resource from the
     * arguments takes precedence over iconDrawable. The header is applied again here so
     * updateFragment calls also show the current headerStr.
     */
    private void updateView(View v) {
        TextView titleView;

        Bundle bundle = getArguments();
        if (bundle != null) {

            titleView = (TextView) v.findViewById(R.id.title);
            if (bundle.containsKey("CardFragment_title") && titleView != null) {
                titleView.setText(bundle.getCharSequence("CardFragment_title"));
            }
            TextView textView = (TextView) v.findViewById(R.id.text);
            if (textView != null) {
                // Key, null and length are all checked, since updateFragment may store a null or
                // empty text under the key.
                if (bundle.containsKey("CardFragment_text") && bundle.getCharSequence("CardFragment_text")!=null && bundle.getCharSequence("CardFragment_text").length()>0) {
                    textView.setText(bundle.getCharSequence("CardFragment_text"));
                    textView.setVisibility(View.VISIBLE);
                } else {
                    if (dismissButton == null)
                        textView.setVisibility(View.GONE);
                }
            }

            // The resource icon goes at the relative end of the title, while the drawable below
            // goes at the right edge.
            if (bundle.containsKey("CardFragment_icon") && titleView != null) {
                titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                        bundle.getInt("CardFragment_icon"), 0);
            } else if (iconDrawable!=null && titleView != null) {
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        iconDrawable, null);
            }
        }
        if (headerText != null && headerStr != null) {
            headerText.setText(headerStr);
            headerText.setVisibility(View.VISIBLE);
        } else if (headerText != null)
            headerText.setVisibility(View.GONE);
    }

    public void setIconDrawable(Drawable drawable) {
        iconDrawable = drawable;
    }

    /**
     * Does nothing when v is null. Title and text are written into the existing argument Bundle,
     * so a later onCreateContentView shows them too. The background is set on v itself, not the
     * top view, and a null path clears it.
     */
    public void updateFragment(View v, CharSequence title, CharSequence text, String backgroundPath) {
        if (v!=null) {
            getArguments().putCharSequence("CardFragment_title",title);
            getArguments().putCharSequence("CardFragment_text", text);
            updateView(v);
            if (backgroundPath!=null)
                v.setBackground(Drawable.createFromPath(backgroundPath));
            else
                v.setBackground(null);
        }
    }
}
