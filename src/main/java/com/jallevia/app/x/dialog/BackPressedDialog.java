/*
 * Dialog that hands the back key to an optional OnDialogBackPressed listener instead of the
 * platform's default handling.
 */
package com.jallevia.app.x.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class BackPressedDialog extends Dialog {

    public interface OnDialogBackPressed {
        void onBackPressed();
    }

    private OnDialogBackPressed mOnDialogBackPressed;

    public BackPressedDialog(Context context) {
        super(context);
    }

    public BackPressedDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected BackPressedDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * The default handling is never called, so with no listener set the back key does nothing and
     * the dialog stays open.
     */
    @Override public void onBackPressed() {
        if (mOnDialogBackPressed != null) {
            mOnDialogBackPressed.onBackPressed();
        }
    }

    public OnDialogBackPressed getOnDialogBackPressed() {
        return mOnDialogBackPressed;
    }

    public void setOnDialogBackPressed(OnDialogBackPressed onDialogBackPressed) {
        mOnDialogBackPressed = onDialogBackPressed;
    }
}
