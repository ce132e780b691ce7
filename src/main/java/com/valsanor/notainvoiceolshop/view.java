/*
 * Declares an empty activity with no layout, fields or methods.
 */
package com.valsanor.notainvoiceolshop;

import androidx.appcompat.app.AppCompatActivity;

public class view extends AppCompatActivity {
       }
