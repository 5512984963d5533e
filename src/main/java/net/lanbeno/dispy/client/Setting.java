/*
 * Keeps the client's display settings in a private SharedPreferences store named "setting" and
 * exposes most of them as one ClientData object, alongside a server address read from a text file
 * in the public DispY directory. The constructor fills ClientData from stored values and the real
 * screen size, then reads the address. saveData writes the fields back and recomputes width and
 * height for the current rotation. Single-value setters commit at once. getBackgroundBitmap lazily
 * decodes a background image scaled toward data.width and data.height, and play counts are kept as
 * per-day preference keys that are read back as sorted strings.
 */
package net.lanbeno.dispy.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.lanbeno.dispy.lib.ClientData;

public class Setting {
    private SharedPreferences preferences;
    private Context context;

    /**
     * Server host and port, set only by loadAddr; every path through loadAddr assigns both, so
     * after construction port is never -1.
     */
    private String addr = null;
    private int port = -1;

    private ClientData data;
    /**
     * Cached copy of the "patch" preference, kept in step by setLastPatch.
     */
    private int lastPatch;
    /**
     * Decoded background image; stays null until loaded, and also when the file is absent or
     * decoding runs out of memory.
     */
    private Bitmap background;
    private boolean localMaster;
    /**
     * Newline-separated list held only in memory; nothing here writes it to preferences.
     */
    private String localSlaves = "";
    /**
     * In-memory mirrors of the "exo" and "simple" preferences, updated together with the stored
     * value by their setters.
     */
    private boolean exoPlayer;
    private boolean simplePlay;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public Setting(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point outSize = new Point();
        // getRealSize gives the full physical display, including the area under system bars, so
        // the size does not shrink when the bars are shown.
        display.getRealSize(outSize);

        data = new ClientData();
        // The device id comes from ANDROID_ID on every start and is never written to preferences.
        data.id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing key keeps whatever name ClientData starts with.
        data.name = preferences.getString("name", data.name);

        data.width = outSize.x;
        data.height = outSize.y;

        // Rotation is in degrees; for 90 or 270 the physical size is swapped so width and height
        // describe the rotated content, e.g. a 1920x1080 panel with rotate 90 gives width 1080 and
        // height 1920.
        data.rotate = preferences.getInt("rotate", 0);
        if(data.rotate == 90 || data.rotate == 270){
            data.width = outSize.y;
            data.height = outSize.x;
        }

        data.unionx = preferences.getInt("unionx", 0);
        data.uniony = preferences.getInt("uniony", 0);
        data.unionw = preferences.getInt("unionw", 0);
        data.unionh = preferences.getInt("unionh", 0);
        data.numW = preferences.getInt("numW", 1);
        data.numH = preferences.getInt("numH", 1);
        data.clock = preferences.getBoolean("clock", true);
        data.clockpos = preferences.getString("clockpos", "0rc");
        data.background = preferences.getString("background", null);
        data.bgm = preferences.getString("bgm", null);
        data.type = preferences.getInt("type", 1);
        // Four cell and play slots; data.cell and data.play must each hold at least four entries,
        // and missing keys keep ClientData's own defaults.
        for (int i=0; i<4; i++) {
            data.cell[i] = preferences.getInt("cell_"+i, data.cell[i]);
            data.play[i] = preferences.getString("play_"+i, data.play[i]);
        }
        data.owner = preferences.getString("owner", "");
        lastPatch = preferences.getInt("patch", 0);
        localMaster = preferences.getBoolean("master", false);

        // ExoPlayer defaults to on only for API levels above 23 when no choice has been stored.
        exoPlayer = preferences.getBoolean("exo", Build.VERSION.SDK_INT>23);
        simplePlay = preferences.getBoolean("simple", false);

        LogCat.d("Setting", "version=" + data.version);
        LogCat.d("Setting", "id=" + data.id);
        LogCat.d("Setting", "name=" + data.name);
        LogCat.d("Setting", "size=" + data.width + ", " + data.height);
        LogCat.d("Setting", "type=" + data.type);
        LogCat.d("Setting", "cell=" + Arrays.toString(data.cell));
        LogCat.d("Setting", "play=" + Arrays.toString(data.play));
        LogCat.d("Setting", "owner=" + data.owner);

        // Runs last so the address is logged after the display data.
        loadAddr();
    }

    public ClientData getData() {
        return data;
    }

