/*
 * Builds a printable payment receipt for a counter agent from form fields, which can be filled by
 * on-device text recognition of a transaction screenshot or camera photo, and sends the rendered
 * bitmap to a share sheet, a PDF, the gallery, a chat link or a Bluetooth print screen. Every
 * field watcher and selector calls generateAndDisplayReceiptBitmap. That method reads the whole
 * form, writes the merchant name, address and fee back to the shop preferences, picks one of four
 * drawing routines and replaces the cached receipt bitmap that all output actions reuse.
 * calculateTotal keeps the on-screen total current and first applies any tiered fee rule to the
 * fee field. Print, share and chat sends append an entry to a JSON history and update per-day
 * counters in a second preferences file, which the history dialog, single-entry delete and
 * spreadsheet export read back. Interstitial and rewarded ads wrap some actions, and each ad path
 * still runs the action when no ad can be shown.
 */
package com.valsanor.notainvoiceolshop;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import org.json.JSONObject;

public class TransferReceiptActivity extends AppCompatActivity {

    /**
     * Selector and input views bound in initViews and the setup methods; fields checked against
     * null elsewhere are treated as optional in the layout, the rest are used directly.
     */
    private Spinner spinnerCategory, spinnerTemplate, spinnerCodeType;
    private EditText etMerchantName, etMerchantAddress, etSenderName, etSenderBank, etSenderAccount, etBankProvider, etNominal, etAdminFee, etPlnToken,
            etRecipientName, etAccountNumber, etRefNumber, etDateTime, etNotes;
    private TextView tvOcrStatus, tvTotalBayar, tvTodayCount, tvTodayProfit, tvNominalHelper, tvToggleSettingsArrow;
    private SwitchCompat switchShowAdminFee, switchOnly8DigitRef, switchEnableWatermark;
    private EditText etWatermarkText;
    private Spinner spinnerWatermarkStyle;
    private ImageView ivReceiptPreview, ivStoreLogoPreview;
    private View llSettingsContentBody;
    private LinearLayout llTieredRulesSection, llTieredRulesContainer, llWatermarkSettings;
    private Button btnAddTieredRule, btnResetForm;
    private Spinner spinnerAdminFeeType;
    private View layoutSettingsHeader;
    /**
     * Fee bands kept in insertion order. loadSavedTieredRules fills it from JSON, the add dialog
     * and delete buttons change it, saveTieredRules writes it back, and
     * autoCalculateTieredAdminFee scans it front to back.
     */
    private final List<TieredAdminRule> tieredRulesList = new ArrayList<>();
    /**
     * Decoded logo drawn at the top of every template when not null; set from the saved URI at
     * start-up or from the logo picker.
     */
    private Bitmap storeLogoBitmap;

    /**
     * The 80 mm button decides the bitmap width and all font sizes; the 58 mm button is never read
     * directly, only as "not 80 mm".
     */
    private RadioGroup rgPaperSize;
    private RadioButton rbPaper58, rbPaper80;
    private TextInputLayout tilPlnToken;

    /**
     * Created in onCreate and used by processScreenshotUri for every picked, captured or shared
     * image.
     */
    private TextRecognizer textRecognizer;
    /**
     * Last rendered receipt, replaced on every preview. Print, share, PDF and chat actions reuse
     * it and render only when it is still null.
     */
    private Bitmap generatedReceiptBitmap;
    /**
     * Null whenever no interstitial is loaded, which makes showInterstitialAdWithCallback run the
     * action without an ad.
     */
    private InterstitialAd mInterstitialAd;
    private RewardedInterstitialAd mRewardedInterstitialAd;
    /**
     * Counts print and share taps for this activity instance only; it starts again at 0 when the
     * activity is recreated.
     */
    private int transactionActionCount = 0;
    
    /**
     * Held in memory only, so a recreated activity asks for the rewarded unlock again.
     */
    private boolean isHistoryUnlocked = false;
    private static final String INTERSTITIAL_TEST_ID = "ca-app-pub-3940256099942544/1033173712"; // Test Ad Unit
    private static final String REWARDED_INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * Shop settings file: merchant details, fee and fee mode, tiered rules JSON, template, logo
     * URI, watermark and switch states, and the disclaimer flag.
     */
    private static final String PREF_SHOP = "ShopPrefs";
    /**
     * History file: per-day count_ and profit_ keys suffixed with yyyyMMdd, the
     * transaction_history_json array and the review-prompt counter.
     */
    private static final String PREF_HISTORY = "TransferHistoryPrefs";
    
    /**
     * Category labels are also the spinner items and are stored inside history entries, so
     * loadTransactionFromHistory and isTokenCategory compare against these exact strings.
     */
    private static final String CATEGORY_TRANSFER = "Transfer Bank / E-Wallet";
    private static final String CATEGORY_TOKEN_PLN = "Token Listrik PLN";
    private static final String CATEGORY_PULSA = "Pulsa & Paket Data";
    private static final String CATEGORY_PPOB = "Tagihan PPOB (PDAM/BPJS)";
    
    /**
     * Template labels double as spinner items and as the saved selected_template value;
     * generateAndDisplayReceiptBitmap dispatches by comparing the selected item with them.
     */
    private static final String TEMPLATE_STANDARD = "Standard Kasir (Style 1)";
    private static final String TEMPLATE_MINIMALIS = "Minimalis Clean (Style 2)";
    private static final String TEMPLATE_MODERN = "Modern Highlight Box (Style 3)";
    private static final String TEMPLATE_COMPACT = "POS Detail Alignment (Style 4)";
    
