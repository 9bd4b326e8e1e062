package com.pelmevio.firebooru.danbooru;

/** The viewer's posts and which of them is on screen. */
public interface SourceProvider {
    int getCurrentVisibleIndex();

    DanbooruPost getCurrentVisiblePost();

    DanbooruPost getPostByIndex(int index);

    void removeLoadingListener(String key);
}
