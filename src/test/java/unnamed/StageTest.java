/*
 * Loads stages through Play.stage, which stops the frame thread, and steps them with Play.frames.
 * The tests check where the player starts, and how actors stream into and out of
 * SpriteWorld.sprites as the camera moves. They also cover the camera locking during a wave,
 * leading the player and shaking, auto-scrolling on stage 3, and what each stage's end leads to.
 * The screen is 240 px wide, so a camera centred on x sits at x − 120.
 */
package unnamed;

import static org.junit.Assert.*;

import engine.GameFlags;
import org.junit.Test;

/** Stages load, stream their actors, move the camera and follow each other. */
public class StageTest {

   @Test
   public void everyStageLoadsWithItsPlayerStandingOrFlying() throws Exception {
      // All 17 stages, 0 to 16, load. Stage 8 is the flight stage, where the player starts in
      // state 34 at y 160. On every other stage the player stands in state 0 at y 287.
      for(int n = 0; n <= 16; ++n) {
         Play.stage(n);
         Play.frames(5);
         Actor player = Play.player();
         assertEquals("stage " + n, 0, player.kind);
         assertFalse(GameFlags.transition);
         if(n == 8) {
            assertTrue(Controller.flightStage);
            assertEquals(34, player.state);
            assertEquals(160, Play.y(player));
         } else {
            assertEquals("stage " + n, 0, player.state);
            assertEquals("stage " + n, 287, Play.y(player));
         }
      }
   }

   @Test
   public void actorsStreamInNearTheCameraAndOutWhenItLeaves() throws Exception {
      Play.stage(0);
      // On stage 0, sprite 1 is present after one frame and sprite 5 is not.
      Play.frames(1);
      assertNotNull(SpriteWorld.sprites[1]);
      assertNull(SpriteWorld.sprites[5]);
      // Ninety frames give the camera time to follow the player to x 640. By then sprite 5 has
      // streamed in, sprite 1 has streamed out and sprite 3 has been kept.
      Play.player().posX = 640 << 8;
      Play.frames(90);
      assertNotNull("in view", SpriteWorld.sprites[5]);
      assertNull("left behind", SpriteWorld.sprites[1]);
      assertNotNull("kept (flag 4)", SpriteWorld.sprites[3]);
      // Going back to a snapshot drops the streamed actors and frees their own pool slots.
      SpriteWorld.syncSnapshot(true);
      SpriteWorld.syncSnapshot(false);
      assertNull(SpriteWorld.sprites[5]);
      // All 100 pool slots must be free again after the snapshot is restored.
      for(int slot = 0; slot < 100; ++slot) {
         assertFalse("pool slot " + slot, SpriteWorld.poolUsed[slot]);
      }
   }

   @Test
   public void aWaveLocksTheCameraUntilItIsBeaten() throws Exception {
      Play.stage(1);
      // Running right into stage 1's wave sets the camera bounds, with reserve at 2. After 30 more
      // frames of running, cameraX has not moved.
      Play.runRight(150);
      assertTrue(SpriteWorld.boundsSet);
      assertEquals(2, Controller.reserve);
      int camera = SpriteWorld.cameraX;
      Play.runRight(30);
      assertEquals(camera, SpriteWorld.cameraX);
      for(int i = 0; i < 3000 && Controller.reserve > 0; ++i) {
         // Sprites 2 and 3 hold the wave's members. Cutting a member's hit points to at most 1
         // lets a single hit beat it, and the loop gives up after 3000 frames.
         Actor member = SpriteWorld.sprites[2].flags[3] ? SpriteWorld.sprites[2] : SpriteWorld.sprites[3];
         member.hitPoints = Math.min(member.hitPoints, 1);
         Play.fight(member);
      }

      assertEquals(0, Controller.reserve);
      // Beating the wave clears the bounds, and the camera moves right again.
      assertFalse(SpriteWorld.boundsSet);
      Play.runRight(60);
      assertTrue(SpriteWorld.cameraX > camera);
   }

   @Test
   public void theCameraLeadsThePlayerAndAShakeEndsWhereItStarted() throws Exception {
      Play.stage(0);
      Play.player().posX = 500 << 8;
      Play.frames(60);
      int rest = SpriteWorld.cameraX;
      // With the player at x 500, the camera's left edge settles at 500 − 120 + 24 = 404, which
      // puts the player 24 px ahead of the screen's centre.
      assertEquals("24 px ahead of a player facing right", 500 - 120 + 24, rest);
      // Vibration 2 moves the camera at most 8 px from rest over 4 frames, and it is back at rest
      // within 20 more.
      SpriteWorld.addVibration(2);
      int away = 0;
      for(int i = 0; i < 4; ++i) {
         Play.frames(1);
         away = Math.max(away, Math.abs(SpriteWorld.cameraX - rest));
      }

      assertEquals(8, away);
      Play.frames(20);
      assertEquals(rest, SpriteWorld.cameraX);
   }

   @Test
   public void autoScrollCarriesThePlayerRight() throws Exception {
      // Stage 3 scrolls on its own. In 30 frames with no key held, both the camera and the player
      // move at least 200 px right.
      Play.stage(3);
      int x = Play.x(Play.player());
      Play.frames(30);
      assertTrue(SpriteWorld.cameraX >= 200);
      assertTrue(Play.x(Play.player()) >= x + 200);
   }

   @Test
   public void eachStageEndLeadsToTheNextAndLevelEndsToTheMenu() throws Exception {
      // Stages 2, 10 and 14 to 16 are left out of this run.
      int[] plain = {0, 1, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13};
      for(int s = 0; s < plain.length; ++s) {
         int n = plain[s];
         Play.stage(n);
         if(n == 7 || n == 11 || n == 13) {
            // On stages 7, 11 and 13 the last sprite is a goal. Standing on it sets goalReached,
            // but the transition still needs the player to reach the right edge.
            Actor goal = SpriteWorld.sprites[SpriteWorld.spriteCount - 1];
            Play.player().posX = goal.posX;
            SpriteWorld.cameraX = Play.x(goal) - 120;
            Play.frames(2);
            assertTrue("stage " + n, Controller.goalReached);
            assertFalse("then it needs the right edge", GameFlags.transition);
         } else {
            // Straight to the last screen, past the stage's actors.
            SpriteWorld.cameraX = GameFlags.mapTilesX[0] * 16 - 240;
            Play.player().posX = (SpriteWorld.cameraX + 90) << 8;
         }

         Play.runRight(2000);
         assertTrue("stage " + n, GameFlags.transition);
         Play.frames(25);
         // Stages 3, 7 and 11 end a level and return to the menu, with level n / 4 + 1 selected
         // and unlocked: 3 gives 1, 7 gives 2 and 11 gives 3. Every other stage loads slot n + 1.
         if(n == 3 || n == 7 || n == 11) {
            assertTrue(Controller.inMenu());
            assertEquals(n / 4 + 1, Controller.stage);
            assertTrue(Controller.unlocked[n / 4 + 1]);
         } else {
            assertEquals("stage " + n, n + 1, Controller.slot);
         }
      }
   }
}
