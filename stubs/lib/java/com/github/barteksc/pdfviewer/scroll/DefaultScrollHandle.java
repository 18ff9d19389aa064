// Stand-in for the PDF viewer's scroll handle (see PDFView): the stand-in shows no pages to
// scroll through, so the handle has nothing to do.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle {
    public DefaultScrollHandle(Context context) {
    }
}
