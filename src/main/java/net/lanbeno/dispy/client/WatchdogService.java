/*
 * Runs a watchdog thread that reboots the device through su when the static tic timestamp goes
 * stale. After a 25 s start delay, it checks every 5 s once onStartCommand has armed it, and
 * onDestroy disarms it.
 */
package net.lanbeno.dispy.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;

public class WatchdogService extends Service
{
    /**
     * Wall-clock milliseconds; any value more than 30 s old while armed causes a reboot. At the
     * initial 0, the first armed check already finds it stale.
     */
    public static volatile long tic = 0;
    private volatile boolean watchdogThreadRunning = false;
    private Thread watchdogThread = new Thread()
    {
        @Override
        public void run()
        {
            SystemClock.sleep(25000);

            while (!isInterrupted())
            {
                if (watchdogThreadRunning)
                {
                    SystemClock.sleep(5000);
                    // The flag is checked again after the 5 s sleep so that a disarm during the
                    // sleep prevents a reboot.
                    if (watchdogThreadRunning)
                    {
                        if ((System.currentTimeMillis() - tic) > 30000)
                        {
                            LogCat.d("**watchdog", "anr detected");
                            // The main thread's stack is written to anr.txt before the reboot is
                            // attempted, and a failed reboot command is ignored.
                            MainApplication.writeFile("anr.txt", Arrays.toString(Looper.getMainLooper().getThread().getStackTrace()));
                            // reboot
                            try { Runtime.getRuntime().exec(new String[]{ "su", "-c", "reboot" } ); }
                            catch (Exception e) {}
                        }
                    }
                }
                SystemClock.sleep(100);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        watchdogThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        watchdogThreadRunning = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        watchdogThreadRunning = false;
        watchdogThread.interrupt();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
