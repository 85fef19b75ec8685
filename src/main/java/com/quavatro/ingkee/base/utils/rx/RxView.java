/*
 * Turns view events into Observables. clicks and watchText each build an OnSubscribe through
 * listening: subscribing installs a listener on the view, and unsubscribing removes it and sets a
 * disposed flag. The listener checks that flag before each emission. Both the flag and any stored
 * watcher are created once per clicks or watchText call and are shared by every subscription to
 * the returned Observable.
 */
package com.quavatro.ingkee.base.utils.rx;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.quavatro.ingkee.base.utils.Capture;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

public class RxView {
    /**
     * Each subscribe runs next once, to set the listener that emits later, and unsubscribing
     * runs onUnsubscribe.
     */
    private static <T> Observable.OnSubscribe<T> listening(final Action1<Observer<? super T>> next, final Action0 onUnsubscribe) {
        // The listener is installed before the cleanup is attached to the subscriber, so
        // unsubscribing always finds a listener to remove.
        return new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                next.call(subscriber);
                subscriber.add(Subscriptions.create(onUnsubscribe));
            }
        };
    }

    public static <T extends View> Observable<T> clicks(final T view) {
        // Shared by all subscriptions to this Observable and never reset to false, so after the
        // first unsubscribe no later subscriber gets clicks.
        final Capture<Boolean> disposed = Capture.of(false);
        return Observable.create(listening(new Action1<Observer<? super T>>() {
            @Override
            public void call(final Observer<? super T> observer) {
                // A view holds only one click listener, so a second subscriber replaces the first
                // one's listener.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!disposed.get()) {
                            // Emits the view itself, not the click argument.
                            observer.onNext(view);
                        }
                    }
                });
            }
        }, new Action0() {
            @Override
            public void call() {
                disposed.set(true);
                view.setOnClickListener(null);
            }
        }));
    }


    public static <V extends TextView> Observable<Editable> watchText(final V view) {
        // Holds the single watcher for this Observable across subscriptions.
        final Capture<TextWatcher> textWatcherCapture = Capture.of(null);
        final Capture<Boolean> disposed = Capture.of(false);
        return Observable.create(listening(new Action1<Observer<? super Editable>>() {
            @Override
            public void call(final Observer<? super Editable> observer) {
                TextWatcher watcher = textWatcherCapture.get();
                // The watcher is built on the first subscribe only. Later subscribes add that same
                // watcher again, and it keeps delivering to the observer captured when it was
                // built.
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
                                // Emits the live Editable, not a copy, so its content can change
                                // after emission.
                                observer.onNext(s);
                            }
                        }
                    };
                    textWatcherCapture.set(watcher);
                }
                view.addTextChangedListener(watcher);
            }
        }, new Action0() {
            @Override
            public void call() {
                // The watcher is null only if no subscribe ever ran.
                TextWatcher watcher = textWatcherCapture.get();
                if (watcher != null) {
                    view.removeTextChangedListener(watcher);
                }
                disposed.set(true);
            }
        }));
    }
}