    /**
     * Compared in drawBottomCodeIfSelected: the none label skips drawing, the barcode label draws
     * Code 128, and any other value draws a QR code.
     */
    private static final String CODE_QR = "QR Code";
    private static final String CODE_BARCODE = "Barcode Garis (Code 128)";
    private static final String CODE_NONE = "Tanpa Kode";

    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the activity is started. A cancelled pick delivers null and is ignored.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                // Screenshots go through the text-recognition path, unlike the logo picker below,
                // which only decodes and stores the image.
                if (uri != null) processScreenshotUri(uri);
            });

    private final ActivityResultLauncher<PickVisualMediaRequest> pickLogoMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) processStoreLogoUri(uri);
            });

    /**
     * FileProvider URI of the file the camera should write; kept in a field because the
     * TakePicture result only reports success.
     */
    private Uri cameraTempImageUri;
    private final ActivityResultLauncher<Uri> takeCameraPhotoLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
                // success is true only when the camera app reports that it saved the image to the
                // given URI, so a cancelled capture leaves the form untouched.
                if (success && cameraTempImageUri != null) {
                    processScreenshotUri(cameraTempImageUri);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_receipt);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Order matters: initViews attaches the watchers and finds views the later calls use, and
        // setupAdminFeeSettings restores the fee switches and tiered rules before
        // loadSavedPreferences sets the fee text, so the first previews already apply them.
        initViews();
        setupCategorySpinner();
        setupTemplateSpinner();
        setupCodeTypeSpinner();
        setupAdminFeeSettings();
        loadSavedPreferences(); // Load preferensi pengaturan
        updateTodayProfitSummary(); // Muat profit riil hari ini dari Gudang SharedPreferences

        checkAndShowDisclaimerDialog(); // Tampilkan Disclaimer Dialog Legal Shield
        initAdMobSdk(); // Muat Iklan AdMob

        // Created before handleIncomingIntentData because a shared image goes straight to
        // processScreenshotUri, which uses this recognizer.
        textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        handleIncomingIntentData();
    }

    /**
     * Binds views and wires listeners. Nearly every input ends in generateAndDisplayReceiptBitmap,
     * so the preview and the cached bitmap follow each keystroke.
     */
    private void initViews() {
        spinnerCategory = findViewById(R.id.spinner_category);
        spinnerTemplate = findViewById(R.id.spinner_template);
        spinnerCodeType = findViewById(R.id.spinner_code_type);
        rgPaperSize = findViewById(R.id.rg_paper_size);
        rbPaper58 = findViewById(R.id.rb_paper_58);
        rbPaper80 = findViewById(R.id.rb_paper_80);
        tvOcrStatus = findViewById(R.id.tv_ocr_status);
        tvTotalBayar = findViewById(R.id.tv_total_bayar);
        tvTodayCount = findViewById(R.id.tv_today_count);
        tvTodayProfit = findViewById(R.id.tv_today_profit);

        ivReceiptPreview = findViewById(R.id.iv_receipt_preview);
        ivStoreLogoPreview = findViewById(R.id.iv_store_logo_preview);

        etMerchantName = findViewById(R.id.et_merchant_name);
        etMerchantAddress = findViewById(R.id.et_merchant_address);
        etSenderName = findViewById(R.id.et_sender_name);
        etSenderBank = findViewById(R.id.et_sender_bank);
        etSenderAccount = findViewById(R.id.et_sender_account);
        etBankProvider = findViewById(R.id.et_bank_provider);
        etNominal = findViewById(R.id.et_nominal);
        etAdminFee = findViewById(R.id.et_admin_fee);
        tilPlnToken = findViewById(R.id.til_pln_token);
        etPlnToken = findViewById(R.id.et_pln_token);
        etRecipientName = findViewById(R.id.et_recipient_name);
        etAccountNumber = findViewById(R.id.et_account_number);
        etRefNumber = findViewById(R.id.et_ref_number);
        etDateTime = findViewById(R.id.et_date_time);
        etNotes = findViewById(R.id.et_notes);

        // Buttons are local: their only job is the click listener attached below.
        Button btnUploadScreenshot = findViewById(R.id.btn_upload_screenshot);
        Button btnCameraScan = findViewById(R.id.btn_camera_scan);
        Button btnSelectLogo = findViewById(R.id.btn_select_logo);
        Button btnCopyToken = findViewById(R.id.btn_copy_token);
        Button btnGeneratePreview = findViewById(R.id.btn_generate_preview);
        Button btnSendWhatsapp = findViewById(R.id.btn_send_whatsapp);
        Button btnExportPdf = findViewById(R.id.btn_export_pdf);
        Button btnPrintReceipt = findViewById(R.id.btn_print_receipt);
        Button btnShareReceipt = findViewById(R.id.btn_share_receipt);
        Button btnViewHistory = findViewById(R.id.btn_view_history);
        tvNominalHelper = findViewById(R.id.tv_nominal_helper);

        // UI Settings
        btnResetForm = findViewById(R.id.btn_reset_form);
        layoutSettingsHeader = findViewById(R.id.layout_settings_header);
        llSettingsContentBody = findViewById(R.id.ll_settings_content_body);
        tvToggleSettingsArrow = findViewById(R.id.tv_toggle_settings_arrow);

        // These views may be missing from the layout, so their listeners are attached only when
        // found.
        if (btnResetForm != null) btnResetForm.setOnClickListener(v -> resetTransactionForm());
        if (layoutSettingsHeader != null) layoutSettingsHeader.setOnClickListener(v -> toggleSettingsCard());

        // Image-only picker; the result arrives in the pickMedia callback.
        btnUploadScreenshot.setOnClickListener(v -> pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build()));

        btnCameraScan.setOnClickListener(v -> launchCameraPhotoCapture());

        btnSelectLogo.setOnClickListener(v -> pickLogoMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build()));

        btnCopyToken.setOnClickListener(v -> copyTokenToClipboard());

        // Manual render, although watchers normally keep the preview current already.
        btnGeneratePreview.setOnClickListener(v -> generateAndDisplayReceiptBitmap());

        btnSendWhatsapp.setOnClickListener(v -> sendReceiptToWhatsApp());

        btnExportPdf.setOnClickListener(v -> exportReceiptAsPdf());

        // Print and share use one flow: render if no receipt exists yet, record the transaction
        // before any ad, then run the action only after an interstitial closes or fails to show.
        btnPrintReceipt.setOnClickListener(v -> {
            if (generatedReceiptBitmap == null) generateAndDisplayReceiptBitmap();
            if (generatedReceiptBitmap != null) {
                // Recorded at the tap, before the ad and before the print screen opens, so count
                // and profit grow even if printing is never reached.
                recordTransactionAndProfit();
                showInterstitialAdWithCallback(() -> {
                    printReceiptViaBluetooth();
                    triggerInAppReviewPrompt(); // Minta ulasan di Play Store
                });
            }
        });

        // Same flow as print, ending in the share chooser instead of the printer screen.
        btnShareReceipt.setOnClickListener(v -> {
            if (generatedReceiptBitmap == null) generateAndDisplayReceiptBitmap();
            if (generatedReceiptBitmap != null) {
                recordTransactionAndProfit();
                showInterstitialAdWithCallback(() -> {
                    shareOrSaveReceiptImage();
                    triggerInAppReviewPrompt(); // Minta ulasan di Play Store
                });
            }
        });

        // History needs the rewarded unlock once per activity instance.
        btnViewHistory.setOnClickListener(v -> {
            if (isHistoryUnlocked) {
                showHistoryDialog();
            } else {
                showUnlockHistoryPromptDialog();
            }
        });

        // Shared by nominal and fee: both change the total, so calculateTotal runs before the
        // preview; the remaining fields below only need a new preview.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculateTotal();
                generateAndDisplayReceiptBitmap();
            }
            @Override public void afterTextChanged(Editable s) {}
        };

        // A fee setText made by autoCalculateTieredAdminFee also lands in this watcher and calls
        // calculateTotal again; the equality check there ends that loop after one extra pass.
        etNominal.addTextChangedListener(watcher);
        etAdminFee.addTextChangedListener(watcher);

        // Merchant name changes also get saved, because every preview writes the name to the shop
        // prefs.
        etMerchantName.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                generateAndDisplayReceiptBitmap();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        if (etMerchantAddress != null) {
            etMerchantAddress.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    generateAndDisplayReceiptBitmap();
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }

        // Sync EditText identitas pengirim ke preview struk secara otomatis
        if (etSenderName != null) {
            etSenderName.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    generateAndDisplayReceiptBitmap();
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }
        if (etSenderBank != null) {
            etSenderBank.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    generateAndDisplayReceiptBitmap();
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }
        if (etSenderAccount != null) {
            etSenderAccount.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    generateAndDisplayReceiptBitmap();
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }

        etBankProvider.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                generateAndDisplayReceiptBitmap();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        etRecipientName.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                generateAndDisplayReceiptBitmap();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        etAccountNumber.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                generateAndDisplayReceiptBitmap();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        etRefNumber.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                generateAndDisplayReceiptBitmap();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Token text feeds the token block on standard receipts and the bottom code when no ref is
        // present.
        etPlnToken.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                generateAndDisplayReceiptBitmap();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Isi tanggal waktu sekarang secara default
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        // Set before the date watcher is attached: its preview would store the still-empty
        // merchant fields over the saved ones before loadSavedPreferences reads them.
        etDateTime.setText(sdf.format(new Date()));

        // Attached only after the default date is set, for the reason given above.
        etDateTime.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                generateAndDisplayReceiptBitmap();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        etNotes.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                generateAndDisplayReceiptBitmap();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Paper size decides bitmap width and font sizes, so a change re-renders.
        rgPaperSize.setOnCheckedChangeListener((group, checkedId) -> generateAndDisplayReceiptBitmap());

    }

    /**
     * Creates a unique file name in the external cache, or the internal cache when external
     * storage is unavailable, and gives its FileProvider URI to the camera. getUriForFile throws
     * when no provider with the package name plus .provider authority covers that directory, and
     * the catch turns that into a toast.
     */
    private void launchCameraPhotoCapture() {
        try {
            File picturesDir = getExternalCacheDir();
            if (picturesDir == null) picturesDir = getCacheDir();
            File photoFile = new File(picturesDir, "camera_ocr_" + System.currentTimeMillis() + ".jpg");
            cameraTempImageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
            // The photo is processed only after the camera reports success, in the
            // takeCameraPhotoLauncher callback.
            takeCameraPhotoLauncher.launch(cameraTempImageUri);
        } catch (Exception e) {
            Toast.makeText(this, "Gagal membuka kamera: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Category selection only toggles the token field and may prefill the provider. It is not
     * saved, so the spinner starts at the first category each launch.
     */
    private void setupCategorySpinner() {
        String[] categories = {CATEGORY_TRANSFER, CATEGORY_TOKEN_PLN, CATEGORY_PULSA, CATEGORY_PPOB};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categories);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(adapter);

        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same array the adapter shows, so the label comparison
                // is exact.
                if (CATEGORY_TOKEN_PLN.equals(categories[position])) {
                    tilPlnToken.setVisibility(View.VISIBLE);
                    // Prefill only an empty provider, so text typed or read by recognition is
                    // kept.
                    if (etBankProvider.getText().toString().isEmpty()) {
                        etBankProvider.setText("TOKEN PLN PRABAYAR");
                    }
                } else {
                    tilPlnToken.setVisibility(View.GONE);
                }
                generateAndDisplayReceiptBitmap();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Starts loading both ad types right after initialize without waiting for its callback. Any
     * exception is swallowed and leaves both ad fields null, which the show methods treat as no
     * ad.
     */
    private void initAdMobSdk() {
        try {
            MobileAds.initialize(this, initializationStatus -> {});
            loadInterstitialAd();
            loadRewardedAd();
        } catch (Exception ignored) {}
    }

    /**
     * Load results arrive asynchronously; until then mInterstitialAd stays at its previous value.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, INTERSTITIAL_TEST_ID, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Same pattern for the rewarded ad; a failed load leaves the field null so
     * showRewardedAdForFeature grants the feature directly.
     */
    private void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedInterstitialAd.load(this, REWARDED_INTERSTITIAL_AD_UNIT_ID, adRequest, new RewardedInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedInterstitialAd ad) {
                mRewardedInterstitialAd = ad;
            }
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mRewardedInterstitialAd = null;
            }
        });
    }

    /**
     * Unlocks history for this activity instance through showRewardedAdForFeature. That helper
     * also runs its callback when the ad is missing or fails to show, so the unlock then happens
     * without an ad.
     */
    private void showUnlockHistoryPromptDialog() {
        if (isHistoryUnlocked) {
            showHistoryDialog();
            return;
        }
        
        new AlertDialog.Builder(this)
                .setTitle("🔓 Buka Riwayat Transaksi & Ekspor Excel")
                .setMessage("Tonton iklan singkat untuk membuka daftar Riwayat Transaksi dan fitur Ekspor Excel.")
                .setPositiveButton("🎬 Tonton Iklan & Buka", (dialog, which) -> {
                    showRewardedAdForFeature(() -> {
                        // Set before the dialog opens so later taps of the history button skip the
                        // prompt.
                        isHistoryUnlocked = true;
                        Toast.makeText(this, "🎁 Akses Riwayat Transaksi & Ekspor Excel Terbuka!", Toast.LENGTH_SHORT).show();
                        showHistoryDialog();
                    });
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Every call counts. On even counts with a loaded ad the action waits for the ad to close or
     * fail; otherwise it runs at once. Example: the first print runs immediately, the second shows
     * the ad if loaded, the third runs immediately. An even count with no ad loaded is not carried
     * over to the next call.
     */
    private void showInterstitialAdWithCallback(Runnable onComplete) {
        transactionActionCount++;
        // Tampilkan Interstitial setiap 2 kali aksi cetak/bagikan
        if (mInterstitialAd != null && (transactionActionCount % 2 == 0)) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // An interstitial object is shown once, so it is dropped and a fresh one
                    // requested for a later even count.
                    mInterstitialAd = null;
                    loadInterstitialAd(); // Muat iklan baru untuk transaksi berikutnya
                    if (onComplete != null) onComplete.run();
                }
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    mInterstitialAd = null;
                    if (onComplete != null) onComplete.run();
                }
            });
            // The callback is set before show so dismissal and failure both reach onComplete.
            mInterstitialAd.show(this);
        } else {
            if (onComplete != null) onComplete.run();
        }
    }

    /**
     * Runs the callback after a watched rewarded ad only when the reward listener fired before
     * dismissal. A failed show or an ad that is not loaded grants it straight away, and each path
     * starts loading the next ad.
     */
    private void showRewardedAdForFeature(Runnable onRewardGranted) {
        if (mRewardedInterstitialAd != null) {
            // One-element array gives the lambdas a mutable flag, since captured locals must be
            // effectively final.
            final boolean[] rewardEarned = {false};
            mRewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    mRewardedInterstitialAd = null;
                    // Closing the ad early leaves the flag false, so the callback is skipped and
                    // only a new ad is requested.
                    if (rewardEarned[0]) {
                        if (onRewardGranted != null) {
                            onRewardGranted.run();
                        }
                    }
                    loadRewardedAd(); // Persiapkan iklan berikutnya
                }
                
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    mRewardedInterstitialAd = null;
                    Toast.makeText(TransferReceiptActivity.this, "Gagal memutar iklan rewarded", Toast.LENGTH_SHORT).show();
                    if (onRewardGranted != null) {
                        onRewardGranted.run(); // Buka akses sebagai fallback jika iklan gagal diputar
                    }
                    loadRewardedAd();
                }
            });
            
            // The reward listener only sets the flag; the callback itself waits for dismissal, so
            // it runs after the full-screen ad has closed.
            mRewardedInterstitialAd.show(this, rewardItem -> rewardEarned[0] = true);
        } else {
            // No ad ready: the feature is granted immediately and a load starts for the next
            // request.
            Toast.makeText(this, "Menyiapkan Iklan Berhadiah...", Toast.LENGTH_SHORT).show();
            if (onRewardGranted != null) {
                onRewardGranted.run(); // Langsung dipersilakan jika iklan belum siap
            }
            loadRewardedAd();
        }
    }

    /**
     * Shows the terms dialog on each launch until the accept button stores the flag. The dialog
     * cannot be cancelled; the exit button finishes the activity without storing anything.
     */
    private void checkAndShowDisclaimerDialog() {
        SharedPreferences prefs = getSharedPreferences(PREF_SHOP, MODE_PRIVATE);
        // Only this boolean key is checked; a missing key counts as not accepted.
        boolean hasAcceptedDisclaimer = prefs.getBoolean("has_accepted_disclaimer_v1", false);

        if (!hasAcceptedDisclaimer) {
            String disclaimerText = "Aplikasi ini adalah ALAT BANTU PENCETAKAN FISIK (Print Helper Tool) untuk memfasilitasi pembuatan struk cetak bagi pelanggan konter/agen.\n\n" +
                    "Dengan menggunakan fitur ini, Anda menyetujui poin-poin berikut:\n\n" +
                    "1. 🚫 BUKAN APLIKASI PERBANKAN\nAplikasi ini tidak terhubung ke API bank/lembaga keuangan mana pun, tidak menyimpan saldo, dan tidak memproses transaksi keuangan.\n\n" +
                    "2. 🔒 HANYA UNTUK TRANSAKSI SAH\nFitur ini hanya diperuntukkan bagi bukti transaksi yang telah BENAR dan SAH dilakukan.\n\n" +
                    "3. 🛑 LARANGAN PENYALAHGUNAAN & KEJAHATAN\nDILARANG KERAS menggunakan fitur ini untuk merekayasa, memalsukan, atau membuat bukti transfer palsu untuk tujuan penipuan atau tindak pidana lainnya.\n\n" +
                    "4. ⚖️ PELEPASAN TANGGUNG JAWAB DEVELOPER\nDeveloper BEBAS DARI SEGALAH TUNTUTAN HUKUM dan TIDAK BERTANGGUNG JAWAB atas segala bentuk penyalahgunaan, kerugian, atau tindakan kriminal yang dilakukan oleh pengguna.";

            new AlertDialog.Builder(this)
                    .setTitle("⚖️ Syarat & Ketentuan Penggunaan")
                    .setMessage(disclaimerText)
                    .setCancelable(false)
                    .setPositiveButton("SAYA MENGERTI & SETUJU", (dialog, which) -> {
                        prefs.edit().putBoolean("has_accepted_disclaimer_v1", true).apply();
                    })
                    .setNegativeButton("KELUAR", (dialog, which) -> {
                        finish();
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Each selection saves the template label so loadSavedPreferences can restore it on the next
     * start.
     */
    private void setupTemplateSpinner() {
        String[] templates = {TEMPLATE_STANDARD, TEMPLATE_MINIMALIS, TEMPLATE_MODERN, TEMPLATE_COMPACT};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, templates);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTemplate.setAdapter(adapter);

        spinnerTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedTemplate = templates[position];
                getSharedPreferences(PREF_SHOP, MODE_PRIVATE).edit()
                        .putString("selected_template", selectedTemplate).apply();
                generateAndDisplayReceiptBitmap();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Code type is not saved, so the first item, QR, is selected on each start.
     */
    private void setupCodeTypeSpinner() {
        String[] codeTypes = {CODE_QR, CODE_BARCODE, CODE_NONE};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, codeTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCodeType.setAdapter(adapter);

        spinnerCodeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                generateAndDisplayReceiptBitmap();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Restores the fee display switch, 8-digit ref switch and fee mode from shop prefs and loads
     * the tiered rules. It then attaches listeners that write each change back at once and refresh
     * the total and preview.
     */
    private void setupAdminFeeSettings() {
        switchShowAdminFee = findViewById(R.id.switch_show_admin_fee);
        switchOnly8DigitRef = findViewById(R.id.switch_only_8_digit_ref);
        spinnerAdminFeeType = findViewById(R.id.spinner_admin_fee_type);
        llTieredRulesSection = findViewById(R.id.ll_tiered_rules_section);
        llTieredRulesContainer = findViewById(R.id.ll_tiered_rules_container);
        btnAddTieredRule = findViewById(R.id.btn_add_tiered_rule);

        // Position 0 is fixed fee and position 1 tiered; the stored admin_fee_type is this
        // position.
        String[] feeTypes = {"Admin Satu Harga (Fixed)", "Admin Bertingkat (Otomatis)"};
        ArrayAdapter<String> feeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, feeTypes);
        feeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAdminFeeType.setAdapter(feeAdapter);

        SharedPreferences prefs = getSharedPreferences(PREF_SHOP, MODE_PRIVATE);
        boolean showAdmin = prefs.getBoolean("show_admin_fee", true);
        boolean only8Digit = prefs.getBoolean("only_8_digit_ref", false);
        int savedFeeType = prefs.getInt("admin_fee_type", 0);

        if (switchShowAdminFee != null) switchShowAdminFee.setChecked(showAdmin);
        if (switchOnly8DigitRef != null) switchOnly8DigitRef.setChecked(only8Digit);
        spinnerAdminFeeType.setSelection(savedFeeType);

        // Loaded before the listeners so a tiered selection already finds its rules.
        loadSavedTieredRules();

        if (switchShowAdminFee != null) {
            // Turning the switch off removes the fee from total and receipt but keeps the fee text
            // and the saved admin_fee.
            switchShowAdminFee.setOnCheckedChangeListener((buttonView, isChecked) -> {
                prefs.edit().putBoolean("show_admin_fee", isChecked).apply();
                calculateTotal();
                generateAndDisplayReceiptBitmap();
            });
        }

        if (switchOnly8DigitRef != null) {
            switchOnly8DigitRef.setOnCheckedChangeListener((buttonView, isChecked) -> {
                prefs.edit().putBoolean("only_8_digit_ref", isChecked).apply();
                generateAndDisplayReceiptBitmap();
            });
        }

        spinnerAdminFeeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefs.edit().putInt("admin_fee_type", position).apply();
                // Tiered mode shows the rule list and immediately applies a matching rule to the
                // fee field; fixed mode leaves the last fee text as it is.
                if (position == 1) {
                    if (llTieredRulesSection != null) llTieredRulesSection.setVisibility(View.VISIBLE);
                    autoCalculateTieredAdminFee(); // Hitung otomatis segera
                } else {
                    if (llTieredRulesSection != null) llTieredRulesSection.setVisibility(View.GONE);
                }
                calculateTotal();
                generateAndDisplayReceiptBitmap();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        if (btnAddTieredRule != null) {
            btnAddTieredRule.setOnClickListener(v -> showAddTieredRuleDialog());
        }

        setupWatermarkControls();
    }

    /**
     * Watermark settings are saved on every change, including each keystroke of the text, and
     * drawWatermarkIfEnabled reads them back from the widgets rather than from prefs.
     */
    private void setupWatermarkControls() {
        switchEnableWatermark = findViewById(R.id.switch_enable_watermark);
        etWatermarkText = findViewById(R.id.et_watermark_text);
        spinnerWatermarkStyle = findViewById(R.id.spinner_watermark_style);
        llWatermarkSettings = findViewById(R.id.ll_watermark_settings);

        String[] watermarkStyles = {
                "Diagonal Transparan (Tengah)",
                "Stamp Kotak Cap",
                "Banner Background"
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, watermarkStyles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (spinnerWatermarkStyle != null) {
            spinnerWatermarkStyle.setAdapter(adapter);
        }

        SharedPreferences prefs = getSharedPreferences(PREF_SHOP, MODE_PRIVATE);
        boolean isEnabled = prefs.getBoolean("enable_watermark", false);
        // The default text also backs an empty field at draw time.
        String savedText = prefs.getString("watermark_text", "LUNAS");
        int savedStyle = prefs.getInt("watermark_style", 0);

        if (switchEnableWatermark != null) switchEnableWatermark.setChecked(isEnabled);
        // Set before the watcher below is attached, so restoring the text does not trigger a save
        // or preview.
        if (etWatermarkText != null) etWatermarkText.setText(savedText);
        if (spinnerWatermarkStyle != null) spinnerWatermarkStyle.setSelection(savedStyle);

        if (llWatermarkSettings != null) {
            // Settings rows are shown only while the watermark is on.
            llWatermarkSettings.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        }

        if (switchEnableWatermark != null) {
            switchEnableWatermark.setOnCheckedChangeListener((buttonView, checked) -> {
                prefs.edit().putBoolean("enable_watermark", checked).apply();
                if (llWatermarkSettings != null) {
                    llWatermarkSettings.setVisibility(checked ? View.VISIBLE : View.GONE);
                }
                generateAndDisplayReceiptBitmap();
            });
        }

        if (etWatermarkText != null) {
            etWatermarkText.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    prefs.edit().putString("watermark_text", s.toString()).apply();
                    generateAndDisplayReceiptBitmap();
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }

        if (spinnerWatermarkStyle != null) {
            spinnerWatermarkStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    prefs.edit().putInt("watermark_style", position).apply();
                    generateAndDisplayReceiptBitmap();
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
    }

    /**
     * Drawn after the receipt body so it overlays the text, and before the bottom code so the code
     * stays on top. The save and restore pair undoes the rotation for later drawing. Style index
     * follows the spinner: 0 diagonal, 1 stamp box, anything else the flat banner.
     */
    private void drawWatermarkIfEnabled(Canvas canvas, int width, int height, boolean is80mm) {
        if (switchEnableWatermark == null || !switchEnableWatermark.isChecked()) return;
        
        // An empty or whitespace-only entry falls back to the default word.
        String wmText = etWatermarkText != null ? etWatermarkText.getText().toString().trim() : "LUNAS";
        if (wmText.isEmpty()) wmText = "LUNAS";
        
        int style = spinnerWatermarkStyle != null ? spinnerWatermarkStyle.getSelectedItemPosition() : 0;
        
        canvas.save();
        Paint wmPaint = new Paint();
        wmPaint.setAntiAlias(true);
        wmPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        
        if (style == 0) {
            // Transparent Diagonal Overlay
            wmPaint.setColor(Color.argb(32, 0, 0, 0)); // Sangat transparan abu-abu hitam
            // Centred on the middle of the full bitmap height, not on the drawn content.
            wmPaint.setTextSize(is80mm ? 42f : 32f);
            wmPaint.setTextAlign(Paint.Align.CENTER);
            float cx = width / 2f;
            float cy = height / 2f;
            canvas.rotate(-35f, cx, cy);
            canvas.drawText(wmText, cx, cy, wmPaint);
        } else if (style == 1) {
            // Stamp Box Overlay
            wmPaint.setColor(Color.argb(120, 211, 47, 47)); // Merah transparan cap stempel
            wmPaint.setStyle(Paint.Style.STROKE);
            wmPaint.setStrokeWidth(3f);
            
            // Box size and text offset scale with paper: 180 by 60 px on 80 mm, 140 by 45 px on 58
            // mm. The baseline sits 8 or 6 px below the centre so the glyphs sit roughly in the
            // middle of the box.
            int boxW = is80mm ? 180 : 140;
            int boxH = is80mm ? 60 : 45;
            float left = width / 2f - boxW / 2f;
            float top = height / 2f - boxH / 2f;
            RectF rect = new RectF(left, top, left + boxW, top + boxH);
            
            // Box and text rotate together by -15 degrees around the same centre.
            canvas.rotate(-15f, width / 2f, height / 2f);
            canvas.drawRoundRect(rect, 10f, 10f, wmPaint);
            
            // Switched to fill for the text; the stroke style was only for the box outline.
            wmPaint.setStyle(Paint.Style.FILL);
            wmPaint.setTextSize(is80mm ? 22f : 16f);
            wmPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(wmText, width / 2f, (height / 2f) + (is80mm ? 8f : 6f), wmPaint);
        } else {
            // Background Banner Overlay
            wmPaint.setColor(Color.argb(35, 0, 0, 0));
            wmPaint.setTextSize(is80mm ? 36f : 26f);
            wmPaint.setTextAlign(Paint.Align.CENTER);
            // Plain horizontal text framed by bullets, with no rotation.
            canvas.drawText("• " + wmText + " •", width / 2f, height / 2f, wmPaint);
        }
        canvas.restore();
    }

    /**
     * Applies the first rule in list order whose inclusive range holds the nominal. With no match,
     * in fixed mode or with no rules, the fee field is left untouched. Example: rules 0–100000
     * with fee 2500 and 100001–500000 with fee 5000, nominal 150000, give a fee of 5000.
     * Overlapping ranges resolve to the rule added earlier.
     */
    private void autoCalculateTieredAdminFee() {
        if (spinnerAdminFeeType == null || spinnerAdminFeeType.getSelectedItemPosition() != 1) return;
        if (tieredRulesList.isEmpty()) return;

        // An empty nominal parses as 0, so a rule starting at 0 applies even before any amount is
        // typed.
        long nominal = parseLongOrZero(etNominal.getText().toString());
        for (TieredAdminRule rule : tieredRulesList) {
            if (nominal >= rule.minNominal && nominal <= rule.maxNominal) {
                // Only when it differs: setText fires the admin watcher, which calls back here.
                if (!String.valueOf(rule.adminFee).equals(etAdminFee.getText().toString())) etAdminFee.setText(String.valueOf(rule.adminFee));
                return;
            }
        }
    }

    /**
     * Reads the stored rule array. Missing keys become 0, and a parse error keeps the rules read
     * before it. The list view is redrawn either way.
     */
    private void loadSavedTieredRules() {
        SharedPreferences prefs = getSharedPreferences(PREF_SHOP, MODE_PRIVATE);
        String rulesJson = prefs.getString("tiered_admin_rules_json", "[]");
        // Cleared first so reloading never duplicates rules already in memory.
        tieredRulesList.clear();
        try {
            JSONArray array = new JSONArray(rulesJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                tieredRulesList.add(new TieredAdminRule(
                        obj.optLong("min"),
                        obj.optLong("max"),
                        obj.optLong("fee")
                ));
            }
        } catch (Exception ignored) {}
        renderTieredRulesListUI();
    }

    /**
     * Writes the whole list back as JSON, then re-renders, reapplies the tiered fee and refreshes
     * total and preview, so adds and deletes take effect at once.
     */
    private void saveTieredRules() {
        SharedPreferences prefs = getSharedPreferences(PREF_SHOP, MODE_PRIVATE);
        JSONArray array = new JSONArray();
        try {
            for (TieredAdminRule rule : tieredRulesList) {
                JSONObject obj = new JSONObject();
                obj.put("min", rule.minNominal);
                obj.put("max", rule.maxNominal);
                obj.put("fee", rule.adminFee);
                array.put(obj);
            }
        } catch (Exception ignored) {}
        prefs.edit().putString("tiered_admin_rules_json", array.toString()).apply();
        renderTieredRulesListUI();
        autoCalculateTieredAdminFee();
        calculateTotal();
        generateAndDisplayReceiptBitmap();
    }

    /**
     * Rebuilds every row from scratch, which also refreshes the index each delete button captures.
     */
    private void renderTieredRulesListUI() {
        if (llTieredRulesContainer == null) return;
        llTieredRulesContainer.removeAllViews();
        // An empty list shows a single grey hint row instead of rule rows.
        if (tieredRulesList.isEmpty()) {
            TextView emptyTv = new TextView(this);
            emptyTv.setText("Belum ada aturan admin bertingkat.");
            emptyTv.setTextSize(12f);
            emptyTv.setTextColor(Color.GRAY);
            emptyTv.setPadding(0, 8, 0, 8);
            llTieredRulesContainer.addView(emptyTv);
            return;
        }

        for (int i = 0; i < tieredRulesList.size(); i++) {
            TieredAdminRule rule = tieredRulesList.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, 6, 0, 6);

            TextView txtRule = new TextView(this);
            // Weight 1 with zero width lets the rule text take the space left by the delete glyph.
            txtRule.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            txtRule.setText("• Rp " + formatNumberOnly(rule.minNominal) + " - Rp " + formatNumberOnly(rule.maxNominal) + "  ➔  Admin: Rp " + formatNumberOnly(rule.adminFee));
            txtRule.setTextSize(12f);
            txtRule.setTextColor(Color.BLACK);

            TextView btnDel = new TextView(this);
            btnDel.setText(" ❌ ");
            btnDel.setTextSize(14f);
            btnDel.setPadding(8, 0, 8, 0);
            // The captured index is valid only until the list changes; saveTieredRules re-renders
            // right after the removal, so the remaining buttons get fresh indices.
            int index = i;
            btnDel.setOnClickListener(v -> {
                tieredRulesList.remove(index);
                saveTieredRules();
            });

            row.addView(txtRule);
            row.addView(btnDel);
            llTieredRulesContainer.addView(row);
        }
    }

    /**
     * Groups thousands with dots, e.g. 1500000 becomes 1.500.000; used for rule rows where no
     * currency prefix is wanted.
     */
    private String formatNumberOnly(long value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("id", "ID"));
        symbols.setGroupingSeparator('.');
        DecimalFormat formatter = new DecimalFormat("#,###", symbols);
        return formatter.format(value);
    }

    /**
     * Empty or non-numeric inputs parse as 0, so min may be left blank: min empty, max 50000 gives
     * the range 0–50000. Max must be strictly greater than min; a fee of 0 is accepted.
     */
    private void showAddTieredRuleDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_tiered_rule, null, false);
        EditText etMin = dialogView.findViewById(R.id.et_rule_min_nominal);
        EditText etMax = dialogView.findViewById(R.id.et_rule_max_nominal);
        EditText etFee = dialogView.findViewById(R.id.et_rule_admin_fee);

        new AlertDialog.Builder(this)
                .setTitle("➕ Tambah Aturan Admin Bertingkat")
                .setView(dialogView)
                .setPositiveButton("Simpan", (dialog, which) -> {
                    long minVal = parseLongOrZero(etMin.getText().toString());
                    long maxVal = parseLongOrZero(etMax.getText().toString());
                    long feeVal = parseLongOrZero(etFee.getText().toString());

                    // Returning here only shows the toast; the dialog still closes without adding
                    // the rule.
                    if (maxVal <= minVal) {
                        Toast.makeText(this, "Maksimal Nominal harus lebih besar dari Minimal Nominal", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // New rules go to the end of the list, so they lose to any earlier rule whose
                    // range also holds the nominal.
                    tieredRulesList.add(new TieredAdminRule(minVal, maxVal, feeVal));
                    saveTieredRules();
                    Toast.makeText(this, "Aturan Admin berhasil ditambahkan!", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Batal", null)
                .create()
                .show();
    }

    /**
     * Restores merchant details, fee, template and logo at start-up, with built-in defaults for a
     * first run.
     */
    private void loadSavedPreferences() {
        SharedPreferences prefs = getSharedPreferences(PREF_SHOP, MODE_PRIVATE);
        String merchant = prefs.getString("merchant_name", "AGEN DIGITAL MANDIRI");
        String address = prefs.getString("merchant_address", "JL. RAYA UTAMA NO. 88");
        String fee = prefs.getString("admin_fee", "2500");
        String savedTemplate = prefs.getString("selected_template", TEMPLATE_STANDARD);
        String logoUriStr = prefs.getString("store_logo_uri", "");

        // All keys are read above before this first setText. Each setText fires a watcher whose
        // preview writes the current fields back, so merchant_address and admin_fee briefly hold
        // the still-empty fields until their own setText runs.
        etMerchantName.setText(merchant);
        if (etMerchantAddress != null) etMerchantAddress.setText(address);
        etAdminFee.setText(fee);

        // Maps the saved label to its spinner index. Any label containing Compact also selects
        // index 3, and an unknown label falls back to the standard template.
        if (savedTemplate.equals(TEMPLATE_MINIMALIS)) {
            spinnerTemplate.setSelection(1);
        } else if (savedTemplate.equals(TEMPLATE_MODERN)) {
            spinnerTemplate.setSelection(2);
        } else if (savedTemplate.equals(TEMPLATE_COMPACT) || savedTemplate.contains("Compact")) {
            spinnerTemplate.setSelection(3);
        } else {
            spinnerTemplate.setSelection(0);
        }

        // If the saved URI can no longer be read, the exception is swallowed and the receipts draw
        // without a logo.
        if (!logoUriStr.isEmpty()) {
            try {
                storeLogoBitmap = loadBitmapFromUri(Uri.parse(logoUriStr));
                if (storeLogoBitmap != null) ivStoreLogoPreview.setImageBitmap(storeLogoBitmap);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Stores the logo URI only when it decodes; an IOException while opening shows a toast and
     * keeps the previous logo.
     */
    private void processStoreLogoUri(Uri uri) {
        try {
            storeLogoBitmap = loadBitmapFromUri(uri);
            if (storeLogoBitmap != null) {
                ivStoreLogoPreview.setImageBitmap(storeLogoBitmap);
                // The picker's read grant ends with the process; a persisted one lets the stored
                // logo load after a restart. A source that grants none keeps the old behaviour.
                try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {}
                // Saved only after the decode succeeded, so a broken pick never replaces a working
                // logo URI.
                getSharedPreferences(PREF_SHOP, MODE_PRIVATE).edit()
                        .putString("store_logo_uri", uri.toString()).apply();
                Toast.makeText(this, "Logo Toko berhasil diperbarui!", Toast.LENGTH_SHORT).show();
                generateAndDisplayReceiptBitmap();
            }
        } catch (IOException e) {
            Toast.makeText(this, "Gagal memuat logo toko", Toast.LENGTH_SHORT).show();
        }
    }

    private void copyTokenToClipboard() {
        String token = etPlnToken.getText().toString().trim();
        String ref = etRefNumber.getText().toString().trim();
        // Token wins over ref when both are filled.
        String targetText = token.isEmpty() ? ref : token;
        if (targetText.isEmpty()) {
            Toast.makeText(this, "Tidak ada nomor Token atau Ref untuk disalin", Toast.LENGTH_SHORT).show();
            return;
        }
        // The clipboard service may be null, in which case nothing is copied and no toast is
        // shown.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Token/Ref", targetText);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Teks disalin: " + targetText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Accepts an image given as the intent data or, failing that, as EXTRA_STREAM. API 33 and
     * later use the typed getParcelableExtra overload.
     */
    private void handleIncomingIntentData() {
        Intent intent = getIntent();
        if (intent == null) return;
        Uri shareUri = intent.getData();
        if (shareUri == null && intent.hasExtra(Intent.EXTRA_STREAM)) {
            if (Build.VERSION.SDK_INT >= 33) {
                shareUri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            } else {
                shareUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        }
        if (shareUri != null) processScreenshotUri(shareUri);
    }

    /**
     * Decodes a downsized copy through loadBitmapFromUri and runs recognition asynchronously;
     * results arrive in parseRecognizedText on success. Rotation 0 passes the pixels as decoded.
     */
    private void processScreenshotUri(Uri uri) {
        tvOcrStatus.setText("Membaca data gambar bukti transaksi...");
        try {
            Bitmap bitmap = loadBitmapFromUri(uri);
            // A null decode returns quietly with the status still showing the loading message.
            if (bitmap == null) return;
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            textRecognizer.process(image)
                    .addOnSuccessListener(this::parseRecognizedText)
                    .addOnFailureListener(e -> {
                        tvOcrStatus.setText("Gagal membaca teks otomatis. Silakan isi manual.");
                        Toast.makeText(this, "Teks tidak terbaca, silakan input manual", Toast.LENGTH_SHORT).show();
                    });
        } catch (IOException e) {
            tvOcrStatus.setText("Gagal memuat gambar");
        }
    }

    /**
     * Fills form fields from the recognized text. Each extractor only overwrites its field when it
     * finds something, so earlier values survive a partial read. Each setText also fires its
     * watcher; the calculateTotal and preview calls at the end render the final state once more.
     */
    private void parseRecognizedText(Text visionText) {
        String recognizedText = visionText.getText();
        // Blank output leaves every field as it was.
        if (recognizedText.trim().isEmpty()) {
            tvOcrStatus.setText("Teks tidak terdeteksi. Silakan masukkan data manual.");
            return;
        }

        tvOcrStatus.setText("Data berhasil dibaca! Periksa & lengkapi form.");

        // 1. Deteksi PLN Token (20 digit, bisa terpisah spasi/strip 4 digit x 5)
        String token = extractPlnToken(recognizedText);
        // A found token switches the category to the token entry and fixes the provider text, and
        // the provider detection below is then skipped.
        if (!token.isEmpty()) {
            etPlnToken.setText(token);
            spinnerCategory.setSelection(1); // Ubah spinner ke Token Listrik PLN
            tilPlnToken.setVisibility(View.VISIBLE);
            etBankProvider.setText("PLN PRABAYAR");
        }

        // 2. Deteksi Penyedia / Bank / Layanan
        String provider = detectProvider(recognizedText);
        // Provider text is replaced only without a token and only on a keyword hit.
        if (!provider.isEmpty() && token.isEmpty()) {
            etBankProvider.setText(provider);
        }

        // 3. Deteksi Nominal Transaksi (Rp ...)
        long nominal = extractNominal(recognizedText);
        // A result of 0 means no amount was found, and the nominal field is kept.
        if (nominal > 0) {
            etNominal.setText(String.valueOf(nominal));
        }

        // 4. Pola Ekstraksi Pintar untuk Nama, Nomor, Ref, dan Waktu
        String recipient = extractRecipientName(recognizedText);
        if (!recipient.isEmpty()) etRecipientName.setText(recipient);

        String accNumber = extractAccountNumber(recognizedText);
        if (!accNumber.isEmpty()) etAccountNumber.setText(accNumber);

        String ref = extractRefNumber(recognizedText);
        if (!ref.isEmpty()) etRefNumber.setText(ref);

        String dateTime = extractDateTime(recognizedText);
        if (!dateTime.isEmpty()) etDateTime.setText(dateTime);

        calculateTotal();
        generateAndDisplayReceiptBitmap();
    }

    /**
     * Five groups of four digits, with at most one dash or whitespace character in each gap,
     * bounded by word boundaries so a longer digit run does not match. Separators are removed.
     * Example: 1234-5678-9012-3456-7890 yields 12345678901234567890.
     */
    private String extractPlnToken(String text) {
        // Token PLN berupa 20 digit angka, boleh dipisah strip atau spasi setiap 4 digit
        Pattern pattern = Pattern.compile("\\b(\\d{4}[-\\s]?\\d{4}[-\\s]?\\d{4}[-\\s]?\\d{4}[-\\s]?\\d{4})\\b");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String matched = matcher.group(1);
            if (matched != null) return matched.replaceAll("[-\\s]", "");
        }
        return "";
    }

    /**
     * Substring checks on the upper-cased text in a fixed order; the first hit wins, so text with
     * two provider keywords yields the one checked earlier, and any word containing PLN or TOKEN
     * yields the token label.
     */
    private String detectProvider(String text) {
        String upper = text.toUpperCase();
        if (upper.contains("PLN") || upper.contains("TOKEN")) return "PLN PRABAYAR";
        if (upper.contains("BCA")) return "BCA";
        if (upper.contains("BRI")) return "BANK BRI";
        if (upper.contains("MANDIRI")) return "BANK MANDIRI";
        if (upper.contains("BNI")) return "BANK BNI";
        if (upper.contains("DANA")) return "DANA";
        if (upper.contains("OVO")) return "OVO";
        if (upper.contains("GOPAY") || upper.contains("GOJEK")) return "GOPAY";
        if (upper.contains("SHOPEE") || upper.contains("SHOPEEPAY")) return "SHOPEEPAY";
        if (upper.contains("TELKOMSEL") || upper.contains("INDOSAT") || upper.contains("XL")) return "PULSA / DATA";
        if (upper.contains("PDAM")) return "PDAM";
        if (upper.contains("BPJS")) return "BPJS";
        if (upper.contains("SEABANK")) return "SEABANK";
        if (upper.contains("QRIS")) return "QRIS";
        return "";
    }

    /**
     * Scans every amount and keeps the largest below one billion. Dots or commas in grouped
     * numbers are removed, and bare runs of 4 to 9 digits also count, so numbers under 1000
     * without grouping are ignored. Example: Admin Rp 2.500 and Total Rp 152.500 give 2500 and
     * 152500, returning 152500.
     */
    private long extractNominal(String text) {
        // Cari angka nominal (boleh diawali "Rp", "Total", "Nominal", dst.) dan ambil yang terbesar
        Pattern pattern = Pattern.compile("(?i)(?:Rp|TOTAL|NOMINAL|SUM|SEBESAR|JUMLAH)?\\s*[:.]?\\s*Rp?\\.?\\s*([0-9]{1,3}(?:[.,][0-9]{3})+|[0-9]{4,9})");
        Matcher matcher = pattern.matcher(text);
        long maxVal = 0;
        while (matcher.find()) {
            try {
                String valStr = matcher.group(1);
                if (valStr != null) {
                    // A number that still fails to parse is skipped by the empty catch and
                    // scanning continues.
                    long val = Long.parseLong(valStr.replaceAll("[.,]", ""));
                    // Ambil nominal yang masuk akal dan potensial sebagai total transaksi (bukan no Ref)
                    if (val > maxVal && val < 1000000000) {
                        maxVal = val;
                    }
                }
            } catch (Exception ignored) {}
        }
        return maxVal;
    }

    /**
     * Returns the cleaned line following the first header line that has a non-blank successor. The
     * checks are substring tests on the lower-cased line, so any line containing ke, tujuan,
     * penerima or nama counts as a header.
     */
    private String extractRecipientName(String text) {
        // Cari baris setelah kata "Ke", "Tujuan", "Penerima", "Nama"
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim().toLowerCase();
            // The transfer ke test is already covered by the plain ke test before it.
            if (line.contains("ke") || line.contains("tujuan") || line.contains("penerima") || line.contains("transfer ke") || line.contains("nama")) {
                // Ambil baris berikutnya sebagai nama orang jika header-nya ketemu
                if (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                    return cleanString(lines[i + 1]);
                }
            }
        }
        return "";
    }

    /**
     * First match only: a bounded run of 8 to 16 digits, or a 62- or 08-prefixed phone number. The
     * plain digit alternative is tried first, so a phone number of 8 to 16 digits is returned
     * through it unchanged.
     */
    private String extractAccountNumber(String text) {
        Pattern pattern = Pattern.compile("\\b(\\d{8,16}|\\+?62\\d{9,12}|08\\d{8,11})\\b");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) return matcher.group(1);
        return "";
    }

    /**
     * Case-insensitive, so the class also accepts lower-case letters. The keyword may be followed
     * by a colon or dot, then 8 to 24 letters or digits form the ref. Example: No. Ref:
     * ABC12345678 gives ABC12345678.
     */
    private String extractRefNumber(String text) {
        Pattern pattern = Pattern.compile("(?i)(?:Ref|No\\.?\\s*Ref|Referensi|ID\\s*Transaksi|Order\\s*ID)\\s*[:.]?\\s*([A-Z0-9]{8,24})");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) return matcher.group(1);
        return "";
    }

    /**
     * First date found, either numeric with slash or dash and an optional HH:mm after whitespace,
     * or a day, a 3 to 9 letter month word and a four-digit year. The match is stored as written.
     */
    private String extractDateTime(String text) {
        // Cari pola tanggal umum seperti DD/MM/YYYY, DD-MM-YYYY, DD Month YYYY
        Pattern pattern = Pattern.compile("(\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4}(?:\\s+\\d{1,2}:\\d{2})?|\\d{1,2}\\s+[A-Za-z]{3,9}\\s+\\d{4})");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) return matcher.group(1);
        return "";
    }

    /**
     * Removes colons, semicolons and equals signs, so a line reading ": NAME" becomes NAME.
     */
    private String cleanString(String str) {
        return str.replaceAll("[:;=]", "").trim();
    }

    /**
     * Collapses or expands the settings body and flips the arrow glyph to match.
     */
    private void toggleSettingsCard() {
        if (llSettingsContentBody == null) return;
        if (llSettingsContentBody.getVisibility() == View.VISIBLE) {
            llSettingsContentBody.setVisibility(View.GONE);
            if (tvToggleSettingsArrow != null) tvToggleSettingsArrow.setText("🔽");
        } else {
            llSettingsContentBody.setVisibility(View.VISIBLE);
            if (tvToggleSettingsArrow != null) tvToggleSettingsArrow.setText("🔼");
        }
    }

    /**
     * Clears only per-transaction fields; merchant details, fee, notes, category and settings
     * stay. The date is reset to now. Each cleared field fires its watcher, so several previews
     * are rendered before the final one.
     */
    private void resetTransactionForm() {
        new AlertDialog.Builder(this)
                .setTitle("🧹 Reset Form Transaksi")
                .setMessage("Apakah Anda yakin ingin mengosongkan seluruh data form transaksi?")
                .setPositiveButton("Ya, Reset", (dialog, which) -> {
                    etNominal.setText("");
                    etRecipientName.setText("");
                    etAccountNumber.setText("");
                    etRefNumber.setText("");
                    etPlnToken.setText("");
                    if (etSenderName != null) etSenderName.setText("");
                    if (etSenderBank != null) etSenderBank.setText("");
                    if (etSenderAccount != null) etSenderAccount.setText("");

                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                    etDateTime.setText(sdf.format(new Date()));

                    calculateTotal();
                    generateAndDisplayReceiptBitmap();
                    Toast.makeText(this, "Form transaksi berhasil dibersihkan!", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Runs the tiered lookup first so the fee read afterwards is the one it may just have written.
     * With the show-fee switch off the total equals the nominal. Example: nominal 150000 and fee
     * 2500 show Rp 152.500, or Rp 150.000 with the switch off.
     */
    private void calculateTotal() {
        try {
            autoCalculateTieredAdminFee(); // Jalankan kalkulasi bertingkat dulu

            long nominal = parseLongOrZero(etNominal.getText().toString());
            long admin = parseLongOrZero(etAdminFee.getText().toString());
            
            // Jika switch adminnya mati, biaya admin diabaikan secara logika penjumlahan
            if (switchShowAdminFee != null && !switchShowAdminFee.isChecked()) {
                admin = 0;
            }
            
            // The sum of two longs could only overflow far beyond anything the fields can hold
            // after parseLongOrZero.
            long total = nominal + admin;

            if (tvNominalHelper != null) {
                tvNominalHelper.setText("Terbaca: " + formatRupiah(nominal));
            }
            tvTotalBayar.setText("Total Bayar: " + formatRupiah(total));
        } catch (Exception e) {
            if (tvNominalHelper != null) tvNominalHelper.setText("Terbaca: Rp 0");
            tvTotalBayar.setText("Total Bayar: Rp 0");
        }
    }

    /**
     * Keeps only digits before parsing, so Rp 2.500 becomes 2500 and -50 becomes 50. Text without
     * digits, or with more digits than a long holds, returns 0.
     */
    private long parseLongOrZero(String s) {
        if (s == null || s.trim().isEmpty()) return 0;
        try {
            return Long.parseLong(s.replaceAll("[^0-9]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The pattern prefix turns 152500 into Rp 152.500; the Indonesian locale plus an explicit dot
     * separator fix the grouping whatever the device locale is.
     */
    private String formatRupiah(long amount) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("id", "ID"));
        symbols.setGroupingSeparator('.');
        DecimalFormat formatter = new DecimalFormat("Rp #,###", symbols);
        return formatter.format(amount);
    }

    /**
     * Central render path: reads the whole form, saves merchant name, address and raw fee to the
     * shop prefs on every call, sizes a white canvas, delegates to one template routine, then
     * caches and shows the new bitmap. The saved fee is the raw field even when the switch hides
     * it on the receipt.
     */
    private void generateAndDisplayReceiptBitmap() {
        String category = spinnerCategory.getSelectedItem() != null ? spinnerCategory.getSelectedItem().toString() : CATEGORY_TRANSFER;
        String styleTemplate = spinnerTemplate.getSelectedItem() != null ? spinnerTemplate.getSelectedItem().toString() : TEMPLATE_STANDARD;
        String codeType = spinnerCodeType.getSelectedItem() != null ? spinnerCodeType.getSelectedItem().toString() : CODE_QR;

        boolean is80mm = rbPaper80.isChecked();
        // Width in pixels per paper option: 576 for 80 mm and 384 for 58 mm; templates pick font
        // sizes from the same flag.
        int width = is80mm ? 576 : 384;
        
        String merchantName = etMerchantName.getText().toString().trim();
        String merchantAddress = etMerchantAddress != null ? etMerchantAddress.getText().toString().trim() : "";
        
        String senderName = etSenderName != null ? etSenderName.getText().toString().trim() : "";
        String senderBank = etSenderBank != null ? etSenderBank.getText().toString().trim() : "";
        String senderAccountNumber = etSenderAccount != null ? etSenderAccount.getText().toString().trim() : "";

        String bankProvider = etBankProvider.getText().toString().trim();
        long nominal = parseLongOrZero(etNominal.getText().toString());
        long adminFee = parseLongOrZero(etAdminFee.getText().toString());
        
        // Sembunyikan visual & kalkulasi nilai admin fee di preview bitmap apabila switch mati
        long effectiveAdminFee = adminFee;
        // The raw adminFee still goes to the prefs below; only the drawn fee and total use the
        // effective value.
        if (switchShowAdminFee != null && !switchShowAdminFee.isChecked()) {
            effectiveAdminFee = 0L;
        }

        long total = nominal + effectiveAdminFee;

        String plnToken = etPlnToken.getText().toString().trim();
        String recipientName = etRecipientName.getText().toString().trim();
        String accountNumber = etAccountNumber.getText().toString().trim();
        String refNumber = etRefNumber.getText().toString().trim();

        // Potong nomor referensi menjadi 8 digit terakhir bila opsi aktif
        if (switchOnly8DigitRef != null && switchOnly8DigitRef.isChecked() && refNumber.length() > 8) {
            refNumber = refNumber.substring(refNumber.length() - 8);
        }

        String dateTime = etDateTime.getText().toString().trim();
        String notes = etNotes.getText().toString().trim();

        // Simpan preferensi seketika diketik agar konsisten
        getSharedPreferences(PREF_SHOP, MODE_PRIVATE).edit()
                .putString("merchant_name", merchantName)
                .putString("merchant_address", merchantAddress)
                .putString("admin_fee", String.valueOf(adminFee)).apply();

        boolean isCompact = styleTemplate.equals(TEMPLATE_COMPACT);
        // Fixed heights: token category 920 px (700 for the POS template), others 860 px (660).
        // Anything drawn below this height falls outside the bitmap and is not kept.
        int height = isTokenCategory(category) ? (isCompact ? 700 : 920) : (isCompact ? 660 : 860);
        // The standard template's sender block (up to a heading and three lines, 136 px) comes on
        // top of these heights.
        if (styleTemplate.equals(TEMPLATE_STANDARD) && !(senderName + senderBank + senderAccountNumber).isEmpty()) height += 136;

        // ARGB_8888 at full width: an 80 mm standard receipt of 576 by 860 px takes about 2 MB per
        // render.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White background first, since a new bitmap starts fully transparent.
        canvas.drawColor(Color.WHITE);

        // One paint is passed through the template; each routine resets size, alignment and
        // typeface before drawing.
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.MONOSPACE);

        // Any template label not matched falls back to standard, which alone receives the address
        // and sender fields.
        if (styleTemplate.equals(TEMPLATE_MODERN)) {
            drawModernReceipt(canvas, paint, width, height, is80mm, category, merchantName, bankProvider, nominal, effectiveAdminFee, total, plnToken, recipientName, accountNumber, refNumber, dateTime, notes, codeType);
        } else if (styleTemplate.equals(TEMPLATE_MINIMALIS)) {
            drawMinimalistReceipt(canvas, paint, width, height, is80mm, category, merchantName, bankProvider, nominal, effectiveAdminFee, total, plnToken, recipientName, accountNumber, refNumber, dateTime, notes, codeType);
        } else if (isCompact) {
            drawCompactReceipt(canvas, paint, width, height, is80mm, category, merchantName, bankProvider, nominal, effectiveAdminFee, total, plnToken, recipientName, accountNumber, refNumber, dateTime, notes, codeType);
        } else {
            drawStandardReceipt(canvas, paint, width, height, is80mm, category, merchantName, merchantAddress, senderName, senderBank, senderAccountNumber, bankProvider, nominal, effectiveAdminFee, total, plnToken, recipientName, accountNumber, refNumber, dateTime, notes, codeType);
        }

        generatedReceiptBitmap = bitmap;
        ivReceiptPreview.setImageBitmap(generatedReceiptBitmap);
    }

    /**
     * Draws the notes centred under the footer and returns the y below them. Blank notes draw
     * nothing and leave y as it is.
     */
    private int drawNotesIfPresent(Canvas canvas, Paint paint, String notes, int width, int y, boolean is80mm) {
        if (notes.isEmpty()) return y;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(is80mm ? 14f : 11f);
        paint.setTypeface(Typeface.MONOSPACE);
        canvas.drawText(notes, width / 2f, y + 6, paint);
        return y + 30;
    }

    /**
     * Scales to a square of 64 or 48 px, so a non-square logo is stretched. The top edge sits at
     * yOffset, and callers then move y down by 75 or 55 px.
     */
    private void drawHeaderLogoIfPresent(Canvas canvas, int width, int yOffset, boolean is80mm) {
        if (storeLogoBitmap == null) return;
        int targetSize = is80mm ? 64 : 48;
        try {
            Bitmap scaledLogo = Bitmap.createScaledBitmap(storeLogoBitmap, targetSize, targetSize, true);
            float left = (width / 2f) - (targetSize / 2f);
            canvas.drawBitmap(scaledLogo, left, yOffset, null);
        } catch (Exception ignored) {}
    }

    /**
     * Draws nothing for the none option or empty data; any other type draws QR unless it is the
     * barcode label. The code is centred with its top edge at yOffset.
     */
    private void drawBottomCodeIfSelected(Canvas canvas, String dataText, String codeType, int width, int yOffset, boolean is80mm) {
        if (CODE_NONE.equals(codeType) || dataText == null || dataText.isEmpty()) return;

        if (CODE_BARCODE.equals(codeType)) {
            int targetWidth = is80mm ? 360 : 260;
            int targetHeight = is80mm ? 70 : 50;
            Bitmap barcodeBitmap = generateBarcode128Bitmap(dataText, targetWidth, targetHeight);
            if (barcodeBitmap != null) {
                float left = (width / 2f) - (barcodeBitmap.getWidth() / 2f);
                canvas.drawBitmap(barcodeBitmap, left, yOffset, null);
            }
        } else {
            int qrSize = is80mm ? 110 : 85;
            Bitmap qrBitmap = generateQrCodeBitmap(dataText, qrSize);
            if (qrBitmap != null) {
                float left = (width / 2f) - (qrBitmap.getWidth() / 2f);
                canvas.drawBitmap(qrBitmap, left, yOffset, null);
            }
        }
    }

    /**
     * Paints exactly size by size pixels from the matrix; an encoding error returns null and
     * callers skip drawing. Package-private and static, so it needs no activity instance.
     */
    static Bitmap generateQrCodeBitmap(String content, int size) {
        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            BitMatrix bitMatrix = multiFormatWriter.encode(content, BarcodeFormat.QR_CODE, size, size);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same pixel copy for Code 128; content the encoder rejects yields null and no barcode is
     * drawn.
     */
    private Bitmap generateBarcode128Bitmap(String content, int width, int height) {
        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            BitMatrix bitMatrix = multiFormatWriter.encode(content, BarcodeFormat.CODE_128, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    // STYLE 1: STANDARD
    private void drawStandardReceipt(Canvas canvas, Paint paint, int width, int height, boolean is80mm, String category, String merchant, String merchantAddress, String senderName, String senderBank, String senderAccount, String bank, long nominal, long admin, long total, String plnToken, String recipient, String accNo, String refNo, String dateTime, String notes, String codeType) {
        // y is the text baseline. Rows advance 26 px, and each section opens with 6 px, a dashed
        // rule and another 26 px. Sections appear only when their data exists, and the bottom code
        // starts at the final y.
        int y = 30;
        
        // Draw logo if exist
        if (storeLogoBitmap != null) {
            drawHeaderLogoIfPresent(canvas, width, y, is80mm);
            y += is80mm ? 75 : 55;
        }

        paint.setTextSize(is80mm ? 24f : 18f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        // An empty merchant name prints the built-in default title, upper-cased names otherwise.
        String title = merchant.isEmpty() ? "AGEN DIGITAL MANDIRI" : merchant.toUpperCase();
        canvas.drawText(title, width / 2f, y, paint);

        // The address line adds 24 px only when present; the double rule below is drawn relative
        // to the current y either way.
        if (!merchantAddress.isEmpty()) {
            y += 24;
            paint.setTextSize(is80mm ? 15f : 11f);
            paint.setTypeface(Typeface.MONOSPACE);
            canvas.drawText(merchantAddress.toUpperCase(), width / 2f, y, paint);
        }

        drawDoubleLine(canvas, paint, y + 18, width);
        y += 44;
        
        String datePart = dateTime;
        String timePart = "";
        // Splits on single spaces. A dd/MM/yyyy HH:mm value puts the date under TANGGAL and the
        // time under WAKTU; a value without a space prints whole as the date, and two spaces in a
        // row leave the time empty so WAKTU is skipped.
        if (dateTime.contains(" ")) {
            String[] parts = dateTime.split(" ");
            datePart = parts[0];
            timePart = parts[1];
        }
        
        drawReceiptLine(canvas, paint, "TANGGAL", datePart, y, width, is80mm);
        y += 26;
        if (!timePart.isEmpty()) {
            drawReceiptLine(canvas, paint, "WAKTU", timePart, y, width, is80mm);
            y += 26;
        }
        
        // Draw Transaction Reference box if exists
        if (!refNo.isEmpty()) {
            // Ref block: 6 + 26 + 26 + 24 = 82 px, with the ref in bold and the plain face
            // restored afterwards.
            y += 6;
            drawDashedLine(canvas, paint, y, width);
            y += 26;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(is80mm ? 14f : 11f);
            canvas.drawText("KODE REFERENSI", width / 2f, y, paint);
            y += 26;
            paint.setTextSize(is80mm ? 18f : 14f);
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            canvas.drawText(refNo, width / 2f, y, paint);
            y += 24;
            paint.setTypeface(Typeface.MONOSPACE);
        }

        // Data pengirim, bila salah satu kolom pengirim terisi
        if (!senderName.isEmpty() || !senderBank.isEmpty() || !senderAccount.isEmpty()) {
            // With all three sender fields the block takes 6 + 26 + 26 + 3 × 26 = 136 px, the
            // amount generateAndDisplayReceiptBitmap adds to the height for this template.
            y += 6;
            drawDashedLine(canvas, paint, y, width);
            y += 26;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(is80mm ? 14f : 11f);
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            canvas.drawText("DATA PENGIRIM", width / 2f, y, paint);
            y += 26;
            paint.setTypeface(Typeface.MONOSPACE);
            if (!senderName.isEmpty()) {
                drawReceiptLine(canvas, paint, "NAMA", senderName, y, width, is80mm);
                y += 26;
            }
            if (!senderBank.isEmpty()) {
                drawReceiptLine(canvas, paint, "BANK", senderBank, y, width, is80mm);
                y += 26;
            }
            if (!senderAccount.isEmpty()) {
                drawReceiptLine(canvas, paint, "NO REK", senderAccount, y, width, is80mm);
                y += 26;
            }
        }

        y += 6;
        drawDashedLine(canvas, paint, y, width);
        y += 26;
        
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(is80mm ? 14f : 11f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        canvas.drawText("DATA PENERIMA", width / 2f, y, paint);
        y += 26;
        paint.setTypeface(Typeface.MONOSPACE);
        
        // Recipient rows are each optional; with none filled only the heading is drawn.
        if (!bank.isEmpty()) {
            drawReceiptLine(canvas, paint, "BANK TUJUAN", bank, y, width, is80mm);
            y += 26;
        }
        if (!accNo.isEmpty()) {
            drawReceiptLine(canvas, paint, "NO REKENING", accNo, y, width, is80mm);
            y += 26;
        }
        if (!recipient.isEmpty()) {
            drawReceiptLine(canvas, paint, "PENERIMA", recipient, y, width, is80mm);
            y += 26;
        }
        
        // Starts as the token; before the code is drawn it is replaced by the ref when one exists,
        // or by merchant name plus total when the token is empty too.
        String dataToBeCoded = plnToken;
        // The token block needs the token category and a token: 6 + 28 + 26 + 26 = 86 px, printed
        // in dash groups by formatPlnToken20.
        if (isTokenCategory(category) && !plnToken.isEmpty()) {
            y += 6;
            drawDashedLine(canvas, paint, y, width);
            y += 26;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(is80mm ? 14f : 11f);
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            canvas.drawText("TOKEN PLN:", width / 2f, y, paint);
            y += 28;
            paint.setTextSize(is80mm ? 20f : 15f);
            String formattedToken = formatPlnToken20(plnToken);
            canvas.drawText(formattedToken, width / 2f, y, paint);
            y += 26;
            paint.setTypeface(Typeface.MONOSPACE);
        }

        y += 6;
        drawDashedLine(canvas, paint, y, width);
        y += 26;
        drawReceiptLine(canvas, paint, "NOMINAL", formatRupiah(nominal), y, width, is80mm);
        y += 26;
        // Shows the effective fee, already 0 when the show-fee switch is off.
        drawReceiptLine(canvas, paint, "ADMIN", formatRupiah(admin), y, width, is80mm);
        y += 28;
        drawDoubleLine(canvas, paint, y, width);
        y += 28;
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextSize(is80mm ? 19f : 15f);
        drawReceiptLine(canvas, paint, "TOTAL", formatRupiah(total), y, width, is80mm);
        y += 30;
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(is80mm ? 15f : 12f);
        drawDoubleLine(canvas, paint, y, width);
        y += 32;
        
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(is80mm ? 15f : 12f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        canvas.drawText("** TRANSAKSI BERHASIL **", width / 2f, y, paint);
        y += 26;
        canvas.drawText("TERIMA KASIH", width / 2f, y, paint);
        y += 20;

        // Notes start 20 px below the thank-you line and push the code down 30 px when present.
        y = drawNotesIfPresent(canvas, paint, notes, width, y, is80mm);

        // Tampilkan watermark overlay transparan di tengah struk
        drawWatermarkIfEnabled(canvas, width, height, is80mm);

        // Gambarkan Barcode Garis / QR Code Scannable secara dinamis di bagian bawah struk
        if (!refNo.isEmpty()) {
            // Priority is ref, then token, else merchant name, an underscore and the total, e.g.
            // TOKO_152500.
            dataToBeCoded = refNo;
        } else if (plnToken.isEmpty()) {
            dataToBeCoded = merchant + "_" + total;
        }
        drawBottomCodeIfSelected(canvas, dataToBeCoded, codeType, width, y, is80mm);
    }

    // STYLE 2: MINIMALIS CLEAN GRID
    private void drawMinimalistReceipt(Canvas canvas, Paint paint, int width, int height, boolean is80mm, String category, String merchant, String bank, long nominal, long admin, long total, String plnToken, String recipient, String accNo, String refNo, String dateTime, String notes, String codeType) {
        // Recipient name, bank and account are left-aligned at x 20. The name line and the joined
        // bank and account line appear only when filled.
        int y = 35;
        
        if (storeLogoBitmap != null) {
            drawHeaderLogoIfPresent(canvas, width, y, is80mm);
            y += is80mm ? 75 : 55;
        }

        paint.setTextSize(is80mm ? 24f : 18f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        String title = merchant.isEmpty() ? "AGEN DIGITAL MANDIRI" : merchant.toUpperCase();
        canvas.drawText(title, width / 2f, y, paint);

        y += 35;
        paint.setTextSize(is80mm ? 16f : 12f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        canvas.drawText(dateTime.isEmpty() ? "2026-07-08 17:59:00" : dateTime, width / 2f, y, paint);

        y += 35;
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(is80mm ? 14f : 11f);
        paint.setTypeface(Typeface.MONOSPACE);
        canvas.drawText("PENERIMA:", 20, y, paint);
        if (!recipient.isEmpty()) {
            y += 24;
            paint.setTextSize(is80mm ? 18f : 14f);
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            canvas.drawText(recipient, 20, y, paint);
        }
        if (!bank.isEmpty() || !accNo.isEmpty()) {
            y += 24;
            paint.setTextSize(is80mm ? 15f : 12f);
            paint.setTypeface(Typeface.MONOSPACE);
            // trim drops the joining space when either part is empty.
            String bankNoRek = (bank + " " + accNo).trim();
            canvas.drawText(bankNoRek, 20, y, paint);
        }

        // Nominal, fee and total follow the recipient block in two-column rows.
        y += 35;
        drawReceiptLine(canvas, paint, "NOMINAL", formatRupiah(nominal), y, width, is80mm);
        y += 26;
        drawReceiptLine(canvas, paint, "ADMIN", formatRupiah(admin), y, width, is80mm);
        y += 26;

        drawDashedLine(canvas, paint, y, width);
        y += 28;
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextSize(is80mm ? 19f : 15f);
        drawReceiptLine(canvas, paint, "TOTAL", formatRupiah(total), y, width, is80mm);
        y += 38;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(is80mm ? 15f : 12f);
        canvas.drawText("** TRANSAKSI BERHASIL **", width / 2f, y, paint);
        y += 24;

        paint.setTextSize(is80mm ? 12f : 9f);
        paint.setTypeface(Typeface.MONOSPACE);
        canvas.drawText("SALINAN - VIA NOTA DIGITAL APP", width / 2f, y, paint);
        y += 26;

        paint.setTextSize(is80mm ? 16f : 13f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        canvas.drawText("TERIMA KASIH", width / 2f, y, paint);
        y += 24;

        // Notes and the watermark follow the same order as in the standard template.
        y = drawNotesIfPresent(canvas, paint, notes, width, y, is80mm);

        // Tampilkan watermark overlay transparan di tengah struk
        drawWatermarkIfEnabled(canvas, width, height, is80mm);

        // Gambarkan Barcode Garis / QR Code Scannable secara dinamis di bagian bawah struk
        String dataToBeCoded = "";
        // Same priority as the other templates: ref, then token, then merchant name with total.
        if (refNo != null && !refNo.isEmpty()) {
            dataToBeCoded = refNo;
        } else if (plnToken != null && !plnToken.isEmpty()) {
            dataToBeCoded = plnToken;
        } else {
            dataToBeCoded = merchant + "_" + total;
        }
        drawBottomCodeIfSelected(canvas, dataToBeCoded, codeType, width, y, is80mm);
    }

    // STYLE 3: MODERN HIGHLIGHT BOX
    private void drawModernReceipt(Canvas canvas, Paint paint, int width, int height, boolean is80mm, String category, String merchant, String bank, long nominal, long admin, long total, String plnToken, String recipient, String accNo, String refNo, String dateTime, String notes, String codeType) {
        // Shows date, ref and recipient rows plus a grey total box; nominal and fee lines are not
        // drawn in this template.
        int y = 35;
        
        if (storeLogoBitmap != null) {
            drawHeaderLogoIfPresent(canvas, width, y, is80mm);
            y += is80mm ? 75 : 55;
        }

        paint.setTextSize(is80mm ? 24f : 18f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        String title = merchant.isEmpty() ? "AGEN DIGITAL MANDIRI" : merchant.toUpperCase();
        canvas.drawText(title, width / 2f, y, paint);

        y += 24;
        paint.setTextSize(is80mm ? 14f : 11f);
        paint.setTypeface(Typeface.MONOSPACE);
        drawDoubleLine(canvas, paint, y, width);

        y += 22;
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        canvas.drawText("BUKTI TRANSFER", width / 2f, y, paint);

        y += 20;
        paint.setTypeface(Typeface.MONOSPACE);
        drawDoubleLine(canvas, paint, y, width);

        y += 30;
        // Date rows appear only when a date is present; the split follows the same single-space
        // rule as the standard template.
        if (!dateTime.isEmpty()) {
            String datePart = dateTime;
            String timePart = "";
            if (dateTime.contains(" ")) {
                String[] p = dateTime.split(" ");
                datePart = p[0];
                timePart = p[1];
            }
            drawReceiptLine(canvas, paint, "TANGGAL", datePart, y, width, is80mm);
            y += 26;
            if (!timePart.isEmpty()) {
                drawReceiptLine(canvas, paint, "WAKTU", timePart, y, width, is80mm);
                y += 26;
            }
        }
        // The ref row adds 32 px instead of 26, leaving more room before the recipient heading.
        if (!refNo.isEmpty()) {
            drawReceiptLine(canvas, paint, "REF", refNo, y, width, is80mm);
            y += 32;
        }

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(is80mm ? 14f : 11f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        canvas.drawText("KEPADA:", 20, y, paint);

        y += 26;
        paint.setTypeface(Typeface.MONOSPACE);
        if (!recipient.isEmpty()) {
            drawReceiptLine(canvas, paint, "PENERIMA", recipient, y, width, is80mm);
            y += 26;
        }
        if (!bank.isEmpty()) {
            drawReceiptLine(canvas, paint, "BANK", bank, y, width, is80mm);
            y += 26;
        }
        if (!accNo.isEmpty()) {
            drawReceiptLine(canvas, paint, "NO REKENING", accNo, y, width, is80mm);
            y += 35;
        }

        // Kotak latar abu-abu muda untuk total bayar
        Paint boxOutline = new Paint();
        // Filled box from 10 px above to 60 px below y, painted before the text so the labels lie
        // on top; y then jumps 90 px past it.
        boxOutline.setColor(Color.parseColor("#EEEEEE")); // Latar belakang sedikit abu-abu
        canvas.drawRect(new RectF(20, y - 10, width - 20, y + 60), boxOutline);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(is80mm ? 16f : 13f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        canvas.drawText("TOTAL BAYAR", width / 2f, y + 16, paint);

        paint.setTextSize(is80mm ? 20f : 16f);
        canvas.drawText(formatRupiah(total), width / 2f, y + 44, paint);

        y += 90;
        paint.setTextSize(is80mm ? 15f : 12f);
        canvas.drawText("** TRANSAKSI BERHASIL **", width / 2f, y, paint);

        y += 24;
        paint.setTextSize(is80mm ? 12f : 9f);
        paint.setTypeface(Typeface.MONOSPACE);
        canvas.drawText("SALINAN - VIA NOTA DIGITAL APP", width / 2f, y, paint);

        y += 26;
        paint.setTextSize(is80mm ? 16f : 13f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        canvas.drawText("TERIMA KASIH", width / 2f, y, paint);
        y += 24;

        y = drawNotesIfPresent(canvas, paint, notes, width, y, is80mm);

        // Tampilkan watermark overlay transparan di tengah struk
        drawWatermarkIfEnabled(canvas, width, height, is80mm);

        // Gambarkan Barcode Garis / QR Code Scannable secara dinamis di bagian bawah struk
        String dataToBeCoded = "";
        // Bottom code data follows the shared ref, token, merchant-with-total order.
        if (refNo != null && !refNo.isEmpty()) {
            dataToBeCoded = refNo;
        } else if (plnToken != null && !plnToken.isEmpty()) {
            dataToBeCoded = plnToken;
        } else {
            dataToBeCoded = merchant + "_" + total;
        }
        drawBottomCodeIfSelected(canvas, dataToBeCoded, codeType, width, y, is80mm);
    }

    // STYLE 4: COMPACT POS DETAIL ALIGNMENT (Sejajar dari awal ke akhir struk dengan sangat rapih)
    private void drawCompactReceipt(Canvas canvas, Paint paint, int width, int height, boolean is80mm, String category, String merchant, String bank, long nominal, long admin, long total, String plnToken, String recipient, String accNo, String refNo, String dateTime, String notes, String codeType) {
        // Every detail row goes through drawKeyValLine, so the colons line up in one column; rows
        // advance 24 px and the ref row 30 px.
        int y = 30;
        
        if (storeLogoBitmap != null) {
            drawHeaderLogoIfPresent(canvas, width, y, is80mm);
            y += is80mm ? 75 : 55;
        }

        paint.setTextSize(is80mm ? 24f : 18f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        String title = merchant.isEmpty() ? "AGEN DIGITAL MANDIRI" : merchant.toUpperCase();
        canvas.drawText(title, width / 2f, y, paint);

        y += 26;
        paint.setTextSize(is80mm ? 16f : 12f);
        canvas.drawText("BUKTI TRANSAKSI", width / 2f, y, paint);

        y += 32;
        paint.setTextSize(is80mm ? 14f : 11f);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(dateTime.isEmpty() ? "2026-07-08 17:59:00" : dateTime, 20, y, paint);

        y += 24;
        if (!refNo.isEmpty()) {
            drawKeyValLine(canvas, paint, "NO REF", refNo, y, is80mm);
            y += 30;
        }
        // The category label, upper-cased, serves as the transaction type row.
        drawKeyValLine(canvas, paint, "TRANSAKSI", category.toUpperCase(), y, is80mm);
        y += 24;
        if (!bank.isEmpty()) {
            drawKeyValLine(canvas, paint, "BANK TUJUAN", bank, y, is80mm);
            y += 24;
        }
        if (!accNo.isEmpty()) {
            drawKeyValLine(canvas, paint, "NO REKENING", accNo, y, is80mm);
            y += 24;
        }
        if (!recipient.isEmpty()) {
            drawKeyValLine(canvas, paint, "PENERIMA", recipient, y, is80mm);
            y += 24;
        }
        // Amounts always print, even when 0; a hidden fee appears as 0 here.
        drawKeyValLine(canvas, paint, "JUMLAH", formatRupiah(nominal), y, is80mm);
        y += 24;
        drawKeyValLine(canvas, paint, "BIAYA ADMIN", formatRupiah(admin), y, is80mm);
        y += 24;
        drawKeyValLine(canvas, paint, "TOTAL", formatRupiah(total), y, is80mm);
        y += 24;
        drawKeyValLine(canvas, paint, "STATUS", "SUKSES", y, is80mm);

        y += 40;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(is80mm ? 18f : 14f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        canvas.drawText("Terima Kasih", width / 2f, y, paint);

        y += 24;
        paint.setTextSize(is80mm ? 12f : 9f);
        paint.setTypeface(Typeface.MONOSPACE);
        canvas.drawText("SALINAN - VIA NOTA DIGITAL APP", width / 2f, y, paint);

        y += 24;

        y = drawNotesIfPresent(canvas, paint, notes, width, y, is80mm);

        // Tampilkan watermark overlay transparan di tengah struk
        drawWatermarkIfEnabled(canvas, width, height, is80mm);

        // Gambarkan Barcode Garis / QR Code Scannable secara dinamis di bagian bawah struk
        String dataToBeCoded = "";
        // Same code data order as the other templates.
        if (refNo != null && !refNo.isEmpty()) {
            dataToBeCoded = refNo;
        } else if (plnToken != null && !plnToken.isEmpty()) {
            dataToBeCoded = plnToken;
        } else {
            dataToBeCoded = merchant + "_" + total;
        }
        drawBottomCodeIfSelected(canvas, dataToBeCoded, codeType, width, y, is80mm);
    }

    /**
     * Pads the key to 12 characters so the colon lands in the same column for every shorter key;
     * with the monospace face this aligns the values. Example: NO REF gets six trailing spaces
     * before " : value".
     */
    private void drawKeyValLine(Canvas canvas, Paint paint, String key, String val, int y, boolean is80mm) {
        paint.setTextSize(is80mm ? 14f : 11f);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.MONOSPACE);
        
        // Pemformatan spasi seimbang agar murni sejajar mulus
        String formattedLine = String.format(Locale.getDefault(), "%-12s : %s", key, val);
        canvas.drawText(formattedLine, 20, y, paint);
    }

    /**
     * Copies the paint so the dash effect and stroke style do not leak into later text; 8 px
     * dashes with 4 px gaps, inset 20 px on each side.
     */
    private void drawDashedLine(Canvas canvas, Paint paint, int y, int width) {
        Paint dashPaint = new Paint(paint);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(1.5f);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{8, 4}, 0));
        canvas.drawLine(20, y, width - 20, y, dashPaint);
    }

    /**
     * Two strokes 4 px apart centred on y; the path effect is cleared on the copy in case the
     * source paint had one.
     */
    private void drawDoubleLine(Canvas canvas, Paint paint, int y, int width) {
        Paint doublePaint = new Paint(paint);
        doublePaint.setStyle(Paint.Style.STROKE);
        doublePaint.setStrokeWidth(1.5f);
        doublePaint.setPathEffect(null);
        canvas.drawLine(20, y - 2, width - 20, y - 2, doublePaint);
        canvas.drawLine(20, y + 2, width - 20, y + 2, doublePaint);
    }

    private void drawSolidLine(Canvas canvas, Paint paint, int y, int width) {
        Paint solidPaint = new Paint(paint);
        solidPaint.setStyle(Paint.Style.STROKE);
        solidPaint.setStrokeWidth(1.5f);
        solidPaint.setPathEffect(null);
        canvas.drawLine(20, y, width - 20, y, solidPaint);
    }

    private boolean isTokenCategory(String cat) {
        return CATEGORY_TOKEN_PLN.equals(cat);
    }

    /**
     * Formats only an exact 20-digit result. Non-digits are stripped first, so 1234 5678 9012 3456
     * 7890 becomes 1234-5678-9012-3456-7890, while any other length returns the input unchanged.
     */
    private String formatPlnToken20(String rawToken) {
        String cleanToken = rawToken.replaceAll("[^0-9]", "");
        if (cleanToken.length() == 20) {
            return cleanToken.substring(0, 4) + "-" +
                    cleanToken.substring(4, 8) + "-" +
                    cleanToken.substring(8, 12) + "-" +
                    cleanToken.substring(12, 16) + "-" +
                    cleanToken.substring(16, 20);
        }
        return rawToken;
    }

    /**
     * Sets its own text size, overriding a size the caller set, and leaves the paint
     * right-aligned; callers set alignment again before drawing centred text.
     */
    private void drawReceiptLine(Canvas canvas, Paint paint, String label, String value, int y, int width, boolean is80mm) {
        paint.setTextSize(is80mm ? 15f : 12f);
        
        // Posisikan label di kiri
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label, 20, y, paint);
        
        // Posisikan value (rata kanan) agar terlihat seperti kolom nilai struk
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(value, width - 20, y, paint);
    }

    /**
     * Increments today's counter, adds the entered fee to today's profit whether or not the
     * show-fee switch is on, and appends a snapshot of the raw form fields to the history JSON.
     * Every call appends a new entry. A history parse error skips the append, but the counters are
     * already saved.
     */
    private void recordTransactionAndProfit() {
        SharedPreferences historyPrefs = getSharedPreferences(PREF_HISTORY, MODE_PRIVATE);
        // The key uses the device-local date, so counters start from 0 on a new day without any
        // reset step.
        String todayKey = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

        int count = historyPrefs.getInt("count_" + todayKey, 0);
        long profit = historyPrefs.getLong("profit_" + todayKey, 0);

        // Raw field value, not the tiered or switched value shown on the receipt.
        long adminFee = parseLongOrZero(etAdminFee.getText().toString());
        profit += adminFee;

        historyPrefs.edit()
                .putInt("count_" + todayKey, count + 1)
                .putLong("profit_" + todayKey, profit)
                .apply();

        try {
            // History is one JSON string that is read, extended and rewritten whole on every
            // record.
            String historyRaw = historyPrefs.getString("transaction_history_json", "[]");
            JSONArray array = new JSONArray(historyRaw);

            JSONObject entry = new JSONObject();
            // Stored fields are the raw texts, so the export and the history list later re-parse
            // them.
            entry.put("date", etDateTime.getText().toString());
            entry.put("category", spinnerCategory.getSelectedItem() != null ? spinnerCategory.getSelectedItem().toString() : CATEGORY_TRANSFER);
            entry.put("bank", etBankProvider.getText().toString());
            entry.put("nominal", etNominal.getText().toString());
            entry.put("admin", etAdminFee.getText().toString());
            entry.put("recipient", etRecipientName.getText().toString());
            entry.put("account", etAccountNumber.getText().toString());
            entry.put("ref", etRefNumber.getText().toString());
            entry.put("token", etPlnToken.getText().toString());
            entry.put("notes", etNotes.getText().toString());
            array.put(entry);

            historyPrefs.edit().putString("transaction_history_json", array.toString()).apply();
        } catch (Exception ignored) {}

        updateTodayProfitSummary(); // Perbarui UI Summary seketika
    }

    /**
     * Reads today's counters only; history entries are not consulted.
     */
    private void updateTodayProfitSummary() {
        SharedPreferences historyPrefs = getSharedPreferences(PREF_HISTORY, MODE_PRIVATE);
        String todayKey = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        int count = historyPrefs.getInt("count_" + todayKey, 0);
        long profit = historyPrefs.getLong("profit_" + todayKey, 0);
        tvTodayCount.setText("Total: " + count + " Transaksi");
        tvTodayProfit.setText("Untung Admin: " + formatRupiah(profit));
    }

    /**
     * Lists the entire stored history newest first, with today's profit in the empty message.
     * fullObjectList is filled in the same order, so the tapped position maps to its entry. Export
     * and the reward button are offered either way.
     */
    private void showHistoryDialog() {
        SharedPreferences historyPrefs = getSharedPreferences(PREF_HISTORY, MODE_PRIVATE);
        String todayKey = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        int count = historyPrefs.getInt("count_" + todayKey, 0);
        long profit = historyPrefs.getLong("profit_" + todayKey, 0);

        List<String> displayHistory = new ArrayList<>();
        List<JSONObject> fullObjectList = new ArrayList<>(); // Simpan objek asli untuk direload
        try {
            String historyRaw = historyPrefs.getString("transaction_history_json", "[]");
            JSONArray array = new JSONArray(historyRaw);

            // Walking backwards puts the newest entry first in both lists.
            for (int i = array.length() - 1; i >= 0; i--) {
                JSONObject obj = array.getJSONObject(i);
                fullObjectList.add(obj);
                String recipient = obj.optString("recipient", "Pelanggan");
                String bank = obj.optString("bank", "Transaksi");
                String nominal = obj.optString("nominal", "0");
                displayHistory.add("• [" + obj.optString("date", "") + "] " + bank + " - " + recipient + " (Rp " + nominal + ")");
            }
        } catch (Exception ignored) {}

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("📊 Riwayat Transaksi & Rekap Profit");

        if (displayHistory.isEmpty()) {
            builder.setMessage("Belum ada transaksi hari ini.\n• Total Keuntungan: " + formatRupiah(profit));
        } else {
            ArrayAdapter<String> historyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, displayHistory);
            // Tapping a row opens the reload-or-delete choice for that entry.
            builder.setAdapter(historyAdapter, (dialog, which) -> {
                JSONObject selectedObj = fullObjectList.get(which);
                showHistoryActionDialog(selectedObj);
            });
        }

        builder.setPositiveButton("Tutup", null)
               .setNegativeButton("📊 Ekspor Excel (.xls)", (dialog, which) -> {
                   exportHistoryToExcel();
               })
               .setNeutralButton("🎬 Tonton Iklan Berhadiah", (dialog, which) -> {
                   // This reward path only shows a thank-you toast; no flag is changed.
                   showRewardedAdForFeature(() -> {
                       Toast.makeText(this, "🎁 Terima kasih! Fitur Premium & Akses Ekspor Bebas Iklan Aktif!", Toast.LENGTH_LONG).show();
                   });
               })
               .show();
    }

    /**
     * Offers reload into the form or deletion of the entry chosen in the history list.
     */
    private void showHistoryActionDialog(JSONObject selectedObj) {
        if (selectedObj == null) return;
        String recipient = selectedObj.optString("recipient", "Pelanggan");
        String bank = selectedObj.optString("bank", "Transaksi");
        String nominal = selectedObj.optString("nominal", "0");

        String[] actions = {"✏️ Muat & Edit untuk Cetak Ulang", "🗑️ Hapus Transaksi Ini"};
        new AlertDialog.Builder(this)
                .setTitle("⚡ Transaksi: " + bank + " - " + recipient + " (Rp " + nominal + ")")
                .setItems(actions, (dialog, which) -> {
                    if (which == 0) {
                        // Muat data kembali ke form agar bisa diedit/disesuaikan sistemnya
                        loadTransactionFromHistory(selectedObj);
                        Toast.makeText(this, "Data transaksi dimuat ke form! Silakan edit & cetak ulang.", Toast.LENGTH_SHORT).show();
                    } else if (which == 1) {
                        deleteSingleHistoryTransaction(selectedObj);
                    }
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Rewrites the array without the first entry whose JSON text equals the target's; the target
     * came from parsing the same stored string, so equal content serializes the same way. The
     * current day's count drops by one and its profit by the entry's fee, both floored at 0.
     */
    private void deleteSingleHistoryTransaction(JSONObject targetObj) {
        if (targetObj == null) return;
        SharedPreferences historyPrefs = getSharedPreferences(PREF_HISTORY, MODE_PRIVATE);
        String todayKey = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

        try {
            String historyRaw = historyPrefs.getString("transaction_history_json", "[]");
            JSONArray oldArray = new JSONArray(historyRaw);
            JSONArray newArray = new JSONArray();

            // The stored fee text is parsed again, e.g. "2500" gives 2500 subtracted from today's
            // profit.
            long targetAdminFee = parseLongOrZero(targetObj.optString("admin", "0"));
            boolean alreadyRemoved = false;

            for (int i = 0; i < oldArray.length(); i++) {
                JSONObject obj = oldArray.getJSONObject(i);
                // Filter hanya satu index yang tepat untuk dihapus (meski transaksinya sama persis)
                if (!alreadyRemoved && obj.toString().equals(targetObj.toString())) {
                    alreadyRemoved = true;
                    continue;
                }
                newArray.put(obj);
            }

            // Kalkulasi ulang/sinkronisasi pengurangan profit & jumlah transaksi hari ini
            int currentCount = historyPrefs.getInt("count_" + todayKey, 0);
            long currentProfit = historyPrefs.getLong("profit_" + todayKey, 0);

            // Flooring keeps the counters from going below 0: count 0 stays 0, profit 1000 minus
            // fee 2500 becomes 0.
            int newCount = Math.max(0, currentCount - 1);
            long newProfit = Math.max(0L, currentProfit - targetAdminFee);

            historyPrefs.edit()
                    .putInt("count_" + todayKey, newCount)
                    .putLong("profit_" + todayKey, newProfit)
                    .putString("transaction_history_json", newArray.toString())
                    .apply();

            updateTodayProfitSummary();
            Toast.makeText(this, "Transaksi berhasil dihapus!", Toast.LENGTH_SHORT).show();
            // Reopens the list so the deleted row is gone at once.
            showHistoryDialog(); // Buka ulang daftar history setelah dihapus
        } catch (Exception e) {
            Toast.makeText(this, "Gagal menghapus transaksi: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes an .xls with a header row, one row per entry in stored order, a blank row and a
     * totals row, then shares it through FileProvider. Example: three entries fill rows 1–3, row 4
     * stays empty and totals go to row 5. Total Bayar is nominal plus stored fee for each row.
     */
    private void exportHistoryToExcel() {
        SharedPreferences historyPrefs = getSharedPreferences(PREF_HISTORY, MODE_PRIVATE);
        String historyRaw = historyPrefs.getString("transaction_history_json", "[]");

        try {
            JSONArray array = new JSONArray(historyRaw);
            // An empty history shows a toast and creates no file.
            if (array.length() == 0) {
                Toast.makeText(this, "Belum ada riwayat transaksi untuk diekspor", Toast.LENGTH_SHORT).show();
                return;
            }

            Workbook workbook = new HSSFWorkbook();
            Sheet sheet = workbook.createSheet("Rekap Transaksi Agen");

            // Buat Header Excel
            String[] headers = {"No", "Tanggal", "Kategori", "Layanan", "Pelanggan", "No. Tujuan", "Nominal (Rp)", "Admin Fee (Rp)", "Total Bayar (Rp)", "No. Ref", "Token PLN"};
            Row headerRow = sheet.createRow(0);
            for (int i = 0; i < headers.length; i++) {
                headerRow.createCell(i).setCellValue(headers[i]);
            }

            // Isi Baris Data Excel
            long totalNominalSum = 0;
            long totalAdminSum = 0;

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // Row 0 holds headers, so entry i goes to row i + 1.
                Row row = sheet.createRow(i + 1);

                long nominal = parseLongOrZero(obj.optString("nominal", "0"));
                long admin = parseLongOrZero(obj.optString("admin", "0"));
                
                totalNominalSum += nominal;
                totalAdminSum += admin;

                row.createCell(0).setCellValue(i + 1);
                row.createCell(1).setCellValue(obj.optString("date", ""));
                row.createCell(2).setCellValue(obj.optString("category", ""));
                row.createCell(3).setCellValue(obj.optString("bank", ""));
                row.createCell(4).setCellValue(obj.optString("recipient", ""));
                row.createCell(5).setCellValue(obj.optString("account", ""));
                row.createCell(6).setCellValue(nominal);
                row.createCell(7).setCellValue(admin);
                row.createCell(8).setCellValue(nominal + admin);
                row.createCell(9).setCellValue(obj.optString("ref", ""));
                row.createCell(10).setCellValue(obj.optString("token", ""));
            }

            // Baris Sumarasi Akhir Excel
            Row sumRow = sheet.createRow(array.length() + 2);
            sumRow.createCell(0).setCellValue("TOTAL KESELURUHAN");
            sumRow.createCell(6).setCellValue(totalNominalSum);
            sumRow.createCell(7).setCellValue(totalAdminSum);
            sumRow.createCell(8).setCellValue(totalNominalSum + totalAdminSum);

            // Simpan dan Bagikan file Excel
            File excelDir = getExternalCacheDir();
            // Same cache fallback as the camera file, so the provider must cover both cache
            // locations.
            if (excelDir == null) excelDir = getCacheDir();
            File outFile = new File(excelDir, "Rekap_Transaksi_Agen_" + System.currentTimeMillis() + ".xls");

            // try-with-resources closes the stream before the workbook is closed and the file
            // shared.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                workbook.write(fos);
            }
            workbook.close();

            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", outFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/vnd.ms-excel");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the chosen app open the cache file through the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Buka / Bagikan Laporan Excel"));

        } catch (Exception e) {
            Toast.makeText(this, "Gagal mengekspor Excel: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a text summary and saves the receipt PNG, then either opens a chat send link for a
     * number of 10 or more digits, carrying only the text, or a share chooser with image and text.
     * The number comes from the account field, and a leading 0 becomes 62, e.g. 0812… becomes
     * 62812…. The transaction is recorded and the review counter bumped afterwards.
     */
    private void sendReceiptToWhatsApp() {
        String recipientPhone = etAccountNumber.getText().toString().trim();
        String merchant = etMerchantName.getText().toString().trim();
        String recipient = etRecipientName.getText().toString().trim();
        String dateTime = etDateTime.getText().toString().trim();
        String bankOrService = etBankProvider.getText().toString().trim();
        String token = etPlnToken.getText().toString().trim();
        String ref = etRefNumber.getText().toString().trim();
        // Like the label and the receipt, the total leaves the fee out when the show-admin switch is off.
        long total = parseLongOrZero(etNominal.getText().toString()) + (switchShowAdminFee != null && !switchShowAdminFee.isChecked() ? 0 : parseLongOrZero(etAdminFee.getText().toString()));

        String cleanPhone = recipientPhone.replaceAll("[^0-9]", "");
        if (cleanPhone.startsWith("0")) {
            cleanPhone = "62" + cleanPhone.substring(1);
        }

        StringBuilder message = new StringBuilder();
        message.append("Halo ").append(recipient.isEmpty() ? "Kak" : recipient)
                .append(", terima kasih telah bertransaksi di *")
                .append(merchant.isEmpty() ? "AGEN PAYMENT" : merchant)
                .append("*! 🙏\n\n");

        message.append("*BUKTI TRANSAKSI LUNAS*\n");
        message.append("• Tanggal : ").append(dateTime).append("\n");
        message.append("• Layanan : ").append(bankOrService).append("\n");
        message.append("• Total   : *").append(formatRupiah(total)).append("*\n");
        // Ref line is added only when filled, and unlike the receipt it is never shortened to 8
        // characters.
        if (!ref.isEmpty()) message.append("• No. Ref : ").append(ref).append("\n");

        if (!token.isEmpty()) {
            String formattedToken = formatPlnToken20(token);
            message.append("\n⚡ *TOKEN PLN 20 DIGIT*:\n*").append(formattedToken).append("*\n");
        }
        message.append("\nSimpan pesan ini sebagai bukti pembayaran sah. Terima kasih!");

        try {
            // The PNG is saved to the gallery in both branches, while only the chooser branch
            // attaches it.
            if (generatedReceiptBitmap == null) generateAndDisplayReceiptBitmap();

            Uri bitmapUri = saveBitmapToGallery(generatedReceiptBitmap);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            if (bitmapUri != null) shareIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (!cleanPhone.isEmpty() && cleanPhone.length() >= 10) {
                // The message is URL-encoded as UTF-8 for the query string.
                String waUrl = "https://api.whatsapp.com/send?phone=" + cleanPhone + "&text=" + URLEncoder.encode(message.toString(), "UTF-8");
                Intent waIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(waUrl));
                startActivity(waIntent);
            } else {
                Intent chooser = Intent.createChooser(shareIntent, "Kirim Struk via WhatsApp");
                startActivity(chooser);
            }
            
            // Mencatat Profit Harian otomatis setelah dikirim WhatsApp
            recordTransactionAndProfit();
            
            // Minta ulasan di Play Store
            triggerInAppReviewPrompt();
            
        } catch (Exception e) {
            Toast.makeText(this, "Gagal mengirim ke WhatsApp: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts every call across launches in the history prefs and requests the review flow on each
     * third call: 3, 6, 9 and so on. Failures are ignored.
     */
    private void triggerInAppReviewPrompt() {
        SharedPreferences prefs = getSharedPreferences(PREF_HISTORY, MODE_PRIVATE);
        int totalPrintCount = prefs.getInt("total_print_count", 0) + 1;
        prefs.edit().putInt("total_print_count", totalPrintCount).apply();
        
        // Tampilkan prompt ulasan setiap kelipatan 3 kali cetak struk
        if (totalPrintCount % 3 == 0) {
            try {
                ReviewManager manager = ReviewManagerFactory.create(this);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                // The flow launches only when the request succeeded; otherwise nothing is shown.
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        ReviewInfo reviewInfo = task.getResult();
                        manager.launchReviewFlow(this, reviewInfo);
                    }
                });
            } catch (Exception ignored) {}
        }
    }

    /**
     * Writes every stored field back, each firing its watcher, then matches the stored category
     * label to a spinner index, defaulting to the first. Merchant and sender fields are not part
     * of entries and stay as they are. In tiered mode the calculateTotal call can replace the
     * restored fee with a matching rule's fee.
     */
    private void loadTransactionFromHistory(JSONObject obj) {
        if (obj == null) return;
        etDateTime.setText(obj.optString("date", ""));
        etBankProvider.setText(obj.optString("bank", ""));
        etNominal.setText(obj.optString("nominal", ""));
        etAdminFee.setText(obj.optString("admin", ""));
        etRecipientName.setText(obj.optString("recipient", ""));
        etAccountNumber.setText(obj.optString("account", ""));
        etRefNumber.setText(obj.optString("ref", ""));
        etPlnToken.setText(obj.optString("token", ""));
        etNotes.setText(obj.optString("notes", ""));
        
        String kat = obj.optString("category", CATEGORY_TRANSFER);
        if (CATEGORY_TOKEN_PLN.equals(kat)) spinnerCategory.setSelection(1);
        else if (CATEGORY_PULSA.equals(kat)) spinnerCategory.setSelection(2);
        else if (CATEGORY_PPOB.equals(kat)) spinnerCategory.setSelection(3);
        else spinnerCategory.setSelection(0);
        
        calculateTotal();
        generateAndDisplayReceiptBitmap();
    }

    /**
     * One page sized to the bitmap, with its pixel dimensions used as page units, written to the
     * cache and shared through FileProvider.
     */
    private void exportReceiptAsPdf() {
        if (generatedReceiptBitmap == null) generateAndDisplayReceiptBitmap();
        // generateAndDisplayReceiptBitmap always assigns a bitmap, so this return is reached only
        // if that assignment did not happen.
        if (generatedReceiptBitmap == null) return;

        PdfDocument document = new PdfDocument();
        try {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                    generatedReceiptBitmap.getWidth(), generatedReceiptBitmap.getHeight(), 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            page.getCanvas().drawBitmap(generatedReceiptBitmap, 0, 0, null);
            document.finishPage(page);

            File pdfDir = getExternalCacheDir();
            if (pdfDir == null) pdfDir = getCacheDir();
            File outFile = new File(pdfDir, "Struk_Transaksi_" + System.currentTimeMillis() + ".pdf");

            // The stream closes before sharing; the document itself is closed in the finally
            // block.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                document.writeTo(fos);
            }

            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", outFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Simpan / Bagikan Struk PDF"));
        } catch (Exception e) {
            Toast.makeText(this, "Gagal mengekspor PDF: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            document.close(); // Also when the write failed
        }
    }

    /**
     * Saves the receipt to the gallery and hands the resulting content URI to
     * PrintBluetoothActivity as intent data.
     */
    private void printReceiptViaBluetooth() {
        if (generatedReceiptBitmap == null) return;
        
        // Simpan Bitmap struk ke MediaStore
        Uri tempImageUri = saveBitmapToGallery(generatedReceiptBitmap);
        
        if (tempImageUri != null) {
            // Luncurkan layar pemilihan & koneksi printer Bluetooth
            Intent printIntent = new Intent(this, PrintBluetoothActivity.class);
            printIntent.setData(tempImageUri);
            startActivity(printIntent);
        } else {
            Toast.makeText(this, "Gagal menyiapkan cetak Bluetooth", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each share adds another PNG to the gallery through saveBitmapToGallery before the chooser
     * opens.
     */
    private void shareOrSaveReceiptImage() {
        if (generatedReceiptBitmap == null) return;
        Uri bitmapUri = saveBitmapToGallery(generatedReceiptBitmap);
        if (bitmapUri != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Bagikan Struk Bukti Transaksi"));
        } else {
            Toast.makeText(this, "Gagal membagikan gambar", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts a new PNG into the shared media images collection, so every call adds one more
     * image to the gallery. Returns null if the insert or the write fails. PNG is lossless, so the
     * quality argument has no effect.
     */
    private Uri saveBitmapToGallery(Bitmap bitmap) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "struk_transaksi_" + System.currentTimeMillis() + ".png");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");

            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return uri;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Two passes: bounds only, then a real decode on a reopened stream, since the first pass
     * consumes it. inSampleSize is the largest power of two not above floor(longSide / 2048), or 1
     * when the image fits. Example: a 5000 px side gives ratio 2.44, sample 2 and a 2500 px
     * decode; 4000 px gives ratio 1.95 and a full-size decode.
     */
    private Bitmap loadBitmapFromUri(Uri uri) throws IOException {
        InputStream input = getContentResolver().openInputStream(uri);
        if (input == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(input, null, options);
        input.close();

        int maxSize = 2048;
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        // -1 means the bounds pass could not read the image, so there is nothing to decode.
        if (outWidth == -1 || outHeight == -1) return null;

        int originalSize = Math.max(outHeight, outWidth);
        double ratio = originalSize > maxSize ? (double) originalSize / maxSize : 1.0;

        options.inJustDecodeBounds = false;
        // The ratio is at least 1.0, so floor gives at least 1 and highestOneBit never returns 0
        // here; the guard still falls back to 1.
        options.inSampleSize = Integer.highestOneBit((int) Math.floor(ratio)) == 0 ? 1 : Integer.highestOneBit((int) Math.floor(ratio));

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        input = getContentResolver().openInputStream(uri);
        Bitmap resizedBitmap = BitmapFactory.decodeStream(input, null, options);
        input.close();
        return resizedBitmap;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fee band with inclusive bounds. showAddTieredRuleDialog makes sure maxNominal is greater
     * than minNominal, while rules loaded from prefs are taken as stored.
     */
    private static class TieredAdminRule {
        long minNominal, maxNominal, adminFee;
        TieredAdminRule(long min, long max, long fee) {
            this.minNominal = min;
            this.maxNominal = max;
            this.adminFee = fee;
        }
    }
}
