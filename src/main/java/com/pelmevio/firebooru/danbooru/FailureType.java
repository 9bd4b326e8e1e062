package com.pelmevio.firebooru.danbooru;

/** The outcome of a task as an int code; Connection stands for success. */
public enum FailureType {
    NotFound, Forbidden, AlreadyExist, Connection;

    public int getValue() {
        return ordinal();
    }

    public static FailureType fromInteger(int value) {
        return values()[value];
    }
}
