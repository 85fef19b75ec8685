package com.quavatro.ingkee.base.utils.rx;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import o.f_2;
import o.j_2;
import o.r.a;

/**
 * Every submit, delay or periodic schedule gets a new worker from createWorker(); no worker is
 * shared between calls.
 */
public enum RxExecutors implements Executor {
    Io {
        @Override
        public f_2.a createWorker() {
            return a.d().a();
        }
    },
    Computation {
        @Override
        public f_2.a createWorker() {
            return a.b().a();
        }
    };

    abstract public f_2.a createWorker();

    public j_2 submit(o.m.a action) {
        return createWorker().a(action);
    }

    public j_2 submit(Runnable action) {
        return submit(RxAdapters.call(action));
    }

    public j_2 schedulePeriodically(o.m.a action, int initialDelay, int period, TimeUnit unit) {
        return createWorker().a(action, initialDelay, period, unit);
    }

    public j_2 schedulePeriodically(Runnable action, int initialDelay, int period, TimeUnit unit) {
        return schedulePeriodically(RxAdapters.call(action), initialDelay, period, unit);
    }

    public j_2 delay(o.m.a action, int delayTime, TimeUnit unit) {
        return createWorker().a(action, delayTime, unit);
    }

    public j_2 delay(Runnable action, int delayTime, TimeUnit unit) {
        return delay(RxAdapters.call(action), delayTime, unit);
    }

    /**
     * The returned j_2 is dropped, so work sent through Executor.execute cannot be cancelled by
     * the caller.
     */
    @Override
    public void execute(Runnable command) {
        submit(command);
    }
}
