/*
 * Shows one image-and-text pair at a time inside a RelativeLayout, and each tap advances to the
 * next pair with a spin-and-fade transition. Items are appended with addContentItem. init posts a
 * runnable that finds the child views with ids iv_icon and tv_content by name, then shows the item
 * at the start index. onClick moves the index on cyclically and hands the new item to
 * changeViewContent, which runs one 750 ms animator and swaps the image and text halfway through.
 * mIsAnim makes taps do nothing while an animation runs, and mReverseTime marks which half is
 * playing.
 */
package vn.norvavan.support.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AntsAboutView extends RelativeLayout implements View.OnClickListener {
    private List<ContentItem> mContentItems;
    /**
     * Index of the item on screen. Before the posted setup runs, it holds whatever
     * setStartContentIndex stored, 0 by default.
     */
    private int mCurrentSelectedIndex;

    /**
     * Set by onClick and cleared by the update listener once rotation reaches 360, so a tap during
     * an animation is ignored.
     */
    private boolean mIsAnim = false;
    /**
     * False in the first half of the animation, while the old content fades out. True in the
     * second half, after the swap, while the new content fades in.
     */
    private boolean mReverseTime;
    private TextView mTvContent;
    private ImageView mImgView;

    public AntsAboutView(Context context) {
        super(context);
        init();
    }

    public AntsAboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AntsAboutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AntsAboutView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void setupViews(){
        // Ids are resolved by name in the app's package, so the children of this view must use the
        // ids iv_icon and tv_content. If either name is missing, IllegalArgumentException is
        // thrown.
        int imgResId = getResources().getIdentifier("iv_icon", "id", getContext().getPackageName());
        if (imgResId == 0) {
            throw new IllegalArgumentException("Khong tim that iv_icon");
        }

        int tvResId = getResources().getIdentifier("tv_content", "id", getContext().getPackageName());
        if (tvResId == 0) {
            throw new IllegalArgumentException("Khong tim that tv_content");
        }

        mImgView = (ImageView) findViewById(imgResId);
        mTvContent = (TextView) findViewById(tvResId);
    }

    private void init() {
        mContentItems = new ArrayList<>();
        setOnClickListener(this);
        // Posted so children inflated from XML exist before lookup; items added right after
        // construction are shown at the start index once this runs.
        post(new Runnable() {
            @Override
            public void run() {
                setupViews();
                setStartContentIndex(mCurrentSelectedIndex);
            }
        });
    }

    public void addContentItem(int drawableRes, String content) {
        ContentItem item = new ContentItem();
        item.imageId = drawableRes;
        item.content = content;
        mContentItems.add(item);
    }

    public void setStartContentIndex(int position) {
        // Positions outside 0..size-1 are ignored, so with an empty list every position is
        // ignored.
        if (mContentItems.size() >= 0 && position >= 0 && position <= mContentItems.size() - 1){
          mCurrentSelectedIndex = position;
          // Before the posted setup has found the views, only the index is kept.
          if (mImgView == null) return;
          ContentItem item = mContentItems.get(position);
          mImgView.setImageResource(item.imageId);
          mTvContent.setText(item.content);
        }
    }

    @Override
    public void onClick(View v) {
        if (mContentItems.size() > 0 && !mIsAnim) {
            mIsAnim = true;
            // Wraps around: with 3 items, index 2 goes to 0. The new item is chosen before the
            // animation starts, but it appears only at the halfway point.
            mCurrentSelectedIndex = (mCurrentSelectedIndex + 1) % mContentItems.size();
            changeViewContent(mContentItems.get(mCurrentSelectedIndex));
        }
    }

    private void changeViewContent(final ContentItem contentItem) {
        // Animates from 0 to 2. The range 0..1 is the fade-out half and 1..2 is the fade-in half.
        ValueAnimator anim = ObjectAnimator.ofFloat(0.0f, 2.0f);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(750).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float currentValue = (float) valueAnimator.getAnimatedValue();
                // Worked values: at 0.5 the alpha is 0.5 on the way out, at 1 it is 0, at 1.5 it
                // is 0.5 on the way in, and at 2 it is fully opaque.
                float alpha = mReverseTime ? currentValue - 1f : 1f - currentValue;
                mImgView.setAlpha(alpha);
                mTvContent.setAlpha(alpha);

                // Maps the value 0..2 to 0..360 degrees, so the content swap happens on the first
                // frame past 180 degrees, which is also the first frame of the fade-in half.
                float rotation = currentValue * 360f / 2f;
                if (rotation > 180 && !mReverseTime) {
                    mReverseTime = true;
                    mImgView.setImageResource(contentItem.imageId);
                    mTvContent.setText(contentItem.content);
                }
                mImgView.setRotation(rotation);
                // The animator's last frame has the end value 2, which gives exactly 360 degrees,
                // so both flags are reset there and the next tap is accepted.
                if (rotation >= 360){
                    mReverseTime = false;
                    mIsAnim = false;
                }
            }
        });
        anim.start();
    }

    /**
     * Pairs a drawable resource id with its text.
     */
    class ContentItem {
        int imageId;
        String content;
    }

}
