// Stand-in for aFileChooser's FileUtils (not served): the two calls the import dialogs make.
package com.ipaulpro.afilechooser.utils;

import android.content.Intent;

public final class FileUtils {
    private FileUtils() {
    }

    /** An intent that asks the system for any openable file. */
    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /** Whether a path names a file on this device rather than a web address. */
    public static boolean isLocal(String url) {
        return url != null && !url.startsWith("http://") && !url.startsWith("https://");
    }
}
