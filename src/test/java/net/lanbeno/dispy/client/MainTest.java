/*
 * Checks the touch panel on MainActivity through its views. The first cell holds a scrolling list
 * of titles from playlist 1, and tapping a title slides in the detail at the same index from
 * playlist 2 in the second cell. Playlists are laid as files under DispY/playlist and named in the
 * setting preferences before the activity starts. Slides are allowed to finish by advancing the
 * paused main looper 300 ms, while the idle-return tests use real sleeps measured from a start
 * time.
 */
package net.lanbeno.dispy.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
    /** Lays DispY/playlist/name/.playinfo.txt and names it as play_number. */
    static void playlist(int number, String name, String... entries) throws Exception {
        // The folder name is also the playlist name stored under play_number, which SettingTest
        // shows being read into ClientData.play.
        File folder = Environment.getExternalStoragePublicDirectory("DispY/playlist/" + name);
        folder.mkdirs();
        // One entry per line, UTF-8, with no trailing newline.
        Files.write(new File(folder, ".playinfo.txt").toPath(), String.join("\n", entries).getBytes(StandardCharsets.UTF_8));
        Device.app().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("play_" + number, name).apply();
    }

    static String text(String type, String text) {
        // Builds an entry line in the ˽-separated form the playlist file uses; only the type and
        // the trailing text vary.
        return type + "˽0˽40˽0˽0˽0˽˽" + text;
    }

    /** An image entry, with its file laid beside the playlist: a PNG, or bytes that don't decode. */
    static String image(String playlist, String name, boolean decodes) throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory("DispY/playlist/" + playlist);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            // A blank 300x200 PNG that decodes; the other branch writes plain bytes, so decoding
            // fails.
            if (decodes) Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write("not an image".getBytes());
        }
        // The entry refers to the file as /contents/name, while the file itself is laid in the
        // playlist folder.
        return "image˽0˽0˽0˽0˽0˽/contents/" + name;
    }

    private static ViewGroup cell(Activity main, int id) {
        return main.findViewById(id);
    }

    private static ViewGroup list(Activity main) {
        // The list is reached through cell1's tag, which holds the ScrollView; its single child
        // holds one view per title.
        return (ViewGroup) ((ScrollView) cell(main, R.id.cell1).getTag()).getChildAt(0);
    }

    private static void idle(long ms) {
        // Advances only the paused main looper clock, enough for a slide to finish; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tappedTitleSlidesInItsDetailAndTheDetailSlidesBack() throws Exception {
        // A name is set so that Device.start goes past address setup to the main screen.
        Device.app().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("name", "lobby").apply();
        playlist(1, "titles", text("text1", "Opening"), text("text2", "Hours"), image("titles", "logo.png", true));
        playlist(2, "details", text("text2", "From nine"), image("details", "map.png", true), text("text1", "Welcome"));
        Activity main = Device.start().get();
        ViewGroup cell1 = cell(main, R.id.cell1), cell2 = cell(main, R.id.cell2);
        // Neither playlist starts with an image, so both cells keep a plain white background.
        assertEquals(Color.WHITE, ((ColorDrawable) cell1.getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) cell2.getBackground()).getColor());

        ViewGroup list = list(main);
        // Three entries give three list items: text1 and text2 both become TextViews, and the
        // image becomes an ImageView.
        assertEquals(3, list.getChildCount());
        assertEquals("Opening", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Hours", ((TextView) list.getChildAt(1)).getText().toString());
        assertTrue(list.getChildAt(2) instanceof ImageView);

        // Tapping title index 1 shows detail index 1 in cell2.
        list.getChildAt(1).performClick();
        idle(300);
        assertEquals(View.INVISIBLE, cell1.getVisibility());
        assertEquals(View.VISIBLE, cell2.getVisibility());
        // Among cell2's children, only the detail at the tapped index is visible.
        assertEquals(View.INVISIBLE, cell2.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, cell2.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, cell2.getChildAt(2).getVisibility());
        // The detail's title is the tapped title's text, "Hours", while its content is map.png,
        // the second entry of details.
        assertEquals("Hours", ((TextView) cell2.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertTrue(cell2.getChildAt(1).findViewById(R.id.content) instanceof ImageView);

        // A tap anywhere on cell2 slides back to the list.
        cell2.performClick();
        idle(300);
        assertEquals(View.VISIBLE, cell1.getVisibility());
        assertEquals(View.INVISIBLE, cell2.getVisibility());
    }

    @Test
    public void firstImagesBecomeTheBackgroundsAndTheirNamesSetTheMargins() throws Exception {
        // Each playlist begins with an image, which becomes the cell background instead of being
        // shown as an entry.
        playlist(1, "titles", image("titles", "200_100_30_60.png", true), text("text1", "Opening"));
        playlist(2, "details", image("details", "65_130_20_75.jpg", true), text("text2", "From nine"));
        Activity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(cell(main, R.id.cell1).getBackground() instanceof BitmapDrawable);
        assertTrue(cell(main, R.id.cell2).getBackground() instanceof BitmapDrawable);

        ViewGroup list = list(main);
        ViewGroup.MarginLayoutParams scroll = (ViewGroup.MarginLayoutParams) ((View) list.getParent()).getLayoutParams();
        // The expected margins come from the numbers in the image names; the titles image sets the
        // list's scroll margins and the item's bottom margin.
        assertEquals(50, scroll.leftMargin);
        assertEquals(200, scroll.topMargin);
        assertEquals(100, scroll.bottomMargin);
        // Only the text entry remains in the list once the first image has become the background.
        assertEquals(1, list.getChildCount());
        assertEquals(30, ((LinearLayout.LayoutParams) list.getChildAt(0).getLayoutParams()).bottomMargin);

        // The details image sets the margins of the title and content wrappers in each detail
        // view.
        View detail = cell(main, R.id.cell2).getChildAt(0);
        LinearLayout.LayoutParams title = (LinearLayout.LayoutParams) detail.findViewById(R.id.title_wrapper).getLayoutParams();
        assertEquals(65, title.topMargin);
        assertEquals(20, title.bottomMargin);
        assertEquals(75, title.leftMargin);
        LinearLayout.LayoutParams content = (LinearLayout.LayoutParams) detail.findViewById(R.id.content_wrapper).getLayoutParams();
        assertEquals(130, content.bottomMargin);
        assertEquals(65, content.leftMargin);
    }

    @Test
    public void titleWithoutContentDoesNothingAndUndecodableContentImageSaysSo() throws Exception {
        // Two titles but only one detail, so title index 1 has no detail to show.
        playlist(1, "titles", text("text1", "Map"), text("text2", "More"));
        playlist(2, "details", image("details", "map.png", false));
        Activity main = Robolectric.setupActivity(MainActivity.class);
        ViewGroup cell2 = cell(main, R.id.cell2);

        list(main).getChildAt(1).performClick();
        idle(300);
        // With no detail at index 1, cell2 stays hidden and the tap is ignored.
        assertEquals(View.INVISIBLE, cell2.getVisibility());

        list(main).getChildAt(0).performClick();
        idle(300);
        assertEquals(View.VISIBLE, cell2.getVisibility());
        // For an image that does not decode, the content view is a TextView with this message
        // instead of an ImageView.
        assertEquals("Image loading failed", ((TextView) cell2.getChildAt(0).findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void sixtySecondsWithoutInteractionReturnToTheListAtItsTop() throws Exception {
        // Thirty titles make the list tall enough to scroll to 100.
        String[] titles = new String[30];
        for (int i = 0; i < titles.length; i++) titles[i] = text("text1", "Title " + i);
        playlist(1, "titles", titles);
        playlist(2, "details", text("text2", "Detail"));
        long begin = System.currentTimeMillis();
        Activity main = Robolectric.setupActivity(MainActivity.class);
        ScrollView scroll = (ScrollView) list(main).getParent();
        scroll.scrollTo(0, 100);
        list(main).getChildAt(0).performClick();
        idle(300);
        // Opening a detail leaves the list's scroll position alone.
        assertEquals(100, scroll.getScrollY());

        // Real time is used: a touch at about 5 s restarts the inactivity minute, so the return
        // should come near 65 s.
        Thread.sleep(5000);
        long now = SystemClock.uptimeMillis();
        // Activity.dispatchTouchEvent calls onUserInteraction on ACTION_DOWN, which runs the
        // callback set through setOnUserInteraction.
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(begin + 63000 - System.currentTimeMillis());
        idle(300);
        // At 63 s only about 58 s have passed since the touch, so the detail is still up.
        assertEquals(View.VISIBLE, cell(main, R.id.cell2).getVisibility());

        Thread.sleep(begin + 68000 - System.currentTimeMillis());
        idle(300);
        // At 68 s, about 63 s after the touch, the panel is back on the list and scrolled to the
        // top.
        assertEquals(View.VISIBLE, cell(main, R.id.cell1).getVisibility());
        assertEquals(View.INVISIBLE, cell(main, R.id.cell2).getVisibility());
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void resetWhileAnIdleReturnIsPendingClearsTheCells() throws Exception {
        Activity main = Robolectric.setupActivity(MainActivity.class);
        // A second Touch is readied on the same cells so the test holds a handle on which to call
        // reset.
        Touch touch = new Touch();
        long begin = System.currentTimeMillis();
        touch.ready(cell(main, R.id.cell1), cell(main, R.id.cell2), new Setting(main), (MainActivity) main);
        touch.start();
        // Waits past 60 s of inactivity so that an idle return is due when reset runs.
        Thread.sleep(begin + 63000 - System.currentTimeMillis());
        touch.reset();
        idle(300);
        // After reset and the pending return, cell1 is left with no children.
        assertEquals(0, cell(main, R.id.cell1).getChildCount());
    }

    @Test
    public void mainScreenStartsTheWatchdogAndKeepsTicFresh() {
        Activity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(WatchdogService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // Zeroed so that the check passes only if the ticker writes tic again during the idle
        // second.
        WatchdogService.tic = 0;
        idle(1000);
        // idle(1000) runs the reposted ticker, which stamps the real clock.
        assertTrue(System.currentTimeMillis() - WatchdogService.tic < 1000);
    }
}
