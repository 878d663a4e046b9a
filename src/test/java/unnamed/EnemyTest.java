/*
 * Plays whole stages through the Play helpers and checks the fights and pickups. A walker attacks,
 * dies from punches and drops its pickup. A pickup restores health or power, keyed by state row
 * and size. Each goal stage ends once its fighter is beaten, and the last stage goes back to the
 * menu.
 */
package unnamed;

import static org.junit.Assert.*;

import engine.GameFlags;
import org.junit.Test;

/** Enemies attack and fall, drop pickups, and pickups restore the player. */
public class EnemyTest {

   @Test
   public void stageZeroWalkerAttacksDiesFromPunchesAndDropsItsPickup() throws Exception {
      Play.stage(0);
      Actor player = Play.player();
      Actor walker = SpriteWorld.sprites[1];
      Actor pickup = SpriteWorld.sprites[3];
      assertFalse(pickup.flags[3]);
      // Puts the player 34 pixels left of the walker, within its reach, so the first hit comes
      // within 60 frames.
      player.posX = walker.posX - (34 << 8);
      for(int i = 0; i < 60 && Controller.health == 100; ++i) {
         Play.frames(1);
      }

      assertTrue("the walker hits a player in reach", Controller.health < 100);
      int punches = 0;
      for(int i = 0; i < 400 && walker.flags[3]; ++i) {
         // State 2 at animation 0 and frame 0 is counted as the start of a punch.
         if(player.state == 2 && player.animIndex == 0 && player.frameIdx == 0) {
            ++punches;
         }

         Play.fight(walker);
      }

      assertFalse("beaten", walker.flags[3]);
      assertTrue(punches >= 2);
      assertTrue("the first defeat always drops links[0]", pickup.flags[3]);
      // The state is row * 3 + size; an even row means a health pickup.
      assertTrue(pickup.state <= 8 && pickup.state / 3 % 2 == 0);
   }

   @Test
   public void touchingAPickupRestoresHealthOrPowerAndThePlayerStrikesThePose() throws Exception {
      Play.stage(0);
      Actor player = Play.player();
      Actor pickup = SpriteWorld.sprites[3];
      pickup.flags[3] = true;
      pickup.setState(2, 1); // row 0, size 2: health
      pickup.posX = player.posX + (20 << 8);
      Controller.health = 30;
      Play.frames(2);
      // Row 0 and size 2 give 10 << 2 = 40 health, so 30 becomes 70.
      assertEquals(70, Controller.health);
      assertEquals(17, pickup.state);
      assertEquals(31, player.state);
      Play.frames(12);
      assertEquals(0, player.state);
      assertEquals(-1, Controller.pickupId);
      assertFalse(pickup.flags[3]);
      pickup.flags[3] = true;
      pickup.setState(3, 1); // row 1, size 0: power
      pickup.posX = player.posX;
      Controller.power = 0;
      Play.frames(2);
      assertEquals(10, Controller.power);
   }

   @Test
   public void eachGoalStageEndsWhenItsFighterIsBeaten() throws Exception {
      int[] stages = {2, 10, 14, 15, 16};
      for(int s = 0; s < stages.length; ++s) {
         Play.stage(stages[s]);
         for(int i = 0; i < 3000 && !GameFlags.transition; ++i) {
            // The fighter streams in (a new pool actor) once the camera nears it.
            Actor fighter = SpriteWorld.sprites[1];
            if(fighter == null) {
               Play.hold(Play.RIGHT, 1);
               continue;
            }

            // Keeps the fighter at one hit point, so a single hit beats it.
            fighter.hitPoints = Math.min(fighter.hitPoints, 1);
            Play.fight(fighter);
         }

         assertTrue("stage " + stages[s], GameFlags.transition);
         if(stages[s] == 16) {
            assertTrue(Controller.gameFinished);
            // The transition ends after more than 20 ticks; with gameFinished set, tick goes back
            // to the menu instead of loading a stage.
            Play.frames(25);
            assertTrue("the game is over: back to the menu", Controller.inMenu());
         } else {
            assertEquals(stages[s] + 1, Controller.stage);
         }
      }
   }
}
