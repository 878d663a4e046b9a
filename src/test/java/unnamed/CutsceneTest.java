package unnamed;

import static org.junit.Assert.*;

import engine.GameFlags;
import org.junit.Test;

/** Triggers and cutscenes that lend the camera to another actor and take it back. */
public class CutsceneTest {

   /** Walks right from x until an actor takes the camera; returns the index it took it for. */
   private int walkUntilHandover(int stage, int x) throws Exception {
      Play.stage(stage);
      Play.frames(1);
      SpriteWorld.sprites[1].flags[3] = false; // the stage's first enemy is out of the way
      Play.player().posX = x << 8;
      cMIDlet.game.keyPressed(Play.RIGHT);
      for(int i = 0; i < 300 && Controller.controlled == 0; ++i) {
         Play.frames(1);
      }

      cMIDlet.game.keyReleased(Play.RIGHT);

      assertTrue(Controller.controlLock);
      assertTrue(Controller.isLocked());
      return Controller.controlled;
   }

   /** Runs until the camera rests on the actor it was lent to. */
   private void cameraReaches(int index) {
      Play.frames(1);
      for(int i = 0; i < 300 && Controller.switching; ++i) {
         Play.frames(1);
      }

      assertEquals(index, Controller.cameraTarget);
      assertEquals(Play.x(SpriteWorld.sprites[index]) - 120, SpriteWorld.cameraX);
   }

   @Test
   public void aHandoverShowsItsTargetAndGivesControlBack() throws Exception {
      assertEquals(3, walkUntilHandover(4, 300));
      Actor figure = SpriteWorld.sprites[2];
      assertEquals(4, figure.state);
      cameraReaches(3);
      for(int i = 0; i < 300 && Controller.controlLock; ++i) {
         Play.frames(1);
      }

      assertEquals(0, Controller.controlled);
      assertFalse(Controller.switching);
      assertEquals("it stands in the way", 2, figure.state);
      int x = Play.x(Play.player());
      Play.hold(Play.RIGHT, 20);
      assertTrue(Play.x(Play.player()) > x);
   }

   @Test
   public void fireBesideAFigureStartsAnotherOnesHandover() throws Exception {
      Play.stage(6);
      Actor other = SpriteWorld.sprites[2];
      Play.player().posX = 380 << 8;
      Play.frames(40);
      Actor figure = SpriteWorld.sprites[1];
      assertEquals(9, figure.state);
      Play.hold(Play.FIRE, 2);
      assertEquals(8, figure.state);
      assertEquals(6, other.state);
      Play.frames(1);
      assertEquals(3, Controller.controlled);
      cameraReaches(3);
      for(int i = 0; i < 300 && Controller.controlLock; ++i) {
         Play.frames(1);
      }

      assertEquals(0, Controller.controlled);
      assertEquals(0, other.state);
   }

   @Test
   public void aButtonPromptTakesTheRequestedKeyUnderItsLock() throws Exception {
      Play.stage(0);
      Play.frames(1);
      Actor starter = SpriteWorld.sprites[2];
      Actor prompt = SpriteWorld.sprites[1];
      prompt.kind = 99; // no stage holds a prompt: a walker lends it its sprite
      prompt.flags[3] = false;
      // Slot 0: the prompt's index, the starter's state after a right key (1, 3) or a wrong one
      // (2, 4), and the count of right keys that ends it.
      Controller.roster = new int[]{1, 4, 5, 4, 5, 0};
      int[] keys = {Play.UP, Play.LEFT, Play.DOWN, Play.RIGHT, Play.FIRE};
      for(int s = 0; s < keys.length; ++s) {
         assertTrue(starter.startPrompt());
         assertTrue(Controller.controlLock);
         prompt.setState(s, 1);
         Play.hold(keys[s], 1);
         assertEquals("prompt state " + s, 4, starter.state);
         assertFalse(Controller.controlLock);
      }
   }

   @Test
   public void handoversThatEndTheirStage() throws Exception {
      int[] stages = {5, 9};
      for(int s = 0; s < stages.length; ++s) {
         assertEquals(3, walkUntilHandover(stages[s], 400));
         for(int i = 0; i < 400 && !GameFlags.transition; ++i) {
            Play.frames(1);
         }

         assertTrue(GameFlags.transition);
         assertTrue(Controller.exiting);
         assertEquals(stages[s] + 1, Controller.stage);
      }
   }
}
