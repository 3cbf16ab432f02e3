// Stand-in for pdfium-android's PdfiumCore, whose real code needs the native pdfium library: the
// members the app calls, handing on to Apache PDFBox to open (password-protected) documents, size
// pages and render them into android Bitmaps.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public class PdfiumCore {
    private final int densityDpi;

    public PdfiumCore(Context context) {
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * A wrong or missing password throws an IOException (PDFBox's InvalidPasswordException).
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            return new PdfDocument(PDDocument.load(in, password == null ? "" : password));
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        doc.document.getPage(pageIndex);
        return pageIndex;
    }

    /**
     * Page sizes are in pixels at the screen's density, as pdfium gives them.
     */
    public int getPageWidth(PdfDocument doc, int pageIndex) {
        return toPixels(cropBox(doc, pageIndex).getWidth());
    }

    public int getPageHeight(PdfDocument doc, int pageIndex) {
        return toPixels(cropBox(doc, pageIndex).getHeight());
    }

    /**
     * Draws the page, scaled to drawSizeX x drawSizeY on a white ground, into the bitmap at
     * (startX, startY).
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY) {
        PDRectangle box = cropBox(doc, pageIndex);
        BufferedImage image = new BufferedImage(drawSizeX, drawSizeY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, drawSizeX, drawSizeY);
            new PDFRenderer(doc.document).renderPageToGraphics(pageIndex, graphics, drawSizeX / box.getWidth(), drawSizeY / box.getHeight());
        } catch (IOException e) {
            throw new IllegalStateException("Could not render page " + pageIndex, e);
        } finally {
            graphics.dispose();
        }
        int width = Math.min(drawSizeX, bitmap.getWidth() - startX);
        int height = Math.min(drawSizeY, bitmap.getHeight() - startY);
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, startX, startY, width, height);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    private static PDRectangle cropBox(PdfDocument doc, int pageIndex) {
        return doc.document.getPage(pageIndex).getCropBox();
    }

    private int toPixels(float points) {
        return Math.round(points * densityDpi / 72f);
    }
}
