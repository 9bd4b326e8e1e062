package com.pelmevio.firebooru.custom;

import com.pelmevio.firebooru.activity.MessageType;

/** Shows the outcome of a SaveFilesTask. */
public interface SaveFilesTaskListener {
    void showMessage(int resId, MessageType type);
}
