// Stand-in for android.graphics.pdf.PdfDocument on the host: Robolectric implements none of it
// (startPage throws), so this shadow, registered for every run in robolectric.properties, writes a
// real minimal PDF: one page per startPage/finishPage, each of its PageInfo's size (points =
// pixels), showing what was drawn on the page's canvas as the page's image.
package com.valsanor.notainvoiceolshop.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /** A finished page: its size and its pixels as Flate-compressed 8-bit RGB rows. */
    private static final class PageImage {
        final int width;
        final int height;
        final byte[] rgbDeflated;

        PageImage(int width, int height, byte[] rgbDeflated) {
            this.width = width;
            this.height = height;
            this.rgbDeflated = rgbDeflated;
        }
    }

    private final List<PageImage> pages = new ArrayList<>();
    private PdfDocument.Page currentPage;
    private Bitmap currentBitmap;

    /** The page's canvas draws into a bitmap of the page's size. */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        // Android's PdfDocument also throws here once the document is closed, but this stub keeps
        // no closed state, so startPage and writeTo go ahead after close.
        if (currentPage != null) {
            throw new IllegalStateException("current page not finished!");
        }
        // Drawing lands in a bitmap, so each page reaches the PDF as one raster image, while
        // Android's PdfDocument records the canvas calls as vector content.
        currentBitmap = Bitmap.createBitmap(
                pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(currentBitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return currentPage;
    }

    /** Keeps the page's pixels (over white where transparent) and releases its canvas. */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // A null page gives IllegalStateException here, whereas Android throws
        // IllegalArgumentException for it.
        if (page == null || page != currentPage) {
            throw new IllegalStateException("invalid page");
        }
        int width = currentBitmap.getWidth();
        int height = currentBitmap.getHeight();
        int[] argb = new int[width * height];
        currentBitmap.getPixels(argb, 0, width, 0, 0, width, height);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            byte[] row = new byte[width * 3];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int c = argb[y * width + x];
                    int a = c >>> 24;
                    row[x * 3] = (byte) overWhite((c >> 16) & 0xff, a);
                    row[x * 3 + 1] = (byte) overWhite((c >> 8) & 0xff, a);
                    row[x * 3 + 2] = (byte) overWhite(c & 0xff, a);
                }
                out.write(row);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        pages.add(new PageImage(width, height, deflated.toByteArray()));
        ReflectionHelpers.callInstanceMethod(page, "finish");
        currentBitmap.recycle();
        currentBitmap = null;
        currentPage = null;
    }

    private static int overWhite(int channel, int alpha) {
        return (channel * alpha + 255 * (255 - alpha)) / 255;
    }

    /** Writes a PDF 1.4 file: catalog, page tree, and per page its page, contents and image. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (currentPage != null) {
            throw new IllegalStateException("current page not finished!");
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");

        offsets.add(pdf.size());
        write(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");

        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        offsets.add(pdf.size());
        write(pdf, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size()
                + " >>\nendobj\n");

        for (int i = 0; i < pages.size(); i++) {
            PageImage page = pages.get(i);
            int pageObj = 3 + 3 * i;
            int contentsObj = pageObj + 1;
            int imageObj = pageObj + 2;

            offsets.add(pdf.size());
            write(pdf, pageObj + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 "
                    + page.width + " " + page.height + "] /Resources << /XObject << /Im0 "
                    + imageObj + " 0 R >> >> /Contents " + contentsObj + " 0 R >>\nendobj\n");

            byte[] contents = ("q " + page.width + " 0 0 " + page.height + " 0 0 cm /Im0 Do Q\n")
                    .getBytes(StandardCharsets.ISO_8859_1);
            offsets.add(pdf.size());
            write(pdf, contentsObj + " 0 obj\n<< /Length " + contents.length + " >>\nstream\n");
            pdf.write(contents);
            write(pdf, "endstream\nendobj\n");

            offsets.add(pdf.size());
            write(pdf, imageObj + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + page.width
                    + " /Height " + page.height + " /ColorSpace /DeviceRGB /BitsPerComponent 8"
                    + " /Filter /FlateDecode /Length " + page.rgbDeflated.length + " >>\nstream\n");
            pdf.write(page.rgbDeflated);
            write(pdf, "\nendstream\nendobj\n");
        }

        int xref = pdf.size();
        StringBuilder table = new StringBuilder();
        table.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(offsets.size() + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(pdf, table.toString());
        pdf.writeTo(out);
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Implementation
    protected void close() {
        pages.clear();
        if (currentBitmap != null) {
            currentBitmap.recycle();
        }
        currentBitmap = null;
        currentPage = null;
    }
}
