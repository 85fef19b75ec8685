/*
 * Makes RxJava's io and computation schedulers run on the app's ThreadPools executors. New-thread
 * scheduling keeps RxJava's default.
 */
package com.quavatro.ingkee.base.utils.rx;

import com.quavatro.ingkee.base.utils.concurrent.ThreadPools;

import rx.Scheduler;
import rx.plugins.RxJavaPlugins;
import rx.plugins.RxJavaSchedulersHook;
import rx.schedulers.Schedulers;

public class RxSchedulersAdaption {

    public static void optimizeSchedulerForAndroid() {

        // RxJava reads this hook when it first creates its Schedulers, so the call must come
        // before any scheduler is used.
        RxJavaPlugins.getInstance().registerSchedulersHook(new RxJavaSchedulersHook() {
            @Override
            public Scheduler getIOScheduler() {
                // Schedulers.from wraps the pool's Executor.
                return Schedulers.from(ThreadPools.IO_THREAD_POOL.get());
            }

            @Override
            public Scheduler getComputationScheduler() {
                return Schedulers.from(ThreadPools.COMPUTATION_THREAD_POOL.get());
            }
        });

    }
}
