/*
 * Tests the invoice flow end to end: shop and customer details, line totals and the amount in
 * words, saving an image and a database row, sharing, the paid stamp and the Excel export. Each
 * test starts from an empty Room database, and any query runs on a worker thread through offMain.
 * Work the screen does in the background is awaited with waitFor, which polls a condition while
 * idling the main looper. The static helpers at the end, for typing, reading text, pressing a Fabb
 * action and listing Downloads files, are also imported by the other test classes.
 */
package com.valsanor.notainvoiceolshop;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.hbisoft.fabb.Fabb;
import com.valsanor.notainvoiceolshop.Database.AppDatabase;
import com.valsanor.notainvoiceolshop.EntityModelClass.Nota;
import com.valsanor.notainvoiceolshop.EntityModelClass.User;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AppDatabase db;

    @Before
    public void emptyDatabase() throws Exception {
        db = AppDatabase.getInstance(app);
        // Clearing runs on a worker thread because Room rejects this call on the main thread.
        offMain(() -> { db.clearAllTables(); return null; });
    }

    @Test
    public void shopDetailsAreSavedAndHeadTheInvoice() throws Exception {
        Activity form = Robolectric.buildActivity(customerDetail.class).setup().get();
        type(form, R.id.shopNam, "Toko Maju");
        type(form, R.id.shopMobil, "0811");
        type(form, R.id.shopAddres, "Jl. Mawar 1");
        type(form, R.id.shopPincod, "40111");
        type(form, R.id.shopEmai, "maju@mail.id");
        type(form, R.id.gstNumbe, "NPWP-1");
        type(form, R.id.shopRekening, "123-456");
        form.findViewById(R.id.insertBtn).performClick();
        // The database query below waits for this toast, the sign that the save has finished.
        waitFor(() -> "Detail Usaha Tersimpan".equals(ShadowToast.getTextOfLatestToast()));

        List<User> users = offMain(() -> db.userDao().getAllUsers());
        assertEquals(1, users.size());
        User user = users.get(0);
        assertEquals("Toko Maju|0811|Jl. Mawar 1|40111|maju@mail.id|NPWP-1", String.join("|",
                user.shopNam, user.shopMobil, user.shopAddres, user.shopPincod, user.shopEmai, user.gstNumbe));
        // The account number is not a User column; it goes to SharedPreferences instead.
        assertEquals("123-456", app.getSharedPreferences("ShopPrefs", Context.MODE_PRIVATE).getString("rekening", null));

        type(form, R.id.customerName, "Budi");
        type(form, R.id.customerMobile, "0822");
        type(form, R.id.customerAddress, "Jl. Melati 2");
        type(form, R.id.customerPincode, "40222");
        form.findViewById(R.id.next).performClick();
        Intent next = shadowOf(form).getNextStartedActivity();
        Activity invoice = Robolectric.buildActivity(transactionDetail.class, next).setup().get();
        // The shop fields are filled from stored data after setup, so the test waits until the
        // name shows.
        waitFor(() -> !text(invoice, R.id.shopNam).isEmpty());
        // Address and postcode are joined with one space into a single line, for the customer and
        // the shop alike.
        assertEquals("Budi|0822|Jl. Melati 2 40222", String.join("|", text(invoice, R.id.customerName),
                text(invoice, R.id.customerMobile), text(invoice, R.id.customerAddress)));
        assertEquals("Toko Maju|Jl. Mawar 1 40111|0811|maju@mail.id|NPWP-1|No.Rek : 123-456",
                String.join("|", text(invoice, R.id.shopNam), text(invoice, R.id.shopAddres),
                        text(invoice, R.id.shopMobil), text(invoice, R.id.shopEmai),
                        text(invoice, R.id.gstNumbe), text(invoice, R.id.shopRekening)));
    }

    @Test
    public void totalsAndWordsFollowTheRows() {
        Activity invoice = Robolectric.buildActivity(transactionDetail.class).setup().get();
        fillTwoKopi(invoice);
        assertEquals("30.000", text(invoice, R.id.amount1));
        assertEquals("30.000", text(invoice, R.id.total));
        // Both expected totals fit (subtotal + other charges) × (1 + tax / 100) − discount: (30
        // 000 + 5 000) × 1.1 − 1 000 = 37 500. The regex accepts any whitespace after "Rp." and
        // needs a comma before the two decimals.
        assertTrue(text(invoice, R.id.amountCustomer), text(invoice, R.id.amountCustomer).matches("Rp\\.\\s+37\\.500,00"));
        assertEquals("Terbilang : Tiga Puluh Tujuh Ribu Lima Ratus Rupiah", text(invoice, R.id.terbilangTextView));
        type(invoice, R.id.qty1, "1");
        type(invoice, R.id.rate1, "16777217"); // not a float: whole rupiah above 2^24 were lost
        assertEquals("16.777.217", text(invoice, R.id.amount1));
        // By the same formula, (16 777 217 + 5 000) × 1.1 − 1 000 = 18 459 438.70, which needs
        // every whole rupiah of the rate.
        assertTrue(text(invoice, R.id.amountCustomer), text(invoice, R.id.amountCustomer).matches("Rp\\.\\s+18\\.459\\.438,70"));
    }

    @Test
    public void saveWritesTheImageTheNotaAndTheItems() throws Exception {
        Activity invoice = Robolectric.buildActivity(transactionDetail.class).setup().get();
        type(invoice, R.id.invoiceNo, "INV-7");
        fillTwoKopi(invoice);
        pressFabbAction(invoice, "SAVE");

        File[] images = downloads("NotaDigital_");
        assertEquals(1, images.length);
        assertTrue(images[0].getName().endsWith("_.jpg"));
        byte[] jpeg = Files.readAllBytes(images[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file is a real JPEG and not just
        // named like one.
        assertTrue((jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 0);

        // The nota row appears later. offMainQuietly lets the query run inside a BooleanSupplier,
        // which cannot throw checked exceptions.
        waitFor(() -> offMainQuietly(() -> db.notaDao().getAllNotas()).size() == 1);
        Nota nota = offMain(() -> db.notaDao().getAllNotas()).get(0);
        assertEquals("INV-7", nota.nomorNota);
        // The stored date and amount must match the texts shown on the invoice.
        assertEquals(text(invoice, R.id.invoiceDate), nota.tanggalNota);
        assertEquals(text(invoice, R.id.amountCustomer), nota.jumlahBayar);
        // Saving also records the rows as saved items, stored as JSON text in which the name Kopi
        // appears.
        assertTrue(app.getSharedPreferences("SavedItemsPrefs", Context.MODE_PRIVATE)
                .getString("items_array", "").contains("\"name\":\"Kopi\""));
    }

    // Up to API 28 the image goes to shared storage: Save asks for the write permission first.
    @Test
    public void saveOnAnOldDeviceAsksForStorageFirst() {
        Activity invoice = Robolectric.buildActivity(transactionDetail.class).setup().get();
        // SDK_INT is a static field, so the change holds for everything in this sandbox until
        // finally puts it back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            pressFabbAction(invoice, "SAVE");
            assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(invoice).getLastRequestedPermission().requestedPermissions[0]);
            // Before the permission is granted, nothing is written to the storage root.
            assertEquals(0, Environment.getExternalStorageDirectory().list((dir, name) -> name.startsWith("NotaDigital_")).length);
            shadowOf((Application) app).grantPermissions(WRITE_EXTERNAL_STORAGE);
            pressFabbAction(invoice, "SAVE");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // On this path the image lands at the storage root, not in Downloads.
        assertEquals(1, Environment.getExternalStorageDirectory().list((dir, name) -> name.startsWith("NotaDigital_")).length);
        assertEquals("Nota tersimpan di Internal Storage !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheInvoiceImageAndText() {
        Activity invoice = Robolectric.buildActivity(transactionDetail.class).setup().get();
        pressFabbAction(invoice, "SHARE");
        Intent sent = shadowOf(invoice).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through a content URI with the app's provider authority, not through
        // a file path.
        assertEquals("content://com.valsanor.notainvoiceolshop.provider", stream.getScheme() + "://" + stream.getAuthority());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("NOTA KONTAN"));
        // Choosing an action also closes the bar.
        assertFalse(((Fabb) invoice.findViewById(R.id.fabb)).isOpen());
    }

    @Test
    public void stampTogglesOnAndOff() {
        Activity invoice = Robolectric.buildActivity(transactionDetail.class).setup().get();
        pressFabbAction(invoice, "STEMPEL LUNAS");
        assertNotNull(invoice.findViewById(R.id.stempel).getBackground());
        pressFabbAction(invoice, "STEMPEL LUNAS");
        assertNull(invoice.findViewById(R.id.stempel).getBackground());
    }

    @Test
    public void excelExportWritesTheNotasOrSaysThereAreNone() throws Exception {
        transactionDetail invoice = Robolectric.buildActivity(transactionDetail.class).setup().get();
        exportThroughTheMenu(invoice);
        // With no nota in the database, the export only shows a toast and writes no file.
        waitFor(() -> "Saat ini anda belum membuat nota".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, downloads("DataNota_").length);

        Nota nota = new Nota();
        nota.nomorNota = "INV-1";
        nota.namaPelanggan = "Budi";
        nota.tanggalNota = "01-12-2026";
        nota.jumlahBayar = "Rp. 37.500,00";
        offMain(() -> { db.notaDao().insertNota(nota); return null; });
        exportThroughTheMenu(invoice);
        // Both the file and its success toast are waited for, since the export finishes after the
        // menu call returns.
        waitFor(() -> downloads("DataNota_").length == 1
                && ShadowToast.getTextOfLatestToast().startsWith("Ekspor berhasil"));
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(downloads("DataNota_")[0]))) {
            Sheet sheet = wb.getSheet("Data Nota");
            // getLastRowNum is zero-based, so 1 means a header in row 0 and the single nota in row
            // 1.
            assertEquals(1, sheet.getLastRowNum());
            // Columns 1, 2 and 4 hold the number, the customer and the amount; the other columns
            // are not checked.
            assertEquals("INV-1", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("Budi", sheet.getRow(1).getCell(2).getStringCellValue());
            assertEquals("Rp. 37.500,00", sheet.getRow(1).getCell(4).getStringCellValue());
        }
    }

    private static void exportThroughTheMenu(transactionDetail invoice) {
        // The export menu item asks for confirmation first, and the positive button starts it.
        invoice.onOptionsItemSelected(new RoboMenuItem(R.id.action_export_excel));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Fills row 1 with 2 × 15 000, plus other charges of 5 000, tax of 10 and a discount of 1 000:
     * the inputs behind the 37 500 total checked above.
     */
    static void fillTwoKopi(Activity invoice) {
        type(invoice, R.id.description1, "Kopi");
        type(invoice, R.id.qty1, "2");
        type(invoice, R.id.rate1, "15000");
        type(invoice, R.id.otherCharges, "5000");
        type(invoice, R.id.tax, "10");
        type(invoice, R.id.discount, "1000");
    }

    static void pressFabbAction(Activity invoice, String label) {
        Fabb fabb = invoice.findViewById(R.id.fabb);
        // The last child is the main button; tapping it opens the bar so the action labels become
        // shown.
        fabb.getChildAt(fabb.getChildCount() - 1).performClick();
        for (int i = 0; i < fabb.getChildCount(); i++) {
            // Every child is cast to TextView, so all of the bar's children, the main button
            // included, must be TextViews.
            TextView child = (TextView) fabb.getChildAt(i);
            // isShown skips labels that are hidden, and contentEquals compares the CharSequence
            // text without converting it.
            if (child.isShown() && label.contentEquals(child.getText())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no " + label + " on the bar");
    }

    static File[] downloads(String prefix) {
        // listFiles returns null when the folder does not exist, and returning an empty array
        // instead lets callers test length directly.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.startsWith(prefix));
        return files == null ? new File[0] : files;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        // Works for EditText too, since EditText extends TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static <T> T offMain(Callable<T> work) throws Exception {
        // Each call makes a new single-thread executor and blocks on the result. A failure in the
        // work comes back as an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static <T> T offMainQuietly(Callable<T> work) {
        try {
            return offMain(work);
        } catch (Exception e) {
            // Checked exceptions become an AssertionError, so the test fails with the cause
            // attached.
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until the condition holds; fails after 30 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The deadline is only checked while the condition is false, so a condition that is
            // already true returns at once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                // The 20 ms pause gives background threads time to progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs any callbacks posted by the work that made the condition true.
        ShadowLooper.idleMainLooper();
    }
}
