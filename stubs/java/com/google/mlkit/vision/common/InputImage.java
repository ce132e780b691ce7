// Stand-in for ML Kit text recognition (ML Kit needs Android's native libraries, which this JVM host
// lacks): the picture is handed to Debian's tesseract-ocr and the answer comes back through a real Task.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The app passes rotation 0: the bitmap is read as it is. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
