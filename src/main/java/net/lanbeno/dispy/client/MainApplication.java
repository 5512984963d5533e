/*
 * Owns the DispY folder in public external storage: onCreate creates it when the process starts,
 * and the static helpers write files into it. writeFile replaces a file's contents with UTF-8 text
 * and only prints any failure. writeOomFile uses it to keep the trace of an out-of-memory error.
 */
package net.lanbeno.dispy.client;

import android.app.Application;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Makes the DispY folder on external storage, where the client's files are written.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // mkdirs returns false when the folder already exists; the result is not needed.
        Environment.getExternalStoragePublicDirectory("DispY").mkdirs();
    }

    /**
     * Writes text to DispY/name, replacing what was there.
     */
    public static void writeFile(String name, String text) {
        try {
            File file = new File(Environment.getExternalStoragePublicDirectory("DispY"), name);
            // FileOutputStream truncates an existing file, so each call replaces the contents
            // rather than appending.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            bw.write(text);
            bw.close();
        } catch (Exception e) {
            // Failures, such as a missing folder, are only printed; the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * Keeps the error's stack trace in DispY/oom.txt.
     */
    public static void writeOomFile(OutOfMemoryError error) {
        StringWriter sw = new StringWriter();
        error.printStackTrace(new PrintWriter(sw));
        // Each call overwrites oom.txt, so only the latest error is kept.
        writeFile("oom.txt", sw.toString());
    }
}
