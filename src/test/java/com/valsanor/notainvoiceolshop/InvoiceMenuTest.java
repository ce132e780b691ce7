/*
 * Exercises the invoice screen's options menu and logo picker: reusing saved items, recolouring,
 * choosing a background and cropping a logo. Menu choices are made by calling
 * onOptionsItemSelected with a RoboMenuItem carrying the item id, and the dialogs they open are
 * fetched with ShadowDialog.getLatestDialog. Results from other activities are faked with
 * receiveResult, using small PNG files that png writes into the cache directory. Saved items and
 * the logo live in SharedPreferences, so a second transactionDetail built in the same test sees
 * what the first one stored.
 */
package com.valsanor.notainvoiceolshop;

import static com.valsanor.notainvoiceolshop.InvoiceTest.pressFabbAction;
import static com.valsanor.notainvoiceolshop.InvoiceTest.text;
import static com.valsanor.notainvoiceolshop.InvoiceTest.type;
import static com.valsanor.notainvoiceolshop.InvoiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.hbisoft.fabb.Fabb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class InvoiceMenuTest {

    @Test
    public void savedItemsFillTheFirstEmptyRowAndCanBeCleared() {
        // The first invoice only serves to store its two rows, since pressing SAVE records them as
        // saved items for later invoices.
        transactionDetail first = Robolectric.buildActivity(transactionDetail.class).setup().get();
        type(first, R.id.description1, "Kopi");
        type(first, R.id.rate1, "15000");
        type(first, R.id.description2, "Teh");
        type(first, R.id.rate2, "5000");
        pressFabbAction(first, "SAVE");

        transactionDetail invoice = Robolectric.buildActivity(transactionDetail.class).setup().get();
        // Menu item 998 opens the list of saved items. Each entry shows the name, two spaces and
        // the price in rupiah with dot thousands separators.
        invoice.onOptionsItemSelected(new RoboMenuItem(998));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Kopi  (Rp 15.000)", dialog.getListView().getAdapter().getItem(0));
        assertEquals("Teh  (Rp 5.000)", dialog.getListView().getAdapter().getItem(1));
        // Picking position 1 (Teh) fills row 1, the first empty row of this fresh invoice, with
        // its name and price.
        dialog.getListView().performItemClick(null, 1, 1);
        // The amount follows the quantity: 3 × 5 000 = 15 000.
        type(invoice, R.id.qty1, "3");
        assertEquals("Teh|5.000|15.000", text(invoice, R.id.description1) + "|"
                + text(invoice, R.id.rate1) + "|" + text(invoice, R.id.amount1));

        invoice.onOptionsItemSelected(new RoboMenuItem(998));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button cleared the stored list, so after an idle the next request finds
        // nothing and only shows a toast.
        ShadowLooper.idleMainLooper();
        invoice.onOptionsItemSelected(new RoboMenuItem(998));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Belum ada data barang tersimpan"));
    }

    @Test
    public void colourRecoloursTextsLinesAndTheBarButNotThePictures() {
        transactionDetail invoice = Robolectric.buildActivity(transactionDetail.class).setup().get();
        assertEquals(Color.BLACK, ((TextView) invoice.findViewById(R.id.amountCustomer)).getCurrentTextColor());
        // Choice 0 leaves the text black, while choice 3 below turns it to #F44336.
        invoice.onOptionsItemSelected(new RoboMenuItem(999));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(Color.BLACK, ((TextView) invoice.findViewById(R.id.shopNam)).getCurrentTextColor());
        invoice.onOptionsItemSelected(new RoboMenuItem(999));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);

        int red = Color.parseColor("#F44336");
        assertEquals(red, ((TextView) invoice.findViewById(R.id.shopNam)).getCurrentTextColor());
        assertEquals(red, ((TextView) invoice.findViewById(R.id.description1)).getCurrentTextColor());
        // The row's underline background gets a colour filter, while the logo's background stays
        // unfiltered.
        assertNotNull(invoice.findViewById(R.id.description1).getBackground().getColorFilter());
        assertNull(invoice.findViewById(R.id.Profile).getBackground().getColorFilter());
        Fabb fabb = invoice.findViewById(R.id.fabb);
        // The last child of the Fabb is its main button, the same one pressFabbAction taps to open
        // the bar. Its shape fill must take the chosen colour too.
        GradientDrawable main = (GradientDrawable) fabb.getChildAt(fabb.getChildCount() - 1).getBackground();
        assertEquals(red, main.getColor().getDefaultColor());
    }

    @Test
    public void backgroundsComeFromTheTemplatesOrTheGallery() throws Exception {
        transactionDetail invoice = Robolectric.buildActivity(transactionDetail.class).setup().get();
        invoice.onOptionsItemSelected(new RoboMenuItem(R.id.Bunga));
        // The template items set the page background from a drawable resource, checked by the
        // resource id the drawable was built from.
        assertEquals(R.drawable.a1, shadowOf(invoice.findViewById(R.id.invoicePage).getBackground()).getCreatedFromResId());
        invoice.onOptionsItemSelected(new RoboMenuItem(R.id.Paper));
        assertEquals(R.drawable.paper, shadowOf(invoice.findViewById(R.id.invoicePage).getBackground()).getCreatedFromResId());

        invoice.onOptionsItemSelected(new RoboMenuItem(R.id.galery));
        Intent pick = shadowOf(invoice).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked image comes back as the result Intent's data, and a 120 by 80 PNG must become
        // the page background at its own width.
        shadowOf(invoice).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png(invoice, 120, 80)));
        BitmapDrawable background = (BitmapDrawable) invoice.findViewById(R.id.invoicePage).getBackground();
        assertEquals(120, background.getBitmap().getWidth());
    }

    @Test
    public void croppedLogoShowsIsKeptAndAFailedCropSaysWhy() throws Exception {
        transactionDetail invoice = Robolectric.buildActivity(transactionDetail.class).setup().get();
        invoice.findViewById(R.id.Profile).performClick();
        Intent crop = shadowOf(invoice).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop options travel as a parcelable inside a bundle extra of the crop Intent.
        CropImageOptions options = crop.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE)
                .getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        assertEquals(CropImageView.CropShape.OVAL, options.cropShape);
        assertTrue(options.fixAspectRatio && options.aspectRatioX == 1 && options.aspectRatioY == 1);

        Uri logo = png(invoice, 64, 64);
        // A successful result carries the same URI as both the original and the cropped image,
        // with no error.
        shadowOf(invoice).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(
                CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(logo, logo, null, new float[0], new Rect(), 0, new Rect(), 1)));
        assertEquals(64, ((BitmapDrawable) ((ImageView) invoice.findViewById(R.id.Profile)).getDrawable()).getBitmap().getWidth());
        String dp = RuntimeEnvironment.getApplication().getSharedPreferences("profilePicture", Context.MODE_PRIVATE).getString("dp", "");
        // A non-empty decoded value shows the logo was stored as Base64 text under the key dp.
        assertTrue(Base64.decode(dp, Base64.DEFAULT).length > 0);

        transactionDetail next = Robolectric.buildActivity(transactionDetail.class).setup().get();
        // A new invoice must load the stored logo on its own, and waitFor allows for it arriving
        // after setup.
        waitFor(() -> ((ImageView) next.findViewById(R.id.Profile)).getDrawable() != null);

        next.findViewById(R.id.Profile).performClick();
        Intent again = shadowOf(next).getNextStartedActivityForResult().intent;
        // The error result code, with an exception inside the result, must produce a toast quoting
        // the exception's message.
        shadowOf(next).receiveResult(again, CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(
                CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(logo, null, new Exception("rusak"), new float[0], null, 0, null, 1)));
        assertEquals("Kesalahan cropping: rusak", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes a solid green w by h PNG to the cache directory and returns its file URI. The file
     * name depends only on the width, so two calls with the same width share one file: png(a, 64,
     * 64) writes pic64.png.
     */
    static Uri png(Activity activity, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        File file = new File(activity.getCacheDir(), "pic" + w + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
