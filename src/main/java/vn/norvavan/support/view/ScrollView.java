/*
 * A ScrollView that reports each vertical scroll position to a listener and shifts an optional
 * header view in proportion to the scroll, up to 120 dp. After construction it posts a check for
 * exactly one child. It then finds a LinearLayout with id content, which is required, and a view
 * with id fade_view, which is optional. onScrollChanged forwards getScrollY and, if the fade view
 * was found, sets its translationY from the scroll.
 */
package vn.norvavan.support.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import vn.norvavan.support.util.Converter;

public class ScrollView extends android.widget.ScrollView {
    private OnScrollListener mScrollEvent;
    private View mFadeView; // view noi dung header.
    private LinearLayout mLayoutContent;
    /**
     * Cap, in pixels, on how far the fade view is moved: 120 dp.
     */
    private int mMaxImageViewScroll;

    private boolean mFadeViewBehind = true; // Header ben duoi noi dung

    public ScrollView(Context context) {
        super(context);
        init();
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mMaxImageViewScroll = (int) Converter.dpToPx(getContext(), 120);
        post(new Runnable() {
            @Override
            public void run() {
                // Posted so that children from XML are attached before the check. Any number of
                // direct children other than one throws IllegalArgumentException.
                if (getChildCount() != 1) {
                    throw new IllegalArgumentException("Scroll view khong hop le. ");
                }

                invalidateViews();
            }
        });
    }

    public void setFadeViewBehind(boolean value) {
        mFadeViewBehind = false;

    }

    public void setOnScrollEvent(OnScrollListener event) {
        mScrollEvent = event;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollEvent != null) {
            mScrollEvent.onScroll(getScrollY());
        }

        // lam cai animation cho header view
        if (mFadeView != null) {
            // Scales the scroll by cap over header height. With a 240 px header, a 120 px cap and
            // scrollY 100, the shift is 50 px. It reaches the cap once scrollY equals the header
            // height.
            int deltaY = (int) (mMaxImageViewScroll * 1f / mFadeView.getHeight() * getScrollY());
            if (deltaY < 0) {
                deltaY = 0;
            } else if (deltaY > mMaxImageViewScroll) {
                deltaY = mMaxImageViewScroll;
            }

            mFadeView.setTranslationY(deltaY);
        }
    }

    private void invalidateViews() {
        // Ids are resolved by name in the app package. A missing content id, or a content view
        // that is not a LinearLayout, throws IllegalArgumentException.
        int resource = getResources().getIdentifier("content", "id", getContext().getPackageName());
        if (resource == 0) {
            throw new IllegalArgumentException("Ban chua set content view. Vui long xem lai tai lieu. Cam on");
        }
        View childView = findViewById(resource);
        if (!(childView instanceof LinearLayout)) {
            throw new IllegalArgumentException("View 'content' ton tai nhung no khong phai la LinearLayout." +
                    "Vui long xem lai tai lieu. Cam on");
        }
        mLayoutContent = (LinearLayout) childView;

        // fade_view is optional; without it, scrolling only notifies the listener.
        resource = getResources().getIdentifier("fade_view", "id", getContext().getPackageName());
        if (resource != 0) {
            mFadeView = findViewById(resource);
        }
    }

    public interface OnScrollListener {
        void onScroll(int scrollY);
    }
}
