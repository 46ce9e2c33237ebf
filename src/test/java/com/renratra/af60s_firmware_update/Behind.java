/*
 * Lets tests drive MainActivity past its start-up expiry check. The constructor builds and resumes
 * the activity through Robolectric, then start() runs by reflection the setup steps that onCreate
 * returns before. call, set and get reach private members by name. The static helpers run the
 * paused main looper, either for a span of looper time or until a condition holds, so tasks posted
 * from other threads get run before a check.
 */
package com.renratra.af60s_firmware_update;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenrebex.pos.library.inter.CAFSwipeController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * MainActivity started as a user starts it (the expiry check shows its dialog and returns), then
 * taken past the check through reflection: what onCreate does after it, and the buttons' targets.
 */
class Behind {
    /**
     * setup() takes the activity through create, start and resume, so its onCreate and the expiry
     * check have already run here.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    /** Runs initViews, requestBluetoothPermissions and creates the SDK controller, as onCreate would. */
    Behind start() {
        call("initViews");
        call("requestBluetoothPermissions");
        set("controller", new CAFSwipeController(activity, activity));
        return this;
    }

    void call(String method) {
        try {
            Method target = MainActivity.class.getDeclaredMethod(method);
            target.setAccessible(true);
            target.invoke(activity);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion failures, so a renamed or removed member fails
            // the test rather than needing a checked exception at every call site.
            throw new AssertionError(e);
        }
    }

    void set(String field, Object value) {
        try {
            Field target = MainActivity.class.getDeclaredField(field);
            target.setAccessible(true);
            target.set(activity, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The cast is unchecked: a field of another type surfaces as a ClassCastException where the
     * caller uses the result.
     */
    @SuppressWarnings("unchecked")
    <T> T get(String field) {
        try {
            Field target = MainActivity.class.getDeclaredField(field);
            target.setAccessible(true);
            return (T) target.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    String status() {
        return text(R.id.txtStatus);
    }

    static void idleFor(int seconds) {
        // Advances the looper clock and runs every task due within it, so idleFor(10) also runs a
        // task posted with a ten-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, since idle() below does not move the looper clock.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested before the deadline, so a condition already true never fails
            // on time.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                // The sleep gives other threads, such as the PinPad server thread, time to write
                // replies.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
