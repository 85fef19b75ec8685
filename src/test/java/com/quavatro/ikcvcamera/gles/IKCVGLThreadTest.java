/*
 * Checks the GL thread's task queue. Tasks queued before start run in order, and a task that
 * throws does not stop the tasks after it.
 */
package com.quavatro.ikcvcamera.gles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IKCVGLThreadTest {

    @Test
    public void haltRunsTheQueuedTasksInOrderEvenPastAFailure() throws InterruptedException {
        IKCVGLThread thread = new IKCVGLThread();
        List<String> ran = new CopyOnWriteArrayList<>();
        thread.runOnRenderThread(() -> ran.add("first"));
        thread.runOnRenderThread(() -> {
            throw new IllegalStateException("GL failure");
        });
        thread.runOnRenderThread(() -> ran.add("after the failure"));
        thread.start();
        // halt lets the tasks already queued finish and then ends the thread. A task queued after
        // halt never runs, yet the thread still ends within the join timeout.
        thread.halt();
        thread.runOnRenderThread(() -> ran.add("after halt"));
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(List.of("first", "after the failure"), ran);
    }
}
