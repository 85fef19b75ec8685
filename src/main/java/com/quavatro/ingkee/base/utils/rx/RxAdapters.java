package com.quavatro.ingkee.base.utils.rx;

import o.m.a;

public class RxAdapters {

    /**
     * Wraps a Runnable as an `a`; each call() runs it once, directly on the calling thread.
     */
    public static a call(final Runnable action) {
        return new a() {
            @Override
            public void call() {
                action.run();
            }
        };
    }
}
