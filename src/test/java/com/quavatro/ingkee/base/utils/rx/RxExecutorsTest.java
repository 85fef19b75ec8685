/*
 * Tests the executors that run on RxJava schedulers, with the Android scheduler adaption and the
 * inspection hooks installed once for the whole class. Work runs on named io and computation pool
 * threads, delayed and periodic work stops when unsubscribed, and the installed hooks are classes
 * nested in RxInspect.
 */
package com.quavatro.ingkee.base.utils.rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Subscription;
import rx.functions.Action0;
import rx.plugins.RxJavaHooks;

@RunWith(RobolectricTestRunner.class)
public class RxExecutorsTest {

    /**
     * Runs once, before any test in the class submits work to a scheduler.
     */
    @BeforeClass
    public static void adaptBeforeAnySchedulerIsUsed() {
        RxSchedulersAdaption.optimizeSchedulerForAndroid();
        RxInspect.inspect();
    }

    @AfterClass
    public static void removeHooks() {
        // The RxJava hooks are global, so they are reset to leave other test classes without them.
        RxJavaHooks.reset();
    }

    @Test
    public void workRunsOnTheThreadPoolsAfterItsDelay() throws Exception {
        List<String> threads = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        Runnable record = () -> {
            threads.add(Thread.currentThread().getName());
            done.countDown();
        };
        long start = System.nanoTime();
        RxExecutors.Io.submit(record);
        RxExecutors.Io.execute(record);
        RxExecutors.Computation.delay(record, 100, TimeUnit.MILLISECONDS);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The wait covers the 100 ms delay, so at least that much time has passed once all three
        // tasks have run.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
        // The two immediate tasks run on io threads. The delayed task finishes last, so it is at
        // index 2 and ran on a computation thread.
        assertTrue(threads.toString(), threads.get(0).startsWith("ThreadPools-io-") && threads.get(1).startsWith("ThreadPools-io-"));
        assertTrue(threads.get(2), threads.get(2).startsWith("ThreadPools-computation-"));
    }

    @Test
    public void unsubscribingCancelsDelayedAndPeriodicWork() throws Exception {
        AtomicInteger delayed = new AtomicInteger();
        AtomicInteger periodic = new AtomicInteger();
        // This is unsubscribed at once, so the delayed action must never run.
        RxExecutors.Io.delay((Action0) delayed::incrementAndGet, 100, TimeUnit.MILLISECONDS).unsubscribe();
        Subscription every20Ms = RxExecutors.Computation.schedulePeriodically((Action0) periodic::incrementAndGet, 0, 20, TimeUnit.MILLISECONDS);
        Thread.sleep(200);
        every20Ms.unsubscribe();
        // Waiting past one 20 ms period lets any run already under way be counted before the
        // snapshot is taken.
        Thread.sleep(30);
        int runs = periodic.get();
        // About ten runs fit in 200 ms at a 20 ms period; the test only requires at least 3.
        assertTrue("runs " + runs, runs >= 3);
        Thread.sleep(150);
        // 150 ms later the count is unchanged, which shows the periodic work stopped.
        assertEquals(runs, periodic.get());
        assertEquals(0, delayed.get());
    }

    @Test
    public void inspectInstallsTheSchedulerHooks() {
        // Each hook's class is nested in RxInspect, which shows that inspect() installed it.
        assertEquals(RxInspect.class, RxJavaHooks.getOnIOScheduler().getClass().getEnclosingClass());
        assertEquals(RxInspect.class, RxJavaHooks.getOnComputationScheduler().getClass().getEnclosingClass());
        assertEquals(RxInspect.class, RxJavaHooks.getOnNewThreadScheduler().getClass().getEnclosingClass());
    }
}
