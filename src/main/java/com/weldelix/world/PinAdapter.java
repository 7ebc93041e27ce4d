/*
 * Supplies a fixed grid of 45 pin images, each loaded by Picasso from a drawable named after its
 * position, scaled, and recolored with the current selected color. The selected position gets an
 * opaque background in the inverse of that color; callers change the selection or color through
 * the setters, and views show the change only when they are built again.
 */
package com.weldelix.world;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.weldelix.world.utils.Helpers;

public class PinAdapter extends ArrayAdapter<Integer> {
	private int selectedColor = Color.RED;
	private int selected = -1;
	
	public PinAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Position 0 maps to "pin1", so the positions 0 to 44 from getCount ask for pin1 to pin45.
		String resName = "pin"+String.valueOf(position+1);
		int resId = getContext().getResources().getIdentifier(resName, "drawable", getContext().getPackageName());
		ImageView img = new ImageView(getContext());
		// NOT flips every channel and the OR forces alpha back to full: red 0xFFFF0000 becomes
		// 0x0000FFFF, then 0xFF00FFFF.
		if (position == this.selected) {
			// opaque inverse of the pin color as highlight
			img.setBackground(new ColorDrawable(~selectedColor | 0xFF000000));
		}
		int pinWidth = (int) Helpers.convertDpToPixel(23, getContext());
		int pinHeight = (int) Helpers.convertDpToPixel(37, getContext());
		Picasso
		.with(getContext())
		.load(resId)
		.resize(pinWidth, pinHeight)
		.transform(new ColorTransformation(this.selectedColor, position))
		.into(img);	
		int padding = (int) Helpers.convertDpToPixel(3, getContext());
		img.setPadding(padding, padding, padding, padding);
		return img;
	}
	
	@Override
	public int getCount() {
		// Fixed count; getView never reads the ArrayAdapter's backing list.
		return 45;
	}
	
	/**
	 * @return the selected
	 */
	public int getSelected() {
		return selected;
	}
	/**
	 * @param selected the selected to set
	 */
	public void setSelected(int selected) {
		this.selected = selected;
	}
	
	/**
	 * @return the selectedColor
	 */
	public int getSelectedColor() {
		return selectedColor;
	}
	/**
	 * @param selectedColor the selectedColor to set
	 */
	public void setSelectedColor(int selectedColor) {
		this.selectedColor = selectedColor;
	}	
	
	private static class ColorTransformation implements Transformation {
		private int position = 0;
		private int color = Color.RED;
		
		public ColorTransformation(int color, int position) {
			this.position = position; 
			setColor(color);
		}
		
		/**
		 * @return the color
		 */
		public int getColor() {
			return color;
		}
		/**
		 * @param color the color to set
		 */
		public void setColor(int color) {
			this.color = color;
		}
		
		@Override
		public Bitmap transform(Bitmap source) {
			return Helpers.transform(source, this.color);
		}
		
		@Override
		public String key() {
			// Picasso caches transformed images by this key, so combining position and color keeps
			// each pin's recolored bitmap separate and makes a color change load new bitmaps.
			return String.valueOf(position)+":"+String.valueOf(color);
		}		
	}
}
