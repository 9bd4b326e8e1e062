/*
 * Keeps the application context in a static field for code that has no Context of its own, and
 * configures the shared image loader when the process starts. Images loaded without their own
 * options go through the custom downloader, are cached in memory and on disk, pass the
 * pre-processor and fade in over 300 ms.
 */
package com.pelmevio.firebooru;

import android.app.Application;
import android.content.Context;

import com.pelmevio.firebooru.custom.CustomBitmapProcessor;
import com.pelmevio.firebooru.custom.CustomImageDownloader;
import com.pelmevio.firebooru.custom.FullFadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Keeps the app context and sets up the image loader with the custom downloader, processor and
 * displayer.
 */
public class DroidBooruApplication extends Application {
    /**
     * This is set in onCreate and is null until then, so callers of getAppContext such as
     * UserConfiguration and DatabaseHelper only work after the application has been created.
     */
    private static Context context;

    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The loader is a process-wide singleton, so an instance already configured in this
        // process keeps its first configuration.
        if (ImageLoader.getInstance().isInited()) return;
        // Decoded at full size, so the pre-processor alone caps an oversized image.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.NONE)
                .preProcessor(new CustomBitmapProcessor())
                .displayer(new FullFadeInBitmapDisplayer(300))
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                .imageDownloader(new CustomImageDownloader(context))
                .defaultDisplayImageOptions(options)
                .build());
    }
}
