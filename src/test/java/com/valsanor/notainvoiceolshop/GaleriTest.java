/*
 * Checks the gallery screen against real JPEG files. writeJpeg puts two pictures into the public
 * Downloads folder with chosen modification times. The test then starts Galeri, reads its
 * RecyclerView rows and taps the first row to open a full-size dialog. Thumbnails and the full
 * picture appear only after the main looper has run, so every drawable check goes through waitFor,
 * which idles the looper and polls.
 */
package com.valsanor.notainvoiceolshop;

import static com.valsanor.notainvoiceolshop.InvoiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GaleriTest {

    private static File writeJpeg(String name, int width, int height, long lastModified) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The Downloads folder may not exist yet in a fresh test sandbox. mkdirs returns false
        // when it already exists, so its result is ignored.
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The timestamp is set only after the stream has closed, because writing to the file
        // afterwards would replace it with the current time.
        file.setLastModified(lastModified);
        return file;
    }

    @Test
    public void listsSavedNotasNewestFirstAndShowsOneFullSize() throws Exception {
        // The second file has the later time, 2 000 000 000 ms against 1 000 000 000 ms, so it
        // should head the list. It is also the portrait one, 120 wide and 200 high.
        writeJpeg("NotaDigital_01122026_100000_.jpg", 200, 120, 1_000_000_000L);
        writeJpeg("NotaDigital_02122026_100000_.jpg", 120, 200, 2_000_000_000L);

        Galeri activity = Robolectric.buildActivity(Galeri.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_gallery_images);
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getItemCount());

        String[] expected = {"NotaDigital_02122026_100000_.jpg", "NotaDigital_01122026_100000_.jpg"};
        for (int i = 0; i < 2; i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            // Row numbers are 1-based, so position 0 shows "1".
            assertEquals(String.valueOf(i + 1), ((TextView) item.findViewById(R.id.gallery_number)).getText().toString());
            assertEquals(expected[i], ((TextView) item.findViewById(R.id.txt_image_name)).getText().toString());
            ImageView picture = item.findViewById(R.id.imgGallery);
            waitFor(() -> picture.getDrawable() != null);
        }

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The tapped (newest, upright) picture, scaled up to the screen.
        ImageView fullView = dialog.findViewById(R.id.img_full);
        waitFor(() -> fullView.getDrawable() != null);
        Drawable full = fullView.getDrawable();
        assertTrue(full.getIntrinsicWidth() > 120);
        // The full view keeps the file's shape: 200 / 120 ≈ 1.667, with 0.02 of slack for rounding
        // in the scaled size.
        assertEquals(200.0 / 120, (double) full.getIntrinsicHeight() / full.getIntrinsicWidth(), 0.02);

        dialog.findViewById(R.id.btn_close).performClick();
        // Idling first lets any posted dismissal work run before the check.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
