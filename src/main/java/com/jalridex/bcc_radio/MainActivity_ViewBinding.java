/*
 * Fills the activity's root view and channel list by id, failing if either required view is
 * missing, and nulls both on unbind; a second unbind throws.
 */
package com.jalridex.bcc_radio;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Looks the views up in the window's decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.mRoot = Utils.findRequiredView(source, R.id.Root, "field 'mRoot'");
    target.mBccRecyclerView = Utils.findRequiredViewAsType(source, R.id.BccRecyclerView, "field 'mBccRecyclerView'", RecyclerView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.mBccRecyclerView = null;
  }
}
