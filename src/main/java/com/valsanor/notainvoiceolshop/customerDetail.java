/*
 * Collects shop and customer details on one screen. The insert button saves the bank account field
 * to the ShopPrefs preferences, then on a worker thread builds a User from the shop fields,
 * inserts it through the DAO and shows a toast on the UI thread. The next button passes the
 * customer fields as intent extras to transactionDetail, clears the shared static list and shows
 * an interstitial if one has loaded. loadAd, called from onCreate, fetches that interstitial, and
 * back navigation clears the list and opens home.
 */
package com.valsanor.notainvoiceolshop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.valsanor.notainvoiceolshop.DAO.UserDao;
import com.valsanor.notainvoiceolshop.Database.AppDatabase;
import com.valsanor.notainvoiceolshop.EntityModelClass.User;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

public class customerDetail extends AppCompatActivity {
Button insertBtn;
Button next;
EditText shopNam;
EditText shopRekening;
EditText shopMobil;
EditText shopAddres;
EditText shopPincod;
EditText shopEmai;
EditText gstNumbe;
EditText slogan;
EditText customerName;
EditText customerMobile;
EditText customerAddress;
EditText customerEmail;
EditText customerPincode;
EditText otherDetail;
public static String strShopNam;
public static String strShopMobil;
public static String strShopAddres;
public static String strShopPincod;
public static String strShopEmai;
public static String strGstNumbe;
public static String strSlogan;
private static final String TAG = "int";

/**
 * Static, so it belongs to the class rather than one instance; both ways off this screen (next and
 * back) clear it before starting the next activity.
 */
public static List<String> list = new ArrayList<>();


AppDatabase db;
ProgressDialog nDialog;

UserDao userDao;
String preShopEmail = null;
/**
 * Gate for the next button: only the value "correct" lets it navigate, and onStart sets that value
 * before the screen becomes visible.
 */
String detailsCheck = "Incorrect";
private AdView mAdView;


@Override
protected void onStart() {
    detailsCheck = "correct";
    super.onStart();

}
    @Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_customer_detail);
    loadAd();
    MobileAds.initialize(customerDetail.this, new OnInitializationCompleteListener() {
        @Override
        public void onInitializationComplete(InitializationStatus initializationStatus) {
        }
    });

    mAdView = findViewById(R.id.adView);
    if (mAdView != null) {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    shopNam =  findViewById(R.id.shopNam);
    shopRekening =  findViewById(R.id.shopRekening);
    shopMobil =  findViewById(R.id.shopMobil);
    shopAddres =  findViewById(R.id.shopAddres);
    shopPincod =  findViewById(R.id.shopPincod);
    shopEmai =  findViewById(R.id.shopEmai);
    gstNumbe =  findViewById(R.id.gstNumbe);
    customerName =  findViewById(R.id.customerName);
    customerMobile =  findViewById(R.id.customerMobile);
    customerAddress =  findViewById(R.id.customerAddress);
    customerPincode =  findViewById(R.id.customerPincode);
next = findViewById(R.id.next);
insertBtn = findViewById(R.id.insertBtn);
        insertBtn.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        // Simpan nomor rekening ke SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences("ShopPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored under the key "rekening" in the private ShopPrefs file; apply updates the
        // in-memory copy at once and writes to disk in the background, so the click returns
        // without waiting.
        editor.putString("rekening", shopRekening.getText().toString());
        editor.apply();

        // The database insert runs on a new thread so the click handler returns at once; each
        // click starts another thread and calls insertrecord again with whatever text the fields
        // hold then.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                //Creating  Database
                db = AppDatabase.getInstance(customerDetail.this);
                userDao = db.userDao();
                // Argument order is mobile, name, address, email, GST, pincode and must match the
                // User constructor. Swapping two strings still compiles but stores the fields in
                // the wrong columns.
                userDao.insertrecord(new User(shopMobil.getText().toString(),
                                shopNam.getText().toString(),
                                shopAddres.getText().toString(),
                                shopEmai.getText().toString(),
                                 gstNumbe.getText().toString(),
                                shopPincod.getText().toString()
                      ));
                 // This runnable executes on the worker thread, so the toast is posted back with
                 // runOnUiThread; it appears only after insertrecord returns, and if insertrecord
                 // throws, no toast is shown.
                 runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         Toast.makeText(customerDetail.this, "Detail Usaha Tersimpan", Toast.LENGTH_SHORT).show();
                     }
                 });

            }
        });
        t.start();

    }
});

       next.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // A new dialog is built on every click and replaces the previous reference;
                   // setCancelable(true) lets the user close it with back.
                   nDialog = new ProgressDialog(customerDetail.this);
                   nDialog.setMessage("Loading..");
                   nDialog.setIndeterminate(false);
                   nDialog.setCancelable(true);
                   nDialog.show();
                   if (detailsCheck.equals("correct")) {
                       Intent i = new Intent(customerDetail.this, transactionDetail.class);
                       //Intent starts transactionDetails activity



                       //Passing these properties to the next activity
                       i.putExtra("CUSTOMER_NAME", customerName.getText().toString());
                       i.putExtra("CUSTOMER_MOBILE", customerMobile.getText().toString());
                       i.putExtra("CUSTOMER_ADDRESS", customerAddress.getText().toString());
                       i.putExtra("CUSTOMER_PINCODE", customerPincode.getText().toString());
                       customerDetail.list.clear();

                       // Called before startActivity; if no ad has loaded yet it only logs, and
                       // navigation continues the same way.
                       showInterstitial();
                       startActivity(i);
                       // Dismissed right after startActivity, so the dialog stays up only while
                       // this handler runs.
                       nDialog.dismiss();
                   } else {
                       nDialog.dismiss();
                   }

               }


       });

    }

    /**
     * Requests one interstitial asynchronously, so mInterstitialAd stays null until onAdLoaded
     * runs and is reset to null on failure. Only onCreate calls this, so after the ad has been
     * shown no other ad is loaded for this activity instance.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override

                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i(TAG, "onAdLoaded");
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        Log.i(TAG, loadAdError.getMessage());
                        mInterstitialAd = null;

                    }
                });
    }

    /**
     * Null while loading, after a failed load or once shown; showInterstitial checks it before
     * use.
     */
    private InterstitialAd mInterstitialAd;


 public void startHomeActivity() {
  Intent i = new Intent(customerDetail.this, home.class);
     //Intent starts home activity
     customerDetail.list.clear();
  startActivity(i);
 }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed, which by default finishes this activity, so back both
        // closes this screen and starts a new home activity.
        startHomeActivity();
    }
    /**
     * Shows the ad at most once: the showed-content callback nulls the reference, so a later call
     * only logs.
     */
    private void showInterstitial() {
        // Show the ad if it's ready.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }

}
