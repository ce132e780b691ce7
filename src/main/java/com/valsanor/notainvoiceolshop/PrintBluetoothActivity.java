/*
 * Keeps one picked image and at most one open Bluetooth socket to a paired printer, and turns the
 * image into ESC/POS bytes for it. choosePrinter checks the adapter, its state and the connect
 * permission, then lists the bonded devices and passes the chosen one to connect. Connecting and
 * sending run on one background executor, so a print queued after a connect waits for it.
 * printImage and testPrint check their preconditions and build the bytes on the UI thread before
 * send writes them.
 */
package com.valsanor.notainvoiceolshop;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Prints an image (handed in as the intent data, or picked from the gallery) on a paired
 * Bluetooth thermal printer as one ESC/POS raster image.
 */
public class PrintBluetoothActivity extends AppCompatActivity {
    // Serial Port Profile, the service thermal printers offer.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private ImageView ivPreview;
    private RadioButton rb88mm;
    private TextView tvStatus;

    private Bitmap image;
    /**
     * The socket is written on the executor thread and read on the UI thread, so volatile makes a
     * new connection, or its clearing, visible to the print checks.
     */
    private volatile BluetoothSocket socket;
    // One background thread for connecting and sending, so they never overlap.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * It is registered as a field so it exists before the activity starts, which
     * registerForActivityResult needs. A cancelled pick gives a null uri and changes nothing.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) loadImage(uri);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_bluetooth);

        ivPreview = findViewById(R.id.iv_preview);
        rb88mm = findViewById(R.id.rb_88mm);
        tvStatus = findViewById(R.id.tv_status);
        Button btnPickImage = findViewById(R.id.btn_pick_image);
        Button btnConnect = findViewById(R.id.btn_connect_printer);
        Button btnPrint = findViewById(R.id.btn_print);
        Button btnTestPrint = findViewById(R.id.btn_test_print);

        tvStatus.setText(R.string.printer_status_disconnected);

        btnPickImage.setOnClickListener(v -> pickImage.launch("image/*"));
        btnConnect.setOnClickListener(v -> choosePrinter());
        btnPrint.setOnClickListener(v -> printImage());
        btnTestPrint.setOnClickListener(v -> testPrint());

        Uri uri = getIntent().getData();
        if (uri != null) loadImage(uri);
    }

    private void loadImage(Uri uri) {
        Bitmap bitmap = null;
        // openInputStream can return null or throw. In either case, or when the stream does not
        // decode as an image, bitmap stays null and the earlier image is kept.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in != null) bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            toast(getString(R.string.failed_load_image_toast));
            return;
        }
        image = bitmap;
        ivPreview.setImageBitmap(bitmap);
    }

    private void choosePrinter() {
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            toast(getString(R.string.bluetooth_not_supported_toast));
            return;
        }
        if (!adapter.isEnabled()) {
            toast(getString(R.string.bluetooth_disabled_toast));
            return;
        }
        // From Android 12 on, listing bonded devices and connecting need BLUETOOTH_CONNECT, so
        // after granting it the user must tap connect again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1);
            toast(getString(R.string.permission_needed_toast));
            return;
        }

        List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            String name = devices.get(i).getName();
            // Devices without a name are listed by their address, so every dialog row has text.
            names[i] = name != null ? name : devices.get(i).getAddress();
        }
        new AlertDialog.Builder(this)
                .setItems(names, (dialog, which) -> connect(devices.get(which), names[which]))
                .show();
    }

    private void connect(BluetoothDevice device, String name) {
        toast(getString(R.string.printer_selected_toast, name));
        toast(getString(R.string.connecting_toast));
        executor.execute(() -> {
            // Any earlier socket is closed first, so a second choice replaces the first connection
            // instead of leaving it open.
            closeSocket();
            try {
                BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
                // The field is set only after connect returns, so a failed attempt leaves it null
                // and printing refuses to run.
                socket = s;
                runOnUiThread(() -> tvStatus.setText(getString(R.string.printer_status_connected, name)));
            } catch (IOException | SecurityException e) {
                runOnUiThread(() -> tvStatus.setText(R.string.printer_status_disconnected));
            }
        });
    }

    private void printImage() {
        if (image == null) {
            toast(getString(R.string.select_image_first_toast));
            return;
        }
        if (socket == null) {
            toast(getString(R.string.printer_status_disconnected));
            return;
        }
        // The width is 576 dots when the 88 mm option is checked and 384 otherwise. toRaster uses
        // it as the image width, which is 72 or 48 bytes per row.
        int dots = rb88mm.isChecked() ? 576 : 384;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0x1B);
        data.write(0x40); // ESC @: initialise
        byte[] raster = toRaster(image, dots);
        data.write(raster, 0, raster.length);
        data.write('\n');
        data.write('\n');
        data.write('\n');
        send(data.toByteArray(), getString(R.string.print_success_toast));
    }

    private void testPrint() {
        if (socket == null) {
            toast(getString(R.string.printer_status_disconnected));
            return;
        }
        // ESC @ resets the printer, then the test_print_btn string is printed, followed by four
        // line feeds.
        String text = "\u001B@" + getString(R.string.test_print_btn) + "\n\n\n\n";
        send(text.getBytes(), getString(R.string.test_print_toast));
    }

    private void send(byte[] bytes, String doneMessage) {
        // The socket is read once here, so the task writes to the connection that existed when
        // send was called. If that connection was closed in the meantime, the write throws and the
        // failure toast shows.
        BluetoothSocket s = socket;
        executor.execute(() -> {
            try {
                OutputStream out = s.getOutputStream();
                out.write(bytes);
                out.flush();
                runOnUiThread(() -> toast(doneMessage));
            } catch (IOException e) {
                runOnUiThread(() -> toast(getString(R.string.print_failed_toast)));
            }
        });
    }

    /**
     * GS v 0: the bitmap scaled to the paper's dot width, 1 bit per dot, MSB first, 1 = black.
     */
    static byte[] toRaster(Bitmap source, int dots) {
        // The height keeps the aspect ratio: a 1000 by 1500 image at 384 dots becomes 384 by 576,
        // and at least one row is always kept.
        int height = Math.max(1, Math.round(source.getHeight() * (float) dots / source.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(source, dots, height, true);
        int widthBytes = dots / 8;
        byte[] out = new byte[8 + widthBytes * height];
        out[0] = 0x1D;
        out[1] = 0x76;
        out[2] = 0x30;
        out[3] = 0;
        // The width in bytes and the height in dots go low byte first: 48 bytes is sent as 48, 0,
        // and 576 rows as 64, 2.
        out[4] = (byte) (widthBytes & 0xFF);
        out[5] = (byte) ((widthBytes >> 8) & 0xFF);
        out[6] = (byte) (height & 0xFF);
        out[7] = (byte) ((height >> 8) & 0xFF);
        int[] row = new int[dots];
        for (int y = 0; y < height; y++) {
            scaled.getPixels(row, 0, dots, 0, y, dots, 1);
            for (int x = 0; x < dots; x++) {
                int c = row[x];
                int alpha = c >>> 24;
                int luminance = (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000;
                // A dot is black only when its pixel is mostly opaque and dark. Transparent and
                // light pixels stay 0, which prints as white.
                if (alpha >= 128 && luminance < 128) {
                    // Eight dots share a byte, with the leftmost in the top bit: x = 10 sets bit
                    // 0x20 of the row's second byte.
                    out[8 + y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }

    private void closeSocket() {
        BluetoothSocket s = socket;
        // The field is cleared before closing, so the UI-thread checks already see no printer
        // while the close runs.
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown takes no new tasks but lets a queued one finish; the socket is then closed here
        // on the UI thread.
        executor.shutdown();
        closeSocket();
    }
}
