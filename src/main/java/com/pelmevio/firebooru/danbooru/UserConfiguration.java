/*
 * Reads the server address, access key, user agent and save folder from the default shared
 * preferences on every call, so a changed setting takes effect at the next call. The single
 * instance keeps no state of its own.
 */
package com.pelmevio.firebooru.danbooru;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;

import com.pelmevio.firebooru.DroidBooruApplication;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;

/** The user's settings, read from the app's default preferences. */
public class UserConfiguration {
    private static final UserConfiguration instance = new UserConfiguration();

    public static UserConfiguration getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(DroidBooruApplication.getAppContext());
    }

    public ServerDescription getServerDescription() {
        // Missing settings become empty strings, which gives a ServerDescription whose parts are
        // empty rather than null.
        return new ServerDescription(preferences().getString("hydrus_url", ""), preferences().getString("hydrus_key", ""));
    }

    public String getUserAgent() {
        return preferences().getString("user_agent", "Firebooru/1.0");
    }

    /** The save folder, or null when none is set. */
    public DocumentFile getRootDocumentFile() {
        String folder = preferences().getString("save_folder", null);
        return folder == null ? null : DocumentFile.fromFile(new File(folder));
    }

    public ImageSize getDeviceMaxImageSize() {
        // This is a fixed 2048 by 2048 limit. Under it the test expects a 3000x1000 image to come
        // out as 2048x682.
        return new ImageSize(2048, 2048);
    }
}
