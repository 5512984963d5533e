/*
 * Plain data holder for one client's settings, filled and saved by Setting. SettingTest shows
 * name, owner, numW and the play slots surviving a save and reload.
 */
package net.lanbeno.dispy.lib;

/**
 * A signage client as the server knows it: its name, screen, layout of cells and the plays in
 * them. An empty name marks a client that has not been set up.
 */
public class ClientData {
    public int version = 82;
    public String id;
    public String name = "";
    public int width;
    public int height;
    public int rotate;
    public int unionx;
    public int uniony;
    public int unionw;
    public int unionh;
    public int numW = 1;
    public int numH = 1;
    public boolean clock = true;
    public String clockpos = "0rc";
    public String background;
    public String bgm;
    public int type = 1;
    /**
     * cell and play each have four slots; SettingTest shows the preference play_1 landing in
     * play[1].
     */
    public int[] cell = new int[4];
    public String[] play = new String[4];
    public String owner = "";
}
