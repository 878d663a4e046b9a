/*
 * Keeps the map's objects as 19-byte records in a byte buffer and turns them into Actors only
 * while they lie near the 240x320 view, mostly from a fixed pool of 100 actors. loadMap builds the
 * buffers and per-entry bounds. updateVisibility creates entries as they come into view, writes
 * leaving ones back to currentData and frees them, and render draws the live ones. moveCamera
 * follows a target actor each frame, clamps the view and the player, and advances Controller's
 * stage when edge or goal conditions hold. All state is static, so the constructor must run once
 * to fill the pool before any sprite is created.
 */
package unnamed;

import engine.GameFlags;
import engine.Draw;

public class SpriteWorld {

   /**
    * Fills the static pool with 100 unowned Actors; allocPoolSlot and freePoolSlot index into it,
    * so this must run first.
    */
   public SpriteWorld() {
      for(int i = 0; i < 100; ++i) {
         spritePool[i] = new Actor();
         poolOwner[i] = -1;
         poolUsed[i] = false;
      }

   }

   static Actor createSprite(int index) {
      Actor actor = allocPoolSlot(index);
      sprites[index] = actor;
      // Restores the whole working buffer from the loaded map, not just this entry's 19 bytes,
      // before the record at spriteDataOffsets[index] is read.
      System.arraycopy(originalData, 0, currentData, 0, originalData.length);
      actor.loadFromData(currentData, spriteDataOffsets[index]);
      return actor;
   }

   /**
    * Hands out the first free pool slot, tagged with owner so freePoolSlot can find it. Returns
    * null when all 100 slots are in use.
    */
   static Actor allocPoolSlot(int owner) {
      for(int slot = 0; slot < 100; ++slot) {
         if(!poolUsed[slot]) {
            poolOwner[slot] = (short)owner;
            poolUsed[slot] = true;
            // Slots are reset when handed out, so a slot marked free by reset(), which does not
            // reset actors, still comes back fresh.
            spritePool[slot].reset();
            return spritePool[slot];
         }
      }

      return null;
   }

   /**
    * Drops kind images and every instantiated mode-0 entry except entry 0, then marks all pool
    * slots free and unowned in one pass; mode-1 actors and entry 0 stay in sprites.
    */
   public void reset() {
      int i;
      if(kindSprites != null) {
         for(i = 0; i < kindSprites.length; ++i) {
            kindSprites[i].image = null;
         }
      }

      if(sprites != null) {
         for(i = 0; i < spriteCount; ++i) {
            if(sprites[i] != null) {
               if(i >= 1 && sprites[i].mode == 0) {
                  sprites[i] = null;
               }
            }
         }
      }

      for(int slot = 0; slot < 100; ++slot) {
         poolOwner[slot] = -1;
         poolUsed[slot] = false;
      }

   }

   /**
    * Rebuilds the scene from the loaded map: reloads kind images, discards working and saved
    * changes, reloads each live actor, creates every entry visible from the current camera, then
    * snaps the camera to Controller.cameraTarget and steps the player once.
    */
   public void updateAll() {
      int i;
      for(int kind = 0; kind < kindSprites.length; ++kind) {
         kindSprites[kind].load();
      }

      // Both the working and saved buffers go back to the loaded map, so any snapshot taken by
      // syncSnapshot is discarded.
      System.arraycopy(originalData, 0, currentData, 0, originalData.length);
      System.arraycopy(originalData, 0, savedData, 0, originalData.length);
      placeholderSprite.reset();

      Actor actor;
      // Only entry 0 is reset here; the other live actors get their state from loadFromData below.
      for(i = 0; i < 1; ++i) {
         actor = sprites[i];
         actor.reset();
      }

      for(i = 0; i < spriteCount; ++i) {
         actor = sprites[i];
         if(actor != null) {
            actor.loadFromData(currentData, spriteDataOffsets[i]);
         }
      }

      // Runs after the reload loop, so entries created here are loaded once, by createSprite.
      for(i = 0; i < spriteCount; ++i) {
         if(isVisible(cameraX, cameraY, i) && sprites[i] == null) {
            createSprite(i);
         }
      }

      moveCamera(true, sprites[Controller.cameraTarget]);
      sprites[Controller.playerIndex].moveStep(true);
   }

