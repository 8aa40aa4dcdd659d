/*
 * Binds the twelve views of one BccRecyclerAdapter.ViewHolder from its inflated item layout, and
 * releases them again. The constructor looks each view up by id in source and assigns it to the
 * matching holder field. unbind nulls those same fields. It works only once: a second call finds
 * target already cleared and throws.
 */
package com.jalridex.bcc_radio.Adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hanks.htextview.HTextView;
import com.jalridex.bcc_radio.R;
import com.jalridex.bcc_radio.View.VisualizerView;

public class BccRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {

    /**
     * The holder being filled. It becomes null after unbind, which is how unbind detects a
     * repeated call.
     */
    private BccRecyclerAdapter.ViewHolder target;

    @UiThread
    public BccRecyclerAdapter$ViewHolder_ViewBinding(BccRecyclerAdapter.ViewHolder target, View source) {
        this.target = target;

        // The quoted string names the field in the error raised when source has no view with that
        // id.
        target.mCardView = Utils.findRequiredView(source, R.id.CardView, "field 'mCardView'");
        target.mTopLayout = Utils.findRequiredView(source, R.id.TopLayout, "field 'mTopLayout'");
        // The AsType lookups also cast the found view to the given class. A layout whose view at
        // that id has another type fails here, at bind time, rather than at first use.
        target.mImage = Utils.findRequiredViewAsType(source, R.id.Image, "field 'mImage'", ImageView.class);
        target.mPlay = Utils.findRequiredView(source, R.id.Play, "field 'mPlay'");
        target.mMask = Utils.findRequiredViewAsType(source, R.id.Mask, "field 'mMask'", RelativeLayout.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.Title, "field 'mTitle'", TextView.class);
        target.mContent = Utils.findRequiredViewAsType(source, R.id.Content, "field 'mContent'", TextView.class);
        target.mPlayLayout = Utils.findRequiredView(source, R.id.PlayLayout, "field 'mPlayLayout'");
        target.mPlay_s = Utils.findRequiredView(source, R.id.Play_s, "field 'mPlay_s'");
        target.mVisualizerView = Utils.findRequiredViewAsType(source, R.id.VisualizerView, "field 'mVisualizerView'", VisualizerView.class);
        target.mStatus = Utils.findRequiredViewAsType(source, R.id.Status, "field 'mStatus'", HTextView.class);
        target.mADContent = Utils.findRequiredViewAsType(source, R.id.ADContent, "field 'mADContent'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BccRecyclerAdapter.ViewHolder target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        // Cleared before the fields are nulled, so any later unbind call throws even though the
        // holder's fields were already released.
        this.target = null;

        target.mCardView = null;
        target.mTopLayout = null;
        target.mImage = null;
        target.mPlay = null;
        target.mMask = null;
        target.mTitle = null;
        target.mContent = null;
        target.mPlayLayout = null;
        target.mPlay_s = null;
        target.mVisualizerView = null;
        target.mStatus = null;
        target.mADContent = null;
    }

}
