/*
 * Hosts the touch panel: onCreate wires a Touch to the two cells, a Setting and this activity,
 * then starts it. A ticker on the main looper stamps WatchdogService.tic with the wall clock once
 * a second, so the stamp goes stale only when the UI thread stops running posted work.
 * WatchdogTest shows that a stamp more than 30 s old ends in a reboot request. User interaction is
 * passed on to one replaceable callback.
 */
package net.lanbeno.dispy.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main screen: the touch panel in two cells, one over the other. It keeps WatchdogService.tic
 * fresh from the UI thread and starts the watchdog.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Only one callback is held; a later setOnUserInteraction replaces it, and null turns it off.
     */
    private Runnable onUserInteraction;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Wall-clock time, because the watchdog's staleness is measured against
            // System.currentTimeMillis, as WatchdogTest's stale value shows.
            WatchdogService.tic = System.currentTimeMillis();
            // Reposting itself keeps the loop going until onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Touch touch = new Touch();
        touch.ready(findViewById(R.id.cell1), findViewById(R.id.cell2), new Setting(this), this);
        touch.start();

        // Run once directly so tic is fresh before the watchdog service first looks at it.
        ticker.run();
        startService(new Intent(this, WatchdogService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the loop would outlive the activity and keep tic fresh for a screen that is
        // gone.
        handler.removeCallbacks(ticker);
    }

    public void setOnUserInteraction(Runnable onUserInteraction) {
        this.onUserInteraction = onUserInteraction;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (onUserInteraction != null) onUserInteraction.run();
    }
}
