package com.pelmevio.firebooru.network;

import android.os.AsyncTask;
import android.util.Log;

import com.pelmevio.firebooru.danbooru.BooruProvider;
import com.pelmevio.firebooru.danbooru.DanbooruPost;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The posts a query has loaded so far. Each load fetches the current page's URL off the main
 * thread and hands the parsed answer to endParsing on the main thread.
 */
public class SourcePost {
    private BooruProvider provider;
    private SourceQuery query;
    private List<DanbooruPost> posts = new ArrayList<>();
    private boolean loading;
    private Runnable listener;
    protected boolean isLastPage;

    public SourcePost(BooruProvider provider, int page, SourceQuery query) {
        this.provider = provider;
        this.query = query;
    }

    /** Told on the main thread whenever the loaded posts change. */
    public void setListener(Runnable listener) {
        this.listener = listener;
    }

    public BooruProvider getProvider() {
        return provider;
    }

    public int getItemCount() {
        return posts.size();
    }

    public DanbooruPost getPost(int index) {
        return posts.get(index);
    }

    public void reset() {
        posts.clear();
        isLastPage = false;
    }

    protected String generateURLForCurrentPage() {
        return provider.generateSearchURL(query);
    }

    public void loadAnotherPage() {
        if (loading || isLastPage) return;
        loading = true;
        new AsyncTask<String, Void, Parser>() {
            @Override
            protected Parser doInBackground(String... urls) {
                Parser parser = provider.getParser();
                // A failed request leaves the parser empty, so the load ends with no posts.
                try (InputStream in = new URL(urls[0]).openStream()) {
                    parser.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (Exception ex) {
                    Log.e("SourcePost", "Cannot load " + urls[0], ex);
                }
                return parser;
            }

            @Override
            protected void onPostExecute(Parser parser) {
                // Cleared first, so endParsing can start another load.
                loading = false;
                endParsing(parser);
            }
        }.execute(generateURLForCurrentPage());
    }

    protected void endParsing(Parser parser) {
        if (parser.getPosts().isEmpty()) isLastPage = true;
        posts.addAll(parser.getPosts());
        if (listener != null) listener.run();
    }
}
