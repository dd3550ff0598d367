/*
 * A LinearLayout that can be dragged along one axis, horizontal by default or vertical after
 * setSwipeHorizontal(false), and then either flung away or snapped back. onInterceptTouchEvent
 * takes the gesture once a move passes the touch slop on the chosen axis while staying within it
 * on the other axis. onTouchEvent then translates the layout with the finger and reports progress
 * through onClosing. On release, a velocity above 500 px/s starts animClose, which drives a
 * Scroller with a ValueAnimator and then calls onClosed; a slower release calls animBack. Dragging
 * and release handling only take effect while a listener is set.
 */
package vn.norvavan.support.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * This layout is wrapping a view in and gives the possibility to swipe it horizontally or vertically to close
 */

public class SwipeLinearLayout extends LinearLayout {
    private static int CLOSE_THRESHOLD = 150;
    private Scroller mScroller;
    /**
     * Raw screen coordinates of ACTION_DOWN, so the layout's own translation does not shift them.
     */
    private float mDownX, mDownY;
    /**
     * Set once interception has taken the gesture, after which every later move is intercepted at
     * once. Cleared on up or cancel.
     */
    private boolean mIsScrolling;
    private int mTotalTranslationY;
    private int mTouchSlop;
    /**
     * Obtained when first needed, cleared when a new swipe starts, and recycled on cancel.
     */
    private VelocityTracker mVelocityTracker;
    private int mYChangedPercent;
    /**
     * True when the displacement along the swipe axis was positive (right or down). It sets the
     * sign of the slop offset while dragging and the direction of the close animation.
     */
    private boolean mRightWay;
    private boolean mSwipeHorizontal = true;

    private OnLayoutCloseListener mOnLayoutCloseListener;

    public SwipeLinearLayout(Context context) {
        super(context);
        init();
    }