    /**
     * 現在の内容を保存
     */
    public void saveData() {
        // id, width and height are not stored; width and height are recomputed below from the live
        // display, so a changed rotation shows up in data as soon as it is saved.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("name", data.name);
        editor.putString("background", data.background);
        editor.putBoolean("clock", data.clock);
        editor.putString("clockpos", data.clockpos);
        editor.putInt("numW", data.numW);
        editor.putInt("numH", data.numH);
        editor.putString("bgm", data.bgm);
        editor.putInt("type", data.type);
        for (int i=0; i<4; i++) {
            editor.putInt("cell_"+i, data.cell[i]);
            editor.putString("play_"+i, data.play[i]);
        }
        editor.putString("owner", data.owner);
        editor.putInt("rotate", data.rotate);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point outSize = new Point();
        display.getRealSize(outSize);

        if(data.rotate == 90 || data.rotate == 270){
            data.width = outSize.y;
            data.height = outSize.x;
        } else {
            data.width = outSize.x;
            data.height = outSize.y;
        }

        editor.putInt("unionx", data.unionx);
        editor.putInt("uniony", data.uniony);
        editor.putInt("unionw", data.unionw);
        editor.putInt("unionh", data.unionh);
        // apply writes asynchronously, unlike the commit used by the single-value setters.
        editor.apply();
    }

    /**
     * デフォルトのDataを生成して保存
     */
    public void resetData() {
        // Only the device id survives the reset; every other field takes ClientData's defaults, is
        // written out, and saveData also refreshes width and height.
        String id = data.id;
        data = new ClientData();
        data.id = id;
        saveData();
    }

    /**
     * 最後に受信したPatch番号
     * @return Patch番号
     */
    public int getLastPatch() {
        return lastPatch;
    }

    @SuppressLint("ApplySharedPref")
    public void setLastPatch(int lastPatch) {
        this.lastPatch = lastPatch;
        // commit writes synchronously, so the number is on disk before the method returns.
        preferences.edit().putInt("patch", this.lastPatch).commit();
    }

    public String getAddr() {
        return addr;
    }

    public int getPort() {
        return port;
    }

