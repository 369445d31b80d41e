// Stand-in for android-pdf-viewer's OnRenderListener (2.x form; the library is not served here).
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
