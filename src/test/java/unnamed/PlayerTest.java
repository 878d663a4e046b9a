/*
 * Tests the player's moves on stage 0 by pressing and releasing key codes and stepping frames
 * through tick. Each test then checks the player's state number, its pixel position (posX and posY
 * shifted down by 8) and Controller's health, power and transition fields. Play.stage stops the
 * frame thread first, so only these steps advance the game. Negative key codes are the arrows and
 * fire, and 55 and 57 are the MIDP codes for the 7 and 9 keys.
 */
package unnamed;

import static org.junit.Assert.*;

import engine.GameFlags;
import org.junit.Before;
import org.junit.Test;

/** The player's moves, driven by key codes through the frame loop. */
public class PlayerTest {
   /**
    * Fetched again before each test, because Play.stage rebuilds the sprite table.
    */
   Actor player;

   @Before
   public void stageZero() throws Exception {
      Play.stage(0);
      player = Play.player();
      // Power starts at zero so that charging and the power moves begin from a known amount.
      Controller.power = 0;
   }

   @Test
   public void walkTurnJumpLandAndPunch() {
      // Twenty frames holding RIGHT walk the player (state 1) more than 70 px right. One frame
      // after release it is back in state 0.
      Play.hold(Play.RIGHT, 20);
      assertTrue(Play.x(player) > 70);
      assertEquals(1, player.state);
      Play.frames(1);
      assertEquals(0, player.state);
      int x = Play.x(player);
      // A one-frame LEFT press only turns the player and leaves x unchanged.
      Play.hold(Play.LEFT, 1);
      assertTrue("a fresh press turns", player.flags[0]);
      assertEquals(x, Play.x(player));
      // UP starts the jump (state 9). After 10 frames the player is more than 40 px above the
      // ground at y 287, and within 30 more it has landed there in state 0.
      Play.hold(Play.UP, 1);
      assertEquals(9, player.state);
      Play.frames(10);
      assertTrue(Play.y(player) < 287 - 40);
      Play.frames(30);
      assertEquals(287, Play.y(player));
      assertEquals(0, player.state);
      // FIRE gives the punch (state 2), which ends after 8 frames, the 2 + 3 + 3 ticks of its
      // animation.
      Play.hold(Play.FIRE, 1);
      assertEquals(2, player.state);
      Play.frames(8);
      assertEquals(0, player.state);
   }

   @Test
   public void chargingFillsPowerAndPowerFliesAndShoots() {
      // Holding DOWN for 30 frames keeps state 8 and adds about one power a frame, so power
      // reaches at least 29.
      Play.hold(Play.DOWN, 30);
      assertEquals(8, player.state);
      assertTrue(Controller.power >= 29);
      // One frame to settle, a jump, and 12 frames of rising before the second UP. That UP turns
      // the jump into flight (state 12) and sets special.
      Play.frames(1);
      Play.hold(Play.UP, 1);
      Play.frames(12);
      Play.hold(Play.UP, 1);
      assertEquals("a second UP in the air flies", 12, player.state);
      assertTrue(Controller.special);
      // Flight costs 2 power a frame, so 3 frames take 6.
      int power = Controller.power;
      Play.frames(3);
      assertEquals("flight takes 2 a frame", power - 6, Controller.power);
      Play.hold(Play.FIRE, 1);
      assertEquals("air combo", 20, player.state);
      // Once power is zeroed, flight drops to state 11 within 2 frames, and 40 frames later the
      // player has landed in state 0.
      Controller.power = 0;
      Play.frames(2);
      assertEquals("out of power it falls", 11, player.state);
      Play.frames(40);
      assertEquals(0, player.state);
      // The 9 key with 30 power goes to state 6, then to state 26 after 4 frames, and back to 0
      // after 4 more.
      Controller.power = 30;
      Play.hold(57, 1);
      assertEquals(6, player.state);
      Play.frames(4);
      assertEquals("shots", 26, player.state);
      Play.frames(4);
      assertEquals(0, player.state);
   }

