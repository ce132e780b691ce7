// Stand-in for ML Kit text recognition (ML Kit needs Android's native libraries, which this JVM host
// lacks): the picture is handed to Debian's tesseract-ocr and the answer comes back through a real Task.
package com.google.mlkit.vision.text.latin;

/** Latin script is what tesseract reads by default; the options carry nothing else. */
public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}
