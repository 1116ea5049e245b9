/*
 * One frame of a sprite set, as BaseCanvas loads it. The art is a blank placeholder: each frame
 * is a plain box of its size in one colour (fully transparent colours draw nothing).
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Set only around the marker and arrow draws; nothing reads it.
     */
    public static boolean uiMode;
    public int width;
    public int height;
    /**
     * Top-left of the frame relative to the point it is drawn at.
     */
    public int offsetX;
    public int offsetY;
    public int color;

    /**
     * Draws the frame at (x, y). Flag 2 mirrors it in x and flag 1 in y, about the draw point.
     */
    public void draw(Graphics g, int x, int y, int flags) {
        if ((color >>> 24) == 0) {
            return;
        }
        int left = (flags & 2) != 0 ? x - offsetX - width : x + offsetX;
        int top = (flags & 1) != 0 ? y - offsetY - height : y + offsetY;
        g.setColor(color & 0xFFFFFF);
        g.fillRect(left, top, width, height);
    }
}
