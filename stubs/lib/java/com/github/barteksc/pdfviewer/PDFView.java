// Stand-in for the android-pdf-viewer library's PDFView. The served viewer renders pages with
// native code built only for Android devices, so it can't run here; this plain view reads the
// document, reports an unreadable or non-PDF one through onError, and otherwise shows its page
// count (one "/Type /Page" object per page). Taps go to the onTap listener.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike the library's PDFView, which extends RelativeLayout and draws the pages, this stub is a
 * TextView that only shows a page count such as "1 page".
 */
public class PDFView extends TextView {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
    private OnTapListener onTap;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri, null);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(null, bytes);
    }

    /** Pages are not rendered, so there is no quality to choose. */
    public void useBestQuality(boolean best) {
    }

    /** Pages are not rendered, so there is nothing to zoom. */
    public void setMinZoom(float zoom) {
    }

    public void setMidZoom(float zoom) {
    }

    public void setMaxZoom(float zoom) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that ends here counts as a tap, drags included, whereas the library reports
        // only single taps its gesture handling confirms.
        if (onTap != null && event.getAction() == MotionEvent.ACTION_UP) return onTap.onTap(event);
        return onTap != null || super.onTouchEvent(event);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** Options that only shape how pages are drawn are taken and ignored. */
    public class Configurator {
        private final Uri uri;
        private final byte[] bytes;
        private OnTapListener tapListener;
        private OnErrorListener errorListener;

        private Configurator(Uri uri, byte[] bytes) {
            this.uri = uri;
            this.bytes = bytes;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator onTap(OnTapListener listener) {
            tapListener = listener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle handle) {
            return this;
        }

        public Configurator spacing(int dp) {
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            errorListener = listener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy policy) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator autoSpacing(boolean auto) {
            return this;
        }

        public Configurator pageSnap(boolean snap) {
            return this;
        }

        public Configurator pageFling(boolean fling) {
            return this;
        }

        public Configurator nightMode(boolean night) {
            return this;
        }

        /**
         * Unlike the library, which decodes in a background task and reports later, this load runs
         * on the calling thread, so the text or the onError call is done before it returns.
         */
        public void load() {
            onTap = tapListener;
            setText("");
            try {
                String text = new String(bytes != null ? bytes
                        : read(getContext().getContentResolver().openInputStream(uri)), StandardCharsets.ISO_8859_1);
                if (!text.startsWith("%PDF-")) throw new IOException("Not a PDF document");
                int pages = 0;
                for (Matcher m = PAGE.matcher(text); m.find(); ) pages++;
                if (pages == 0) throw new IOException("No page found in the document");
                setText(pages == 1 ? "1 page" : pages + " pages");
            } catch (Exception e) {
                if (errorListener != null) errorListener.onError(e);
            }
        }
    }
}
