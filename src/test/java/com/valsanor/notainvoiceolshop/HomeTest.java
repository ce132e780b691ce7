/*
 * Drives the home screen and two screens reached from it under Robolectric. A click only records
 * the started Intent. Each test reads that Intent back with getNextStartedActivity and, where the
 * next screen matters, builds that activity from the recorded Intent by hand. The last test
 * inspects the about screen's text view directly.
 */
package com.valsanor.notainvoiceolshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void eachCardOpensItsScreen() {
        home activity = Robolectric.buildActivity(home.class).setup().get();
        // Each pair maps a card's view id to the activity class it must start, and the 13 entries
        // are clicked in order.
        Object[][] cards = {
                {R.id.NotaCard, customerDetail.class}, {R.id.servisCard, notaservis.class},
                {R.id.laundryCard, notalaundry.class}, {R.id.bengkelCard, notabengkel.class},
                {R.id.pdfCard, pdf.class}, {R.id.salonCard, salon.class},
                {R.id.galeriCard, Galeri.class}, {R.id.tentangCard, aboutEreceipt.class},
                {R.id.QRCodeCard, qr.class}, {R.id.NotakostCard, notakost.class},
                {R.id.printBluetoothCard, PrintBluetoothActivity.class},
                {R.id.analyticsCard, AnalyticsActivity.class},
                {R.id.strukTransferCard, TransferReceiptActivity.class}};
        for (Object[] card : cards) {
            // getNextStartedActivity removes the Intent it returns, so each assertion sees only
            // the Intent from this click.
            activity.findViewById((Integer) card[0]).performClick();
            assertEquals(((Class<?>) card[1]).getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void servisCardOpensItsOwnFormAndGoesOnToTheInvoice() {
        home activity = Robolectric.buildActivity(home.class).setup().get();
        activity.findViewById(R.id.servisCard).performClick();
        Activity form = Robolectric.buildActivity(notaservis.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The service form is its own screen with its own title. The name typed there must reach
        // the invoice through the Intent that Next passes on.
        assertEquals("Nota Servis", form.getTitle().toString());
        ((EditText) form.findViewById(R.id.customerName)).setText("Sari");
        form.findViewById(R.id.next).performClick();
        Activity invoice = Robolectric.buildActivity(transactionDetail.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        assertEquals("Sari", ((TextView) invoice.findViewById(R.id.customerName)).getText().toString());
    }

    @Test
    public void aboutShowsItsText() {
        Activity about = Robolectric.buildActivity(aboutEreceipt.class).setup().get();
        ViewGroup content = about.findViewById(android.R.id.content);
        // The about text is expected as the first child of the layout's root view, so a change in
        // that nesting breaks the cast.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(text.isShown());
        // contains is case-sensitive, so the lowercase word must appear as written.
        assertTrue(text.getText().toString().contains("nota"));
    }
}
