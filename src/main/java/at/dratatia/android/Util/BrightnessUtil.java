package at.dratatia.android.Util;

import android.view.Window;
import android.view.WindowManager;

public class BrightnessUtil {

    /**
     * Sets the screen brightness of the window: 0 to 1.0f, or -1.0f
     * (WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) for the user's default.
     */
    public static void setBrightness(Window window, float brightness) {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = brightness;
        window.setAttributes(layoutParams);
    }
}
