/*
 * Drives the bottom progress bar of a PageViewHolder from download progress, but only for the
 * listener whose position equals the source's currently visible index. Each update sets the bar's
 * value. The bar fades in when a load starts or while it is hidden, and fades out once progress
 * reaches 100. The animation callbacks check holder.loading_bottom for null again when they fire.
 */
package com.pelmevio.firebooru.custom;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelmevio.firebooru.R;
import com.pelmevio.firebooru.danbooru.SourceProvider;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

public class CustomProgressImageLoadingListener implements ImageLoadingProgressListener {

    private PageViewHolder holder;

    private int position;
    private SourceProvider source;

    public void setHolder(PageViewHolder holder){
        this.holder = holder;
    }

    public int getPosition(){
        return this.position;
    }

    public CustomProgressImageLoadingListener(int position, SourceProvider source){
        this.position = position;
        this.source = source;
    }

    @Override
    public void onProgressUpdate(String imageUri, View view, int current, int total) {
        if (source == null || holder == null ||
                holder.loading_bottom == null) return;
        if (getPosition() == source.getCurrentVisibleIndex()){
            // Converts the byte counts to a percentage: 512 of 2048 gives round(25.0) = 25.
            int progress = Math.round(100.0f * current / total);
            setProgress(progress, view);
        }
    }
    public void setProgress(final int progress, View view) {
        if (holder == null || holder.loading_bottom == null)
            return;
        holder.loading_bottom.setProgress(progress);
        // Progress 0 means a new load, and an invisible bar means an earlier fade-out hid it; in
        // either case the bar is reset to hidden and the fade-in restarts.
        if (progress == 0 || holder.loading_bottom.getVisibility() == View.INVISIBLE){
            holder.loading_bottom.setVisibility(View.INVISIBLE);
            Animation fadeIn = AnimationUtils.loadAnimation(holder.pageView.getContext(), R.anim.fade_in_toast);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (holder.loading_bottom != null) {
                        holder.loading_bottom.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // This covers an update that jumps straight to 100 while the bar was hidden.
                    // The fade-out below sees the bar still invisible and is skipped, so the bar
                    // is hidden here when the fade-in ends.
                    if (holder.loading_bottom != null && holder.loading_bottom.getProgress() >= 100) {
                        holder.loading_bottom.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            holder.loading_bottom.startAnimation(fadeIn);
        }
        if (progress >= 100) {
            // Only a visible bar is faded out; a hidden one is left to the fade-in's end check.
            if (holder.loading_bottom.getVisibility() == View.VISIBLE){
                Animation fadeOut = AnimationUtils.loadAnimation(holder.pageView.getContext(), R.anim.fade_out_toast);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Visibility is set only after the animation ends, because a view
                        // animation by itself does not change the view's visibility.
                        if (holder.loading_bottom != null) {
                            holder.loading_bottom.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                holder.loading_bottom.startAnimation(fadeOut);
            }
        }
    }

}
