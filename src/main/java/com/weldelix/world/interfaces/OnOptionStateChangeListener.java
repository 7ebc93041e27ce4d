/*
 * Callback interface for reporting an option item whose state changed.
 */
package com.weldelix.world.interfaces;

import com.weldelix.world.data.OptionItem;

public interface OnOptionStateChangeListener
{
    public void onOptionStateChange(OptionItem item);
}
