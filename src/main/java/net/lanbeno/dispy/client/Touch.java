/*
 * Builds a two-panel touch screen from two play lists. One panel shows a scrolling list of titles,
 * and the other lies exactly on top of it with one detail page per title, matched by list index.
 * Tapping a title slides its page in, and tapping the page slides it back out. ready() builds both
 * panels and start() begins the idle check, which is a background thread that brings back the
 * title list after 60 s without user interaction. reset() empties the panels and stops that check.
 * snapshot() draws whichever panels are visible onto a canvas.
 */
package net.lanbeno.dispy.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Objects;

import net.lanbeno.dispy.lib.PlayData;
import net.lanbeno.dispy.lib.Util;

public class Touch implements View.OnClickListener
{
    /**
     * Set by ready() and cleared by reset() on the UI thread, and read by the checker thread, so
     * they are volatile; every public method other than onClick returns early while either is
     * null.
     */
    private volatile ViewGroup cell1, cell2;
    /**
     * True only between start() and the next reset(); the checker ignores timeouts while it is
     * false.
     */
    private volatile boolean checkRun;
    /**
     * Wall-clock milliseconds of the last user interaction or the last automatic return to the
     * list; written by the checker and by the interaction callback set in ready().
     */
    private volatile long checkLast;
    /**
     * Polls once a second and never exits; it keeps running after reset(), and only checkRun and
     * the null cells keep it from acting. Each pass reads the cells once, so that a reset() on the
     * UI thread can't null them under it.
     */
    private Thread checker = new Thread()
    {
        @Override
        public void run()
        {
            // The idle timer counts from thread start, so a timeout can fire as soon as start() is
            // called if more than 60 s have already passed.
            checkLast = System.currentTimeMillis();
            while (true)
            {
                SystemClock.sleep(1000);
                final ViewGroup cell1 = Touch.this.cell1, cell2 = Touch.this.cell2;
                if (cell1 == null) continue;
                if (cell2 == null) continue;
                if (!checkRun) continue;
                // Example: last touch at 0 ms, pass at 61000 ms gives 61000 > 60000, so the list
                // is brought back; checkLast is reset first, so the next return needs another 60 s
                // of no interaction.
                if ((System.currentTimeMillis() - checkLast) > 60000)
                {
                    checkLast = System.currentTimeMillis();
                    // Visibility and scroll changes must happen on the UI thread, so the work is
                    // posted to cell1's message queue instead of being run here.
                    cell1.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            cell1.setVisibility(View.VISIBLE);
                            cell2.setVisibility(View.INVISIBLE);
                            // ready() stores the title list's ScrollView in cell1's tag; returning
                            // to the list also scrolls it back to the top.
                            ScrollView scrollView = (ScrollView) cell1.getTag();
                            if (scrollView != null) scrollView.scrollTo(0, 0);
                        }
                    });
                }
            }
        }
    };

    /**
     * The checker starts here, before ready() runs, so it begins polling with both cells still
     * null and does nothing until they are set.
     */
    public Touch()
    {
        checker.start();
    }

    /**
     * Dropping the cell references makes start(), snapshot() and the checker stop acting until
     * ready() supplies new cells.
     */
    public void reset()
    {
        if (cell1 != null) { cell1.removeAllViews(); cell1 = null; }
        if (cell2 != null) { cell2.removeAllViews(); cell2 = null; }
        checkRun = false;
    }


    /**
     * The cells are stored before the null checks, so passing a null cell leaves this object inert
     * rather than holding stale views; cell2 must be laid out over cell1 before any item views are
     * added.
     */
    public void ready(final ViewGroup cell1, final ViewGroup cell2, Setting setting, final MainActivity act)
    {
        this.cell1 = cell1;
        this.cell2 = cell2;

        if (cell1 == null) return;
        if (cell2 == null) return;

        // set cell position
        ViewGroup.LayoutParams lp1 = cell1.getLayoutParams();
        ViewGroup.LayoutParams lp2 = cell2.getLayoutParams();
        // cell2 copies cell1's size and position so the page panel covers the title panel exactly
        // and can slide in over it.
        lp2.width = lp1.width;
        lp2.height = lp1.height;
        cell2.setLayoutParams(lp2);
        cell2.setX(cell1.getX());
        cell2.setY(cell1.getY());

        // set visibility
        cell1.setVisibility(View.VISIBLE);
        cell2.setVisibility(View.INVISIBLE);
        // Bringing cell2 to the front makes it draw above cell1 and receive the tap that closes a
        // page.
        cell2.bringToFront();
        cell2.setOnClickListener(this);

        // set default layout attributes
        int side1Top = 232;
        int side1Bottom = 130;
        int side1Gap = 40;
        int side1Margin = 75;
        int side2Head = 65;
        int side2Bottom = 130;
        int side2Tail = 60;
        int side2Margin = 75;

        // load play data
        ArrayList<PlayData> list1 = loadPlayData(setting.getData().play[1]);
        ArrayList<PlayData> list2 = loadPlayData(setting.getData().play[2]);

        // set layout attributes and background
        if (list1.isEmpty() || list2.isEmpty() || !Objects.equals(list1.get(0).type, "image") || !Objects.equals(list2.get(0).type, "image"))
        {
            cell1.setBackgroundColor(Color.WHITE);
            cell2.setBackgroundColor(Color.WHITE);
        }
        else
        {
            File image1 = list1.remove(0).file;
            File image2 = list2.remove(0).file;
            String[] attr;
            // background image names carry the layout attributes as "a_b_c_d.ext"
            try
            {
                // Example: "232_130_40_75.png" gives top 232, bottom 130, gap 40, margin 75. A
                // name with no '.' makes substring throw, and fewer than four parts throws on the
                // array index; either way the catch restores the defaults.
                attr = image1.getName().substring(0, image1.getName().indexOf('.')).split("_");
                side1Top = Integer.parseInt(attr[0]);
                side1Bottom = Integer.parseInt(attr[1]);
                side1Gap = Integer.parseInt(attr[2]);
                side1Margin = Integer.parseInt(attr[3]);
            }
            catch (Exception e)
            {
                side1Top = 232;
                side1Bottom = 130;
                side1Gap = 40;
            }
            try
            {
                attr = image2.getName().substring(0, image2.getName().indexOf('.')).split("_");
                side2Head = Integer.parseInt(attr[0]);
                side2Bottom = Integer.parseInt(attr[1]);
                side2Tail = Integer.parseInt(attr[2]);
                side2Margin = Integer.parseInt(attr[3]);
            }
            catch (Exception e)
            {
                side2Head = 65;
                side2Bottom = 130;
                side2Tail = 60;
                side2Margin = 75;
            }
            // Margin 0 makes loadImage scale the background to the full configured screen width.
            cell1.setBackground(new BitmapDrawable(act.getResources(), loadImage(setting, 0, 0, image1)));
            cell2.setBackground(new BitmapDrawable(act.getResources(), loadImage(setting, 0, 0, image2)));
        }

        // side1 component set

        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);

        ScrollView scroll = new ScrollView(act);
        // The negative bottom padding of side1Gap offsets the gap that every item adds below
        // itself, including the last one.
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setPadding(0, 0, 0, -side1Gap);
        FrameLayout.LayoutParams lp_layout = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        // The inner 10 px side margins plus the scroll view's side1Margin-10 give a total side
        // inset of side1Margin; for example, 65 + 10 = 75.
        lp_layout.setMargins(10, 0, 10, 0);
        scroll.addView(layout, lp_layout);
        FrameLayout.LayoutParams lp_scroll = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        lp_scroll.setMargins(side1Margin-10, side1Top, side1Margin-10, side1Bottom);
        cell1.addView(scroll, lp_scroll);
        // start() and the checker read this tag to scroll the title list back to the top.
        cell1.setTag(scroll);

        // make side1 item
        LayoutInflater inflate = LayoutInflater.from(act);
        View v1;
        // Each title is added to the list, and when list2 has an entry at the same index its page
        // is built and linked to the title.
        for (int i=0; i<list1.size(); i++)
        {
            PlayData pd1 = list1.get(i);

            switch (pd1.type)
            {
                case "text1":
                    v1 = inflate.inflate(R.layout.touch_title_text1, cell1, false);
                    TextView titleText1 = v1.findViewById(R.id.text);
                    titleText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, pd1.font);
                    titleText1.setText(pd1.text);
                    break;

                case "text2":
                    v1 = inflate.inflate(R.layout.touch_title_text2, cell1, false);
                    TextView titleText2 = v1.findViewById(R.id.text);
                    titleText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, pd1.font);
                    titleText2.setText(pd1.text);
                    break;

                case "image":
                    // Title images are fitted to the screen width minus both side margins; for
                    // example, a width of 1080 with margin 75 gives 930 px.
                    Bitmap image = loadImage(setting, side1Margin*2, 0, pd1.file);
                    if (image != null)
                    {
                        v1 = inflate.inflate(R.layout.touch_title_image, cell1, false);
                        ImageView iv = v1.findViewById(R.id.image);
                        iv.setImageBitmap(image);
                    }
                    else
                    {
                        // If the image cannot be decoded, its file name is shown as a text2 title
                        // instead.
                        v1 = inflate.inflate(R.layout.touch_title_text2, cell1, false);
                        TextView fileNameText = v1.findViewById(R.id.text);
                        fileNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pd1.font);
                        fileNameText.setText(pd1.file.getName());
                    }
                    break;

                default:
                    v1 = null;
                    break;
            }
            LinearLayout.LayoutParams lp_item = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lp_item.setMargins(0, 0, 0, side1Gap);
            layout.addView(v1, lp_item);

            // Titles with no matching page get no tag and no click listener, so tapping them does
            // nothing; list2 entries beyond list1's length are never shown.
            if (i > (list2.size() - 1)) continue;
            PlayData pd2 = list2.get(i);

            // make side2 item: layout chosen by title type (side1) and content type (side2)
            View v2;
            // The page layout is chosen from the nine combinations of page type and title type,
            // and the page repeats the title at its top.
            switch (pd2.type)
            {
                case "text1":
                    switch (pd1.type)
                    {
                        case "text1":
                            v2 = inflate.inflate(R.layout.touch_content_text1_text1, cell2, false);
                            TextView titleText1 = v2.findViewById(R.id.title);
                            titleText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, pd1.font);
                            titleText1.setText(pd1.text);
                            break;

                        case "text2":
                            v2 = inflate.inflate(R.layout.touch_content_text2_text1, cell2, false);
                            TextView titleText2 = v2.findViewById(R.id.title);
                            titleText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, pd1.font);
                            titleText2.setText(pd1.text);
                            break;

                        case "image":
                            v2 = inflate.inflate(R.layout.touch_content_image_text1, cell2, false);
                            ImageView titleImage = v2.findViewById(R.id.title);
                            // The title image on a page is set straight from its file URI, without
                            // loadImage's sampling or scaling.
                            titleImage.setImageURI(Uri.fromFile(pd1.file));
                            break;

                        default:
                            v2 = null;
                            break;
                    }
                    TextView contentText1 = v2.findViewById(R.id.content);
                    contentText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, pd2.font);
                    contentText1.setText(pd2.text);
                    break;

                case "text2":
                    switch (pd1.type)
                    {
                        case "text1":
                            v2 = inflate.inflate(R.layout.touch_content_text1_text2, cell2, false);
                            TextView titleText1 = v2.findViewById(R.id.title);
                            titleText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, pd1.font);
                            titleText1.setText(pd1.text);
                            break;

                        case "text2":
                            v2 = inflate.inflate(R.layout.touch_content_text2_text2, cell2, false);
                            TextView titleText2 = v2.findViewById(R.id.title);
                            titleText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, pd1.font);
                            titleText2.setText(pd1.text);
                            break;

                        case "image":
                            v2 = inflate.inflate(R.layout.touch_content_image_text2, cell2, false);
                            ImageView titleImage = v2.findViewById(R.id.title);
                            titleImage.setImageURI(Uri.fromFile(pd1.file));
                            break;

                        default:
                            v2 = null;
                            break;
                    }
                    TextView contentText2 = v2.findViewById(R.id.content);
                    contentText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, pd2.font);
                    contentText2.setText(pd2.text);
                    break;

                case "image":
                    // Page images are fitted to the screen width minus both side2Margin insets.
                    Bitmap contentImage = loadImage(setting, side2Margin*2, 0, pd2.file);
                    if (contentImage != null)
                    {
                        switch (pd1.type)
                        {
                            case "text1":
                                v2 = inflate.inflate(R.layout.touch_content_text1_image, cell2, false);
                                TextView titleText1 = v2.findViewById(R.id.title);
                                titleText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, pd1.font);
                                titleText1.setText(pd1.text);
                                break;

                            case "text2":
                                v2 = inflate.inflate(R.layout.touch_content_text2_image, cell2, false);
                                TextView titleText2 = v2.findViewById(R.id.title);
                                titleText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, pd1.font);
                                titleText2.setText(pd1.text);
                                break;

                            case "image":
                                v2 = inflate.inflate(R.layout.touch_content_image_image, cell2, false);
                                ImageView titleImage = v2.findViewById(R.id.title);
                                titleImage.setImageURI(Uri.fromFile(pd1.file));
                                break;

                            default:
                                v2 = null;
                                break;
                        }
                        ImageView contentImageView = v2.findViewById(R.id.content);
                        contentImageView.setImageBitmap(contentImage);
                    }
                    else
                    {
                        // When the page image fails to decode, the text-page layout for the same
                        // title type is used and a fixed 50 px failure message takes the content's
                        // place.
                        switch (pd1.type)
                        {
                            case "text1":
                                v2 = inflate.inflate(R.layout.touch_content_text1_text2, cell2, false);
                                TextView titleText1 = v2.findViewById(R.id.title);
                                titleText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, pd1.font);
                                titleText1.setText(pd1.text);
                                break;

                            case "text2":
                                v2 = inflate.inflate(R.layout.touch_content_text2_text2, cell2, false);
                                TextView titleText2 = v2.findViewById(R.id.title);
                                titleText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, pd1.font);
                                titleText2.setText(pd1.text);
                                break;

                            case "image":
                                v2 = inflate.inflate(R.layout.touch_content_image_text2, cell2, false);
                                ImageView titleImage = v2.findViewById(R.id.title);
                                titleImage.setImageURI(Uri.fromFile(pd1.file));
                                break;

                            default:
                                v2 = null;
                                break;
                        }
                        TextView failureText = v2.findViewById(R.id.content);
                        failureText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
                        failureText.setText("Image loading failed");
                    }
                    break;

                default:
                    v2 = null;
                    break;
            }

            // A page type with no case leaves v2 null, so the title gets no page.
            if (v2 == null) continue;

            // Each margin block sits in its own try so that a layout lacking the view (null) or
            // using other layout params (cast failure) keeps its inflated margins without
            // affecting the later blocks.
            View title = v2.findViewById(R.id.title_wrapper);
            try {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
                lp.topMargin = side2Head;
                lp.bottomMargin = side2Tail;
                lp.leftMargin = side2Margin;
                lp.rightMargin = side2Margin;
                title.setLayoutParams(lp);
            }
            catch (Exception e) {}

            View content = v2.findViewById(R.id.content_wrapper);
            try {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content.getLayoutParams();
                lp.topMargin = 0;
                lp.bottomMargin = side2Bottom;
                // The wrapper's side2Margin-10 plus the content's own 10 px below gives a total
                // side inset of side2Margin, the same scheme as the title panel.
                lp.leftMargin = side2Margin-10;
                lp.rightMargin = side2Margin-10;
                content.setLayoutParams(lp);
            }
            catch (Exception e) {}

            content = v2.findViewById(R.id.content);
            try {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
                lp.topMargin = 0;
                lp.bottomMargin = 0;
                lp.leftMargin = 10;
                lp.rightMargin = 10;
                content.setLayoutParams(lp);
            }
            catch (Exception e) {}

            // Every page is stacked full-size inside cell2; onClick shows only the one linked to
            // the tapped title.
            cell2.addView(v2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The title view's tag holds its page, which onClick reads back.
            v1.setTag(v2);
            v1.setOnClickListener(this);
        }

        // Any user interaction in the activity pushes the 60 s idle timeout back.
        act.setOnUserInteraction(
            new Runnable()
            {
                @Override
                public void run()
                {
                    checkLast = System.currentTimeMillis();
                }
            }
        );
    }

    /**
     * Works like the margin overload but targets the full configured width and height and returns
     * the sampled bitmap without rescaling it.
     */
    private Bitmap loadImage(Setting setting, File file)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = 1;
            // inSampleSize rises while the image is more than (n+1) times the target in both
            // dimensions; the loop stops at once if either target dimension is 0 or less.
            while (setting.getData().width > 0 && (options.outWidth > (setting.getData().width * (options.inSampleSize+1))))
            {
                if (setting.getData().height > 0 && (options.outHeight > (setting.getData().height * (options.inSampleSize+1))))
                {
                    options.inSampleSize++;
                }
                else break;
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
        catch (Exception e) {}
        return null;
    }

    private Bitmap loadImage(Setting setting, int marginWidth, int marginHeight, File file)
    {
        // The target is the configured screen size less the margins, so a margin at least as large
        // as the screen size turns off subsampling.
        int width = setting.getData().width-marginWidth;
        int height = setting.getData().height-marginHeight;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = 1;
            // Example: a 4000x3000 image with a 1000x800 target gives n=1 (4000>2000, 3000>1600),
            // then n=2 (4000>3000, 3000>2400), then stops because 4000 is not greater than 4000,
            // leaving 3.
            while (width > 0 && (options.outWidth > (width * (options.inSampleSize+1))))
            {
                if (height > 0 && (options.outHeight > (height * (options.inSampleSize+1))))
                {
                    options.inSampleSize++;
                }
                else break;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // With marginHeight 0, the decoded bitmap is rescaled to exactly the target width
            // while keeping its aspect ratio; for example, 1333x1000 to width 930 gives a height
            // of 930000/1333 = 697. A null decode or a non-positive width throws here and is
            // caught, so null is returned.
            if (marginHeight == 0 && width != bitmap.getWidth())
            {
                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
                // The sampled bitmap is recycled right away because only the scaled copy is
                // returned.
                bitmap.recycle();
                return newBitmap;
            }
            return bitmap;
        }
        catch (Exception e) {}
        return null;
    }

    /**
     * Reads one entry per line from .playinfo.txt. Fields are split on "˽": 0 is the type, 2 the
     * font size, 6 the image path, 7 the text with escaped "\n" turned into newlines. Unknown
     * types are skipped. Any error ends parsing and returns the entries read so far; the reader is
     * closed either way.
     */
    private ArrayList<PlayData> loadPlayData(String dirPath)
    {
        ArrayList<PlayData> list = new ArrayList<>();
        BufferedReader br = null;
        try
        {
            // Each play list lives in its own folder under DispY/playlist in public external
            // storage, and image paths are resolved against that folder.
            File playlistDir = Environment.getExternalStoragePublicDirectory("DispY/playlist/" + dirPath);
            br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(playlistDir, ".playinfo.txt")), "UTF-8"));
            String line;
            while (true)
            {
                line = br.readLine();
                if (line == null) break;
                // A line with fewer fields than its type reads throws on the array index, which
                // ends parsing for the whole file.
                String[] arg = line.split("˽");
                switch (arg[0])
                {
                    case "text1":
                    {
                        PlayData pd = new PlayData();
                        pd.type = arg[0];
                        pd.font = Integer.parseInt(arg[2]);
                        pd.text = arg[7].replace("\\n", "\n").trim();
                        list.add(pd);
                        continue;
                    }
                    case "text2":
                    {
                        PlayData pd = new PlayData();
                        pd.type = arg[0];
                        pd.font = Integer.parseInt(arg[2]);
                        pd.text = arg[7].replace("\\n", "\n").trim();
                        list.add(pd);
                        continue;
                    }
                    case "image":
                    {
                        PlayData pd = new PlayData();
                        pd.type = arg[0];
                        // Only the file name from the stored path is kept, so images must sit
                        // directly in the playlist folder.
                        pd.file = new File(playlistDir, Util.getFileName(arg[6]));
                        list.add(pd);
                        continue;
                    }
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        finally { try { if (br != null) br.close(); } catch (Exception e) {} }

        return list;
    }

    /**
     * Shows the title list scrolled to the top with no page open and enables the idle return; it
     * has no effect before ready() or after reset().
     */
    public void start()
    {
        if (cell1 == null) return;
        if (cell2 == null) return;
        cell1.setVisibility(View.VISIBLE);
        cell2.setVisibility(View.INVISIBLE);
        ScrollView scrollView = (ScrollView) cell1.getTag();
        if (scrollView != null) scrollView.scrollTo(0, 0);
        checkRun = true;
    }

    /**
     * draw() paints a view in its own coordinates, so the canvas is moved to each cell's position
     * first, and save/restore keeps the offsets from adding up between the two cells.
     */
    public void snapshot(Canvas canvas)
    {
        if (cell1 == null) return;
        if (cell2 == null) return;
        if (cell1.getVisibility() == View.VISIBLE)
        {
            canvas.save();
            canvas.translate((int) cell1.getX(), (int) cell1.getY());
            cell1.draw(canvas);
            canvas.restore();
        }
        if (cell2.getVisibility() == View.VISIBLE)
        {
            canvas.save();
            canvas.translate((int) cell2.getX(), (int) cell2.getY());
            cell2.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onClick(View view)
    {
        // A tap on the open page shows the list beneath, then slides cell2 right by its width over
        // 150 ms. At the end cell2 is hidden and its offset cleared, so the next slide-in starts
        // from a clean state.
        if (view == cell2)
        {
            cell1.setVisibility(View.VISIBLE);
            cell2.animate().setDuration(150).translationX(cell2.getWidth()).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable()
            {
                @Override
                public void run()
                {
                    cell2.setVisibility(View.INVISIBLE);
                    cell2.setTranslationX(0);
                }
            });
        }
        else
        {
            // Any other clicked view is a title whose tag holds its page.
            View target = (View) view.getTag();
            if (target != null)
            {
                View v;
                for (int i=0; i<cell2.getChildCount(); i++)
                {
                    v = cell2.getChildAt(i);
                    // Only the tapped title's page stays visible among the stacked pages, and
                    // every page's content wrapper is scrolled back to the top.
                    if (v == target) v.setVisibility(View.VISIBLE);
                    else v.setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.content_wrapper).scrollTo(0, 0);
                }
                // cell2 starts one width to the right and slides to 0, and cell1 is hidden only
                // once the slide ends so the list stays visible under the moving panel.
                cell2.setTranslationX(cell2.getWidth());
                cell2.setVisibility(View.VISIBLE);
                cell2.animate().setDuration(150).translationX(0).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        cell1.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }
}
