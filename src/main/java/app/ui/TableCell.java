/*
 * A table cell container that reads its settings and child widgets from an XML tag, paints its
 * children one after another, and offers drawing helpers placed relative to where it was last
 * painted. load reads colours, alignment, a script, a width (percentage or absolute) and a height,
 * then consumes child tags up to its own closing td. paint records the graphics, painter and
 * origin that the draw helpers use, so those helpers draw nothing until paint has run at least
 * once.
 */
package app.ui;

import app.canvas.Graphics;
import app.game.GameScreen;
import com.g2us.xml.Tag;
import effect.EffectRegistry;
import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;

public final class TableCell extends Container {
   private Graphics graphics;
   private Painter painter;
   /**
    * Frame time after which drawString next passes the blink flag; each blink moves it 80 past the
    * current frame time.
    */
   private long blinkDeadline;
   private int originX;
   private int originY;
   /**
    * 0 when no width was parsed or parsing failed, 1 for a percentage width, 2 for an absolute
    * one.
    */
   byte unitType = 0;
   /**
    * Short.MIN_VALUE means no width was given.
    */
   short width = Short.MIN_VALUE;
   private short height = Short.MIN_VALUE;
   public int align = 0;
   public int bgColor = 0;
   private String runScript;

   public TableCell(Widget parent) {
      this.parent = parent;
   }

   @Override
   public final TextMetrics paint(Graphics g, TextMetrics m) {
      this.graphics = g;
      this.painter = m.painter;
      if(!this.visible) {
         return m;
      } else {
         short startY = m.posY;
         this.originX = m.posX;
         this.originY = m.posY;
         Form root = this.getRoot();
         // The root is prepared before the children paint, and only when it is scripted, has
         // graphics and shows no overlay.
         if(root.graphics != null && root.scripted && root.getOverlay() == null) {
            root.prepare(root.graphics);
         }

         TextMetrics current = m;

         for(int index = 0; index < this.childCount(); ++index) {
            current = this.child(index).paint(g, current);
         }

         // The cell's script runs on every paint, after all children have laid out.
         if(this.runScript != null && root.scripted) {
            root.executeScript(this.runScript);
         }

         if(this.height != Short.MIN_VALUE) {
            // An explicit height pins the next position to startY plus that height, whatever the
            // children used; Short.MIN_VALUE means no height was given.
            current.posY = (short)(startY + this.height);
         }

         // Adds one to the returned metrics' height once per visible cell laid out.
         ++current.height;
         return current;
      }
   }

   public final void drawBackground(int style, int x, int y, int size) {
      if(this.visible && this.graphics != null) {
         x += this.originX;
         y += this.originY;
         this.painter.drawFrame(this.graphics, style, x, y, size, 0);
      }
   }

   public final void drawRect(int color, int x, int y, int w, int h) {
      if(this.visible && this.graphics != null) {
         this.graphics.setColorRgb(color);
         x += this.originX;
         y += this.originY;
         this.graphics.fillRect(x, y, w, h);
      }
   }

