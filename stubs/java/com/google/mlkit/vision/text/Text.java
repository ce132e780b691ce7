// Stand-in for ML Kit text recognition (ML Kit needs Android's native libraries, which this JVM host
// lacks): the picture is handed to Debian's tesseract-ocr and the answer comes back through a real Task.
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    Text(String text) {
        this.text = text;
    }

    /** All the text read, lines separated by newlines; empty when none was found. */
    public String getText() {
        return text;
    }
}
