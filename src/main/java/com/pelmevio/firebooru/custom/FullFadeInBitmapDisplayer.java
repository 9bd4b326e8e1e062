/*
 * Shows the full image and decides how it appears relative to a thumbnail. It climbs from the
 * ImageView through a PageView parent to a container tagged with a PageViewHolder. If the
 * thumbnail is already hidden, the image fades in over the stored duration; if the thumbnail is
 * still shown, it is hidden and the swap happens without animation. Views outside that structure,
 * and holders without a thumbnail, get the bitmap with no fade.
 */
package com.pelmevio.firebooru.custom;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.pelmevio.firebooru.view.PageView;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class FullFadeInBitmapDisplayer extends FadeInBitmapDisplayer {
    /**
     * The duration is kept here so that `display` can pass it to the inherited `animate` helper.
     */
    private int durationMillis;
    public FullFadeInBitmapDisplayer(int durationMillis) {
        super(durationMillis);
        this.durationMillis = durationMillis;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        imageAware.setImageBitmap(bitmap);
        ImageView iv = (ImageView)imageAware.getWrappedView();
        if (iv != null) {
            ViewParent vp = iv.getParent();
            if (!(vp instanceof PageView)) return;
            View container = (View)vp.getParent();
            Object object = container.getTag();
            if (object == null || !(object instanceof PageViewHolder)) return;
            PageViewHolder holder = (PageViewHolder)object;
            if (holder.thumbImageView != null) {
                if (holder.thumbImageView.getVisibility() != View.VISIBLE) {
                    animate(iv, durationMillis);
                } else {
                    holder.thumbImageView.setVisibility(View.GONE);
                }
            }
        }
    }
}
