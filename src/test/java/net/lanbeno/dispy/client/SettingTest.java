/*
 * Checks Setting against storage under Robolectric with a 400x800 dp screen at mdpi, which is
 * 400x800 pixels. The server address comes from the first line of DispY/server.txt, with 10080 as
 * the default port, and a built-in address replaces missing or unusable text. Client data, play
 * slots and switches come from the setting preferences and survive a reload. The tests also cover
 * rotation, background sampling and the per-day play history.
 */
package net.lanbeno.dispy.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Files under the public DispY folder; AddressTest and WatchdogTest use this helper too.
     */
    static File dispy(String name) {
        return new File(Environment.getExternalStoragePublicDirectory("DispY"), name);
    }

    /**
     * Writes server.txt, then builds a new Setting to read it.
     */
    private Setting withServerTxt(String text) throws Exception {
        Files.write(dispy("server.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new Setting(app);
    }

    @Test
    public void serverAddressIsTheFirstLineOfServerTxt() throws Exception {
        // Only the first line counts; "other:1" is ignored.
        Setting setting = withServerTxt("localhost:1234\nother:1\n");
        assertEquals("localhost", setting.getAddr());
        assertEquals(1234, setting.getPort());
        // A host without a port gets 10080.
        assertEquals(10080, withServerTxt("host").getPort());
    }

    @Test
    public void missingOrBadServerTxtFallsBackToTheBuiltInAddress() throws Exception {
        assertEquals("signage.example", new Setting(app).getAddr());
        // Empty text, a missing port, a missing host and a port that is not a number all fall back
        // to signage.example:10080.
        for (String bad : new String[] {"", "host:", ":80", "host:port"}) {
            Setting setting = withServerTxt(bad);
            // The bad text serves as the assertion message, naming the failing case.
            assertEquals(bad, "signage.example", setting.getAddr());
            assertEquals(10080, setting.getPort());
        }
    }

    @Test
    public void settingsAreReadFromPreferencesAndKept() {
        // ANDROID_ID is set so that resetData has a known id to take.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "panel-7");
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
            .putString("name", "lobby").putString("play_1", "titles").putInt("numW", 2).apply();
        Setting setting = new Setting(app);
        assertEquals("lobby", setting.getData().name);
        assertEquals("titles", setting.getData().play[1]);
        // Width and height come from the 400x800 screen.
        assertEquals(400, setting.getData().width);
        assertEquals(800, setting.getData().height);

        setting.getData().owner = "shop";
        setting.saveData();
        // Each setter has to persist its value, since "again" below reads only from storage.
        setting.setLastPatch(7);
        setting.setLocalMaster(true);
        setting.setTouchMode(2, 3);
        setting.setExoPlayer(false);
        setting.setSimplePlay(true);
        setting.setLocalSlaves("[a, b]");
        // "[a, b]" is read back as the array a, b.
        assertArrayEquals(new String[] {"a", "b"}, setting.getLocalSlaves());

        Setting again = new Setting(app);
        assertEquals("shop", again.getData().owner);
        // numW was put only in the preferences before the first load, and it still reads 2 after
        // saveData.
        assertEquals(2, again.getData().numW);
        assertEquals(7, again.getLastPatch());
        assertTrue(again.getLocalMaster());
        assertEquals(3, again.getTouchMode(2));
        assertFalse(again.getExoPlayer());
        assertTrue(again.getSimplePlay());

        // resetData takes the device id from ANDROID_ID and clears the stored data, so a new
        // Setting sees an empty name and numW back at 1.
        again.resetData();
        assertEquals("panel-7", again.getData().id);
        Setting reset = new Setting(app);
        assertEquals("", reset.getData().name);
        assertEquals(1, reset.getData().numW);
    }

    @Test
    public void rotate90Or270SwapsWidthAndHeight() {
        // Rotation 270 on the 400x800 screen gives width 800 and height 400.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putInt("rotate", 270).apply();
        Setting setting = new Setting(app);
        assertEquals(800, setting.getData().width);
        assertEquals(400, setting.getData().height);
        // Setting rotate back to 0 and saving makes width 400 again.
        setting.getData().rotate = 0;
        setting.saveData();
        assertEquals(400, setting.getData().width);
    }

    @Test
    public void backgroundIsSampledDownByPowersOfTwo() throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory("DispY/background");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "bg.png"))) {
            // A 1700x3300 PNG, larger than the 400x800 screen.
            Bitmap.createBitmap(1700, 3300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Setting setting = new Setting(app);
        setting.getData().background = "bg.png";
        Bitmap background = setting.getBackgroundBitmap();
        // 1700/4 = 425 and 3300/4 = 825 both stay at or above 400x800; a factor of 8 would give
        // 212x412, below the screen.
        assertEquals(425, background.getWidth());
        assertEquals(825, background.getHeight());
    }

    @Test
    public void playHistoryCountsPlaysPerNamePerDayAndKeepsToday() {
        // The same yyMMdd day form that the history keys use.
        String today = new SimpleDateFormat("yyMMdd").format(new Date());
        // A count stored under an older day, in the key form history_day˽name.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putInt("history_200101˽old", 3).apply();
        Setting setting = new Setting(app);
        // A name may itself contain ˽; it is kept whole.
        setting.putPlayHistory("b˽x");
        setting.putPlayHistory("a");
        setting.putPlayHistory("a");
        List<String> history = setting.getPlayHistory();
        // Entries read back as day˽name˽count in key order, so the older day comes first and "a"
        // precedes "b˽x".
        assertEquals(Arrays.asList("200101˽old˽3", today + "˽a˽2", today + "˽b˽x˽1"), history);

        setting.removeHistory(history);
        // Removing every listed entry still keeps today's counts, so the current day's plays go on
        // adding up.
        assertEquals(Arrays.asList(today + "˽a˽2", today + "˽b˽x˽1"), setting.getPlayHistory());
    }
}
