/**
 * The play field's edges in pixels, which bound the ball and bat.
 */
public class ClipRegion {

    public int left, top, right, bottom;

    public ClipRegion(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
