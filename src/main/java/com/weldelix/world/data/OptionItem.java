/*
 * Holds one on/off option for a list: image resource ids or an image path, on and off texts, a
 * tag, an enabled flag and a boolean state. When prefName is non-null, the state mirrors a
 * SharedPreferences boolean under that key. Every state read re-reads that preference, so the item
 * follows changes made elsewhere. toggle() flips the stored value, writes it back, then notifies
 * the listener. Without a preference, toggle() leaves the state unchanged and only fires the
 * listener. centered() forwards to the optional center listener.
 */
package com.weldelix.world.data;

import android.content.SharedPreferences;

import com.weldelix.world.interfaces.OnOptionStateChangeListener;

public class OptionItem {
	
	private SharedPreferences prefs = null;
	private String prefName = null;
	private int imgIdOn = -1;
	private int imgIdOff = -1;
	private String imagePath = null;
	private CharSequence textOn = null;
	private CharSequence textOff = null;
	private OnOptionStateChangeListener listener = null;
	private Object tag = null;
	private boolean enabled = true;
	/**
	 * Defaults to true; a stored preference value replaces it in the constructors and getters.
	 */
	private boolean state = true;
	private OptionCenterListener centerListener = null;
	
	public OptionItem(SharedPreferences prefs, String prefName, int imgIdOn, int imgIdOff, 
			CharSequence textOn, CharSequence textOff, OnOptionStateChangeListener listener) {
		this.prefs = prefs;
		this.prefName = prefName;
		this.imgIdOn = imgIdOn;
		this.imgIdOff = imgIdOff;
		this.textOn = textOn;
		this.textOff = textOff;
		this.listener = listener;
		// getBoolean returns the stored value, or the current state when the key is absent, so a
		// new key starts as on.
		if (prefName != null) state = prefs.getBoolean(prefName, state);
	}
	
	public OptionItem(SharedPreferences prefs, String prefName, int imgIdOn, int imgIdOff, 
			CharSequence textOn, CharSequence textOff, OnOptionStateChangeListener listener, boolean initState) {
		// Assigned first so that initState becomes the fallback used when the preference key does
		// not exist yet.
		state = initState;
		this.prefs = prefs;
		this.prefName = prefName;
		this.imgIdOn = imgIdOn;
		this.imgIdOff = imgIdOff;
		this.textOn = textOn;
		this.textOff = textOff;
		this.listener = listener;
		if (prefName != null) state = prefs.getBoolean(prefName, state);
	}
	
	public String getPrefName() {
		return prefName;
	}
	
	public String getImagePath() {
		return imagePath;
	}
	
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	public CharSequence getTextOn() {
		return textOn;
	}
	
	public void setTextOn(CharSequence textOn) {
		this.textOn = textOn;
	}
	
	public CharSequence getTextOff() {
		return textOff;
	}
	
	public void setTextOff(CharSequence textOff) {
		this.textOff = textOff;
	}
	
	public Object getTag() {
		return tag;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean getState() {
		if (prefName != null) state = prefs.getBoolean(prefName, state);
		return state;
	}
	
	public void setState(boolean state) {
		this.state = state;
	}
	
	/**
	 * Flips the stored preference, not the cached field: if the preference holds false, state
	 * becomes true, true is written, and the listener then sees getState() == true.
	 */
	public boolean toggle() {
		if (prefName != null) {
			// update the current state
			state = !(prefs.getBoolean(prefName, state));
			// update the preference
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(prefName, state);
			// apply() writes asynchronously, but the in-memory SharedPreferences already holds the
			// new value, so the following getters read it at once.
			editor.apply();
		}
		
		// execute listener (if applicable)
 		if (listener != null) listener.onOptionStateChange(this);
		
		return state;
	}
	
	// static option without a preference - state doesn't change
	public OptionItem(String imagePath, CharSequence text, OnOptionStateChangeListener listener) {
		// With null prefs and prefName, every preference read is skipped, so the state stays true;
		// the image ids are -1 and the image comes from imagePath instead.
		this(null, null, -1, -1, text, text, listener);
		this.setImagePath(imagePath);
	}
	
	// same image resource for both states
	public OptionItem(int imgId, CharSequence text, OnOptionStateChangeListener listener) {
		// Both states use one image and one text, so the item looks the same whether it is on or
		// off.
		this(null, null, imgId, imgId, text, text, listener);
	}

	public int getStateImageResourceId() {
		if (prefName != null) state = prefs.getBoolean(prefName, state);
		// A disabled item always shows the off image, even while its state is true.
		return ((state && enabled) ? imgIdOn : imgIdOff);
	}
	
	public CharSequence getStateText() {
		if (prefName != null) state = prefs.getBoolean(prefName, state);
		return (state ? textOn : textOff);
	}
	
	public void centered() { 
		if (centerListener != null) centerListener.onOptionCentered(this);
	}
	
	public interface OptionCenterListener {
		public void onOptionCentered(OptionItem optionItem);
	}
	
	public void setCenterListener(OptionCenterListener listener) {
		this.centerListener = listener;
	}
	
	/**
	 * Setting both texts makes getStateText() return the same text in either state.
	 */
	public void setText(String text) {
		this.textOn = text;
		this.textOff = text;
	}
}
