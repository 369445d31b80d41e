// Stand-in for android-pdf-viewer's PDFView (the library is not served here; its renderer needs
// native code). load() reads the document on a background thread and counts its pages ("/Type /Page"
// objects, not /Pages; PdfRenderer is native and does not run under Robolectric), then, on the main
// thread, reports the count to the OnLoadCompleteListener and the OnRenderListener (page size fitted
// to the view's width from the first /MediaBox) and draws a plain page: white, "Page i of n".
// An unreadable or page-less file is logged and reported to no listener. Swipe, double tap,
// annotations, anti-aliasing, spacing and scroll handle only matter to real rendering.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final String TAG = "PDFView";
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPageCount;
    private int mCurrentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPageCount == 0) {
            return;
        }
        canvas.drawColor(Color.WHITE);
        canvas.drawText("Page " + (mCurrentPage + 1) + " of " + mPageCount,
                getWidth() / 2f, getHeight() / 2f, mTextPaint);
    }

    public class Configurator {
        private final Uri mUri;
        private int mDefaultPage;
        private OnLoadCompleteListener mOnLoad;
        private OnRenderListener mOnRender;

        private Configurator(Uri uri) {
            mUri = uri;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        /** The library's ScrollHandle type; callers pass null (no handle). */
        public Configurator scrollHandle(Object scrollHandle) {
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            mDefaultPage = defaultPage;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoad) {
            mOnLoad = onLoad;
            return this;
        }

        public Configurator onRender(OnRenderListener onRender) {
            mOnRender = onRender;
            return this;
        }

        public void load() {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String pdf;
                    try (InputStream in = getContext().getContentResolver().openInputStream(mUri)) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        pdf = out.toString("ISO-8859-1");
                    } catch (IOException | RuntimeException e) {
                        Log.e(TAG, "load pdf error", e);
                        return;
                    }
                    // Only page objects written as plain bytes are counted. A file that keeps its
                    // pages in compressed object streams shows no match, so it is logged as
                    // page-less and no listener hears of it, whereas the library's native renderer
                    // opens such files.
                    int pages = 0;
                    for (Matcher m = PAGE.matcher(pdf); m.find(); ) {
                        pages++;
                    }
                    if (pages == 0) {
                        Log.e(TAG, "load pdf error: no pages in " + mUri);
                        return;
                    }
                    Matcher box = MEDIA_BOX.matcher(pdf);
                    final float ratio = box.find()
                            ? (Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))
                            / (Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)))
                            : 0;
                    final int count = pages;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            mPageCount = count;
                            mCurrentPage = Math.min(Math.max(mDefaultPage, 0), count - 1);
                            invalidate();
                            if (mOnLoad != null) {
                                mOnLoad.loadComplete(count);
                            }
                            if (mOnRender != null) {
                                float width = getWidth();
                                // With no /MediaBox the ratio is 0, and the view's own height is
                                // reported as the page height. Otherwise height = width × (y2 −
                                // y1) / (x2 − x1); for example, a 0 0 612 792 box on a 360 px wide
                                // view gives about 465.9.
                                mOnRender.onInitiallyRendered(count, width, ratio > 0 ? width * ratio : getHeight());
                            }
                        }
                    });
                }
            }).start();
        }
    }
}
