/*
 * Reads every saved nota on one background thread, groups the notas by date and adds up their paid
 * amounts, then hands both maps to showBars on the UI thread. Dates become a yyyyMMdd key so the
 * TreeMaps keep them in calendar order, and amounts are read from their Rupiah text. showBars
 * rebuilds the barChart layout each time, with one row per date holding its label, its total and a
 * bar whose width is that total's share of the largest one.
 */
package com.valsanor.notainvoiceolshop;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valsanor.notainvoiceolshop.Database.AppDatabase;
import com.valsanor.notainvoiceolshop.EntityModelClass.Nota;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dashboard: the saved notas' totals per date, one bar per date, drawn with plain views.
 */
public class AnalyticsActivity extends AppCompatActivity {

    private LinearLayout barChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analytics);
        barChart = findViewById(R.id.barChart);

        // The query runs off the main thread because Room refuses the main thread, and the views
        // are touched only back on the UI thread through runOnUiThread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            List<Nota> notas = AppDatabase.getInstance(getApplicationContext()).notaDao().getAllNotas();
            // Keyed by yyyyMMdd so the dates come out in date order; the value keeps the date as shown.
            TreeMap<String, String> dates = new TreeMap<>();
            TreeMap<String, Double> sums = new TreeMap<>();
            for (Nota nota : notas) {
                String key = sortKey(nota.tanggalNota);
                dates.put(key, nota.tanggalNota);
                // Notas with the same key add up: 37.500 and 12.500 on 01-12-2026 give 50000.0
                // under the key 20261201.
                sums.put(key, sums.getOrDefault(key, 0.0) + parseRupiah(nota.jumlahBayar));
            }
            runOnUiThread(() -> showBars(dates, sums));
        });
        executor.shutdown(); // Its thread ends once the task is done.
    }

    // "dd-MM-yyyy" (as transactionDetail writes it) becomes "yyyyMMdd".
    private static String sortKey(String date) {
        // A null date gets the empty key, which sorts before every other date.
        if (date == null) {
            return "";
        }
        String[] parts = date.split("-");
        // A date without exactly three parts keeps its own text as the key, so it still gets a bar
        // of its own but sorts as plain text.
        return parts.length == 3 ? parts[2] + parts[1] + parts[0] : date;
    }

    // "Rp. 37.500,00" -> 37500: '.' groups thousands, ',' marks the decimals.
    private static double parseRupiah(String text) {
        if (text == null) {
            return 0;
        }
        // Everything but digits, commas and minus signs is dropped, including the dot after Rp,
        // and then the comma becomes the decimal point: "Rp. 37.500,00" becomes "37500,00" and
        // then "37500.00".
        String number = text.replaceAll("[^0-9,-]", "").replace(',', '.');
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            // Text with no usable number, such as one that ends up empty, counts as zero rather
            // than stopping the sum.
            return 0;
        }
    }

    private void showBars(Map<String, String> dates, Map<String, Double> sums) {
        barChart.removeAllViews();
        if (sums.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("Belum ada nota yang tersimpan");
            barChart.addView(empty);
            return;
        }

        double max = 0;
        for (double sum : sums.values()) {
            max = Math.max(max, sum);
        }

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("id", "ID"));
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        // Totals show no decimals and put dots between thousands, so 50000.0 prints as 50.000.
        DecimalFormat rupiah = new DecimalFormat("#,##0", symbols);

        for (Map.Entry<String, Double> entry : sums.entrySet()) {
            double sum = entry.getValue();
            // Each bar is scaled against the largest total: 50000 against 100000 gives 0.5, which
            // is half the track. When the largest total is zero, every bar gets zero weight.
            float share = max > 0 ? (float) (sum / max) : 0f;

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, 12, 0, 12);

            TextView date = new TextView(this);
            date.setText(dates.get(entry.getKey()));
            row.addView(date);

            TextView total = new TextView(this);
            total.setText("Rp " + rupiah.format(sum));
            row.addView(total);

            // The bar takes its share of the row's width; the rest stays empty.
            LinearLayout track = new LinearLayout(this);
            track.setOrientation(LinearLayout.HORIZONTAL);
            track.setWeightSum(1f);
            View bar = new View(this);
            bar.setBackgroundColor(Color.parseColor("#1976D2"));
            track.addView(bar, new LinearLayout.LayoutParams(0, 40, share));
            row.addView(track, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            barChart.addView(row);
        }
    }
}
