package unnamed;

import engine.GameFlags;
import engine.Draw;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;

/**
 * The game: a GameCanvas with its frame thread. It shows the level menu, loads stages from
 * /stages/<n>.txt, runs the world one frame at a time and draws it. Keys are kept as bits: digit
 * key n is bit n, and the game actions UP, DOWN, LEFT, RIGHT and FIRE are bits 10 to 14.
 */
public class Controller extends GameCanvas implements Runnable {

   public Controller(cMIDlet midlet) {
      this();
      cMIDlet.instance = midlet;
      cMIDlet.game = this;
   }

   public Controller() {
      super(false);
      setFullScreenMode(true);
      // A game replaced by cMIDlet.create() stops its frame loop before the world is built anew.
      shutdown();
      world = new SpriteWorld();
      SpriteWorld.kindSprites = new Sprite[100];
      for(int kind = 0; kind < 100; ++kind) {
         SpriteWorld.kindSprites[kind] = new Sprite(kind);
      }

      unlocked[0] = true;
      scene = 0;
   }

   /** Makes the canvas current and starts the frame thread. */
   public void start() {
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
      running = true;
      thread = new Thread(this);
      thread.start();
   }

   /** Continues after a pause; starts the frame thread if it never ran. */
   public void continueGame() {
      frozen = false;
      if(thread == null) {
         start();
      } else {
         Display.getDisplay(cMIDlet.instance).setCurrent(this);
      }

   }

   /**
    * Ends the frame thread. Once the runtime shows another screen, flushGraphics can wait for a
    * repaint that never comes, so the thread is interrupted until it has ended.
    */
   static void shutdown() {
      running = false;
      Thread frames = cMIDlet.game == null ? null : cMIDlet.game.thread;
      for(int i = 0; i < 50 && frames != null && frames.isAlive() && frames != Thread.currentThread(); ++i) {
         frames.interrupt();
         try {
            frames.join(20);
         } catch(InterruptedException e) {
         }
      }

   }

   /** A game replaced by cMIDlet.create() is hidden too; only the running one freezes. */
   protected void hideNotify() {
      if(this == cMIDlet.game) {
         frozen = true;
      }

   }

   /** SpriteWorld.advanceLevel calls this when a level closes: its transition leads to the menu. */
   public void finishLevel() {
      levelFinished = true;
   }

   public void run() {
      graphics = getGraphics();
      while(running) {
         long begin = System.currentTimeMillis();
         if(!frozen) {
            tick();
         }

         paintScreen();
         flushGraphics();
         try {
            Thread.sleep(Math.max(5, 60 - (System.currentTimeMillis() - begin)));
         } catch(InterruptedException e) {
         }
      }

   }

   protected void keyPressed(int keyCode) {
      int bit = keyBit(keyCode);
      heldKeys |= bit;
      pressedKeys |= bit;
   }

   protected void keyReleased(int keyCode) {
      heldKeys &= ~keyBit(keyCode);
   }

   private int keyBit(int keyCode) {
      if(keyCode >= 48 && keyCode <= 57) {
         return 1 << keyCode - 48;
      }

      switch(getGameAction(keyCode)) {
         case UP:
            return 1 << 10;
         case DOWN:
            return 1 << 11;
         case LEFT:
            return 1 << 12;
         case RIGHT:
            return 1 << 13;
         case FIRE:
            return 1 << 14;
      }

      return 0;
   }

   /** One frame: the menu, the transition, or the world. */
   void tick() {
      if(inMenu()) {
         if((pressedKeys & 0x404) != 0 && stage > 0) {
            --stage;
         }

         if((pressedKeys & 0x900) != 0 && stage < 3) {
            ++stage;
         }

         if((pressedKeys & 0x4020) != 0 && unlocked[stage]) {
            seenTips = new boolean[8];
            scene = 1;
            stage *= 4;
            loadStage(stage);
         }
      } else if(GameFlags.transition) {
         if(++stageTicks > 20) {
            GameFlags.transition = false;
            if(levelFinished || gameFinished) {
               // Back to the menu, with the level just opened under the cursor.
               scene = 0;
               levelFinished = false;
               if(gameFinished) {
                  gameFinished = false;
                  stage = 0;
               }
            } else {
               hitStop = transitionMode == 1 ? 40 : 0;
               loadStage(stage);
            }
         }
      } else {
         if(controlled != cameraTarget) {
            cameraTarget = controlled;
            switching = true;
         }

         world.updateVisibility();
         for(int i = 0; i < SpriteWorld.spriteCount; ++i) {
            Actor actor = SpriteWorld.sprites[i];
            if(actor != null && actor.flags[3]) {
               actor.advanceFrame(false);
            }
         }

         if(switching && controlled == cameraTarget && !cameraMoved) {
            switching = false;
         }

         if(levelComplete) {
            goalReached = true;
            levelComplete = false;
         }

         if(exiting) {
            ++stage;
            stageTicks = 0;
            transitionMode = 2;
            GameFlags.transition = true;
            SpriteWorld.advanceLevel();
         }

         ++stageTicks;
      }

      pressedKeys = 0;
   }

