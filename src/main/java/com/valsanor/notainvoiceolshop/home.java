/*
 * Shows the main menu. Each CardView in activity_home gets a click listener that calls a matching
 * start method, which launches one feature activity through an explicit intent with no extras.
 * onCreate also initializes Mobile Ads and requests a banner if the layout has an adView. The
 * invoice card opens customerDetail, whose back handling comes back here by starting a new home.
 */
package com.valsanor.notainvoiceolshop;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class home extends AppCompatActivity {
    private AdView mAdView;
    // Variables Declaration

    public final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    private SharedPreferences sharedPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Setting on click listeners on the cards
        CardView NotaCard = findViewById(R.id.NotaCard);
        CardView laundryCard = findViewById(R.id.laundryCard);
        CardView servisCard = findViewById(R.id.servisCard);
        CardView bengkelCard = findViewById(R.id.bengkelCard);
        CardView PDFCard = findViewById(R.id.pdfCard);
        CardView salonCard = findViewById(R.id.salonCard);
        CardView GaleriCard = findViewById(R.id.galeriCard);
        CardView tentangCard = findViewById(R.id.tentangCard);
        CardView QRCodeCard = findViewById(R.id.QRCodeCard);
        CardView NotakostCard = findViewById(R.id.NotakostCard);
        CardView printBluetoothCard = findViewById(R.id.printBluetoothCard);
        CardView analyticsCard = findViewById(R.id.analyticsCard);
        CardView strukTransferCard = findViewById(R.id.strukTransferCard);

        // The completion listener is empty, so the banner request below goes out without waiting
        // for initialization to finish.
        MobileAds.initialize(home.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

         mAdView = findViewById(R.id.adView);
        // findViewById returns null when the layout has no adView; in that case no banner is
        // requested.
        if (mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        // These cards are used without a null check, so the layout must contain each id or
        // setOnClickListener throws a NullPointerException.
        NotaCard.setOnClickListener(v -> startInvoiceActivity());

        servisCard.setOnClickListener(v -> startNotaServisActivity());

        laundryCard.setOnClickListener(v -> startNotaLaundryActivity());

        bengkelCard.setOnClickListener(v -> startNotaBengkelActivity());
        PDFCard.setOnClickListener(v -> startPdfActivity());

       GaleriCard.setOnClickListener(v -> startGaleriActivity());

        salonCard.setOnClickListener(v -> startSalonActivity());

       tentangCard.setOnClickListener(v -> startAboutEreceiptActivity());

       QRCodeCard.setOnClickListener(v -> startQrActivity());

       NotakostCard.setOnClickListener(v -> startNotakostActivity());

        printBluetoothCard.setOnClickListener(v -> startPrintBluetoothActivity());

        // Analytics Card Click -> Navigate to Dashboard
        analyticsCard.setOnClickListener(v -> startAnalyticsActivity());

        // Transfer Receipt Card Click -> Navigate to Transfer Receipt Form
        if (strukTransferCard != null) {
            // Only this card is null-checked, so the transfer receipt entry is wired up only when
            // the layout includes the view.
            strukTransferCard.setOnClickListener(v -> startTransferReceiptActivity());
        }
	}

    // Getting in the invoice activity
    public void startInvoiceActivity() {
        // The invoice flow begins at customerDetail, which collects shop and customer details
        // before moving on to transactionDetail.
        Intent intent = new Intent(this, customerDetail.class);
        startActivity(intent);

    }

    /**
     * Like the other start methods, it does not finish home, so the menu stays underneath the
     * started activity.
     */
    public void startNotaServisActivity() {
        Intent intent = new Intent(this, notaservis.class);
        startActivity(intent);

    }
    public void startNotaLaundryActivity() {
        Intent intent = new Intent(this, notalaundry.class);
        startActivity(intent);

    }
    public void startAboutEreceiptActivity() {
        Intent intent = new Intent(this, aboutEreceipt.class);
        startActivity(intent);

    }
    public void startGaleriActivity() {
        Intent intent = new Intent(this, Galeri.class);
        startActivity(intent);

    }

public void startNotaBengkelActivity() {
    Intent intent = new Intent(this, notabengkel.class);
    startActivity(intent);

}
 public void startSalonActivity() {
     Intent intent = new Intent(this, salon.class);
     startActivity(intent);

 }
    public void startPdfActivity() {
        Intent intent = new Intent(this, pdf.class);
        startActivity(intent);

    }
    public void startQrActivity() {
        Intent intent = new Intent(this, qr.class);
        startActivity(intent);

    }

  public void  startNotakostActivity() {
    Intent intent = new Intent(this, notakost.class);
    startActivity(intent);

}

  public void startPrintBluetoothActivity() {
      Intent intent = new Intent(this, PrintBluetoothActivity.class);
      startActivity(intent);
  }

  public void startAnalyticsActivity() {
      Intent intent = new Intent(this, AnalyticsActivity.class);
      startActivity(intent);
  }

  public void startTransferReceiptActivity() {
      Intent intent = new Intent(this, TransferReceiptActivity.class);
      startActivity(intent);
  }



@Override
    public void onBackPressed() {
    super.onBackPressed();
    // Closes the menu activity on back.
    finish();
    }

}
