// Stand-in for android-pdf-viewer's PDFView, whose real code renders through the native pdfium
// library: shows one page of a document at a time, fitted to the view, rendered by the PdfiumCore
// stand-in (Apache PDFBox); a fling up or left goes to the next page, down or right to the previous.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;

import timber.log.Timber;

public class PDFView extends View {
    private final PdfiumCore pdfiumCore;
    private final GestureDetector gestureDetector;
    private PdfDocument document;
    private int pageCount;
    private int currentPage;
    private int spacing;
    private Bitmap pageBitmap;
    private OnPageChangeListener onPageChangeListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pdfiumCore = new PdfiumCore(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return document != null;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean forward = Math.abs(velocityY) > Math.abs(velocityX) ? velocityY < 0 : velocityX < 0;
                showPage(currentPage + (forward ? 1 : -1));
                return true;
            }
        });
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        pageBitmap = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.DKGRAY);
        if (document == null || getWidth() <= 2 * spacing || getHeight() <= 2 * spacing) {
            return;
        }
        if (pageBitmap == null) {
            pageBitmap = renderFitted(currentPage);
        }
        canvas.drawBitmap(pageBitmap, (getWidth() - pageBitmap.getWidth()) / 2f, (getHeight() - pageBitmap.getHeight()) / 2f, null);
    }

    private void showPage(int page) {
        int target = Math.max(0, Math.min(page, pageCount - 1));
        if (target != currentPage) {
            currentPage = target;
            pageBitmap = null;
            invalidate();
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageChanged(currentPage, pageCount);
            }
        }
    }

    private Bitmap renderFitted(int page) {
        float pageWidth = pdfiumCore.getPageWidth(document, page);
        float pageHeight = pdfiumCore.getPageHeight(document, page);
        float scale = Math.min((getWidth() - 2 * spacing) / pageWidth, (getHeight() - 2 * spacing) / pageHeight);
        int width = Math.max(1, Math.round(pageWidth * scale));
        int height = Math.max(1, Math.round(pageHeight * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pdfiumCore.renderPageBitmap(document, bitmap, page, 0, 0, width, height);
        return bitmap;
    }

    public class Configurator {
        private final Uri uri;
        private String password;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;
        private int spacing;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        /**
         * The handle is ignored in this stub, which draws no scroll handle; the library's
         * configurator attaches the given handle to the view.
         */
        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            return this;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.onPageChangeListener = listener;
            return this;
        }

        /**
         * The spacing is used here as raw pixels in onDraw and renderFitted, while the library
         * takes it in dp and converts it to pixels.
         */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        /**
         * Loading runs on the calling thread, and a failure is only logged; the library decodes
         * the document in a background task and reports failures to an error listener.
         */
        public void load() {
            if (document != null) {
                pdfiumCore.closeDocument(document);
                document = null;
            }
            try {
                ParcelFileDescriptor fd = getContext().getContentResolver().openFileDescriptor(uri, "r");
                document = pdfiumCore.newDocument(fd, password);
            } catch (IOException | NullPointerException e) {
                Timber.e(e, "cannot open document %s", uri);
                return;
            }
            PDFView.this.spacing = spacing;
            PDFView.this.onPageChangeListener = onPageChangeListener;
            pageCount = pdfiumCore.getPageCount(document);
            currentPage = 0;
            pageBitmap = null;
            invalidate();
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pageCount);
            }
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageChanged(currentPage, pageCount);
            }
        }
    }
}
