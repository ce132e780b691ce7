/*
 * Exercises TransferReceiptActivity end to end under Robolectric: the disclaimer, the form and its
 * live receipt preview, tiered admin fees, sharing, PDF, WhatsApp, printing, the history dialog
 * with Excel export, the reset, and settings kept across restarts. The TextCanvas shadow records
 * drawn strings because the legacy canvas paints no glyphs, while bottomCode reads the QR or
 * barcode pixels off the preview with ZXing. Helpers such as type, click and select idle the main
 * looper after each action, so watchers and listeners have run before any check. Tests share state
 * through the static recorders and through SharedPreferences, which acceptDisclaimer and some
 * tests seed first.
 */
package com.valsanor.notainvoiceolshop;

import static com.valsanor.notainvoiceolshop.InvoiceTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransferReceiptTest.TextCanvas.class)
public class TransferReceiptTest {

    /** LEGACY canvas that also notes every text drawn and its alignment, since LEGACY paints no text pixels. */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * Both collections are static and thread-safe, so they outlive a single activity and keep
         * entries from any thread. Tests clear drawn just before the step they measure.
         */
        static final List<String> drawn = Collections.synchronizedList(new ArrayList<>());
        /**
         * Keyed by the text itself, so a string drawn twice keeps the alignment of its last draw.
         */
        static final Map<String, Paint.Align> aligns = new ConcurrentHashMap<>();
        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            drawn.add(text);
            aligns.put(text, paint.getTextAlign());
            // Passing the call on keeps the legacy canvas's own bookkeeping intact.
            super.drawText(text, x, y, paint);
        }
    }

    /**
     * Kept so that a test can pause, stop and destroy this same activity before starting a new
     * one.
     */
    private ActivityController<TransferReceiptActivity> controller;
    private TransferReceiptActivity a;

    @Before
    public void acceptDisclaimer() throws Exception {
        prefs("ShopPrefs").edit().putBoolean("has_accepted_disclaimer_v1", true).commit();
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Starts the screen and waits for loadSavedPreferences, which runs on a thread of its own. */
    private void start() {
        controller = Robolectric.buildActivity(TransferReceiptActivity.class).setup();
        a = controller.get();
        // The admin fee field is filled from the loaded preferences, so a non-empty value shows
        // that the load has finished.
        waitFor(() -> text(R.id.et_admin_fee).length() > 0);
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    /**
     * Idling the main looper runs the work posted by text watchers before the caller asserts.
     */
    private void type(int id, String s) { ((EditText) a.findViewById(id)).setText(s); ShadowLooper.idleMainLooper(); }
    private void click(int id) { a.findViewById(id).performClick(); ShadowLooper.idleMainLooper(); }
    private void select(int id, int pos) { ((Spinner) a.findViewById(id)).setSelection(pos); ShadowLooper.idleMainLooper(); }
    private Bitmap preview() {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_receipt_preview)).getDrawable()).getBitmap();
    }
    private String counters() { return text(R.id.tv_today_count) + " / " + text(R.id.tv_today_profit); }
    private static Intent next() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    /**
     * Returns the latest dialog shown anywhere in the app, cast to the AppCompat type that the
     * screen uses.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    static void press(int which) { dialog().getButton(which).performClick(); ShadowLooper.idleMainLooper(); }
    /**
     * Clicks a row in the latest dialog's list, passing no row view and using the position as the
     * id as well.
     */
    static void pickItem(int pos) { ListView l = dialog().getListView(); l.performItemClick(null, pos, pos); ShadowLooper.idleMainLooper(); }

    private void fillForm() {
        type(R.id.et_merchant_name, "TOKO BUDI");
        type(R.id.et_merchant_address, "JL MAWAR 1");
        type(R.id.et_nominal, "50000");
        type(R.id.et_admin_fee, "2500");
        type(R.id.et_recipient_name, "ANI");
        type(R.id.et_account_number, "081234567890");
        type(R.id.et_ref_number, "ABCD123456789");
        type(R.id.et_notes, "BARANG SUDAH DITERIMA");
    }

    /** Text of the code drawn on the preview (QR or barcode), or null when there is none. */
    private String bottomCode() {
        Bitmap b = preview();
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // Fully transparent pixels would read as black and merge with the code's bars, so they are
        // turned into opaque white first.
        for (int i = 0; i < px.length; i++) if ((px[i] >>> 24) == 0) px[i] = 0xFFFFFFFF;
        try {
            // TRY_HARDER makes the reader search the tall receipt more thoroughly. Any failure,
            // including no code at all, becomes null.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))),
                    Map.of(DecodeHintType.TRY_HARDER, true)).getText();
        } catch (Exception e) {
            return null;
        }
    }

    private static String whatsAppMessage(Intent view) throws Exception {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String url = view.getDataString();
        assertTrue(url, url.startsWith("https://api.whatsapp.com/send?phone=6281234567890&text="));
        // Skips the six characters of "&text=" and URL-decodes the rest into the plain message.
        return URLDecoder.decode(url.substring(url.indexOf("&text=") + 6), "UTF-8");
    }

    private static byte[] read(Uri uri) throws Exception {
        // Reads through the app's content resolver, so FileProvider URIs resolve the same way they
        // do on a device.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private static Intent chooserTarget(Intent chooser, String type) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual share intent sits inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        return send;
    }

    @Test
    public void disclaimerShowsUntilAcceptedAndKeluarCloses() {
        // Clearing the prefs removes the flag set by acceptDisclaimer, so the disclaimer dialog
        // appears.
        prefs("ShopPrefs").edit().clear().commit();
        TransferReceiptActivity first = Robolectric.buildActivity(TransferReceiptActivity.class).setup().get();
        assertEquals("KELUAR", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative button closes the whole screen, not just the dialog.
        assertTrue(first.isFinishing());

        Robolectric.buildActivity(TransferReceiptActivity.class).setup();
        AlertDialog disclaimer = dialog();
        assertEquals("SAYA MENGERTI & SETUJU", disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(disclaimer.isShowing());

        Robolectric.buildActivity(TransferReceiptActivity.class).setup();
        // No new dialog appears on the third start, because the latest dialog is still the
        // accepted one. This shows that acceptance is remembered.
        assertSame(disclaimer, dialog());
    }

    @Test
    public void formDrivesPreviewAndSwitchesAndSettingsAreKept() throws Exception {
        start();
        fillForm();
        // 50000 plus the 2500 fee, shown with dots as thousands separators.
        assertEquals("Total Bayar: Rp 52.500", text(R.id.tv_total_bayar));
        // The preview starts 384 pixels wide and becomes 576 after the paper_80 option is chosen.
        assertEquals(384, preview().getWidth());
        click(R.id.rb_paper_80);
        assertEquals(576, preview().getWidth());

        // Each pick differs from the one before it, starting from template 0, so each one fires
        // the listener. Ending on 0 restores the default for the checks below.
        for (int t : new int[] {1, 2, 3, 0}) {
            Bitmap before = preview();
            TextCanvas.drawn.clear();
            select(R.id.spinner_template, t);
            // Each redraw creates a new bitmap instead of painting into the old one.
            assertNotSame(before, preview());
            assertTrue(TextCanvas.drawn.contains("BARANG SUDAH DITERIMA"));
            // Template 3 is the short layout at 660 pixels high, and every other template is 860.
            assertEquals(t == 3 ? 660 : 860, preview().getHeight());
            // On template 3 the date line is drawn left aligned, as the recorder shows.
            if (t == 3) assertEquals(Paint.Align.LEFT, TextCanvas.aligns.get(text(R.id.et_date_time)));
        }
        assertEquals("ABCD123456789", bottomCode()); // QR code by default
        select(R.id.spinner_code_type, 1);
        assertEquals("ABCD123456789", bottomCode()); // Code 128
        select(R.id.spinner_code_type, 2);
        // With code type 2 the preview holds no readable code.
        assertNull(bottomCode());
        select(R.id.spinner_code_type, 0);

        TextCanvas.drawn.clear();
        click(R.id.switch_show_admin_fee);
        assertEquals("Total Bayar: Rp 50.000", text(R.id.tv_total_bayar));
        // With the fee hidden, the receipt shows only the nominal: 50.000 instead of 52.500.
        assertTrue(TextCanvas.drawn.contains("Rp 50.000"));
        assertFalse(TextCanvas.drawn.contains("Rp 52.500"));

        click(R.id.switch_only_8_digit_ref);
        // Only the last eight characters of the 13-character reference are encoded, so
        // ABCD123456789 gives 23456789.
        assertEquals("23456789", bottomCode());

        TextCanvas.drawn.clear();
        click(R.id.switch_enable_watermark);
        // Turning on the watermark reveals its settings block.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_watermark_settings).getVisibility());
        type(R.id.et_watermark_text, "SUDAH BAYAR");
        assertTrue(TextCanvas.drawn.contains("SUDAH BAYAR"));
        select(R.id.spinner_template, 2);
        File logo = new File(a.getCacheDir(), "logo.png");
        // An empty 64 × 64 PNG in the cache is enough to serve as the logo pick.
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(R.id.btn_select_logo);
        // Returns the logo URI through the request that the button started.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(a, "com.valsanor.notainvoiceolshop.provider", logo)));
        assertEquals("Logo Toko berhasil diperbarui!", ShadowToast.getTextOfLatestToast());
        // Picking the logo leaves exactly one persisted URI grant.
        assertEquals(1, a.getContentResolver().getPersistedUriPermissions().size());
        // The standard template grows by the sender block, so the code under it stays whole.
        select(R.id.spinner_template, 0);
        type(R.id.et_sender_name, "ANDI");
        type(R.id.et_sender_bank, "BRI");
        type(R.id.et_sender_account, "1234567");
        // The shortened code still decodes after the sender fields make the receipt longer.
        assertEquals("23456789", bottomCode());
        select(R.id.spinner_template, 2);

        // Destroying the activity and starting again proves that the settings were written to
        // preferences and not just held in views.
        controller.pause().stop().destroy();
        start();
        // Template and logo are restored asynchronously, so the wait covers both before the checks
        // run.
        waitFor(() -> ((Spinner) a.findViewById(R.id.spinner_template)).getSelectedItemPosition() == 2
                && ((ImageView) a.findViewById(R.id.iv_store_logo_preview)).getDrawable() != null);
        assertEquals("TOKO BUDI", text(R.id.et_merchant_name));
        assertEquals("JL MAWAR 1", text(R.id.et_merchant_address));
        assertEquals("2500", text(R.id.et_admin_fee));
        assertEquals("SUDAH BAYAR", text(R.id.et_watermark_text));
        // These are the switch states left by the clicks above: the fee is hidden, and the short
        // reference and the watermark are on.
        assertFalse(((Checkable) a.findViewById(R.id.switch_show_admin_fee)).isChecked());
        assertTrue(((Checkable) a.findViewById(R.id.switch_only_8_digit_ref)).isChecked());
        assertTrue(((Checkable) a.findViewById(R.id.switch_enable_watermark)).isChecked());
    }

    private void addRule(String min, String max, String fee) {
        click(R.id.btn_add_tiered_rule);
        // The add button opens a dialog that holds the three rule fields.
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.et_rule_min_nominal)).setText(min);
        ((EditText) d.findViewById(R.id.et_rule_max_nominal)).setText(max);
        ((EditText) d.findViewById(R.id.et_rule_admin_fee)).setText(fee);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void tieredRulesPickTheFeeByNominal() {
        start();
        // Position 1 is the tiered fee type, which reveals the rules section.
        select(R.id.spinner_admin_fee_type, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_tiered_rules_section).getVisibility());
        addRule("0", "100000", "2500");
        addRule("100001", "1000000", "5000");
        ViewGroup rules = a.findViewById(R.id.ll_tiered_rules_container);
        assertEquals(2, rules.getChildCount());

        type(R.id.et_nominal, "500000");
        // 500000 falls in the 100001 to 1000000 range, so that rule's fee of 5000 is filled in.
        assertEquals("5000", text(R.id.et_admin_fee));
        type(R.id.et_nominal, "50000");
        // 50000 falls in the 0 to 100000 range, giving a fee of 2500 and a total of 52.500.
        assertEquals("2500", text(R.id.et_admin_fee));
        assertEquals("Total Bayar: Rp 52.500", text(R.id.tv_total_bayar));

        addRule("5000", "5000", "1000");
        // Equal bounds are rejected, because the maximum must be strictly greater than the
        // minimum, and no row is added.
        assertEquals("Maksimal Nominal harus lebih besar dari Minimal Nominal", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rules.getChildCount());

        ((ViewGroup) rules.getChildAt(0)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing the second child of the first row removes that rule. The row left is the one
        // starting at 100001, shown as 100.001.
        assertEquals(1, rules.getChildCount());
        assertTrue(((TextView) ((ViewGroup) rules.getChildAt(0)).getChildAt(0)).getText().toString().contains("100.001"));
    }

    @Test
    public void outputsAreSharedPrintedAndCounted() throws Exception {
        start();
        fillForm();
        // The counters start at zero on a fresh start.
        assertEquals("Total: 0 Transaksi / Untung Admin: Rp 0", counters());

        click(R.id.btn_share_receipt);
        Intent share = chooserTarget(next(), "image/png");
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing the image counts one transaction and adds its 2500 fee as profit.
        assertEquals("Total: 1 Transaksi / Untung Admin: Rp 2.500", counters());

        click(R.id.btn_export_pdf);
        Uri pdf = chooserTarget(next(), "application/pdf").getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valsanor.notainvoiceolshop.provider", pdf.getAuthority());
        // ISO-8859-1 maps each byte to one char, so binary PDF data converts without loss and the
        // header can be matched.
        assertTrue(new String(read(pdf), "ISO-8859-1").startsWith("%PDF"));

        click(R.id.btn_send_whatsapp);
        // An account of 081234567890 opens a direct chat link with phone 6281234567890, and the
        // message carries the total including the fee.
        assertTrue(whatsAppMessage(next()).contains("Total   : *Rp 52.500*"));
        type(R.id.et_account_number, "12345");
        click(R.id.btn_send_whatsapp);
        // With the account set to 12345, the same button instead offers an image share through a
        // chooser.
        Intent wa = chooserTarget(next(), "image/png");
        assertNotNull(wa.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(wa.getStringExtra(Intent.EXTRA_TEXT).contains("ABCD123456789"));
        // Three transactions at 2500 each make 7.500.
        assertEquals("Total: 3 Transaksi / Untung Admin: Rp 7.500", counters());

        click(R.id.btn_print_receipt);
        Intent print = next();
        assertEquals(PrintBluetoothActivity.class.getName(), print.getComponent().getClassName());
        // The print screen receives the receipt as the intent's data.
        assertNotNull(print.getData());

        type(R.id.et_pln_token, "12345678901234567890");
        click(R.id.btn_copy_token);
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12345678901234567890", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Printing and copying the token together add one more transaction: 4 × 2500 = 10.000.
        assertEquals("Total: 4 Transaksi / Untung Admin: Rp 10.000", counters());
    }

    @Test
    public void historyListsLoadsDeletesAndExports() throws Exception {
        start();
        type(R.id.et_recipient_name, "ANI");
        // The first record is 10000 with the fee left as loaded, which the counters show to be
        // 2500.
        type(R.id.et_nominal, "10000");
        click(R.id.btn_share_receipt);
        type(R.id.et_recipient_name, "BUDI");
        type(R.id.et_nominal, "20000");
        // The second record has a fee of 3000, so the profit totals 2500 + 3000 = 5.500.
        type(R.id.et_admin_fee, "3000");
        click(R.id.btn_share_receipt);
        assertEquals("Total: 2 Transaksi / Untung Admin: Rp 5.500", counters());
        // Drops the share intents queued so far, so that next() later returns the Excel chooser.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        click(R.id.btn_view_history);
        press(DialogInterface.BUTTON_POSITIVE); // "Tonton Iklan & Buka": no ad loaded, so access is granted
        ListView list = dialog().getListView();
        assertEquals(2, list.getAdapter().getCount());
        // The list is newest first, so the second record heads it.
        assertTrue(list.getAdapter().getItem(0).toString().contains("BUDI"));
        assertTrue(list.getAdapter().getItem(1).toString().contains("ANI"));
        // Tapping a record opens a second list holding the actions for that record.
        pickItem(1);
        pickItem(0); // Muat & Edit
        assertEquals("ANI", text(R.id.et_recipient_name));
        assertEquals("10000", text(R.id.et_nominal));
        // Loading restores the record's own fee, not the one typed last.
        assertEquals("2500", text(R.id.et_admin_fee));

        click(R.id.btn_view_history);
        // Picks the newest record and then its second action. The counters and the list then drop
        // to the one remaining record.
        pickItem(0);
        pickItem(1); // Hapus: BUDI
        assertEquals("Total: 1 Transaksi / Untung Admin: Rp 2.500", counters());
        assertEquals(1, dialog().getListView().getAdapter().getCount());

        press(DialogInterface.BUTTON_NEGATIVE); // Ekspor Excel
        // The dialog's negative button exports an .xls file and offers it through a chooser.
        Uri xls = chooserTarget(next(), "application/vnd.ms-excel").getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valsanor.notainvoiceolshop.provider", xls.getAuthority());
        try (HSSFWorkbook book = new HSSFWorkbook(new java.io.ByteArrayInputStream(read(xls)))) {
            Sheet sheet = book.getSheetAt(0);
            // The remaining record is on row 1, with the recipient in column 4.
            assertEquals("ANI", sheet.getRow(1).getCell(4).getStringCellValue());
            assertEquals("TOTAL KESELURUHAN", sheet.getRow(3).getCell(0).getStringCellValue());
            // The grand total row holds 12500, which is 10000 + 2500 for the one remaining record.
            assertEquals(12500, sheet.getRow(3).getCell(8).getNumericCellValue(), 0);
        }
    }

    @Test
    public void resetKeepsShopFieldsAndHeaderFoldsSettings() {
        start();
        fillForm();
        type(R.id.et_bank_provider, "BCA");
        type(R.id.et_notes, "terima kasih");
        click(R.id.btn_reset_form);
        // Confirms the reset dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        // Only the transaction fields are cleared.
        for (int id : new int[] {R.id.et_nominal, R.id.et_recipient_name, R.id.et_account_number, R.id.et_ref_number}) {
            assertEquals("", text(id));
        }
        assertEquals("TOKO BUDI", text(R.id.et_merchant_name));
        assertEquals("BCA", text(R.id.et_bank_provider));
        assertEquals("2500", text(R.id.et_admin_fee));
        assertEquals("terima kasih", text(R.id.et_notes));
        // With the nominal cleared, the total is just the kept fee of 2.500.
        assertEquals("Total Bayar: Rp 2.500", text(R.id.tv_total_bayar));

        click(R.id.layout_settings_header);
        // The header folds the settings body and swaps the arrow, and a second click unfolds it
        // again.
        assertEquals(View.GONE, a.findViewById(R.id.ll_settings_content_body).getVisibility());
        assertEquals("🔽", text(R.id.tv_toggle_settings_arrow));
        click(R.id.layout_settings_header);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_settings_content_body).getVisibility());
    }

    // The tiered fee's setText re-entered calculateTotal without end.
    @Test
    public void savedTieredRuleSetsFeeWithoutOverflow() throws Exception {
        // Seeds tiered mode with one rule, 0 to 100000 with a fee of 3000, before the screen loads
        // it.
        prefs("ShopPrefs").edit().putInt("admin_fee_type", 1).putString("tiered_admin_rules_json",
                new JSONArray().put(new JSONObject().put("min", 0).put("max", 100000).put("fee", 3000)).toString()).commit();
        start();
        type(R.id.et_nominal, "50000");
        // The rule sets the fee field and the total becomes 53.000. Reaching these checks at all
        // means that setting the fee did not recurse.
        assertEquals("3000", text(R.id.et_admin_fee));
        assertEquals("Total Bayar: Rp 53.000", text(R.id.tv_total_bayar));
    }

    // The default date's watcher stored empty merchant fields over the saved ones.
    // loadSavedPreferences set the views from a worker thread. Such a worker, kept from the
    // prefs here until the screen is laid out, read them after the layout's preview had stored the
    // empty fields too. On the UI thread the settings load first.
    @Test
    public void savedMerchantSurvivesStart() throws Exception {
        prefs("ShopPrefs").edit().putString("merchant_name", "TOKO BUDI")
                .putString("merchant_address", "JL MAWAR 1").putString("admin_fee", "3000").commit();
        synchronized (Class.forName("android.app.ContextImpl")) {
            controller = Robolectric.buildActivity(TransferReceiptActivity.class).setup();
            a = controller.get();
        }
        // The same wait that start uses, run after the lock is released.
        waitFor(() -> text(R.id.et_admin_fee).length() > 0);
        // The saved shop fields must survive the layout pass that follows setup.
        assertEquals("TOKO BUDI", text(R.id.et_merchant_name));
        assertEquals("JL MAWAR 1", text(R.id.et_merchant_address));
        assertEquals("3000", text(R.id.et_admin_fee));
    }

    // The WhatsApp total counted the fee with "show admin fee" off.
    @Test
    public void whatsAppTotalLeavesHiddenFeeOut() throws Exception {
        start();
        fillForm();
        click(R.id.switch_show_admin_fee);
        click(R.id.btn_send_whatsapp);
        String message = whatsAppMessage(next());
        // Hiding the fee takes it out of the WhatsApp total too, leaving 50.000.
        assertTrue(message, message.contains("Total   : *Rp 50.000*"));
    }
}
