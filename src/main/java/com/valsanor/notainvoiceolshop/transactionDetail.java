/*
 * Builds an editable sales invoice of ten item rows, keeps every computed amount in step while the
 * user types, and turns the finished page into a JPEG to save or share. onCreate binds each row's
 * views into five parallel arrays indexed 0 to 9, registers the crop and background pickers, and
 * attaches text watchers that all end in updateAllCalculations. Saving or sharing also remembers
 * new item name and price pairs in SharedPreferences and inserts a Nota record through NotaDao on
 * a worker thread. The spreadsheet export reads every stored Nota back and writes them to an .xls
 * file in Downloads, gated behind a rewarded ad. Shop details come from the first User record, and
 * the logo from a Base64 string in preferences.
 */
package com.valsanor.notainvoiceolshop;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.valsanor.notainvoiceolshop.DAO.NotaDao;
import com.valsanor.notainvoiceolshop.DAO.UserDao;
import com.valsanor.notainvoiceolshop.Database.AppDatabase;
import com.valsanor.notainvoiceolshop.EntityModelClass.Nota;
import com.valsanor.notainvoiceolshop.EntityModelClass.User;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.hbisoft.fabb.Fabb;
import com.hbisoft.fabb.FabbListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import org.json.JSONObject;

public class transactionDetail extends AppCompatActivity {
    /**
     * Two minutes in milliseconds (2 × 60 × 1000 = 120000). showInterstitial skips the ad when
     * less than this has passed since lastInterstitialShowTime.
     */
    private static final long INTERSTITIAL_COOLDOWN_MS = 2 * 60 * 1000;
    public static final int PERMISSION_REQUEST_CAMERA = 1;
    private ImageButton kembali;
    /**
     * Set by loadAd once an ad is loaded and cleared again when the ad is shown, so null means no
     * interstitial is ready.
     */
    private InterstitialAd mInterstitialAd;
    public final int REQUEST_CODE_ASK_PERMISSIONS=1;
    /**
     * Built in initFormatters; it formats totFinal with the "Rp. " symbol, dot grouping and two
     * comma decimals for the amount field.
     */
    DecimalFormat currencyIndonesia;
    private Bitmap bitmap;
    private static final int PICK_IMAGE_REQUEST = 1;
    ImageView profile;
    TextView shopNam, shopAddres, gstNumbe, shopEmai, shopMobil, shopRekening;
    private Uri mImageUri;
    Fabb fabb;
    SharedPreferences sp;
    RelativeLayout invoicePage;
    public static int count;
    /**
     * Holds a loaded rewarded interstitial. It is cleared when the ad is dismissed or fails to
     * show, and reloading starts at that point.
     */
    private RewardedInterstitialAd rewardedInterstitialAd;
    /**
     * Reset to false just before each rewarded ad is shown and set by the reward callback. The
     * dismissal callback reads it to decide whether the export runs.
     */
    private boolean isRewardedEarned = false;
    private static final String TAG = "transactionDetail";
    TextView customerAddress, customerMobile, customerName, terbilangTextView;
    EditText invoiceNo, invoiceDate, amountCustomer, otherCharges, tax, total, discount;
    /**
     * Index i of each of these arrays belongs to on-screen row i + 1. Every loop in this class
     * runs 0..9 and assumes all ten slots were bound in onCreate.
     */
    EditText[] sNos = new EditText[10];
    EditText[] descriptions = new EditText[10];
    EditText[] qtys = new EditText[10];
    EditText[] rates = new EditText[10];
    EditText[] amounts = new EditText[10];
    /**
     * qty × rate for each row, recomputed in full on every call to updateAllCalculations.
     */
    double[] lineTotals = new double[10];
    /**
     * Grand total after other charges, tax and discount. Only updateAllCalculations writes it, and
     * the amount text and the words are taken from it.
     */
    double totFinal = 0.0;
    AppDatabase db;
    UserDao userDao;
    Bitmap bmp;
    /**
     * Static, so the value survives this instance. It is set in onCreate to the day the screen was
     * opened, in dd-MM-yyyy form.
     */
    public static String date;
    private static final int PICK_FROM_GALLERY = 1;
    /**
     * Static, set in onCreate to the clock time (HH:mm:ss) at which the screen was opened.
     */
    public static String time;
    NotaDao notaDao; // DAO untuk Nota
    /**
     * Registered in onCreate because activity result launchers must be registered before the
     * activity reaches the started state. It is launched from openGalleryForProfile.
     */
    private ActivityResultLauncher<CropImageContractOptions> cropImageLauncher; // Deklarasi di level kelas

    /**
     * Static, so the interstitial cooldown holds across separate openings of this screen within
     * the same process.
     */
    private static long lastInterstitialShowTime = 0;
    String imageCheck = "notUploaded";
    /**
     * Plain number format with '.' grouping and ',' decimals, up to two places. For example,
     * 1500000 becomes "1.500.000" and 2.5 becomes "2,5".
     */
    DecimalFormat numberIndonesia;
    /**
     * Receives the image chosen in openGalleryBackground and sets it as the invoice page
     * background.
     */
    private ActivityResultLauncher<Intent> startActivityForResultBackground;
    private static final int REQUEST_CODE_WRITE_STORAGE = 1001;
    private static final int REQUEST_CODE_SAVE_STORAGE = 1002;
    ImageView stempel;



    String strBackground;
    String dirpath;

