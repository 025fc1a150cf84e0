/*
 * An EditText that turns a tap into a character offset and reports the sentence index of the
 * segment under it to a delegate. It also scrolls an offset's line to the top and tests whether
 * offsets are visible. bringPointIntoView returns true without scrolling.
 */
package tw.com.ralvotra.renberio;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.ArrayList;

public class SyEditText extends EditText {
	/**
	 * Maximum movement in pixels, on either axis, between down and up for the touch to count as a
	 * tap.
	 */
	private final int mMoveAllowance = 15;
	private int mTouchBeginX;
	private int mTouchBeginY;

	ArrayList<SyTextSegment> mArrayOfTextSegments = null;
	ClickTextSegment mClickTextSegmentDelegate = null;

	public interface ClickTextSegment {
		public void onClickTextSegment(int sentenceIndex);
	}

	public SyEditText(Context context) {
		super(context);
	}

	public SyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextSegments(ArrayList<SyTextSegment> a) {
		mArrayOfTextSegments = a;
	}

	public void setClickTextSegmentDelegate(ClickTextSegment delegate) {
		mClickTextSegmentDelegate = delegate;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mTouchBeginX = (int) event.getX();
			mTouchBeginY = (int) event.getY();
		}
			break;
		case MotionEvent.ACTION_UP: {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// A drag is consumed here, so super.onTouchEvent never sees this ACTION_UP.
			if (Math.abs(x - mTouchBeginX) >= mMoveAllowance
					|| Math.abs(y - mTouchBeginY) >= mMoveAllowance) {
				return true;
			}

			// Converts view coordinates into layout coordinates by removing the padding and adding
			// the scroll offset.
			x -= getTotalPaddingLeft();
			y -= getTotalPaddingTop();
			x += getScrollX();
			y += getScrollY();
			Layout layout = getLayout();

			if (layout == null) {
				return true;
			}

			int line = layout.getLineForVertical(y);
			int offset = layout.getOffsetForHorizontal(line, x);

			// With no delegate or no segments, the event falls through to super.onTouchEvent.
			if (mClickTextSegmentDelegate == null || mArrayOfTextSegments == null) break;

			for (int i = 0; i < mArrayOfTextSegments.size(); ++i) {
				SyTextSegment ts = mArrayOfTextSegments.get(i);

				// Segments are half-open ranges: an offset equal to endIndex belongs to the next
				// segment.
				if (offset >= ts.startIndex && offset < ts.endIndex) {
					mClickTextSegmentDelegate.onClickTextSegment(ts.sentenceIndex);
					return true;
				}
			}			
		}
			break;
		}

		return super.onTouchEvent(event);
	}

	public boolean bringPointIntoTopOfView(int index) {
		Layout layout = getLayout();

		if (layout == null) {
			return false;
		}

		int line = layout.getLineForOffset(index);
		int top = line * getLineHeight();

		if (top < 0) {
			top = 0;
		}
		scrollTo(0, top);
		return true;
	}
	
	public boolean isPointRangeInView(int startPoint, int endPoint) {
		return isPointInView(startPoint) && isPointInView(endPoint);
	}
	
	public boolean isPointInView(int index) {
		Layout layout = getLayout();

		if (layout == null) {
			return false;
		}
		
		int line = layout.getLineForOffset(index);
		int top = layout.getLineTop(line);
		int bottom = layout.getLineBottom(line);
        int observableHeight = getHeight();
        int scroll = getScrollY();
        // True only if both the line's top and bottom lie in [scroll, scroll + height).
        if (top >= scroll && top < (scroll + observableHeight) &&
        		bottom >= scroll && bottom < (scroll + observableHeight)) {
        	return true;
        }
        
        return false;
	}

	@Override
	public boolean bringPointIntoView(int offset) {
		return true;		
	}
}
