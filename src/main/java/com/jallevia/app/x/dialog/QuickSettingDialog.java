/*
 * Shows a bottom-sheet dialog of quick player settings: sleep timer, equalizer, theme, playback
 * speed/pitch and a shortcut to full settings. onCreateView attaches a quick-setting child
 * fragment supplied by the current theme module and pushes the header and content below their
 * resting place; onViewCreated then slides them back in. The settings, equalizer and theme entries
 * store a command in mNextCommand and play the close animation, whose end dismisses the dialog and
 * hands that command to the OnQuickSettingDismiss listener. Sleep timer and speed/pitch instead
 * open an inner panel over the content with a circular reveal, tracked by mInnerView, mTouchPoint
 * and mInnerRadius until a reverse reveal removes it. mCloseAnim is shared by both close
 * animations, and back presses close the inner panel before the dialog.
 */
package com.jallevia.app.x.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.base.XPlayerApplication;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.base.player.IPlayerControllable;
import com.jallevia.app.x.common.Constant;
import com.jallevia.app.x.service.PlayerService;
import com.jallevia.app.x.setting.PlaybackEffectConfig;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.QuickSettingFragment;
import com.jallevia.app.x.theme.module.XThemeModule;

import java.util.Calendar;
import java.util.Locale;

public class QuickSettingDialog extends BottomDialogFragment implements BackPressedDialog.OnDialogBackPressed {
  public static final String TAG = "QuickSettingDialog";
  /**
   * Command codes stored in mNextCommand and passed to OnQuickSettingDismiss.onDismiss once the
   * close animation ends; CMD_NONE means the dialog was closed without choosing a destination, as
   * with the back key.
   */
  public static final int CMD_NONE = 0;
  public static final int CMD_OPEN_SETTING = 1;
  public static final int CMD_OPEN_EQ = 2;
  public static final int CMD_OPEN_THEME = 3;
  /**
   * Tag under which the theme module's child fragment is committed, so onCreateView can find it
   * again after a state restore instead of adding a second copy.
   */
  public static final String CHILD_FRAG_TAG = "child_tag";
  private View mHeaderView;
  private View mIbSetting;
  private TextView mTvSleepTimer;
  private TextView mTvEq;
  private TextView mTvTheme;
  private TextView mTvSpeedPitch;
  private TextView mTvTitle;
  private RelativeLayout mLayoutQuickMenuDefault;
  private OnQuickSettingDismiss mOnQuickSettingDismiss;
  /**
   * Command chosen by the last click, reported by dismissActually; it stays CMD_NONE when the
   * dialog closes through the back key.
   */
  private int mNextCommand;
  /**
   * True while a dialog close or inner-panel close animation runs; both close methods check it, so
   * repeated clicks or back presses do not start a second animation.
   */
  private boolean mCloseAnim;
  /**
   * Centre of the clicked entry in the content layout's coordinates, used as the reveal origin
   * both when opening and when closing the inner panel.
   */
  private Point mTouchPoint;
  /**
   * Packs the two reveal radii: x holds the start radius 0 and y holds the larger side of the
   * content layout; the close animation swaps them to shrink the panel.
   */
  private Point mInnerRadius;
  /**
   * Inner panel currently shown over the content, or null; the sleep timer and speed/pitch click
   * handlers open a panel only while it is null.
   */
  private View mInnerView;
  private RelativeLayout mLayoutContent;
  private QuickSettingFragment mQuickSettingFragment;

  @Override
  public int getLayoutId() {
    return R.layout.dialog_quick_setting;
  }

