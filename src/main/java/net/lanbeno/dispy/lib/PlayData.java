/*
 * Plain holder for one playlist entry, with no behaviour of its own.
 */
package net.lanbeno.dispy.lib;

import java.io.File;

/**
 * One entry of a playlist: its type (text1, text2 or image), font size, text and image file.
 */
public class PlayData {
    public String type;
    public int font;
    public String text;
    public File file;
}
