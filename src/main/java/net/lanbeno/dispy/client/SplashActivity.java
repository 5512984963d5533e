/*
 * Shows a splash screen, makes sure write access to external storage is held, and then from a
 * background thread opens MainActivity when a device name is stored or AddressActivity otherwise.
 * The run flag, set in onCreate and cleared in onDestroy, keeps the thread alive. The start flag,
 * set once the permission is held or granted and cleared in onPause, gates the launch. Both are
 * volatile because the thread reads them while lifecycle callbacks on the main thread write them.
 */
package net.lanbeno.dispy.client;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class SplashActivity extends AppCompatActivity {
    private volatile boolean run = false;

    private volatile boolean start = false;
    /**
     * While run is set, this waits up to 5 s in 1 s steps, giving up as soon as start is cleared
     * by onPause. Otherwise it launches the next screen, and it polls every 100 ms between passes.
     * It ends once onDestroy clears run.
     */
    private Thread startThread = new Thread() {
        @Override
        public void run() {
            while (run) {
                if (run) {
                    for (int cnt=0; cnt < 5; cnt++) {
                        SystemClock.sleep(1000);
                        if (!start) break;
                    }

                    if (start) {
                        LogCat.d("**splash", "start");
                        // Constructing Setting here reads preferences and the server file on this
                        // background thread.
                        Setting setting = new Setting(SplashActivity.this);

                        Intent intent;
                        if (!setting.getData().name.isEmpty())
                            intent = new Intent(SplashActivity.this, MainActivity.class);
                        else
                            intent = new Intent(SplashActivity.this, AddressActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }

                SystemClock.sleep(100);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // run must be true before the thread starts, or its loop ends at once.
        run = true;
        startThread.start();

        TextView version = findViewById(R.id.version);
        version.setText("ver_82");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With the permission already held, the launch is allowed right away; otherwise the
        // request result arrives in onRequestPermissionsResult under code 1.
        if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ){
            hideSystemUI();
            start = true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            boolean result = true;
            for (int i=0; i<permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        result = false;
                    break;
                }
            }

            if (result) {
                start = true;
            } else {
                // A denial closes the activity and ends the whole process.
                finish();
                System.exit(0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing start makes a pending wait give up within one second, so nothing launches while
        // paused.
        start = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The thread leaves its loop at the end of its current pass.
        run = false;
    }

    private void hideSystemUI() {
        try {
            // Tries to turn off heads-up notifications through a root shell; any failure, such as
            // a missing su binary, is ignored.
            String command="settings put global heads_up_notifications_enabled 0";
            Runtime.getRuntime().exec(new String[]{"su","-c",command});
        } catch (Exception e) {
        }

        // With IMMERSIVE_STICKY, a swipe shows the bars briefly and they hide again without any
        // callback.
        getWindow().getDecorView().setSystemUiVisibility(
                       View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | //ナビゲーションバーを隠して表示
                       View.SYSTEM_UI_FLAG_FULLSCREEN | //ステータスバーを隠して表示
                       // Set the content to appear under the system bars so that the
                       // content doesn't resize when the system bars hide and show.
                       View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                       View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                       View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                       View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                       View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }
}
