/*
 * An image button that cycles through a list of states, each pairing an integer id with a source
 * string parsed as an image resource. A short tap shrinks and restores the button, then advances
 * to the next state unless the click listener consumes the click. Animated changes fade and spin
 * the image through a full turn and swap the picture at the half turn. The touch path, the public
 * setters and the animator callbacks all share the selected index, the running animator and the
 * animation flags.
 */
package com.jallevia.app.x.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;

import com.jallevia.app.x.R;
import com.jallevia.app.x.util.Util;

import java.util.ArrayList;
import java.util.List;

public class StateButton extends ImageButton implements View.OnTouchListener {
    /**
     * Ordered states; a state's position in this list is the index used by setState and by the
     * click cycle.
     */
    private List<StateItem> mStateItems;
    /**
     * -1 means nothing is selected, so the first click moves to index 0.
     */
    private int mCurrentSelectedIndex = -1;
    private OnStateChangedListener mStateChangedListener;
    private StateButton.OnClickListener mClickListener;
    /**
     * True while an animated change runs; clicks are ignored while it is set.
     */
    private boolean mIsAnim = false;
    private ValueAnimator mAnimator = null;
    private int mDuration;
    private int mIndexWhenAnim = -1;
    /**
     * Set once the spin passes 180 degrees, which switches animViews from fading out to fading in.
     */
    private boolean mReverseTime;

    public StateButton(Context context) {
        super(context);

        init();
    }

    public StateButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public StateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public StateButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * Every constructor calls this, so the list, the default animation duration and the touch
     * listener exist whichever inflation path is used.
     */
    private void init() {
        mStateItems = new ArrayList<StateItem>();

        mDuration = getContext().getResources().getInteger(R.integer.anim_normal);

        setOnTouchListener(this);
    }

    /**
     * StateItem.equals compares only the id, so re-adding an id with a different source keeps the
     * first source.
     */
    public void addState(int state, String src) {
        if (mStateItems == null) mStateItems = new ArrayList<StateItem>();

        StateItem newState = new StateItem(state, src);
        if (!mStateItems.contains(newState)) {
            mStateItems.add(newState);
        }
    }

    public void clearAll() {
        if (Util.isListValid(mStateItems)) mStateItems.clear();
        // Resetting the index means the next click selects index 0 instead of wrapping from an old
        // position.
        mCurrentSelectedIndex = -1;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setOnStateChangedListener(OnStateChangedListener event) {
        mStateChangedListener = event;
    }

    public void setOnClickListener(StateButton.OnClickListener event) {
        mClickListener = event;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown();
                // Consuming DOWN keeps the MOVE, UP and CANCEL events of this gesture coming to
                // this listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp();
                // Only a press released within 800 ms of its down time counts as a click; a longer
                // hold just restores the scale.
                if ((event.getEventTime() - event.getDownTime()) < 800) onClick(v);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel restores the scale but never clicks.
                onTouchUp();
                break;
        }

        return false;
    }

    private void onTouchDown() {
        // A pressed button shrinks to 80% of its size; onTouchUp animates it back to full size.
        final float SCALE = 0.8f;
        animate().scaleX(SCALE)
                 .scaleY(SCALE)
                 .setInterpolator(new AccelerateInterpolator())
                 .setDuration(getContext().getResources().getInteger(R.integer.anim_short));

    }

    private void onTouchUp() {
        final float SCALE = 1.0f;
        animate().scaleX(SCALE)
                 .scaleY(SCALE)
                 .setInterpolator(new AccelerateInterpolator())
                 .setDuration(getContext().getResources().getInteger(R.integer.anim_short));

    }

    private void onClick(View v) {
        if (mIsAnim || Util.isListValid(mStateItems) == false) return;

        boolean handleNext = true;
        // A listener that returns true consumes the click, and the state does not advance.
        if (mClickListener != null) handleNext = !mClickListener.onClicked(v);

        if (handleNext) nextState();
    }

    private boolean nextState() {
        // Wraps around: with 3 states, index 2 goes to 0, and -1 goes to 0.
        int index = (mCurrentSelectedIndex + 1) % mStateItems.size();
        setState(index, true, true);

        return true;
    }

    public void setStateById(int stateId, boolean triggerCallback) {
        setStateById(stateId, true, triggerCallback);
    }

    public void setStateById(int stateId, boolean anim, boolean triggerCallback) {
        // An unknown id gives -1, which setState rejects.
        int index = findStateIndexById(stateId);
        if (anim) setStateWithAnim(index, triggerCallback);
        else setState(index, triggerCallback);
    }

