package com.valrelia.android.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** Image view helpers. */
public class ImageUtils {

    /** Shows bitmap in view; a null bitmap (failed load) clears the view. */
    public static void setBitmap(ImageView view, Bitmap bitmap) {
        // Must run on the main thread, like any view change.
        view.setImageBitmap(bitmap);
    }
}