    public SwipeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        mTouchSlop = vc.getScaledTouchSlop();
        CLOSE_THRESHOLD *= getResources().getDisplayMetrics().density;
        mScroller = new Scroller(getContext());

    }

    public void setOnLayoutCloseListener(OnLayoutCloseListener event) {
        mOnLayoutCloseListener = event;
    }

    public void setSwipeHorizontal(boolean isSwipeHorizontal) {
        mSwipeHorizontal = isSwipeHorizontal;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Returning true takes the rest of the gesture from the children, which then receive
        // ACTION_CANCEL.
        boolean result = false;
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsScrolling = false;
                break;
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                mDownX = ev.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsScrolling) {
                    result = true;
                    break;
                }
                // Signed displacement along the swipe axis since the down. Zero counts as the
                // negative direction.
                final int valueDiff = calculateDistance(ev);
                if (valueDiff > 0) {
                    mRightWay = true;
                } else {
                    mRightWay = false;
                }
                if (Math.abs(valueDiff) > mTouchSlop) {
                    // Only start swiping if the movement along the other axis stays within the touch slop
                    if (mSwipeHorizontal
                            ? !(Math.abs(ev.getRawY() - mDownY) > mTouchSlop)
                            : !(Math.abs(ev.getRawX() - mDownX) > mTouchSlop)) {
                        mIsScrolling = true;
                        if (mVelocityTracker == null) {
                            mVelocityTracker = VelocityTracker.obtain();
                        } else {
                            mVelocityTracker.clear();
                        }
                        // The move that started the swipe is the tracker's first sample; later
                        // moves are added in onTouchEvent.
                        mVelocityTracker.addMovement(ev);
                        result = true;
                    }

                }
                break;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Reached when no child handled the down. Returning true keeps later events coming
            // here, and the tracker is created so the move handler has one.
            case MotionEvent.ACTION_DOWN:
                Log.e("Xxx", "ac down");
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }
                return true;
            case MotionEvent.ACTION_UP:
                mIsScrolling = false;
                if (mOnLayoutCloseListener != null) {
                    // A unit of 1000 gives velocity in pixels per second, the unit of the 500
                    // threshold below.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity;
                    if (mSwipeHorizontal) {
                        velocity = VelocityTrackerCompat.getXVelocity(mVelocityTracker,
                                event.getPointerId(event.getActionIndex()));
                    } else {
                        velocity = VelocityTrackerCompat.getYVelocity(mVelocityTracker,
                                event.getPointerId(event.getActionIndex()));
                    }

                    // A release faster than 500 px/s in either direction closes the layout. A
                    // slower one snaps back, however far it was dragged.
                    if (Math.abs(velocity) > 500) { // neu van de span qua nhanh thi cu dong thoi.
                        animClose((int) velocity);
                    } else {
                        animBack();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mVelocityTracker.addMovement(event);
                if (mOnLayoutCloseListener != null) {
                    float valueChanged, fChanged;
                    if (mSwipeHorizontal) {
                        valueChanged = event.getRawX() - mDownX;
                        // Removes the slop that passed before the swipe was taken, so the layout
                        // starts from zero instead of jumping. With a slop of 16, a finger 40 px
                        // right gives a translation of 24, and 40 px left gives -24.
                        valueChanged = (valueChanged - (mRightWay ? mTouchSlop : -mTouchSlop));
                        // Signed fraction of the layout's width or height dragged so far, passed
                        // to onClosing.
                        fChanged = valueChanged / getWidth();
                        this.setTranslationX(valueChanged);
                    } else {
                        valueChanged = event.getRawY() - mDownY;
                        valueChanged = valueChanged - (mRightWay ? mTouchSlop : -mTouchSlop);
                        fChanged = valueChanged / getHeight();
                        this.setTranslationY(valueChanged);
                    }
                    mOnLayoutCloseListener.onClosing(fChanged);
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
        }
        // Every case except the down, and an up handled with a listener, falls through to
        // LinearLayout's own handling.
        return super.onTouchEvent(event);
    }

    /**
     * Method for calculating the current distance based on direct
     */
    private int calculateDistance(MotionEvent ev) {
        if (mSwipeHorizontal) {
            return (int) (ev.getRawX() - mDownX);
        } else {
            return (int) (ev.getRawY() - mDownY);
        }
    }

    /**
     * Only configures the view's property animator, which starts by itself on the next frame and
     * returns the translation to 0 over 300 ms.
     */
    private void animBack() {
        if (mSwipeHorizontal) {
            animate().translationX(0)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());

        } else {
            animate().translationY(0)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
        }
    }

    private void animClose(int velocity) {
        // Starts from the current translation. The distance is what is left of the full width or
        // height; with width 1000 and translation 200, it is 800.
        int start = (int) (mSwipeHorizontal ? getTranslationX() : getTranslationY());
        int distance = (mSwipeHorizontal ? getWidth() : getHeight()) - Math.abs(start);
        // Duration in ms is the distance over velocity; width 1000, start 200, velocity 2000 px/s
        // gives 800/2000*1000 = 400.
        int timer = (int) (distance * 1f / velocity * 1000f);
        // A negative velocity gives a negative time, so the sign is dropped; direction comes from
        // mRightWay instead.
        if (timer < 0) {
            timer *= -1;
        }
        Log.e("xxx", "timer: " + timer);
        if (mSwipeHorizontal) {
            if (!mRightWay) {
                // A swipe begun leftward leaves to the left; the vertical one below leaves upward
                // when begun upward.
                distance = -distance;
            }
            // The Scroller's x stands for translationX here, moving from the current translation
            // by the signed remaining distance.
            mScroller.startScroll(start, 0, distance, 0, timer);
        } else {
            mScroller.startScroll(0, start, 0, mRightWay ? distance : -distance, timer);
        }

        // Runs from 0 to 1 over the scroller's own duration, so both finish together.
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(timer);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float val = (Float) valueAnimator.getAnimatedValue();
                // The animator only times frames; the Scroller supplies positions and onClosed
                // fires once, on the animator's last frame.
                if (val >= 1 && !mScroller.isFinished()) {
                    mScroller.forceFinished(true);
                    if (mOnLayoutCloseListener != null) {
                        mOnLayoutCloseListener.onClosed();
                    }
                }else {
                    // computeScrollOffset moves the scroller to the current time and returns false
                    // once it has finished, so a frame after the end only checks whether to call
                    // onClosed.
                    if (mScroller.computeScrollOffset()) {
                        float fChanged;
                        if (mSwipeHorizontal) {
                            setTranslationX(mScroller.getCurrX());
                            fChanged = getTranslationX() / getWidth();
                        } else {
                            setTranslationY(mScroller.getCurrY());
                            fChanged = getTranslationY() / getHeight();
                        }
                        if (mOnLayoutCloseListener != null) {
                            mOnLayoutCloseListener.onClosing(fChanged);
                        }
                    } else {
                        if (mOnLayoutCloseListener != null && val >= 1) {
                            mOnLayoutCloseListener.onClosed();
                        }
                    }
                }
            }
        });

        anim.start();

    }

    /**
     * onClosing gets the signed fraction of the layout's width or height moved so far; onClosed
     * marks the end of a close animation.
     */
    public interface OnLayoutCloseListener {
        void onClosing(float delta);

        void onClosed();
    }

    /**
     * Claims every down and leaves fling handling to the default SimpleOnGestureListener
     * behaviour.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
