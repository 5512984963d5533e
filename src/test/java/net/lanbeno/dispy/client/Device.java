/*
 * Test helper that acts as both device and user under Robolectric. launch resolves the package's
 * launcher intent and sets that activity up, and bringUp does the same for any intent by loading
 * the named activity class. nextStarted polls the queue of recorded started activities, and each
 * call consumes one entry. start chains these: launch, answer a pending permission request, wait
 * for the splash to move on, pause it and bring up the next screen.
 */
package net.lanbeno.dispy.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the device and its user under Robolectric: starts the launcher activity, answers the
 * storage permission request, and brings up the screens that the app starts.
 */
final class Device {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<? extends Activity> launch() throws Exception {
        return bringUp(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Answers the permission dialog, which Robolectric records as a started activity. */
    static void answerPermission(Activity activity, boolean grant) {
        // The permission request itself appears as a started activity; it is taken off the queue
        // first so that nextStarted later sees the real next screen.
        shadowOf(app()).getNextStartedActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants are recorded before the callback, so a permission check made from it already sees
        // them.
        if (grant) shadowOf(app()).grantPermissions(request.requestedPermissions);
        // One result per requested permission, all the same, as when the user answers a single
        // dialog.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The next screen that the app starts within ms milliseconds, or null. */
    static Intent nextStarted(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        Intent intent;
        // Polls every 20 ms; with ms = 0 it checks once and returns null if nothing was started.
        while ((intent = shadowOf(app()).getNextStartedActivity()) == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return intent;
    }

    static ActivityController<? extends Activity> bringUp(Intent intent) throws Exception {
        // Only the component's class name picks the activity; an intent without a component throws
        // a NullPointerException here.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /**
     * Starts the app from its launcher, grants storage permission as the user would when asked, waits out the
     * splash's countdown, pauses the splash and brings up the screen that it opens.
     */
    static ActivityController<? extends Activity> start() throws Exception {
        ActivityController<? extends Activity> splash = launch();
        // Answers only when the splash asked; with the permission already granted, no request is
        // recorded.
        if (shadowOf(splash.get()).getLastRequestedPermission() != null) answerPermission(splash.get(), true);
        // 8 s covers the splash countdown, which SplashTest expects to last at least 4.5 s; a null
        // here makes bringUp fail.
        Intent next = nextStarted(8000);
        // Pausing stops the splash's countdown, so it starts nothing more while the next screen
        // runs.
        splash.pause();
        return bringUp(next);
    }
}
