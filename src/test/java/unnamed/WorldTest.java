/*
 * Replaces stage 0's map with an 8 × 8 tile grid and moves a bare Actor, using the player's
 * sprite, with moveStep to check how it collides. In the grid, 3 is solid from every side, 4 is a
 * floor that can be passed from below but stood on from above, and 0 is empty. Velocities are in
 * 1/256 px, so 1024 moves 4 px a step. The hitbox reaches 14 px to each side and 45 px up from the
 * feet, so a wall stops the actor with x 14 px away from it.
 */
package unnamed;

import static org.junit.Assert.*;

import engine.GameFlags;
import org.junit.Before;
import org.junit.Test;

/** The tile map of engine.GameFlags as Actor's wall probes read it. */
public class WorldTest {
   Actor actor;

   @Before
   public void smallMap() throws Exception {
      Play.stage(0);
      String[] rows = {
         "00000000",
         "00000000",
         "00030000",
         "00030000",
         "00030440",
         "00030000",
         "00000000",
         "33333300"};
      // The width is written to both mapTilesX and levelSize.
      GameFlags.mapTilesX[0] = GameFlags.levelSize[0] = 8;
      GameFlags.mapTilesY[0] = 8;
      GameFlags.tiles = new byte[64];
      for(int i = 0; i < 64; ++i) {
         // The grid is row-major: the tile at row r and column c sits at index r × 8 + c, and each
         // digit character becomes its numeric byte.
         GameFlags.tiles[i] = (byte)(rows[i / 8].charAt(i % 8) - '0');
      }

      actor = new Actor();
      actor.sprite = SpriteWorld.kindSprites[0];
      actor.setState(0, 1);
   }

   private void place(int x, int y, int velX, int velY) {
      actor.posX = x << 8;
      actor.posY = y << 8;
      actor.velX = velX;
      actor.velY = velY;
   }

   @Test
   public void fallingOntoSolidLandsOnePixelAboveIt() {
      // Starting at x 20, which is column 1, the actor falls 4 px a step onto row 7's solid tile.
      // It lands at 7 × 16 − 1 = 111 with velY cleared, and wallBelow holds the tile code 3.
      place(20, 40, 0, 1024);
      for(int i = 0; i < 30; ++i) {
         actor.moveStep(false);
      }

      assertEquals(7 * 16 - 1, Play.y(actor));
      assertEquals(0, actor.velY);
      assertEquals(3, actor.wallBelow);
   }

   @Test
   public void floorTilesArePassedFromBelowAndStoodOnFromAbove() {
      // At x 88, column 5, the actor rises from y 100 through row 4's floor tile. Falling back, it
      // stops on top of that tile at 4 × 16 − 1 = 63.
      place(88, 100, 0, -1024);
      for(int i = 0; i < 10; ++i) {
         actor.moveStep(false);
      }

      assertTrue("went up through row 4", Play.y(actor) < 64);
      actor.velY = 1024;
      for(int i = 0; i < 10; ++i) {
         actor.moveStep(false);
      }

      assertEquals(4 * 16 - 1, Play.y(actor));
      assertTrue(actor.checkWallY(1, true));
   }

   @Test
   public void solidTilesBesideAndTheMapEndsStopIt() {
      // At y 90 (row 5), moving right stops the actor where its right side meets the solid column
      // 3 at x 48, at 48 − 1 − 14 = 33. On row 6 it is stopped only by the map's ends: at 14 on
      // the left, and at 8 × 16 − 1 − 14 = 113 on the right.
      place(20, 90, 1024, 0);
      for(int i = 0; i < 10; ++i) {
         actor.moveStep(false);
      }

      assertEquals("against the column 3 wall", 3 * 16 - 1 - 14, Play.x(actor));
      place(20, 111, -1024, 0);
      for(int i = 0; i < 10; ++i) {
         actor.moveStep(false);
      }

      assertEquals("against the map's left end", 14, Play.x(actor));
      place(100, 111, 1024, 0);
      for(int i = 0; i < 10; ++i) {
         actor.moveStep(false);
      }

      assertEquals("against the map's right end", 8 * 16 - 1 - 14, Play.x(actor));
   }

   @Test
   public void belowTheLastRowItKeepsFalling() {
      // At x 110 the hitbox covers columns 6 and 7, which are empty on rows 5 to 7. The actor
      // therefore falls past 8 × 16 + 45 = 173, where its whole body is below the map, and velY
      // stays at 1024.
      place(110, 100, 0, 1024);
      for(int i = 0; i < 30; ++i) {
         actor.moveStep(false);
      }

      assertTrue(Play.y(actor) > 8 * 16 + 45);
      assertEquals(1024, actor.velY);
   }
}
