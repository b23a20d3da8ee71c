/*
 * Loads a window from pull-parser markup, lays it out, paints it, and turns keys and touches into
 * focus, scroll and script actions. load reads attributes for size, labels, scripts and flags. It
 * then reads nested elements for sub-forms, an up panel, a script and child widgets, and ends with
 * layout, which fixes the inner area. Forms are chained by accept, which stacks an overlay, and by
 * detach, finish or close, which splice a form out; top, findAbove and findFormByName walk that
 * chain. Each frame, paintContents paints the chain bottom first and the topmost form's paint
 * calls handleKeys, while onPress, onDrag and onRelease act on the top form directly. The static
 * modal switch and TabContainer.selectedTab are shared by all forms.
 */
package app.ui;

import app.canvas.Graphics;
import app.game.GameScreen;
import app.game.SoundManager;
import app.ui.script.ScriptRunner;
import com.g2us.xml.Tag;
import game.world.LevelManager;
import java.io.IOException;
import java.util.Vector;
import org.xmlpull.v1.XmlPullParser;

/**
 * A form read from markup and kept in a chain of overlays. `overlay` is the form accepted on top of
 * this one and `owner` is whatever accepted this one, so following `overlay` reaches the topmost
 * form. Input always goes to that top form, and painting runs from the bottom upwards.
 */
public final class Form extends Container implements Navigable {
   /**
    * Placement code from the pl attribute. "ld" pins the form to the bottom-left corner in load,
    * and "fw" makes accept place the form next to the owner's focused widget.
    */
   private String placement;
   private ElementVisitor visitor;
   private Widget focus;
   private Form overlay;
   private Navigable owner;
   /**
    * Script engine for this form. load creates it from an s element, or scriptContext creates it
    * lazily with a blank source.
    */
   private ScriptRunner runner;
   private String runScript;
   private boolean hasUp;
   /**
    * Height of everything painted in the last frame, measured from the scroll offset. paint
    * compares it with innerHeight to decide whether to draw a scroll bar, and onDrag uses it to
    * clamp.
    */
   private int contentHeight;
   private String openScript;
   private String closeScript;
   /**
    * Bit set from the uk attribute. Bits 1, 2, 4 and 8 turn off the four direction keys in
    * handleKeys, 16 bottom-aligns the form in load, and 64 makes handleKeys ignore input while key
    * 17 is held.
    */
   private byte flags;
   private int bgColor;
   private NodeCallback callback;
   private String leftLabel;
   private String rightLabel;
   private String statusText;
   public String title;
   public boolean scripted;
   private String type = "";
   private Vector subForms = new Vector();
   String tooltip;
   String command;
   private TextMetrics renderState = new TextMetrics();
   /**
    * Y at which the first child is painted. layout sets it to innerY, and smaller values move the
    * content up, so innerY is the top position and innerY - (total - innerHeight) the bottom one.
    * The value -32768 means the form has not been laid out.
    */
   private int scrollPos = -32768;
   /**
    * Scroll value recorded at the end of the previous paint or by onDrag; paint subtracts it to
    * measure content height.
    */
   private int lastScrollY = -32768;
   /**
    * A nonzero value from the ub attribute keeps key 18 from finishing the form in handleKeys.
    */
   private int rightKeyLock = 0;
   /**
    * Limit in seconds, counted as units of 1024 ms from the first paint, after which paintContents
    * lifts this form out of the chain. Null means there is no limit.
    */
   private String lifetime = null;
   private long lifetimeStart = 0L;
   /**
    * Text of the ob attribute. finish reads it as a command, a colon and a continue flag.
    */
   private StringBuffer script = new StringBuffer();
   /**
    * Rectangle of the up panel. buttonW and buttonH come from the up element, layout derives the
    * other side and the position, and paint fills the rectangle before the visitor runs.
    */
   private short buttonX = -32768;
   private short buttonY = -32768;
   private short buttonW = -32768;
   private short buttonH = -32768;
   /**
    * Side of the up panel, taken from the first character of the t attribute. 110 matches none of
    * the cases in layout, so no space is reserved.
    */
   private byte alignType = 110;
   /**
    * Thumb offset and size of the scroll bar from the last paint, both -1 until a bar has been
    * drawn. onRelease checks thumbPos != -1 before resetting lastDragY.
    */
   private int thumbPos = -1;
   private int thumbSize = -1;
   /**
    * Y of the previous drag event, or -1 between drags, so the first event of a drag scrolls by
    * zero.
    */
   private int lastDragY = -1;
   /**
    * Y where painting ended in the last paint. handleKeys combines it with renderState.height and
    * scrollPos to get the full content height.
    */
   private short contentEnd = -1;
   /**
    * Frame time at which focus last moved. paint shows the focus hint between 1 and 6 seconds
    * after it while the widget is not focused.
    */
   private long focusTime = 0L;
   private boolean hasBackground = true;
   public boolean uncannable = false;
   public boolean pendingLoad = false;
   /**
    * Set by onDrag, so that onRelease treats a release far from the press point as the end of a
    * drag rather than a tap.
    */
   private boolean dragging = false;
   /**
    * Point of the last press. onPress sets it on every form in the chain and onRelease clears it
    * to -1.
    */
   private int pressX = -1;
   private int pressY = -1;
   private int borderStyle = 0;
   /**
    * Shared by all forms. While it is false, onRelease ignores releases and paint handles keys
    * only on a form whose pendingLoad is set. Loading a form of type sm sets it to false.
    */
   private static boolean modal = true;
   public static int resetCount;
   /**
    * Set by each paintContents and cleared by layout. setFocus scrolls only while it is true.
    */
   private boolean drawn = false;
   public String drawScript;
   Graphics graphics;
   public boolean small;
   public boolean pendingOpen;
   /**
    * Picture kind from the second field of the pic attribute. paint draws a picture above the
    * frame only for 257 and 258, and only on a form smaller than the screen.
    */
   public int picType;
   boolean picAtRight;
   GameCanvas screen;

   public Form() {
   }

   /**
    * The canvas receives simulated key events and supplies key state, and cb receives the events
    * passed to notifyHandler. Sub-forms created in load share both.
    */
   public Form(GameCanvas sc, NodeCallback cb) {
      this.screen = sc;
      this.callback = cb;
   }

   /**
    * Changing the modal state also zeroes resetCount, and suspends the canvas while the state is
    * not modal.
    */
   public static void setModal(boolean value) {
      modal = value;
      resetCount = 0;
      GameCanvas.setSuspended(!value);
   }

   /**
    * True when every bit of bit is also set in flags. For example, flags 18 with bit 16 gives 18 |
    * 16 = 18, true, while bit 4 gives 22, false.
    */
   private boolean hasFlag(byte bit) {
      return (this.flags | bit) == this.flags;
   }

   // 1 = right soft key, 0 = left soft key, -1 = nothing
   private byte hitTest(int x, int y) {
      // The two fixed areas lie at the right screen edge and are 70 pixels wide: the top 60 rows
      // report 1 and the bottom 70 rows report 0. On a 240 by 320 screen, x 171 to 239 with y 1 to
      // 59 gives 1. All bounds are exclusive.
      if(x > GameCanvas.screenWidth - 70 && x < GameCanvas.screenWidth && y > 0 && y < 60) {
         return 1;
      } else if(x > GameCanvas.screenWidth - 70 && x < GameCanvas.screenWidth && y > GameCanvas.screenHeight - 70 && y < GameCanvas.screenHeight) {
         return 0;
      } else {
         // Forms smaller than the screen also have 45 pixel label areas at the lower left and
         // right corners of the frame, each only while its label is set. With a title, the band
         // starts 17 pixels above the bottom edge and ends the line height minus 15 below it.
         if(!this.isFullscreen()) {
            if(this.title == null) {
               if(this.leftLabel != null && x > this.outerX + 5 && x < this.outerX + 50 && y < this.outerY + this.outerHeight && y > this.outerY + this.outerHeight - TextMetrics.defaultLineHeight()) {
                  return 0;
               }

               if(this.rightLabel != null && x > this.outerX + this.outerWidth - 50 && x < this.outerX + this.outerWidth - 5 && y < this.outerY + this.outerHeight && y > this.outerY + this.outerHeight - TextMetrics.defaultLineHeight()) {
                  return 1;
               }
            } else {
               if(this.leftLabel != null && x > this.outerX + 5 && x < this.outerX + 50 && y < this.outerY + this.outerHeight + TextMetrics.defaultLineHeight() - 15 && y > this.outerY + this.outerHeight - 17) {
                  return 0;
               }

               if(this.rightLabel != null && x > this.outerX + this.outerWidth - 50 && x < this.outerX + this.outerWidth - 5 && y < this.outerY + this.outerHeight + TextMetrics.defaultLineHeight() - 15 && y > this.outerY + this.outerHeight - 17) {
                  return 1;
               }
            }
         }

         return -1;
      }
   }