   /**
    * Trailing bytes that do not fill a whole 19-byte entry are ignored: length 100 gives 5 entries
    * and leaves 5 bytes unused. Always returns 0.
    */
   public int loadMap(byte[] data, int length) {
      originalData = new byte[length];
      savedData = new byte[length];
      currentData = new byte[length];
      System.arraycopy(data, 0, currentData, 0, length);
      System.arraycopy(currentData, 0, originalData, 0, length);
      // each entry takes 19 bytes: type at +0, x at +7, y at +9
      spriteCount = length / 19;
      spriteDataOffsets = new int[spriteCount];
      spriteBounds = new int[spriteCount][];
      sprites = new Actor[spriteCount];

      int offset;
      for(int i = 0; i < spriteCount; ++i) {
         offset = 19 * i;
         spriteDataOffsets[i] = offset;
         // Entry 0 always gets an Actor. The listed type codes get mode 1, which reset() and
         // syncSnapshot keep alive.
         if(i < 1) {
            sprites[i] = new Actor();
         } else if(currentData[offset] == 1 || currentData[offset] == 21 || currentData[offset] == 3 || currentData[offset] == 9 || currentData[offset] == 12 || currentData[offset] == 23 || currentData[offset] == 24 || currentData[offset] == 25) {
            sprites[i] = new Actor();
            sprites[i].mode = 1;
         }

         // Bounds are {minX, minY, maxX, maxY}: the entry's position widened by 150 px on each
         // side, so x = 400 gives 250..550.
         spriteBounds[i] = new int[4];
         spriteBounds[i][0] = Controller.readShort(currentData, offset + 7) - 150;
         spriteBounds[i][1] = Controller.readShort(currentData, offset + 9) - 150;
         spriteBounds[i][2] = Controller.readShort(currentData, offset + 7) + 150;
         spriteBounds[i][3] = Controller.readShort(currentData, offset + 9) + 150;
      }

      return 0;
   }

   /**
    * Draws from the last entry down in two passes, so actors of kind 3 land on top of all others;
    * the second pass also paints each active actor's sprite. During a transition only the screen
    * drawing runs.
    */
   public void render() {
      Actor actor;
      int i;
      if(GameFlags.transition) {
         Draw.drawScreen(Controller.graphics, 0);
      } else {
         for(i = spriteCount - 1; i >= 0; --i) {
            actor = sprites[i];
            if(actor != null && actor.flags[3] && actor.kind != 3) {
               actor.draw(cameraX, cameraY);
            }
         }

         for(i = spriteCount - 1; i >= 0; --i) {
            actor = sprites[i];
            if(actor != null && actor.flags[3]) {
               if(actor.kind == 3) {
                  actor.draw(cameraX, cameraY);
               }

               actor.sprite.paint();
            }
         }

         // Leaves the clip set to the full 240x320 screen.
         Controller.graphics.setClip(0, 0, 240, 320);
      }

   }

   /**
    * True when the view with top-left (x, y) overlaps the entry's bounds box. Example: bounds x
    * 250..550 and x = 10 gives 10 + 240 = 250 >= 250, so it is visible.
    */
   public boolean isVisible(int x, int y, int index) {
      return x <= spriteBounds[index][2] && y <= spriteBounds[index][3] && x + 240 >= spriteBounds[index][0] && y + 320 >= spriteBounds[index][1];
   }

   /**
    * Scans from the last entry down and returns the first active actor of kind below 1, other than
    * source, that source.collidesWith; null when none does.
    */
   static Actor findOverlappingSprite(Actor source) {
      for(int i = spriteCount - 1; i >= 0; --i) {
         Actor other = sprites[i];
         if(other != null && other.flags[3] && other != source && other.kind < 1 && source.collidesWith(other)) {
            return other;
         }
      }

      return null;
   }

   /**
    * Out-of-view entries are released unless they are entry 0, have flags[2] set or equal
    * placeholderSprite; released entries skip update this frame. The camera then eases toward its
    * target.
    */
   public void updateVisibility() {
      for(int i = spriteCount - 1; i >= 0; --i) {
         Actor actor = sprites[i];
         if(isVisible(cameraX, cameraY, i)) {
            if(actor == null) {
               actor = createSprite(i);
            }
         } else if(actor != null && i >= 1 && !actor.flags[2] && !actor.equals(placeholderSprite)) {
            releaseSprite(i);
            continue;
         }

         if(actor != null) {
            actor.update(cameraX, cameraY);
         }
      }

      moveCamera(false, sprites[Controller.cameraTarget]);
   }

