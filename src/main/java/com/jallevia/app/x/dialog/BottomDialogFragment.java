/*
 * Places dialog fragments at the bottom of the screen with a close button. onCreateDialog builds
 * the window through the overridable createDialog, then applies the outside-touch and
 * bottom-gravity hooks, and cancelability is set in onViewCreated. initViews finds the close
 * button and the content area before the base applyTheme paints that area. setupViews wires the
 * button so that a click dismisses in the close state and goes to onClosedClicked in any other
 * state.
 */
package com.jallevia.app.x.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.jallevia.app.x.R;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.view.StateButton;

public abstract class BottomDialogFragment extends BaseDialogFragment {
    /**
     * The close state id. In any other state clicks go to onClosedClicked.
     */
    public static int STATE_CLOSE = 1;

    protected StateButton mIbClose;

    @NonNull @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createDialog(savedInstanceState);

        dialog.setCanceledOnTouchOutside(cancelWhenTouchOutside());

        // The window can be null, in which case the dialog keeps its default placement.
        if (alignBottom() && dialog.getWindow() != null) {
           WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

            params.gravity = Gravity.BOTTOM;

            dialog.getWindow().setAttributes(params);
        }

        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setCancelable(cancelable());
    }

    public boolean cancelable() {
        return true;
    }

    public boolean alignBottom() {
        return true;
    }

    public boolean cancelWhenTouchOutside() {
        return false;
    }

    public Dialog createDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override public int getTheme() {
        return R.style.DialogFragmentBottomTheme;
    }

    /**
     * Subclass overrides must call this so mIbClose and mLayoutContent are set before setupViews
     * and applyTheme use them.
     */
    @CallSuper
    @Override protected void initViews() {
        mIbClose = (StateButton) findViewById(R.id.ib_close);
        mLayoutContent = findViewById(R.id.layout_content);
    }

    @CallSuper
    @Override protected void setupViews() {
        if (mIbClose != null) {
            mIbClose.addState(STATE_CLOSE, String.valueOf(R.drawable.ic_close_circle));
            // Index 0 is STATE_CLOSE, so the button starts there and a click dismisses.
            mIbClose.setState(0, false);
            mIbClose.setOnClickListener(new StateButton.OnClickListener() {
                @Override
                public boolean onClicked(View v) {
                    boolean result = false;
                    if (mIbClose.getCurrentStateId() == STATE_CLOSE) {
                        dismissAllowingStateLoss();
                        // onDismiss is a hook for subclasses, called right after the dismiss
                        // request.
                        onDismiss();
                        result = true;
                    } else {
                        // Reached when the button's current state id is anything other than
                        // STATE_CLOSE, and the returned value becomes the click result.
                        result = onClosedClicked(v);
                    }
                    return result;
                }
            });
        }
    }

    protected void onDismiss() {

    }

    @CallSuper
    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        if (theme != null) {
            if (mIbClose != null) {
                XThemeManager.getInstance().applyThemeForActiveIcons(mIbClose);
            }
        }
    }

    /**
     * By default the click counts as handled without doing anything.
     */
    protected boolean onClosedClicked(View v) {
        return true;
    }
}
