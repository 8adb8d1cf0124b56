package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import bay.nea.HealthActivity;
import bay.nea.service.BackgroundService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the parts of Android that Robolectric leaves to its caller: binding and starting
 * the app's BackgroundService, and the main loop while the stand-in server answers. Used by the
 * start command (StartApp) and the tests.
 */
public final class Host {
    private Host() {
    }

    /** The stand-in server, and BackgroundService ready for bindService as Android would do. */
    public static BackgroundService prepare() throws Exception {
        NeapServer.start();
        Application app = RuntimeEnvironment.getApplication();
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundService.class), service.onBind(new Intent(app, BackgroundService.class)));
        return service;
    }

    /** Starts the launcher activity and lets the splash animation finish. */
    public static ActivityController<HealthActivity> launch() {
        ActivityController<HealthActivity> controller = Robolectric.buildActivity(HealthActivity.class).setup();
        idle(3000);
        return controller;
    }

    /** A notification's intent to the running activity: Android pauses it around onNewIntent. */
    public static void deliver(ActivityController<HealthActivity> controller, Intent intent) {
        controller.pause().newIntent(intent).resume();
        idle(500);
    }

    /** Runs the main loop for the given time of the app's clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main loop until the condition holds (the server answers on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.nanoTime() > deadline)
                throw new AssertionError("timed out waiting for the app");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