  @Override
  public int getTheme() {
    return R.style.DialogFragmentBottomNoAnimTheme;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    // On a recreated dialog the child fragment manager has already restored the fragment, so it is
    // looked up by tag rather than created anew.
    if (savedInstanceState != null) {
      mQuickSettingFragment =
          (QuickSettingFragment) getChildFragmentManager().findFragmentByTag(CHILD_FRAG_TAG);
    }

    // Reached on a first creation, or when the restored lookup found nothing; if the theme module
    // supplies no fragment, the container stays empty and the open offsets use a single item
    // height.
    if (mQuickSettingFragment == null) {
      mQuickSettingFragment = getQuickSettingFragment();
      if (mQuickSettingFragment != null) {
        getChildFragmentManager().beginTransaction()
            .replace(R.id.layout_menu_container, mQuickSettingFragment, CHILD_FRAG_TAG)
            .commit();
      }
    }

    // Sets the start offsets before the first frame so the slide-in begins off-screen; it reads
    // mHeaderView and mLayoutContent, so those views must already be found by the time
    // super.onCreateView returns.
    prepareOpenScene();

    return view;
  }

  @Override
  public Dialog createDialog(Bundle savedInstanceState) {
    // A BackPressedDialog routes the back key to onBackPressed below, which runs the close
    // animations before dismissing.
    BackPressedDialog dialog = new BackPressedDialog(getActivity(), getTheme());
    dialog.setOnDialogBackPressed(this);
    return dialog;
  }

  @Override
  public boolean cancelable() {
    // The dialog is not cancelable, so it closes only through its own animations and
    // dismissActually.
    return false;
  }

  /**
   * Returns null when the theme manager has no module or the module offers no fragment; callers
   * treat null as having no extra menu lines.
   */
  private QuickSettingFragment getQuickSettingFragment() {
    XThemeModule module = XThemeManager.getInstance().getThemeModule();
    QuickSettingFragment _fragment = null;

    if (module != null) {
      _fragment = module.getQuickSettingFragment();
    }

    return _fragment;
  }

