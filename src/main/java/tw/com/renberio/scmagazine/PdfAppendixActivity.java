/*
 * Full-screen viewer for a PDF file whose path arrives as an intent extra under
 * APPENDIX_FILENAME_KEY. onCreate turns on edge-to-edge drawing and pads the root layout by the
 * system bar insets. It then loads the file into a PDFView with horizontal, page-snapping swipes
 * and a PdfScrollHandle that receives the page count once loading completes. When the extra is
 * missing or the file check fails, nothing is loaded, and the back button, which finishes the
 * activity, is still wired.
 */
package tw.com.renberio.scmagazine;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;

import tw.com.ralvotra.utility.FileUtility;

public class PdfAppendixActivity extends AppCompatActivity {
    /**
     * The value is a file-system path, opened through new File(...) below.
     */
    public final static String APPENDIX_FILENAME_KEY = "AppendixFilename";

    private String mAppendixFilename = null;
    /**
     * Created only when a PDF is about to load; the load-complete listener uses it afterwards.
     */
    private PdfScrollHandle mPdfScrollHandle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設定 Edge-to-Edge 全螢幕顯示
        Window window = getWindow();
        // With decor fitting turned off, content is drawn under the status and navigation bars,
        // which is why the inset listener below adds padding.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // 處理 Android 舊裝置的狀態列顏色
        if (Build.VERSION.SDK_INT <= 34) {
            // The black status bar color is applied only when the SDK level is 34 or lower.
            window.setStatusBarColor(Color.BLACK);
        }

        setContentView(R.layout.activity_pdf_appendix);

        // 處理狀態列與導覽列 Inset，讓內容不會被遮擋
        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        if (rootLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    androidx.core.graphics.Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                    androidx.core.graphics.Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                    // Top padding equals the status bar height and bottom padding equals the
                    // navigation bar height, with zero at the sides. For example, insets of 24 px
                    // top and 48 px bottom give padding (0, 24, 0, 48). The insets are returned
                    // unconsumed so child views still receive them.
                    v.setPadding(0, statusBars.top, 0, navigationBars.bottom);
                    return insets;
                }
            });
        }

        Bundle arg = getIntent().getExtras();
        PDFView pdfView;

        if (null != arg) {
            mAppendixFilename = arg.getString(APPENDIX_FILENAME_KEY, null);

            // The PDF is loaded only when a path was supplied and FileUtility.isFileExist accepts
            // it.
            if (null != mAppendixFilename && FileUtility.isFileExist(mAppendixFilename)) {
                pdfView = (PDFView) findViewById(R.id.pdfView);
                if (null != pdfView) {
                    mPdfScrollHandle = new PdfScrollHandle(this);

                    // Opens at page index 0 and swipes horizontally, snapping to whole pages.
                    // Pages are separated by 2 dp gaps and scaled to fit the view's width.
                    pdfView.fromFile(new File(mAppendixFilename))
                            .defaultPage(0)
                            .enableSwipe(true)
                            .enableDoubletap(true)
                            .swipeHorizontal(true)
                            .pageSnap(true)
                            .spacing(2) // in dp
                            .onLoad(new OnLoadCompleteListener() {
                                @Override
                                public void loadComplete(int nbPages) {
                                    // The scroll handle learns the page count only here, after
                                    // loading has finished.
                                    mPdfScrollHandle.setPageCount(nbPages);
                                }
                            })
                            .onTap(new OnTapListener() {
                                @Override
                                public boolean onTap(MotionEvent e) {
                                    // Returning true reports every tap as handled.
                                    return true;
                                }
                            })
                            .onPageChange(new OnPageChangeListener() {
                                @Override
                                public void onPageChanged(int page, int pageCount) {
                                }
                            })
                            .scrollHandle(mPdfScrollHandle)
                            .enableAnnotationRendering(true)
                            .password(null)
                            .pageFitPolicy(FitPolicy.WIDTH)
                            .load();
                }
            }
        }

        // 處理後退按鈕
        ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pressing back ends the activity through exitMe, which calls finish().
                    exitMe();
                }
            });
        }
    }

    private void exitMe() {
        finish();
    }
}
