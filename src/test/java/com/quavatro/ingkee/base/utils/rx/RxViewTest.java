/*
 * Checks that the view observables emit on every click or text change. Unsubscribing must remove
 * the listener or watcher from the view, so later events are no longer delivered.
 */
package com.quavatro.ingkee.base.utils.rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Subscription;

@RunWith(RobolectricTestRunner.class)
public class RxViewTest {

    @Test
    public void clicksEmitTheViewUntilUnsubscribed() {
        Button button = new Button(RuntimeEnvironment.getApplication());
        List<View> clicks = new ArrayList<>();
        Subscription subscription = RxView.clicks(button).subscribe(clicks::add);
        button.performClick();
        button.performClick();
        // The item emitted for each click is the clicked view itself.
        assertEquals(List.of(button, button), clicks);
        subscription.unsubscribe();
        // Unsubscribing detaches the click listener from the button itself, not only the
        // subscriber.
        assertFalse(button.hasOnClickListeners());
        button.performClick();
        assertEquals(2, clicks.size());
    }

    @Test
    public void watchTextEmitsEachChangeUntilUnsubscribed() {
        EditText text = new EditText(RuntimeEnvironment.getApplication());
        List<String> changes = new ArrayList<>();
        Subscription subscription = RxView.watchText(text).subscribe(editable -> changes.add(editable.toString()));
        text.setText("a");
        text.append("b");
        // Each change emits the whole current text: "a", then "ab".
        assertEquals(List.of("a", "ab"), changes);
        subscription.unsubscribe();
        // Unsubscribing also removes the text watcher from the EditText.
        assertTrue(shadowOf(text).getWatchers().isEmpty());
        text.setText("c");
        assertEquals(2, changes.size());
    }
}