   /**
    * Walks up the overlay chain from this form. At each form that does not match, it first
    * searches that form's sub-forms depth first, each through its own overlay chain, and then
    * moves to the form above. Names compare case-insensitively, so name must not be null once a
    * named form is met. Returns null when the chain ends without a match.
    */
   private Form findFormByName(String name) {
      Form node = this;

      while(node.name == null || !node.name.toLowerCase().equals(name.toLowerCase())) {
         int s = node.subForms.size();

         for(int i = 0; i < s; ++i) {
            Form child = (Form)node.subForms.elementAt(i);
            Form r = child.findFormByName(name);
            if(r != null) {
               return r;
            }
         }

         if(node.overlay == null) {
            return null;
         }

         node = node.overlay;
      }

      return node;
   }

   public static boolean isModal() {
      return modal;
   }

   /**
    * Splices this form out of the chain: its owner takes over the overlay above it. Inside accept,
    * that overlay drops anything stacked on it. owner and overlay are read before any change,
    * because accept(null) below clears overlay.
    */
   private void detach() {
      Navigable saveOwner = this.owner;
      Form saveOverlay = this.overlay;
      this.reset();
      TabContainer.selectedTab = null;
      if(saveOwner != null) {
         saveOwner.accept(saveOverlay);
         this.owner = null;
      }

      this.accept(null);
   }

