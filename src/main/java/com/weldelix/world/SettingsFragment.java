/*
 * Shows the general preference screen and keeps it in step with DataListenerService. Each change
 * to one of five watched preferences is sent to that service as a "SetPreference" intent.
 * "notifyPreferencesUIAction" broadcasts coming back update the matching checkbox on screen, and
 * the receiver for them exists only between onResume and onPause. Clicking the buy entry hands off
 * to an OnPurchaseInitListener supplied by the host, and the licenses entry opens a dialog with
 * text read from a raw resource. Once "adsRemovedPref" is true, the buy category is taken off the
 * screen on each resume.
 */
package com.weldelix.world;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.weldelix.world.services.DataListenerService;
import com.weldelix.world.utils.Helpers;

import java.io.IOException;

public class SettingsFragment extends PreferenceFragment {

    private Preference licensesButton = null;
    private Preference buyButton = null;
    /**
     * Set by newInstance or setPurchaseInitListener and may stay null, in which case buy clicks do
     * nothing.
     */
    private OnPurchaseInitListener purchaseInitListener = null;

    public OnPurchaseInitListener getPurchaseInitListener() {
        return purchaseInitListener;
    }

    public void setPurchaseInitListener(OnPurchaseInitListener purchaseInitListener) {
        this.purchaseInitListener = purchaseInitListener;
    }

    /**
     * The listener is kept in a field, not in the arguments Bundle, which stays empty; a fragment
     * created any other way keeps a null listener until setPurchaseInitListener is called.
     */
    public static SettingsFragment newInstance(OnPurchaseInitListener listener) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.setPurchaseInitListener(listener);

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_general);

        // These five keys share one listener, and each key must exist in pref_general, since
        // findPreference returns null for an unknown key and this call would then fail.
        findPreference("prefCenterWatch").setOnPreferenceChangeListener(changeListener);
        findPreference("prefDistanceUnits").setOnPreferenceChangeListener(changeListener);
        findPreference("prefKeepScreenOnWatch").setOnPreferenceChangeListener(changeListener);
        findPreference("prefZoomControlsWatch").setOnPreferenceChangeListener(changeListener);
        findPreference("prefClock").setOnPreferenceChangeListener(changeListener);

        this.buyButton = findPreference("prefTriggerBuy");

        this.buyButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (SettingsFragment.this.purchaseInitListener != null) {
                    SettingsFragment.this.purchaseInitListener.onPurchaseInit();
                }

                // Returning true marks the click as handled even when no listener is set.
                return true;
            }
        });

        this.licensesButton = findPreference("prefLicenses");
        this.licensesButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // The whole raw file is read into memory before the dialog is built; on
                    // IOException the stack trace is printed and no dialog appears.
                    String licensesString = Helpers.loadResourceAsString(getActivity(), R.raw.licenses);

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Licenses")
                            .setMessage(licensesString)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                return true;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing flag counts as false, so the buy category stays visible until something stores
        // true under this key.
        if (PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getBoolean("adsRemovedPref", false)) {
            try {
                // Any exception from the cast or the removal is swallowed, so the receiver below
                // is still registered even if the screen or category is not found.
                PreferenceScreen prefScreen = (PreferenceScreen) this.findPreference("prefScreen");
                prefScreen.removePreference(this.findPreference("prefBuyCategory"));
            }catch (Exception ex) {

            }
        }

        IntentFilter intentFilter = new IntentFilter("notifyPreferencesUIAction");
        // Registered here and unregistered in onPause, so updates reach the screen only while it
        // is in front; the two calls must stay paired, because unregistering a receiver that was
        // never registered throws.
        this.getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            String value;

            // Both extras must be present; the key may name any preference, but only checkbox
            // preferences are changed.
            if ((intent != null) && ("notifyPreferencesUIAction".equals(intent.getAction()))
                    && (intent.hasExtra("key"))
                    && (intent.hasExtra("value"))) {

                key = intent.getStringExtra("key");
                value = intent.getStringExtra("value");

                Object preferenceObject = findPreference(key);
                if (preferenceObject instanceof CheckBoxPreference) {

                    // Only the exact strings "true" and "false" are applied, so a value such as
                    // "1" or "TRUE" leaves the box as it was.
                    if ((Boolean.TRUE.toString().equals(value)) || (Boolean.FALSE.toString().equals(value))) {
                        ((CheckBoxPreference) preferenceObject).setChecked(Boolean.parseBoolean(value));
                    }

                }
            }
        }
    };

    private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // newValue is sent in its toString form, e.g. "true" or "false" for a checkbox, which
            // are the same strings the receiver above accepts.
            Intent intent = new Intent(SettingsFragment.this.getActivity(), DataListenerService.class);
            intent.setAction("SetPreference");
            intent.putExtra("key", preference.getKey());
            intent.putExtra("value", newValue.toString());
            SettingsFragment.this.getActivity().startService(intent);

            return true;// update the changed Preference!
        }
    };

    /**
     * Implemented by the host to start a purchase when the buy entry is clicked.
     */
    public interface OnPurchaseInitListener {
        void onPurchaseInit();
    }
}
