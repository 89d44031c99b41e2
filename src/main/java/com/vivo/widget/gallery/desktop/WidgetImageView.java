/*
 * Shows a horizontally swipeable carousel of images for a desktop widget, one image at a time, and
 * reports progress, swipes, taps and missing bitmaps to a Listener. Touch input goes through a
 * GestureDetector: scrolls move mCurOffset directly, and a release or fling either snaps back or
 * switches mCurIndex and animates the offset back to zero. Each onDraw advances whichever
 * animation is active (auto fling, user fling, then the left/right hint animations), draws the
 * current and neighbouring image at positions derived from mCurOffset, and keeps invalidating
 * until the animation ends. mDataList, mCurIndex, mCurOffset and hasIndexChanged are the shared
 * state between the touch callbacks and drawing. onLayout must run before drawing so that mWidth
 * and mHeight are set.
 */
package com.vivo.widget.gallery.desktop;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.widget.gallery.R;
import com.vivo.widget.gallery.desktop.anim.Animation;
import com.vivo.widget.gallery.desktop.anim.AutoFlingAnim;
import com.vivo.widget.gallery.desktop.anim.ExampleLeftAnim;
import com.vivo.widget.gallery.desktop.anim.ExampleRightAnim;
import com.vivo.widget.gallery.desktop.anim.FlingAnim;
import com.vivo.widget.gallery.utils.BitmapLoader;
import com.vivo.widget.gallery.utils.LogUtil;

import java.util.ArrayList;

public class WidgetImageView extends View implements GestureDetector.OnGestureListener {
    private static final String TAG = "WidgetImageView";

    /**
     * Callbacks from the view: progress during a nonzero offset, item updates from setIndex,
     * setData and onLayout, index switches from flings (isAuto is true only for flingForAuto),
     * taps, the end of a switch animation, orientation changes, and cache misses for an item's
     * bitmap.
     */
    public interface Listener{
        void onProgressChange(float progress);

        void onItemUpdated(int index);

        void onSwipeChange(int newIndex, boolean isAuto);

        void onClick();

        void onSwitchEnd(int index);

        void onConfigChange(boolean isVertical);

        void handleNullBitmap(String filePath,int index);
    }

    private Paint mPaint = new Paint();

    private Paint mImagePaint = new Paint();

    private Paint mEdgePaint;

    GestureDetector mGestureDetector;

    private int mTransparentColor;

    private int mBackgroundColor;

    PorterDuffXfermode mXfermode =  new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    private FlingAnim mFlingAnim;

    private ExampleLeftAnim mExampleLeftAnim;
    private ExampleRightAnim mExampleRightAnim;

    private AutoFlingAnim mAutoFlingAnim;

    private int mWidth;

    private int mHeight;

    /**
     * Used with the file path as the key into BitmapLoader's cache; -1 until setWidgetId is
     * called.
     */
    private int mWidgetId = -1;

    private int mRadius;

    /**
     * Half the view width, set in onLayout; it bounds the rubber-band drag when there is at most
     * one item.
     */
    private int mOnlyOneOffset;

    public ArrayList<ItemData> mDataList = new ArrayList<>();

    private int mCurIndex = 0;

    /**
     * Horizontal shift of the content in pixels; negative means the current item is moving left to
     * reveal the next one, positive reveals the previous one.
     */
    private float mCurOffset = 0f;

    /**
     * Pixel amplitude of the hint animations; their progress value is multiplied by it in onDraw.
     */
    private int mExampleOffset;

    private Listener mListener;

    private RectF mPaintRectF = new RectF();

    /**
     * Half the edge stroke width, so that the border rectangle inset by it keeps the whole stroke
     * inside the view.
     */
    private int mStrokeOffset;

    public WidgetImageView(Context context) {
        super(context);
        init(context);
    }