   /**
    * Paints this form only; paintContents paints the overlays. The order is background, status
    * line, children inside the inner clip, frame, picture, up panel and visitor, focus hint,
    * scroll bar, title bar and corner sprites, so each later part covers the earlier ones. It ends
    * by running handleKeys on the top form, which makes key handling part of every frame.
    */
   @Override
   public final TextMetrics paint(Graphics g, TextMetrics state) {
      if(!this.visible) {
         return state;
      } else {
         // The clip reaches 20 pixels beyond each side so the frame drawn later can extend outside
         // the form. A titled form gets 5 more pixels at the top and one line more at the bottom.
         int lineHeight = TextMetrics.defaultLineHeight() + 2;
         if(this.title == null) {
            g.setClip(this.outerX - 20, this.outerY - 20, this.outerWidth + 40, this.outerHeight + 40);
         } else {
            g.setClip(this.outerX - 20, this.outerY - 25, this.outerWidth + 40, lineHeight + this.outerHeight + 45);
         }

         int titleHeight = TextMetrics.defaultLineHeight() + 4;
         // A full-screen form draws two panels: the outer one, and one inset by 4 at the sides and
         // bottom and by 24 at the top. A titled form without bgColor starts its fill below the
         // title bar.
         if(this.isFullscreen()) {
            if(this.bgColor == 0) {
               g.setColor(Skin.fullBackground[Skin.themeIndex]);
            } else {
               g.setColor(this.bgColor);
            }

            this.drawPanel(g, this.outerX, this.outerY, this.outerWidth, this.outerHeight);
            this.drawPanel(g, this.outerX + 4, this.outerY + 24, this.outerWidth - 8, this.outerHeight - 28);
         } else if(this.small) {
            g.fillRoundRect(this.outerX, this.outerY, this.outerWidth, this.outerHeight, 8, 8);
         } else if(this.bgColor == 0) {
            if(this.title == null) {
               this.fillColorRect(g, this.outerX, this.outerY, this.outerWidth, this.outerHeight, Skin.panelColor[Skin.themeIndex]);
            } else {
               this.fillColorRect(g, this.outerX, this.outerY + titleHeight - 6, this.outerWidth, this.outerHeight - titleHeight + 6, Skin.panelColor[Skin.themeIndex]);
            }
         } else {
            this.fillColorRect(g, this.outerX, this.outerY, this.outerWidth, this.outerHeight, this.bgColor);
         }

         // The status line sits just above the bottom of the inner area, 12 pixels lower on a
         // titled form. It gets its own band only when neither soft key label is set, and the text
         // is centred across outerWidth.
         if(this.leftLabel != null || this.rightLabel != null || this.statusText != null) {
            short left = this.outerX;
            int top = this.innerY + this.innerHeight - 5;
            if(this.title != null) {
               top += 12;
            }

            g.setColor(Skin.statusColor[Skin.themeIndex]);
            if(this.statusText != null) {
               int statusWidth = this.textWidth(this.statusText);
               if(this.leftLabel == null && this.rightLabel == null) {
                  g.setColor(Skin.statusBackground[Skin.themeIndex]);
                  g.fillRect(left, top, this.outerWidth, TextMetrics.defaultLineHeight());
                  g.setColor(Skin.statusColor[Skin.themeIndex]);
               }

               this.drawText(g, this.statusText, left + (this.outerWidth - statusWidth) / 2, top, 0);
            }
         }

         // Children are clipped to the inner area. On a titled form the starting posY moves down
         // by 3 or 5 so the first child clears the title bar.
         if(this.title == null) {
            if(this.isFullscreen()) {
               g.setClip(this.outerX, this.innerY + 10, this.outerWidth, this.outerHeight - 3);
            } else {
               g.setClip(this.outerX, this.innerY, this.outerWidth, this.outerHeight - 3);
            }
         } else {
            g.setClip(this.outerX, this.outerY, this.outerWidth, this.outerHeight);
            if(this.isFullscreen()) {
               g.setClip(this.outerX, this.innerY + 2, this.outerWidth, this.outerHeight - titleHeight - 12);
               state.posY += 3;
            } else {
               if(this.leftLabel == null && this.rightLabel == null && this.statusText == null) {
                  g.setClip(this.outerX, this.innerY + 3, this.outerWidth, this.outerHeight - titleHeight - 6);
               } else {
                  g.setClip(this.outerX, this.innerY + 2, this.outerWidth, this.outerHeight - titleHeight - 6 - TextMetrics.defaultLineHeight());
               }

               state.posY += 5;
            }
         }

         // Reset so no height from the previous frame is counted; each child returns the state
         // that the next one paints from.
         state.height = 0;

         for(int i = 0; i < this.childCount(); ++i) {
            Widget child = this.child(i);
            state = child.paint(g, state);
         }

         // The frame is drawn with the full-screen clip. Its style index is the theme shifted left
         // by two plus a style number, and borderStyle from the border attribute replaces the
         // default number.
         g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         if(this.isFullscreen()) {
            if(this.title != null) {
               state.painter.fillBar(g, this.outerX + 4, this.outerY + 24, this.outerWidth - 8, this.outerHeight - 28, (Skin.themeIndex << 2) + 3);
            } else {
               state.painter.fillBar(g, this.outerX + 4, this.outerY + 4, this.outerWidth - 8, this.outerHeight - 8, (Skin.themeIndex << 2) + 3);
            }
         } else if(this.small) {
            g.setColor(Skin.smallBorder[Skin.themeIndex]);
            g.setClip(this.outerX - 2, this.outerY - 2, this.outerWidth + 5, this.outerHeight + 5);
            g.drawRoundRect(this.outerX - 1, this.outerY - 1, this.outerWidth + 1, this.outerHeight + 1, 8, 8);
            g.drawRoundRect(this.outerX + 1, this.outerY + 1, this.outerWidth - 3, this.outerHeight - 3, 8, 8);
         } else if(this.hasBackground) {
            if(this.title == null) {
               if(this.borderStyle != 0) {
                  state.painter.fillBar(g, this.outerX, this.outerY, this.outerWidth, this.outerHeight, (Skin.themeIndex << 2) + this.borderStyle);
               } else {
                  state.painter.fillBar(g, this.outerX, this.outerY, this.outerWidth, this.outerHeight, (Skin.themeIndex << 2) + 6);
               }
            } else if(this.borderStyle != 0) {
               state.painter.fillBar(g, this.outerX, this.outerY, this.outerWidth, this.outerHeight, (Skin.themeIndex << 2) + this.borderStyle);
            } else {
               state.painter.fillBar(g, this.outerX, this.outerY + titleHeight - 6, this.outerWidth, this.outerHeight - titleHeight + 6, (Skin.themeIndex << 2) + 3);
            }
         }

         // The picture sits at the left edge, or 70 pixels in from the right edge and mirrored
         // when picAtRight is set. It is placed above the top of the frame.
         if((this.picType == 257 || this.picType == 258) && !this.isFullscreen()) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int picX;
            int transform;
            if(this.picAtRight) {
               picX = this.outerX + this.outerWidth - 70;
               transform = Painter.FLIP;
            } else {
               picX = this.outerX;
               transform = 0;
            }

            if(this.title != null) {
               int picHeight = ImageLibrary.getInstance().getHeight(ImageLibrary.UI_PIC, 21);
               state.painter.drawFrame(g, 261, picX, this.outerY - picHeight + titleHeight - 1, transform, 0);
            } else {
               int picHeight = ImageLibrary.getInstance().getHeight(ImageLibrary.UI_PIC, 21);
               state.painter.drawFrame(g, 261, picX, this.outerY - picHeight + 4, transform, 0);
            }
         }

         g.setColor(2);
         // The up panel rectangle is filled before the visitor draws into it; layout computes its
         // position and size.
         if(this.visitor != null) {
            if(this.buttonH != 0) {
               g.setClip(this.buttonX, this.buttonY, this.buttonW, this.buttonH);
               g.setColor(4078132);
               g.fillRect(this.buttonX, this.buttonY, this.buttonW + 1, this.buttonH);
            }

            this.visitor.visit(this);
         }

         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         // The hint box shows the focused widget's label in two cases: while the widget is focused
         // and no form is above, or 1 to 6 seconds after focus moved to a widget that is not
         // focused.
         if(this.focus != null) {
            String hint = this.focus.label;
            if(hint != null && (!this.focus.focused && GameCanvas.lastFrameTime - this.focusTime > 1000L && GameCanvas.lastFrameTime - this.focusTime < 6000L || this.focus.focused && this.overlay == null)) {
               // A label shorter than the half-screen box shrinks the box to one line. On a 240
               // pixel screen with 12 pixel characters, a 5-character label gives 60 < 110, so the
               // box is 65 wide.
               int boxWidth = (GameCanvas.screenWidth >> 1) - 10;
               int boxHeight = this.measureHeight(hint, boxWidth);
               if(this.focus.label.length() * TextMetrics.cjkCharWidth() < boxWidth) {
                  boxWidth = this.focus.label.length() * TextMetrics.cjkCharWidth() + 5;
                  boxHeight = TextMetrics.defaultLineHeight() + 2;
               }

               // The box starts one character to the right of the widget, or ends near it when the
               // widget is in the right half. It is then kept inside the right screen edge, and
               // moves below the widget if it would rise above the inner area.
               int posX = this.focus.outerX + TextMetrics.cjkCharWidth();
               int posY = this.focus.outerY - boxHeight;
               if(this.focus.outerX > GameCanvas.screenWidth >> 1) {
                  posX = this.focus.outerX - boxWidth + TextMetrics.cjkCharWidth();
               }

               if(boxWidth / TextMetrics.cjkCharWidth() * TextMetrics.cjkCharWidth() < boxWidth && this.focus.outerX > GameCanvas.screenWidth >> 1) {
                  posX = this.focus.outerX - boxWidth / TextMetrics.cjkCharWidth() * TextMetrics.cjkCharWidth();
               }

               if(posX + boxWidth > GameCanvas.screenWidth) {
                  posX = GameCanvas.screenWidth - boxWidth - 2;
               }

               if(this.focus.label.length() == 1) {
                  boxWidth = (TextMetrics.cjkCharWidth() << 1) - 5;
               }

               if(posY < this.innerY) {
                  posY = this.focus.outerY + TextMetrics.defaultLineHeight();
               }

               g.setColor(Skin.hintColor[Skin.themeIndex]);
               this.fillColorRect(g, posX, posY, boxWidth, boxHeight, Skin.panelColor[Skin.themeIndex]);
               this.drawWrappedText(g, this.focus.label, posX + 1, posY + 1, Skin.hintTextColor[Skin.themeIndex], boxWidth);
               g.drawRect(posX, posY, boxWidth, boxHeight);
            }
         }

         // On the first paint there is no earlier scroll to subtract, so the current one is used.
         if(this.lastScrollY == -32768) {
            this.lastScrollY = this.scrollPos;
         }

         // Content height is where painting ended, plus the last child's height, less the scroll
         // recorded at the previous paint. For example, posY 350, height 20 and lastScrollY -100
         // give 470.
         this.contentHeight = state.posY + state.height - this.lastScrollY;
         this.lastScrollY = this.scrollPos;
         if(this.contentHeight > this.innerHeight) {
            int trackTop = this.innerY + 2;
            int trackHeight = this.innerHeight - 4;
            g.setColor(Skin.scrollColor[Skin.themeIndex]);
            // Thumb offset and size scale the track by how far down, and how much of, the content
            // is shown. With innerY 50 and innerHeight 200, the track starts at 52 and is 196
            // long. With scrollPos -100 and contentHeight 500, that gives offset 152 * 196 / 500 =
            // 59 and size 76 + 2 = 78.
            this.thumbPos = (trackTop - this.scrollPos) * trackHeight / this.contentHeight;
            this.thumbSize = trackHeight * trackHeight / this.contentHeight + 2;
            ImageLibrary images = ImageLibrary.getInstance();
            images.drawImage(g, ImageLibrary.UI_PIC, 26, this.outerX + this.outerWidth - 10 - 1, trackTop + 1 + (this.thumbSize >> 1) - 15, Painter.ROT90, 0, 0);
            images.drawImage(g, ImageLibrary.UI_PIC, 26, this.outerX + this.outerWidth - 10 - 1, trackTop + 1 + trackHeight - (this.thumbSize >> 1), Painter.FLIP_ROT90, 0, 0);
            images.drawImage(g, ImageLibrary.UI_PIC, 27, this.outerX + this.outerWidth - 10 + 3, this.thumbPos + trackTop - 5 + (this.thumbSize >> 1), Painter.ROT180, 0, 0);
         }

         if(this.title != null) {
            // The title bar is at least 80 pixels wide plus 10 on each side, centred on the form,
            // and drawn after the children so they do not cover it.
            int titleWidth = this.textWidth(this.title);
            if(titleWidth < 80) {
               titleWidth = 80;
            }

            int barHeight = TextMetrics.defaultLineHeight() + 4;
            int barX = this.outerX + (this.outerWidth - titleWidth >> 1);
            int barY = (barHeight >> 1) + this.outerY - 4;
            state.painter.fillBar(g, barX - 10, barY - 6, titleWidth + 20, 36, (Skin.themeIndex << 2) + 1);
            this.drawAlignedText(g, this.title, (this.outerWidth >> 1) + this.outerX, this.outerY + 15 - 6, 6, Skin.titleColor[Skin.themeIndex], Skin.titleShadow[Skin.themeIndex], 17);
         }

         // These sprites are drawn in the top-right area that hitTest reports as 1. The second
         // sprite differs for full-screen forms.
         GameCanvas.drawSprite(g, 2, GameCanvas.screenWidth - 40, 40, 0, true, 3);
         if(this.isFullscreen()) {
            GameCanvas.drawSprite(g, 14, GameCanvas.screenWidth - 40, 40, 0, true, 3);
         } else {
            GameCanvas.drawSprite(g, 15, GameCanvas.screenWidth - 40, 40, 0, true, 3);
         }

         // Keys are handled from here, once per frame and only by the topmost form. Forms of type
         // sm never handle keys here, and while modal is false only a form with pendingLoad set
         // does, for one frame.
         this.contentEnd = state.posY;
         if(this.overlay == null && (modal || this.pendingLoad) && !this.type.equals("sm") && this.contentEnd != -1) {
            this.handleKeys();
            this.pendingLoad = false;
         }

         return state;
      }
   }

   /**
    * Stores the press point on every form in the chain so the top form can tell a tap from a drag
    * on release. Each focusable widget of the top form gets the touch, and sound c plays for each
    * one that reports a hit while sound is on. A press on area 0 becomes a press of key 8 on the
    * canvas.
    */
   @Override
   public final void onPress(int x, int y) {
      Form top = this;

      while(true) {
         top.pressX = x;
         top.pressY = y;
         if(top.overlay == null) {
            break;
         }

         top = top.overlay;
      }

      Vector elements = this.collectFocusable(top, null);
      for(int i = 0; i < elements.size(); ++i) {
         if(((Widget)elements.elementAt(i)).onTouch(x, y) && GameScreen.soundOn) {
            SoundManager.playSound("c");
         }
      }

      if(top.hitTest(x, y) == 0) {
         top.screen.keyPressed(8);
         top.screen.selectedAction = 14;
         GameCanvas.controlTouched = true;
      }
   }

   /**
    * Per-frame entry point for the chain. It runs the open script once after load or accept,
    * paints this form unless an overlay covers it, runs the run script, and then recurses into the
    * overlay, so the bottom form is painted first and the top one last. An overlay covers this
    * form when its inner area reaches within 5 pixels of this one's on every side, or when some
    * form above is full-screen.
    */
   public final void paintContents(Graphics g, Painter p) {
      this.graphics = g;
      if(this.pendingOpen && this.openScript != null) {
         this.scriptContext().execute(this.openScript);
         this.pendingOpen = false;
      }

      // skip painting when an overlay fully covers this form
      if(this.visible && (this.overlay == null || !this.hasFullscreenChild() && !(this.overlay.innerX <= this.innerX + 5 && this.overlay.innerY <= this.innerY + 5 && this.overlay.innerX + this.overlay.innerWidth >= this.innerX + this.innerWidth - 5 && this.overlay.innerY + this.overlay.innerHeight >= this.innerY + this.innerHeight - 5))) {
         // Painting starts at the current scroll offset. layout sets scrollPos to innerY, so a fresh
         // layout starts at the top.
         this.renderState.posX = this.innerX;
         this.renderState.posY = (short)this.scrollPos;
         this.renderState.viewHeight = this.innerHeight;
         this.renderState.viewTop = this.innerY;
         this.renderState.painter = p;
         this.renderState.height = 0;
         this.paint(g, this.renderState);
      }

      g.setClip(this.outerX + 4, this.outerY + 24, this.outerWidth - 8, this.outerHeight - 28);
      // The run script runs every frame on a scripted form unless a form above it is full-screen.
      // It is clipped to the same inset as a full-screen panel.
      if((this.overlay == null || this.overlay != null && !this.hasFullscreenChild()) && this.runScript != null && this.scripted) {
         this.scriptContext().execute(this.runScript);
      }

      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      if(this.overlay != null) {
         this.overlay.paintContents(g, p);
      }

      // lifetime is parsed each frame and must be an integer. Elapsed time is shifted right by 10,
      // so lifetime 3 removes the form once 4096 ms have passed since its first paint.
      // owner.accept(overlay) lifts the forms above into its place without running reset or the
      // close script.
      this.drawn = true;
      if(this.lifetime != null && this.lifetimeStart == 0L) {
         this.lifetimeStart = GameCanvas.lastFrameTime;
      }

      if(this.lifetime != null && GameCanvas.lastFrameTime - this.lifetimeStart >> 10 > Integer.parseInt(this.lifetime) && this.owner != null) {
         this.lifetimeStart = 0L;
         this.owner.accept(this.overlay);
      }

   }

   /**
    * Reads the form from a parser positioned on its start tag. It reads the attributes first, then
    * the child elements up to the end tag at the same depth, and finally calls layout with the
    * resolved position. Each attribute is parsed in its own try, so a malformed value loses only
    * that attribute. A position that is not given stays at -32768 until the defaults below.
    */
   @Override
   public final void load(Tag tag) throws IOException {
      // The depth tells this form's end tag apart from those of nested forms, which load
      // themselves recursively.
      this.tagDepth = tag.getDepth();
      int attrsCount = tag.getAttributeCount();
      int posY = -32768;
      int posX = -32768;

      for(int i = 0; i < attrsCount; ++i) {
         try {
            String key = tag.getAttributeName(i);
            String prop = tag.getAttributeValue(i);
            if(key.equals("nm")) {
               this.name = prop;
            } else if(key.equals("tl")) {
               this.title = prop;
            } else if(key.equals("sk")) {
               // sk holds the left and right labels separated by @. pic holds three @-separated
               // fields: the first is ignored, the second is picType and the third is the side,
               // where 0 means left.
               StringBuffer labels = new StringBuffer(prop);
               this.leftLabel = AnchorElement.readUntil(labels, '@');
               this.rightLabel = AnchorElement.readUntil(labels, '@');
            } else if(key.equals("status")) {
               this.statusText = prop;
            } else if(key.equals("border")) {
               this.borderStyle = Integer.parseInt(prop);
            } else if(key.equals("pic")) {
               if(prop != null && !prop.equals("")) {
                  StringBuffer pic = new StringBuffer(prop);
                  AnchorElement.readUntil(pic, '@');
                  this.picType = Integer.parseInt(AnchorElement.readUntil(pic, '@'));
                  String side = AnchorElement.readUntil(pic, '@');
                  if(side.equals("0")) {
                     this.picAtRight = false;
                  } else {
                     this.picAtRight = true;
                  }
               }
            } else {
               // sizes and positions may be given as a percentage of the screen
               if(key.equals("w")) {
                  // For example, w of 50% on a 240 pixel screen gives 120. After trimming, the %
                  // must be the last character.
                  if(prop.indexOf(37) >= 0) {
                     String trimmed = prop.trim();
                     this.outerWidth = (short)(Short.parseShort(trimmed.substring(0, trimmed.length() - 1)) * GameCanvas.screenWidth / 100);
                  } else {
                     this.outerWidth = Short.parseShort(prop);
                  }
               } else if(key.equals("h")) {
                  if(prop.indexOf(37) >= 0) {
                     String trimmed = prop.trim();
                     this.outerHeight = (short)(Short.parseShort(trimmed.substring(0, trimmed.length() - 1)) * GameCanvas.screenHeight / 100);
                  } else {
                     this.outerHeight = Short.parseShort(prop);
                  }
               } else if(key.equals("x")) {
                  if(prop.indexOf(37) >= 0) {
                     String trimmed = prop.trim();
                     posX = Short.parseShort(trimmed.substring(0, trimmed.length() - 1)) * GameCanvas.screenWidth / 100;
                  } else {
                     posX = Short.parseShort(prop);
                  }
               } else if(key.equals("y")) {
                  if(prop.indexOf(37) >= 0) {
                     String trimmed = prop.trim();
                     posY = Short.parseShort(trimmed.substring(0, trimmed.length() - 1)) * GameCanvas.screenHeight / 100;
                  } else {
                     posY = Short.parseShort(prop);
                  }
               } else if(key.equals("pl")) {
                  this.placement = prop;
               } else if(key.equals("run")) {
                  this.runScript = prop;
                  this.scripted = true;
               } else if(key.equals("draw")) {
                  this.drawScript = prop;
                  this.scripted = true;
               } else if(key.equals("ob")) {
                  this.script.append(prop);
               } else if(key.equals("uncan")) {
                  this.uncannable = prop.equals("true");
               } else if(key.equals("lc")) {
                  this.lifetime = prop;
               } else if(key.equals("ub")) {
                  this.rightKeyLock = Integer.parseInt(prop);
               } else if(key.equals("uk")) {
                  this.flags = (byte)(this.flags | Integer.parseInt(prop));
               } else if(key.equals("type")) {
                  this.type = prop;
               } else if(key.equals("open")) {
                  this.openScript = prop;
                  this.pendingOpen = true;
               } else if(key.equals("close")) {
                  this.closeScript = prop;
               } else if(key.equals("bg")) {
                  // Any value of bg turns the frame off, and bgcolor is read as hexadecimal.
                  this.hasBackground = false;
               } else if(key.equals("bgcolor")) {
                  this.bgColor = Integer.parseInt(prop, 16);
               } else if(key.equals("ah")) {
                  this.outerHeight = Short.parseShort(prop);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // A form of type sm becomes a one-line bar, 80 percent of the screen wide, 10 percent from
      // the left and 2 pixels from the top; on a 240 pixel screen that is x 24 and width 192. It
      // also turns off the shared modal state for every form.
      if(this.type != null && this.type.equals("sm")) {
         posX = GameCanvas.screenWidth * 10 / 100;
         this.outerWidth = (short)(GameCanvas.screenWidth * 80 / 100);
         this.outerHeight = (short)(TextMetrics.defaultLineHeight() + 4);
         modal = false;
         posY = 2;
      }

      // A missing size means the full screen, which also makes isFullscreen true when both sizes
      // are missing.
      if(this.outerWidth == Short.MIN_VALUE) {
         this.outerWidth = (short)GameCanvas.screenWidth;
      }

      if(this.outerHeight == Short.MIN_VALUE) {
         this.outerHeight = (short)GameCanvas.screenHeight;
      }

      // Sizes other than the screen's are scaled to fit the frame. For example, width 100 gives
      // (100 - 28) * 22 / 12 + 35 = 167, and height 60 gives 4 rows and (60 - 4 - 8) * 37 / 12 + 8
      // + 16 = 172. A 100% size equals the screen size and is not scaled.
      if(this.outerWidth != GameCanvas.screenWidth) {
         this.outerWidth = (short)((this.outerWidth - 8 - 2 - 18) * 22 / 12 + 28 + 7);
      }

      if(this.outerHeight != GameCanvas.screenHeight) {
         int rows = (this.outerHeight - 2 - 2 + 2) / 14;
         this.outerHeight = (short)((this.outerHeight - 2 - 2 - (rows << 1)) * 37 / 12 + ((rows << 1) + 6) + 10);
      }

      // A form without a position is centred. ld then overrides both coordinates to the
      // bottom-left corner with a 2 pixel margin.
      if(posX == -32768) {
         posX = (short)(GameCanvas.screenWidth - this.outerWidth >> 1);
      }

      if(posY == -32768) {
         posY = (short)(GameCanvas.screenHeight - this.outerHeight >> 1);
      }

      if(this.placement != null && this.placement.equals("ld")) {
         posY = (short)(GameCanvas.screenHeight - this.outerHeight - 2);
         posX = 2;
      }

      // A form that overflows the screen on an axis is shrunk to the screen size less 4 on that
      // axis and moved to 2.
      if(!this.isFullscreen()) {
         if(this.outerWidth + posX > GameCanvas.screenWidth) {
            this.outerWidth = (short)(GameCanvas.screenWidth - 4);
            posX = 2;
         }

         if(this.outerHeight + posY > GameCanvas.screenHeight) {
            this.outerHeight = (short)(GameCanvas.screenHeight - 4);
            posY = 2;
         }
      }

      // Flag 16 puts the form 2 pixels above the bottom edge and shifts it 2 pixels left.
      if(this.hasFlag((byte)16)) {
         short bottom = (short)(GameCanvas.screenHeight - this.outerHeight - 2);
         posX -= 2;
         posY = bottom;
      }

      // readText runs on every event before the type is checked. Each start-tag branch must
      // consume its element up to the end tag, which tag.require then confirms. A nested form goes
      // into subForms, not among the children, and is found by findFormByName and findChild.
      while(true) {
         tag.next();
         String tagName = tag.getName();
         this.readText(tag);
         if(tag.getEventType() == XmlPullParser.START_TAG) {
            if(tagName.equals("form")) {
               Form elem = new Form(this.screen, this.callback);
               this.subForms.addElement(elem);
               elem.load(tag);
            } else if(tagName.equals("up")) {
               this.hasUp = true;
               String upWidth = tag.getAttribute("w");
               if(upWidth != null) {
                  this.buttonW = Short.parseShort(upWidth);
               }

               String upHeight = tag.getAttribute("h");
               if(upHeight != null) {
                  this.buttonH = Short.parseShort(upHeight);
               }

               String upAlign = tag.getAttribute("t");
               if(upAlign != null) {
                  this.alignType = (byte)upAlign.charAt(0);
               }

               this.skipUntil(tag, tagName);
            } else if(tagName.equals("s")) {
               // The script source is the text right after the s start tag, and the runner's
               // callback is a FormAction bound to this form.
               tag.next();
               String source = tag.getText();
               this.runner = new ScriptRunner();
               this.runner.load(source);
               this.runner.setCallback(new FormAction(this));
               this.skipUntil(tag, tagName);
            } else {
               this.readChild(tag);
            }

            tag.require(XmlPullParser.END_TAG, tagName);
         }

         // Only this form's own end tag ends loading; layout then fixes the inner area and the
         // scroll.
         if(tag.getEventType() == XmlPullParser.END_TAG && tag.getName().equals("form") && this.tagDepth == tag.getDepth()) {
            this.layout(posX, posY);
            return;
         }
      }
   }

   public final void setVisitor(ElementVisitor visitor) {
      this.visitor = visitor;
   }

   /**
    * An owner that is the canvas also makes this form its current screen, so the canvas is the
    * bottom of the chain.
    */
   public final void setOwner(Navigable nav) {
      if(nav != null && nav instanceof GameCanvas) {
         ((GameCanvas)nav).currentScreen = this;
      }

      this.owner = nav;
   }

   /**
    * Moves focus and, once the form has been drawn, scrolls the widget into view. With innerY 50
    * and innerHeight 200, a widget at y 280 lowers scrollPos by 30 plus one line, and a widget at
    * y 20 raises it by 30. A widget at y 0 or less is not scrolled to.
    */
   public final void setFocus(Widget f) {
      this.focus = f;
      if(f != null && this.drawn) {
         if(f.outerY > 0 && f.outerY < this.innerY) {
            this.scrollPos += this.innerY - f.outerY;
         }

         if(f.outerY > this.innerY + this.innerHeight) {
            this.scrollPos -= f.outerY - (this.innerY + this.innerHeight) + TextMetrics.defaultLineHeight();
         }
      }

   }

   /**
    * Forwards a widget event to the callback given at construction; without a callback the event
    * is dropped.
    */
   public final void notifyHandler(Widget elem, String event) {
      if(this.callback != null) {
         this.callback.handle(elem, event);
      }

   }

   /**
    * An empty or null status hides the line. layout is not rerun, so the inner area keeps the
    * height it already has.
    */
   public final void setStatus(String status) {
      if(status != null && !status.equals("")) {
         this.statusText = status;
      } else {
         this.statusText = null;
      }

   }

   /**
    * A null or empty label hides that label, and hitTest then ignores its corner.
    */
   public final void setLabels(String left, String right) {
      if(left != null && !left.equals("")) {
         this.leftLabel = left;
      } else {
         this.leftLabel = null;
      }

      if(right != null && !right.equals("")) {
         this.rightLabel = right;
      } else {
         this.rightLabel = null;
      }

   }

   /**
    * Fixes the outer position and derives the inner content area by cutting away the title bar,
    * status line, up panel and side margins; it also scrolls to the top and clears drawn. For
    * example, a titled form at (20, 30) of 200 by 172, with labels and a 16 pixel line, gets
    * innerX 32, innerY 76, innerWidth 180 and innerHeight 172 - 46 - 22 - 2 = 102.
    */
   public final void layout(int x, int y) {
      this.drawn = false;
      this.outerX = (short)x;
      this.outerY = (short)y;
      this.innerX = (short)(this.outerX + 4);
      this.innerWidth = this.outerWidth;
      this.innerY = this.outerY;
      this.innerHeight = this.outerHeight;
      TextMetrics.defaultLineHeight();
      // Full-screen forms lose 17 more pixels at the bottom, and untitled smaller forms start 2
      // pixels below the top edge.
      if(this.isFullscreen()) {
         if(this.title != null) {
            this.innerY += 46;
            this.innerHeight -= 46;
         }

         this.innerHeight -= 17;
      } else if(this.title != null) {
         this.innerY += 46;
         this.innerHeight -= 46;
      } else {
         this.innerY += 2;
      }

      if(this.leftLabel != null || this.rightLabel != null || this.statusText != null) {
         this.innerHeight -= TextMetrics.defaultLineHeight() + 6;
      }

      // reserve the "up" panel at the bottom ('b'), left ('l'), right ('r') or top ('t')
      if(this.alignType != 110) {
         switch(this.alignType) {
         case 98:
            this.innerHeight -= this.buttonH;
            this.buttonX = (short)(this.outerX + 2);
            this.buttonY = (short)(this.innerY + this.innerHeight);
            this.buttonW = (short)(this.outerWidth - 4);
            break;
         case 108:
            this.buttonX = this.innerX;
            this.innerX += this.buttonW;
            this.innerWidth -= this.buttonW;
            this.buttonY = this.innerY;
            this.buttonH = this.innerHeight;
            break;
         case 114:
            this.innerWidth -= this.buttonW;
            this.buttonX = (short)(this.innerX + this.innerWidth);
            this.buttonY = this.innerY;
            this.buttonH = this.innerHeight;
            break;
         case 116:
            this.innerHeight -= this.buttonH;
            this.buttonY = this.innerY;
            this.innerY += this.buttonH;
            this.buttonX = this.innerX;
            this.buttonW = (short)(this.outerWidth - 2);
            break;
         default:
            break;
         }
      }

      this.innerX += 8;
      this.innerWidth -= 20;
      this.innerHeight -= 2;
      this.scrollPos = this.innerY;
   }

   /**
    * Puts elem on top of this form, or removes everything above when elem is null. The new overlay
    * is owned by this form, runs its open script on its next paint, and loses any overlay of its
    * own.
    */
   @Override
   public final void accept(Form elem) {
      if(elem != null) {
         elem.owner = this;
         elem.pendingOpen = true;
         // A fw form is placed 10 pixels right of and below the focused widget, or on its left
         // when it would pass the right edge. It sits no lower than 23 pixels plus its own height
         // above the screen bottom. For example, focus at (200, 100) with a 120 pixel wide form on
         // a 240 screen gives x 210 - 120 = 90 and y 110.
         if(elem.placement != null && !this.small && elem.placement.equals("fw") && this.focus != null) {
            int right = this.focus.outerX + 10;
            int left = right - elem.outerWidth;
            int below = this.focus.outerY + 10;
            int maxY = GameCanvas.screenHeight - 16 - 7 - elem.outerHeight;
            short posX = (short)(elem.outerWidth + right > GameCanvas.screenWidth ? left : right);
            short posY = (short)(below >= maxY ? maxY : below);
            elem.layout(posX < 0 ? 0 : posX, posY < 0 ? 0 : posY);
         }

         elem.accept(null);
      }

      this.overlay = elem;
   }

   /**
    * Passes input to the top of the chain and sets a default focus. For the held key it then
    * closes the form, fires a hot key, moves focus and scroll, or hands the key to the focused
    * widget. The last focused tab is remembered in TabContainer.selectedTab.
    */
   @Override
   public final void handleKeys() {
      if(this.overlay != null) {
         this.overlay.handleKeys();
      } else {
         // Without focus, the first focusable widget is taken, whether or not it is visible.
         if(this.focus == null) {
            Vector elements = this.collectFocusable(this, null);
            if(elements.size() > 0) {
               this.focus = (Widget)elements.firstElement();
               this.focusTime = GameCanvas.lastFrameTime;
            }
         }

         if(this.screen.hasKeyInput()) {
            if(this.screen.isKeyHeld((byte)17) && this.hasFlag((byte)64)) {
               return;
            }

            Vector elements = this.collectFocusable(this, null);
            // Height of the painted content, independent of the scroll. For example, contentEnd
            // 300, last element height 20 and scrollPos -180 give 500.
            int total = this.contentEnd + this.renderState.height - this.scrollPos;
            byte direction = -1;
            // A direction whose flag bit is set becomes -1 and goes to key handling. The flags are
            // checked only while the byte is positive.
            if(this.screen.isKeyHeld((byte)10)) {
               direction = (byte)(this.flags > 0 && this.hasFlag((byte)1)?-1:0);
            } else if(this.screen.isKeyHeld((byte)11)) {
               direction = (byte)(this.flags > 0 && this.hasFlag((byte)2)?-1:1);
            } else if(this.screen.isKeyHeld((byte)12)) {
               direction = (byte)(this.flags > 0 && this.hasFlag((byte)4)?-1:2);
            } else if(this.screen.isKeyHeld((byte)13)) {
               direction = (byte)(this.flags > 0 && this.hasFlag((byte)8)?-1:3);
            }

            // Directions 1 and 3 step forward through the focusables and are handled in the outer
            // else. Directions 0 and 2 step backward. Direction -1, and direction 2 while an InputField
            // of a kind other than 99 has focus, go to key handling instead.
            if(direction != 1 && direction != 3) {
               if(direction != 0 && (this.focus instanceof InputField && (!(this.focus instanceof InputField) || ((InputField)this.focus).kind != 99) || direction != 2)) {
                  // Key 18 finishes the form unless ub set a lock, and the held keys are cleared
                  // afterwards.
                  if(this.screen.isKeyHeld((byte)18) && this.rightKeyLock == 0) {
                     this.finish();
                     this.screen.clearKeys();
                  } else {
                     if(this.focus == null) {
                        return;
                     }

                     int key = this.screen.firstKeyBit();
                     // Digit hot keys match key codes 0–9 through their character minus '0'. '*'
                     // matches key 15 and '#' matches key 16. Key 16 is tried even while a non-116
                     // InputField has focus.
                     if(key != -1 && (!(this.focus instanceof InputField) || this.focus instanceof InputField && ((InputField)this.focus).kind == 116) || key == 16) {
                        // Every anchor with a matching hot key is dispatched and scrolled into
                        // view, and the last one matched becomes focus.
                        for(int i = 0; i < elements.size(); ++i) {
                           Widget n = (Widget)elements.elementAt(i);
                           if(n instanceof AnchorElement) {
                              AnchorElement anchor = (AnchorElement)n;

                              for(int k = 0; anchor.hotKeys != null && k < anchor.hotKeys.length; ++k) {
                                 if(anchor.hotKeys[k] - 48 == key || anchor.hotKeys[k] == '*' && key == 15 || anchor.hotKeys[k] == '#' && key == 16) {
                                    this.focus = anchor;
                                    anchor.dispatchCommand();
                                    if(anchor.outerY < this.innerY) {
                                       this.scrollPos += this.innerY - anchor.outerY;
                                    }

                                    if(anchor.outerY > this.innerY + this.innerHeight) {
                                       this.scrollPos -= anchor.outerY - (this.innerY + this.innerHeight) + TextMetrics.defaultLineHeight();
                                    }

                                    this.screen.clearKeys();
                                 }
                              }
                           }
                        }
                     }

                     // The focused widget receives the key only while its top lies inside the
                     // inner area.
                     if(this.focus != null && this.focus.outerY >= this.innerY && this.focus.outerY <= this.innerY + this.innerHeight) {
                        this.focus.handleKeys();
                     }
                  }
               } else {
                  // index is the element before focus. It is -1 when focus is first and -2 when
                  // focus is not in the list, and both cases take the else-if branches that scroll
                  // or wrap.
                  int index = elements.indexOf(this.focus) - 1;
                  if(index >= 0) {
                     Widget next;
                     if(this.focus != null) {
                        next = this.focus.findNext(this.focus, direction);
                        // Moving onto a centred anchor (a tab) from outside the tab row jumps to
                        // the tab remembered in TabContainer.selectedTab instead of the nearest one.
                        if(TabContainer.selectedTab != null && next instanceof AnchorElement && ((AnchorElement)next).tabButton && (!(this.focus instanceof AnchorElement) || this.focus instanceof AnchorElement && !((AnchorElement)this.focus).tabButton)) {
                           next = TabContainer.selectedTab;
                        }
                     } else {
                        next = null;
                     }

                     Widget target;
                     found: {
                        if(next == null) {
                           // For direction 0, the fallback row scan takes the nearest earlier
                           // visible element on another row and never looks at element 0. For
                           // direction 2 it finds nothing, and the circular search below picks the
                           // previous visible element.
                           for(int i = index; i > 0; --i) {
                              target = (Widget)elements.elementAt(i);
                              if(direction == 0 && target.visible && target.outerY != this.focus.outerY) {
                                 break found;
                              }
                           }
                        }

                        target = next;
                     }

                     // Searches backward for a visible element, jumping to the end of the list
                     // after index 0. If no element is visible, it stops after one round, on the
                     // focused element.
                     if(target == null) {
                        int remaining = elements.size();
                        while(index >= 0 && remaining-- > 0) {
                           target = (Widget)elements.elementAt(index);
                           if(target.visible) {
                              break;
                           }

                           if(index == 0) {
                              index = elements.size() - 1;
                              continue;
                           }

                           --index;
                        }
                     }

                     // A target above the clip top is not focused yet. Instead the view scrolls up
                     // one line, never past the top (scrollPos == innerY).
                     if(target.outerY >= this.innerY) {
                        this.focus = target;
                        this.focusTime = GameCanvas.lastFrameTime;
                     } else {
                        this.scrollPos += TextMetrics.defaultLineHeight();
                        if(this.scrollPos > this.innerY) {
                           this.scrollPos = this.innerY;
                        }
                     }
                  } else if(this.scrollPos == this.innerY) {
                     if(elements.size() > 0) {
                        for(int i = elements.size() - 1; i >= 0; --i) {
                           this.focus = (Widget)elements.elementAt(i);
                           if(this.focus.visible) {
                              break;
                           }
                        }

                        this.focusTime = GameCanvas.lastFrameTime;
                        if(this.focus != null && this.focus instanceof AnchorElement && ((AnchorElement)this.focus).tabButton && this.focus.outerY >= this.innerY && this.focus.outerY + this.renderState.height <= this.innerY + this.innerHeight) {
                           this.scrollPos = this.innerY;
                        } else {
                           // Bottom scroll position. For example, innerY 50, innerHeight 200 and
                           // total 500 give 50 - 300 = -250.
                           this.scrollPos = this.innerY - (total - this.innerHeight);
                        }
                     }
                  } else {
                     this.scrollPos += TextMetrics.defaultLineHeight();
                     if(this.scrollPos > this.innerY) {
                        this.scrollPos = this.innerY;
                     }
                  }

                  // Content that fits the inner area is pinned to the top, whatever the branches
                  // above did.
                  if(total < this.innerHeight) {
                     this.scrollPos = this.innerY;
                  }

                  if(this.focus != null && this.focus instanceof AnchorElement && ((AnchorElement)this.focus).tabButton && this.focus.outerY + this.renderState.height <= this.innerY + this.innerHeight) {
                     this.focus.handleKeys();
                  }
               }
            } else {
               // index is the element after focus, or 0 when focus is not in the list.
               int index = elements.indexOf(this.focus) + 1;
               if(index < elements.size()) {
                  Widget next;
                  if(this.focus != null) {
                     next = this.focus.findNext(this.focus, direction);
                  } else {
                     next = null;
                  }

                  // On a centred anchor (a tab), the forward row scan runs only if that tab is the
                  // selected one. From an unselected tab, the move is left to findNext.
                  boolean atSelectedTab = true;
                  if(this.focus instanceof AnchorElement && ((AnchorElement)this.focus).tabButton) {
                     AnchorElement anchor = (AnchorElement)this.focus;
                     atSelectedTab = anchor.tabIndex == anchor.tabs.getSelectedIndex();
                  }

                  if(next == null && atSelectedTab) {
                     for(int i = index; i < elements.size(); ++i) {
                        Widget candidate = (Widget)elements.elementAt(i);
                        if(direction == 1 && candidate.visible && candidate.outerY != this.focus.outerY) {
                           next = candidate;
                           break;
                        }
                     }
                  }

                  if(atSelectedTab && this.focus instanceof AnchorElement && ((AnchorElement)this.focus).tabButton && next == null && direction == 1) {
                     this.scrollPos -= TextMetrics.defaultLineHeight();
                     if(this.contentEnd - TextMetrics.defaultLineHeight() + this.renderState.height <= this.innerY + this.innerHeight) {
                        this.scrollPos = this.innerY - (total - this.innerHeight);
                     }
                  } else {
                     if(next == null) {
                        // With no element visible, one round ends on the focused element.
                        int remaining = elements.size();
                        while(index < elements.size() && remaining-- > 0) {
                           next = (Widget)elements.elementAt(index);
                           if(next.visible) {
                              break;
                           }

                           if(index == elements.size() - 1) {
                              index = 0;
                              continue;
                           }

                           ++index;
                        }
                     }

                     // next is focused only if its top plus renderState.height, as left by the
                     // last paint, stays inside the inner area. Otherwise the view scrolls down a
                     // line and snaps to the bottom position once the content end is in view.
                     if(next.outerY + this.renderState.height <= this.innerY + this.innerHeight) {
                        this.focus = next;
                        this.focusTime = GameCanvas.lastFrameTime;
                        if(this.focus != null && this.focus instanceof AnchorElement && ((AnchorElement)this.focus).tabButton && this.focus.outerY + this.renderState.height <= this.innerY + this.innerHeight) {
                           this.scrollPos = this.innerY;
                        }
                     } else {
                        this.scrollPos -= TextMetrics.defaultLineHeight();
                        if(this.contentEnd - TextMetrics.defaultLineHeight() + this.renderState.height <= this.innerY + this.innerHeight) {
                           this.scrollPos = this.innerY - (total - this.innerHeight);
                        }
                     }
                  }
               } else if(this.scrollPos != this.innerY - (total - this.innerHeight) && total >= this.innerHeight) {
                  this.scrollPos -= TextMetrics.defaultLineHeight();
                  if(this.contentEnd - TextMetrics.defaultLineHeight() + this.renderState.height <= this.innerY + this.innerHeight) {
                     if(this.focus != null && this.focus instanceof AnchorElement && ((AnchorElement)this.focus).tabButton && this.focus.outerY + this.renderState.height <= this.innerY + this.innerHeight) {
                        this.scrollPos = this.innerY;
                     } else {
                        this.scrollPos = this.innerY - (total - this.innerHeight);
                     }
                  }
               } else {
                  if(elements.size() > 0) {
                     for(int i = 0; i < elements.size(); ++i) {
                        this.focus = (Widget)elements.elementAt(i);
                        if(this.focus.visible) {
                           break;
                        }
                     }

                     this.focusTime = GameCanvas.lastFrameTime;
                     this.scrollPos = this.innerY;
                  }
               }

               if(total < this.innerHeight) {
                  this.scrollPos = this.innerY;
               }

               if(this.focus != null && this.focus instanceof AnchorElement && ((AnchorElement)this.focus).tabButton && this.focus.outerY + this.renderState.height <= this.innerY + this.innerHeight) {
                  this.focus.handleKeys();
               }
            }
         }
      }

      // Any path that leaves a tab focused records it, for the tab jump in the backward branch.
      if(this.focus instanceof AnchorElement && ((AnchorElement)this.focus).tabButton) {
         TabContainer.selectedTab = (AnchorElement)this.focus;
      }

   }

   /**
    * Handles a release on the top form, and only while modal is true. The loop just climbs to the
    * top form and runs once there.
    */
   @Override
   public final void onRelease(int x, int y) {
      Form top = this;

      while(modal) {
         if(top.overlay != null) {
            top = top.overlay;
            continue;
         }

         // a release far from the press point ends a drag and does nothing else
         if(top.dragging && (Math.abs(top.pressX - x) > 60 || Math.abs(top.pressY - y) > 60)) {
            top.dragging = false;
            top.pressX = -1;
            top.pressY = -1;
            if(top.thumbPos != -1) {
               top.lastDragY = -1;
            }
         } else {
            top.pressX = -1;
            top.pressY = -1;
            if(top.thumbPos != -1) {
               top.lastDragY = -1;
            }

            // As in handleKeys, the first focusable becomes focus if none is set.
            Vector elements = this.collectFocusable(top, null);
            if(top.focus == null && elements.size() > 0) {
               top.focus = (Widget)elements.firstElement();
               if(top.focus instanceof AnchorElement) {
                  top.focusTime = GameCanvas.lastFrameTime;
               }
            }

            // Area 1 finishes the top form. Area 0 releases key 8, unless a full-screen form is in
            // the current screen's chain.
            if(top.hitTest(x, y) == 1) {
               top.finish();
            } else if(!top.screen.getCurrentScreen().hasFullscreenChild() && top.hitTest(x, y) == 0) {
               top.screen.keyReleased(8);
               top.screen.selectedAction = -1;
            } else {
               Widget hit = null;

               // Every element gets onTouch, and the last one that reports a hit becomes focus and
               // receives onPress.
               for(int i = 0; i < elements.size(); ++i) {
                  Widget element = (Widget)elements.elementAt(i);
                  if(element.onTouch(x, y)) {
                     if(element instanceof AnchorElement) {
                        top.focusTime = GameCanvas.lastFrameTime;
                     }

                     hit = element;
                  }
               }

               // On a small form, a tap outside its frame that hits nothing closes the form,
               // provided a visible widget is focused.
               if(hit == null && top.small && top.focus != null && top.focus.visible && (x < top.outerX || x > top.outerX + top.outerWidth || y < top.outerY || y > top.outerY + top.outerHeight)) {
                  top.small = false;
                  top.finish();
               }

               if(hit != null) {
                  top.focus = hit;
               }

               if(hit == top.focus && top.focus != null && top.focus.visible) {
                  top.focus.onPress(x, y);
               }

               if(top.thumbPos != -1) {
                  top.lastDragY = -1;
               }

               // A tap outside the top form's frame removes that form from the chain through
               // detach, which runs its close script.
               if(x <= top.outerX || x >= top.outerX + top.outerWidth || y <= top.outerY || y >= top.outerY + top.outerHeight) {
                  top.detach();
               }
            }

            top.screen.selectedAction = -1;
         }

         break;
      }

   }

   /**
    * Any exception from the script is swallowed, so a failing script does not reach the caller.
    */
   public final void executeScript(String script) {
      try {
         this.scriptContext().execute(script);
      } catch (Exception e) {
      }

   }

   /**
    * Unlike findFormByName, this looks only at direct sub-forms, compares names case-sensitively
    * and ignores overlays.
    */
   public final Form findChild(String name) {
      for(int i = 0; i < this.subForms.size(); ++i) {
         Form form = (Form)this.subForms.elementAt(i);
         if(form.name != null && form.name.equals(name)) {
            return form;
         }
      }

      return null;
   }

   /**
    * Clears focus, stops the per-frame run script, runs the close script and restarts the lifetime
    * timer. detach calls it before unlinking the form.
    */
   public final void reset() {
      this.focus = null;
      this.scripted = false;
      if(this.closeScript != null) {
         this.scriptContext().execute(this.closeScript);
      }

      this.lifetimeStart = 0L;
   }

   /**
    * Scrolls the top form by the finger movement and passes the point to its focusable widgets.
    */
   @Override
   public final void onDrag(int x, int y) {
      Form top;
      for(top = this; top.overlay != null; top = top.overlay) {
      }

      top.dragging = true;
      if(top.contentHeight > top.innerHeight) {
         if(top.lastDragY == -1) {
            top.lastDragY = y;
         }

         // Scrolls by the movement since the last drag event. For example, from y 200 to 230
         // scrollPos grows by 30, clamped between the top (innerY) and the bottom position.
         top.scrollPos += y - top.lastDragY;
         if(top.scrollPos + top.contentHeight < top.innerY + top.innerHeight) {
            top.scrollPos = top.innerY - (top.contentHeight - top.innerHeight);
         } else if(top.scrollPos > top.innerY) {
            top.scrollPos = top.innerY;
         }

         // Recording the scroll here keeps the next paint's content height measured against the
         // scroll that paint starts from.
         top.lastScrollY = top.scrollPos;
         top.lastDragY = y;
      }

      Vector elements = this.collectFocusable(top, null);
      for(int i = 0; i < elements.size(); ++i) {
         Widget element = (Widget)elements.elementAt(i);
         element.onTouch(x, y);
      }

   }

   public final boolean hasUpFlag() {
      return this.hasUp;
   }

   public final Form top() {
      Form top;
      for(top = this; top.overlay != null; top = top.overlay) {
      }

      return top;
   }

   /**
    * Searches only the forms above this one, never this one itself, and compares getName exactly;
    * returns null when nothing matches.
    */
   public final Form findAbove(String name) {
      Form currentForm = this;

      do {
         currentForm = currentForm.overlay;
         if(currentForm == null) {
            return null;
         }
      } while(!name.equals(currentForm.getName()));

      return currentForm;
   }

   /**
    * Starts from the canvas's current screen, so it finds any form in the displayed chain or in
    * their sub-forms. Returns null when no screen is current.
    */
   public final Form findInDisplay(String name) {
      return this.screen.getCurrentScreen() != null?this.screen.getCurrentScreen().findFormByName(name):null;
   }

   /**
    * The next step down the chain is the owner, which is either a form or the canvas.
    */
   @Override
   public final Navigable getNext() {
      return this.owner;
   }

   /**
    * Closes the form, as area 1 does on release. The ob script runs first and can keep the form
    * open. Forms named pkg, creatSc and sr also free cached scene layers, and pkg unloads the
    * level as well. detach then removes the form.
    */
   public final void finish() {
      // The script is consumed through a copy, so it stays intact for the next finish. With ob
      // text such as go:0, the command go runs and the form stays open; any other second field
      // lets it close.
      StringBuffer scriptCopy = new StringBuffer(this.script.toString());
      if(scriptCopy.length() != 0) {
         String command = AnchorElement.readUntil(scriptCopy, ':');
         this.scriptContext().execute(command);
         if("0".equals(AnchorElement.readUntil(scriptCopy, ':'))) {
            return;
         }
      }

      if(this.getName() != null && !this.getName().equals("")) {
         if(this.getName().equals("pkg")) {
            // The back and front layers of each cached scene are released and the map is flushed
            // before the cache is dropped.
            if(GameScreen.sceneCache != null) {
               for(int i = 0; i < GameScreen.sceneCache.length; ++i) {
                  if(GameScreen.sceneCache[i] != null) {
                     LevelManager.map.release(GameScreen.sceneCache[i].backLayer);
                     LevelManager.map.release(GameScreen.sceneCache[i].frontLayer);
                  }
               }

               LevelManager.map.flush();
            }

            LevelManager.unloadLevel();
            GameScreen.sceneCache = null;
         } else if(this.getName().equals("creatSc") || this.getName().equals("sr")) {
            if(GameScreen.sceneCache != null) {
               for(int i = 0; i < GameScreen.sceneCache.length; ++i) {
                  if(GameScreen.sceneCache[i] != null) {
                     LevelManager.map.release(GameScreen.sceneCache[i].backLayer);
                     LevelManager.map.release(GameScreen.sceneCache[i].frontLayer);
                  }
               }

               LevelManager.map.flush();
            }

            GameScreen.sceneCache = null;
         }
      }

      this.detach();
   }

   /**
    * Both sides must equal the screen size. load gives this only to forms with no size, with 100%
    * sizes, or with exact screen sizes.
    */
   public final boolean isFullscreen() {
      return this.outerWidth == (short)GameCanvas.screenWidth && this.outerHeight == GameCanvas.screenHeight;
   }

   /**
    * With forms above, returns true when any of them is full-screen; with none, returns true when
    * this form is. For a chain A, B, C where only B is full-screen, A gives true and C gives
    * false.
    */
   public final boolean hasFullscreenChild() {
      Form form;
      for(form = this; form.overlay != null; form = form.overlay) {
         if(form.overlay.isFullscreen()) {
            return true;
         }
      }

      return form.isFullscreen();
   }

   public final Widget getFocus() {
      return this.focus;
   }

   public final Form getOverlay() {
      return this.overlay;
   }

   /**
    * Created on first use with a blank source, so any form can run its open, close, run and ob
    * scripts even without an s element.
    */
   public final ScriptRunner scriptContext() {
      if(this.runner == null) {
         this.runner = new ScriptRunner();
         this.runner.load(" ");
         this.runner.setCallback(new FormAction(this));
      }

      return this.runner;
   }

   /**
    * Runs the draw script, with g the graphics the cells draw on.
    */
   public final void prepare(Graphics g) {
      if(this.drawScript != null) {
         this.scriptContext().execute(this.drawScript);
      }

   }

   /**
    * Removes the form like finish does, but without the ob script or the scene cleanup.
    */
   public final void close() {
      this.detach();
   }
}
