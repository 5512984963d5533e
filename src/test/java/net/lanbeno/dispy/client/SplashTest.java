/*
 * Checks the launcher splash through Device under Robolectric. suLog reads the file named by the
 * SU_LOG environment variable, or returns empty text when that file is missing. Since the log
 * persists across tests, each test takes its length first and checks only what is added. The tests
 * cover the countdown to address setup, its cancellation on pause, the storage permission request
 * and the app exiting on refusal.
 */
package net.lanbeno.dispy.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    static String suLog() throws Exception {
        // SU_LOG has to be set; without it, new File(null) throws a NullPointerException.
        File log = new File(System.getenv("SU_LOG"));
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    @Test
    public void grantedSplashHidesBarsAndOpensAddressSetupAfterItsCountdown() throws Exception {
        // Granting up front means the splash asks for nothing and starts its countdown at once.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int logged = suLog().length();
        long begin = System.currentTimeMillis();
        ActivityController<? extends Activity> splash = Device.launch();
        assertEquals("ver_82", ((TextView) splash.get().findViewById(R.id.version)).getText().toString());
        // The navigation bar is hidden through the decor view's system UI flags.
        assertTrue((splash.get().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        Intent next = Device.nextStarted(8000);
        splash.pause();
        // The countdown takes at least 4.5 s.
        assertTrue(System.currentTimeMillis() - begin >= 4500);
        assertEquals(AddressActivity.class.getName(), next.getComponent().getClassName());
        // The splash runs a su command that turns off heads-up notifications.
        assertTrue(suLog().substring(logged).contains("-c settings put global heads_up_notifications_enabled 0"));
    }

    @Test
    public void pausingTheSplashCancelsItsCountdown() throws Exception {
        shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<? extends Activity> splash = Device.launch();
        // Paused one second in, well before the countdown ends.
        Thread.sleep(1000);
        splash.pause();
        // Seven more seconds pass with nothing started.
        assertNull(Device.nextStarted(7000));
    }

    @Test
    public void withoutPermissionTheSplashAsksAndGoesOnWhenGranted() throws Exception {
        ActivityController<? extends Activity> controller = Device.launch();
        Activity splash = controller.get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Device.nextStarted(0).getAction());
        // While the request is unanswered the splash waits, and nothing starts for 2.5 s.
        assertNull(Device.nextStarted(2500));
        Device.answerPermission(splash, true);
        assertEquals(AddressActivity.class.getName(), Device.nextStarted(8000).getComponent().getClassName());
        controller.pause();
    }

    @Test
    public void refusedPermissionEndsTheApp() throws Exception {
        Activity splash = Device.launch().get();
        // checkExit turns System.exit into a SecurityException carrying the status, and the empty
        // checkPermission allows everything else, including removing this manager afterwards.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            Device.answerPermission(splash, false);
            // Reached only if answering did not exit.
            throw new AssertionError("the app did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The splash had already called finish when it tried to exit.
        assertTrue(splash.isFinishing());
    }
}
