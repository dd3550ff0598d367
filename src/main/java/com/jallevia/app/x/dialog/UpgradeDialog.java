/*
 * Bottom dialog that offers a pro upgrade or a check of an earlier purchase, both handled by a
 * BaseBillingActivity host. A message set before the views are built replaces the content text. A
 * successful check, or a purchase reported through onPurchaseSuccess, closes the dialog.
 */
package com.jallevia.app.x.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseBillingActivity;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

public class UpgradeDialog extends BottomDialogFragment {

    public static final String TAG = "UpgradeDialog";
    private TextView mTvUpgrade, mTvVerifyPurchased;
    private TextView mTvContent;
    private String mMessage;

    @Override
    public int getLayoutId() {
        return R.layout.dialog_purchase_full_verison;
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        if (theme != null) {
            XThemeManager.getInstance().applyThemeForViewGroup((ViewGroup) mRootView);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTvUpgrade = (TextView) findViewById(R.id.tv_upgrade);
        mTvVerifyPurchased = (TextView) findViewById(R.id.tv_recheck);
        mTvContent = (TextView) findViewById(R.id.tv_content);
        // setMessage only stores the text, so it must be called before initViews runs for the text
        // to show.
        if (mMessage != null) {
            mTvContent.setText(mMessage);
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        mTvUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof BaseBillingActivity) {
                    ((BaseBillingActivity) getActivity()).requestProUpgrade();
                }
            }
        });
        mTvVerifyPurchased.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof BaseBillingActivity) {
                    // The check returns at once. On success an info dialog is shown and this one
                    // closes; on failure the failure message is shown and this dialog stays open.
                    boolean result = ((BaseBillingActivity) getActivity()).requestVerifyPurchased();
                    if (result) {
                        showVerifyDialog(true);
                        dismissAllowingStateLoss();
                    } else {
                        showVerifyDialog(false);
                    }
                }
            }
        });
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String msg) {
        mMessage = msg;
    }

    private void showVerifyDialog(boolean result) {
        InfoDialog infoDialog = new InfoDialog();
        if(result) {
            infoDialog.setMessage(getString(R.string.msg_verify_purchased));
        } else {
            infoDialog.setMessage(getString(R.string.msg_verify_purchased_failed));
        }
        // Shown on the activity's fragment manager, so it stays up after this dialog is dismissed.
        infoDialog.show(getActivity().getSupportFragmentManager(), "InfoDialog");
    }

    public void onPurchaseSuccess() {
        // Guarded because the purchase callback may arrive after the dialog is detached.
        if(isAdded()){
            dismissAllowingStateLoss();
        }
    }
}