    /**
     * Inflates the menu resource, then adds two items with the literal ids 998 and 999.
     * onOptionsItemSelected tests these ids first, so they must not clash with ids in right_menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.right_menu, menu);

        // SHOW_AS_ACTION_ALWAYS keeps both entries in the action bar instead of the overflow menu.
        menu.add(0, 998, 0, "📦 Barang").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 999, 1, "🎨 Warna").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Checks the two literal ids first, then the export item, then the background choices. Any id
     * not handled here goes to the superclass, which reports it as unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == 998) { // Ganti ID ini jika Anda mengubahnya di atas
            showSavedItemsDialog();
            return true; // Beritahu sistem bahwa klik sudah dihandle
        }
        if (id == 999) {
            showColorPickerDialog();
            return true;
        }

        if (id == R.id.action_export_excel) {
            exportNotaToExcel();
            return true;
        }

        // Aksi untuk memilih latar belakang
        switch (id) {
            case R.id.Aestetik:
                invoicePage.setBackgroundResource(R.drawable.a5);
                return true;
            case R.id.Ancient_Paper:
                invoicePage.setBackgroundResource(R.drawable.b8);
                return true;
            case R.id.Asik:
                invoicePage.setBackgroundResource(R.drawable.a3);
                return true;
            case R.id.Bahagia:
                invoicePage.setBackgroundResource(R.drawable.a8);
                return true;
            case R.id.Bunga:
                invoicePage.setBackgroundResource(R.drawable.a1);
                return true;
            case R.id.Ceria:
                invoicePage.setBackgroundResource(R.drawable.a2);
                return true;
            case R.id.Crystal:
                invoicePage.setBackgroundResource(R.drawable.b1);
                return true;
            case R.id.Flower:
                invoicePage.setBackgroundResource(R.drawable.b9);
                return true;
            case R.id.Gray_Flower:
                invoicePage.setBackgroundResource(R.drawable.b3);
                return true;
            case R.id.Green_Brush:
                invoicePage.setBackgroundResource(R.drawable.b7);
                return true;

            case R.id.Jaring:
                invoicePage.setBackgroundResource(R.drawable.a11);
                return true;

            case R.id.Jewel:
                invoicePage.setBackgroundResource(R.drawable.b4);
                return true;
            case R.id.Kertas:
                invoicePage.setBackgroundResource(R.drawable.a10);
                return true;

            case R.id.Leaf:
                invoicePage.setBackgroundResource(R.drawable.b5);
                return true;
            case R.id.Modern:
                invoicePage.setBackgroundResource(R.drawable.a9);
                return true;

            case R.id.Nasikuning:
                invoicePage.setBackgroundResource(R.drawable.a4);
                return true;


            case R.id.Old_paper:
                invoicePage.setBackgroundResource(R.drawable.b2);
                return true;
            case R.id.Paper:
                invoicePage.setBackgroundResource(R.drawable.paper);
                return true;
            case R.id.Pink:
                invoicePage.setBackgroundResource(R.drawable.a6);
                return true;
            case R.id.Simpel:
                invoicePage.setBackgroundResource(R.drawable.a7);
                return true;
            case R.id.Square:
                invoicePage.setBackgroundResource(R.drawable.b6);
                return true;
            case R.id.anakmuda:
                invoicePage.setBackgroundResource(R.drawable.a12);
                return true;
            case R.id.biru:
                invoicePage.setBackgroundResource(R.drawable.a13);
                return true;
            case R.id.galery:
                openGalleryBackground(); // Memanggil metode pemilih gambar untuk latar belakang
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Appends to the "items_array" JSON list in SavedItemsPrefs every row that has both a
     * description and a rate and whose name is not stored yet, ignoring case. For example, if
     * "Kopi" is stored and the rows hold "kopi"/"5.000" and "Teh"/"3.000", only Teh is added. The
     * price is kept as the typed text, thousands dots included.
     */
    private void saveItemsToPreferences() {
        SharedPreferences prefs = getSharedPreferences("SavedItemsPrefs", MODE_PRIVATE);
        String jsonArrayString = prefs.getString("items_array", "[]");

        try {
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            // Names are compared in lower case, so "Teh" and "TEH" count as the same item.
            List<String> existingNames = new ArrayList<>();

            // Ambil semua nama yang sudah tersimpan ke dalam list untuk pengecekan
            for (int i = 0; i < jsonArray.length(); i++) {
                // getString throws when an entry has no "name". The catch below then abandons the
                // whole save, so nothing from this nota is stored.
                existingNames.add(jsonArray.getJSONObject(i).getString("name").toLowerCase());
            }

            boolean isChanged = false;
            for (int i = 0; i < 10; i++) {
                String name = descriptions[i].getText().toString().trim();
                String price = rates[i].getText().toString().trim();

                // Hanya simpan jika nama tidak kosong, harga tidak kosong, DAN nama belum ada di database
                if (!name.isEmpty() && !price.isEmpty() && !existingNames.contains(name.toLowerCase())) {
                    JSONObject itemObj = new JSONObject();
                    itemObj.put("name", name);
                    itemObj.put("price", price);
                    jsonArray.put(itemObj);

                    // Tambahkan ke list agar nama yang sama di baris bawah nota tidak disimpan dobel
                    existingNames.add(name.toLowerCase());
                    isChanged = true;
                }
            }

            // Preferences are written only when at least one item was added, which avoids a write
            // on every save.
            if (isChanged) {
                prefs.edit().putString("items_array", jsonArray.toString()).apply();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the stored items in a dialog. Three parallel arrays are filled from the same JSON
     * entries, so the clicked index `which` picks the matching name and price.
     */
    private void showSavedItemsDialog() {
        SharedPreferences prefs = getSharedPreferences("SavedItemsPrefs", MODE_PRIVATE);
        String jsonArrayString = prefs.getString("items_array", "[]");

        try {
            JSONArray jsonArray = new JSONArray(jsonArrayString);

            // An empty list shows a hint toast and no dialog.
            if (jsonArray.length() == 0) {
                Toast.makeText(this, "Belum ada data barang tersimpan. Silakan buat nota terlebih dahulu.", Toast.LENGTH_LONG).show();
                return;
            }

            String[] itemDisplayNames = new String[jsonArray.length()];
            String[] itemNames = new String[jsonArray.length()];
            String[] itemPrices = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject itemObj = jsonArray.getJSONObject(i);
                itemNames[i] = itemObj.getString("name");
                itemPrices[i] = itemObj.getString("price");
                // The price is shown exactly as it was stored, for example "Kopi  (Rp 5.000)".
                itemDisplayNames[i] = itemNames[i] + "  (Rp " + itemPrices[i] + ")";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pilih Barang Tersimpan");

            // Picking an entry fills the first row whose description is empty.
            builder.setItems(itemDisplayNames, (dialog, which) -> {
                fillEmptyRow(itemNames[which], itemPrices[which]);
            });

            // clear() removes every key in the SavedItemsPrefs file, not only items_array.
            builder.setNeutralButton("Hapus Semua Data", (dialog, which) -> {
                prefs.edit().clear().apply();
                Toast.makeText(this, "Data barang dibersihkan!", Toast.LENGTH_SHORT).show();
            });

            builder.setPositiveButton("Tutup", null);
            builder.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the chosen item into the first row whose description is blank after trimming. A row
     * counts as empty by its description alone, so a row that has only a quantity keeps that
     * quantity and gets its rate replaced. Setting the rate fires that row's
     * ThousandSeparatorTextWatcher, which reformats the text and recalculates the totals.
     */
    private void fillEmptyRow(String namaBarang, String hargaBarang) {
        boolean filled = false;

        // Looping baris 1 sampai 10 di layar
        for (int i = 0; i < 10; i++) {
            String currentDesc = descriptions[i].getText().toString().trim();

            // Jika kolom deskripsi baris ke-i kosong, timpa langsung!
            if (currentDesc.isEmpty()) {
                descriptions[i].setText(namaBarang);
                rates[i].setText(hargaBarang);
                int targetFocus = i;
                // Posting runs requestFocus after the current UI message, once the setText calls
                // have been handled. The attachment check skips the focus if the row has left the
                // window in the meantime.
                qtys[i].post(() -> {
                    if (qtys[targetFocus].isAttachedToWindow()) {
                        qtys[targetFocus].requestFocus();
                    }
                });

                filled = true;

                // Munculkan toast konfirmasi
                Toast.makeText(this, namaBarang + " ditambahkan ke Baris " + (i + 1), Toast.LENGTH_SHORT).show();
                break;
            }
        }

        // Kalau semua 10 baris sudah terisi penuh
        if (!filled) {
            Toast.makeText(this, "Semua baris sudah penuh!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps the chosen list index to a text colour and a lighter accent used for hints. Choice 0
     * and the default case both use the app's primary colours. The colours are then applied to the
     * whole invoice page and to the floating action button.
     */
    private void showColorPickerDialog() {
        // Daftar pilihan warna yang tersedia
        final String[] colorOptions = {
                "Hitam (Default)", "Putih", "Kuning", "Merah", "Biru", "Ungu", "Hijau"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Pilih Warna Teks & Garis Tabel");
        builder.setItems(colorOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int primaryColor;
                int accentColor; // Warna untuk hint dan border
                switch (which) {
                    case 0: // Hitam (Default)
                        primaryColor = ContextCompat.getColor(transactionDetail.this, R.color.colorPrimaryDark);
                        accentColor = ContextCompat.getColor(transactionDetail.this, R.color.colorPrimary);
                        break;
                    case 1: // Putih
                        primaryColor = Color.WHITE;
                        accentColor = Color.parseColor("#E0E0E0");
                        break;
                    case 2: // Kuning
                        primaryColor = Color.parseColor("#FFEB3B");
                        accentColor = Color.parseColor("#FFF59D");
                        break;
                    case 3: // Merah
                        primaryColor = Color.parseColor("#F44336");
                        accentColor = Color.parseColor("#EF9A9A");
                        break;
                    case 4: // Biru
                        primaryColor = Color.parseColor("#2196F3");
                        accentColor = Color.parseColor("#90CAF9");
                        break;
                    case 5: // Ungu
                        primaryColor = Color.parseColor("#9C27B0");
                        accentColor = Color.parseColor("#CE93D8");
                        break;
                    case 6: // Hijau
                        primaryColor = Color.parseColor("#4CAF50");
                        accentColor = Color.parseColor("#A5D6A7");
                        break;
                    default:
                        primaryColor = ContextCompat.getColor(transactionDetail.this, R.color.colorPrimaryDark);
                        accentColor = ContextCompat.getColor(transactionDetail.this, R.color.colorPrimary);
                        break;
                }
                // Terapkan tema ke SELURUH layar
                applyThemeToView(invoicePage, primaryColor, accentColor);

                // Terapkan warna yang sama ke tombol Fabb
                if (fabb != null) {
                    fabb.setMainFabBackgroundColor(primaryColor);
                    fabb.setMainFabonOpenedColor(primaryColor);
                    fabb.setAllActionsBackground(primaryColor);
                }
            }
        });
        builder.show();
    }

    /**
     * Walks the view tree depth first from the given view. A TextView, which includes EditText,
     * gets the primary text colour and the accent hint colour. Any view apart from the four listed
     * ids has its background tinted, and LinearLayout dividers are tinted as well. The four
     * excluded ids only skip the tint on their own background; their children are still visited.
     */
    private void applyThemeToView(View view, int primaryColor, int accentColor) {
        // Kasus 1: Pewarnaan radikal pada elemen TeksView (termasuk yang di dalam TableRow)
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextColor(primaryColor);
            // Mengubah warna hint
            textView.setHintTextColor(accentColor);
        }

        // Kasus 2: Pewarnaan garis tabel dan elemen lainnya dengan mengecualikan background/stempel/gambar
        if (view.getId() != R.id.invoicePage &&
                view.getId() != R.id.Profile &&
                view.getId() != R.id.kembali &&
                view.getId() != R.id.stempel) {

            // mutate() gives this view its own drawable state, so the tint does not spread to
            // other views that use the same drawable resource. SRC_ATOP paints the colour only
            // where the drawable already has pixels, so a border keeps its shape and changes
            // colour.
            Drawable background = view.getBackground();
            if (background != null) {
                background.mutate().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

        // ViewGroup harus diperiksa secara spesifik untuk dividerDrawable (terutama TableLayout)
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            // Mencari divider dari LinearLayout (digunakan untuk garis-garis tabel di nota)
            if (group instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) group;
                Drawable divider = linearLayout.getDividerDrawable();
                if (divider != null) {
                    // Mengubah warna divider agar sesuai tema
                    divider.mutate().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
                }
            }

            // Rekursi untuk semua anak
            for (int i = 0; i < group.getChildCount(); i++) {
                applyThemeToView(group.getChildAt(i), primaryColor, accentColor);
            }
        }
    }

    /**
     * The steps run in a set order. The launchers are registered first, as the framework requires.
     * initFormatters runs before any watcher or the final updateAllCalculations uses the formats.
     * The FAB listener refers to fields such as kembali that are assigned later, which is fine
     * because it only runs on a later user press.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_detail);

        // On a successful crop, the image is scaled down, shown as the logo, PNG-encoded and
        // stored as Base64 under "dp" in profilePicture, and the startup code below reads it back.
        // PNG is lossless, so the quality argument of 50 has no effect on it. A cancelled crop
        // with no error does nothing.
        cropImageLauncher = registerForActivityResult(new CropImageContract(), result -> {
            if (result.isSuccessful()) {
                Uri resultUri = result.getUriContent();
                if (resultUri != null) {
                    try {
                        // Ambil Bitmap yang sudah diskalakan untuk ditampilkan di ImageView
                        bmp = getScaledBitmapFromUri(resultUri);

                        // Tampilkan bmp yang sudah diskalakan ke ImageView
                        profile.setImageBitmap(bmp);
                        // Siapkan output stream untuk konversi Base64
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        // Kompresi Bitmap ke format PNG dengan kualitas 50 (dari skala 0-100)
                        bmp.compress(Bitmap.CompressFormat.PNG,50, baos);

                        byte[] imageBytes = baos.toByteArray();
                        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                        sp.edit()
                                .putString("dp", encodedImage)
                                .apply();

                        Toast.makeText(this, "Logo berhasil diunggah dan dipotong!", Toast.LENGTH_SHORT).show();

                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Gagal memproses gambar: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "Gagal mendapatkan URI gambar.", Toast.LENGTH_LONG).show();
                }
            } else {
                Exception error = result.getError();
                if (error != null) {
                    Log.e("CropImage", "Kesalahan cropping: " + error.getMessage(), error);
                    Toast.makeText(this, "Kesalahan cropping: " + error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The chosen picture is decoded at a reduced size and set as the page background. It is
        // not stored anywhere, so it lasts only as long as this activity instance.
        this.startActivityForResultBackground = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null && data.getData() != null) {
                            Uri selectedImageUri = data.getData();

                            Bitmap backgroundBitmap = null;
                            try {
                                backgroundBitmap = getScaledBitmapFromUri(selectedImageUri);
                            } catch (Exception e) {

                                Log.e("Background", "Gagal load bitmap", e);
                                Toast.makeText(this, "Gagal memuat gambar", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if (backgroundBitmap != null) {

                                // This local variable shadows the field but finds the same view.
                                RelativeLayout invoicePage = findViewById(R.id.invoicePage);
                                invoicePage.setBackground(new BitmapDrawable(getResources(), backgroundBitmap));


                            }
                        } else {
                            Toast.makeText(this, "Gagal mengambil gambar", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        initFormatters();
        // A one-element array, so the anonymous listener can change the count. An odd count shows
        // the stamp and an even one removes it. The first press sees 1 and shows the stamp, the
        // second sees 2 and clears it.
        final int[] stampPresses = {1};

        stempel = findViewById(R.id.stempel);

        fabb = findViewById(R.id.fabb);
        // Three actions are configured: save, share and the paid stamp.
        fabb.setNumberOfActions(3);
        fabb.setMainFabBackgroundColor(getResources().getColor(R.color.colorPrimary));
        fabb.setMainFabonOpenedColor(getResources().getColor(R.color.white));
        fabb.setActionOneText("SAVE");
        fabb.setActionTwoText("SHARE");
        fabb.setActionThreeText("STEMPEL LUNAS");
        fabb.setAllActionsBackground(getResources().getColor(R.color.colorPrimary));
        fabb.dismissOnOutsideClicked(false);

        fabb.isOpen();
        fabb.setEventListener(new FabbListener() {
            @Override
            public void onFabbActionOnePressed() {
                if (requestStoragePermissionIfMissing()) return;
                saveItemsToPreferences();
                saveNotaToDatabase();
                // Drawing skips views marked GONE, so the back button and the FAB are left out of
                // the captured image even before the next layout pass. They are shown again only
                // when the capture returned true.
                kembali.setVisibility(View.GONE);
                fabb.setVisibility(View.GONE);
                if (saveLayoutAsImage()) {
                    kembali.setVisibility(View.VISIBLE);
                    fabb.setVisibility(View.VISIBLE);
                    showInterstitial();
                }
            }

            @Override
            public void onFabbTwoPressed() {
                if (requestStoragePermissionIfMissing()) return;
                saveItemsToPreferences();
                saveNotaToDatabase();
                kembali.setVisibility(View.GONE);
                fabb.setVisibility(View.GONE);
                if (shareLayoutAsImage()) {
                    kembali.setVisibility(View.VISIBLE);
                    fabb.setVisibility(View.VISIBLE);
                    showInterstitial();
                }
            }
            @Override
            public void onFabbThreePressed() {
                if (stampPresses[0] % 2 != 0) {
                    stempel.setBackgroundResource(R.drawable.stempellunas);
                } else {
                    stempel.setBackgroundResource(0);
                }
                stampPresses[0]++;

            }
            @Override
            public void onFabbMainPressed() {

            }


            @Override
            public void onFabbOpened() {

            }

            @Override
            public void onFabbClosed() {

            }
        });

        // Both ad kinds start loading at once, so an ad may be ready by the time the user saves or
        // exports.
        loadAd();
        loadRewardedInterstitialAd();

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // sp and profile must be set before the stored logo is read. The crop callback above also
        // writes through sp.
        sp = getSharedPreferences("profilePicture", MODE_PRIVATE);
        profile = findViewById(R.id.Profile); // Inisialisasi 'profile' lebih dulu

        // An empty or missing "dp" means no logo was saved, and the layout's own image stays.
        if (!sp.getString("dp","").equals("")) {
            // Reverses the Base64 encoding from the crop callback back into image bytes, and then
            // into a bitmap for Glide.
            byte[] imageBytes = Base64.decode(sp.getString("dp", ""), Base64.DEFAULT);
            Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            Glide.with(this).load(decodedImage).into(profile);
        }
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGalleryForProfile();
            }
        });

        // Inisialisasi semua View dan variabel lainnya
        invoicePage = findViewById(R.id.invoicePage);
        invoiceNo = findViewById(R.id.invoiceNo);
        invoiceDate = findViewById(R.id.invoiceDate);
        customerName = findViewById(R.id.customerName);
        customerMobile = findViewById(R.id.customerMobile);
        customerAddress = findViewById(R.id.customerAddress);

        terbilangTextView = findViewById(R.id.terbilangTextView);

        // Binds layout rows 1 to 10 to array slots 0 to 9.
        sNos[0] = findViewById(R.id.sNo1);
        descriptions[0] = findViewById(R.id.description1);
        qtys[0] = findViewById(R.id.qty1);
        rates[0] = findViewById(R.id.rate1);
        amounts[0] = findViewById(R.id.amount1);
        sNos[1] = findViewById(R.id.sNo2);
        descriptions[1] = findViewById(R.id.description2);
        qtys[1] = findViewById(R.id.qty2);
        rates[1] = findViewById(R.id.rate2);
        amounts[1] = findViewById(R.id.amount2);
        sNos[2] = findViewById(R.id.sNo3);
        descriptions[2] = findViewById(R.id.description3);
        qtys[2] = findViewById(R.id.qty3);
        rates[2] = findViewById(R.id.rate3);
        amounts[2] = findViewById(R.id.amount3);
        sNos[3] = findViewById(R.id.sNo4);
        descriptions[3] = findViewById(R.id.description4);
        qtys[3] = findViewById(R.id.qty4);
        rates[3] = findViewById(R.id.rate4);
        amounts[3] = findViewById(R.id.amount4);
        sNos[4] = findViewById(R.id.sNo5);
        descriptions[4] = findViewById(R.id.description5);
        qtys[4] = findViewById(R.id.qty5);
        rates[4] = findViewById(R.id.rate5);
        amounts[4] = findViewById(R.id.amount5);
        sNos[5] = findViewById(R.id.sNo6);
        descriptions[5] = findViewById(R.id.description6);
        qtys[5] = findViewById(R.id.qty6);
        rates[5] = findViewById(R.id.rate6);
        amounts[5] = findViewById(R.id.amount6);
        sNos[6] = findViewById(R.id.sNo7);
        descriptions[6] = findViewById(R.id.description7);
        qtys[6] = findViewById(R.id.qty7);
        rates[6] = findViewById(R.id.rate7);
        amounts[6] = findViewById(R.id.amount7);
        sNos[7] = findViewById(R.id.sNo8);
        descriptions[7] = findViewById(R.id.description8);
        qtys[7] = findViewById(R.id.qty8);
        rates[7] = findViewById(R.id.rate8);
        amounts[7] = findViewById(R.id.amount8);
        sNos[8] = findViewById(R.id.sNo9);
        descriptions[8] = findViewById(R.id.description9);
        qtys[8] = findViewById(R.id.qty9);
        rates[8] = findViewById(R.id.rate9);
        amounts[8] = findViewById(R.id.amount9);
        sNos[9] = findViewById(R.id.sNo10);
        descriptions[9] = findViewById(R.id.description10);
        qtys[9] = findViewById(R.id.qty10);
        rates[9] = findViewById(R.id.rate10);
        amounts[9] = findViewById(R.id.amount10);

        // The amount cells are turned off because updateAllCalculations fills them.
        for (int row = 0; row < 10; row++) {
            sNos[row].setEnabled(true);
            amounts[row].setEnabled(false);
        }

        tax = findViewById(R.id.tax);
        otherCharges = findViewById(R.id.otherCharges);
        total = findViewById(R.id.total);
        // total and amountCustomer are computed fields, so the user cannot edit them.
        total.setEnabled(false);
        discount = findViewById(R.id.discount);
        amountCustomer = findViewById(R.id.amountCustomer);
        amountCustomer.setEnabled(false);
        shopNam = findViewById(R.id.shopNam);
        shopRekening = findViewById(R.id.shopRekening);
        shopAddres = findViewById(R.id.shopAddres);
        shopMobil = findViewById(R.id.shopMobil);
        shopEmai = findViewById(R.id.shopEmai);
        gstNumbe = findViewById(R.id.gstNumbe);
        kembali = findViewById(R.id.kembali);
        // The DAOs are fetched here. The worker tasks and saveNotaToDatabase use them later.
        db = AppDatabase.getInstance(this);
        userDao = db.userDao();
        notaDao = db.notaDao();

        Intent intent = getIntent();
        String name = intent.getStringExtra("CUSTOMER_NAME");
        String mobile = intent.getStringExtra("CUSTOMER_MOBILE");
        String address = intent.getStringExtra("CUSTOMER_ADDRESS");
        String pincode = intent.getStringExtra("CUSTOMER_PINCODE");
        customerName.setText(name);
        customerMobile.setText(mobile);
        // The address and the postcode are joined with a space into one line.
        customerAddress.setText(address+" "+pincode);
        // Dapatkan tanggal hari ini dan set ke invoiceDate
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        date = simpleDateFormat.format(new Date());
        invoiceDate.setText(date);
        invoiceDate.setEnabled(true);
        invoiceNo.setText("");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        time = timeFormat.format(new Date());

        // An empty account number hides the line. shareLayoutAsImage checks the same visibility,
        // so the account also drops out of the share text.
        SharedPreferences shopPrefs = getSharedPreferences("ShopPrefs", MODE_PRIVATE);
        String rekeningTersimpan = shopPrefs.getString("rekening", "");

        if (!rekeningTersimpan.isEmpty()) {
            // Jika terisi, tampilkan datanya
            shopRekening.setText("No.Rek : " + rekeningTersimpan);
            shopRekening.setVisibility(View.VISIBLE);
        } else {
            // Jika kosong, biarkan Label dan TextView-nya menghilang
            shopRekening.setVisibility(View.GONE);
        }

        // The DAO is queried off the main thread. The view updates go back through runOnUiThread
        // because views may only be touched on the main thread. Only the first User record
        // supplies the shop details.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            List<User> allUsers = userDao.getAllUsers();
            if (allUsers != null && !allUsers.isEmpty()) {
                User currentUser = allUsers.get(0);
                runOnUiThread(() -> {
                    shopMobil.setText(currentUser.getshopMobil());
                    shopNam.setText(currentUser.getshopNam());
                    shopAddres.setText(currentUser.getshopAddres()+" "+currentUser.getshopPincod());
                    shopEmai.setText(currentUser.getshopEmai());
                    gstNumbe.setText(currentUser.getGstNumbe());
                });
            }
        });
        executor.shutdown(); // Its thread ends once the task is done.

        // Attached only to quantity and tax, which take plain numbers. Rate, other charges and
        // discount use ThousandSeparatorTextWatcher, which recalculates by itself after
        // reformatting, so every input path ends in updateAllCalculations.
        TextWatcher calculationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateAllCalculations();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };

        for (int w = 0; w < 10; w++) {
            qtys[w].addTextChangedListener(calculationWatcher);
            rates[w].addTextChangedListener(new ThousandSeparatorTextWatcher(rates[w]));

        }

        otherCharges.addTextChangedListener(new ThousandSeparatorTextWatcher(otherCharges));

        tax.addTextChangedListener(calculationWatcher);
        discount.addTextChangedListener(new ThousandSeparatorTextWatcher(discount));





        kembali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Runs once at startup so the amount fields start empty and the words label has its
        // prefix.
        updateAllCalculations();
    }

    /**
     * Sets up both number formats with '.' grouping and ',' decimals. With these settings, 1500000
     * in the currency format is written with the "Rp. " symbol followed by 1.500.000,00.
     */
    private void initFormatters() {
        Locale idLocale = new Locale("id", "ID");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(idLocale);
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        numberIndonesia = new DecimalFormat("#,##0.##", symbols);

        symbols.setCurrencySymbol("Rp. ");
        symbols.setMonetaryDecimalSeparator(',');
        currencyIndonesia = (DecimalFormat) DecimalFormat.getCurrencyInstance(idLocale);
        currencyIndonesia.setDecimalFormatSymbols(symbols);
        // In the pattern, ¤ is replaced by the currency symbol set above, and the pattern fixes
        // exactly two decimals.
        currencyIndonesia.applyPattern("¤ #,##0.00");
    }


    /**
     * Reads a field as a number, and returns 0 when it is empty or cannot be parsed. A formatted
     * field has its thousands dots removed, so "1.500.000" gives 1500000. Such fields never hold a
     * comma, because ThousandSeparatorTextWatcher strips every non-digit. A plain field takes a
     * comma as the decimal mark, so "2,5" gives 2.5.
     */
    private double parseHelper(EditText et, boolean isFormatted) {
        String str = et.getText().toString();
        if (str.isEmpty()) {
            return 0f;
        }
        try {
            if (isFormatted) {
                return Double.parseDouble(str.replaceAll("\\.", ""));
            } else {
                return Double.parseDouble(str.replace(',', '.'));
            }
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Recomputes every figure from the current field text. For example, qty 2 and rate "5.000"
     * make a line total of 10000. With tax "10" and discount "500", the tax is 10% of 10000 = 1000
     * and totFinal is 10000 + 1000 − 500 = 10500, read as "Sepuluh Ribu Lima Ratus Rupiah".
     */
    private void updateAllCalculations() {
        double subTot = 0;
        for (int j = 0; j < 10; j++) {
            double q = parseHelper(qtys[j], false);
            double r = parseHelper(rates[j], true);
            lineTotals[j] = q * r;
            // A row's amount is left blank only when both its quantity and its rate are empty. A
            // typed zero shows "0".
            if (lineTotals[j] == 0f && qtys[j].getText().toString().isEmpty() && rates[j].getText().toString().isEmpty()) {
                amounts[j].setText("");
            } else {
                amounts[j].setText(numberIndonesia.format(lineTotals[j]));
            }
            subTot += lineTotals[j];
        }

        double other = parseHelper(otherCharges, true);
        // Tax is a percentage, so it is parsed as a plain number and divided by 100 below.
        double taxRate = parseHelper(tax, false);
        double disc = parseHelper(discount, true);

        double sumBeforeTax = subTot + other;
        double taxVal = sumBeforeTax * (taxRate / 100);
        totFinal = sumBeforeTax + taxVal - disc;
        boolean allEmpty = subTot == 0f && other == 0f && taxRate == 0f && disc == 0f;
        if (allEmpty) {
            total.setText("");
        } else {
            // The total field shows the subtotal of the item rows only. The grand total goes to
            // amountCustomer.
            total.setText(numberIndonesia.format(subTot));
        }

        // The amount and the words are cleared only when all four inputs are zero.
        if (totFinal != 0f || !allEmpty) {
            amountCustomer.setText(currencyIndonesia.format(totFinal));
            long longVal = 0L;
            if (!Double.isNaN(totFinal) && !Double.isInfinite(totFinal)) {
                // The cast drops the fraction, so 10500.75 is spelled as 10500. NaN or infinity
                // leaves the value at 0.
                longVal = (long) totFinal;
            }
            // Batasi nilai agar sesuai dengan rentang yang didukung
            longVal = Math.max(0, Math.min(longVal, 999999999999999L));
            String words = convertToIndonesianWords(longVal);
            terbilangTextView.setText("Terbilang : " + capitalizeFirstLetter(words) + " Rupiah");
        } else {
            amountCustomer.setText("");
            terbilangTextView.setText("Terbilang : ");
        }
    }

    /**
     * Keeps a money field in dotted thousands form while the user types, then recalculates. One
     * instance belongs to one field, and current remembers the text this watcher last wrote.
     */
    private class ThousandSeparatorTextWatcher implements TextWatcher {
        private EditText editText;
        private String current = "";

        public ThousandSeparatorTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Removes every non-digit, parses the rest as a long and writes it back grouped, with the
         * cursor at the end. Typing 3 after "15.000" gives "150003", shown as "150.003". A comma
         * is dropped too, so "2,5" becomes 25. More than about 19 digits overflow a long and clear
         * the field.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (s == null) return;
            if (s.length() == 0) {
                Selection.removeSelection(s);
            }
            if (!s.toString().equals(current)) {
                // The listener is detached while setText runs, so its own edit does not call
                // afterTextChanged again. It is attached again afterwards.
                editText.removeTextChangedListener(this);
                String newStr = s.toString();
                String cleanStr = newStr.replaceAll("[^\\d]", "");

                if (!cleanStr.isEmpty()) {
                    try {
                        long value = Long.parseLong(cleanStr);
                        String formatted = numberIndonesia.format(value);
                        current = formatted;
                        editText.setText(formatted);
                        if(formatted.length()>0){
                            editText.setSelection(formatted.length());
                        }
                    } catch (NumberFormatException e) {
                        current = "";
                        editText.setText("");
                    }
                } else {
                    current = "";
                    editText.setText("");
                }
                editText.addTextChangedListener(this);

                // These fields carry no calculationWatcher, so the totals are refreshed from here.
                updateAllCalculations();
            }
        }
    }

    /**
     * Opens the crop screen with a fixed 1:1 ratio, an oval guide, and rotation and flipping
     * allowed. No source URI is passed, so the crop library handles picking the picture. The
     * result arrives in the cropImageLauncher callback registered in onCreate.
     */
    private void openGalleryForProfile() {
        // Konfigurasi opsi crop
        CropImageOptions cropImageOptions = new CropImageOptions();
        cropImageOptions.guidelines = CropImageView.Guidelines.ON; // Tampilkan garis panduan crop
        cropImageOptions.aspectRatioX = 1; // Rasio X untuk crop
        cropImageOptions.aspectRatioY = 1; // Rasio Y untuk crop
        cropImageOptions.cropShape = CropImageView.CropShape.OVAL; // Bentuk area crop (oval/lingkaran)
        cropImageOptions.fixAspectRatio = true; // Pertahankan rasio aspek
        cropImageOptions.allowRotation = true;
        cropImageOptions.allowFlipping = true;

        // Buat kontrak opsi untuk launcher
        CropImageContractOptions options = new CropImageContractOptions(null, cropImageOptions);

        // Luncurkan activity cropping
        cropImageLauncher.launch(options);
    }

    /**
     * Asks for an image with ACTION_PICK. If launching that throws, for example because no app
     * handles it, it tries again with ACTION_GET_CONTENT.
     */
    private void openGalleryBackground() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResultBackground.launch(intent); // Pakai launcher
        } catch (Exception e) {
            // Fallback jika tidak ada app galeri → pakai GET_CONTENT
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResultBackground.launch(intent);
        }
    }
    /**
     * Results for this screen come through the launchers registered in onCreate. This override
     * only forwards to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The view text is read on the main thread before the insert is handed to a worker thread.
     * jumlahBayar is stored as the formatted currency text, and the spreadsheet export writes that
     * text as it is. An insert failure is only logged, and the user sees no message.
     */
    private void saveNotaToDatabase() {
        // 1. Ambil data dari TextView dan EditText di UI
        String nomorNota = invoiceNo.getText().toString();
        String namaPelanggan = customerName.getText().toString();
        String tanggalNota = invoiceDate.getText().toString();
        String jumlahBayar = amountCustomer.getText().toString();

        // 2. Buat objek Nota baru dan isi dengan data yang diambil
        Nota nota = new Nota();
        nota.nomorNota = nomorNota;
        nota.namaPelanggan = namaPelanggan;
        nota.tanggalNota = tanggalNota;
        nota.jumlahBayar = jumlahBayar;

        // 3. Simpan objek ke database dalam background thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                notaDao.insertNota(nota);
            } catch (Exception e) {
                Log.e("SaveNota", "Gagal menyimpan nota ke DB", e);
            }
        });
        executor.shutdown(); // Its thread ends once the task is done.
    }

    /**
     * Up to API 28 the nota image is written to shared storage, which needs the write permission.
     * When it is missing it is requested and true is returned; the user presses again once it is
     * granted.
     */
    private boolean requestStoragePermissionIfMissing() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_SAVE_STORAGE);
        return true;
    }

