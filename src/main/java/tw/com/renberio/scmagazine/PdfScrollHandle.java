/*
 * Page label for the PDF viewer's scroll handle, shown as "page/total" once a positive page count
 * is set and as the bare page number before that.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;

import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.util.Locale;

public class PdfScrollHandle extends DefaultScrollHandle {
    /**
     * Zero means unknown; the total appears only after setPageCount receives 1 or more.
     */
    private int mPageCount = 0;

    public PdfScrollHandle(Context context) {
        super(context);
    }

    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
    }

    @Override
    public void setPageNum(int pageNum) {
        String text;
        if (mPageCount >= 1) {
            text = String.format(Locale.getDefault(), "%d/%d", pageNum, mPageCount);
        } else {
            text = String.format(Locale.getDefault(), "%d", pageNum);
        }

        // Text is replaced only when it changes, e.g. "3/40" is left alone while scrolling stays
        // on page 3.
        if (!textView.getText().equals(text)) {
            textView.setText(text);
        }
    }
}
