package engine;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Screen helpers and random numbers. */
public class Draw {

   /** A uniform int in 0..n-1. */
   public static int random(int n) {
      return rand.nextInt(n);
   }

   /** Fills the whole 240x320 screen. Id 0 is the stage transition screen. */
   public static void drawScreen(Graphics g, int id) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0x000000);
      g.fillRect(0, 0, 240, 320);
      if(id == 0) {
         g.setColor(0xffffff);
         g.setFont(Font.getDefaultFont());
         g.drawString("GET READY", 120, 160, Graphics.HCENTER | Graphics.BASELINE);
      }
   }

   static Random rand = new Random();
}
