/*
 * Shows a list of Radio entries as cards in a RecyclerView, with ad slots in the second and last
 * rows and an animated play or stop state on each card. onBindViewHolder first resets the margins
 * and the ad container through initLayout. It then loads the cover image asynchronously, fills the
 * text, moves the holder's spring to play or stop from radio.isPlay, and wires the click. A click
 * clears isPlay on every other radio in the shared list, redraws all rows and then passes the
 * radio and position to the listener. The adapter itself never sets isPlay on the clicked radio.
 */
package com.jalridex.bcc_radio.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.hanks.htextview.HTextView;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalridex.bcc_radio.Advertisement;
import com.jalridex.bcc_radio.MainActivity;
import com.jalridex.bcc_radio.Model.Radio;
import com.jalridex.bcc_radio.R;
import com.jalridex.bcc_radio.View.VisualizerView;
import com.jalridex.olislibrary_v3.image.ImageTool;
import com.jalridex.olislibrary_v3.tool.JAVATool;
import com.jalridex.olislibrary_v3.tool.OlisNumber;
import com.jalridex.olislibrary_v3.tool.ViewTools;

import java.util.ArrayList;

public class BccRecyclerAdapter extends RecyclerView.Adapter<BccRecyclerAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so the isPlay changes made by onItemClick are visible to
     * whoever passed the list in.
     */
    private ArrayList<Radio> radioList;
    /**
     * May be null; onItemClick checks it before calling.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * Used to create the ad and image views in initLayout and to start the image ad's link.
     */
    private Activity activity;

    public BccRecyclerAdapter(Activity activity, ArrayList<Radio> radioList, OnItemClickListener mOnItemClickListener) {
        this.activity = activity;
        this.radioList = radioList;
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Swaps the list reference and rebinds every row, which also refreshes the positions captured
     * by click listeners.
     */
    public void updateData(ArrayList<Radio> radioList) {
        this.radioList = radioList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_bcc, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Runs first so that a recycled holder drops the ad views and visibility left over from
        // the row it showed before.
        initLayout(holder, position);

        final Radio radio = radioList.get(position);
        // Marks which radio the holder shows, so a load that finishes after the holder was bound
        // again is dropped.
        holder.mImage.setTag(radio);
        ImageTool.getInstance().loadImage(radio.imagefile, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                if (holder != null && holder.mImage.getTag() == radio) {
                    holder.mImage.setImageBitmap(loadedImage);
                    // 這裡要判斷圖片的寬高，來給圖片 Layout 的高度
                    int rHeight = loadedImage.getHeight();
                    int rWidth = loadedImage.getWidth();
                    int nWidth = OlisNumber.getPX(345f);
                    // The float multiply keeps the fraction until the final cast. For example,
                    // with nWidth 690 and a 600x400 image, nHeight = 400 * 690 / 600 = 460, which
                    // keeps the cover's aspect ratio.
                    int nHeight = (int) (((float) rHeight) * nWidth / rWidth);
                    holder.mTopLayout.getLayoutParams().height = nHeight;
                    // The play button stays square at half the cover height; a 460 cover gives a
                    // 230x230 button.
                    holder.mPlay.getLayoutParams().width = holder.mPlay.getLayoutParams().height = nHeight / 2;
                }
            }
        });
        holder.mTitle.setText(radio.name + "  " + radio.time);
        holder.mContent.setText(radio.dj + "  " + radio.program);

        // A recycled holder keeps its spring. Binding a playing radio into a holder last used for
        // a stopped one therefore animates the change rather than jumping to it.
        if (radio.isPlay)
            holder.play();
        else
            holder.stop();

        initClick(holder, position, radio);
    }

    /**
     * Both margins are set on every bind because holders move between positions; only row 0 gets
     * the extra top margin.
     */
    private void initLayout(final ViewHolder holder, int position) {
        ((RecyclerView.LayoutParams) holder.view.getLayoutParams()).topMargin = OlisNumber.getPX(position == 0 ? 13f : 0f);
        ((RelativeLayout.LayoutParams) holder.mCardView.getLayoutParams()).bottomMargin = OlisNumber.getPX(15f);

        holder.mADContent.removeAllViews();
        holder.mADContent.setVisibility(View.GONE);

        // With 5 items, rows 1 and 4 get ads. With 2 items, row 1 passes both tests and takes the
        // first branch. With 1 item, row 0 is the last row and gets the tall slot.
        if (position == 1 || position == getItemCount() - 1) {
            final PublisherAdView adView = new PublisherAdView(activity);
            String adUnitId = "";
            if (position == 1) {
                adUnitId = "/YOUR_NETWORK_CODE/BCC_radio_u_app";
                adView.setAdSizes(new AdSize(320, 50));
            } else {
                adUnitId = "/YOUR_NETWORK_CODE/BCC_radio_d_app";
                adView.setAdSizes(new AdSize(300, 600));
            }
            adView.setAdUnitId("dev".equals("prod") ? "/6499/example/banner" : adUnitId);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Shows the container for the adView; the image-ad branch shows it itself.
                    holder.mADContent.setVisibility(View.VISIBLE);
                }
            });
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            adView.loadAd(adRequest);

            // When MainActivity.isImageAD returns an Advertisement for this unit id, an ImageView
            // showing its image takes the container instead of adView. Tapping that view opens
            // imageAd.url through an ACTION_VIEW intent.
            final Advertisement imageAd = MainActivity.isImageAD(adUnitId);
            if (imageAd != null) {
                final ImageView imageView = new ImageView(activity);
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setAdjustViewBounds(true);
                holder.mADContent.addView(imageView);
                // Shown immediately instead of waiting for the image load, unlike the adView path.
                holder.mADContent.setVisibility(View.VISIBLE);

                ImageTool.getInstance().loadImage(imageAd.image_url, new SimpleImageLoadingListener() {
                    // imageUri_Success
                    @Override
                    public void onLoadingComplete(String imageUri, View imageLoadView, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, imageLoadView, loadedImage);
                        if (imageView != null) {
                            imageView.setImageBitmap(loadedImage);
                        }
                    }
                });
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(imageAd.url)));
                    }
                });
            } else {
                holder.mADContent.addView(adView);
            }
        }
    }

    /**
     * position is captured at bind time and handed unchanged to onItemClick.
     */
    private void initClick(final ViewHolder holder, final int position, final Radio radio) {
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(radio, position);
            }
        });
    }

    /**
     * The clicked radio's isPlay is left as it is. notifyDataSetChanged rebinds rows on the next
     * layout pass, so an isPlay change the listener makes synchronously still shows on that
     * rebind.
     */
    private void onItemClick(Radio radio, int position) {
        for (int i = 0; i < radioList.size(); i++) {
            if (i != position) {
                radioList.get(i).isPlay = false;
            }
        }
        notifyDataSetChanged();

        if (mOnItemClickListener != null)
            mOnItemClickListener.OnItemClick(radio, position);
    }

    /**
     * Receives the clicked radio and the position it was bound at.
     */
    public interface OnItemClickListener {
        void OnItemClick(Radio radio, int position);
    }

    @Override
    public int getItemCount() {
        return radioList.size();
    }

    /**
     * Holds one card's views and a spring whose value 0 means stopped and 1 means playing. The
     * spring drives the mask alpha and the play-button scales between those two looks.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        View view;

        @BindView(R.id.CardView)
        View mCardView;
        @BindView(R.id.TopLayout)
        View mTopLayout;
        @BindView(R.id.Image)
        ImageView mImage;
        @BindView(R.id.Play)
        View mPlay;
        @BindView(R.id.Mask)
        RelativeLayout mMask;
        @BindView(R.id.Title)
        TextView mTitle;
        @BindView(R.id.Content)
        TextView mContent;
        @BindView(R.id.PlayLayout)
        View mPlayLayout;
        @BindView(R.id.Play_s)
        View mPlay_s;
        @BindView(R.id.VisualizerView)
        VisualizerView mVisualizerView;
        @BindView(R.id.Status)
        HTextView mStatus;
        @BindView(R.id.ADContent)
        RelativeLayout mADContent;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            // Binding must come before initSpring and the initial state below, since both touch
            // the bound fields.
            ButterKnife.bind(this, view);
            JAVATool.initViewGroupFromXML(view);

            initSpring(this);

            // Gives the card a static look matching the spring's end value before any bind;
            // onBindViewHolder then calls play or stop.
            if (playSpring.getEndValue() == 0)
                stopView();
            else
                playView();
            if (playSpring.getEndValue() == 0)
                mVisualizerView.stop();
            else
                mVisualizerView.start();
        }

        private void initSpring(final ViewHolder holder) {
            // Each holder creates its own SpringSystem and spring, so cards animate independently.
            playSpring = SpringSystem.create().createSpring()
                    .setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(40, 6))
                    .addListener(new SimpleSpringListener() {
                        // Ensures the status text is animated at most once per change of end
                        // value; it is reset in onSpringEndStateChange.
                        private boolean isSetView = false;

                        @Override
                        public void onSpringUpdate(Spring spring) {
                            if (holder == null || holder.view == null)
                                return;
                            double progress = spring.getCurrentValue();
                            // At progress 0, r is 1: the mask is opaque and the buttons are full
                            // size (the stopped look). At progress 1 both are 0. Clamping is off
                            // when heading to 0, so the value can dip below 0 and r briefly exceed
                            // 1, making the buttons bounce past full size.
                            float r = (float) (1 - progress);
                            holder.mMask.setAlpha(r);
                            ViewTools.setScale(holder.mPlay, r);


                            // The label changes only once the value crosses 0.5 in the direction
                            // of travel. Its text matches the target end value, not the current
                            // side.
                            if (progress < 0.5) {
                                if (!isSetView && spring.getEndValue() == 0) {
                                    // 播放
                                    holder.mStatus.animateText("播放");
                                    isSetView = true;
                                }
                            } else {
                                if (!isSetView && spring.getEndValue() == 1) {
                                    // 播放中
                                    holder.mStatus.animateText("播放中");
                                    isSetView = true;
                                }
                            }

                            ViewTools.setScale(holder.mPlay_s, r);
                        }

                        @Override
                        public void onSpringEndStateChange(Spring spring) {
                            super.onSpringEndStateChange(spring);

                            isSetView = false;
                            // Clamping stops the spring passing 1 on the way to play; the way to
                            // stop is left free to overshoot.
                            spring.setOvershootClampingEnabled(spring.getEndValue() == 1);
                        }
                    });
        }

        /**
         * When the spring already sits at 1 there is no motion for the listener to animate.
         * playView therefore applies the playing look and label directly.
         */
        public void play() {
            if (playSpring.getCurrentValue() == 1)
                playView();
            playSpring.setEndValue(1);
            mVisualizerView.start();
        }

        /**
         * The mirror of play: at 0, stopView sets the stopped look and label directly.
         */
        public void stop() {
            if (playSpring.getCurrentValue() == 0)
                stopView();
            playSpring.setEndValue(0);
            mVisualizerView.stop();
        }

        private void playView() {
            mMask.setAlpha(0);
            ViewTools.setScale(mPlay, 0);
            ViewTools.setScale(mPlay_s, 0);
            mStatus.animateText("播放中");
        }

        private void stopView() {
            mMask.setAlpha(1);
            ViewTools.setScale(mPlay, 1);
            ViewTools.setScale(mPlay_s, 1);
            mStatus.animateText("播放");
        }

        /**
         * Declared last but assigned by initSpring in the constructor, before play, stop or the
         * initial state use it.
         */
        private Spring playSpring;
    }
}
