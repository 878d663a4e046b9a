/*
 * Paints one frame with Controller.paintScreen into a 240x320 offscreen image and checks pixels of
 * each layer. It checks the tint fill, the tiles, the actors' boxes, a shot, a damage popup, the
 * health and power bars, the one-frame life of a tint, and the transition and menu screens.
 */
package unnamed;

import static org.junit.Assert.*;

import engine.GameFlags;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** One painted frame, read back pixel by pixel. */
public class DrawTest {
   Image screen;

   /**
    * Masks off the alpha byte so that pixels compare with plain 0xRRGGBB colours.
    */
   private int rgb(int x, int y) {
      int[] pixel = new int[1];
      screen.getRGB(pixel, 0, 1, x, y, 1, 1);
      return pixel[0] & 0xffffff;
   }

   /**
    * Counts the pixels of exactly this colour in a w by h rectangle at (x, y); text checks use it
    * because glyph pixels have no fixed position.
    */
   private int count(int colour, int x, int y, int w, int h) {
      int n = 0;
      for(int i = x; i < x + w; ++i) {
         for(int j = y; j < y + h; ++j) {
            n += rgb(i, j) == colour ? 1 : 0;
         }
      }

      return n;
   }

   /**
    * Points the shared Graphics at the test image, so paintScreen and every Sprite draw call land
    * there.
    */
   private void paint() {
      Controller.graphics = screen.getGraphics();
      cMIDlet.game.paintScreen();
   }

   @Test
   public void aFrameShowsTintTilesActorsShotsPopupsAndBars() throws Exception {
      Play.stage(0);
      screen = Image.createImage(240, 320);
      Play.frames(1);
      Actor player = Play.player();
      Actor walker = SpriteWorld.sprites[1];
      Controller.power = 60;
      player.setState(26, 1);
      Play.frames(1);
      walker.posX = (SpriteWorld.cameraX + 180) << 8;
      walker.sprite.addEffect(Play.x(walker), Play.y(walker) - 60, 51);
      // The bar is read at paint time: 50 * 100 / POWER_MAX gives 50 pixels from x = 5, so x = 50
      // is blue and x = 60 is not.
      Controller.power = 50;
      paint();
      int px = Play.x(player) - SpriteWorld.cameraX;
      assertEquals("tint", 0x000000, rgb(120, 100));
      assertEquals("ground tile", 0x806040, rgb(10, 300));
      assertEquals("the player's box", 0x3070ff, rgb(px, 270));
      assertEquals("its shot", 0x3070ff, rgb(px + 44 + 3, 260));
      assertEquals("the walker's box", 0xe04040, rgb(Play.x(walker) - SpriteWorld.cameraX, 270));
      assertTrue("the damage popup", count(0xffff00, Play.x(walker) - SpriteWorld.cameraX - 20, 190, 40, 40) > 0);
      assertEquals("health", 0xff0000, rgb(100, 6));
      assertEquals("power", 0x00a0ff, rgb(50, 11));
      assertFalse(rgb(60, 11) == 0x00a0ff);
      Controller.setTint(0x0000ff);
      paint();
      assertEquals(0x0000ff, rgb(120, 100));
      paint();
      // paintScreen sets tint back to black after using it, so the second paint shows black again.
      assertEquals("a tint holds for one frame", 0, rgb(120, 100));
      GameFlags.transition = true;
      paint();
      assertEquals("transition screen", 0, rgb(120, 100));
      assertTrue(count(0xffffff, 60, 140, 120, 30) > 0);
      Controller.scene = 0;
      paint();
      assertTrue("menu", count(0xffffff, 50, 70, 140, 80) > 0);
   }
}