   /**
    * Stage file: tileWidth tileHeight columns rows autoScroll flightStage phase, then one token of
    * digits per map row, then one record of 15 numbers per actor, packed into 19 bytes for loadMap.
    */
   void loadStage(int n) {
      openText("/stages/" + n + ".txt");
      GameFlags.tileWidth = nextNumber();
      GameFlags.tileHeight = nextNumber();
      GameFlags.mapTilesX[0] = GameFlags.levelSize[0] = nextNumber();
      GameFlags.mapTilesY[0] = nextNumber();
      autoScroll = nextNumber() == 1;
      flightStage = nextNumber() == 1;
      phase = nextNumber();
      GameFlags.tiles = new byte[GameFlags.mapTilesX[0] * GameFlags.mapTilesY[0]];
      for(int i = 0; i < GameFlags.tiles.length; ++i) {
         if(i % GameFlags.mapTilesX[0] == 0) {
            peekToken(false);
         }

         GameFlags.tiles[i] = (byte)(text[textPos++] - '0');
      }

      byte[] records = new byte[19 * 100];
      int length = 0;
      while(peekToken(false) != -1) {
         for(int i = 0; i < 15; ++i) {
            int value = nextNumber();
            if(i < 7) {
               records[length + i] = (byte)value;
            } else if(i < 11) {
               records[length + 7 + (i - 7) * 2] = (byte)(value >> 8);
               records[length + 8 + (i - 7) * 2] = (byte)value;
            } else {
               records[length + 4 + i] = (byte)value;
            }
         }

         length += 19;
      }

      slot = n;
      world.reset();
      world.loadMap(records, length);
      SpriteWorld.resetBounds();
      playerIndex = cameraTarget = controlled = 0;
      switching = controlLock = exiting = goalReached = levelComplete = special = false;
      pickupId = -1;
      reserve = 0;
      health = 100;
      world.updateAll();
   }

