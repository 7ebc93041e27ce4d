/*
 * Captures what a screen shows for the start runs. print walks the view tree and writes every
 * visible, non-empty text to standard output under a title. png draws the view into an ARGB bitmap
 * and saves it as a PNG in the target folder of the working directory.
 */
package com.weldelix.world;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** For the starts: what a screen shows, as text and as a PNG. */
final class Screens {
    private Screens() {
    }

    static void png(View view, String name) throws IOException {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw. The target folder must also exist, since FileOutputStream does not create it.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath());
    }

    /** The texts of the visible views, in screen order. */
    static void print(String title, View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        System.out.println("== " + title + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is invisible or gone hides its whole subtree, so none of its children are
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks inside a text become spaces, so each view keeps one indented line.
            // Parents come before their children, in depth-first order.
            texts.append("\n  ").append(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