    /**
     * On API 28 and below, with write access missing, it requests both storage permissions under
     * REQUEST_CODE_WRITE_STORAGE, and onRequestPermissionsResult carries on from there. Otherwise
     * it goes straight to the ad prompt.
     */
    private void exportNotaToExcel() {
        // Untuk Android 10 (API 29) ke atas, kita tidak lagi memerlukan izin WRITE_EXTERNAL_STORAGE.
        // Namun, untuk kompatibilitas dengan Android versi lama, kita tetap memeriksanya.
        String permission = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { // Untuk Android 9 (Pie) dan di bawahnya
            permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        if (permission != null && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Jika izin dibutuhkan tapi belum diberikan, minta izin dari pengguna
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CODE_WRITE_STORAGE);
        } else {
            // Jika izin sudah ada (atau tidak dibutuhkan), tampilkan iklan untuk ekspor
            showRewardedInterstitialIntro();
        }
    }

    /**
     * Asks the user to watch an ad first. Only the positive button goes on to the ad and the
     * export; cancelling does nothing.
     */
    private void showRewardedInterstitialIntro() {
        new AlertDialog.Builder(this)
                .setTitle("📊 Ekspor Nota ke Excel")
                .setMessage("Tonton iklan singkat untuk mengekspor nota ke format Excel (.xls).")
                .setPositiveButton("🎬 Tonton Iklan & Ekspor", (dialog, which) -> {
                    showRewardedInterstitial();
                })
                .setNegativeButton("Batal", (dialog, which) -> {
                    dialog.dismiss();
                })
                .setCancelable(true)
                .show();
    }

