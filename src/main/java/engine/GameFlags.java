package engine;

/**
 * The stage's tile map and the screen flags. The stage loader fills the map: one byte a tile,
 * row by row. Tile 3 is solid, 4 and up is floor that is passed from below and beside, 0 is empty.
 */
public class GameFlags {

   /** Answers 3 for columns outside the map, so the map ends in walls, and 0 for rows outside it. */
   public static int tileAt(int col, int row) {
      if(col < 0 || col >= mapTilesX[0]) {
         return 3;
      }

      if(row < 0 || row >= mapTilesY[0]) {
         return 0;
      }

      return tiles[row * mapTilesX[0] + col];
   }

   public static int tileWidth = 16;
   public static int tileHeight = 16;
   public static int[] mapTilesX = new int[1];
   public static int[] mapTilesY = new int[1];
   /** The stage's width in tiles. */
   public static int[] levelSize = new int[1];
   public static byte[] tiles = new byte[0];
   /** The transition screen is shown instead of the world. */
   public static boolean transition = false;
   /** Set by a camera snap; the map drawing clears it. */
   public static boolean fullRedraw = false;
}
