/*
 * Tests printing an image to a paired Bluetooth printer, and every error message on the way, using
 * Robolectric's Bluetooth shadows. start launches the activity with an image URI in its Intent.
 * Connect shows a device list, and print then sends the image to the socket's output stream. The
 * shadow socket's output-stream sink lets the test read those bytes, and assertImage checks the
 * header, the image's edges and the trailing feed. read takes an exact byte count, so each count
 * must match what the activity writes.
 */
package com.valsanor.notainvoiceolshop;

import static com.valsanor.notainvoiceolshop.InvoiceTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PrintBluetoothTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow settings on this adapter set the Bluetooth state each step needs.
     */
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();

    /** A PNG 384 x 100, left half black, right half white, as a file URI. */
    private Uri receiptPng() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(384, 100, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        // Only columns 0 to 191 turn black, which makes the first byte of each printed row all
        // ones and the last byte all zeros.
        for (int y = 0; y < 100; y++) for (int x = 0; x < 192; x++) bmp.setPixel(x, y, Color.BLACK);
        File file = new File(app.getCacheDir(), "struk.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private Activity start(Uri data) {
        return Robolectric.buildActivity(PrintBluetoothActivity.class,
                new Intent(app, PrintBluetoothActivity.class).setData(data)).setup().get();
    }

    private static byte[] read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        // readFully takes exactly n bytes and fails if the stream ends first.
        new DataInputStream(in).readFully(b);
        return b;
    }

    private static void assertImage(byte[] got, int widthBytes, int height) {
        // The first 10 bytes are fixed except for the width in bytes and the height. Each of these
        // is written as a low byte followed by a zero high byte, so both must stay under 256: 48
        // and 100, or 72 and 150.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, 0x30, 0, (byte) widthBytes, 0, (byte) height, 0},
                Arrays.copyOf(got, 10));
        for (int y = 0; y < height; y++) {
            // Eight black pixels pack into one byte with every bit set, so black reads as 0xFF and
            // white as 0.
            assertEquals((byte) 0xFF, got[10 + y * widthBytes]);                    // left edge black
            assertEquals(0, got[10 + y * widthBytes + widthBytes - 1]);            // right edge white
        }
        // Three line feeds end each print job.
        assertArrayEquals(new byte[]{'\n', '\n', '\n'}, Arrays.copyOfRange(got, got.length - 3, got.length));
    }

    @Test
    public void printsHandedInImageOnPairedPrinter() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("RPP02N");
        // With a single bonded device, the printer is the only entry in the connect dialog.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        Activity activity = start(receiptPng());
        activity.findViewById(R.id.btn_connect_printer).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing position 0 connects to that printer, and the status text confirms it once the
        // connection is done.
        dialog.getListView().performItemClick(null, 0, 0);
        TextView status = activity.findViewById(R.id.tv_status);
        waitFor(() -> status.getText().toString().equals("Terhubung: RPP02N"));
        assertEquals("Terhubung: RPP02N", status.getText().toString());

        // This socket is the one the activity wrote to, so its sink holds the printed bytes.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream sink = shadowOf(socket).getOutputStreamSink();

        activity.findViewById(R.id.btn_print).performClick();              // 58 mm: 384 dots
        // At 48 bytes a row (384 / 8) and the image's own height of 100, the job is 2 + 8 + 4 800
        // + 3 = 4 813 bytes.
        assertImage(read(sink, 2 + 8 + 48 * 100 + 3), 48, 100);
        waitFor(() -> "Berhasil dicetak".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Berhasil dicetak", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.rb_88mm).performClick();               // 80 mm: 576 dots
        activity.findViewById(R.id.btn_print).performClick();
        // Scaled to 576 dots, the 384 by 100 image grows by 1.5 to 150 rows of 72 bytes: 2 + 8 +
        // 10 800 + 3 = 10 813 bytes.
        assertImage(read(sink, 2 + 8 + 72 * 150 + 3), 72, 150);

        activity.findViewById(R.id.btn_test_print).performClick();
        // The test page is a two-byte prefix, the 9 characters of "Tes Print" and four line feeds,
        // 15 bytes in all.
        assertEquals("\u001B@Tes Print\n\n\n\n", new String(read(sink, 15)));
        waitFor(() -> "Tes print dikirim".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Tes print dikirim", ShadowToast.getTextOfLatestToast());
        // Nothing beyond the three jobs reached the printer.
        assertEquals(0, sink.available());
    }

    @Test
    public void errorsShowTheirToastAndSendNothing() throws Exception {
        // Each check below removes the previous error's cause before the next click, so the order
        // matters.
        Activity activity = start(null);

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity.findViewById(R.id.btn_connect_printer).performClick();
        assertEquals("Perangkat ini tidak mendukung Bluetooth", ShadowToast.getTextOfLatestToast());
        // The supported flag is static on the shadow class, so it is set back before the next
        // check.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        shadowOf(adapter).setEnabled(false);
        activity.findViewById(R.id.btn_connect_printer).performClick();
        assertEquals("Bluetooth mati. Nyalakan Bluetooth terlebih dahulu", ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        activity.findViewById(R.id.btn_connect_printer).performClick();    // BLUETOOTH_CONNECT not granted
        assertEquals("Izin Bluetooth diperlukan untuk mencetak", ShadowToast.getTextOfLatestToast());
        // Without the permission, no device list is shown.
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.btn_print).performClick();
        assertEquals("Pilih gambar terlebih dahulu", ShadowToast.getTextOfLatestToast());

        // A URI for a file that does not exist makes loading fail as soon as the activity starts.
        start(Uri.fromFile(new File(app.getCacheDir(), "missing.png")));
        assertEquals("Gagal memuat gambar", ShadowToast.getTextOfLatestToast());

        Activity withImage = start(receiptPng());
        withImage.findViewById(R.id.btn_print).performClick();
        assertEquals("Printer belum terhubung", ShadowToast.getTextOfLatestToast());
        withImage.findViewById(R.id.btn_test_print).performClick();
        assertEquals("Printer belum terhubung", ShadowToast.getTextOfLatestToast());

        // Robolectric hands every RFCOMM request the same socket: nothing reached it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
    }
}
