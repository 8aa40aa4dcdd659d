/*
 * Scales a view equally on both axes.
 */
package com.jalridex.olislibrary_v3.tool;

import android.view.View;

public class ViewTools {

    public static void setScale(View view, float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
