package com.pelmevio.firebooru.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelmevio.firebooru.R;
import com.pelmevio.firebooru.danbooru.DanbooruPost;
import com.pelmevio.firebooru.danbooru.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import stubs.HydrusStub;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File files;
    private HydrusStub stub;

    /** Drives the main looper until done, for at most 10 seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        files = folder.newFolder("files");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void serve(String saveFolder) throws Exception {
        stub = new HydrusStub(0, "key", files.toPath());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("hydrus_url", "http://127.0.0.1:" + stub.getPort())
                .putString("hydrus_key", "key")
                .putString("user_agent", "TestAgent")
                .putString("save_folder", saveFolder)
                .commit();
    }

    private ViewerActivity launch() throws Exception {
        Intent intent = new Intent().putExtra(SearchManager.QUERY, "blue");
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        idleUntil(() -> activity.getCurrentVisiblePost() != null && activity.loadingListeners.isEmpty());
        return activity;
    }

    private void write(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(files, name))) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        }
    }

    private static long history() {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), "history");
    }

    private static int thumbVisibility(ViewerActivity activity) {
        return activity.findViewById(R.id.thumb).getVisibility();
    }

    private static void fling(ViewerActivity activity, int dx) {
        View page = activity.findViewById(R.id.page);
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200 + dx / 2, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 200 + dx, 100, 0));
    }

    @Test
    public void showsTheFullImageShrunkToTheDeviceMaximum() throws Exception {
        // The stand-in can't read a WebP's size, so the app fills it in from the bitmap.
        write("blue_wide.webp", 3000, 1000, Bitmap.CompressFormat.WEBP_LOSSLESS);
        serve(null);
        ViewerActivity activity = launch();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(2048, bitmap.getWidth());
        assertEquals(682, bitmap.getHeight());
        DanbooruPost post = activity.getCurrentVisiblePost();
        assertEquals(2048, post.getVisibleVersion().getWidth());
        assertEquals(682, post.getVisibleVersion().getHeight());
        assertEquals(View.GONE, thumbVisibility(activity));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.loading_bottom)).getProgress());
        assertEquals(1, history());
        assertTrue(stub.requests.contains("/get_files/file TestAgent"));
    }

    @Test
    public void animatedPostShowsItsFileAsAnAnimation() throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(files, "blue_anim.gif"))) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < 2; i++)
                writer.writeToSequence(new IIOImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), null, null), null);
            writer.endWriteSequence();
        }
        serve(null);
        ViewerActivity activity = launch();
        assertTrue(((ImageView) activity.findViewById(R.id.image)).getDrawable() instanceof AnimatedImageDrawable);
        assertEquals(View.GONE, thumbVisibility(activity));
    }

    @Test
    public void undecodableGifCountsAsLoaded() throws Exception {
        Files.write(new File(files, "blue_broken.gif").toPath(), "GIF89a broken".getBytes());
        serve(null);
        ViewerActivity activity = launch();
        assertEquals(1, history());
        assertEquals(View.GONE, thumbVisibility(activity));
    }

    @Test
    public void goingBackShowsThePostFromMemory() throws Exception {
        write("blue_1.png", 60, 40, Bitmap.CompressFormat.PNG);
        write("blue_2.png", 40, 60, Bitmap.CompressFormat.PNG);
        serve(null);
        ViewerActivity activity = launch();
        fling(activity, -200);
        idleUntil(() -> history() == 2);
        assertEquals(1, activity.getCurrentVisibleIndex());
        int requests = stub.requests.size();
        fling(activity, 200);
        idleUntil(() -> history() == 3);
        assertEquals(0, activity.getCurrentVisibleIndex());
        assertEquals(requests, stub.requests.size());
        assertTrue(activity.loadingListeners.isEmpty());
    }

    @Test
    public void missingFileFailsAndDropsItsListener() throws Exception {
        write("blue_1.png", 60, 40, Bitmap.CompressFormat.PNG);
        serve(null);
        new File(files, "blue_1.png").delete();
        ViewerActivity activity = launch();
        assertEquals(0, history());
        assertEquals(null, ((ImageView) activity.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void savesTheVisiblePostIntoTheFolder() throws Exception {
        write("blue_1.png", 60, 40, Bitmap.CompressFormat.PNG);
        File saved = folder.newFolder("saved");
        serve(saved.getPath());
        ViewerActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.save);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        File copy = new File(saved, activity.getCurrentVisiblePost().generateFileName());
        assertArrayEquals(Files.readAllBytes(new File(files, "blue_1.png").toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void savingWithoutAFolderShowsCannotSave() throws Exception {
        write("blue_1.png", 60, 40, Bitmap.CompressFormat.PNG);
        serve(null);
        ViewerActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.save);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.sd_cannot_save_path), ShadowToast.getTextOfLatestToast());
    }
}
