/*
 * Turns a tap on the text into a callback naming the text segment under the finger, and checks
 * whether a character range is visible on screen. On touch-down the start point is stored; on
 * touch-up a short move counts as a tap, and the point is mapped through the text Layout to a
 * character offset. That offset is matched against the segments from setTextSegments, and the
 * first match goes to the delegate. Taps report nothing until both the segments and the delegate
 * are set; a longer move is ended in the base class as a cancel.
 */
package tw.com.ralvotra.utility;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

public class SyEditText extends AppCompatEditText {
    /**
     * Receives the sentence index and flag of the segment that was tapped.
     */
    public interface ClickTextSegment {
        public void onClickTextSegment( int sntIndex, boolean isNosText );
    }

    /**
     * Scanned in list order, and the first segment whose half-open range [startIndex, endIndex)
     * holds the offset wins, so of two overlapping segments the earlier one is reported.
     */
    ArrayList<SyTextSegment> mArrayOfTextSegments = null;
    ClickTextSegment mClickTextSegmentDelegate = null;

    public SyEditText(Context context) {
        super(context);
    }
    public SyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SyEditText(Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
    }

    public void setTextSegments( ArrayList<SyTextSegment> arrayOfSegments )   {
        mArrayOfTextSegments = arrayOfSegments;
    }
    public void setClickTextSegmentDelegate( ClickTextSegment delegate ) {
        mClickTextSegmentDelegate = delegate;
    }


    /**
     * Down position, compared with the up position to tell a tap from a drag.
     */
    private int mTouchBeginX, mTouchBeginY;
    /**
     * A tap needs a move of less than 15 pixels on both axes: down at (100,200) and up at
     * (114,190) is a tap, while up at (115,200) is not.
     */
    private final int mMoveAllowance = 15;

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        int ActionType = event.getAction();
        if( ActionType == MotionEvent.ACTION_DOWN ) {
            mTouchBeginX = (int)event.getX();
            mTouchBeginY = (int)event.getY();
        }
        else if( ActionType == MotionEvent.ACTION_UP ) {
            int x = (int) event.getX(), y = (int) event.getY();
            if( Math.abs( x - mTouchBeginX )<mMoveAllowance && Math.abs( y - mTouchBeginY )<mMoveAllowance ) {
                // Offset the touch point to be in the EditText coordinates
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();
                x += getScrollX();
                // Adding the scroll moves the point into layout coordinates, so text scrolled out
                // of view maps to the right line.
                y += getScrollY();

                Layout layout = getLayout();
                // With no layout yet, the up event is consumed and the base class does not see it.
                if (layout == null) return true;

                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);

                if( mClickTextSegmentDelegate!=null &&
                        mArrayOfTextSegments!= null) {
                    for (int i = 0; i < mArrayOfTextSegments.size(); i++) {
                        SyTextSegment segment = mArrayOfTextSegments.get(i);
                        if (offset >= segment.startIndex && offset < segment.endIndex) {
                            // Returning true here keeps this up event from the base class; when no
                            // segment matches, or the delegate or segments are unset, the event
                            // falls through to super.
                            mClickTextSegmentDelegate.onClickTextSegment( segment.sentenceIndex, segment.isNosText );
                            return true;
                        }
                    }
                }
            }
            else {
                // moved too far: end the gesture in the base class as a cancel, not a tap
                MotionEvent cancel = MotionEvent.obtain( event );
                cancel.setAction( MotionEvent.ACTION_CANCEL );
                super.onTouchEvent( cancel );
                // The copy came from obtain, so it goes back to the pool once the base class has
                // handled it; the original up is not passed on.
                cancel.recycle();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public boolean isPointRangeInView( int start, int end ) {
        // True only when the lines of both end offsets are fully on screen.
        return isPointInView( start ) && isPointInView( end );
    }

    public boolean isPointInView( int offset ) {

        Layout layout = getLayout();
        if( layout==null )
            return  false;

        int line = layout.getLineForOffset( offset );
        int linTop = layout.getLineTop(line);
        int lineBottom= layout.getLineBottom(line);
        int viewHeight = getHeight();
        int scrollY = getScrollY();

        // A line counts as visible when its top and bottom both lie in [scrollY, scrollY+height);
        // with height 500 and scrollY 100, a line from 580 to 620 fails because 620 is not below
        // 600.
        return  linTop>=scrollY && linTop<(viewHeight+scrollY) &&
                lineBottom>=scrollY && lineBottom<(viewHeight+scrollY);
    }
}
