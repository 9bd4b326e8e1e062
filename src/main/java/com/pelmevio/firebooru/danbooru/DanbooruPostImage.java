/*
 * Holds one file's URL, extension and pixel size, with setters so that a size given as 0 at parse
 * time can be filled in later.
 */
package com.pelmevio.firebooru.danbooru;

/** One file of a post: its URL, extension and size (0 while unknown). */
public class DanbooruPostImage {
    private String url;
    private String ext;
    private int width;
    private int height;

    public DanbooruPostImage(String url, String ext, int width, int height) {
        this.url = url;
        this.ext = ext;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public String getExt() {
        return ext;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Only the extension .gif, in any letter case, counts as animated. The extension includes its
     * dot, because generateFileName appends it directly after the hash.
     */
    public boolean isAnimated() {
        return ".gif".equalsIgnoreCase(ext);
    }
}
