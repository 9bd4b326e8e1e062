package com.pelmevio.firebooru.activity;

/** How a message to the user is meant. */
public enum MessageType {
    Error, Success, Minimal
}
