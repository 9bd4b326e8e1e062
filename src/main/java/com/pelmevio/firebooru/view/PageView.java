package com.pelmevio.firebooru.view;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelmevio.firebooru.danbooru.DanbooruPost;

import java.io.File;
import java.io.IOException;

/**
 * The page of one post, holding the full image's ImageView as its first child.
 */
public class PageView extends FrameLayout {

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows an animated post's cached file as an animation. A still post's bitmap is already
     * shown, and a null file changes nothing.
     */
    public void setFile(File file, DanbooruPost post) {
        if (file == null || !post.getVisibleVersion().isAnimated()) return;
        try {
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file));
            ((ImageView) getChildAt(0)).setImageDrawable(drawable);
            if (drawable instanceof AnimatedImageDrawable) ((AnimatedImageDrawable) drawable).start();
        } catch (IOException ex) {
            Log.e("PageView", "Cannot decode " + file, ex);
        }
    }
}
