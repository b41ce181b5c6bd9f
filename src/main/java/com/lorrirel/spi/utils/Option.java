package com.lorrirel.spi.utils;

import java.io.Serializable;

/**
 * A value that may be absent. A none holds null, so get() returns null for it.
 */
public class Option<T> implements Serializable {
    private final T value;

    public Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        return new Option<T>(value);
    }

    public static <T> Option<T> none() {
        return new Option<T>(null);
    }

    public T get() {
        return value;
    }
}
