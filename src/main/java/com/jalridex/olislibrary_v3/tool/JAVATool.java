/*
 * Static helpers for views, app metadata and strings. initViewGroupFromXML walks a view tree depth
 * first and scales each view with OlisNumber.getPX, so OlisNumber.init must have set the scale
 * first. A tree should go through it once, because a second pass scales values that are already
 * converted.
 */
package com.jalridex.olislibrary_v3.tool;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class JAVATool {

    /**
     * Layouts give sizes in design units (px of the OlisNumber design); this turns the sizes,
     * margins, paddings and text sizes of view and all its children into this screen's pixels.
     * match_parent and wrap_content stay as they are.
     */
    public static void initViewGroupFromXML(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // Only positive sizes are scaled: match_parent (-1) and wrap_content (-2) are
            // negative, and 0 stays 0.
            if (params.width > 0) params.width = OlisNumber.getPX(params.width);
            if (params.height > 0) params.height = OlisNumber.getPX(params.height);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) params;
                margin.setMargins(OlisNumber.getPX(margin.leftMargin), OlisNumber.getPX(margin.topMargin),
                        OlisNumber.getPX(margin.rightMargin), OlisNumber.getPX(margin.bottomMargin));
            }
        }
        view.setPadding(OlisNumber.getPX(view.getPaddingLeft()), OlisNumber.getPX(view.getPaddingTop()),
                OlisNumber.getPX(view.getPaddingRight()), OlisNumber.getPX(view.getPaddingBottom()));
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // getTextSize returns pixels, and that value is read as design units. With a scale of
            // 2, 14 becomes 28. The result is set in px so no further density conversion is
            // applied.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, OlisNumber.getPX(textView.getTextSize()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                initViewGroupFromXML(viewGroup.getChildAt(i));
            }
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty string instead of throwing.
            return "";
        }
    }

    /**
     * Opens this app's page in the store.
     */
    public static void intentToMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // Starting an activity from a context that is not an Activity, such as the application
        // context, needs this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isStringEmpty(String s) {
        return s == null || "".equals(s);
    }
}
