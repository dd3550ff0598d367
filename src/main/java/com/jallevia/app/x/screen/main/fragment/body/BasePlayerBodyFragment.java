/*
 * Gives the player screen's body fragments neutral defaults: no fragment name, no album art
 * bitmap, and back presses left unhandled. The module setting comes from the current theme module,
 * or is null when no theme module is set.
 */
package com.jallevia.app.x.screen.main.fragment.body;

import android.graphics.Bitmap;

import com.jallevia.app.x.screen.main.fragment.control.BasePlayerControlFragment;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModule;

public abstract class BasePlayerBodyFragment extends BasePlayerControlFragment {
  public static final String TAG = BasePlayerBodyFragment.class.getSimpleName();

  @Override
  public String getFragmentName() {
    return null;
  }

  public Bitmap getCurrentAlbumArtBitmap() {
    return null;
  }

  @Override
  public boolean onBackPressed() {
    return false;
  }

  @Override
  public ModuleSetting getModuleSetting() {
    XThemeModule module = XThemeManager.getInstance().getThemeModule();
    return module != null ? module.getModuleSetting() : null;
  }
}
