// Stand-in for pdfium-android's PdfDocument (the real one wraps a native pdfium handle): an open
// document, held as an Apache PDFBox PDDocument.
package com.shockwave.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {
    final PDDocument document;

    PdfDocument(PDDocument document) {
        this.document = document;
    }
}
