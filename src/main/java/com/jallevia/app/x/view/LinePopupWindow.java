/*
 * A popup menu shown as a full-screen overlay inside the current activity, opened beside an anchor
 * view and joined to it by a line. show fills a vertical list from ActionItems and picks the side
 * and direction to open from where the anchor sits on screen. It then sets margins, attaches the
 * view while it is invisible, and posts playShowAnim so that sizes are known when the animation
 * begins. Tapping the background or an item runs the hide animation, which detaches the view and
 * only then passes the clicked item to the OnActionItemClickListener. Taps are ignored while
 * mIsAnim is set.
 */
package com.jallevia.app.x.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.action.ActionItem;
import com.jallevia.app.x.base.player.action.OnActionItemClickListener;
import com.jallevia.app.x.helper.ViewHelper;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.util.Util;

import java.util.List;

import vn.norvavan.support.util.Converter;

public class LinePopupWindow extends FrameLayout {
    private RelativeLayout mLayoutContentRoot;
    private LinearLayout mLayoutContent;
    private View mScrollView;
    /**
     * Set by adjustLayoutBaseOnAnchorView and read by both animations to choose the line pivot and
     * the slide direction.
     */
    private boolean mShowAboveOfAnchor;
    private boolean mShowLeftOfAnchor;
    /**
     * True from show until the show animation ends, and again for the whole hide animation.
     */
    private boolean mIsAnim;
    private View mViewBg;
    private View mViewLine;
    private OnActionItemClickListener mOnActionItemClickedListener;

    public LinePopupWindow(Context context) {
        super(context);
        init();
    }

