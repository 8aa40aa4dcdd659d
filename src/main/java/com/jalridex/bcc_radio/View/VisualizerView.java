/*
 * Horizontal row of five bottom-aligned bars that bounce to random heights as a sound-wave
 * animation. init builds the bars, all sharing one coloured drawable. start launches one
 * self-chaining animation per bar and stores its animator in the bar's tag so it can later be
 * cancelled. stop cancels those and drops each bar to zero in 100 ms. isPlay is the shared switch,
 * and each animator callback writes a height only while isPlay is in its own phase, which lets
 * start and stop interrupt each other.
 */
package com.jalridex.bcc_radio.View;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;

import com.jalridex.bcc_radio.R;
import com.jalridex.olislibrary_v3.tool.OlisNumber;

import java.util.ArrayList;
import java.util.Random;

/**
 * 音波動畫
 */
public class VisualizerView extends LinearLayout {

    /**
     * 音波深度
     */
    private static final int Level = 18;

    /**
     * Bars in layout order, walked by start and stop.
     */
    private ArrayList<View> ViewList=new ArrayList<>();

    private boolean isPlay = false;


    public VisualizerView(Context context) {
        super(context);
        init(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 初始化動畫
     */
    private void init(final Context context){

        setOrientation(LinearLayout.HORIZONTAL);//方向
        setGravity(Gravity.BOTTOM);

        LinearLayout.LayoutParams params;
        final GradientDrawable gradientDrawable =new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE); //物件type
        gradientDrawable.setColor(getResources().getColor(R.color.BccColor)); //物件顏色

        for(int j=0;j<5;j++ ){

            View view=new View(context);
            // Each bar is 6 px wide and starts at height 0, so nothing shows until start.
            params = new LinearLayout.LayoutParams(6, 0);

            params.leftMargin=j==0?3:1;
            params.rightMargin=j==3?1:0;
            params.bottomMargin = 3;

            view.setLayoutParams(params);


            // All bars share one drawable instance, so a change to it shows on every bar.
            view.setBackground(gradientDrawable);


            ViewList.add(view);

            addView(view);


        }

    }

    private void Next(final View view){

        if(view == null) return;

        // Animates from the bar's current height to a random level from 0 to Level - 1 (0 to 17)
        // passed through OlisNumber.getPX.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(view.getLayoutParams().height, OlisNumber.getPX(new Random().nextInt(Level)));
        // Duration is 300 to 599 ms; a draw of 120 gives 420 ms.
        valueAnimator.setDuration(new Random().nextInt(300)+300);
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                if(view!=null&&isPlay) {
                    // Skips writes once isPlay is false, so the drop animation in stop owns the
                    // height.
                    view.getLayoutParams().height= ( Integer ) animation.getAnimatedValue();
                    VisualizerView.this.requestLayout();
                }
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Each finished animation starts the next one, so the bar keeps moving until stop
                // clears isPlay or the view leaves the window.
                if(view!=null&&isPlay&&ViewCompat.isAttachedToWindow(VisualizerView.this)) {
                    Next(view);
                }
            }
        });
        // The tag holds only the latest bounce animator, which start and stop cancel.
        view.setTag(valueAnimator);
        valueAnimator.start();

    }


    public void start(){

        // A repeated start while playing does nothing.
        if(!isPlay) {

            isPlay = true;


            for (View view : ViewList) {

                if(view==null) continue;


                // Cancels the bar's previous bounce animator before a fresh chain begins.
                if (view.getTag() != null) {

                    ((ValueAnimator) view.getTag()).cancel();
                }


                Next(view);

            }
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Bars stop moving while the view is out of the window; a playing view that comes back
        // starts them again.
        if(isPlay){
            // stop comes first because start does nothing while isPlay is true.
            stop();
            start();
        }
    }

    public void stop(){

        if(isPlay){
            // Clearing isPlay first stops running update listeners from writing heights and keeps
            // end listeners from chaining.
            isPlay = false;

            for (final View view : ViewList) {

                if(view==null) continue;


                // A bar that never started has no tag and keeps its height.
                if (view.getTag() == null) continue;

                ((ValueAnimator) view.getTag()).cancel();


                // Drops from the current height to zero over 100 ms; this animator is not stored
                // in the tag.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(view.getLayoutParams().height, 0);
                valueAnimator.setDuration(100);
                valueAnimator.setInterpolator(new AccelerateInterpolator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // A start within the drop takes the bar over from here.
                        if(view!=null&&!isPlay) {
                            view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                            VisualizerView.this.requestLayout();
                        }
                    }
                });

                valueAnimator.start();


            }

        }
    }


}