    public WidgetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WidgetImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, this);
        mExampleOffset = getResources().getDimensionPixelSize(R.dimen.widget_example_offset);
        mStrokeOffset = getResources().getDimensionPixelSize(R.dimen.widget_view_edge_stroke_width) / 2;
        mTransparentColor = getResources().getColor(R.color.color_transparent, null);
        mBackgroundColor = getResources().getColor(R.color.color_background, null);
        mFlingAnim = new FlingAnim();
        mAutoFlingAnim = new AutoFlingAnim();

        mEdgePaint = new Paint();
        mEdgePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.widget_view_edge_stroke_width));
        mEdgePaint.setStyle(Paint.Style.STROKE);
        mEdgePaint.setColor(getResources().getColor(R.color.color_edge, null));
        mEdgePaint.setAntiAlias(true);

        LogUtil.d(TAG, "init");
    }

    public void setWidgetId(int widgetId) {
        mWidgetId = widgetId;
        LogUtil.d(TAG, "setWidgetId mWidgetId = " + mWidgetId);
    }

    public ItemData getCurData() {
        if (mCurIndex < mDataList.size()) {
            return mDataList.get(mCurIndex);
        } else {
            LogUtil.e(TAG, "getCurData null");
            return null;
        }
    }

    public void setIndex(int index) {
        int size = mDataList.size();
        if (size > 0) {
            // Wraps the index into range; the listener still receives the index as it was passed.
            mCurIndex = index % size;
        } else {
            mCurIndex = 0;
        }
        if (mListener != null) {
            mListener.onItemUpdated(index);
        }
        postInvalidate();
    }

    public void setData(ArrayList<ItemData> data, int curIndex) {
        // ArrayList.clone is a shallow copy, so later changes to the caller's list do not affect
        // the view, while the ItemData objects stay shared.
        mDataList = (ArrayList<ItemData>) data.clone();
        int size = mDataList.size();
        if (size > 0) {
            mCurIndex = curIndex % size;
        } else {
            mCurIndex = 0;
        }
        if (mListener != null) {
            mListener.onItemUpdated(curIndex);
        }
        postInvalidate();
    }

    /**
     * Set when a fling switches mCurIndex; cleared by a new scroll or once onSwitchEnd has fired.
     * While it is set, onDraw uses the inverted progress formula.
     */
    private boolean hasIndexChanged = false;

    public void setInitAnim() {
        // Waits 300 ms, then starts the left hint; onDraw starts the right hint once the left one
        // ends.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mExampleLeftAnim = new ExampleLeftAnim();
                mExampleRightAnim = new ExampleRightAnim();
                mExampleLeftAnim.start();
                postInvalidate();
            }
        }, 300);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // Keeps a local reference for this frame, because setData may replace mDataList.
        final ArrayList<ItemData> dataList = mDataList;

        boolean isAutoFling =  mAutoFlingAnim.isActive();
        boolean isFling = isAutoFling || mFlingAnim.isActive();

        // Both fling animations take priority over the hint animations, and the auto fling takes
        // priority over the user fling.
        if (isFling) {
            final long time = System.currentTimeMillis();
            if (isAutoFling) {
                mAutoFlingAnim.calculate(time);
                mCurOffset = mAutoFlingAnim.get();
            } else {
                mFlingAnim.calculate(time);
                mCurOffset = mFlingAnim.get();
            }

        } else {
            // Hint animations draw and return early, so they report no progress and never fire
            // onSwitchEnd.
            if (mExampleLeftAnim != null && mExampleLeftAnim.isActive()) {
                final long time = System.currentTimeMillis();
                mExampleLeftAnim.calculate(time);
                mCurOffset = mExampleLeftAnim.get() * mExampleOffset;
                drawEffect(canvas, dataList, mCurIndex, mCurOffset);
                if (mExampleLeftAnim.isActive()) {
                    postInvalidate();
                } else {
                    mExampleLeftAnim = null;
                    mExampleRightAnim.start();
                    postInvalidate();
                }
                return;
            } else if (mExampleRightAnim != null && mExampleRightAnim.isActive()) {
                final long time = System.currentTimeMillis();
                mExampleRightAnim.calculate(time);
                mCurOffset = mExampleRightAnim.get() * mExampleOffset;
                drawEffect(canvas, dataList, mCurIndex, mCurOffset);
                if (mExampleRightAnim.isActive()) {
                    postInvalidate();
                } else {
                    mExampleRightAnim = null;
                }
                return;
            }
        }

        drawEffect(canvas, dataList, mCurIndex, mCurOffset);

        if (mListener != null && mCurOffset != 0) {
            float progress = 1f;
            if (isFling) {
                if (hasIndexChanged) {
                    // After a switch the offset runs back from the far side, so the formula is
                    // reversed: with mWidth 400 and offset 150 it gives 1 - 0.625 * 4/3 ≈ 0.17,
                    // and it clamps to 0 from offset 100 down.
                    progress = Animation.clamp(1f - (1f - (Math.abs(mCurOffset) / mWidth)) * 4f / 3f, 0, 1f);
                } else {
                    progress = Animation.clamp(1f - (Math.abs(mCurOffset) / mWidth) * 4f / 3f, 0, 1f);
                }
            } else {
                // With mWidth 400 and offset 100 this gives 1 - 0.25 * 4/3 ≈ 0.67; it reaches 0 at
                // three quarters of the width.
                progress = Animation.clamp(1f - (Math.abs(mCurOffset) / mWidth) * 4f / 3f, 0, 1f);
            }
            mListener.onProgressChange(progress);
        }

        // isFling was read before calculate, so one more frame follows the end of the animation,
        // and that frame fires onSwitchEnd.
        if (isFling) {
            postInvalidate();
        } else {
            if (hasIndexChanged && mListener != null) {
                hasIndexChanged = false;
                mListener.onSwitchEnd(mCurIndex);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mListener != null) {
            boolean isVertical = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            mListener.onConfigChange(isVertical);
        }
    }

    /**
     * For a negative offset the current item is on the left; otherwise the previous item, wrapping
     * round, with null when there is nothing else to show.
     */
    private ItemData getLeftItem(ArrayList<ItemData> dataList, int curIndex, boolean isNegative) {
        if (dataList == null || dataList.size() == 0) {
            return null;
        }
        if (isNegative) {
            return dataList.get(curIndex % dataList.size());
        } else {
            int size = dataList.size();
            if (size <= 1) {
                return null;
            }
            int index = (curIndex - 1 + size) % size;
            return dataList.get(index);
        }
    }

    /**
     * Mirror of getLeftItem: for a negative offset the next item, wrapping round, otherwise the
     * current item.
     */
    private ItemData getRightItem(ArrayList<ItemData> dataList, int curIndex, boolean isNegative) {
        if (dataList == null || dataList.size() == 0) {
            return null;
        }
        if (isNegative) {
            int size = dataList.size();
            if (size <= 1) {
                return null;
            }
            int index = (curIndex + 1) % size;
            return dataList.get(index);
        } else {
            return dataList.get(curIndex % dataList.size());
        }
    }

    private RectF mEdgeRectF = new RectF();

    private void drawEffect(Canvas canvas, ArrayList<ItemData> dataList, int curIndex, float moveOffset) {
        mPaint.reset();
        mPaint.setColor(mTransparentColor);
        mPaint.setAntiAlias(true);

        // Draws into an offscreen layer that is cleared to the transparent color first;
        // canvas.restore at the end composites it back.
        canvas.saveLayer(0, 0, mWidth, mHeight, null);

        mPaintRectF.set(0, 0, mWidth, mHeight);
        canvas.drawRect(mPaintRectF, mPaint);
        mPaint.setXfermode(mXfermode);

        final ItemData leftData = getLeftItem(dataList, curIndex, moveOffset < 0);
        final ItemData rightData = getRightItem(dataList, curIndex, moveOffset < 0);

        // The item drawn second lies on top and moves at full speed, while the one under it moves
        // at half speed: dragging left, the next item slides from mWidth/2 to 0 under the current
        // one; dragging right, the previous item slides in over the current one, which moves by
        // half the offset.
        if (moveOffset < 0) {
            float currentWidth = (mWidth + clamp(moveOffset, -mWidth, mWidth)) / 2;
            drawBitmap(canvas, rightData, currentWidth);
            drawBitmap(canvas, leftData, moveOffset);
        } else {
            drawBitmap(canvas, rightData, moveOffset / 2);
            float currentWidth = clamp(moveOffset, -mWidth, mWidth) - mWidth;
            drawBitmap(canvas, leftData, currentWidth);
        }
        // Inset by half the stroke width so the border does not spill outside the view bounds.
        mEdgeRectF.set(mStrokeOffset, mStrokeOffset, mWidth - mStrokeOffset, mHeight - mStrokeOffset);
        canvas.drawRect(mEdgeRectF, mEdgePaint);
        canvas.restore();
    }

    private Rect mSrcRect = new Rect();

    private Rect mDstRect = new Rect();

    private void drawBitmap(Canvas canvas, ItemData data, float moveOffset) {
        // Skips items that are fully off screen, that is, shifted by a whole width or more.
        if (data == null || Math.abs(moveOffset) >= mWidth) {
            return;
        }

        Bitmap bitmap =  BitmapLoader.getLruCache(mWidgetId,data.filePath);
        if(bitmap == null){
            LogUtil.d(TAG,"drawBitmap bitmap == null widgetId:" + mWidgetId + ",filePath:" + data.filePath);
            if (mListener != null) {
                // indexOf gives the first item equal to data, which is the index that is reported.
                mListener.handleNullBitmap(data.filePath,mDataList.indexOf(data));
            }
            return;
        }

        // Center-crop the item's region of the bitmap to the view's aspect ratio
        RectF srcRectF = data.rectF;
        // ItemData.rectF holds fractions of the bitmap, so multiplying by the bitmap size gives
        // the region in pixels.
        float ww = bitmap.getWidth() * srcRectF.width();
        float wh = bitmap.getHeight() * srcRectF.height();

        int dstL;
        int dstR;
        int dstT;
        int dstB;
        // Compares aspect ratios without dividing. For example, a 1000x800 bitmap with the full
        // rect in a 400x200 view: 200*1000 is not above 400*800, so the else branch keeps the full
        // width and crops the height to 1000*200/400 = 500 rows, starting at (800-500)/2 = 150.
        if (mHeight * ww > mWidth * wh) {
            int cropWidth = (int) ((wh * mWidth) / mHeight);
            int left = (int) ((ww - cropWidth) / 2f + srcRectF.left * bitmap.getWidth());
            int right = left + cropWidth;
            dstL = left;
            dstT = (int) (srcRectF.top * bitmap.getHeight());
            dstR = right;
            dstB = (int) (srcRectF.bottom * bitmap.getHeight());
        } else {
            int cropHeight = (int) ((ww * mHeight) / mWidth);
            int top = (int) ((wh - cropHeight) / 2f + srcRectF.top * bitmap.getHeight());
            int bottom = top + cropHeight;

            int left = (int) (srcRectF.left * bitmap.getWidth());
            int right = (int) (srcRectF.right * bitmap.getWidth());

            dstL = left;
            dstT = top;
            dstR = right;
            dstB = bottom;
        }

        mSrcRect.set(dstL, dstT, dstR, dstB);
        int pixelOffset = Math.round(moveOffset);
        // The destination always covers the whole view, only shifted horizontally by the rounded
        // offset.
        mDstRect.set(pixelOffset, 0, mWidth + pixelOffset, mHeight);
        canvas.drawBitmap(bitmap, mSrcRect, mDstRect, mImagePaint);

        // A solid background is shown only when there is exactly one item.
        if (mDataList.size() == 1) {
            setBackgroundColor(mBackgroundColor);
        } else {
            setBackground(null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LogUtil.d(TAG, "onSizeChanged w = " + w + " h = " + h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mWidth = getWidth();
        mHeight = getHeight();
        LogUtil.d(TAG, "onLayout mWidth=" + mWidth + ",mHeight=" + mHeight);
        // Makes the single-item drag range -mWidth/2 to mWidth (see calculateOffset).
        mOnlyOneOffset = mWidth / 2;
        if (mListener != null) {
            mListener.onItemUpdated(mCurIndex);
        }
    }

    /**
     * Used both to damp drag deltas in onScroll and to scale the half-width snap threshold in
     * fling.
     */
    private float mFriction = 0.9f;
    /**
     * Compared with GestureDetector fling velocities, which are in pixels per second.
     */
    private int VELOCITY_THRESHOLD = 100;

    private void updatePosition(float deltaX, float customOffset) {
        // With zero or one item the offset is not accumulated; it is rebuilt from the total drag
        // distance with damping, e.g. a 100 px drag right gives 100^0.9 / 2 ≈ 31.6 px, and drags
        // left are damped twice as much.
        if (mDataList.size() <= 1) {
            float delta;
            if (customOffset >= 0) {
                delta = (float) (Math.pow(customOffset, 0.9f) / 2f);
            } else {
                delta = (float) -(Math.pow(-customOffset, 0.9f) / 4f);
            }
            mCurOffset = calculateOffset(delta, mOnlyOneOffset);
        } else {
            // With several items the offset accumulates per scroll step, clamped to [-mWidth,
            // mWidth].
            mCurOffset = calculateOffset(mCurOffset + deltaX, mWidth);
        }
        postInvalidate();
    }

    private int mCropEdge;

    private void fling(float velocityX) {
        float offset = mCurOffset;
        float direction = 0;
        if (mDataList.size() > 1) {
            if (offset < 0) {
                // The item switches on a fast enough fling in the drag direction or a drag past
                // 0.9 of half the width (integer half); with mWidth 400 that is -180. An opposing
                // fling leaves direction at 0, so the view snaps back.
                if (velocityX < -VELOCITY_THRESHOLD) {
                    direction = -mWidth;
                } else if (offset <= -(mWidth / 2) * mFriction) {
                    direction = -mWidth;
                } else if (velocityX > VELOCITY_THRESHOLD) {

                } else {
                    direction = 0;
                }
            } else {
                if (offset > 0) {
                    if (velocityX > VELOCITY_THRESHOLD) {
                        direction = mWidth;
                    } else if (offset >= (mWidth / 2) * mFriction) {
                        direction = mWidth;
                    } else if (velocityX < -VELOCITY_THRESHOLD) {

                    } else {
                        direction = 0;
                    }
                }
            }
            if (direction != 0) {
                int prevIndex = mCurIndex;
                // Moving left (direction -mWidth) advances to the next index and moving right goes
                // back one, wrapping with + size so the result is never negative.
                int newIndex = (mCurIndex + (direction > 0 ? -1 : 1) + mDataList.size()) % mDataList.size();
                LogUtil.d(TAG, "fling last index = " + prevIndex + " new index  = " + newIndex);
                mCurIndex = newIndex;
                // Rebases the offset onto the new current item, e.g. -250 with width 400 becomes
                // 150, so the animation to 0 continues the motion without a jump.
                offset = offset - direction;
                hasIndexChanged = true;
                if (mListener != null) {
                    mListener.onSwipeChange(newIndex, false);
                }
            }
        }
        // Every fling ends at offset 0; only the start position and mCurIndex differ.
        float finalPos = 0;

        mFlingAnim.setStartEnd(offset, finalPos);
        mFlingAnim.start();

        LogUtil.d(TAG, "fling offset = " + offset + " finalPos = " + finalPos + " mCurIndex = " + mCurIndex);
        postInvalidate();
    }

    public void flingForAuto() {
        LogUtil.d(TAG, "flingForAuto");
        if (mDataList.size() <= 1) {
            return;
        }
        // An auto advance always moves to the next item: the offset starts at +mWidth and animates
        // to 0, so the new item slides in from the right.
        float offset =  0;
        float direction = -mWidth;
        if (mDataList.size() > 1 && direction != 0) {
            int prevIndex = mCurIndex;
            int newIndex = (mCurIndex + (direction > 0 ? -1 : 1) + mDataList.size()) % mDataList.size();
            LogUtil.d(TAG, "flingForAuto last index = " + prevIndex + " new index  = " + newIndex);
            mCurIndex = newIndex;
            offset = 0 - direction;
            hasIndexChanged = true;
            if (mListener != null) {
                mListener.onSwipeChange(newIndex, true);
            }
            direction = 0;
        }
        float finalPos = direction;

        mAutoFlingAnim.setStartEnd(offset, finalPos);
        mAutoFlingAnim.start();

        LogUtil.d(TAG, "flingForAuto offset = " + offset + " finalPos = " + finalPos + " mCurIndex = " + mCurIndex);
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true so the view keeps getting the rest of the gesture. When the detector
        // reports the event unhandled, as on a release that was neither a tap nor a fling, a
        // nonzero offset is settled by position alone with fling(0).
        if (!mGestureDetector.onTouchEvent(event)) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                if (mCurOffset != 0) {
                    LogUtil.d(TAG, "onTouchEvent fling mCurOffset = " + mCurOffset);
                    fling(0);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        LogUtil.d(TAG, "onDown");
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        LogUtil.d(TAG, "onShowPress");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        LogUtil.d(TAG, "onSingleTapUp hasIndexChanged = " + hasIndexChanged);
        if (mListener != null) {
            mListener.onClick();
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Stops any running fling so the drag continues from the animated offset rather than
        // competing with it.
        if(mFlingAnim.isActive() || mAutoFlingAnim.isActive()){
            mFlingAnim.forceStop();
            mAutoFlingAnim.forceStop();
        }
        hasIndexChanged = false;
        // distanceX is the previous position minus the current one, so it is negated to follow the
        // finger and damped by mFriction; the total distance from the down event drives the
        // single-item rubber band.
        updatePosition(-distanceX * mFriction, e2.getX() - e1.getX());
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        LogUtil.d(TAG, "onLongPress");
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        fling(velocityX);
        return true;
    }

    /**
     * Clamps offset to [-boundEdge, min(2 * boundEdge, mWidth)]; with boundEdge mWidth/2 this
     * gives [-mWidth/2, mWidth], and with mWidth it gives [-mWidth, mWidth].
     */
    private float calculateOffset(float offset, float boundEdge) {
        float max = boundEdge * 2;
        if (max > mWidth) {
            max = mWidth;
        }
        if (offset > max) {
            return max;
        } else if (offset < -boundEdge) {
            return -boundEdge;
        }
        return offset;
    }

    public static float clamp(float x, float min, float max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    public int getCurIndex() {
        return mCurIndex;
    }

    public int getWidgetHeight() {
        return mHeight;
    }

    public int getWidgetWidth() {
        return mWidth;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
