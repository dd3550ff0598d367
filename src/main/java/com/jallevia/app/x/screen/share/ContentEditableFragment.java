/*
 * Base for fragments that can be edited: onEdit and onCancel do nothing, and onDone returns true
 * by default.
 */
package com.jallevia.app.x.screen.share;

import com.jallevia.app.x.base.BaseFragment;

public abstract class ContentEditableFragment extends BaseFragment {
    public void onEdit() {

    }

    public boolean onDone() {
        return true;
    }

    public void onCancel() {

    }
}
