// Stand-in for the PDF viewer's page error listener (see PDFView): the stand-in renders no
// pages, so it never calls it.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
