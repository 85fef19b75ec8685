package com.quavatro.ingkee.base.utils.rx;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.quavatro.ingkee.base.utils.Capture;

import o.c;
import o.d_2;
import o.m.a;
import o.m.b;

import rx.observables.SyncOnSubscribe;

public class RxView {
    /**
     * Setting the listener replaces any click listener already on the view, and the cleanup sets
     * it to null, so only one click stream per view works at a time.
     */
    public static <T extends View> c<T> clicks(final T view) {
        final Capture<Boolean> disposed = Capture.of(false);
        return c.a(SyncOnSubscribe.a(new b<d_2<? super T>>() {
            @Override
            public void call(final d_2<? super T> observer) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks after cleanup are dropped even if the listener is still attached.
                        if (!disposed.get()) {
                            observer.onNext(view);
                        }
                    }
                });
            }
        }, new a() {
            @Override
            public void call() {
                disposed.set(true);
                view.setOnClickListener(null);
            }
        }));
    }


    /**
     * The watcher is created once and cached so the cleanup removes the exact instance that was
     * added; only afterTextChanged emits.
     */
    public static <V extends TextView> c<Editable> watchText(final V view) {
        final Capture<TextWatcher> textWatcherCapture = Capture.of(null);
        final Capture<Boolean> disposed = Capture.of(false);
        return c.a(SyncOnSubscribe.a(new b<d_2<? super Editable>>() {
            @Override
            public void call(final d_2<? super Editable> observer) {
                TextWatcher watcher = textWatcherCapture.get();
                if (watcher == null) {
                    watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (!disposed.get()) {
                                observer.onNext(s);
                            }
                        }
                    };
                    textWatcherCapture.set(watcher);
                }
                view.addTextChangedListener(watcher);
            }
        }, new a() {
            @Override
            public void call() {
                TextWatcher watcher = textWatcherCapture.get();
                // Null when no watcher was ever added, so there is nothing to remove.
                if (watcher != null) {
                    view.removeTextChangedListener(watcher);
                }
                disposed.set(true);
            }
        }));
    }
}