    public void loadAddr() {
        try{
            // Only the first line of DispY/server.txt is read.
            File file = new File(Environment.getExternalStoragePublicDirectory("DispY"), "server.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line = br.readLine();
            br.close();
            // Accepts "host:port" with exactly one colon and both sides non-empty, e.g.
            // "host:8080" gives port 8080; a bare "host" gets port 10080.
            if (line.contains(":")) {
                String[] split = line.split(":");
                if (split.length != 2 || split[0].isEmpty() || split[1].isEmpty())
                    throw new Exception();

                addr = split[0];
                port = Integer.parseInt(split[1]);
            } else {
                addr = line;
                port = 10080;
            }
        }catch (Exception e){
            e.printStackTrace();
            addr = "signage.example";
            port = 10080;
        }

        LogCat.d("Setting", "addr=" + addr);
        LogCat.d("Setting", "port=" + port);
    }

    public void saveAddr(String address) {
        // More than one colon rejects the input silently, with no write and no reload.
        if (address.indexOf(":") != address.lastIndexOf(":"))
            return;

        // A bare host gets the default port appended, so the file always holds host:port.
        if (!address.contains(":"))
            address = address + ":10080";

        try {
            File file = new File(Environment.getExternalStoragePublicDirectory("DispY"), "server.txt");
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            bw.write(address);
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reloading makes addr and port reflect the file; if the write failed, they come from the
        // old file or the fallback.
        loadAddr();
    }

    /**
     * Backgroundの画像(Bitmap)を取得
     * @return Bitmap
     */
    public Bitmap getBackgroundBitmap() {
        // If decoding fails, background stays null and each later call tries again.
        if (background == null)
            loadBackgroundBitmap();
        return background;
    }

    /**
     * 設定されたBackground画像を読み込み
     */
    public void loadBackgroundBitmap() {
        // The previous bitmap is recycled before replacement; anyone still holding it must not
        // draw it afterwards.
        if (background != null) {
            background.recycle();
            background = null;
        }

        if (data.background != null) {
            // data.background is a file name relative to DispY/background.
            File backgroundFile = new File(Environment.getExternalStoragePublicDirectory("DispY/background"), data.background);
            if (backgroundFile.isFile())
            {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the image dimensions, with no pixel memory, so
                    // the sample size can be chosen before the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(backgroundFile.getAbsolutePath(), options);
                    // Uses the current data.width and data.height, so a rotation saved beforehand
                    // changes the target size.
                    options.inSampleSize = calculateInSampleSize(options, data.width, data.height);
                    options.inJustDecodeBounds = false;

                    background = BitmapFactory.decodeFile(backgroundFile.getAbsolutePath(), options);
                } catch (OutOfMemoryError e) {
                    // Out of memory leaves background null and is recorded through writeOomFile.
                    e.printStackTrace();
                    MainApplication.writeOomFile(e);
                }
            }
        }
    }

    /**
     * Returns a power of two, 1 unless the image exceeds the target in either dimension. Example:
     * 3840x2160 into 1920x1080 halves to 1920x1080; at 1 both halves still reach the target, so it
     * doubles to 2; at 2, 960 is below 1920, so 2 is returned.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        // Raw height and width of image
        final int rawHeight = options.outHeight;
        final int rawWidth = options.outWidth;
        int inSampleSize = 1;

        if (rawHeight > height || rawWidth > width) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = rawHeight / 2;
            final int halfWidth = rawWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= height
                    && (halfWidth / inSampleSize) >= width) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @SuppressLint("ApplySharedPref")
    public void putPlayHistory(String name) {
        // The key is "history_", the yyMMdd date, the separator character and the name, so each
        // name gets one counter per day that each call raises by one.
        String key = "history_" + new SimpleDateFormat("yyMMdd").format(new Date(System.currentTimeMillis())) + "˽" + name;
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).commit();
    }

    public List<String> getPlayHistory() {
        List<String> res = new ArrayList<>();
        // Scans every stored key; stripping the 8-character "history_" prefix yields
        // "date˽name˽count", and a plain string sort orders by date first because yyMMdd is
        // fixed-width.
        for (String key: preferences.getAll().keySet()) {
            if (key.startsWith("history_")) {
                int num = preferences.getInt(key, 0);
                if (num <= 0)
                    continue;

                res.add(key.substring(8) + "˽" + num);
            }
        }
        Collections.sort(res);
        return res;
    }

    @SuppressLint("ApplySharedPref")
    public void removeHistory(List<String> names) {
        // Takes entries in getPlayHistory's form: today's entries are kept, and the key is rebuilt
        // by dropping the count after the last separator.
        String nowDate = new SimpleDateFormat("yyMMdd").format(new Date(System.currentTimeMillis()));
        SharedPreferences.Editor editor = preferences.edit();
        for (String name: names)
            if (!nowDate.equals(name.substring(0, name.indexOf("˽"))))
                editor.remove("history_" + name.substring(0, name.lastIndexOf("˽")));
        editor.commit();
    }

    public boolean getLocalMaster() {
        return localMaster;
    }

    @SuppressLint("ApplySharedPref")
    public void setLocalMaster(boolean localMaster) {
        this.localMaster = localMaster;
        preferences.edit().putBoolean("master", localMaster).commit();
    }

    public String[] getLocalSlaves() {
        if (localSlaves.isEmpty())
            return new String[0];
        return localSlaves.split("\n");
    }

    public void setLocalSlaves(String localSlaves) {
        // Turns a list's toString form such as "[a, b]" into "a\nb", which getLocalSlaves splits
        // back; an empty string gives an empty array.
        this.localSlaves = localSlaves.replace("[", "").replace(", ", "\n").replace("]", "");
    }

    @SuppressLint("ApplySharedPref")
    public void setTouchMode(int touchMode1, int touchMode2) {
        // Stored under touch_1 and touch_2; getTouchMode returns -1 for a point never set.
        preferences.edit().putInt("touch_1", touchMode1).putInt("touch_2", touchMode2).commit();
    }

    public int getTouchMode(int point) {
        return preferences.getInt("touch_" + point, -1);
    }

    @SuppressLint("ApplySharedPref")
    public void setExoPlayer(boolean exoPlayer) {
        this.exoPlayer = exoPlayer;
        preferences.edit().putBoolean("exo", exoPlayer).commit();
    }

    public boolean getExoPlayer() {
        return exoPlayer;
    }

    @SuppressLint("ApplySharedPref")
    public void setSimplePlay(boolean simplePlay) {
        this.simplePlay = simplePlay;
        preferences.edit().putBoolean("simple", simplePlay).commit();
    }

    public boolean getSimplePlay() {
        return simplePlay;
    }
}
