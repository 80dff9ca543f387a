/*
 * Loads an image resource into a short array and draws it through Nokia DirectGraphics, from a
 * wrapped Graphics, a given DirectGraphics, or the shared Game.directGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class PixelSprite {

  public short[] pixels;
  public int width, height;

  public PixelSprite(String res) {
    pixels = Game.resourceLoader.loadPixels(res);
    System.gc();
    // Size is read after loadPixels, since these getters take no resource argument.
    width = Game.resourceLoader.getImageWidth();
    height =  Game.resourceLoader.getImageHeight();
  }

  // pixel data is in 4444 ARGB format (DirectGraphics.TYPE_USHORT_4444_ARGB)
  public void draw(Graphics gr, int x, int y) {
    DirectGraphics dg = DirectUtils.getDirectGraphics(gr);
    // Offset 0 and scan length width read width*height entries, and manipulation 0 draws
    // unrotated.
    dg.drawPixels(pixels, true, 0, width, x, y, width, height, 0, 4444);
  }

  public void draw(DirectGraphics dg, int x, int y) {
    dg.drawPixels(pixels, true, 0, width, x, y, width, height, 0, 4444);
  }

  public void drawOnScreen(int x, int y) {
    Game.directGraphics.drawPixels(pixels, true, 0, width, x, y, width, height, 0, 4444);
  }
}
