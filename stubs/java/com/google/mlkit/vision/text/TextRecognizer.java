// Stand-in for ML Kit text recognition (ML Kit needs Android's native libraries, which this JVM host
// lacks): the picture is handed to Debian's tesseract-ocr and the answer comes back through a real Task.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TextRecognizer {
    TextRecognizer() {}

    /**
     * Writes the bitmap as PNG and runs `tesseract <png> stdout` on a worker thread. The Task
     * succeeds with the text read, or fails on an I/O error or a non-zero exit; its listeners
     * added without an executor run on the main thread.
     */
    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        Bitmap bitmap = image.getBitmapInternal();
        new Thread(() -> {
            try {
                source.setResult(new Text(runTesseract(bitmap)));
            } catch (Exception e) {
                source.setException(e);
            }
        }, "tesseract-ocr").start();
        return source.getTask();
    }

    private static String runTesseract(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        File err = File.createTempFile("ocr", ".err");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("Could not write the picture as PNG");
                }
            }
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                    .redirectError(err)
                    .start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(text);
            }
            int exit = process.waitFor();
            if (exit != 0) {
                throw new IOException("tesseract exited with " + exit + ": "
                        + new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim());
            }
            // tesseract ends each page with a form feed and puts empty lines between paragraphs;
            // ML Kit's text is its lines, one a line, with neither.
            return text.toString(StandardCharsets.UTF_8).replace("\f", "").trim()
                    .replaceAll("\\s*\n\\s*\n\\s*", "\n");
        } finally {
            png.delete();
            err.delete();
        }
    }
}
