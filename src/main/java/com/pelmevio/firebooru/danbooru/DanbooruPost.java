package com.pelmevio.firebooru.danbooru;

/** One post of a Hydrus server: its file id and hash, thumbnail and full file. */
public class DanbooruPost {
    private int id;
    private String hash;
    private String thumbnailUrl;
    private DanbooruPostImage visibleVersion;

    public DanbooruPost(int id, String hash, String thumbnailUrl, DanbooruPostImage visibleVersion) {
        this.id = id;
        this.hash = hash;
        this.thumbnailUrl = thumbnailUrl;
        this.visibleVersion = visibleVersion;
    }

    public int getId() {
        return id;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public DanbooruPostImage getVisibleVersion() {
        return visibleVersion;
    }

    public String generateFileName() {
        return hash + visibleVersion.getExt();
    }
}
