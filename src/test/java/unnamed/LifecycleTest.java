/*
 * Drives the game's MIDlet through its lifecycle inside MicroEmulator: first start into the menu,
 * pause and resume, choosing a level from the menu, replacing the game with create and resumeGame,
 * and destroyApp. The tests run in name order and share the one game that Play.start launches, so
 * each relies on the state the previous one leaves. For example, a3 stops the frame thread to step
 * frames by hand, and a4 has to start it again before the game is replaced.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, pause and resume, create and resume, the menu, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

   /**
    * The canvas may not be shown yet when start returns, so this polls isShown up to 100 times, 20
    * ms apart (about 2 s), before asserting it.
    */
   @Test
   public void a1_startShowsTheMenuWithTheFrameThreadRunning() throws Exception {
      Controller game = Play.start();
      assertNotNull(game);
      assertSame(game, cMIDlet.game);
      assertNotNull(cMIDlet.instance);
      assertTrue(game.thread.isAlive());
      assertTrue(Controller.inMenu());
      for(int i = 0; i < 100 && !game.isShown(); ++i) {
         Thread.sleep(20);
      }

      assertTrue(game.isShown());
   }

   @Test
   public void a2_secondStartAppResumesTheRunningGame() throws Exception {
      Controller game = Play.start();
      // hideNotify sets the frozen flag. The second startApp must then resume this same game
      // instead of building a new one, which is why launchCount stays at 1.
      game.hideNotify();
      assertTrue(Controller.frozen);
      cMIDlet.instance.startApp();
      assertSame(game, cMIDlet.game);
      assertFalse(Controller.frozen);
      assertEquals(1, cMIDlet.launchCount);
      assertTrue(game.thread.isAlive());
   }

   @Test
   public void a3_lockedLevelDoesNotStartAndUnlockedLoadsItsFirstStage() throws Exception {
      Controller game = Play.start();
      // The thread is stopped and joined so that no frame loop ticks alongside the frames that
      // Play.hold steps directly.
      Controller.shutdown();
      game.thread.join(2000);
      // DOWN moves the menu selection from level 0 to level 1, which is still locked, so FIRE
      // leaves the game in the menu.
      Play.hold(Play.DOWN, 1);
      assertEquals(1, Controller.stage);
      Play.hold(Play.FIRE, 1);
      assertTrue("level 2 is locked", Controller.inMenu());
      Play.hold(Play.UP, 1);
      Play.hold(Play.FIRE, 1);
      assertFalse(Controller.inMenu());
      assertEquals(0, Controller.slot);
      assertEquals(0, Play.player().kind);
      // Once level 1 is unlocked and selected in scene 0, key code 53 (the MIDP code for the 5
      // key) starts it. A level's first stage is at slot level × 4, so level 1 loads slot 4.
      Controller.unlocked[1] = true;
      Controller.scene = 0;
      Controller.stage = 1;
      game.keyPressed(53); // 5 starts too
      Play.frames(1);
      assertEquals(4, Controller.slot);
   }

   @Test
   public void a4_createThenResumeGameRunsANewGame() throws Exception {
      Controller old = Play.start();
      // create must replace a game whose loop is running, so the thread that a3 stopped is
      // restarted first.
      old.start(); // a3 stopped it: the replaced game is running
      cMIDlet.instance.create();
      assertNotSame(old, cMIDlet.game);
      assertNull(cMIDlet.game.thread);
      // The new game has no thread until resumeGame starts one.
      cMIDlet.instance.resumeGame();
      assertTrue(cMIDlet.game.thread.isAlive());
      for(int i = 0; i < 100 && !cMIDlet.game.isShown(); ++i) {
         Thread.sleep(20);
      }

      assertTrue(cMIDlet.game.isShown());
      // The sleep gives the new game's loop time to run frames before frozen is checked.
      Thread.sleep(200);
      assertFalse("the new game runs", Controller.frozen);
      old.thread.join(2000);
      assertFalse("the replaced game's loop has ended", old.thread.isAlive());
   }

   @Test
   public void a5_destroyAppEndsTheFrameThreadAndTellsTheRuntime() throws Exception {
      Controller game = Play.start();
      cMIDlet midlet = cMIDlet.instance;
      assertSame(midlet, MIDletBridge.getCurrentMIDlet());
      // destroyApp must end the frame loop and hand control back to the emulator, which then swaps
      // out the current MIDlet. That swap is polled for up to 2 s.
      midlet.destroyApp(true);
      game.thread.join(2000);
      assertFalse(game.thread.isAlive());
      for(int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; ++i) {
         Thread.sleep(20);
      }

      assertNotSame("the runtime shows its launcher", midlet, MIDletBridge.getCurrentMIDlet());
   }
}
