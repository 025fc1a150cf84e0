/*
 * Image view that zooms by pinch: every touch goes to a ScaleGestureDetector, and each scale step
 * multiplies a running factor and applies it as the image matrix.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class MyZoomImageView extends AppCompatImageView implements ScaleGestureDetector.OnScaleGestureListener {

    private ScaleGestureDetector mScaleDetector;
    private float mScaleFactor = 1f;

    public MyZoomImageView(@NonNull Context context) {
        this(context, null);
    }

    public MyZoomImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyZoomImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The MATRIX scale type is what makes the view draw with the matrix set in onScale.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);
        // Returning true keeps the following events of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The factor is cumulative, e.g. 1.0 then steps of 1.2 and 1.1 give 1.32.
        mScaleFactor *= detector.getScaleFactor();
        Matrix matrix = new Matrix(getImageMatrix());
        // setScale overwrites the copied matrix, so the image is scaled about its top-left corner
        // with no translation kept.
        matrix.setScale(mScaleFactor, mScaleFactor);
        setImageMatrix(matrix);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }
}
