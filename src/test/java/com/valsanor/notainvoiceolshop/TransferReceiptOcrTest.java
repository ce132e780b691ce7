/*
 * Feeds rendered receipt screenshots into TransferReceiptActivity in two ways, once as a picker
 * result and once as a share intent, then waits for text recognition to finish. screenshot draws
 * each line as real pixels with java.awt and serves the PNG through the app's FileProvider. pick
 * plays out the picker round trip, and awaitStatus polls the status line until it shows the
 * expected message. Both paths must end in the same filled form, which assertFormFilled checks.
 */
package com.valsanor.notainvoiceolshop;

import static com.valsanor.notainvoiceolshop.InvoiceTest.text;
import static com.valsanor.notainvoiceolshop.InvoiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/** A transfer screenshot read by the text recognition stand-in (Debian's tesseract). */
@RunWith(RobolectricTestRunner.class)
public class TransferReceiptOcrTest {

    private static final String[] SCREENSHOT = {"BCA", "Rp 1.500.000", "Penerima",
            "BUDI SANTOSO", "0012345678", "No Ref: ABC123DEF456", "12/12/2026 10:30"};
    private static final String READ = "Data berhasil dibaca! Periksa & lengkapi form.";

    @Before
    public void acceptDisclaimer() throws Exception {
        // Marks the disclaimer as accepted before each test so its dialog does not cover the
        // screen. commit writes synchronously, so the flag is in place before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("ShopPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("has_accepted_disclaimer_v1", true).commit();
    }

    /** Dark-on-white text lines drawn with java.awt (LEGACY graphics draws no text), as a FileProvider URI. */
    private static Uri screenshot(String name, String... lines) throws Exception {
        // Headless mode lets AWT draw into an in-memory image with no display.
        System.setProperty("java.awt.headless", "true");
        // Each line takes 40 pixels, plus a 60 pixel margin. Seven lines give a 700 × 340 image,
        // and no lines give a plain white 700 × 60 one.
        BufferedImage img = new BufferedImage(700, 60 + 40 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        // Baselines sit 40 pixels apart, starting at y 50, so the 28 point lines never overlap.
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 30, 50 + 40 * i);
        g.dispose();
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), name + ".png");
        ImageIO.write(img, "png", file);
        // The authority must match the provider that the app declares, or getUriForFile throws.
        return FileProvider.getUriForFile(app, "com.valsanor.notainvoiceolshop.provider", file);
    }

    private static void awaitStatus(Activity a, String status) {
        waitFor(() -> text(a, R.id.tv_ocr_status).equals(status));
    }

    private static void assertFormFilled(Activity a) {
        assertEquals("BCA", text(a, R.id.et_bank_provider));
        // The nominal is read with its thousands dots removed, so "Rp 1.500.000" becomes 1500000.
        assertEquals("1500000", text(a, R.id.et_nominal));
        assertEquals("BUDI SANTOSO", text(a, R.id.et_recipient_name));
        assertEquals("0012345678", text(a, R.id.et_account_number));
        // Only the value after the "No Ref:" label is expected in the field.
        assertEquals("ABC123DEF456", text(a, R.id.et_ref_number));
        assertEquals("12/12/2026 10:30", text(a, R.id.et_date_time));
    }

    private static void pick(Activity a, Uri image) {
        a.findViewById(R.id.btn_upload_screenshot).performClick();
        // Catches the request that the upload button started, so its result can be returned by
        // hand with the chosen image.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(request);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(image));
    }

    @Test
    public void pickedScreenshotFillsTheFormAndBlankImageIsReported() throws Exception {
        Activity a = Robolectric.buildActivity(TransferReceiptActivity.class).setup().get();
        pick(a, screenshot("picked", SCREENSHOT));
        awaitStatus(a, READ);
        assertFormFilled(a);

        // A zero-line image carries no text at all, which must trigger the "nothing detected"
        // status.
        pick(a, screenshot("blank"));
        awaitStatus(a, "Teks tidak terdeteksi. Silakan masukkan data manual.");
        // A failed read leaves the values from the earlier read in the form instead of clearing
        // them.
        assertEquals("BUDI SANTOSO", text(a, R.id.et_recipient_name));
    }

    @Test
    public void sharedScreenshotFillsTheForm() throws Exception {
        // The image arrives as EXTRA_STREAM of the send intent given to the activity at creation,
        // with no button press.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, screenshot("shared", SCREENSHOT));
        Activity a = Robolectric.buildActivity(TransferReceiptActivity.class, send).setup().get();
        awaitStatus(a, READ);
        assertFormFilled(a);
    }
}