  @Override
  protected void initViews() {
    super.initViews();
    this.mHeaderView = findViewById(R.id.layout_header);
    this.mLayoutContent = (RelativeLayout) findViewById(R.id.layout_quick_menu);
    this.mLayoutQuickMenuDefault = (RelativeLayout) findViewById(R.id.layout_quick_menu_default);
    this.mTvSleepTimer = (TextView) findViewById(R.id.tv_sleep_timer);
    this.mTvEq = (TextView) findViewById(R.id.tv_eq);
    this.mTvSpeedPitch = (TextView) findViewById(R.id.tv_speed_pitch);
    this.mTvTheme = (TextView) findViewById(R.id.tv_theme);
    this.mIbSetting = findViewById(R.id.ib_setting);
    mTvTitle = (TextView) findViewById(R.id.tv_title);

    // Below M the speed/pitch slot is used as the theme entry
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      this.mTvSpeedPitch.setText(getString(R.string.theme));
      this.mTvSpeedPitch.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_theme, 0, 0);
    } else {
      this.mTvSpeedPitch.setText(getString(R.string.speed_pitch));
      this.mTvSpeedPitch.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_fast_forward_black_24dp, 0,
          0);
    }
  }

  @Override
  protected boolean isThemeApplyForRootView() {
    // Returns false; applyTheme below colours the header, the default menu body and the individual
    // text views instead.
    return false;
  }

  @Override
  protected void applyTheme(XTheme theme) {
    super.applyTheme(theme);
    if (theme != null) {
      // Header
      XThemeManager.getInstance().applyThemeForBackgroundViews(theme.getBackgroundColor(), mHeaderView);

      // Content body
      View defView = findViewById(R.id.layout_quick_menu_default);

      XThemeManager.getInstance().applyThemeForBackgroundViews(theme.getDialogColor(), defView);
      // The header is given the dialog title colour after the background colour set a few lines
      // above.
      XThemeManager.getInstance().applyThemeForBackgroundViews(theme.getDialogTitleColor(), mHeaderView);
      XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(), mTvSleepTimer, mTvEq, mTvTheme,
          mTvTitle, mTvSpeedPitch);
      // The sleep timer icon is styled as active only while the timer still has minutes remaining;
      // onSleepTimerSetup and onSleepTimerTriggered refresh it later.
      XThemeManager.getInstance().applyThemeForTextViewDrawables(Setting.getInstance().getSleepTimerRemaining() > 0,
          mTvSleepTimer);
      XThemeManager.getInstance().applyThemeForTextViewDrawables(mTvEq, mTvTheme, mTvSpeedPitch);
      XThemeManager.getInstance().applyThemeForActiveIcons(mIbSetting);
    }
  }

  @Override
  protected void setupViews() {
    super.setupViews();
    // Settings, equalizer and theme each store a command and play the close animation; the command
    // reaches the listener only after the animation ends.
    this.mIbSetting.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mNextCommand = CMD_OPEN_SETTING;
        playCloseScene();
      }
    });

    this.mTvSleepTimer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The check keeps a second panel from stacking on one already open or still closing.
        if (mInnerView == null) {
          showSleepTimer(v, R.layout.layout_sleep_timer, mLayoutContent);
        }
      }
    });

    this.mTvEq.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mNextCommand = CMD_OPEN_EQ;
        playCloseScene();
      }
    });

    if (this.mTvTheme != null) {
      this.mTvTheme.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mNextCommand = CMD_OPEN_THEME;
          playCloseScene();
        }
      });
    }

    if (this.mTvSpeedPitch != null) {
      this.mTvSpeedPitch.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Mirrors initViews: below M this entry shows the theme label and icon, so it opens the
          // theme screen instead of the speed/pitch panel.
          if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mNextCommand = CMD_OPEN_THEME;
            playCloseScene();
          } else {
            if (mInnerView == null) {
              showSpeedPitch(v, R.layout.layout_speed_pitch, mLayoutContent);
            }
          }
        }
      });
    }
  }

  /**
   * Builds the speed/pitch panel from the shared PlaybackEffectConfig; if the config is null
   * nothing is inflated into view and mInnerView stays null.
   */
  private void showSpeedPitch(final View clickedView, int layoutId, final ViewGroup parent) {
    View speedView = LayoutInflater.from(getActivity()).inflate(layoutId, parent, false);
    final PlaybackEffectConfig config = Setting.getInstance().getPlaybackEffectConfig();

    if (config != null) {
      // **************** Speed config **************** //
      boolean pro = ((XPlayerApplication)getActivity().getApplication()).canUseProFeature();
      if(!pro) {
        showPinnedSnackBar(getString(R.string.msg_unlock_speed_pitch_range));
      }
      final float speedMin = config.getSpeedMin(pro);
      final float speedMax = config.getSpeedMax(pro);

      final View loSpeed = (View) speedView.findViewById(R.id.lo_speed);
      // A disabled effect is dimmed to 0.4 alpha but its controls stay interactive.
      if(config.isSpeedEnabled()) {
        loSpeed.setAlpha(1.0f);
      } else {
        loSpeed.setAlpha(0.4f);
      }

      TextView tvMinValue = (TextView) speedView.findViewById(R.id.tv_min);
      tvMinValue.setText(String.valueOf(speedMin));

      TextView tvMaxValue = (TextView) speedView.findViewById(R.id.tv_max);
      tvMaxValue.setText(String.valueOf(speedMax));

      final TextView tvValue = (TextView) speedView.findViewById(R.id.tv_current_value);
      tvValue.setText(String.format(Locale.getDefault(), "%1$.2f", config.getPlaybackSpeed()));

      final SeekBar seekSpeed = (SeekBar) speedView.findViewById(R.id.seek_bar_speed);
      // The SeekBar works in thousandths above the minimum; for example, with a minimum of 0.5 and
      // a maximum of 2.0 the bar's max is 1500, and a speed of 1.25 maps to progress 750.
      seekSpeed.setMax((int) ((speedMax - speedMin) * 1000));
      seekSpeed.setProgress((int) ((config.getPlaybackSpeed() - speedMin) * 1000));
      seekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Converts progress back to a speed; progress 750 with minimum 0.5 gives 1.25. This
          // listener only updates the label while dragging.
          float value = seekBar.getProgress() / 1000.0f + speedMin;
          tvValue.setText(String.format(Locale.getDefault(), "%1$.2f", value));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          // The speed is saved and applied only when the drag ends, not on each progress step.
          float value = seekBar.getProgress() / 1000.0f + speedMin;
          adjustPlaybackSpeed(value);
        }
      });

      View ibReset = speedView.findViewById(R.id.ib_speed_reset);
      ibReset.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Resets to normal speed; setting the progress to (1.0 - min) * 1000, for example 500
          // with minimum 0.5, also moves the thumb and fires onProgressChanged, which rewrites the
          // label.
          adjustPlaybackSpeed(1.0f);
          seekSpeed.setProgress((int) ((1.0f - speedMin) * 1000));
          tvValue.setText(String.format(Locale.getDefault(), "%1$.2f", config.getPlaybackSpeed()));
        }
      });

      final CheckBox chkBoxEnable = (CheckBox) speedView.findViewById(R.id.chk_box_speed_enable);
      chkBoxEnable.setChecked(config.isSpeedEnabled());
      chkBoxEnable.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // By the time onClick runs the CheckBox has already toggled, so isChecked gives the new
          // state that is saved and reflected in the alpha.
          setPlaybackSpeedEnable(chkBoxEnable.isChecked());
          if(chkBoxEnable.isChecked()) {
            loSpeed.setAlpha(1.0f);
          } else {
            loSpeed.setAlpha(0.4f);
          }
        }
      });

      // **************** Pitch config **************** //

      final float pitchMin = config.getPitchMin(pro);
      final float pitchMax = config.getPitchMax(pro);

      final View loPitch = (View) speedView.findViewById(R.id.lo_pitch);
      if(config.isPitchEnabled()) {
        loPitch.setAlpha(1.0f);
      } else {
        loPitch.setAlpha(0.4f);
      }

      TextView tvPitchMinValue = (TextView) speedView.findViewById(R.id.tv_pitch_min);
      tvPitchMinValue.setText(String.valueOf(pitchMin));

      TextView tvPitchMaxValue = (TextView) speedView.findViewById(R.id.tv_pitch_max);
      tvPitchMaxValue.setText(String.valueOf(pitchMax));

      final TextView tvPitchValue = (TextView) speedView.findViewById(R.id.tv_pitch_value);
      tvPitchValue.setText(String.format(Locale.getDefault(), "%1$.2f", config.getPitchValue()));

      final SeekBar seekPitch = (SeekBar) speedView.findViewById(R.id.seek_bar_pitch);
      // Same thousandths mapping as speed, offset by the pitch minimum.
      seekPitch.setMax((int) ((pitchMax - pitchMin) * 1000));
      seekPitch.setProgress((int) ((config.getPitchValue() - pitchMin) * 1000));
      seekPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          float value = seekBar.getProgress() / 1000.0f + pitchMin;
          tvPitchValue.setText(String.format(Locale.getDefault(), "%1$.2f", value));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          float value = seekBar.getProgress() / 1000.0f + pitchMin;
          // Like speed, pitch is committed only when the drag ends.
          adjustPitch(value);
        }
      });

      View ibPitchReset = speedView.findViewById(R.id.ib_pitch_reset);
      ibPitchReset.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          adjustPitch(1.0f);
          seekPitch.setProgress((int) ((1.0f - pitchMin) * 1000));
          tvPitchValue.setText(String.format(Locale.getDefault(), "%1$.2f", config.getPitchValue()));
        }
      });

      final CheckBox chkBoxPitchEnable = (CheckBox) speedView.findViewById(R.id.chk_box_pitch_enable);
      chkBoxPitchEnable.setChecked(config.isPitchEnabled());
      chkBoxPitchEnable.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          setPitchEnable(chkBoxPitchEnable.isChecked());
          if(chkBoxPitchEnable.isChecked()) {
            loPitch.setAlpha(1.0f);
          } else {
            loPitch.setAlpha(0.4f);
          }
        }
      });

      // The panel is attached and revealed only after every control is wired up.
      showInnerView(clickedView, speedView, parent);
    }
  }

  private void showSleepTimer(final View clickedView, int layoutId, final ViewGroup parent) {
    View sleepTimerView = LayoutInflater.from(getActivity()).inflate(layoutId, parent, false);

    TextView tvMinValue = (TextView) sleepTimerView.findViewById(R.id.tv_min);
    tvMinValue.setText(String.valueOf(Setting.DEF_SLEEP_TIMER_MIN));

    TextView tvMaxValue = (TextView) sleepTimerView.findViewById(R.id.tv_max);
    tvMaxValue.setText(String.valueOf(Setting.DEF_SLEEP_TIMER_MAX));

    final TextView tvRemainingTime = (TextView) sleepTimerView.findViewById(R.id.tv_remaining);
    final TextView tvCurrentValue = (TextView) sleepTimerView.findViewById(R.id.tv_current_value);
    tvCurrentValue.setText(String.valueOf(Setting.getInstance().getSleepTimerValue()));

    final SeekBar seekBar = (SeekBar) sleepTimerView.findViewById(R.id.seek_bar_timer);
    // The bar covers progress 0 to 89, mapped to minutes 1 to 90; a stored value of 30 minutes
    // gives progress 29.
    seekBar.setMax(89);
    seekBar.setProgress(Setting.getInstance().getSleepTimerValue() - 1);

    final TextView tvClear = (TextView) sleepTimerView.findViewById(R.id.tv_clear_sleep_timer);

    int sleepRemaining = Setting.getInstance().getSleepTimerRemaining();
    // With no running timer, the remaining-time text and the clear action are hidden.
    if (sleepRemaining <= 0) {
      tvRemainingTime.setVisibility(View.GONE);
      tvClear.setVisibility(View.GONE);
    } else {
      tvRemainingTime.setText(String.format("%1$s %2$s",
          getString(R.string.sleep_timer_remaining, sleepRemaining),
          getString(R.string.sleep_timer_unit)));
      tvClear.setVisibility(View.VISIBLE);
    }

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is zero-based, so one is added to display minutes.
        tvCurrentValue.setText(String.valueOf(progress + 1));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    View tvDone = sleepTimerView.findViewById(R.id.tv_done);

    tvDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The timer is set only when the activity is an IPlayerControllable that is currently
        // playing; otherwise a snackbar explains why, or, for any other activity, nothing happens.
        if (getActivity() instanceof IPlayerControllable) {
          if (((IPlayerControllable) getActivity()).isPlaying()) {
            int minute = seekBar.getProgress() + 1;
            Setting.getInstance().setSleepTimerValue(minute);
            // The chosen minute is saved and synced before the alarm is scheduled.
            Setting.getInstance().requestSyncSetting(getActivity());

            setSleepAlarm(minute);

            // Closes only the inner panel; the dialog stays open.
            playCloseInnerScene();

            if (getActivity() instanceof BaseActivity) {
              ((BaseActivity) getActivity()).logConfigEvent("sleep_timer", String.format("%1$s m", minute));
            }
          } else {
            showShortSnackBar(getString(R.string.msg_no_playing_track));
          }
        }
      }
    });

    tvClear.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        confirmClearSleepTimer();
      }
    });

    showInnerView(clickedView, sleepTimerView, parent);
  }

  private void confirmClearSleepTimer() {
    // The confirmation needs a BaseActivity to host it; with any other activity the clear action
    // does nothing.
    if (getActivity() instanceof BaseActivity) {
      ((BaseActivity) getActivity())
          .showConfirmDialog(getString(R.string.msg_clear_sleep_time), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              // Order: the stored timer is reset, the alarm is cancelled through setSleepAlarm(0),
              // the row and panel are updated, and finally the panel is closed.
              Setting.getInstance().resetSleepTimer(getActivity());
              setSleepAlarm(0);

              onSleepTimerTriggered();

              playCloseInnerScene();
            }
          });
    }
  }

  /**
   * Schedules or cancels the wake-up that asks PlayerService to handle the sleep timer; the
   * PendingIntent is built the same way in both branches, with the same service class and request
   * code 0, so cancel matches the one set earlier.
   */
  private void setSleepAlarm(int minute) {
    AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

    // Let the player service handle the alarm event
    Intent myIntent = new Intent(getActivity(), PlayerService.class);
    myIntent.putExtra(Constant.INTENT_DATA_PS_REQUEST, Constant.PS_REQUEST_SLEEP_TIMER);
    PendingIntent pendingIntent = PendingIntent.getService(getActivity().getApplicationContext(), 0, myIntent, 0);

    if (minute == 0) {
      // A value of 0 cancels the timer
      alarmManager.cancel(pendingIntent);
      showLongSnackBar(getString(R.string.msg_sleep_time_cleared));
    } else {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(System.currentTimeMillis());
      // The trigger time is now plus the chosen minutes; choosing 15 sets an alarm 15 minutes
      // later on the wall clock, which RTC_WAKEUP fires even if the device is asleep.
      calendar.add(Calendar.MINUTE, minute);

      long time = calendar.getTimeInMillis();
      alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

      // The trigger time is stored in Setting, from which getSleepTimerRemaining is read elsewhere
      // in this dialog.
      Setting.getInstance().setStartTimer(getActivity(), time);

      showLongSnackBar(getString(R.string.msg_sleep_time_enabled_, minute));
      // Refreshes the sleep timer icon now that a timer is running.
      onSleepTimerSetup();
    }
  }

  /**
   * Adds a panel over the content and reveals it as a growing circle centred on the clicked entry,
   * saving the origin and radii that playCloseInnerScene reverses.
   */
  private void showInnerView(View clickedView,  View innerView, ViewGroup parent) {
    int[] touchViewLoc = new int[2];
    int[] parentViewLoc = new int[2];

    clickedView.getLocationInWindow(touchViewLoc);
    parent.getLocationInWindow(parentViewLoc);

    // Converts the clicked view's centre from window coordinates to parent coordinates; a view at
    // x=300 with width 100 inside a parent at x=100 gives x=250.
    mTouchPoint = new Point(touchViewLoc[0] - parentViewLoc[0] + clickedView.getWidth() / 2,
        touchViewLoc[1] - parentViewLoc[1] +clickedView.getHeight() / 2);
    // The end radius is the larger of the parent's width and height, packed into the y of the
    // Point.
    mInnerRadius = new Point(0, parent.getWidth() > parent.getHeight() ? parent.getWidth() : parent.getHeight());

    applyThemeForInnerView((ViewGroup) innerView);
    // The panel is given the content layout's height before it is added so it covers the whole
    // menu.
    innerView.getLayoutParams().height = parent.getHeight();
    parent.addView(innerView);

    ViewAnimationUtils.createCircularReveal(innerView,mTouchPoint.x, mTouchPoint.y,
        mInnerRadius.x, mInnerRadius.y).start();
    // Recorded last; while this is set, back presses and the panel click handlers treat a panel as
    // open.
    mInnerView = innerView;
  }

  /**
   * Themes a freshly inflated panel, which did not go through applyTheme; nothing is done while no
   * theme is set.
   */
  private void applyThemeForInnerView(ViewGroup parent) {
    if (parent != null) {
      XTheme theme = XThemeManager.getInstance().getTheme();
      if (theme != null) {
        XThemeManager.getInstance().applyThemeForBackgroundViews(theme.getDialogColor(), parent);
        XThemeManager.getInstance().applyThemeForViewGroup(parent);
      }
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Starts the slide-in from the offsets set in prepareOpenScene.
    playOpenScene();
  }

  private void prepareOpenScene() {
    int translation = getResources().getDimensionPixelOffset(R.dimen.player_setting_header_height);
    mHeaderView.setTranslationY(translation);

    translation = getResources().getDimensionPixelOffset(R.dimen.quick_setting_item_height);
    if (mQuickSettingFragment != null) {
      // The content travels one item height per menu line plus one; for example, 100 px items with
      // 2 lines give 300 px.
      translation += mQuickSettingFragment.getItemLine() * translation;
    }
    mLayoutContent.setTranslationY(translation);
  }

  private void playOpenScene() {
    Interpolator interpolator = new DecelerateInterpolator(2f);

    int translation = getResources().getDimensionPixelOffset(R.dimen.player_setting_header_height);
    // Uses the same offsets as prepareOpenScene, animated to zero, so the slide-in starts where
    // the views were placed.
    ObjectAnimator headerAnim = ObjectAnimator.ofFloat(mHeaderView, "translationY", translation, 0);

    translation = getResources().getDimensionPixelOffset(R.dimen.quick_setting_item_height);
    if (mQuickSettingFragment != null) {
      translation += mQuickSettingFragment.getItemLine() * translation;
    }
    ObjectAnimator contentAnim = ObjectAnimator.ofFloat(mLayoutContent, "translationY", translation, 0);

    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.setDuration(getResources().getInteger(R.integer.dialog_enter_anim));
    animatorSet.setInterpolator(interpolator);
    // The header and content move together with one duration and a decelerating curve.
    animatorSet.playTogether(headerAnim, contentAnim);
    animatorSet.start();
  }

  /**
   * Slides header and content back down over the exit duration and only then dismisses, reporting
   * mNextCommand.
   */
  private void playCloseScene() {
    if (!mCloseAnim) {
      mCloseAnim = true;

      Interpolator interpolator = new AccelerateInterpolator(2f);
      int translation = getResources().getDimensionPixelOffset(R.dimen.player_setting_header_height);
      ObjectAnimator headerAnim = ObjectAnimator.ofFloat(mHeaderView, "translationY", 0, translation);

      translation = getResources().getDimensionPixelOffset(R.dimen.quick_setting_item_height);
      if (mQuickSettingFragment != null) {
        translation += mQuickSettingFragment.getItemLine() * translation;
      }
      ObjectAnimator contentAnim = ObjectAnimator.ofFloat(mLayoutContent, "translationY", 0, translation);

      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.setDuration(getResources().getInteger(R.integer.dialog_exit_anim));
      animatorSet.setInterpolator(interpolator);
      animatorSet.playTogether(headerAnim, contentAnim);
      animatorSet.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // Cleared before dismissing so the flag does not stay set if the dialog object is
          // reused.
          mCloseAnim = false;
          dismissActually();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });
      animatorSet.start();
    }
  }

  /**
   * Shrinks the inner panel back into its origin by swapping the stored radii, then removes it and
   * clears the panel state so another panel can be opened.
   */
  private void playCloseInnerScene() {
    if (!mCloseAnim) {
      mCloseAnim = true;

      Animator animator = ViewAnimationUtils.createCircularReveal(mInnerView,
          mTouchPoint.x, mTouchPoint.y, mInnerRadius.y, mInnerRadius.x);
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
          mCloseAnim = false;

          // After removal, mInnerView, mTouchPoint and mInnerRadius are reset together, which is
          // what onBackPressed and the click handlers test for.
          ViewParent parent = mInnerView.getParent();
          if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mInnerView);
            mInnerView = null;
            mTouchPoint = null;
            mInnerRadius = null;
          }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
      });
      animator.start();
    }
  }

  @Override
  public void onBackPressed() {
    // With a panel open, back closes only the panel; otherwise it closes the dialog unless a close
    // animation is already running. The dialog then reports whatever command is stored, CMD_NONE
    // when none was chosen.
    if (mInnerView != null && mTouchPoint != null && mInnerRadius != null) {
      playCloseInnerScene();
    } else if (!mCloseAnim) {
      playCloseScene();
    }
  }

  private void dismissActually() {
    // Dismisses with state loss allowed, as this runs from an animation callback that may arrive
    // after the host state was saved.
    this.dismissAllowingStateLoss();
    if (mOnQuickSettingDismiss != null) {
      mOnQuickSettingDismiss.onDismiss(mNextCommand);
      // The command is reset only when a listener received it.
      mNextCommand = CMD_NONE;
    }
  }

  public OnQuickSettingDismiss getOnQuickSettingDismiss() {
    return mOnQuickSettingDismiss;
  }

  public void setOnQuickSettingDismiss(OnQuickSettingDismiss onQuickSettingDismiss) {
    this.mOnQuickSettingDismiss = onQuickSettingDismiss;
  }

  /**
   * Public so the host can refresh the sleep timer icon from the stored remaining time.
   */
  public void onSleepTimerSetup() {
    XThemeManager.getInstance().applyThemeForTextViewDrawables(Setting.getInstance().getSleepTimerRemaining() > 0,
        mTvSleepTimer);
  }

  /**
   * Public so the host can report that the timer has fired or been cleared: an open sleep timer
   * panel loses its remaining-time text and clear action, and the icon is restyled without the
   * active state.
   */
  public void onSleepTimerTriggered() {
    if (mInnerView != null) {
      // Only the sleep timer view has these children
      TextView remainView = (TextView) mInnerView.findViewById(R.id.tv_remaining);
      if (remainView != null) {
        remainView.setVisibility(View.GONE);
      }

      TextView tvClearSleepTimer = (TextView) mInnerView.findViewById(R.id.tv_clear_sleep_timer);
      if (tvClearSleepTimer != null) {
        tvClearSleepTimer.setVisibility(View.GONE);
      }
    }

    XThemeManager.getInstance().applyThemeForTextViewDrawables(mTvSleepTimer);
  }

  /**
   * Saves the new speed and applies it to live playback only when speed is enabled and the host is
   * a BasePlayerActivity; a null config makes this a no-op.
   */
  private void adjustPlaybackSpeed(float value) {
    PlaybackEffectConfig config = Setting.getInstance().getPlaybackEffectConfig();
    if (config != null) {
      config.setPlaybackSpeed(value);
      Setting.getInstance().requestSyncSetting(getContext());

      if(config.isSpeedEnabled() && getActivity() instanceof BasePlayerActivity) {
        ((BasePlayerActivity) getActivity()).adjustPlaybackSpeed(value);
      }
    }
  }

  /**
   * Unlike adjustPlaybackSpeed, the enable flag is forwarded to the player whenever the host is a
   * BasePlayerActivity.
   */
  private void setPlaybackSpeedEnable(boolean value) {
    PlaybackEffectConfig config = Setting.getInstance().getPlaybackEffectConfig();
    if (config != null) {
      config.setSpeedEnabled(value);
      Setting.getInstance().requestSyncSetting(getContext());

      if(getActivity() instanceof BasePlayerActivity) {
        ((BasePlayerActivity) getActivity()).setPlaybackSpeedEnable(value);
      }
    }
  }

  /**
   * Same pattern as adjustPlaybackSpeed: the pitch is always saved but pushed to the player only
   * while pitch is enabled.
   */
  private void adjustPitch(float value) {
    PlaybackEffectConfig config = Setting.getInstance().getPlaybackEffectConfig();
    if (config != null) {
      config.setPitchValue(value);
      Setting.getInstance().requestSyncSetting(getContext());

      if(config.isPitchEnabled() && getActivity() instanceof BasePlayerActivity) {
        ((BasePlayerActivity) getActivity()).adjustPitch(value);
      }
    }
  }

  /**
   * Saves the pitch enable flag and forwards it to a BasePlayerActivity host.
   */
  private void setPitchEnable(boolean value) {
    PlaybackEffectConfig config = Setting.getInstance().getPlaybackEffectConfig();
    if (config != null) {
      config.setPitchEnabled(value);
      Setting.getInstance().requestSyncSetting(getContext());

      if(getActivity() instanceof BasePlayerActivity) {
        ((BasePlayerActivity) getActivity()).setPitchEnable(value);
      }
    }
  }

  /**
   * Called once the dialog closes, with the CMD_ code chosen before the close animation, or
   * CMD_NONE.
   */
  public interface OnQuickSettingDismiss {
    void onDismiss(int command);
  }
}
