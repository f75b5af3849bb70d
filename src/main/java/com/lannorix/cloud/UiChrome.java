/*
 * Static window-chrome helper: it paints the status bar white and ORs the light-status-bar flag
 * into the existing flags, so the icons draw dark and other flags stay set.
 */
package com.lannorix.cloud;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

final class UiChrome {
    private UiChrome() {}

    /** White status bar with dark icons. */
    static void useLightStatusBar(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.WHITE);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
