package com.valsanor.notainvoiceolshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// The picker shows its first image with ImageView.setImageURI, which only the native graphics
// mode can decode.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    @Test
    public void twoPickedImagesBecomeTwoPagesAtMediumQuality() throws Exception {
        pdf activity = Robolectric.buildActivity(pdf.class).setup().get();
        activity.findViewById(R.id.select_image_button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        ClipData clip = ClipData.newRawUri("", image(activity, 400, 200, Color.RED));
        clip.addItem(new ClipData.Item(image(activity, 100, 300, Color.BLUE)));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);

        activity.findViewById(R.id.convert_to_pdf_button).performClick();
        File pdfFile = waitForPdf();

        String text = new String(Files.readAllBytes(pdfFile.toPath()), StandardCharsets.ISO_8859_1);
        List<String> boxes = new ArrayList<>();
        Matcher m = Pattern.compile("/MediaBox\\s*\\[\\s*0 0 (\\d+) (\\d+)\\s*]").matcher(text);
        while (m.find()) boxes.add(m.group(1) + "x" + m.group(2));
        assertEquals(List.of("300x150", "75x225"), boxes);
        assertTrue(text.startsWith("%PDF"));
    }

    @Test
    public void convertWithNoImageOnlyAsks() {
        pdf activity = Robolectric.buildActivity(pdf.class).setup().get();
        activity.findViewById(R.id.convert_to_pdf_button).performClick();
        assertEquals("Please select at least one image.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pdfs().length);
    }

    private static Uri image(Activity activity, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(activity.getCacheDir(), "img" + w + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static File[] pdfs() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.startsWith("ImageToPdf_"));
        return files == null ? new File[0] : files;
    }

    private static File waitForPdf() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (ShadowToast.getTextOfLatestToast() != null
                    && ShadowToast.getTextOfLatestToast().startsWith("PDF with")) {
                return pdfs()[0];
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no PDF written; toast: " + ShadowToast.getTextOfLatestToast());
    }
}
