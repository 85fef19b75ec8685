/*
 * Installs RxJava hooks for the io, computation and new-thread schedulers. Each hook returns the
 * scheduler it is given, so scheduling is unchanged, but every lookup of those schedulers passes
 * through these functions.
 */
package com.quavatro.ingkee.base.utils.rx;

import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;

public class RxInspect {
    public static void inspect() {
        // Setting a hook replaces any earlier hook of the same kind.
        RxJavaHooks.setOnIOScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(final Scheduler scheduler) {
                return scheduler;
            }
        });
        RxJavaHooks.setOnComputationScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return scheduler;
            }
        });
        RxJavaHooks.setOnNewThreadScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return scheduler;
            }
        });
    }
}
