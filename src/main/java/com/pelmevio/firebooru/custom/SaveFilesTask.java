/*
 * Background task that copies the disk-cached image of each given post into the user's chosen
 * storage folder and reports the outcome to a listener as a message. `doInBackground` walks the
 * posts in order and returns the first failure as a FailureType value, stopping there. When every
 * post is copied, or the task is cancelled, it returns FailureType.Connection, which
 * `onPostExecute` shows as saved. Only images already in the loader's disk cache can be saved;
 * nothing is downloaded.
 */
package com.pelmevio.firebooru.custom;

import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;

import com.pelmevio.firebooru.DroidBooruApplication;
import com.pelmevio.firebooru.R;
import com.pelmevio.firebooru.activity.MessageType;
import com.pelmevio.firebooru.danbooru.DanbooruPost;
import com.pelmevio.firebooru.danbooru.FailureType;
import com.pelmevio.firebooru.danbooru.UserConfiguration;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class SaveFilesTask extends AsyncTask<DanbooruPost, Integer, Integer> {

    /**
     * Held weakly so that a running task does not keep the listener alive; if the listener has
     * been collected, no message is shown.
     */
    private final WeakReference<SaveFilesTaskListener> listenerWeakReference;

    public SaveFilesTask(SaveFilesTaskListener listener) {
        super();
        listenerWeakReference = new WeakReference<SaveFilesTaskListener>(listener);
    }


    @Override
    protected Integer doInBackground(DanbooruPost... posts) {
        int count = posts.length;
        DocumentFile file = UserConfiguration.getInstance().getRootDocumentFile();
        // A missing or unwritable root folder fails the whole run before any post is touched.
        if (file == null || file.canWrite() == false) {
            return FailureType.NotFound.getValue();
        }
        for (int i = 0; i < count; i++) {
            try {
                DanbooruPost post = posts[i];
                String imageFileURL = post.getVisibleVersion().getUrl();

                String currentName = post.generateFileName();
                File cacheFile =  DiskCacheUtils.findInCache(imageFileURL, ImageLoader.getInstance().getDiskCache());
                // A post whose image is not present and readable in the disk cache stops the run
                // with NotFound.
                if (cacheFile == null || !cacheFile.exists() || !cacheFile.canRead())
                    return FailureType.NotFound.getValue();
                // The file is created with MIME type "image" under the post's generated name; a
                // null result means the folder refused the creation.
                DocumentFile dFile = file.createFile("image", post.generateFileName());
                if (dFile == null)
                    return FailureType.Forbidden.getValue();
                // A differing name means the provider renamed it because the file already exists
                if (!currentName.equalsIgnoreCase(dFile.getName())){
                    dFile.delete();
                    return FailureType.AlreadyExist.getValue();
                }
                // If the resolver returns no stream, the newly created file stays empty and the
                // loop moves on to the next post.
                OutputStream os = DroidBooruApplication.getAppContext().getContentResolver().openOutputStream(dFile.getUri());

                if (os != null) {
                    InputStream is = new FileInputStream(cacheFile);
                    byte[] buffer = new byte[1024];
                    int len = 0;

                    try {
                        // Copies in 1 KB chunks until `read` reports the end of the file; both
                        // streams are closed even when a read or write throws.
                        while ((len = is.read(buffer)) > 0)
                            os.write(buffer, 0, len);
                    } finally {
                        is.close();
                        os.close();
                    }
                }
            } catch (FileNotFoundException ex) {
                return FailureType.Forbidden.getValue();
            } catch (IOException ex) {
                return FailureType.Forbidden.getValue();
            }
            // Cancellation is checked only between posts, so the current copy always finishes, and
            // a cancelled run still returns the saved code.
            if (isCancelled()) break;
        }

        return FailureType.Connection.getValue();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (listenerWeakReference == null)
            return;
        SaveFilesTaskListener listener = listenerWeakReference.get();
        if (listener == null)
            return;
        // Any FailureType without a case here shows no message.
        FailureType type = FailureType.fromInteger(result);
        switch (type) {
            case NotFound:
            case Forbidden:
                listener.showMessage(R.string.sd_cannot_save_path, MessageType.Error);
                break;
            case Connection:
                listener.showMessage(R.string.saved, MessageType.Success);
                break;
            case AlreadyExist:
                listener.showMessage(R.string.file_already_exist, MessageType.Minimal);
                break;
            default:
                break;
        }
    }
}
