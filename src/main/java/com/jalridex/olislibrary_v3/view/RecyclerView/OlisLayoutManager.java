/*
 * A LinearLayoutManager built with only a context, which gives a vertical, non-reversed list.
 */
package com.jalridex.olislibrary_v3.view.RecyclerView;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical list.
 */
public class OlisLayoutManager extends LinearLayoutManager {

    public OlisLayoutManager(Context context) {
        super(context);
    }
}
