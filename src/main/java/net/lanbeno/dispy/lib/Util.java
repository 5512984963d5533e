/*
 * Small static string helpers for file paths.
 */
package net.lanbeno.dispy.lib;

public class Util {
    /**
     * The file's name without its folders.
     */
    public static String getFileName(String path) {
        // With no slash, lastIndexOf gives -1 and -1 + 1 = 0, so the whole path comes back; a
        // trailing slash yields an empty string.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
