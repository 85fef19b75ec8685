package com.quavatro.ingkee.base.utils;

/**
 * A mutable holder, so that anonymous classes can share and change one value.
 */
public class Capture<T> {
    private volatile T value;

    private Capture(T value) {
        this.value = value;
    }

    public static <T> Capture<T> of(T value) {
        return new Capture<>(value);
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
