/*
 * Load callback bound to one post position of a SourceProvider and, once setHolder is called, to a
 * PageViewHolder. While a request runs it flags the holder as loading, and when loading ends it
 * deregisters itself from the source under its key. On success it records history, fills in
 * missing image sizes and hands the disk-cached file to the page view. A decoding failure for the
 * currently visible animated post is routed to the success path, because such files cannot be
 * decoded as bitmaps.
 */
package com.pelmevio.firebooru.custom;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.pelmevio.firebooru.danbooru.DanbooruPost;
import com.pelmevio.firebooru.danbooru.DanbooruPostImage;
import com.pelmevio.firebooru.danbooru.DatabaseHelper;
import com.pelmevio.firebooru.danbooru.SourceProvider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;

public class CustomImageLoadingListener extends SimpleImageLoadingListener {
    final Handler lHandler = new Handler();
    private int position;
    private boolean recordToDatabase;
    private SourceProvider source;
    private PageViewHolder holder;
    /**
     * This is the key under which the source holds this listener; a null key skips deregistration.
     */
    private String key;

    public int getPosition(){
        return this.position;
    }

    public CustomImageLoadingListener(int position, SourceProvider source, boolean recordToDatabase, String key){
        super();
        this.position = position;
        this.source = source;
        this.recordToDatabase = recordToDatabase;
        this.key = key;
    }

    public void setHolder(PageViewHolder holder){
        this.holder = holder;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view){
        if (holder != null)
            holder.isLoading = true;
    }

    protected void removeFromMemory(){
        if (key == null) return;
        source.removeLoadingListener(key);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, final FailReason failReason){
        if (holder != null) holder.isLoading = false;
        if (source == null) return;
        // The animated-image case only applies when this listener's position is the one on screen;
        // any other failure just deregisters.
        if (getPosition() == source.getCurrentVisibleIndex()){
            DanbooruPost post = source.getCurrentVisiblePost();
            // Animated images fail to decode as bitmaps; treat them as loaded
            if (failReason.getType() == FailReason.FailType.DECODING_ERROR && post != null){
                if (post.getVisibleVersion().isAnimated()) {
                    // This passes a null bitmap, so `onLoadingComplete` skips the size backfill
                    // and relies on the cached file. The return avoids a second deregistration.
                    onLoadingComplete(imageUri, view, null);
                    return;
                }
            }
        }

        removeFromMemory();
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view){
        super.onLoadingCancelled(imageUri, view);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage ){
        // Deregisters before the holder check, so the listener is released even when no page is
        // bound.
        removeFromMemory();
        if (holder == null) return;
        holder.isLoading = false;
        int pos = getPosition();
        DanbooruPost post = source.getPostByIndex(pos);
        if (post == null) return;
        if (recordToDatabase) {
            DatabaseHelper.getInstance().addPostHistoryItem(post);
        }
        DanbooruPostImage version = post.getVisibleVersion();
        // Because of the nested if, sizes are copied from the bitmap only when the post lacks a
        // width or height and a bitmap was actually decoded.
        if (version.getWidth() == 0 || version.getHeight() == 0)
        if (loadedImage != null) {
            version.setWidth(loadedImage.getWidth());
            version.setHeight(loadedImage.getHeight());
        }
        // Looks up the file under the same URI the loader used; the page view receives null if the
        // disk cache has no entry.
        File file = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
        holder.pageView.setFile(file, post);

        // Animated posts hide the thumbnail here, since the displayer that normally hides it only
        // runs for a decoded bitmap.
        if (post.getVisibleVersion().isAnimated() && this.holder.thumbImageView != null){
            this.holder.thumbImageView.setVisibility(View.GONE);
        }
    }
}
