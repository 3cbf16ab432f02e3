// Stand-in for android-pdf-viewer's scroll handle type; the app passes none (null).
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
