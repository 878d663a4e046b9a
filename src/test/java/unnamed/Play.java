package unnamed;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator once per test JVM; the tests then drive its frames. */
class Play {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

   static Controller start() throws Exception {
      if(cMIDlet.game == null) {
         Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "unnamed.cMIDlet"});
      }

      return cMIDlet.game;
   }

   /** Starts the game, stops its frame thread and loads stage n as the transition does. */
   static Controller stage(int n) throws Exception {
      Controller game = start();
      Controller.shutdown();
      game.thread.join(2000);
      Controller.scene = 1;
      Controller.stage = n;
      game.loadStage(n);
      return game;
   }

   static void frames(int n) {
      for(int i = 0; i < n; ++i) {
         cMIDlet.game.tick();
      }
   }

   /** Presses a key, runs n frames holding it, and lets it go. */
   static void hold(int keyCode, int n) {
      cMIDlet.game.keyPressed(keyCode);
      frames(n);
      cMIDlet.game.keyReleased(keyCode);
   }

   static Actor player() {
      return SpriteWorld.sprites[Controller.playerIndex];
   }

   static int x(Actor actor) {
      return actor.posX >> 8;
   }

   static int y(Actor actor) {
      return actor.posY >> 8;
   }
}
