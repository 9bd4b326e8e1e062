/*
 * Shows the results of a Hydrus tag search one post at a time, taking the query from the launching
 * intent's SearchManager.QUERY extra. onCreate builds a HydrusSourcePost and asks for the first
 * page, and the source's listener then calls showPost with the next index, so the first post
 * appears once loading ends. Each fling moves one post through showPost. showPost either shows a
 * memory-cached bitmap at once or shows the thumbnail and loads the full image, with a listener
 * kept in loadingListeners under its URL until removeLoadingListener drops it. The save item runs
 * a SaveFilesTask on the visible post.
 */
package com.pelmevio.firebooru.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelmevio.firebooru.R;
import com.pelmevio.firebooru.custom.CustomImageLoadingListener;
import com.pelmevio.firebooru.custom.CustomProgressImageLoadingListener;
import com.pelmevio.firebooru.custom.PageViewHolder;
import com.pelmevio.firebooru.custom.QuickRunnable;
import com.pelmevio.firebooru.custom.SaveFilesTask;
import com.pelmevio.firebooru.custom.SaveFilesTaskListener;
import com.pelmevio.firebooru.danbooru.BooruProvider;
import com.pelmevio.firebooru.danbooru.DanbooruPost;
import com.pelmevio.firebooru.danbooru.SourceProvider;
import com.pelmevio.firebooru.danbooru.UserConfiguration;
import com.pelmevio.firebooru.network.HydrusSourcePost;
import com.pelmevio.firebooru.network.SourceQuery;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches the Hydrus server for the intent's query and shows one post at a time; a fling moves
 * to the next or previous post.
 */
public class ViewerActivity extends Activity implements SourceProvider, SaveFilesTaskListener {
    /**
     * The map is keyed by image URL, so a second showPost of the same URL replaces the earlier
     * listener. Launcher reads it directly and waits for it to become empty.
     */
    final Map<String, CustomImageLoadingListener> loadingListeners = new HashMap<>();
    HydrusSourcePost source;
    private PageViewHolder holder = new PageViewHolder();
    private ImageView imageView;
    /**
     * The value -1 means nothing is shown yet, so the source listener's first call asks for index
     * 0.
     */
    private int currentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);
        View page = findViewById(R.id.page);
        page.setTag(holder);
        holder.pageView = findViewById(R.id.page_view);
        holder.thumbImageView = findViewById(R.id.thumb);
        holder.loading_bottom = findViewById(R.id.loading_bottom);
        imageView = findViewById(R.id.image);
        GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown claims the gesture; without it GestureDetector never
                // reports the fling that follows.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling to the left shows the next post, to the right the previous one.
                showPost(currentIndex + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
        // The page consumes exactly the touches the detector reports as handled.
        page.setOnTouchListener((v, event) -> gestures.onTouchEvent(event));

        String query = getIntent().getStringExtra(SearchManager.QUERY);
        // A missing query becomes an empty SourceQuery with no tags.
        source = new HydrusSourcePost(new BooruProvider(UserConfiguration.getInstance().getServerDescription()), 0,
                new SourceQuery(query == null ? "" : query));
        // New posts only arrive when the user has moved past the loaded ones.
        source.setListener(() -> showPost(currentIndex + 1));
        source.loadAnotherPage();
    }

    /**
     * Negative indexes are ignored, so flinging right on the first post does nothing. An index
     * past the loaded posts starts a page load instead, and the listener then retries currentIndex
     * + 1. When a load brings no posts the source marks its last page, so that retry ends in
     * loadAnotherPage without a new request.
     */
    private void showPost(int index) {
        if (index < 0) return;
        if (index >= source.getItemCount()) {
            source.loadAnotherPage();
            return;
        }
        // currentIndex changes before the image loads, so the save item already refers to the new
        // post while it is still loading.
        currentIndex = index;
        DanbooruPost post = source.getPost(index);
        String url = post.getVisibleVersion().getUrl();
        CustomImageLoadingListener listener = new CustomImageLoadingListener(index, this, true, url);
        listener.setHolder(holder);
        // The listener is registered before either branch, so it is in the map whichever path
        // reports the load.
        loadingListeners.put(url, listener);
        ImageLoader loader = ImageLoader.getInstance();
        // Cache keys for this URI match at any size, and a hit shows the bitmap without a network
        // request; goingBackShowsThePostFromMemory checks this through the stub's request count.
        List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(url, loader.getMemoryCache());
        if (!cached.isEmpty()) {
            holder.thumbImageView.setVisibility(View.GONE);
            imageView.setImageBitmap(cached.get(0));
            // QuickRunnable is queued on the view's main-thread queue, so it runs after showPost
            // returns, with the same listener a network load would get.
            imageView.post(new QuickRunnable(post, url, imageView, cached.get(0), listener));
            return;
        }
        holder.thumbImageView.setVisibility(View.VISIBLE);
        // Clearing the old drawable stops the previous post's image from staying visible behind
        // the new thumbnail.
        imageView.setImageDrawable(null);
        loader.displayImage(post.getThumbnailUrl(), holder.thumbImageView);
        CustomProgressImageLoadingListener progress = new CustomProgressImageLoadingListener(index, this);
        progress.setHolder(holder);
        // Null options make the loader fall back to the defaults from DroidBooruApplication.
        // listener receives the load events and progress receives the download progress.
        loader.displayImage(url, imageView, null, listener, progress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DanbooruPost post = getCurrentVisiblePost();
        // Any other item, or a tap before any post is visible, goes to the default handling.
        if (item.getItemId() != R.id.save || post == null) return super.onOptionsItemSelected(item);
        new SaveFilesTask(this).execute(post);
        return true;
    }

    @Override
    public void showMessage(int resId, MessageType type) {
        // The type is ignored, so every message becomes a short toast.
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getCurrentVisibleIndex() {
        return currentIndex;
    }

    @Override
    public DanbooruPost getCurrentVisiblePost() {
        return getPostByIndex(currentIndex);
    }

    @Override
    public DanbooruPost getPostByIndex(int index) {
        // Out-of-range indexes, including the starting -1, give null instead of throwing.
        return index >= 0 && index < source.getItemCount() ? source.getPost(index) : null;
    }

    @Override
    public void removeLoadingListener(String key) {
        loadingListeners.remove(key);
    }
}
