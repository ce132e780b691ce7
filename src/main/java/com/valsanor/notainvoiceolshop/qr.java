/*
 * Rebuilds the QR bitmap from the EditText on every text change through
 * TransferReceiptActivity.generateQrCodeBitmap, shows it, and keeps the latest bitmap in a field.
 * The save button writes that field as a PNG into the public Downloads folder, named by the
 * current time.
 */
package com.valsanor.notainvoiceolshop;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the QR code of the typed text as it changes, and saves it as a PNG in Downloads.
 */
public class qr extends AppCompatActivity {

    /**
     * Passed to generateQrCodeBitmap as the size of each code.
     */
    private static final int QR_SIZE = 512;

    private EditText teks;
    private ImageView img;
    private Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);

        teks = findViewById(R.id.teks);
        img = findViewById(R.id.img);
        Button save = findViewById(R.id.save);

        teks.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // A fresh code is made for every edit. Clearing the text passes null to
                // setImageBitmap, which empties the view.
                qrBitmap = text.isEmpty() ? null : TransferReceiptActivity.generateQrCodeBitmap(text, QR_SIZE);
                img.setImageBitmap(qrBitmap);
            }
        });

        save.setOnClickListener(v -> saveQrCode());
    }

    private void saveQrCode() {
        if (qrBitmap == null) { // also when the text is empty: afterTextChanged clears it
            Toast.makeText(this, "Masukkan teks terlebih dahulu", Toast.LENGTH_SHORT).show();
            return;
        }
        // The pattern ddMMyyyy_HHmmss makes names unique only to the second. A second save within
        // the same second opens the same file name, and FileOutputStream overwrites the earlier
        // file.
        String timestamp = new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.getDefault()).format(new Date());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "QR_" + timestamp + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Toast.makeText(this, "QR Code tersimpan di " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            // A failure to open or write the file lands here, such as FileNotFoundException when
            // Downloads cannot be written.
            Toast.makeText(this, "Gagal menyimpan QR Code", Toast.LENGTH_SHORT).show();
        }
    }
}
