// Stand-in for android-pdf-viewer's listener of the same name: told the 0-based page shown and the
// page count.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
