/*
 * Callback interface that reports a click on an action item together with its position.
 */
package com.jallevia.app.x.base.player.action;

public interface OnActionItemClickListener {
    public void onActionItemClicked(int position, ActionItem item);
}
