/*
 * Tests the viewer end to end against a local HydrusStub that serves files from a temporary
 * folder. Each launch searches for "blue" and waits through Launcher.start for the first post. The
 * tests cover downscaling, animation, failed loads, reuse of the memory cache and saving. Their
 * evidence is the history table, the stub's request log and the toasts shown; the stub is stopped
 * after each test.
 */
package com.pelmevio.firebooru.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelmevio.firebooru.R;
import com.pelmevio.firebooru.custom.CustomBitmapProcessor;
import com.pelmevio.firebooru.danbooru.DanbooruPostImage;
import com.pelmevio.firebooru.danbooru.DatabaseHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;

import stubs.HydrusStub;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HydrusStub stub;
    private ViewerActivity activity;

    @After
    public void tearDown() {
        // Tests that fail before the stub exists leave it null.
        if (stub != null) stub.stop();
    }

    private File file(String name) {
        // Served files live under files/ in the temporary folder, and file("") is that directory
        // itself.
        return new File(folder.getRoot(), "files/" + name);
    }

    private void write(String name, int width, int height) throws Exception {
        // mkdir just returns false when the directory already exists, so writing several files is
        // fine.
        file("").mkdir();
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
        }
    }

    /** Serves the files unless served, launches the activity searching for "blue". */
    private void launch(String saveFolder) throws Exception {
        // A stub the test already created is reused, as missingFileFailsAndDropsItsListener does
        // so that it can start serving before deleting its file.
        if (stub == null) stub = new HydrusStub(0, "key", file(""));
        activity = Launcher.start("http://localhost:" + stub.getPort(), "key", saveFolder, "blue");
    }

    private static long history() {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), "history");
    }

    private void fling(int dx) {
        View page = activity.findViewById(R.id.page);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The three events are 20 ms apart and move by dx in two halves; for dx = -200, x goes
        // 200, 100, 0, a leftward fling that shows the next post.
        for (int i = 0; i < 3; i++)
            page.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, actions[i], 200 + dx * i / 2, 100, 0));
    }

    private int thumbVisibility() {
        return activity.findViewById(R.id.thumb).getVisibility();
    }

    @Test
    public void showsTheFullImageShrunkToTheDeviceMaximum() throws Exception {
        // The stand-in gives no WebP size: the app fills it in.
        write("blue_wide.webp", 3000, 1000);
        launch(null);
        ImageView image = activity.findViewById(R.id.image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The long side is capped at 2048, so the height becomes 1000 * 2048 / 3000 = 682.67,
        // truncated to 682.
        assertEquals("2048x682", bitmap.getWidth() + "x" + bitmap.getHeight());
        DanbooruPostImage version = activity.getCurrentVisiblePost().getVisibleVersion();
        // The post's stored size is updated to the shown size.
        assertEquals("2048x682", version.getWidth() + "x" + version.getHeight());
        assertEquals(View.GONE, thumbVisibility());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.loading_bottom)).getProgress());
        // Here a history row marks a finished full-image load, so one image gives one row.
        assertEquals(1, history());
        // The log entry joins the path and the user agent, which shows the file request carried
        // the default user agent.
        assertTrue(stub.requests.contains("/get_files/file Firebooru/1.0"));
    }

    @Test
    public void animatedPostShowsItsFileAsAnAnimation() throws Exception {
        file("").mkdir();
        // A 1x1 GIF of two frames, black then white.
        Files.write(file("blue_anim.gif").toPath(), new BigInteger("47494638396101000100800000000000ffffff21ff0b4e4554534341"
                + "5045322e30030100000021f904000a0000002c000000000100010000020244010021f904000a0000002c0000"
                + "0000010001000002024c01003b", 16).toByteArray());
        launch(null);
        // The shown drawable must be the animation itself, not a still bitmap.
        assertTrue(((ImageView) activity.findViewById(R.id.image)).getDrawable() instanceof AnimatedImageDrawable);
        assertEquals(View.GONE, thumbVisibility());
    }

    @Test
    public void undecodableGifCountsAsLoaded() throws Exception {
        file("").mkdir();
        // The file has a GIF header but no usable data, and the test still expects a history row
        // and a hidden thumbnail.
        Files.write(file("blue_broken.gif").toPath(), "GIF89a broken".getBytes());
        launch(null);
        assertEquals(1, history());
        assertEquals(View.GONE, thumbVisibility());
    }

    @Test
    public void goingBackShowsThePostFromMemory() throws Exception {
        write("blue_1.webp", 60, 40);
        write("blue_2.webp", 40, 60);
        launch(null);
        fling(-200);
        Launcher.idleUntil(() -> history() == 2);
        assertEquals(1, activity.getCurrentVisibleIndex());
        int requests = stub.requests.size();
        fling(200);
        Launcher.idleUntil(() -> history() == 3);
        assertEquals(0, activity.getCurrentVisibleIndex());
        // The request count is unchanged after going back, so post 0 came from the memory cache;
        // history still grows to 3.
        assertEquals(requests, stub.requests.size());
    }

    @Test
    public void lessResolutionTakesTheSmallerRatio() throws Exception {
        write("a.webp", 400, 200);
        // Height first: the ratios 200/50 = 4 and 400/200 = 2 give a sample size of 2.
        Bitmap bitmap = CustomBitmapProcessor.lessResolution(file("a.webp").getPath(), 50, 200);
        // A sample size of 2 halves both sides, so 400x200 becomes 200x100.
        assertEquals("200x100", bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void missingFileFailsAndDropsItsListener() throws Exception {
        write("blue_1.webp", 60, 40);
        // The stub starts while the file exists, and the file is deleted afterwards; launch then
        // reuses this stub.
        stub = new HydrusStub(0, "key", file(""));
        file("blue_1.webp").delete();
        launch(null);
        // With the full image failing, no history row appears and the image view stays empty.
        // start still returned, so the failed load's listener was removed.
        assertEquals(0, history());
        assertEquals(null, ((ImageView) activity.findViewById(R.id.image)).getDrawable());
    }

    private String save(int toasts) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.save);
        // The wait compares against the running toast total, so each call passes the number of
        // toasts expected so far.
        Launcher.idleUntil(() -> ShadowToast.shownToastCount() == toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void savesTheVisiblePostOnlyIntoAnExistingFolder() throws Exception {
        write("blue_1.webp", 60, 40);
        File saved = new File(folder.getRoot(), "saved");
        launch(saved.getPath());
        // The folder does not exist yet, so the first save fails.
        assertEquals(activity.getString(R.string.sd_cannot_save_path), save(1));
        saved.mkdir();
        assertEquals(activity.getString(R.string.saved), save(2));
        File copy = new File(saved, activity.getCurrentVisiblePost().generateFileName());
        assertArrayEquals(Files.readAllBytes(file("blue_1.webp").toPath()), Files.readAllBytes(copy.toPath()));
        copy.delete();
        // After the disk cache is cleared, the test expects the third save to fail even though the
        // folder exists, leaving the folder empty.
        ImageLoader.getInstance().clearDiskCache();
        assertEquals(activity.getString(R.string.sd_cannot_save_path), save(3));
        assertEquals(0, saved.list().length);
    }
}