   /** Reads a resource for peekToken and nextNumber; false when it is missing. */
   static boolean openText(String name) {
      try {
         InputStream in = Controller.class.getResourceAsStream(name);
         if(in == null) {
            return false;
         }

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[512];
         int n;
         while((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }

         in.close();
         text = out.toByteArray();
         textPos = 0;
         return true;
      } catch(IOException e) {
         return false;
      }
   }

   /**
    * Skips white space and # comments and returns the first character of the next token, or -1 at
    * the end of the text, or at the end of the line when lineOnly.
    */
   static int peekToken(boolean lineOnly) {
      while(textPos < text.length) {
         int c = text[textPos];
         if(c == '#') {
            while(textPos < text.length && text[textPos] != '\n') {
               ++textPos;
            }
         } else if(c == '\n' && lineOnly) {
            return -1;
         } else if(c <= ' ') {
            ++textPos;
         } else {
            return c;
         }
      }

      return -1;
   }

   /** Reads the next integer, decimal or 0x hexadecimal, with an optional minus sign. */
   static int nextNumber() {
      peekToken(false);
      boolean negative = text[textPos] == '-';
      if(negative) {
         ++textPos;
      }

      int radix = 10;
      if(textPos + 1 < text.length && text[textPos] == '0' && (text[textPos + 1] | 32) == 'x') {
         radix = 16;
         textPos += 2;
      }

      int value = 0;
      while(textPos < text.length && Character.digit((char)text[textPos], radix) >= 0) {
         value = value * radix + Character.digit((char)text[textPos++], radix);
      }

      return negative ? -value : value;
   }

   /** Tint, visible tiles, the world, then the health and power bars; or the menu. */
   void paintScreen() {
      Graphics g = graphics;
      g.setClip(0, 0, 240, 320);
      if(inMenu()) {
         g.setColor(0x000000);
         g.fillRect(0, 0, 240, 320);
         g.setColor(0xffffff);
         g.drawString("SELECT LEVEL", 120, 80, Graphics.HCENTER | Graphics.TOP);
         for(int level = 0; level < 4; ++level) {
            g.setColor(unlocked[level] ? 0xffffff : 0x808080);
            g.drawString((level == stage ? "> LEVEL " : "  LEVEL ") + (level + 1) + (unlocked[level] ? "" : " LOCKED"), 60, 120 + level * 24, Graphics.LEFT | Graphics.TOP);
         }

         return;
      }

      g.setColor(tint);
      g.fillRect(0, 0, 240, 320);
      // A tint holds for one frame, so the screen attack's red and black flashes end with it.
      tint = 0x000000;
      int tw = GameFlags.tileWidth;
      int th = GameFlags.tileHeight;
      for(int row = SpriteWorld.cameraY / th; row <= (SpriteWorld.cameraY + 319) / th; ++row) {
         for(int col = SpriteWorld.cameraX / tw; col <= (SpriteWorld.cameraX + 239) / tw; ++col) {
            int tile = GameFlags.tileAt(col, row);
            if(tile >= 3) {
               g.setColor(tile == 3 ? 0x806040 : 0x40a040);
               g.fillRect(col * tw - SpriteWorld.cameraX, row * th - SpriteWorld.cameraY, tw, th);
            }
         }
      }

      GameFlags.fullRedraw = false;
      world.render();
      g.setColor(0x404040);
      g.fillRect(4, 4, 102, 12);
      g.setColor(0xff0000);
      g.fillRect(5, 5, Math.max(0, health), 4);
      g.setColor(0x00a0ff);
      g.fillRect(5, 10, power * 100 / POWER_MAX, 4);
   }

   static short readShort(byte[] data, int off) {
      return (short)(data[off] << 8 | data[off + 1] & 0xff);
   }

   /** No actor is released while a handover or a cutscene holds the camera away. */
   static boolean isLocked() {
      return controlLock || switching;
   }

   static boolean inTransition() {
      return GameFlags.transition;
   }

   static boolean inMenu() {
      return scene == 0;
   }

   /** Adds n to the power meter. */
   static void addPower(int n) {
      power = Math.min(POWER_MAX, power + n);
   }

   /** Takes n from the power meter while it covers n. */
   static boolean usePower(int n) {
      if(power < n) {
         return false;
      }

      power -= n;
      return true;
   }

   static boolean hasPower() {
      return power > 0;
   }

   /** The player's damage for attack type 2 (melee), 3 (shot) and 4 (screen attack). */
   static int getDamage(int type) {
      return DAMAGE[type];
   }

   /** A pickup of row type and size was touched: even rows restore health, odd rows power. */
   static void collectPickup(int type, int size) {
      if(type % 2 == 0) {
         health = Math.min(100, health + (10 << size));
      } else {
         addPower(10 << size);
      }

      pickupId = type * 3 + size;
   }

   /** The death animation is over: the stage starts again. */
   static void playerDied() {
      playerFell();
   }

   /** The stage starts again behind a transition; a second call while it runs does nothing. */
   static void playerFell() {
      if(GameFlags.transition) {
         return;
      }

      stageTicks = 0;
      transitionMode = 1;
      GameFlags.transition = true;
   }

   /** The colour the next frame is cleared with. */
   static void setTint(int rgb) {
      tint = rgb;
   }

   /** A short tone whose pitch follows id; a sound that cannot play is skipped. */
   static void playSound(int id) {
      try {
         Manager.playTone(60 + id, 100, 80);
      } catch(Exception e) {
      }

   }

   static final int POWER_MAX = 100;
   static final int[] DAMAGE = {0, 0, 5, 3, 20};
   static SpriteWorld world;
   Thread thread;
   static volatile boolean running = false;
   static Graphics graphics;
   static byte[] text;
   static int textPos;
   /** 0 is the menu, 1 play. */
   static int scene = 0;
   static volatile boolean frozen = false;
   static int heldKeys = 0;
   static int pressedKeys = 0;
   static boolean[] unlocked = new boolean[4];
   /** The stage played; on the menu, the level under the cursor. */
   static int stage = 0;
   static int stageTicks = 0;
   /** 2 leads to the next stage, 1 to the same stage again after a death. */
   static int transitionMode = 0;
   static boolean levelFinished = false;
   static boolean gameFinished = false;
   static int slot = 0;
   static boolean autoScroll = false;
   static boolean flightStage = false;
   static int phase = 0;
   static int health = 100;
   static int power = 0;
   static int tint = 0x000000;
   static int reserve = 0;
   static boolean special = false;
   static int comboCount = 0;
   static boolean[] seenTips = new boolean[8];
   static int hitStop = 0;
   static int pickupId = -1;
   static int playerIndex = 0;
   static int cameraTarget = 0;
   static int controlled = 0;
   static boolean switching = false;
   static boolean cameraMoved = false;
   static boolean controlLock = false;
   static boolean exiting = false;
   static boolean levelComplete = false;
   static boolean goalReached = false;
   /** The button prompt's table; nothing in the game starts the prompt. */
   static int[] roster;
}