   @Override
   public final void load(Tag tag) throws IOException {
      this.tagDepth = tag.getDepth();
      this.readName(tag);
      // May be replaced by the "sw" value below when the screen is narrower than 200.
      String widthText = tag.getAttribute("w");
      String value = tag.getAttribute("c");
      // Colours are hexadecimal, so "ff0000" gives 0xFF0000; text that is not hex throws out of
      // load, because only the width parse is caught.
      if(value != null && !"".equals(value)) {
         this.fillColor = Integer.parseInt(value, 16);
      }

      value = tag.getAttribute("sw");
      // small screens use the alternative width
      if(value != null && !"".equals(value) && GameScreen.screenWidth < 200) {
         widthText = value;
      }

      value = tag.getAttribute("ac");
      if(value != null && !"".equals(value)) {
         this.bgColor = Integer.parseInt(value, 16);
      }

      value = tag.getAttribute("run");
      if(value != null && !"".equals(value)) {
         this.runScript = value;
      }

      value = tag.getAttribute("b");
      if(value != null && !"".equals(value)) {
         // Any number other than 1 or 2 gives alignment 0.
         switch(Integer.parseInt(value)) {
         case 1:
            this.align = 1;
            break;
         case 2:
            this.align = 2;
            break;
         default:
            this.align = 0;
         }
      }

      if(widthText != null) {
         String trimmed = widthText.trim();
         if(trimmed.length() != 0) {
            try {
               int parsed;
               // percentage width
               if(trimmed.indexOf('%') >= 0) {
                  // Drops the final character, so "50%" becomes "50"; a '%' placed elsewhere stays
                  // in the text and the parse falls into the catch.
                  trimmed = trimmed.substring(0, trimmed.length() - 1);
                  this.unitType = 1;
               } else {
                  this.unitType = 2;
               }

               parsed = Integer.parseInt(trimmed);
               if(this.unitType == 1) {
                  // A zero percentage becomes 1, so "0%" gives width 1, while an absolute "0"
                  // stays 0.
                  if(parsed == 0) {
                     this.width = 1;
                  } else {
                     this.width = (short)parsed;
                  }
               } else {
                  this.width = (short)parsed;
               }
            } catch (Exception e) {
               e.printStackTrace();
               // On a parse failure the width keeps its earlier value, normally Short.MIN_VALUE
               // (unset).
               this.unitType = 0;
            }
         }
      }

      String heightText = tag.getAttribute("h");
      if(heightText != null) {
         // Not caught, so a bad value throws out of load; a later "ah" overrides this height.
         this.height = Short.parseShort(heightText);
      }

      // An absolute width overrides any "w" or "sw" width but leaves unitType as those set it.
      String absolute = tag.getAttribute("aw");
      if(absolute != null) {
         this.width = Short.parseShort(absolute);
      }

      absolute = tag.getAttribute("ah");
      if(absolute != null) {
         this.height = Short.parseShort(absolute);
      }

      // Stops only at a closing td at this cell's own depth, so a closing td from a nested table
      // does not end the cell.
      do {
         tag.next();
         String tagName = tag.getName();
         this.readText(tag);
         if(tag.getEventType() == XmlPullParser.START_TAG) {
            this.readChild(tag);
            // The name is saved before readChild, which may advance the tag.
            tag.require(XmlPullParser.END_TAG, tagName);
         }
      } while(tag.getEventType() != XmlPullParser.END_TAG || !tag.getName().equals("td") || this.tagDepth != tag.getDepth());

   }

   public final void drawText(String text, int color, int x, int y, int width) {
      if(this.visible && this.graphics != null) {
         this.graphics.setColorRgb(color);
         x += this.originX;
         y += this.originY;
         drawText(this.graphics, text, x, y, width);
      }
   }

   public final void drawImage(int color, int x, int y, int w, int h) {
      if(this.visible && this.graphics != null) {
         x += this.originX;
         y += this.originY;
         fillColorRect(this.graphics, x, y, w, h, color);
      }
   }

   public final void drawString(String text, int x, int y, int width, int height) {
      if(this.visible && this.graphics != null) {
         boolean blink = false;
         // On the first call the deadline is 0, so any positive frame time makes the text blink at
         // once.
         if(GameCanvas.lastFrameTime - this.blinkDeadline > 0L) {
            blink = true;
            this.blinkDeadline = GameCanvas.lastFrameTime + 80L;
         }

         // Unlike the other helpers, this one positions by the inner bounds, not by the painted
         // origin.
         x += this.innerX;
         int centerX = x + (this.innerWidth >> 1);
         y += this.innerY;
         byte textHeight = 50;
         // The shift binds after the subtraction. For example, innerHeight 100 gives an offset of (100 -
         // 50) / 2 = 25.
         int centerY = (this.innerHeight - textHeight >> 1) + y;
         // The blink flag is passed as 1 or 0, and effects are updated after the text is drawn.
         this.painter.drawEncoded(this.graphics, text, centerX, centerY, width, height, blink?1:0);
         EffectRegistry.updateEffects(this.graphics);
      }
   }

   public final void drawFrame(int color, int x, int y, int w, int h) {
      if(this.visible && this.graphics != null) {
         this.graphics.setColorRgb(color);
         x += this.originX;
         y += this.originY;
         this.graphics.fillRect(x, y, w, h);
      }
   }
}
