package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation, boxes and art of one actor kind, read from /sprites/<kind>.txt. A state has a motion
 * (velX, velY, accelX, accelVel as drawn, flags[0] clear: the player faces right then, the enemies
 * left, as Actor's facing tests read flags[0]) and a list of frames, each held for a number of
 * ticks. A frame has 8 bytes in hitboxData: body box left, top, right, bottom, then the attack box,
 * in pixels from the feet. The art is missing, so image is a blank box in the kind's colour.
 */
public class Sprite {

   public Sprite(int kind) {
      this.kind = kind;
      for(int at = 3; at < effects.length; at += 5) {
         effects[at] = -100;
      }

   }

   /** Reads the tables once, and makes the placeholder art again after SpriteWorld.reset. */
   public void load() {
      if(frameCounts == null) {
         readTables();
      }

      if(image == null) {
         int w = 1;
         int h = 1;
         for(int f = 0; f < hitboxData.length; f += 8) {
            w = Math.max(w, hitboxData[f + 2] - hitboxData[f]);
            h = Math.max(h, hitboxData[f + 3] - hitboxData[f + 1]);
         }

         image = Image.createImage(w, h);
         Graphics g = image.getGraphics();
         g.setColor(colour);
         g.fillRect(0, 0, w, h);
      }
   }

   /** Reads up to 64 states; c, f and s lines as the data files describe them. */
   private void readTables() {
      frameCounts = new int[64];
      motion = new int[64 * 4];
      frames = new byte[64][];
      durations = new byte[64][];
      hitboxData = new byte[0];
      if(!Controller.openText("/sprites/" + kind + ".txt")) {
         return;
      }

      int states = 0;
      int c;
      while((c = Controller.peekToken(false)) != -1) {
         ++Controller.textPos;
         if(c == 'c') {
            colour = Controller.nextNumber();
         } else if(c == 'f') {
            byte[] grown = new byte[hitboxData.length + 8];
            System.arraycopy(hitboxData, 0, grown, 0, hitboxData.length);
            for(int i = 0; i < 8; ++i) {
               grown[hitboxData.length + i] = (byte)Controller.nextNumber();
            }

            hitboxData = grown;
         } else if(c == 's') {
            for(int i = 0; i < 4; ++i) {
               motion[states * 4 + i] = Controller.nextNumber();
            }

            byte[] pairs = new byte[64];
            int n = 0;
            while(Controller.peekToken(true) != -1) {
               pairs[n++] = (byte)Controller.nextNumber();
            }

            frameCounts[states] = n / 2;
            frames[states] = new byte[n / 2];
            durations[states] = new byte[n / 2];
            for(int i = 0; i < n / 2; ++i) {
               frames[states][i] = pairs[i * 2];
               durations[states][i] = pairs[i * 2 + 1];
            }

            ++states;
         }
      }

   }

   public int getFrame(int state, int i) {
      return frames[state][i];
   }

   /** Ticks the frame is held. */
   public int getDuration(int state, int i) {
      return durations[state][i];
   }

   /** Draws the frame's placeholder over its body box at screen (x, y), clipped to that box. */
   public void drawFrame(int x, int y, boolean flipH, boolean flipV, int frame) {
      if(frame * 8 + 3 >= hitboxData.length) {
         return;
      }

      int left = hitboxData[frame * 8];
      int top = hitboxData[frame * 8 + 1];
      int right = hitboxData[frame * 8 + 2];
      int bottom = hitboxData[frame * 8 + 3];
      if(flipH) {
         left = -hitboxData[frame * 8 + 2];
         right = -hitboxData[frame * 8];
      }

      if(flipV) {
         top = -hitboxData[frame * 8 + 3];
         bottom = -hitboxData[frame * 8 + 1];
      }

      Controller.graphics.setClip(x + left, y + top, right - left, bottom - top);
      Controller.graphics.drawImage(image, x + left, y + top, Graphics.TOP | Graphics.LEFT);
   }

   /** Draws each live shot as the 7x38 box that Actor tests, at world (x, y) less the camera. */
   public void drawShots(int[][] shots) {
      resetClip();
      Controller.graphics.setColor(colour);
      for(int i = 0; i < shots.length; ++i) {
         if(shots[i][0] == 1) {
            Controller.graphics.fillRect(shots[i][1] - SpriteWorld.cameraX, shots[i][2] - SpriteWorld.cameraY, 7, 38);
         }
      }

   }

   /** Gives the clip back to the whole screen. */
   public void resetClip() {
      Controller.graphics.setClip(0, 0, 240, 320);
   }

   /** A popup at world (x, y): damage above 0, the mark of pickup -value otherwise. */
   public void addEffect(int x, int y, int value) {
      addPopup(x, y, value, 0);
   }

   /** A short hit spark at world (x, y). */
   public void addSpark(int x, int y) {
      addPopup(x, y, 0, 1);
   }

   private void addPopup(int x, int y, int value, int spark) {
      int at = nextEffect * 5;
      nextEffect = (nextEffect + 1) % 8;
      effects[at] = x;
      effects[at + 1] = y;
      effects[at + 2] = value;
      effects[at + 3] = Controller.stageTicks;
      effects[at + 4] = spark;
   }

   /** Draws this kind's live popups and sparks. Their age is counted in frames of the frame loop. */
   public void paint() {
      Graphics g = Controller.graphics;
      for(int at = 0; at < effects.length; at += 5) {
         int age = Controller.stageTicks - effects[at + 3];
         if(age < 0 || age >= (effects[at + 4] == 1 ? 4 : 16)) {
            continue;
         }

         int x = effects[at] - SpriteWorld.cameraX;
         int y = effects[at + 1] - SpriteWorld.cameraY - age;
         if(effects[at + 4] == 1) {
            g.setColor(0xffffff);
            g.fillRect(x - 6, y - 1, 12, 3);
            g.fillRect(x - 1, y - 6, 3, 12);
         } else if(effects[at + 2] > 0) {
            g.setColor(0xffff00);
            g.drawString(String.valueOf(effects[at + 2]), x, y, Graphics.HCENTER | Graphics.BOTTOM);
         } else {
            // Even pickup rows restore health, odd rows power.
            g.setColor(0x00ff00);
            g.drawString(-effects[at + 2] / 3 % 2 == 0 ? "+HP" : "+POW", x, y, Graphics.HCENTER | Graphics.BOTTOM);
         }
      }

   }

   int kind;
   int colour = 0x808080;
   int[] frameCounts;
   byte[][] frames;
   byte[][] durations;
   /** velX, velY, accelX, accelVel of each state, fixed point, as drawn. */
   int[] motion;
   byte[] hitboxData;
   Image image;
   boolean active;
   /** x, y, value, the stageTicks it was added at, and 1 for a spark, 8 slots reused in turn. */
   int[] effects = new int[8 * 5];
   int nextEffect = 0;
}
