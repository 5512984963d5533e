/*
 * Drives AddressActivity under Robolectric by typing into its two fields and pressing OK. It then
 * checks what reaches DispY/server.txt, what a fresh Setting reads back and which screen opens.
 * The first test starts from the launcher through Device, so it also covers the splash sending an
 * unnamed client to address setup and a named one to the main screen.
 */
package net.lanbeno.dispy.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    /**
     * Fills both fields before the click, since OK saves the address and the name together.
     */
    private static void enter(Activity address, String addr, String name) {
        ((EditText) address.findViewById(R.id.addr)).setText(addr);
        ((EditText) address.findViewById(R.id.name)).setText(name);
        address.findViewById(R.id.ok).performClick();
    }

    private static String serverTxt() throws Exception {
        return new String(Files.readAllBytes(SettingTest.dispy("server.txt").toPath()), "UTF-8");
    }

    @Test
    public void freshClientSetsAddressAndNameThenOpensTheMainScreen() throws Exception {
        Activity address = Device.start().get();
        assertTrue(address instanceof AddressActivity);
        assertEquals("signage.example:10080", ((EditText) address.findViewById(R.id.addr)).getText().toString());

        enter(address, "localhost:1234", "lobby");
        // server.txt holds exactly the typed text, with no trailing newline.
        assertEquals("localhost:1234", serverTxt());
        Setting setting = new Setting(address);
        assertEquals("localhost", setting.getAddr());
        assertEquals(1234, setting.getPort());
        assertEquals("lobby", setting.getData().name);
        // Zero wait is enough: the start happens inside the click handler, so it is already
        // recorded.
        assertEquals(MainActivity.class.getName(), Device.nextStarted(0).getComponent().getClassName());
        assertTrue(address.isFinishing());

        // a named client goes straight from the splash to the main screen
        assertTrue(Device.start().get() instanceof MainActivity);
    }

    @Test
    public void addressWithoutPortGetsTheDefaultAndOneWithTwoColonsIsDropped() throws Exception {
        enter(Robolectric.setupActivity(AddressActivity.class), "localhost", "lobby");
        // A bare host is stored with port 10080 added.
        assertEquals("localhost:10080", serverTxt());

        Activity address = Robolectric.setupActivity(AddressActivity.class);
        assertEquals("localhost:10080", ((EditText) address.findViewById(R.id.addr)).getText().toString());
        // An address with two colons is dropped, so server.txt keeps the earlier localhost:10080.
        enter(address, "localhost:1:2", "lobby");
        assertEquals("localhost:10080", serverTxt());
    }
}
