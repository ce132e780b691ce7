/*
 * Shows the about screen by inflating its layout in onCreate; startHomeActivity opens the home
 * activity with an explicit intent aimed at that class.
 */
package com.valsanor.notainvoiceolshop;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class aboutEreceipt extends AppCompatActivity {
    Button home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_ereceipt);
    }
    public void startHomeActivity() {
        startActivity(new Intent(this, home.class));
    }
}