   /**
    * While Controller.isLocked() is true nothing is released and the actor stays live; otherwise
    * its state goes into its record in currentData before the slot is freed.
    */
   public void releaseSprite(int index) {
      if(Controller.isLocked()) {
         return;
      }

      sprites[index].saveToData(currentData, spriteDataOffsets[index]);
      sprites[index] = null;
      freePoolSlot(index);
   }

   /**
    * Frees the first slot whose recorded owner matches; only poolUsed is cleared, poolOwner keeps
    * its value.
    */
   static void freePoolSlot(int owner) {
      for(int slot = 0; slot < 100; ++slot) {
         if(poolOwner[slot] == owner) {
            poolUsed[slot] = false;
            spritePool[slot].reset();
            return;
         }
      }

   }

   /**
    * Turns the remaining distance to the camera target into this frame's step. A distance within
    * the target's speed is taken whole; otherwise the part beyond that speed moves 1, 2 or 8 px
    * (under 8, under 16, else), plus the speed when it points the same way. Example: delta 20,
    * velocity 3 gives 17, then 8, then 11; delta -20, velocity 3 gives -8.
    */
   private static int clampDelta(int delta, int velocity) {
      if(Math.abs(delta) > Math.abs(velocity)) {
         if(velocity != 0 && delta / velocity > 0) {
            delta -= velocity;
         }

         if(delta > 0) {
            if(delta < 8) {
               delta = 1;
            } else if(delta < 16) {
               delta = 2;
            } else {
               delta = 8;
            }

            if(velocity > 0) {
               delta += velocity;
            }
         } else {
            if(delta > -8) {
               delta = -1;
            } else if(delta > -16) {
               delta = -2;
            } else {
               delta = -8;
            }

            if(velocity < 0) {
               delta += velocity;
            }
         }
      }

      return delta;
   }

