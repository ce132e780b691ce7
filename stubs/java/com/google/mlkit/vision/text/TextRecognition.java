// Stand-in for ML Kit text recognition (ML Kit needs Android's native libraries, which this JVM host
// lacks): the picture is handed to Debian's tesseract-ocr and the answer comes back through a real Task.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
