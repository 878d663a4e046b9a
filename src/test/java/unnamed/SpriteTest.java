/*
 * Checks the stage 0 animation timing and box tables by calling Actor's setState, advanceFrame and
 * box getters directly. Boxes read as {left, top, right, bottom} offsets from the actor's feet,
 * with negative y going up. Facing left mirrors them: a box from 8 to 40 becomes one from −40 to
 * −8. Only the shot test runs whole frames.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Sprite tables read from the shipped data, as Actor uses them. */
public class SpriteTest {
   /**
    * Both fields are reloaded before each test, because Play.stage rebuilds the sprite table.
    */
   Actor player;
   Actor enemy;

   @Before
   public void stageZero() throws Exception {
      Play.stage(0);
      player = Play.player();
      enemy = SpriteWorld.sprites[1];
   }

   @Test
   public void animationEndsAfterTheSumOfItsTicks() {
      player.setState(2, 1); // punch: frame 2 for 2 ticks, 3 for 3, 2 for 3
      // Seven advances are one short of the 8 ticks in total, so the animation is done only after
      // the eighth. A plain animation then goes back to frame index 0.
      for(int i = 0; i < 7; ++i) {
         player.advanceFrame(false);
      }

      assertFalse(player.isAnimDone());
      player.advanceFrame(false);
      assertTrue(player.isAnimDone());
      assertEquals("a plain animation starts again", 0, player.animIndex);
      player.setState(2, 1);
      // After holdAnimation(false), the same 8 ticks leave the index on the last frame, 2.
      player.holdAnimation(false);
      for(int i = 0; i < 8; ++i) {
         player.advanceFrame(false);
      }

      assertTrue(player.isAnimDone());
      assertEquals("a looping one holds its last frame", 2, player.animIndex);
   }

   @Test
   public void boxesMirrorWhenFacingLeft() {
      player.setState(2, 1);
      // The advance moves past the wind-up frame to the frame that carries an attack box.
      player.advanceFrame(true);
      assertArrayEquals(new int[]{8, -40, 40, -22}, player.getAttackBox());
      assertArrayEquals(new int[]{-14, -45, 14, 0}, player.getHitbox());
      player.setFacingLeft(true);
      assertArrayEquals(new int[]{-40, -40, -8, -22}, player.getAttackBox());
      player.setState(16, 1); // the hit pose leans back
      // The facing is still left here. The right-facing hitbox of state 16 is {−16, −45, 12, 0},
      // so mirroring turns it into this one.
      assertArrayEquals(new int[]{-12, -45, 16, 0}, player.getHitbox());
      player.setFacingLeft(false);
      assertArrayEquals(new int[]{-16, -45, 12, 0}, player.getHitbox());
   }

   @Test
   public void aPunchReachesTheEnemyInFrontAndNotTheOneBehind() {
      Actor behind = SpriteWorld.sprites[3];
      // The enemy stands 30 px ahead of the player, inside the 8 to 40 px attack box. Sprite 3
      // stands 30 px behind at the same height and is switched on with flag 3.
      player.posX = enemy.posX - (30 << 8);
      behind.posX = player.posX - (30 << 8);
      behind.posY = player.posY;
      behind.flags[3] = true;
      player.setState(2, 1);
      // The box that findOverlappingSprite finds belongs to the punching player. During the
      // wind-up frame there is none.
      assertNull("wind-up frame", SpriteWorld.findOverlappingSprite(enemy));
      player.advanceFrame(true);
      assertSame(player, SpriteWorld.findOverlappingSprite(enemy));
      assertNull(SpriteWorld.findOverlappingSprite(behind));
   }

   @Test
   public void aShotTravelsAndHitsOnce() {
      // The shot starts 44 px ahead, 7 px short of the enemy's body, and does damage while the
      // player still shoots (state 26, two frames of power).
      int hp = enemy.hitPoints = 50;
      enemy.posX = player.posX + (68 << 8);
      Controller.power = 20;
      player.setState(26, 1);
      // The shot does no damage in the first 2 frames and hits on the third, taking getDamage(3)
      // and putting the enemy in state 3.
      Play.frames(2);
      assertEquals(hp, enemy.hitPoints);
      Play.frames(1);
      assertEquals(hp - Controller.getDamage(3), enemy.hitPoints);
      assertEquals(3, enemy.state);
      // Over ten more frames the enemy's hit points stay where the first hit left them.
      Play.frames(10);
      assertEquals("later shots hit it while it cannot be hurt", hp - Controller.getDamage(3), enemy.hitPoints);
   }
}
