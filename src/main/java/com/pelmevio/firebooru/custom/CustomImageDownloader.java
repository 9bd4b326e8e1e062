/*
 * Downloader for the image loader that adds a User-Agent from UserConfiguration to every HTTP
 * connection it creates. When the display request carries an extra object, it also sends that
 * object as the Referer header. The constructors only pass the context and timeouts through to
 * BaseImageDownloader.
 */
package com.pelmevio.firebooru.custom;

import android.content.Context;
import android.util.Log;

import com.pelmevio.firebooru.danbooru.UserConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CustomImageDownloader extends BaseImageDownloader {

    public CustomImageDownloader(Context context) {
        super(context);
    }

    public CustomImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }



    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        connection.setRequestProperty("User-Agent", UserConfiguration.getInstance().getUserAgent());
        // The extra is cast to String, so any caller passing a non-null extra must pass the
        // referer text, or this cast throws ClassCastException.
        if (extra != null) {
            String referer = (String)extra;
            Log.e("request",String.format("Sending referer %s",referer));
            connection.setRequestProperty("Referer",referer);
        }
        return connection;
    }



    private String getDomainName(URL url) {
        String host = url.getHost().toLowerCase();
        if (host.contains("donmai.us") || host.startsWith("www.")) return host;
        String[] parts = host.split("\\.");
        if (parts.length <= 2) return host;
        return host.substring(parts[0].length() + 1);
    }

}
