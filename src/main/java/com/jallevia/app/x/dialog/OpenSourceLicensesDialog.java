/*
 * A dialog fragment that shows the bundled licenses text file in a web view. Theming skips the
 * root view, as isThemeApplyForRootView returns false, and only colors the title text with the
 * theme's primary text color.
 */
package com.jallevia.app.x.dialog;

import android.webkit.WebView;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

public class OpenSourceLicensesDialog extends BottomDialogFragment {
	public static final String TAG = "OpenSourceLicensesDialog";

	@Override
	public int getLayoutId() {
		return R.layout.dialog_open_source_licenses;
	}

	@Override
	protected void initViews() {
		super.initViews();
		WebView webView = (WebView) findViewById(R.id.web_view_content);
		webView.loadUrl("file:///android_asset/licenses.txt");
	}

	@Override
	protected void applyTheme(XTheme theme) {
		super.applyTheme(theme);
		if (theme != null) {
			XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(), (TextView) findViewById(R.id.tv_title));
		}
	}

	@Override
	protected boolean isThemeApplyForRootView() {
		return false;
	}
}
