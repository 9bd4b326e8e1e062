/*
 * Runs the real activity under Robolectric against a server named by system properties, and
 * provides the start and idleUntil helpers that ViewerActivityTest uses. start stores the settings
 * before building the activity, because UserConfiguration reads them during onCreate. It then
 * drives the main looper until a post is visible and no load listener remains. The launch test
 * prints the visible post, tries a save when a folder is given, and writes a screenshot to
 * target/screen.png.
 */
package com.pelmevio.firebooru.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.pelmevio.firebooru.R;
import com.pelmevio.firebooru.danbooru.DanbooruPost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Starts the app as Android would, with the settings given as system properties (see README). */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Drives the main looper until done, for at most 10 seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each of the up to 500 rounds idles the looper and then sleeps 20 ms, which gives
        // background AsyncTask work time to finish so the next idle can deliver its result.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The test fails if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** Writes the settings, launches the activity with the query and waits for its first post. */
    static ViewerActivity start(String url, String key, String saveFolder, String query) throws Exception {
        // commit writes synchronously, so the settings are in place before onCreate. A null
        // saveFolder removes the key, and getRootDocumentFile then returns null.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("hydrus_url", url)
                .putString("hydrus_key", key)
                .putString("save_folder", saveFolder)
                .commit();
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(SearchManager.QUERY, query);
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        // Both conditions must hold: a post is visible and every load listener has been dropped
        // from the map.
        idleUntil(() -> activity.getCurrentVisiblePost() != null && activity.loadingListeners.isEmpty());
        return activity;
    }

    @Test
    public void launch() throws Exception {
        String saveFolder = System.getProperty("save.folder");
        ViewerActivity activity = start(System.getProperty("hydrus.url"), System.getProperty("hydrus.key"),
                saveFolder, System.getProperty("query", ""));
        DanbooruPost post = activity.getCurrentVisiblePost();
        System.out.printf("posts: %d, visible: id %d, %dx%d, thumbnail visible: %b, progress: %d%n",
                activity.source.getItemCount(), post.getId(), post.getVisibleVersion().getWidth(),
                post.getVisibleVersion().getHeight(), activity.findViewById(R.id.thumb).getVisibility() == View.VISIBLE,
                ((ProgressBar) activity.findViewById(R.id.loading_bottom)).getProgress());
        // A save is tried only when the save.folder property is set.
        if (saveFolder != null) {
            shadowOf(activity).clickMenuItem(R.id.save);
            idleUntil(() -> ShadowToast.getLatestToast() != null);
            System.out.println("Save: " + ShadowToast.getTextOfLatestToast());
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view is drawn into an ARGB bitmap of its current size, which is then stored as
        // a lossless PNG.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
