/*
 * Runs WatchdogService under Robolectric and plays the main screen's ticker by hand.
 * keepTicFreshFor stamps tic every 500 ms for 31 s, during which the service must stay quiet. Then
 * a tic 30001 ms in the past must, within 5.5 s, produce DispY/anr.txt and one su reboot, measured
 * against the log's length taken at the start. After destroy, nothing more may be written.
 */
package net.lanbeno.dispy.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
    private static void keepTicFreshFor(long ms) throws InterruptedException {
        // Stamps first, then sleeps, so tic is never more than about 500 ms old while the loop
        // runs.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(500))
            WatchdogService.tic = System.currentTimeMillis();
    }

    @Test
    public void staleTicLeavesAnrTxtAndAsksForAReboot() throws Exception {
        File anr = SettingTest.dispy("anr.txt");
        int logged = SplashTest.suLog().length();
        // startCommand(0, 1): no flags, start id 1.
        ServiceController<WatchdogService> watchdog = Robolectric.buildService(WatchdogService.class).create().startCommand(0, 1);

        keepTicFreshFor(31000);
        assertFalse(anr.exists());
        assertFalse(SplashTest.suLog().substring(logged).contains("reboot"));

        // 30001 ms old, just past 30 s.
        WatchdogService.tic = System.currentTimeMillis() - 30001;
        Thread.sleep(5500);
        // anr.txt holds a stack trace that includes this test method's frame.
        assertTrue(new String(Files.readAllBytes(anr.toPath())).contains("staleTicLeavesAnrTxtAndAsksForAReboot"));
        // Exactly one reboot request was logged.
        assertEquals("-c reboot\n", SplashTest.suLog().substring(logged));

        watchdog.destroy();
        // Deleted so that a second report would show up as the file reappearing.
        anr.delete();
        Thread.sleep(5500);
        assertFalse(anr.exists());
        // No second reboot after destroy.
        assertEquals("-c reboot\n", SplashTest.suLog().substring(logged));
    }
}
