/*
 * Collects the NotaDigital_*.jpg files from the folder that transactionDetail saves into, sorts
 * them newest first into one list, and shows that list in a RecyclerView through an inner adapter.
 * The list is filled once in onCreate before the adapter is set, so the adapter reads a fixed
 * list. A tap on a row opens that file in a full-screen dialog, and Glide loads the pictures for
 * both the rows and the dialog.
 */
package com.valsanor.notainvoiceolshop;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the invoice images transactionDetail saved (NotaDigital_*.jpg), newest first. Tapping one
 * shows it full size.
 */
public class Galeri extends AppCompatActivity {

    private final List<File> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galeri);

        RecyclerView recyclerView = findViewById(R.id.recyclerview_gallery_images);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        loadImages();
        recyclerView.setAdapter(new GalleryAdapter());

        if (images.isEmpty()) {
            Toast.makeText(this, "Belum ada nota yang disimpan", Toast.LENGTH_SHORT).show();
        }
    }

    // The same folder transactionDetail.saveLayoutAsImage writes to.
    private File notaFolder() {
        // Before Android 11 the images sit at the root of external storage; from Android 11 on
        // they sit in the public Downloads folder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return Environment.getExternalStorageDirectory();
        }
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private void loadImages() {
        File[] files = notaFolder().listFiles((dir, name) -> name.startsWith("NotaDigital_") && name.endsWith(".jpg"));
        // listFiles gives null when the folder is missing or cannot be read. The list then stays
        // empty and onCreate shows the empty-list toast.
        if (files == null) {
            return;
        }
        images.addAll(Arrays.asList(files));
        // Newest first; files saved in the same second fall back to their names.
        images.sort((a, b) -> {
            // Comparing b before a puts the larger modification time, the newer file, first. Equal
            // times compare names in reverse, so NotaDigital_2.jpg comes before NotaDigital_1.jpg.
            int byTime = Long.compare(b.lastModified(), a.lastModified());
            return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
        });
    }

    private void showFullImage(File file) {
        // Each call builds a new dialog, and its close button dismisses it.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.activity_full_view);
        ImageView imgFull = dialog.findViewById(R.id.img_full);
        Button btnClose = dialog.findViewById(R.id.btn_close);
        Glide.with(this).load(file).into(imgFull);
        btnClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            final TextView number;
            final ImageView image;
            final TextView name;

            Holder(View itemView) {
                super(itemView);
                number = itemView.findViewById(R.id.gallery_number);
                image = itemView.findViewById(R.id.imgGallery);
                name = itemView.findViewById(R.id.txt_image_name);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            File file = images.get(position);
            // Rows are numbered from 1 in list order, so the newest image is number 1.
            holder.number.setText(String.valueOf(position + 1));
            holder.name.setText(file.getName());
            Glide.with(Galeri.this).load(file).into(holder.image);
            // The listener captures this row's file, so a recycled holder gets a fresh listener on
            // each bind.
            holder.itemView.setOnClickListener(v -> showFullImage(file));
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }
}
