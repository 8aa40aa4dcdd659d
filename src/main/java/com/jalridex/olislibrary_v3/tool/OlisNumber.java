package com.jalridex.olislibrary_v3.tool;

import android.content.Context;

/**
 * Turns sizes of a design (designWidth x designHeight units) into pixels of this screen, by its
 * width.
 */
public class OlisNumber {

    private static float scale = 1;

    public static void init(Context context, float designWidth, float designHeight) {
        scale = context.getResources().getDisplayMetrics().widthPixels / designWidth;
    }

    public static int getPX(float designValue) {
        return Math.round(designValue * scale);
    }
}
