// Stand-in for the PDF viewer com.github.barteksc:android-pdf-viewer 3.x, an outside library that
// isn't served usable here (its renderer needs a native library). Only the members the app calls.
// The page label, shown at the viewer's bottom right.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

/**
 * Never hides; the library's handle hides itself shortly after scrolling or a touch ends.
 */
public class DefaultScrollHandle extends RelativeLayout {
    protected TextView textView;

    public DefaultScrollHandle(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        setBackgroundColor(0xFFE0E0E0);
    }

    /** Called by PDFView once its document is loaded. */
    public void setupLayout(PDFView pdfView) {
        removeAllViews();
        LayoutParams tvlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(textView, tvlp);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (getParent() == null) {
            pdfView.addView(this, lp);
        }
    }

    /** pageNum is 1-based. */
    public void setPageNum(int pageNum) {
        String text = String.valueOf(pageNum);
        if (!textView.getText().equals(text)) {
            textView.setText(text);
        }
    }
}
