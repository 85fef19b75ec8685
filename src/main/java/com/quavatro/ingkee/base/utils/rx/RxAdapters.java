package com.quavatro.ingkee.base.utils.rx;

import rx.functions.Action0;

public class RxAdapters {

    /**
     * Wraps a Runnable as an Action0; each call() runs it once, directly on the calling thread.
     */
    public static Action0 call(final Runnable action) {
        return new Action0() {
            @Override
            public void call() {
                action.run();
            }
        };
    }
}
