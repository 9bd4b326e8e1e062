package com.pelmevio.firebooru.danbooru;

/** The outcome of a task as an int code; Connection stands for success. */
public enum FailureType {
    NotFound(1), Forbidden(2), AlreadyExist(3), Connection(4);

    private final int value;

    FailureType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static FailureType fromInteger(int value) {
        for (FailureType type : values())
            if (type.value == value) return type;
        return null;
    }
}
