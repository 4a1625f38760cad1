/*
 * Switches status-bar icons between dark and light. It first tries MIUI's extra window flag, then
 * Flyme's meizuFlags field, both through reflection. The standard SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
 * is set on the decor view only if both of these fail. Here isLight true means dark icons on a
 * light bar.
 */
package com.jalbeza.util;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 设置状态栏深色浅色切换
 */
public class StatusBarUtil {

    /**
     * Sets the Status bar to become light or dark, depends on the param isLight
     *
     * @param activity where to change the status bar
     * @param isLight  lighting the status bar
     */
    public static void setLightStatusBar(Activity activity, boolean isLight) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }

        Window window = activity.getWindow();
        // The || short-circuits, so Flyme is tried only when MIUI fails. A success on either
        // returns before the standard flag is touched.
        if (MIUISetStatusBarLightMode(window, isLight)
                || FlymeSetStatusBarLightMode(window, isLight)) {
            return;
        }

        View decor = window.getDecorView();
        int vis = decor.getSystemUiVisibility();
        if (isLight) {
            // Only this bit changes; the other system UI visibility flags are kept.
            vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(vis);
    }

    /**
     * 设置 Flyme 状态栏字体图标为深色
     *
     * @param window  需要设置的窗口
     * @param isLight 是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    private static boolean FlymeSetStatusBarLightMode(Window window, boolean isLight) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The bit comes from a static field, hence the null target, while meizuFlags is
                // read from this window's attributes. setAttributes is needed for the change to
                // take effect, and a missing field throws, yielding false.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (isLight) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * 设置 MIUI 状态栏字体图标为深色
     *
     * @param window  需要设置的窗口
     * @param isLight 是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    private static boolean MIUISetStatusBarLightMode(Window window, boolean isLight) {
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class layoutParams = Class
                        .forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams
                        .getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is static, so the argument to getInt is ignored.
                darkModeFlag = field.getInt(layoutParams);
                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (isLight) {
                    // setExtraFlags takes a value and a mask: passing the flag as both sets it,
                    // and passing 0 with the flag as the mask clears it.
                    setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    setExtraFlags.invoke(window, 0, darkModeFlag);
                }
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }
}