    public LinePopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LinePopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public LinePopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        XTheme theme = XThemeManager.getInstance().getTheme();
        // Inflating with this as root adds the layout to this FrameLayout and returns it, so the
        // lookups below search this view.
        FrameLayout layout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_line_popup_window, this);
        mLayoutContentRoot = (RelativeLayout) layout.findViewById(R.id.layout_content_root);
        mLayoutContent = (LinearLayout) layout.findViewById(R.id.layout_content);
        mLayoutContent.setBackgroundColor(theme.getDialogColor());
        mViewBg = layout.findViewById(R.id.view_bg);
        mViewLine = layout.findViewById(R.id.view_line);
        mViewLine.setBackgroundColor(theme.getDialogColor());
        mScrollView = layout.findViewById(R.id.scroll_view_content);
        mViewBg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsAnim) {
                    playHideAnim();
                }
            }
        });
    }

    /**
     * Must be set before show, because item rows only get click handlers if a listener exists when
     * they are built.
     */
    public void setOnActionItemClickedListener(OnActionItemClickListener onActionItemClickedListener) {
        mOnActionItemClickedListener = onActionItemClickedListener;
    }

    private int measureContentWidth() {
        // measure(0, 0) passes UNSPECIFIED specs, so the result is the content's natural size
        // regardless of the screen.
        mLayoutContentRoot.measure(0, 0);
        return mLayoutContentRoot.getMeasuredWidth();
    }

    private int measureContentHeight() {
        mScrollView.measure(0, 0);
        return mScrollView.getMeasuredHeight();
    }

    public void show(View anchor, List<? extends ActionItem> items) {
        // Does nothing unless the items pass Util.isListValid, the popup is not already attached,
        // and the context is an Activity whose content view is a FrameLayout.
        if (Util.isListValid(items) && getParent() == null && getContext() instanceof Activity) {
            View rootView = ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
            if (rootView instanceof FrameLayout) {
                // Kept invisible during layout so the final position is not seen before
                // playShowAnim sets the starting state.
                setVisibility(View.INVISIBLE);
                beforeAnim();
                fillContent(items);
                adjustLayoutBaseOnAnchorView(anchor);
                FrameLayout parent = (FrameLayout) ((FrameLayout) rootView).getChildAt(0);
                setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                parent.addView(this);
                // Raised before the post, so a background tap between attach and animation start
                // is ignored.
                mIsAnim = true;
                // Posting defers the animation until after layout, when the line width and content
                // height used for pivot and translation are known.
                post(new Runnable() {
                    @Override
                    public void run() {
                        playShowAnim();
                    }
                });
            }
        }
    }

    private void beforeAnim() {
        mScrollView.setVerticalScrollBarEnabled(false);
    }

    private void afterAnim() {
        mScrollView.setVerticalScrollBarEnabled(true);
    }

    private void adjustLayoutBaseOnAnchorView(View anchor) {
        // With a null anchor, the layout params from the previous show stay as they were.
        if (anchor != null) {
            mScrollView.scrollTo(0, 0);
            int[] anchorLoc = new int[2];
            anchor.getLocationInWindow(anchorLoc);
            int width = getContext().getResources().getDisplayMetrics().widthPixels;
            int height = getContext().getResources().getDisplayMetrics().heightPixels;
            // An anchor in the right half opens the menu to its left, and one in the lower half
            // opens it upward.
            mShowLeftOfAnchor = anchorLoc[0] > width / 2;
            mShowAboveOfAnchor = anchorLoc[1] > height / 2;
            int contentMargin = getResources().getDimensionPixelOffset(R.dimen.margin_small);
            RelativeLayout.LayoutParams scrollViewParams = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
            FrameLayout.LayoutParams rootContentParams = (LayoutParams) mLayoutContentRoot.getLayoutParams();
            RelativeLayout.LayoutParams lineViewParams = (RelativeLayout.LayoutParams) mViewLine.getLayoutParams();
            // Opening left puts the content's right edge at the anchor's left edge: on a 1080 px
            // screen, anchor x 800 and content 300 wide give rightMargin 280 and leftMargin 500.
            // Opening right starts at the anchor's right edge: anchor x 100 and 80 wide give
            // leftMargin 180 and rightMargin 600.
            if (mShowLeftOfAnchor) {
                scrollViewParams.rightMargin = contentMargin;
                rootContentParams.rightMargin = width - anchorLoc[0];
                rootContentParams.leftMargin = anchorLoc[0] - measureContentWidth();
            } else {
                scrollViewParams.leftMargin = contentMargin;
                rootContentParams.leftMargin = anchorLoc[0] + anchor.getWidth();
                rootContentParams.rightMargin = width - rootContentParams.leftMargin
                                                - measureContentWidth();
            }
            // Rules left from an earlier show are removed first, so the scroll view never holds
            // both ABOVE and BELOW.
            scrollViewParams.removeRule(RelativeLayout.ABOVE);
            scrollViewParams.removeRule(RelativeLayout.BELOW);
            lineViewParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Opening upward, the line sits at the bottom of the root, level with the anchor's
            // vertical centre, and the list stacks above it with a top margin of at least 30dp.
            // For example, a 1920 px screen, anchor y 1500 and 100 tall, and content 400 tall give
            // topMargin 1150 and bottomMargin 370.
            if (mShowAboveOfAnchor) {
                scrollViewParams.addRule(RelativeLayout.ABOVE, R.id.view_line);
                lineViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                int topMargin = anchorLoc[1] + anchor.getHeight() / 2 - measureContentHeight();
                int minTopMargin = (int) Converter.dpToPx(getContext(), 30);
                if (topMargin < minTopMargin) {
                    topMargin = minTopMargin;
                }
                rootContentParams.topMargin = topMargin;
                rootContentParams.bottomMargin = height - anchorLoc[1] - anchor.getHeight() / 2;
            } else {
                // Opening downward, the line starts at the anchor's vertical centre and the list
                // hangs below it.
                scrollViewParams.addRule(RelativeLayout.BELOW, R.id.view_line);
                rootContentParams.topMargin = anchorLoc[1] + anchor.getHeight() / 2;
                rootContentParams.bottomMargin = 0;
            }
            mViewLine.setLayoutParams(lineViewParams);
            mScrollView.setLayoutParams(scrollViewParams);
            mLayoutContentRoot.setLayoutParams(rootContentParams);
        }
    }

    private void fillContent(List<? extends ActionItem> items) {
        // Cleared so a reused popup does not keep rows from its previous show.
        mLayoutContent.removeAllViews();
        int index = 0;
        for (final ActionItem item : items) {
            // The index counts divider rows too, so the listener receives the item's position in
            // the full list.
            mLayoutContent.addView(createActionItemView(index, item));
            index++;
        }
    }

    private View createActionItemView(final int index, final ActionItem item) {
        View view;
        // Items with id -1 become 1dp divider lines with no click handling.
        if (item.getId() == -1) {
            view = createLineView(item);
        } else {
            MyTextView textView = new MyTextView(getContext());
            view = textView;
            int height = (int) Converter.dpToPx(getContext(), 42);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.margin_medium) * 2;
            textView.setPadding(padding, 0, padding, 0);
            textView.setLayoutParams(params);
            int drawablePadding;
            // A positive resource id wins and gets small drawable padding; otherwise
            // item.getDrawable() is used with normal padding.
            if (item.getDrawableId() > 0) {
                drawablePadding = getContext().getResources().getDimensionPixelOffset(R.dimen.margin_small);
                textView.setCompoundDrawablesWithIntrinsicBounds(item.getDrawableId(), 0, 0, 0);
            } else {
                drawablePadding = getContext().getResources().getDimensionPixelOffset(R.dimen.margin_normal);
                textView.setCompoundDrawablesWithIntrinsicBounds(item.getDrawable(), null, null, null);
            }
            textView.setCompoundDrawablePadding(drawablePadding);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextSize(18);
            XTheme theme = XThemeManager.getInstance().getTheme();
            if (theme != null) {
                textView.setTextColor(theme.getPrimaryTextColor());
            }
            textView.setText(item.getName());
            ViewHelper.setSelectableItemBackground(view);
            if (mOnActionItemClickedListener != null) {
                // The click only starts the hide animation; the listener is called once the popup
                // has been removed.
                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playHideAnim(mOnActionItemClickedListener, index, item);
                    }
                });
            }
        }
        return view;
    }

    private View createLineView(ActionItem actionItem) {
        View view = new View(getContext());
        int height = (int) Converter.dpToPx(getContext(), 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(params);
        XTheme theme = XThemeManager.getInstance().getTheme();
        // Fixed fallback colour used when no theme is available.
        int color = 0x40000000;
        if (theme != null) {
            color = theme.getDividerColor();
        }
        view.setBackgroundColor(color);
        return view;
    }

    private void playShowAnim() {
        // The line grows from the end that touches the anchor: its right end when opening left,
        // its left end otherwise.
        mViewLine.setScaleX(0f);
        if (mShowLeftOfAnchor) {
            mViewLine.setPivotX(mViewLine.getWidth());
        } else {
            mViewLine.setPivotX(0);
        }
        if (mShowAboveOfAnchor) {
            mViewLine.setPivotY(0);
        } else {
            mViewLine.setPivotY(0);
        }

        // The content starts shifted by its own height towards the line, down when opening upward
        // and up when opening downward, and then slides back to 0.
        float contentSourceTransY;
        if (mShowAboveOfAnchor) {
            contentSourceTransY = mLayoutContent.getHeight();
        } else {
            contentSourceTransY = -mLayoutContent.getHeight();
        }
        mLayoutContent.setTranslationY(contentSourceTransY);

        // Made visible only after the starting scale and offset are set, so the final layout never
        // flashes.
        setVisibility(View.VISIBLE);

        AnimatorSet animationSet = new AnimatorSet();
        // AnimatorSet.setDuration applies to each child, so the three sequential steps (background
        // fade, line growth, content slide) take 750 ms in total.
        animationSet.setDuration(250);
        animationSet.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator lineAnim = ObjectAnimator.ofFloat(mViewLine, "scaleX", 0f, 1f);
        ObjectAnimator bgAlpha = ObjectAnimator.ofFloat(mViewBg, "alpha", 0f, 1f);
        ObjectAnimator contentAnim = ObjectAnimator.ofFloat(mLayoutContent, "translationY", contentSourceTransY, 0f);
        animationSet.playSequentially(bgAlpha, lineAnim, contentAnim);
        animationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the flag lets taps dismiss the popup, and the scrollbar hidden by
                // beforeAnim comes back.
                mIsAnim = false;
                afterAnim();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animationSet.start();
    }

    /**
     * Detaches without animation; nothing happens if the popup is not attached.
     */
    public void hide() {
        ViewGroup viewGroup = (ViewGroup) getParent();
        if (viewGroup != null) {
            viewGroup.removeView(this);
        }
    }

    /**
     * Dismisses with the hide animation and calls no item listener.
     */
    public void playHideAnim() {
        playHideAnim(null, -1, null);
    }

    private void playHideAnim(final OnActionItemClickListener clickCallback, final int index,
                              final ActionItem clickedItem) {
        // Once a hide starts, further taps are dropped, so one dismissal reports at most one item.
        if (!mIsAnim) {
            beforeAnim();
            mIsAnim = true;
            float contentSourceTransY;
            if (mShowAboveOfAnchor) {
                contentSourceTransY = mLayoutContent.getHeight();
            } else {
                contentSourceTransY = -mLayoutContent.getHeight();
            }
            AnimatorSet animationSet = new AnimatorSet();
            animationSet.setDuration(150);
            animationSet.setInterpolator(new DecelerateInterpolator());
            ObjectAnimator lineAnim = ObjectAnimator.ofFloat(mViewLine, "scaleX", 1f, 0f);
            ObjectAnimator bgAlpha = ObjectAnimator.ofFloat(mViewBg, "alpha", 1f, 0f);
            ObjectAnimator contentAnim = ObjectAnimator.ofFloat(mLayoutContent, "translationY", 0f,
                    contentSourceTransY);
            // Plays the show steps in reverse order at 150 ms each, 450 ms in total.
            animationSet.playSequentially(contentAnim, lineAnim, bgAlpha);
            animationSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removal and clearing the flag come before the callback, so the listener may
                    // call show again on this instance.
                    hide();
                    mIsAnim = false;
                    if (clickCallback != null) {
                        clickCallback.onActionItemClicked(index, clickedItem);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animationSet.start();
        }
    }

    public boolean isShowing() {
        // Stays false from show until playShowAnim runs, while the popup is attached but still
        // invisible.
        return getVisibility() == VISIBLE && getParent() != null;
    }
}
