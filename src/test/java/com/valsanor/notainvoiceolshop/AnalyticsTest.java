/*
 * Robolectric tests for AnalyticsActivity. Each test stores notas through Room on a background
 * thread, starts the activity, and waits until its background query has filled the chart. It then
 * checks the rows' labels, totals and bar widths.
 */
package com.valsanor.notainvoiceolshop;

import static com.valsanor.notainvoiceolshop.InvoiceTest.offMain;
import static com.valsanor.notainvoiceolshop.InvoiceTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsanor.notainvoiceolshop.Database.AppDatabase;
import com.valsanor.notainvoiceolshop.EntityModelClass.Nota;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    // The database instance outlives each test's application: start every test with no notas.
    @Before
    public void clearNotas() throws Exception {
        offMain(() -> {
            AppDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables();
            return null;
        });
    }

    /**
     * Only the date and the amount matter to the chart, so the number and the customer name get
     * fixed values.
     */
    private static void saveNota(String tanggal, String jumlah) throws Exception {
        Nota nota = new Nota();
        nota.tanggalNota = tanggal;
        nota.nomorNota = "1";
        nota.namaPelanggan = "Budi";
        nota.jumlahBayar = jumlah;
        // Room refuses the main thread.
        offMain(() -> {
            AppDatabase.getInstance(RuntimeEnvironment.getApplication()).notaDao().insertNota(nota);
            return null;
        });
    }

    private static LinearLayout openChart() {
        AnalyticsActivity activity = Robolectric.buildActivity(AnalyticsActivity.class).setup().get();
        LinearLayout chart = activity.findViewById(R.id.barChart);
        // setup only runs the lifecycle, while the rows arrive later from the activity's executor.
        // The test therefore polls with waitFor until the chart has a child.
        waitFor(() -> chart.getChildCount() > 0);
        return chart;
    }

    private static String text(LinearLayout row, int index) {
        return ((TextView) row.getChildAt(index)).getText().toString();
    }

    @Test
    public void sumsNotasPerDateAsBars() throws Exception {
        // The notas are saved out of date order: the two on 01-12-2026 add up to 50.000 and must
        // come first even though they were saved last.
        saveNota("02-12-2026", "Rp. 100.000,00");
        saveNota("01-12-2026", "Rp. 37.500,00");
        saveNota("01-12-2026", "Rp. 12.500,00");

        LinearLayout chart = openChart();
        assertEquals(2, chart.getChildCount());
        LinearLayout first = (LinearLayout) chart.getChildAt(0);
        LinearLayout second = (LinearLayout) chart.getChildAt(1);
        assertEquals("01-12-2026", text(first, 0));
        assertEquals("Rp 50.000", text(first, 1));
        assertEquals("02-12-2026", text(second, 0));
        assertEquals("Rp 100.000", text(second, 1));

        int firstBar = ((LinearLayout) first.getChildAt(2)).getChildAt(0).getWidth();
        int secondBar = ((LinearLayout) second.getChildAt(2)).getChildAt(0).getWidth();
        // 50.000 against the largest total of 100.000 gives a weight of 0.5, so the second bar is
        // twice the first, within a pixel of rounding.
        assertEquals(2.0 * firstBar, secondBar, 1.0);
        // This rules out both widths being zero, which would also pass the ratio check.
        assertEquals(true, firstBar > 0);
    }

    @Test
    public void showsEmptyLineWithoutNotas() throws Exception {
        // With no notas, the activity adds a single TextView instead of bar rows.
        LinearLayout chart = openChart();
        assertEquals(1, chart.getChildCount());
        assertEquals("Belum ada nota yang tersimpan", ((TextView) chart.getChildAt(0)).getText().toString());
    }
}
