package at.dratatia.android.model;

import android.content.Context;

/**
 * This enum handles all response codes of the api to check if the usage is allowed
 *
 */
public enum SafeMode {
    /**
     * Error only used internally if the code couldn't be found
     */
    ERROR(-1),
    /**
     * All usages allowed
     */
    DISABLED(0),
    LEVEL_1(1),
    LEVEL_2(2),
    LEVEL_3(3);

    private final int value;

    private SafeMode(int value) {
        this.value = value;
    }

    /**
     * Unknown codes map to ERROR, e.g. fromInt(7) returns ERROR.
     */
    public static SafeMode fromInt(int value) {
        for (SafeMode safeMode : SafeMode.values()) {
            if (safeMode.getValue() == value)
                return safeMode;
        }
        return ERROR;
    }

    public boolean isAllowedForLevel(Context ctx, SafeMode targetLevel) {
        // Allowed only when this level is strictly below the target. LEVEL_1 against LEVEL_2 gives
        // 1 < 2, so true. LEVEL_2 against LEVEL_2 gives false. ERROR (-1) is below every level, so
        // it is always allowed.
        return value < targetLevel.getValue();
    }

    public boolean isAllowedForLevelNoToast(SafeMode targetLevel) {
        // Same comparison as isAllowedForLevel.
        return value < targetLevel.getValue();
    }

    public int getValue() {
        return value;
    }

}