   /**
    * Unlike findOverlappingSprite, this has no kind filter and does not skip source itself.
    */
   static boolean overlapsAny(Actor source) {
      for(int i = spriteCount - 1; i >= 0; --i) {
         Actor other = sprites[i];
         if(other != null && other.flags[3] && source.hitboxOverlaps(other)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Saving hides the placeholder, writes every live actor into currentData and copies it to
    * savedData. Restoring copies savedData back and drops every instantiated mode-0 entry except
    * entry 0, freeing its slot; actors that stay keep their in-memory state.
    */
   static void syncSnapshot(boolean save) {
      int i = 0;
      if(save) {
         if(placeholderSprite != null) {
            placeholderSprite.flags[3] = false;
         }

         while(i < spriteCount) {
            if(sprites[i] != null) {
               sprites[i].saveToData(currentData, spriteDataOffsets[i]);
            }

            ++i;
         }

         System.arraycopy(currentData, 0, savedData, 0, currentData.length);
      } else {
         System.arraycopy(savedData, 0, currentData, 0, currentData.length);

         while(i < spriteCount) {
            if(sprites[i] != null && !sprites[i].equals(sprites)) {
               if(i >= 1 && sprites[i].mode == 0) {
                  sprites[i] = null;
                  freePoolSlot(i);
               }
            }

            ++i;
         }

         if(placeholderSprite != null) {
            placeholderSprite.flags[3] = false;
         }
      }

   }

   /**
    * Queues 2 * amount shake frames per axis. Keeping the old parity preserves a pending +8 that
    * undoes an earlier -8: count 3 with amount 2 becomes 5, whose steps net +8.
    */
   static void addVibration(int amount) {
      shakeCountX %= 2;
      shakeCountY %= 2;
      shakeCountX += amount << 1;
      shakeCountY += amount << 1;
   }

   /**
    * With -1, -1 the camera is pinned horizontally where it is; otherwise minX is raised to at
    * least 0 and maxX cut to the map's pixel width minus 240. boundsSet then blocks moveCamera's
    * right-edge advance for stages below 2, 4 to 6 and 9.
    */
   public static void setBounds(int minX, int maxX) {
      if(minX == -1 && maxX == -1) {
         minCameraX = cameraX;
         maxCameraX = cameraX;
      } else {
         minCameraX = minX;
         if(minCameraX < 0) {
            minCameraX = 0;
         }

         maxCameraX = maxX;
         if(maxCameraX > GameFlags.mapTilesX[0] * GameFlags.tileWidth - 240) {
            maxCameraX = GameFlags.mapTilesX[0] * GameFlags.tileWidth - 240;
         }
      }

      boundsSet = true;
   }

   public static void resetBounds() {
      minCameraX = 0;
      maxCameraX = GameFlags.mapTilesX[0] * GameFlags.tileWidth - 240;
      boundsSet = false;
   }

   /**
    * Positions are fixed point with 8 fractional bits, so >> 8 gives pixels and -120/-160 centre
    * the target in the view. snap jumps there and requests a full redraw; otherwise, unless
    * target.busy, the camera steps by clampDelta and shake is added. Clamping and stage checks run
    * in both cases.
    */
   static void moveCamera(boolean snap, Actor target) {
      int targetX = -1;
      int targetY = -1;
      if(targetX == -1) {
         // Under auto-scroll the aim is 120 px short of the map's right end, so the view keeps
         // moving right.
         if(Controller.autoScroll && !snap) {
            targetX = GameFlags.mapTilesX[0] * GameFlags.tileWidth - 120;
         } else {
            targetX = (target.posX >> 8) - 120;
         }

         targetY = (target.posY >> 8) - 160;
         // A target of kind below 1 gets a lead: a fixed 24 px under auto-scroll, otherwise its
         // leadX, plus leadY vertically. From here on, targetX and targetY are offsets
         // from the current camera.
         if(target.kind < 1) {
            if(Controller.autoScroll) {
               targetX += 24 - cameraX;
            } else {
               targetX += target.leadX - cameraX;
            }

            targetY += target.leadY - cameraY;
         } else {
            targetX -= cameraX;
            targetY -= cameraY;
         }
      }

      if(snap) {
         GameFlags.fullRedraw = true;
         cameraX += targetX;
         cameraY += targetY;
      } else if(!target.busy) {
         int stepX = clampDelta(targetX, target.velX >> 8);
         int stepY = clampDelta(targetY, target.velY >> 8);
         if(Controller.autoScroll) {
            target.posX += stepX << 8;
         }

         cameraX += stepX;
         cameraY += stepY;
         // Shake adds 8 on odd counts and subtracts 8 on even ones, one count per frame.
         if(shakeCountY > 0) {
            cameraY = shakeCountY % 2 == 1?cameraY + 8:cameraY - 8;
            --shakeCountY;
         }

         if(shakeCountX > 0) {
            cameraX = shakeCountX % 2 == 1?cameraX + 8:cameraX - 8;
            --shakeCountX;
         }
      }

      if(cameraX < minCameraX) {
         cameraX = minCameraX;
      }

      // Keeps the player at least 16 px right of the view's left edge under auto-scroll, or of
      // minCameraX otherwise, and under auto-scroll also 16 px inside the right edge.
      if(Controller.autoScroll) {
         if(sprites[Controller.playerIndex].posX >> 8 < cameraX + 16) {
            sprites[Controller.playerIndex].posX = cameraX + 16 << 8;
         }
      } else if(sprites[Controller.playerIndex].posX >> 8 < minCameraX + 16) {
         sprites[Controller.playerIndex].posX = minCameraX + 16 << 8;
      }

      if(Controller.autoScroll && sprites[Controller.playerIndex].posX >> 8 >= cameraX + 240 - 16) {
         sprites[Controller.playerIndex].posX = cameraX + 240 - 16 << 8;
      }

      if(cameraX > maxCameraX) {
         cameraX = maxCameraX;
         if(sprites[Controller.playerIndex].posX >> 8 >= maxCameraX + 240 - 16) {
            sprites[Controller.playerIndex].posX = maxCameraX + 240 - 16 << 8;
            // Stages 7, 11 and 13 advance only once the goal is reached; other stages from 2 up,
            // except 4 to 6 and 9, only under auto-scroll.
            if(Controller.stage >= 2 && (Controller.stage < 4 || Controller.stage > 6) && Controller.stage != 9) {
               if(Controller.stage == 7 || Controller.stage == 11 || Controller.stage == 13) {
                  if(Controller.goalReached) {
                     Controller.stageTicks = 0;
                     ++Controller.stage;
                     Controller.transitionMode = 2;
                     GameFlags.transition = true;
                     Controller.goalReached = false;
                     advanceLevel();
                  }
               } else if(Controller.autoScroll) {
                  ++Controller.stage;
                  Controller.stageTicks = 0;
                  Controller.transitionMode = 2;
                  GameFlags.transition = true;
                  resetBounds();
                  advanceLevel();
               }
            } else if(!boundsSet) {
               ++Controller.stage;
               Controller.stageTicks = 0;
               Controller.transitionMode = 2;
               GameFlags.transition = true;
            }
         }
      }

      if(cameraY < 0) {
         cameraY = 0;
      }

      if(cameraY > GameFlags.mapTilesY[0] * GameFlags.tileHeight - 320) {
         cameraY = GameFlags.mapTilesY[0] * GameFlags.tileHeight - 320;
         // The fall is reported once the player is more than 64 px below the map's bottom edge.
         if((sprites[Controller.playerIndex].posY >> 8) - 64 > GameFlags.mapTilesY[0] * GameFlags.tileHeight) {
            Controller.playerFell();
         }
      }

      // cameraMoved tells Controller whether the view changed since the previous call.
      if(lastCameraX == cameraX && lastCameraY == cameraY) {
         Controller.cameraMoved = false;
      } else {
         lastCameraX = cameraX;
         lastCameraY = cameraY;
         Controller.cameraMoved = true;
      }

      if(Controller.goalReached) {
         if(Controller.stage == 2 || Controller.stage == 10 || Controller.stage == 14 || Controller.stage == 15) {
            ++Controller.stage;
            Controller.stageTicks = 0;
            Controller.goalReached = false;
            GameFlags.transition = true;
            Controller.transitionMode = 2;
         } else if(Controller.stage == 16) {
            Controller.stageTicks = 0;
            Controller.goalReached = false;
            GameFlags.transition = true;
            Controller.gameFinished = true;
         }
      }

   }

   /**
    * Runs after the stage was incremented: reaching 4, 8 or 12 calls finishLevel, unlocks slot 1,
    * 2 or 3 and sets stage to that number. Example: stage 7 with the goal reached becomes 8, then
    * unlocked[2] is set and stage becomes 2.
    */
   public static void advanceLevel() {
      if(Controller.stage == 4) {
         cMIDlet.game.finishLevel();
         Controller.unlocked[1] = true;
         Controller.stage = 1;
      } else if(Controller.stage == 8) {
         cMIDlet.game.finishLevel();
         Controller.unlocked[2] = true;
         Controller.stage = 2;
      } else if(Controller.stage == 12) {
         cMIDlet.game.finishLevel();
         Controller.unlocked[3] = true;
         Controller.stage = 3;
      }

   }

   /**
    * Top-left of the view in map pixels.
    */
   static int cameraX = 0;
   static int cameraY = 0;
   static Actor[] spritePool = new Actor[100];
   /**
    * Map entry index owning each slot, -1 after construction or reset.
    */
   static short[] poolOwner = new short[100];
   static boolean[] poolUsed = new boolean[100];
   /**
    * One slot per map entry, null while the entry has no actor.
    */
   static Actor[] sprites;
   static Actor placeholderSprite = new Actor();
   static int spriteCount = 0;
   static Sprite[] kindSprites;
   /**
    * Working copy of the records; actors load from and save to it at spriteDataOffsets.
    */
   static byte[] currentData;
   static byte[] originalData;
   static byte[] savedData;
   static int[] spriteDataOffsets;
   static int[][] spriteBounds;
   /**
    * Remaining shake frames per axis, counted down in moveCamera.
    */
   static int shakeCountY = 0;
   static int shakeCountX = 0;
   static boolean boundsSet = false;
   static int lastCameraX = 0;
   static int lastCameraY = 0;
   static int minCameraX = 0;
   static int maxCameraX = 0;
}
