// Stand-in for the PDF viewer com.github.barteksc:android-pdf-viewer 3.x, an outside library that
// isn't served usable here (its renderer needs a native library). Only the members the app calls.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
