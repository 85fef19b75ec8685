package com.quavatro.ingkee.base.utils.rx;

import com.quavatro.ingkee.base.utils.concurrent.ThreadPools;

import o.f_2;
import o.q.g_2;
import o.r.a;

public class RxSchedulersAdaption {

    public static void optimizeSchedulerForAndroid() {

        // Each getter reads its pool from ThreadPools when called; IO and computation work run on
        // the app's shared pools.
        o.q.f_2.f().a(new g_2() {
            @Override
            public f_2 getIOScheduler() {
                return a.a(ThreadPools.IO_THREAD_POOL.get());
            }

            @Override
            public f_2 getComputationScheduler() {
                return a.a(ThreadPools.COMPUTATION_THREAD_POOL.get());
            }
        });

    }
}
