/*
 * Builds a single PDF from images the user picks, with one page per image, and saves it to the
 * public Downloads folder. The picker callback stores the chosen URIs in selectedImageUris, which
 * the convert button reads together with the checked quality radio button. createPdfFromUris then
 * works on an IO coroutine: it decodes each image, shrinks it through scaleBitmap, draws it onto a
 * page sized to the bitmap, and writes the file. Toasts and UI changes are switched back to the
 * main thread. Both buttons stay disabled until the run ends.
 */
package com.valsanor.notainvoiceolshop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class pdf : AppCompatActivity() {

    private lateinit var qualityRadioGroup: RadioGroup
    private lateinit var selectedImageView: ImageView
    private lateinit var selectedImagesCount: TextView
    private lateinit var selectImageButton: Button
    private lateinit var convertToPdfButton: Button
    private lateinit var progressBar: ProgressBar
    /**
     * Set only by the picker callback and read by the convert button, so a cancelled pick keeps
     * the previous selection.
     */
    private var selectedImageUris: List<Uri> = emptyList()

    enum class Quality {
        HIGH, // Original size
        MEDIUM, // Scaled to 75%
        LOW // Scaled to 50%
    }

    /**
     * Registered in a field initializer so the registration happens before the activity starts,
     * which the Activity Result API requires.
     */
    private val pickImagesLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            if (uris.isNotEmpty()) {
                // An empty result, such as a dismissed picker, skips this block and leaves the old
                // list and preview unchanged.
                selectedImageUris = uris
                selectedImagesCount.text = "${uris.size} image(s) selected"
                selectedImageView.setImageURI(uris[0]) // Preview the first image
                Toast.makeText(this, "Images selected. Ready to convert.", Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)

        selectImageButton = findViewById(R.id.select_image_button)
        convertToPdfButton = findViewById(R.id.convert_to_pdf_button)
        selectedImageView = findViewById(R.id.selected_image_view)
        selectedImagesCount = findViewById(R.id.selected_images_count)
        qualityRadioGroup = findViewById(R.id.quality_radio_group)
        progressBar = findViewById(R.id.progress_bar)

        selectImageButton.setOnClickListener { pickImagesLauncher.launch("image/*") }

        convertToPdfButton.setOnClickListener {
            if (selectedImageUris.isNotEmpty()) {
                // checkedRadioButtonId is -1 when no button is checked, and any unknown id also
                // falls through to MEDIUM.
                val selectedQuality = when (qualityRadioGroup.checkedRadioButtonId) {
                    R.id.radio_high -> Quality.HIGH
                    R.id.radio_medium -> Quality.MEDIUM
                    R.id.radio_low -> Quality.LOW
                    else -> Quality.MEDIUM
                }
                createPdfFromUris(selectedImageUris, selectedQuality)
            } else {
                Toast.makeText(this, "Please select at least one image.", Toast.LENGTH_SHORT).show()
            }
        }

        // The lookup is typed nullable, so a layout without an ad view just skips ad loading.
        val mAdView = findViewById<AdView?>(R.id.adView)
        if (mAdView != null) {
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        }
    }

    /**
     * Shows the progress bar and disables both buttons before the coroutine starts, so a second
     * tap cannot begin an overlapping conversion.
     */
    private fun createPdfFromUris(uris: List<Uri>, quality: Quality) {
        progressBar.visibility = View.VISIBLE // Show progress
        selectImageButton.isEnabled = false
        convertToPdfButton.isEnabled = false

        // Decoding and file writing run on the IO dispatcher, and every UI update inside is
        // wrapped in withContext(Dispatchers.Main).
        lifecycleScope.launch(Dispatchers.IO) {
            val pdfDocument = PdfDocument()
            try {
                uris.forEachIndexed { index, uri ->
                    val pageNumber = index + 1
                    // The bitmap is null if the stream cannot be opened or the data does not
                    // decode, and that image then gets no page.
                    val bitmap: Bitmap? = contentResolver.openInputStream(uri)?.use { inputStream ->
                        BitmapFactory.decodeStream(inputStream)
                    }

                    if (bitmap != null) {
                        val processedBitmap = scaleBitmap(bitmap, quality)

                        // Page size is taken in pixels from the scaled bitmap, so lower quality
                        // also gives smaller pages. The page number comes from the list index, so
                        // it follows the image's position even when an earlier image was skipped.
                        val pageInfo = PdfDocument.PageInfo.Builder(processedBitmap.width, processedBitmap.height, pageNumber).create()
                        val page = pdfDocument.startPage(pageInfo)
                        page.canvas.drawBitmap(processedBitmap, 0f, 0f, null)
                        pdfDocument.finishPage(page)
                        // Both bitmaps are recycled after their page is finished, so only one
                        // image's pixels are held at a time.
                        bitmap.recycle()
                        processedBitmap.recycle()
                    }
                }

                // The millisecond timestamp in the name keeps repeated runs from overwriting
                // earlier files.
                val outputFile = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "ImageToPdf_${System.currentTimeMillis()}.pdf"
                )

                // use closes the stream even if writeTo throws, and the IOException then reaches
                // the catch below.
                FileOutputStream(outputFile).use { fos ->
                    pdfDocument.writeTo(fos)
                }

                withContext(Dispatchers.Main) {
                    Toast.makeText(this@pdf, "PDF with ${uris.size} pages saved to Downloads!", Toast.LENGTH_LONG).show()
                }

            } catch (e: IOException) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@pdf, "Error saving PDF: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Runs after success and after an IOException, so the document is released and
                // the buttons always come back.
                pdfDocument.close()
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    selectImageButton.isEnabled = true
                    convertToPdfButton.isEnabled = true
                }
            }
        }
    }

    /**
     * Returns a bitmap scaled by the factor for the chosen quality, using filtered scaling for
     * smoother results.
     */
    private fun scaleBitmap(bitmap: Bitmap, quality: Quality): Bitmap {
        val scaleFactor = when (quality) {
            Quality.HIGH -> 1.0f // No scaling
            Quality.MEDIUM -> 0.75f // Scale to 75%
            Quality.LOW -> 0.5f // Scale to 50%
        }
        // toInt truncates. For example, 1000×801 at MEDIUM gives 750×600 (600.75 rounded down),
        // and at LOW gives 500×400.
        val newWidth = (bitmap.width * scaleFactor).toInt()
        val newHeight = (bitmap.height * scaleFactor).toInt()
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }
}
