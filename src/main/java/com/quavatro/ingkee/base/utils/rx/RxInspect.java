package com.quavatro.ingkee.base.utils.rx;

import o.f_2;
import o.m.o_2;
import o.q.c;

public class RxInspect {
    /**
     * All three hooks return the scheduler they receive unchanged, so installing them leaves
     * scheduling as it was.
     */
    public static void inspect() {
        c.c(new o_2<f_2, f_2>() {
            @Override
            public f_2 call(final f_2 scheduler) {
                return scheduler;
            }
        });
        c.b(new o_2<f_2, f_2>() {
            @Override
            public f_2 call(f_2 scheduler) {
                return scheduler;
            }
        });
        c.a(new o_2<f_2, f_2>() {
            @Override
            public f_2 call(f_2 scheduler) {
                return scheduler;
            }
        });
    }
}
