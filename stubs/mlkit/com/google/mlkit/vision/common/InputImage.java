/*
 * Stand-in for ML Kit's InputImage (ML Kit's readers need Android-only native libraries): holds
 * the bitmap that the readers of this stand-in look at.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {

    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Only rotation 0 is used by the app; the bitmap is read as stored. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotation) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