    private int findStateIndexById(int stateId) {
        if (Util.isListValid(mStateItems) == false) return -1;

        for (int i = 0; i < mStateItems.size(); i++) {
            if (mStateItems.get(i).state == stateId) {
                return i;
            }
        }

        return -1;
    }

    public void setState(int index, boolean triggerCallback) {
        if (Util.isListValid(mStateItems) == false || index < 0 || index > (mStateItems.size() - 1)) return;
        // Re-selecting the current index does nothing, so no callback fires.
        if (mCurrentSelectedIndex == index) return;

        mCurrentSelectedIndex = index;

        StateItem selectedItem = mStateItems.get(index);
        // A parsed value of 0 leaves the current image shown while the selected index still
        // changes.
        int resId = Util.parseInt(selectedItem.source);
        if (resId != 0) setImageResource(resId);

        if (triggerCallback && mStateChangedListener != null) {
            // Reads back the item just selected, so the listener gets the new id.
            StateItem state = getCurrentState();
            mStateChangedListener.onStateChanged(state.state);
        }
    }

    public void setState(int index, boolean anim, boolean triggerCallback) {
        if (anim) setStateWithAnim(index, triggerCallback);
        else setState(index, triggerCallback);
    }

    public StateItem getCurrentState() {
        // Null while no state is selected, since the index is then -1.
        return Util.getListItemAt(mStateItems, mCurrentSelectedIndex);
    }

    public int getCurrentStateId() {
        StateItem stateItem = getCurrentState();
        // -1 means no state is selected.
        return stateItem != null ? stateItem.state : -1;
    }

    private void setStateWithAnim(final int index, final boolean triggerCallback) {
        // While an animation runs, a request for the current index still proceeds, so the
        // animation can be redirected back to it.
        if (mIsAnim == false && mCurrentSelectedIndex == index) return;

        mIndexWhenAnim = index;

        // On Android, cancel also delivers onAnimationEnd to the old listener, which resets the
        // flags, so mIsAnim has to be set true after this block.
        if (mAnimator != null && mIsAnim) {
            mAnimator.cancel();
            mAnimator.removeAllUpdateListeners();
        }

        mIsAnim = true;

        // Runs from 0 to 2: the first half fades out and turns 180 degrees, and the second half
        // fades in and finishes at 360.
        mAnimator = ObjectAnimator.ofFloat(0.0f, 2.0f);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.setDuration(mDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();

                animViews(index, value);
            }
        });

        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Forces the final frame, since the last update may stop short of 2.0; at 2.0 the
                // image is fully opaque and the rotation is 360.
                animViews(index, 2.0f);
                mReverseTime = false;
                mIsAnim = false;
                mIndexWhenAnim = -1;

                // Unlike the plain setState path, the callback waits until the animation ends.
                if (triggerCallback && mStateChangedListener != null) {
                    StateItem state = getCurrentState();
                    mStateChangedListener.onStateChanged(state.state);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        mAnimator.start();
    }

    private void animViews(int stateIndex, float value) {
        float alpha;

        // Example: value 0.5 gives alpha 0.5 (127) before the half turn; value 1.5 after it gives
        // 0.5 again; value 2 gives 255.
        if (mReverseTime) alpha = -1.0f + value;
        else alpha = 1.0f - value;

        int alphaInt = (int) (255 * alpha);
        // Clamped because value can pass 1 before mReverseTime flips, which makes alpha negative.
        if (alphaInt < 0) alphaInt = 0;
        else if (alphaInt > 255) alphaInt = 255;

        setImageAlpha(alphaInt);

        float rotation = (360.0f * value) / 2;

        // Switch the image at the half turn, then fade it back in
        if (rotation > 180.0f && mReverseTime == false) {
            mReverseTime = true;
            // The picture is swapped while it is nearly invisible and with no callback; the end
            // handler in setStateWithAnim reports the change.
            setState(stateIndex, false);
        }

        setRotation(rotation);
    }

    public int getStateCount() {
        return mStateItems == null ? 0 : mStateItems.size();
    }

    public boolean isAnim() {
        return mIsAnim;
    }

    public interface OnStateChangedListener {
        void onStateChanged(int state);
    }

    public interface OnClickListener {
        boolean onClicked(View view);
    }

    /**
     * Equality uses only the state id, and addState relies on this to reject duplicates.
     */
    static class StateItem {
        int state;
        String source;

        StateItem(int state, String src) {
            this.state = state;
            this.source = src;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StateItem && ((StateItem) o).state == state;
        }
    }
}
