/*
 * Replays a load completion: `run` hands the stored bitmap to the listener's `onLoadingComplete`
 * as if the loader had just finished. It uses the post's visible version URL as the image URI,
 * which the listener then uses for its disk cache lookup.
 */
package com.pelmevio.firebooru.custom;

import android.graphics.Bitmap;
import android.view.View;

import com.pelmevio.firebooru.danbooru.DanbooruPost;

public class QuickRunnable implements Runnable {

    private DanbooruPost post;
    private String keyURL;
    private View imageView;
    private Bitmap icon;
    private CustomImageLoadingListener innerListener;

    public QuickRunnable(DanbooruPost post, String keyURL, View imageView, Bitmap icon, CustomImageLoadingListener innerListener){
        this.post = post;
        this.keyURL = keyURL;
        this.imageView = imageView;
        this.icon = icon;
        this.innerListener = innerListener;
    }

    @Override
    public void run(){
        // With a null listener, `run` does nothing.
        if (innerListener != null)
            innerListener.onLoadingComplete(post.getVisibleVersion().getUrl(), imageView, icon);
    }

}