   @Test
   public void screenAttackHitsEveryEnemyInView() {
      // Sprite 1 is placed 150 px to the right, inside the 240 px wide view but out of punching
      // range.
      Actor enemy = SpriteWorld.sprites[1];
      enemy.posX = player.posX + (150 << 8);
      int hp = enemy.hitPoints = 100;
      Controller.power = 30;
      // The 7 key goes through states 5, 24 and 25, six frames apart. The enemy loses exactly
      // getDamage(4) without being touched.
      Play.hold(55, 1);
      assertEquals(5, player.state);
      Play.frames(6);
      assertEquals(24, player.state);
      Play.frames(6);
      assertEquals(hp - Controller.getDamage(4), enemy.hitPoints);
      assertEquals(25, player.state);
   }

   @Test
   public void aHitKnocksBackAndDeathRestartsTheStageBlinking() {
      // Health 5 minus a 10 point hit gives −5. The knockback (state 16) turns into state 17 after
      // 9 frames, and a mode 1 transition follows within 40 frames.
      Controller.health = 5;
      player.applyDamage(10, false);
      assertEquals(16, player.state);
      assertEquals(-5, Controller.health);
      Play.frames(9);
      assertEquals(17, player.state);
      Play.frames(40);
      assertTrue(GameFlags.transition);
      assertEquals(1, Controller.transitionMode);
      // Twenty-five frames later slot 0 has been reloaded: health is full, hitStop is set and the
      // player stands at x 40 again.
      Play.frames(25);
      assertFalse(GameFlags.transition);
      assertEquals(0, Controller.slot);
      assertEquals(100, Controller.health);
      assertTrue(Controller.hitStop > 0);
      assertEquals(40, Play.x(Play.player()));
   }

   @Test
   public void walkingIntoTheGapFallsBelowTheMapAndRestartsTheStage() {
      // Right from the start, beating the two walkers on the way, until a transition starts.
      for(int i = 0; i < 3000 && !GameFlags.transition; ++i) {
         // The last active walker (flag 3, kind 2) among the sprites is fought. With none left,
         // the player runs right for one frame.
         Actor walker = null;
         for(int k = 1; k < SpriteWorld.spriteCount; ++k) {
            Actor actor = SpriteWorld.sprites[k];
            if(actor != null && actor.flags[3] && actor.kind == 2) {
               walker = actor;
            }
         }

         if(walker != null) {
            Play.fight(walker);
         } else {
            Play.runRight(1);
         }
      }

      assertTrue(GameFlags.transition);
      assertEquals(1, Controller.transitionMode);
      // Twenty rows of 16 px plus 64 gives 384, so the player has fallen 64 px below the map's
      // bottom, between x 736 and x 784.
      assertTrue("below the map", Play.y(player) > 20 * 16 + 64);
      assertTrue("in the gap", Play.x(player) > 736 && Play.x(player) < 784);
      // The fall restarts slot 0 like a death does, with the player back at x 40.
      Play.frames(25);
      assertFalse(GameFlags.transition);
      assertEquals(0, Controller.slot);
      assertEquals(40, Play.x(Play.player()));
   }

   @Test
   public void aSoundTriggerPlaysWithoutASoundLineAndTheGameGoesOn() {
      // After one frame sprite 2 holds an active kind 1 trigger.
      Play.frames(1);
      Actor trigger = SpriteWorld.sprites[2];
      assertEquals(1, trigger.kind);
      assertTrue(trigger.flags[3]);
      // Walking through the trigger clears its flag 3. The player keeps walking past x 160, so
      // triggering it did not stop the game.
      Play.hold(Play.RIGHT, 50);
      assertFalse("played once and off", trigger.flags[3]);
      assertTrue(Play.x(player) > 160);
      assertEquals(1, player.state);
   }
}
