/*
 * Fits its image to the view height, then lets the user pan, pinch-zoom and double-tap zoom
 * between that fit scale and MAX_SCALE. Every change goes through one Matrix that is pushed with
 * setImageMatrix. setFrame recomputes the fit scale on each layout. zoomTo applies a scale factor
 * and cutting then clamps the translation so the image covers the view, or is centred when it is
 * smaller. onTouchEvent maps touch points back to image pixels and asks the OnClickImageListener
 * for a rectangle to draw as a grey highlight. It reports taps that did not pinch and did not move
 * CLICK_TOLERANCE pixels from the press.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ScaleHeightImageView extends AppCompatImageView implements View.OnTouchListener {

	/**
	 * Both methods take coordinates in unscaled image pixels. hitTest returns a rectangle in the
	 * same space, or null for no hit, and the view scales that rectangle into view coordinates to
	 * draw it.
	 */
	public static interface OnClickImageListener {
		public void onSingleClickImageCoordinate(int x, int y);
		public Rect hitTest(int x, int y);
	}

	private Matrix mMatrix;

	/*最大縮放的比率*/
	private float MAX_SCALE = 3.0f;

	/*本图的矩阵值，用于获取图片大小信息*/
	private final float[] mMatrixValues = new float[9];

	String TAG = "ScaleImageView";

	private int mWidth; //控件的宽
	private int mHeight; //控件的高

	private int mIntrinsicWidth;//图片应该显示的宽
	private int mIntrinsicHeight;//图片应该显示的高

	/*最小缩放的比例，不能再小了*/
	private float mMinScale;

	/*缩放的比例，图片显示的比例*/
	private float mScale;

	/**
	 * Set when a second finger goes down; it sends ACTION_MOVE to pinch-zoom instead of panning
	 * and suppresses the tap report on release.
	 */
	private boolean isScaling;
	private float CLICK_TOLERANCE = 10f;
	/**
	 * Press point in view pixels, used to measure whether a release or move stayed within
	 * CLICK_TOLERANCE.
	 */
	private int mDownX, mDownY;
	/**
	 * Last pan position; each move translates by the difference from it, so it must be reset
	 * whenever the tracked finger changes.
	 */
	private int mPrevMoveX, mPrevMoveY;
	private float mPrevDistance;
	private GestureDetector mDetector;
	private OnClickImageListener mClickListener=null;
	/**
	 * Held in view coordinates. It is cleared on release, on pinch, or once a pan moves
	 * CLICK_TOLERANCE away from the press.
	 */
	private Rect mRectHighlight=null;
	private Paint mPaintHighlight=new Paint();
	private Context mContext;

	public ScaleHeightImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		initialize();
	}

	public ScaleHeightImageView(Context context) {
		super(context);
		mContext=context;
		initialize();
	}

	/**
	 * Called again by the image setters, so the matrix is copied from the displayed image matrix and
	 * the intrinsic size re-read for each new image; the touch listener is attached only when a
	 * drawable exists.
	 */
	private void initialize() {
		setScaleType(ScaleType.MATRIX);
		mMatrix = new Matrix(getImageMatrix());

		Drawable dr = getDrawable();

		if (dr != null) {
			mIntrinsicWidth = dr.getIntrinsicWidth();
			mIntrinsicHeight = dr.getIntrinsicHeight();
			setOnTouchListener(this);
		}
		// A double tap toggles the zoom and then clamps the image inside the view.
		mDetector=new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				maxZoomTo((int) e.getX(), (int) e.getY());
				cutting();
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return true;
			}
		});

		// Half-transparent grey fill, so the highlighted text stays readable under it.
		mPaintHighlight.setARGB(128, 128, 128, 128);
		mPaintHighlight.setStyle(Paint.Style.FILL);
	}

	public void setOnClickImageListener(OnClickImageListener listener) {
		mClickListener=listener;
	}

	/**
	 * 设置图片
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		initialize();
	}

	/**
	 * 设置drawable
	 */
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		initialize();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mRectHighlight!=null) {
			// Drawn after the image, so the highlight overlays it.
			canvas.drawRect(mRectHighlight, mPaintHighlight);
		}
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		mWidth = r - l;
		mHeight = b - t;

		mMatrix.reset();

		// Fits the image height to the view: a 1000 px tall view and a 500 px tall drawable give a
		// scale of 2.0.
		mScale = mHeight * 1.0f / (mIntrinsicHeight);
		mMatrix.postScale(mScale, mScale);

		float tranX = (r - mWidth) / 2;
		mMatrix.postTranslate(tranX, 0);
		setImageMatrix(mMatrix);

		// The fit scale is the lowest scale zoomTo allows. Since it equals the current scale here,
		// the factor passed next is 1 and the centring translations come to zero.
		mMinScale = mScale;
		// zoom指针居中
		zoomTo(mMinScale / getScale(), mWidth / 2, mHeight / 2);

		cutting();

		return super.setFrame(l, t, r, b);

	}



	protected float getValue(Matrix matrix, int whichValue) {
		// All getters share mMatrixValues, and each call overwrites it, so a value must be read
		// before the next call.
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	/**
	 * Gets the current scale value of the image in matrix.
	 * @return the current scale
	 */
	protected float getScale() {
		return getValue(mMatrix, Matrix.MSCALE_X);
	}

	public float getTranslateX() {
		return getValue(mMatrix, Matrix.MTRANS_X);
	}

	protected float getTranslateY() {
		return getValue(mMatrix, Matrix.MTRANS_Y);
	}

	/**
	 * 双击放大到最大
	 *
	 * @param x
	 * @param y
	 */
	protected void maxZoomTo(int x, int y) {
		// Zooms back to the fit scale only when the current scale is more than 0.1 above it.
		// Otherwise it zooms to MAX_SCALE: at a fit scale of 2.0 the factor is 3.0 / 2.0 = 1.5,
		// giving 3.0.
		if (mMinScale != getScale() && (getScale() - mMinScale > 0.1f)) {

			zoomTo(mMinScale / getScale(), x, y);
		} else {
			zoomTo(MAX_SCALE / getScale(), x, y);
		}

	}

	/**
	 * 缩放到某一个缩放值
	 *
	 * @param f
	 * @param x
	 * @param y
	 */
	public void zoomTo(float f, int x, int y) {
		// Any factor that would drop below the fit scale is refused, not clamped.
		if (getScale() * f < mMinScale) {
			return;
		}
		// Enlarging past MAX_SCALE is refused whole, while factors below 1 always pass this check.
		if (f >= 1.0f && getScale() * f > MAX_SCALE) {
			return;
		}

		mMatrix.postScale(f, f);

		// Scaling happens about the matrix origin, so this shift moves the zoom centre to the view
		// centre. The next two shifts then move the given point by its offset from the centre
		// times f.
		mMatrix.postTranslate(-(mWidth * f - mWidth) / 2, -(mHeight * f - mHeight) / 2);

		// x 居中
		mMatrix.postTranslate(-(x - mWidth / 2) * (f), 0);
		// y 居中
		mMatrix.postTranslate(0, -(y - mHeight / 2) * (f));

		setImageMatrix(mMatrix);

	}

	/**
	 * 判断越界
	 */
	public void cutting() {

		// Sizes are truncated to whole pixels before the bounds checks.
		int currentImageWidth = (int) (mIntrinsicWidth * getScale());
		int currentImageHeight = (int) (mIntrinsicHeight * getScale());

		// Clamps the edges so no gap opens inside the view. For a 600 px wide image in a 1000 px
		// view, any starting X ends at 0 after these checks, and the centring step below then
		// moves it to 200.
		if (getTranslateX() < -(currentImageWidth - mWidth)) {
			mMatrix.postTranslate(-(getTranslateX() + currentImageWidth - mWidth), 0);
		}
		if (getTranslateX() > 0) {
			mMatrix.postTranslate(-getTranslateX(), 0);
		}
		if (getTranslateY() < -(currentImageHeight - mHeight)) {
			mMatrix.postTranslate(0, -(getTranslateY() + currentImageHeight - mHeight));
		}
		if (getTranslateY() > 0) {
			mMatrix.postTranslate(0, -getTranslateY());
		}

		// Center the image
		if (currentImageWidth < mWidth) {
			mMatrix.postTranslate((mWidth - currentImageWidth) / 2, 0);

		}
		if (currentImageHeight < mHeight) {
			mMatrix.postTranslate(0, (mHeight - currentImageHeight) / 2);

		}

		setImageMatrix(mMatrix);
	}

	private float distance(float x, float sx, float y, float sy) {
		float dx = x - sx;
		float dy = y - sy;
		return (float) Math.sqrt((dx * dx + dy * dy));
	}

	/**
	 * The view diagonal normalises pinch movement, so zoom speed does not depend on screen size.
	 */
	private float dispDistance() {
		return (float) Math.sqrt(mWidth * mWidth + mHeight * mHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Double-tap events are consumed here, so they never reach the pan, pinch or tap handling
		// below.
		if (mDetector.onTouchEvent(event)){
			return true;
		}

		int touchCount = event.getPointerCount();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_2_DOWN:
				// A second finger starts a pinch, and the finger distance becomes the baseline for
				// the next move.
				if (touchCount >= 2) {
					mPrevDistance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
					isScaling = true;
				} else {
					isScaling = false;
					mDownX = (int) event.getX();
					mDownY = (int) event.getY();
					mPrevMoveX=mDownX;
					mPrevMoveY=mDownY;

					float currentScale=getScale();
					// Maps the view point to image pixels: with translation −100, scale 2 and a
					// press at x 300, image x is (300 + 100) / 2 = 200.
					int imageCoordX = (int)((mDownX-getTranslateX())/currentScale);
					int imageCoordY=(int)((mDownY-getTranslateY())/currentScale);
					if (mClickListener!=null) {
						Rect sentenceRect=mClickListener.hitTest(imageCoordX, imageCoordY);
						if (sentenceRect!=null) {
							// Converts the hit rectangle from image pixels back to view pixels
							// with the same scale and translation.
							int viewSentenceWidth=(int)(sentenceRect.width()*currentScale);
							int viewSenetnceHeight=(int)(sentenceRect.height()*currentScale);

							int viewPosX=(int)getTranslateX()+(int)(sentenceRect.left*currentScale);
							int viewPosY=(int)getTranslateY()+(int)(sentenceRect.top*currentScale);
							mRectHighlight=new Rect(viewPosX, viewPosY, viewPosX+viewSentenceWidth, viewPosY+viewSenetnceHeight);
							invalidate();
						}
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_POINTER_2_UP:
			case MotionEvent.ACTION_UP:
				// Counts of one or fewer end the gesture; a release closer than CLICK_TOLERANCE
				// pixels to the press counts as a tap unless a pinch happened.
				if (event.getPointerCount() <= 1) {
					boolean wasScaling = isScaling;
					isScaling = false;
					int currentX = (int) event.getX();
					int currentY = (int) event.getY();
					float moveDistance=distance(currentX, mDownX, currentY, mDownY);

					float currentScale = getScale();
					int imageCoordX = (int) ((currentX - getTranslateX()) / currentScale);
					int imageCoordY = (int) ((currentY - getTranslateY()) / currentScale);
					if (mClickListener!=null) {
						if (!wasScaling && moveDistance<CLICK_TOLERANCE) {
							mClickListener.onSingleClickImageCoordinate(imageCoordX, imageCoordY);
						}
					}

					if (mRectHighlight!=null) {
						mRectHighlight=null;
						invalidate();
					}
				} else if (event.getPointerCount() == 2) {
					// With two pointers, index 1 − actionIndex is the finger that stays down.
					// Resetting the pan origin to it stops the image jumping on the next move.
					int remaining = 1 - event.getActionIndex();
					mPrevMoveX = (int) event.getX(remaining);
					mPrevMoveY = (int) event.getY(remaining);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				break;
			default:
				return true;
		}

		if (touchCount >= 2 && isScaling) {
			float distance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));

			// Spreading fingers 50 px more on a view with a 1000 px diagonal gives 0.05, so zoomTo
			// gets (1.05)² = 1.1025.
			float disScale = (distance - mPrevDistance) / dispDistance();

			mPrevDistance = distance;

			zoomTo((1 + disScale) * (1 + disScale), mWidth / 2, mHeight / 2);
			cutting();
			if (mRectHighlight!=null) {
				mRectHighlight=null;
				invalidate();
			}
		} else if (touchCount < 2) {
			// A single finger pans by the change since the last event, and cutting keeps the image
			// in bounds.
			int moveX = (int) event.getX();
			int moveY = (int) event.getY();

			int diffMoveX=mPrevMoveX-moveX;
			int diffMoveY=mPrevMoveY-moveY;
			mPrevMoveX=moveX;
			mPrevMoveY=moveY;
			mMatrix.postTranslate(-diffMoveX, -diffMoveY);
			cutting();

			float downDistance=distance(moveX, mDownX, moveY, mDownY);
			if (mRectHighlight!=null) {
				// The highlight survives small jitters and is cleared only once the finger is
				// CLICK_TOLERANCE away from the press.
				if (downDistance>=CLICK_TOLERANCE) {
					mRectHighlight = null;
					invalidate();
				}
			}
		}
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Passes the event to the inherited onTouchEvent rather than this class's override.
		// Returning true makes dispatch skip this view's onTouchEvent.
		return super.onTouchEvent(event);
	}
}
