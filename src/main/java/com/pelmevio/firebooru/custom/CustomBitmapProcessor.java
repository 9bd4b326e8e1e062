/*
 * Shrinks oversized bitmaps for display. `process` scales any decoded image that exceeds the
 * device limit from UserConfiguration so that its longer side equals the limit's width, keeping
 * the aspect ratio. Separately, `lessResolution` decodes a file with an integer sample factor
 * chosen by `calculateInSampleSize`. The two paths are independent and neither calls the other.
 */
package com.pelmevio.firebooru.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelmevio.firebooru.danbooru.UserConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class CustomBitmapProcessor implements BitmapProcessor {

    @Override
    public Bitmap process(Bitmap bitmap) {
        ImageSize maxSize = UserConfiguration.getInstance().getDeviceMaxImageSize();
        // An image within both limits is returned unchanged and is not recycled.
        if (bitmap.getWidth() <= maxSize.getWidth() && bitmap.getHeight() <= maxSize.getHeight())
            return bitmap;
        int newWidth = 0;
        int newHeight = 0;

        int maxEdge = maxSize.getWidth();
        // With a limit width of 2048, a 4000x3000 landscape image gives a height of 2048*3000/4000
        // = 1536, so it becomes 2048x1536; a 3000x4000 portrait image becomes 1536x2048. Integer
        // division truncates the short side.
        if (bitmap.getWidth() > bitmap.getHeight())
        {
            newHeight = maxEdge * bitmap.getHeight() / bitmap.getWidth();
            newWidth = maxEdge;
        }
        else
        {
            newWidth = maxEdge * bitmap.getWidth() / bitmap.getHeight();
            newHeight = maxEdge;
        }
        Bitmap result =  Bitmap.createScaledBitmap(bitmap, newWidth,newHeight, false);
        // The source is recycled once the scaled copy exists, so callers must not use the bitmap
        // they passed in after a different one comes back.
        bitmap.recycle();

        return result;
    }

    public static Bitmap lessResolution(String filePath, int height, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight and allocates no pixels, so the real
        // sample size can be chosen before the full decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);
            // Takes the smaller of the two rounded ratios: a 4000x3000 file with a 1000x1000
            // request gives a width ratio of 4 and a height ratio of 3, so the sample size is 3.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }
}
