/*
 * Runs actions on RxJava's io or computation scheduler through one of two enum constants, which
 * also act as plain Executors. Every submit, delay and schedulePeriodically call asks createWorker
 * for a new Worker and schedules on it. The Runnable overloads are wrapped by RxAdapters.call and
 * forwarded to the Action0 versions.
 */
package com.quavatro.ingkee.base.utils.rx;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public enum RxExecutors implements Executor {
    Io {
        @Override
        public Scheduler.Worker createWorker() {
            // Schedulers.io() passes through RxJava's plugin hooks, so the schedulers set up by
            // RxSchedulersAdaption or RxInspect apply here when they are registered.
            return Schedulers.io().createWorker();
        }
    },
    Computation {
        @Override
        public Scheduler.Worker createWorker() {
            return Schedulers.computation().createWorker();
        }
    };

    abstract public Scheduler.Worker createWorker();

    /**
     * Unsubscribing the returned Subscription cancels this action if it has not run yet.
     */
    public Subscription submit(Action0 action) {
        return createWorker().schedule(action);
    }

    public Subscription submit(Runnable action) {
        return submit(RxAdapters.call(action));
    }

    /**
     * The first run waits initialDelay and later runs follow every period, both in unit, until the
     * Subscription is unsubscribed.
     */
    public Subscription schedulePeriodically(Action0 action, int initialDelay, int period, TimeUnit unit) {
        return createWorker().schedulePeriodically(action, initialDelay, period, unit);
    }

    public Subscription schedulePeriodically(Runnable action, int initialDelay, int period, TimeUnit unit) {
        return schedulePeriodically(RxAdapters.call(action), initialDelay, period, unit);
    }

    public Subscription delay(Action0 action, int delayTime, TimeUnit unit) {
        return createWorker().schedule(action, delayTime, unit);
    }

    public Subscription delay(Runnable action, int delayTime, TimeUnit unit) {
        return delay(RxAdapters.call(action), delayTime, unit);
    }

    /**
     * The returned Subscription is dropped, so work sent through Executor.execute cannot be cancelled by
     * the caller.
     */
    @Override
    public void execute(Runnable command) {
        submit(command);
    }
}