    /**
     * When an ad is loaded, the export waits for the dismissal callback in
     * loadRewardedInterstitialAd and runs only if the reward was earned. When none is ready, it
     * exports right away and starts loading the next ad.
     */
    private void showRewardedInterstitial() {
        if (rewardedInterstitialAd != null) {
            isRewardedEarned = false;
            rewardedInterstitialAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    isRewardedEarned = true;
                    Log.d(TAG, "User earned reward from Rewarded Interstitial Ad.");
                }
            });
        } else {
            Log.d(TAG, "The rewarded interstitial ad wasn't ready yet.");
            Toast.makeText(this, "Iklan belum siap. Menjalankan ekspor...", Toast.LENGTH_SHORT).show();
            // Jika iklan tidak siap, langsung jalankan logika ekspor
            executeExport();
            loadRewardedInterstitialAd();
        }
    }

    /**
     * The callbacks decide the export. Dismissal after a reward exports, and failing to show
     * exports anyway. Both clear the field and load a new ad. A failed load only clears the field;
     * the next attempt comes from showRewardedInterstitial when it finds no ad.
     */
    private void loadRewardedInterstitialAd() {
        RewardedInterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(), new RewardedInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
                        rewardedInterstitialAd = ad;
                        rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                rewardedInterstitialAd = null;
                                if (isRewardedEarned) {
                                    executeExport();
                                }
                                loadRewardedInterstitialAd(); // Muat iklan berikutnya
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                rewardedInterstitialAd = null;
                                Log.e(TAG, "Gagal menampilkan Rewarded Interstitial: " + adError.getMessage());
                                executeExport(); // Jika gagal tampil, tetap jalankan ekspornya
                                loadRewardedInterstitialAd();
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        rewardedInterstitialAd = null;
                        Log.e(TAG, "Gagal memuat Rewarded Interstitial: " + loadAdError.getMessage());
                    }
                });
    }

    /**
     * Shows the interstitial only when one is loaded and the cooldown has passed. For example, an
     * ad shown at time t blocks a press at t + 90 s (90000 < 120000) but allows one at t + 121 s.
     * After it is shown, the ad's own callbacks clear mInterstitialAd and load the next one on
     * dismissal.
     */
    private void showInterstitial() {
        long currentTime = System.currentTimeMillis();
        if (mInterstitialAd != null && (currentTime - lastInterstitialShowTime > INTERSTITIAL_COOLDOWN_MS)) {
            mInterstitialAd.show(this);
            lastInterstitialShowTime = currentTime; // Perbarui waktu tampil terakhir
        } else {
            if (mInterstitialAd == null) {
                Log.d(TAG, "The interstitial ad wasn't ready yet.");
            } else {
                // Jika tidak bisa tampil karena cooldown
                Log.d(TAG, "Interstitial is on cooldown.");
            }

        }

    }

    // Logika ekspor semua nota ke file Excel di folder Downloads
    private void executeExport() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            List<Nota> allNotas = notaDao.getAllNotas();

            if (allNotas == null || allNotas.isEmpty()) {
                runOnUiThread(() -> Toast.makeText(transactionDetail.this, "Saat ini anda belum membuat nota", Toast.LENGTH_LONG).show());
                return;
            }

            // HSSFWorkbook writes the older binary .xls format, which matches the file extension
            // below.
            Workbook wb = new HSSFWorkbook();
            Sheet sheet = wb.createSheet("Data Nota");
            Row headerRow = sheet.createRow(0);
            String[] headers = {"ID", "Nomor Nota", "Nama Pelanggan", "Tanggal Nota", "Jumlah Bayar"};
            for (int i = 0; i < headers.length; i++) {
                headerRow.createCell(i).setCellValue(headers[i]);
            }

            // Row 0 is the header, so nota i goes into sheet row i + 1.
            for (int i = 0; i < allNotas.size(); i++) {
                Nota nota = allNotas.get(i);
                Row dataRow = sheet.createRow(i + 1);
                dataRow.createCell(0).setCellValue(nota.id);
                dataRow.createCell(1).setCellValue(nota.nomorNota);
                dataRow.createCell(2).setCellValue(nota.namaPelanggan);
                dataRow.createCell(3).setCellValue(nota.tanggalNota);
                dataRow.createCell(4).setCellValue(nota.jumlahBayar);
            }

            // The name has minute resolution. Two exports within the same minute get the same
            // name, and FileOutputStream replaces the earlier file.
            String fileName = "DataNota_" + new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(new Date()) + ".xls";

            FileOutputStream fos = null;
            try {
                File publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!publicDownloads.exists()) {
                    publicDownloads.mkdirs();
                }

                File finalFile = new File(publicDownloads, fileName);
                fos = new FileOutputStream(finalFile);
                wb.write(fos);
                runOnUiThread(() -> Toast.makeText(transactionDetail.this, "Ekspor berhasil! Tersimpan di folder Downloads", Toast.LENGTH_LONG).show());
            } catch (IOException e) {
                Log.e("ExportExcel", "Gagal menulis file Excel", e);
                runOnUiThread(() -> Toast.makeText(transactionDetail.this, "Gagal mengekspor file: " + e.getMessage(), Toast.LENGTH_LONG).show());
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    wb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        executor.shutdown(); // Its thread ends once the task is done.
    }

    /**
     * Continues the flow that asked for the permission. A grant for the export request shows the
     * ad prompt. A grant for PICK_FROM_GALLERY opens the background picker. A result for
     * REQUEST_CODE_SAVE_STORAGE matches neither branch, which is why the save and share buttons
     * rely on a second press. Only the first grant result is checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_WRITE_STORAGE) {
            // Periksa apakah izin diberikan
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Jika izin diberikan, lanjutkan proses ekspor (menampilkan iklan dulu)
                showRewardedInterstitialIntro();
            } else {
                // Jika ditolak, beri tahu pengguna
                Toast.makeText(this, "Izin penyimpanan ditolak. Ekspor dibatalkan.", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == PICK_FROM_GALLERY) { // Izin galeri untuk background
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGalleryBackground();
            } else {
                Toast.makeText(this, "Izin akses galeri ditolak untuk background.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Draws the view into a new bitmap of its current size. It returns null when the view has not
     * been measured yet. ARGB_8888 uses 4 bytes per pixel, so a 1080 × 2000 page takes about 8.6
     * MB.
     */
    private Bitmap getBitmapFromView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            // View belum diukur atau tidak terlihat
            return null;
        }
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);

        // view.draw also paints the view's own background as part of normal drawing. The white
        // fill matters only when the view has no background, so the JPEG does not turn transparent
        // areas black.
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE); // Default background jika tidak ada
        }
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Captures the invoice page, writes it as a JPEG file and opens the share sheet with the file
     * and a text summary. The return value reports only whether the capture worked. Write or share
     * errors show a toast and still return true, and the FAB handler then shows the buttons again.
     */
    public boolean shareLayoutAsImage() {
        Bitmap bitmap = getBitmapFromView(invoicePage);

        if (bitmap == null) {
            Toast.makeText(this, "Gagal membuat gambar nota.", Toast.LENGTH_SHORT).show();
            return false;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // JPEG at quality 100 drops the alpha channel, so the white fill from getBitmapFromView
        // decides how areas without a background look.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        String shareRekening = shopRekening.getVisibility() == View.VISIBLE ? "\n" + shopRekening.getText().toString() : "";

        // The text summary repeats the invoice number, customer, date and amount. It also carries
        // the account number only when that line is visible.
        String message = "NOTA KONTAN" + "\n-----------------------------\nNo." + invoiceNo.getText()+"\n-----------------------------"+ "\nYth. Kepada : " + customerName.getText() + "\nAlamat : " + customerAddress.getText() + "\nTanggal : " + invoiceDate.getText() + "\nSejumlah : " + amountCustomer.getText() + "\n\nHormat Kami" + "\n\n" + shopNam.getText() + shareRekening + "\n\n\nTerimakasih atas Kepercayaan Anda !";

        // The file name has second resolution, so saves in different seconds do not overwrite each
        // other.
        String timestamp = new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.getDefault()).format(new Date());

        File imageFile;
        String savedMessage;
        // Below API 30 the file goes to the root of shared storage. From API 30 on it goes to the
        // public Downloads folder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // For Android 10 (Q) and below
            imageFile = new File(Environment.getExternalStorageDirectory() + File.separator + "NotaDigital_" + timestamp + "_.jpg");
            savedMessage = "Nota tersimpan di Internal Storage !";
        } else { // For Android 11 (R) and above, save to the public Downloads folder
            imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "NotaDigital_" + timestamp + "_.jpg");
            savedMessage = "Nota tersimpan di Folder Download Internal Storage !";
        }

        FileOutputStream fileOutputStream = null;

        try {
            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }

            fileOutputStream = new FileOutputStream(imageFile);
            fileOutputStream.write(bytes.toByteArray());
            bytes.flush();
            bytes.close(); // Close ByteArrayOutputStream
            fileOutputStream.close(); // Close FileOutputStream
            Toast.makeText(this, savedMessage, Toast.LENGTH_SHORT).show(); // Only once the file is written

            // The authority must match a FileProvider declared in the manifest, and that
            // provider's paths must cover the folder chosen above, or getUriForFile throws.
            Uri fileUri = FileProvider.getUriForFile(this, "com.valsanor.notainvoiceolshop.provider", imageFile);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.setType("image/jpeg");
            // The grant flags let the receiving app open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(intent);

        } catch (IOException e) {
            Log.e(TAG, "Gagal membagikan nota", e);
            Toast.makeText(this, "Gagal membagikan nota.", Toast.LENGTH_SHORT).show();
        } finally {
            // Closes the stream when the write failed; after a success this does nothing.
            try {
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException ignored) {}
        }
        return true;
    }


    /**
     * Same capture and save as shareLayoutAsImage, but it only saves the file and has it scanned
     * instead of sharing it.
     */
    public boolean saveLayoutAsImage() {
        Bitmap bitmap = getBitmapFromView(invoicePage);

        if (bitmap == null) {
            Toast.makeText(this, "Gagal membuat gambar nota.", Toast.LENGTH_SHORT).show();
            return false;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        String timestamp = new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.getDefault()).format(new Date());

        File imageFile;
        String savedMessage;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // For Android 10 (Q) and below
            imageFile = new File(Environment.getExternalStorageDirectory() + File.separator + "NotaDigital_" + timestamp + "_.jpg");
            savedMessage = "Nota tersimpan di Internal Storage !";
        } else { // For Android 11 (R) and above, save to the public Downloads folder
            imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "NotaDigital_" + timestamp + "_.jpg");
            savedMessage = "Nota tersimpan di Folder Download Internal Storage !";
        }

        FileOutputStream fileOutputStream = null;

        try {
            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }

            fileOutputStream = new FileOutputStream(imageFile);
            fileOutputStream.write(bytes.toByteArray());
            bytes.flush();
            bytes.close(); // Close ByteArrayOutputStream
            fileOutputStream.close(); // Close FileOutputStream
            Toast.makeText(this, savedMessage, Toast.LENGTH_SHORT).show(); // Only once the file is written

            // Inform the system media scanner to make the image appear in gallery
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(imageFile));
            sendBroadcast(mediaScanIntent);

        } catch (IOException e) {
            Log.e(TAG, "Gagal menyimpan nota", e);
            Toast.makeText(this, "Gagal menyimpan nota.", Toast.LENGTH_SHORT).show();
        } finally {
            // Closes the stream when the write failed; after a success this does nothing.
            try {
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException ignored) {}
        }
        return true;
    }

    /**
     * The back button on the page calls this too, and finish closes the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Loads one interstitial into mInterstitialAd. Once it is shown the field is cleared, and a
     * new load starts when the ad is dismissed. A failed show or a failed load does not start
     * another load from here.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/1111111111", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                Log.i("transactionDetail", "onAdLoaded");
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d("TAG", "The ad was dismissed.");
                        loadAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d("TAG", "The ad failed to show.");
                    }


                    @Override
                    public void onAdShowedFullScreenContent() {
                        mInterstitialAd = null;
                        Log.d("TAG", "The ad was shown.");
                    }
                });
            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("transactionDetail", loadAdError.getMessage());
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Upper-cases the first character and returns null or empty input unchanged.
     */
    private String capitalizeFirstLetter(String s) {
        if (s == null || s.isEmpty()) {
            return s;

        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }


    /**
     * Spells a whole rupiah amount in Indonesian words. The number is split into groups of
     * triliun, miliar, juta, ribu and units, and each group is spelled by convertThreeDigits. For
     * example, 1250000 gives juta 1 → "Satu Juta" and ribu 250 → "Dua Ratus Lima Puluh Ribu", so
     * the result is "Satu Juta Dua Ratus Lima Puluh Ribu". Groups larger than 999 can occur only
     * without the caller's clamp.
     */
    public String convertToIndonesianWords(long number) {
        if (number == 0) {
            return "Nol";
        }
        if (number < 0) {
            // Math.abs of Long.MIN_VALUE overflows and stays negative, so recursing on it would
            // never end. This guard returns fixed words instead.
            if (number == Long.MIN_VALUE) {
                return "Minus Angka Terlalu Kecil";
            }
            return "Minus " + convertToIndonesianWords(Math.abs(number));
        }

        // Indexed by digit. It runs up to 11 because Indonesian has special words for 10 (Sepuluh)
        // and 11 (Sebelas); 12 to 19 are built as "<digit> Belas".
        String[] satuan = {"", "Satu", "Dua", "Tiga", "Empat", "Lima", "Enam", "Tujuh", "Delapan", "Sembilan", "Sepuluh", "Sebelas"};
        // Indexed by the tens digit. Slots 0 and 1 are empty because numbers below 20 are spelled
        // elsewhere.
        String[] puluhan = {"", "", "Dua Puluh", "Tiga Puluh", "Empat Puluh", "Lima Puluh", "Enam Puluh", "Tujuh Puluh", "Delapan Puluh", "Sembilan Puluh"};

        class Helper {
            /**
             * Spells 1..999 and returns an empty string for 0. For 115: h = 1 gives "Seratus",
             * leaving 15, which is at least 12, so it becomes "Lima Belas", giving "Seratus Lima
             * Belas". For 111 the leftover 11 uses satuan directly, giving "Seratus Sebelas".
             */
            String convertThreeDigits(int n) {
                StringBuilder sb = new StringBuilder();
                if (n <= 0) {
                    return "";
                }
                if (n >= 100) {
                    int h = n / 100;
                    if (h < satuan.length) {
                        sb.append(h == 1 ? "Seratus" : satuan[h] + " Ratus");
                    }
                    n %= 100;
                    if (n > 0) sb.append(" ");
                }
                if (n >= 20) {
                    int p = n / 10;
                    if (p < puluhan.length) {
                        sb.append(puluhan[p]);
                    }
                    // After the tens are taken off, at most a single digit is left, and the branch
                    // below spells it through satuan.
                    n %= 10;
                    if (n > 0) sb.append(" ");
                }
                if (n > 0 && n < 12) {
                    if (n < satuan.length) {
                        sb.append(satuan[n]);
                    }
                } else if (n >= 12) {
                    int s = n % 10;
                    if (s < satuan.length) {
                        if (n > 10 && n < 20) {
                            sb.append(satuan[s]).append(" Belas");
                        } else {
                            sb.append(satuan[s]);
                        }
                    }
                }
                // The trim removes a trailing space in case a later part added nothing.
                return sb.toString().trim();
            }
        }

        Helper helper = new Helper();
        StringBuilder resultWords = new StringBuilder();

        long remainder = number;

        long triliun = remainder / 1_000_000_000_000L;
        if (triliun > 0) {
            resultWords.append(helper.convertThreeDigits((int) triliun)).append(" Triliun ");
            remainder %= 1_000_000_000_000L;
        }
        long miliar = remainder / 1_000_000_000;
        if (miliar > 0) {
            resultWords.append(helper.convertThreeDigits((int) miliar)).append(" Miliar ");
            remainder %= 1_000_000_000;
        }
        long juta = remainder / 1_000_000;
        if (juta > 0) {
            resultWords.append(helper.convertThreeDigits((int) juta)).append(" Juta ");
            remainder %= 1_000_000;
        }
        long ribu = remainder / 1_000;
        if (ribu > 0) {
            // Indonesian says "Seribu" rather than "Satu Ribu" for 1000–1999, just as the hundreds
            // say "Seratus".
            if (ribu == 1) {
                resultWords.append("Seribu ");
            } else {
                resultWords.append(helper.convertThreeDigits((int) ribu)).append(" Ribu ");
            }
            remainder %= 1_000;
        }

        if (remainder > 0) {
            resultWords.append(helper.convertThreeDigits((int) remainder));
        }

        // Each group adds a trailing space, and the final trim removes the last one.
        return resultWords.toString().trim();
    }

    /**
     * Decodes an image at reduced size in two passes over the content stream. The first pass reads
     * only the dimensions. The stream is then used up, so it is opened again for the real decode.
     * It returns null when the provider gives no stream or the header cannot be read.
     */
    private Bitmap getScaledBitmapFromUri(Uri uri) throws IOException {
        InputStream input = getContentResolver().openInputStream(uri);
        if (input == null) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888; // penting untuk transparansi!

        BitmapFactory.decodeStream(input, null, options);
        input.close();

        if (options.outWidth == -1 || options.outHeight == -1) {
            return null;
        }

        // The sample size comes from the longest side divided by 2048. For 5000 × 3000 the ratio
        // is about 2.44, which gives sample size 2 and a 2500 × 1500 bitmap. The result is
        // therefore only roughly bounded, not capped at 2048.
        int originalSize = Math.max(options.outHeight, options.outWidth);
        double ratio = originalSize > 2048 ? (originalSize / 2048.0) : 1.0;

        BitmapFactory.Options finalOptions = new BitmapFactory.Options();
        finalOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        finalOptions.inPreferredConfig = Bitmap.Config.ARGB_8888; // pertahankan kualitas

        input = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, finalOptions);
        input.close();

        return bitmap;
    }

    /**
     * Rounds the ratio down to a whole number and then down to a power of two. For example, 3.7
     * gives 3 and then 2, and 4.39 gives 4. A result of 0 falls back to 1, meaning no
     * downsampling.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        return k == 0 ? 1 : k;
    }

}
