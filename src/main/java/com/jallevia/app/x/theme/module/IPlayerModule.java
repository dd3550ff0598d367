/*
 * Contract for a theme's header or footer part: its id, its setting and a hook for quick-setting
 * commands.
 */
package com.jallevia.app.x.theme.module;

import com.jallevia.app.x.setting.module.ModuleSetting;

public interface IPlayerModule {
    int getModuleId();
    ModuleSetting getModuleSetting();

    boolean onHandleQuickSettingCommand(int defSetting);
}
