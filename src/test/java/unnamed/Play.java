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
      Controller.hitStop = 0;
      engine.GameFlags.transition = false;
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

   /**
    * Plays one frame against target: walks toward it, and once in reach faces it and punches. The
    * player's health is kept full.
    */
   static void fight(Actor target) {
      Actor player = player();
      Controller.health = 100;
      int dx = x(target) - x(player);
      if(player.state == 1 && player.flags[0] != dx < 0) {
         frames(1); // a walk goes on in its direction: stop to turn
      } else if(Math.abs(dx) > 40) {
         cMIDlet.game.keyPressed(dx > 0 ? RIGHT : LEFT);
         frames(1);
         cMIDlet.game.keyReleased(dx > 0 ? RIGHT : LEFT);
      } else if(player.state == 0 && player.flags[0] != dx < 0) {
         hold(dx > 0 ? RIGHT : LEFT, 1);
      } else if(player.state == 0) {
         hold(FIRE, 1);
      } else {
         frames(1);
      }
   }

   /** Holds RIGHT with full health until a transition starts or n frames pass. */
   static void runRight(int n) {
      cMIDlet.game.keyPressed(RIGHT);
      for(int i = 0; i < n && !engine.GameFlags.transition; ++i) {
         Controller.health = 100;
         frames(1);
      }

      cMIDlet.game.keyReleased(RIGHT);
   }
}
