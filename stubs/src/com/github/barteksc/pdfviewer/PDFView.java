// Stand-in for the PDF viewer com.github.barteksc:android-pdf-viewer 3.x, an outside library that
// isn't served usable here (its renderer needs a native library). Only the members the app calls.
// It renders nothing: it counts the file's pages and draws the current one as a plain white page
// with "page N / M".
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Unlike the library, which renders the PDF's pages natively, this stub counts the page objects by
 * scanning the file's text with regular expressions, including those inside Flate-compressed
 * object streams. It draws only a light grey view holding a white rectangle, inset by the spacing,
 * with "page N / M" centred on it. Configurator.load() posts that count to the main looper, then
 * reports the load and jumps to the default page. Password, annotation, fit-policy and page-snap
 * settings are accepted and ignored.
 */
public class PDFView extends RelativeLayout {
    private static final String TAG = PDFView.class.getSimpleName();
    /** A page object's dictionary entry; the page tree's nodes are "/Type /Pages". */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern STREAM_START = Pattern.compile("(?<!end)stream\r?\n");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestureDetector;
    private Configurator mConfig = null;
    private int mPageCount = 0;
    private int mCurrentPage = 0;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        setWillNotDraw(false);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mConfig != null && mConfig.onTapListener != null) {
                    mConfig.onTapListener.onTap(e);
                }
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The library zooms here; a placeholder has nothing to zoom.
                return mConfig != null && mConfig.enableDoubletap;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mConfig == null || !mConfig.enableSwipe || mPageCount == 0) {
                    return false;
                }
                float velocity = mConfig.swipeHorizontal ? velocityX : velocityY;
                // The library scrolls with the fling; here each fling moves exactly one page,
                // forward for a negative velocity, clamped to the first and last pages.
                int page = Math.max(0, Math.min(mPageCount - 1, mCurrentPage + (velocity < 0 ? 1 : -1)));
                if (page != mCurrentPage) {
                    jumpTo(page);
                }
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Shows the given 0-based page and reports it, as the library does. */
    public void jumpTo(int page) {
        if (mConfig == null || mPageCount == 0) {
            return;
        }
        mCurrentPage = Math.max(0, Math.min(mPageCount - 1, page));
        if (mConfig.scrollHandle != null) {
            mConfig.scrollHandle.setPageNum(mCurrentPage + 1);
        }
        if (mConfig.onPageChangeListener != null) {
            mConfig.onPageChangeListener.onPageChanged(mCurrentPage, mPageCount);
        }
        invalidate();
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getPageCount() {
        return mPageCount;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mConfig == null || mPageCount == 0) {
            return;
        }
        canvas.drawColor(Color.LTGRAY);
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mConfig.spacing, getResources().getDisplayMetrics());
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(margin, margin, getWidth() - margin, getHeight() - margin, mPaint);
        mPaint.setColor(Color.DKGRAY);
        canvas.drawText(String.format(Locale.US, "page %d / %d", mCurrentPage + 1, mPageCount),
                getWidth() / 2f, getHeight() / 2f, mPaint);
    }

    /** Reads the file and reports the load on the main thread, as the library's loader does. */
    private void load(final Configurator config) {
        if (mConfig != null && mConfig.scrollHandle != null) {
            removeView(mConfig.scrollHandle);
        }
        mConfig = config;
        mPageCount = 0;
        mCurrentPage = 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mConfig != config) {
                    return;
                }
                int count;
                try {
                    count = countPages(config.file);
                } catch (IOException e) {
                    Log.e(TAG, "load pdf error", e);
                    return;
                }
                if (count == 0) {
                    Log.e(TAG, "load pdf error: no pages in " + config.file);
                    return;
                }
                mPageCount = count;
                if (config.scrollHandle != null) {
                    config.scrollHandle.setupLayout(PDFView.this);
                }
                if (config.onLoadCompleteListener != null) {
                    config.onLoadCompleteListener.loadComplete(count);
                }
                jumpTo(config.defaultPage);
            }
        });
    }

    /**
     * Counts the page objects in the file, also inside compressed object streams (PDF 1.5+).
     * Objects an incremental update replaced are counted again.
     */
    private static int countPages(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (FileInputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        byte[] data = out.toByteArray();
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int count = countMatches(text);
        Matcher m = STREAM_START.matcher(text);
        while (m.find()) {
            int end = text.indexOf("endstream", m.end());
            int dictStart = text.lastIndexOf("obj", m.start());
            // Because ISO-8859-1 maps each byte to one char, string offsets equal byte offsets
            // into data. Only a stream whose text back to the nearest "obj" names /ObjStm is
            // inflated and scanned again, whereas the library takes the page count from its native
            // engine.
            if (end < 0 || dictStart < 0 || !text.substring(dictStart, m.start()).contains("/ObjStm")) {
                continue;
            }
            count += countMatches(inflate(data, m.end(), end - m.end()));
        }
        return count;
    }

    /** The Flate-decoded stream, or "" where it is not Flate-encoded. */
    private static String inflate(byte[] data, int offset, int length) {
        Inflater inflater = new Inflater();
        inflater.setInput(data, offset, length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished() && !inflater.needsInput() && !inflater.needsDictionary()) {
                int n = inflater.inflate(buf);
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            return "";
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static int countMatches(String text) {
        int count = 0;
        Matcher m = PAGE_OBJECT.matcher(text);
        while (m.find()) {
            count++;
        }
        return count;
    }

    public class Configurator {
        private final File file;
        private int defaultPage = 0;
        private boolean enableSwipe = true;
        private boolean enableDoubletap = true;
        private boolean swipeHorizontal = false;
        private int spacing = 0;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnTapListener onTapListener;
        private OnPageChangeListener onPageChangeListener;
        private DefaultScrollHandle scrollHandle;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.enableDoubletap = enableDoubletap;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        /** Accepted; each swipe moves by whole pages anyway. */
        public Configurator pageSnap(boolean pageSnap) {
            return this;
        }

        /** in dp */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onTap(OnTapListener onTapListener) {
            this.onTapListener = onTapListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        /** Accepted; nothing is rendered. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        /** Accepted; page objects are counted without decrypting. */
        public Configurator password(String password) {
            return this;
        }

        /** Accepted; the placeholder page fills the view. */
        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
