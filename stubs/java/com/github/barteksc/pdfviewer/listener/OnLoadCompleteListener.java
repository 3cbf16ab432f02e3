// Stand-in for android-pdf-viewer's listener of the same name (the app's PDFView is a PDFBox
// stand-in): told the page count once a document is open.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
