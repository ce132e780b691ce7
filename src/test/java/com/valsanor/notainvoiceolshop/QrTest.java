/*
 * Drives the qr screen under Robolectric and checks what it produces by decoding it with ZXing,
 * not by comparing pixels. decode turns any bitmap into text, and savedQrFiles finds the PNGs that
 * the save button left in the public Downloads folder. One test types text and expects a readable
 * QR code both on screen and in one saved file. The other presses save with no text and expects a
 * prompt and no output.
 */
package com.valsanor.notainvoiceolshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class QrTest {

    private static final String TEXT = "https://toko.example/123";

    /**
     * Copies the bitmap into packed ARGB ints, binarizes them and reads one QR code. QRCodeReader
     * throws when it finds no code, so a blank or broken image fails the test instead of giving
     * null.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        return new QRCodeReader().decode(binary).getText();
    }

    private static File[] savedQrFiles() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.startsWith("QR_") && name.endsWith(".png"));
        // listFiles returns null when the folder does not exist, so an empty array keeps the
        // length checks below valid.
        return files == null ? new File[0] : files;
    }

    @Test
    public void typedTextShowsQrCodeAndSaveWritesPng() throws Exception {
        qr activity = Robolectric.buildActivity(qr.class).setup().get();
        ((EditText) activity.findViewById(R.id.teks)).setText(TEXT);

        ImageView img = activity.findViewById(R.id.img);
        // Setting the text alone, with no button press, must already have drawn a code that
        // decodes back to the same text.
        assertEquals(TEXT, decode(((BitmapDrawable) img.getDrawable()).getBitmap()));

        activity.findViewById(R.id.save).performClick();
        File[] saved = savedQrFiles();
        // Exactly one matching PNG must exist after a single save.
        assertEquals(1, saved.length);
        assertEquals(TEXT, decode(BitmapFactory.decodeFile(saved[0].getPath())));
        // The toast must name the absolute path of the file that was found.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved[0].getAbsolutePath()));
    }

    @Test
    public void saveWithEmptyTextAsksForTextAndWritesNothing() {
        qr activity = Robolectric.buildActivity(qr.class).setup().get();
        activity.findViewById(R.id.save).performClick();

        assertEquals("Masukkan teks terlebih dahulu", ShadowToast.getTextOfLatestToast());
        // An empty field must leave the image view without any drawable.
        assertNull(((ImageView) activity.findViewById(R.id.img)).getDrawable());
        assertEquals(0, savedQrFiles().length);
    }
}
