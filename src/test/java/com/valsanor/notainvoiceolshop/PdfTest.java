/*
 * Checks image-to-PDF conversion. Two PNGs are handed to the pdf screen as a faked multi-select
 * picker result, and the convert button then writes a PDF into Downloads. The pages are read back
 * by scanning the raw file for MediaBox entries in order. A second test presses convert with
 * nothing chosen.
 */
package com.valsanor.notainvoiceolshop;

import static com.valsanor.notainvoiceolshop.InvoiceMenuTest.png;
import static com.valsanor.notainvoiceolshop.InvoiceTest.downloads;
import static com.valsanor.notainvoiceolshop.InvoiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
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
        // Multiple picks come back as ClipData items, here 400 by 200 and 100 by 300.
        ClipData clip = ClipData.newRawUri("", png(activity, 400, 200));
        clip.addItem(new ClipData.Item(png(activity, 100, 300)));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);

        activity.findViewById(R.id.convert_to_pdf_button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("PDF with"));
        // The toast is the signal that writing has finished, so the first matching file can be
        // read at once.
        File pdfFile = downloads("ImageToPdf_")[0];

        // ISO-8859-1 maps each byte to one char, so binary streams in the file cannot break the
        // text or the regex.
        String text = new String(Files.readAllBytes(pdfFile.toPath()), StandardCharsets.ISO_8859_1);
        List<String> boxes = new ArrayList<>();
        Matcher m = Pattern.compile("/MediaBox\\s*\\[\\s*0 0 (\\d+) (\\d+)\\s*]").matcher(text);
        while (m.find()) boxes.add(m.group(1) + "x" + m.group(2));
        // Each page is three quarters of its image, in picking order: 400 × 0.75 = 300, 200 × 0.75
        // = 150, 100 × 0.75 = 75 and 300 × 0.75 = 225.
        assertEquals(List.of("300x150", "75x225"), boxes);
        assertTrue(text.startsWith("%PDF"));
    }

    @Test
    public void convertWithNoImageOnlyAsks() {
        pdf activity = Robolectric.buildActivity(pdf.class).setup().get();
        activity.findViewById(R.id.convert_to_pdf_button).performClick();
        assertEquals("Please select at least one image.", ShadowToast.getTextOfLatestToast());
        // Without images, nothing is written to Downloads.
        assertEquals(0, downloads("ImageToPdf_").length);
    }
}
