/*
 * Gives the file-chooser dialogs one entry point for the host activity's result, and turns a
 * chosen URI into a local path, taken from the URI itself or else from a content-provider lookup.
 */
package com.weldelix.world;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.weldelix.world.utils.Helpers;

/**
 * Base of the dialogs that let the user choose a file: the host activity hands the chooser's result
 * back through processActivityRequestResult.
 */
public abstract class FileOpenerDialog {

    public abstract void processActivityRequestResult(Intent data, int resultCode);

    /**
     * The local path of the chosen file: a file: URI's own path, or the path a content provider
     * gives for it; null when it has none.
     */
    protected String getPath(Activity activity, Uri uri) {
        if (uri != null && "file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // A runtime failure of the lookup yields null, which callers get in the same way as no
        // path at all.
        try {
            return Helpers.getRealPathFromURI(activity, uri);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
