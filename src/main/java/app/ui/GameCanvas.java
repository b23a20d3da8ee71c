/*
 * Base canvas for the game: it turns touches into virtual key codes, keeps key state as bitmasks,
 * and paints each frame with on-screen touch controls drawn over the game. The pointer callbacks
 * onPress, onDragged and onRelease run getPointerAction to map a touch to a key code, send that
 * code through keyPressed and keyReleased into keyHeldBits, and pass any touch that maps to no
 * code on to the current Form or to the subclass hooks. paintFrame measures frameDelta, calls the
 * subclass paint and then the Form stack, clears the one-frame press snapshot, advances menu and
 * panel timers and draws the controls. The Form stack root, the suspended flag and Form's modal
 * state together decide whether isReady and isInputEnabled allow input.
 */
package app.ui;

import app.canvas.Graphics;
import app.canvas.Image;
import app.game.GameData;
import app.game.GameScreen;
import app.midlet.MidletActivity;
import app.net2.EntityManager;
import app.net2.Player;
import app.render.QualityConfig;
import app.render.TextRenderer;
import com.app.lcdui.base.BaseCanvas;
import java.io.IOException;
import java.util.Vector;

public abstract class GameCanvas extends BaseCanvas implements Navigable {
   /**
    * Static and shared by all instances; set by setSuspended or setInputEnabled, and cleared by
    * paintFrame once Form.resetCount reaches 120 frames.
    */
   private static boolean suspended = false;
   /**
    * Root of the Form stack set by accept; null means no screen is open, which is the only case
    * where the touch controls are drawn and handle touches.
    */
   Form currentScreen;
   public static boolean collectHitRegions;
   private Painter painter = null;
   /**
    * Starting sizes only; the constructor and every paintFrame replace them with getWidth and
    * getHeight.
    */
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   /**
    * Time of the last painted frame, taken from GameScreen.getTime; isKeyHeld measures its 400 ms
    * window against it.
    */
   public static long lastFrameTime = 0L;
   public static int frameDelta = 0;
   /**
    * Slots 0 to 24 are filled from /a1.png to /a25.png; drawSprite reads them as pairs, with idx
    * as the highlighted frame and idx+1 as the normal one.
    */
   public static Image[] controlImages = new Image[25];
   public static Image[] arrowImages = new Image[2];
   public static boolean updating = true;
   public static int pointerX = 0;
   public static int pointerY = 0;
   /**
    * Point where the current touch began; while the pad is dragged paintFrame pulls it after the
    * pointer, and onRelease sets it to -1.
    */
   public int anchorX;
   public int anchorY;
   /**
    * Set whenever a touch hits a control and cleared at the end of each frame that draws the
    * controls; paintFrame uses it to reset idleCounter.
    */
   public static boolean controlTouched = false;
   public static boolean menuOpen = false;
   /**
    * pointerMoved, pressStarted and released give the current touch phase that getPointerAction
    * reads; at most one of pressStarted and released is true after any pointer callback.
    */
   private boolean pointerMoved;
   private boolean pressStarted;
   private boolean released;
   private int pressPage;
   private long keyPressTime;
   private int lastKeyCode;
   private String inputMode;
   private boolean dragging;
   private boolean armed;
   private int idleCounter;
   /**
    * Last point passed on as a drag; -1 when no drag is in progress, and read only while
    * pointerMoved is true.
    */
   private int dragX = -1;
   private int dragY = -1;
   /**
    * Held keys, one bit per slot: bits 0 to 9 for the ASCII digits 0 to 9 and their letter
    * aliases, 10 to 14 for codes 1, 6, 2, 5 and 8, 15 for '*', 16 for '#', 17 for -6/-21/21, 18
    * for -7/-22/22, 19 for -8/8, and 20 for any other code.
    */
   private int keyHeldBits;
   private boolean keyFresh;
   /**
    * Copy of keyHeldBits taken at each press and cleared after each paintFrame, so a key pressed
    * and released between two frames is still seen for one frame.
    */
   private int keyPressedBits;
   private int keyCounter;
   private boolean keyTyped;
   /**
    * Key code that the current touch is holding down through keyPressed; 0 means none, and onPress
    * releases it before it sends a new one.
    */
   private int heldVirtualKey;
   public boolean runningFlag;
   /**
    * Set to 1 or 2 by the page-swipe test in getPointerAction, which returns 10000 at the same
    * time.
    */
   public static byte rotateDir = 0;
   /**
    * Where the direction pad is drawn; it starts from screenHeight as it stands when the
    * constructor runs and follows the anchor only while the anchor is inside the pad region.
    */
   private int menuX;
   private int menuY;
   public Graphics graphics;
   /**
    * Frame countdowns: -1 keeps the menu or panel open, a positive value counts down by one each
    * frame, and 0 closes the menu or starts sliding the panel out.
    */
   public int menuCloseTimer;
   public int panelCloseTimer;
   /**
    * Id of the control to draw highlighted (0, 10 to 14, 16, 18 or 21); -1 means none.
    */
   public int selectedAction;
   public boolean panelOpen;
   /**
    * Horizontal slide of the panel in pixels; 0 when fully shown, and at -160 or below the panel
    * closes.
    */
   public int panelOffset;
   public boolean dynamicSize;
   public MidletActivity midlet;
   
   public GameCanvas(MidletActivity midlet) {
      this.keyHeldBits = 0;
      this.keyFresh = true;
      this.keyPressedBits = 0;
      this.keyCounter = 0;
      this.keyTyped = false;
      this.heldVirtualKey = 0;
      this.runningFlag = false;
      this.menuX = 80;
      this.menuY = screenHeight - 60;
      this.midlet = midlet;
      // useCache is true when the "app" property is absent or its first character is not '1'.
      String name = this.midlet.getProperty("app");
      QualityConfig.useCache = name == null || !name.substring(0, 1).equals("1");
      collectHitRegions = !QualityConfig.useCache;
      // This second assignment sets collectHitRegions to true whatever useCache is.
      collectHitRegions = true;
      if (!QualityConfig.useCache) {
    	  dynamicSize = true;
      }
      // dynamicSize also ends up true whatever useCache is, so the branch below reads the real
      // canvas size and loads the control images.
      dynamicSize = true;
      int i;
      if (dynamicSize) {
         screenWidth = getWidth();
         screenHeight = getHeight();
         
         // One try covers all images, so an IOException stops loading at the failing file and
         // leaves the later slots null; drawSprite skips null frames.
         try {
            for(i = 0; i < controlImages.length; ++i) {
               controlImages[i] = Image.decode(GameData.openResource("/a" + (i + 1) + ".png"));
            }

            loadArrows();
         } catch (IOException e) {
            e.printStackTrace();
         }
      } else {
         try {
            loadArrows();
         } catch (IOException e) {
            e.printStackTrace();
         }

         screenWidth = getWidth();
         screenHeight = getHeight();
         // On this path heights below 204 are raised to 204, so layouts based on screenHeight
         // never see a shorter screen.
         if (screenHeight < 204) {
            screenHeight = 204;
         }
      }

   }
   
   /**
    * Used only for key code 9312 after the platform scancode is read; each result falls into the
    * same keyHeldBits slot as its input, e.g. 50 maps to 116 and both set value 4. Other codes get
    * 32 added, e.g. 65 becomes 97.
    */
   private static int mapKey(int keyCode) {
      switch(keyCode) {
      case 42:
         return 117;
      case 48:
         return 109;
      case 49:
         return 114;
      case 50:
         return 116;
      case 51:
         return 121;
      case 52:
         return 102;
      case 53:
         return 103;
      case 54:
         return 104;
      case 55:
         return 118;
      case 56:
         return 98;
      case 57:
         return 110;
      case 127:
         return 106;
      default:
         return keyCode + 32;
      }
   }
   
   private static void setPointer(int x, int y) {
      pointerX = x;
      pointerY = y;
   }
   
   /**
    * Uses frame idx when highlighted is true and idx+1 otherwise, so idx must stay below 24 when
    * highlighted is false. Null frames are skipped.
    */
   public static void drawSprite(Graphics c, int idx, int x, int y, int transform, boolean highlighted, int anchor) {
      Image img = controlImages[idx + (highlighted ? 0 : 1)];
      if (img != null) {
         int width = img.getWidth();
         int height = img.getHeight();
         // Quarter-turn transforms swap the drawn width and height, so the anchor offsets below
         // must use the rotated size.
         if (transform == Painter.ROT90 || transform == Painter.FLIP_ROT90 || transform == Painter.ROT270 || transform == Painter.FLIP_ROT270) {
            width = img.getHeight();
            height = img.getWidth();
         }

         // The anchor bits follow the MIDP Graphics layout (8 right, 32 bottom, 1 horizontal
         // centre, 2 vertical centre); with anchor 3 a 40x20 frame at (200,280) is drawn from
         // (180,270).
         if ((anchor & 0x8) != 0) {
            x -= width;
         }

         if ((anchor & 0x20) != 0) {
            y -= height;
         }

         if ((anchor & 0x1) != 0) {
            x -= width >> 1;
         }

         if ((anchor & 0x2) != 0) {
            y -= height >> 1;
         }
         
         c.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y);
      }

   }

   public static void setSuspended(boolean s) {
      suspended = s;
   }
   
   private static void loadArrows() throws IOException {
      for(int i = 0; i < arrowImages.length; ++i) {
         arrowImages[i] = Image.decode(GameData.openResource("/arrow" + (i + 1) + ".png"));
      }

   }
   
   /**
    * Key 12345678 is not forwarded; the method returns true in every case, so a caller that passes
    * a nonzero action always treats it as handled.
    */
   private final boolean pressKey(int key) {      
      if (key != 12345678) {
         keyPressed(key);
      }

      return true;
   }

   private final boolean releaseKey(int key) {
      if (key != 12345678) {
         keyReleased(key);
      }

      return true;
   }
   
   // Translates a touch on the on-screen controls into a key code; 0 when no control applies.
   private int getPointerAction(int x, int y) {
      // top and bottom, together with x up to 150, bound the direction-pad zone used by the early
      // return below: y from screenHeight-140 to screenHeight.
      int top = screenHeight - 140;
      int screenBottom = screenHeight;
      int rightButtonX = screenWidth - 60;
      int bottom = screenHeight - 60;
      // Page swipe: only in scene 4, after the pointer moved, outside a pad drag, on the page
      // current at press time, and below and right of the Player.centerX-195, Player.centerY-275
      // corner.
      if (this.pressPage == Player.getInstance().page && !this.dragging && this.pointerMoved && GameScreen.scene == 4 && x > Player.centerX - 195 && y > Player.centerY - 275) {
         this.selectedAction = -1;
         // Moving 60 px or more down or left gives rotateDir 1, and 60 px or more up or right
         // gives 2. For example, anchor (100,200) to pointer (100,270) gives 1. The last-page and
         // first-page limits don't apply when pageCount is 4.
         if (y - 60 < this.anchorY && x + 60 > this.anchorX || Player.getInstance().page >= Player.getInstance().pageCount - 1 && Player.getInstance().pageCount != 4) {
            if (y + 60 > this.anchorY && x - 60 < this.anchorX || Player.getInstance().page <= 0 && Player.getInstance().pageCount != 4) {
               // A movement below 60 px either way arms the swipe, and the next release returns
               // 10000.
               this.armed = true;
            } else {
               rotateDir = 2;
               return 10000;
            }
         } else {
            rotateDir = 1;
            return 10000;
         }
      }

      if (this.released && this.armed) {
         this.armed = false;
         return 10000;
      } else {
         // Side button: a press only highlights it; the release returns -7, which keyPressed puts
         // in bit 18.
         if (x >= rightButtonX - 10 && x <= rightButtonX + 60 && y > screenHeight - 240 && y < screenHeight - 180) {
            if (this.pressStarted) {
               this.selectedAction = 18;
            }

            if (this.released) {
               this.selectedAction = -1;
               return -7;
            }
         }

         // Bottom-right 60x60 button; it fires on release with code 8, which sets bit 19 and,
         // unless a text key is active, bit 14. It does nothing while chat is open.
         if (x >= screenWidth - 70 && x <= screenWidth - 10 && y >= screenHeight - 70 && y <= screenHeight - 10) {
            if (this.pressStarted) {
               this.selectedAction = 14;
               controlTouched = true;
            }

            if (this.released && !GameScreen.chatOpen) {
               this.selectedAction = -1;
               controlTouched = false;
               return 8;
            }
         }

         // A press on the left-edge tab (x 1..24, y 67..134) in scene 4 opens the panel;
         // panelCloseTimer -1 keeps it open.
         if (this.pressStarted && GameScreen.scene == 4 && x > 0 && x < 25 && y > 66 && y < 135) {
            controlTouched = true;
            this.panelOpen = true;
            this.panelOffset = 0;
            this.panelCloseTimer = -1;
         }

         // A release anywhere in the panel row starts a 50-frame countdown, after which paintFrame
         // slides the panel away.
         if (this.released && this.panelOpen && y >= 60 && y <= 120 && x >= 0 && x < 160) {
            controlTouched = true;
            this.panelOffset = 0;
            this.panelCloseTimer = 50;
         }

         // A tap without movement on the first panel button returns 48, the digit 0 slot (bit 0).
         if (!this.pointerMoved && this.panelOpen && x >= 30 && x <= 90 && y >= 60 && y <= 120) {
            controlTouched = true;
            this.selectedAction = 0;
            return 48;
         } else {
            // A press in the bottom-left 150 px corner starts the direction pad: dragging makes
            // later moves use the pad and keeps the menu open.
            if (x <= 150 && y >= screenHeight - 150 && this.pressStarted) {
               controlTouched = true;
               this.dragging = true;
               menuOpen = true;
               this.menuCloseTimer = -1;
            }

            // Releasing a touch that began in the pad corner clears all keys, returns 1000 (the
            // catch-all bit 20) and starts the 30-frame... rather a 50-frame menu countdown.
            if (this.released && menuOpen && this.anchorX <= 150 && this.anchorY >= screenHeight - 150) {
               this.clearKeys();
               this.menuCloseTimer = 50;
               return 1000;
            } else {
               // Dragging into the right 50 px or top 50 px clears keys and returns the centre
               // action, closing the menu after 30 frames.
               if (this.pointerMoved && (x > screenWidth - 50 || y < 50)) {
                  this.clearKeys();
                  this.selectedAction = 21;
                  this.menuCloseTimer = 30;
                  return 10000;
               } else {
                  // A tap on the second panel button in scene 4 returns 35, the '#' slot (bit 16).
                  if (!this.pointerMoved && this.panelOpen && GameScreen.scene == 4 && x >= 100 && x <= 160 && y >= 60 && y <= 120) {
                     controlTouched = true;
                     this.selectedAction = 16;
                     return 35;
                  } else {
                     long dx = x - this.anchorX;
                     long dy = y - this.anchorY;
                     // Unless the panel timer is held at -1 or a pad drag is on, touches outside
                     // the pad zone and outside x 20..100, y screenHeight-220..screenHeight-140
                     // give no key.
                     if (this.panelCloseTimer != -1 && !this.dragging && (x > 150 || y > screenBottom || y < top) && (x < 20 || x > 100 || y < bottom - 90 - 70 || y > bottom - 30 - 50)) {
                        return 0;
                     }

                     // Direction is chosen by the larger of dx and dy, checked left, up, right,
                     // down, so a tie such as dx=-5, dy=-5 gives left. For example, anchor
                     // (80,260) and pointer (95,250) give dx=15, dy=-10, so the result is right
                     // (5).
                     if (menuOpen || !this.pointerMoved) {
                        if (x >= this.anchorX - 10 && x <= this.anchorX + 10 && y >= this.anchorY - 10 && y <= this.anchorY + 10) {
                           controlTouched = true;
                           this.dragging = true;
                           this.selectedAction = 21;
                           return 10000;
                        }

                        if (dx <= 0L && -dx >= Math.abs(dy)) {
                           controlTouched = true;
                           this.dragging = true;
                           this.selectedAction = 12;
                           return 2;
                        }

                        if (dy <= 0L && -dy >= Math.abs(dx)) {
                           controlTouched = true;
                           this.dragging = true;
                           this.selectedAction = 10;
                           return 1;
                        }

                        if (dx >= 0L && dx >= Math.abs(dy)) {
                           controlTouched = true;
                           this.dragging = true;
                           this.selectedAction = 13;
                           return 5;
                        }

                        if (dy >= 0L && dy >= Math.abs(dx)) {
                           controlTouched = true;
                           this.dragging = true;
                           this.selectedAction = 11;
                           return 6;
                        }
                     }

                     return 0;
                  }
               }
            }
         }
      }
   }
   
   public abstract void paintOverlay(Graphics c, boolean covered);
   
   public void onPointerReleased(int x, int y) {
   }
   
   public void onPointerDragged(int x, int y) {
   }
   
   public void onAfterPaint(Graphics c) {
   }

   public void onDrag() {
   }

   @Override
   public final void onPress(int x, int y) {
      // The page is recorded so that a swipe counts only if the page hasn't changed since the
      // press.
      this.pressPage = Player.getInstance().page;
      this.pressStarted = true;
      this.released = false;
      this.anchorX = x;
      this.anchorY = y;
      setPointer(x, y);
      // Touch controls apply only with no screen open and in scenes 4, 7, 2 and 100. The same test
      // appears in onRelease, onDragged and paintFrame and must stay in step.
      if (this.currentScreen == null && this.dynamicSize && (GameScreen.scene == 4 || GameScreen.scene == 7 || GameScreen.scene == 2 || GameScreen.scene == 100)) {
         // Only one virtual key is held at a time, so the one left from an earlier touch is
         // released before the new action is pressed.
         if (this.heldVirtualKey != 0) {
            releaseKey(this.heldVirtualKey);
            this.heldVirtualKey = 0;
         }

         int action = this.getPointerAction(x, y);
         this.heldVirtualKey = action;
         boolean handled;
         if (action == 0) {
            handled = false;
         } else {
            handled = this.pressKey(action == 12345679 ? 49 : action);
         }

         if (handled) {
            return;
         }
      }

      // Touches that map to no key go to the open Form unless uiState is 8; otherwise they go to
      // onPointerDragged, not onPointerReleased or onDrag.
      if (GameScreen.uiState != 8 && this.currentScreen != null) {
         this.currentScreen.onPress(x, y);
      } else {
         this.onPointerDragged(x, y);
      }

   }
   
   @Override
   public final void onRelease(int x, int y) {
      // A release more than 60 px from the anchor after moving, outside a drag, ends a swipe. It
      // only clears pointerMoved and armed, so nothing is forwarded and the anchor is kept.
      if (this.currentScreen == null && !this.dragging && this.pointerMoved && (Math.abs(this.anchorX - x) > 60 || Math.abs(this.anchorY - y) > 60)) {
         this.pointerMoved = false;
         this.armed = false;
      } else {
         this.pressStarted = false;
         this.released = true;
         this.pointerMoved = false;
         boolean handled = false;
         // Actions 8, -7 and -22 come only at release time, so they are sent as presses here; any
         // other action ends the key that was held since the press or the last drag.
         if (this.currentScreen == null && this.dynamicSize && (GameScreen.scene == 4 || GameScreen.scene == 7 || GameScreen.scene == 2 || GameScreen.scene == 100)) {
            int action = this.getPointerAction(x, y);
            this.selectedAction = -1;
            this.heldVirtualKey = 0;
            if (action == 0) {
               handled = false;
            } else {
               if (action == 12345679) {
                  action = 49;
               }

               if (action != 8 && action != -7 && action != -22) {
                  handled = this.releaseKey(action);
               } else {
                  handled = this.pressKey(action);
               }
            }

           
            if (handled) {
               this.dragging = false;
               return;
            }
         }

         collectHitRegions = true;
         if (this.currentScreen != null) {
            this.currentScreen.onRelease(x, y);
         } else {
            this.onPointerReleased(x, y);
         }

         // Resetting the anchor to -1 keeps the next press's pad tests and the pad placement in
         // paintFrame (which needs anchorY >= 150) from using the old point.
         this.dragY = this.dragX = -1;
         this.anchorX = -1;
         this.anchorY = -1;
      }

   }
   
   @Override
   public final void onDragged(int x, int y) {
      // Outside a pad drag, moves that stay within 60 px of the anchor on both axes are ignored,
      // so small jitter neither sets pointerMoved nor reaches the Form.
      if (this.currentScreen == null && !this.dragging && Math.abs(this.anchorX - x) < 60 && Math.abs(this.anchorY - y) < 60) {
         return;
      }

      this.pressStarted = false;
      this.released = false;
      this.pointerMoved = true;
      setPointer(x, y);
      if (this.currentScreen == null && this.dynamicSize && (GameScreen.scene == 4 || GameScreen.scene == 7 || GameScreen.scene == 2 || GameScreen.scene == 100)) {
         int action = this.getPointerAction(x, y);
         // When a drag crosses to another control, the old virtual key is released before the new
         // one is pressed, so held directions change without overlap.
         if (action != this.heldVirtualKey) {
            this.releaseKey(this.heldVirtualKey);
            this.heldVirtualKey = action;
            this.pressKey(action);
         }

         if (action != 0) {
            return;
         }
      }

      this.dragX = x;
      this.dragY = y;
      if (this.currentScreen != null) {
         this.currentScreen.onDrag(x, y);
      } else {
         this.onDrag();
      }

   }

   @Override
   public final void keyPressed(int keyCode) {
      // The press time starts the 400 ms repeat window that isKeyHeld checks.
      this.keyPressTime = lastFrameTime;
      this.keyFresh = true;
      if (keyCode >= 97 && keyCode <= 122 || keyCode >= 65 && keyCode <= 90) {
         this.keyTyped = true;
      }

      String scancode;
      // For 9312 the real key comes from the platform scancode property; if the property is
      // missing or not a number, parseInt throws, keyCode stays 9312, and mapKey gives 9344, which
      // falls into bit 20.
      if (keyCode == 9312) {
         this.keyTyped = true;

         try {
            scancode = System.getProperty("com.nokia.key.scancode");
            keyCode = Integer.parseInt(scancode);
         } catch (NumberFormatException e) {
         }

         keyCode = mapKey(keyCode);
      } else if (keyCode == 9313) {
         this.keyTyped = true;
         this.inputMode = System.getProperty("microemulator.input");
      }

      this.lastKeyCode = keyCode;
      // Digits, their upper- and lowercase letter aliases and the special codes each set one slot
      // bit, matching the clears in keyReleased.
      switch(keyCode) {
      case -22:
      case -7:
      case 22:
         this.keyHeldBits |= 262144;
         break;
      case -21:
      case -6:
      case 21:
         this.keyHeldBits |= 131072;
         break;
      case -8:
      case 8:
         this.keyHeldBits |= 524288;
         break;
      case 35:
      case 74:
      case 106:
         this.keyHeldBits |= 65536;
         break;
      case 42:
      case 85:
      case 117:
         this.keyHeldBits |= 32768;
         break;
      case 48:
      case 77:
      case 109:
         this.keyHeldBits |= 1;
         break;
      case 49:
      case 82:
      case 114:
         this.keyHeldBits |= 2;
         break;
      case 50:
      case 84:
      case 116:
         this.keyHeldBits |= 4;
         break;
      case 51:
      case 89:
      case 121:
         this.keyHeldBits |= 8;
         break;
      case 52:
      case 70:
      case 102:
         this.keyHeldBits |= 16;
         break;
      case 53:
      case 71:
      case 103:
         this.keyHeldBits |= 32;
         break;
      case 54:
      case 72:
      case 104:
         this.keyHeldBits |= 64;
         break;
      case 55:
      case 86:
      case 118:
         this.keyHeldBits |= 128;
         break;
      case 56:
      case 66:
      case 98:
         this.keyHeldBits |= 256;
         break;
      case 57:
      case 78:
      case 110:
         this.keyHeldBits |= 512;
         break;
      default:
         this.keyHeldBits |= 1048576;
      }

      // Codes 1, 2, 5, 6 and 8 also set game-action bits, but only when no text key is active, so
      // a held digit turns them off. Code 6 first clears every held bit.
      if (!this.isTextKey()) {
         switch(keyCode) {
         case 1:
            this.keyHeldBits |= 1024;
            break;
         case 2:
            this.keyHeldBits |= 4096;
            break;
         case 5:
            this.keyHeldBits |= 8192;
            break;
         case 6:
            this.keyHeldBits = 0;
            this.keyHeldBits |= 2048;
            break;
         case 8:
            this.keyHeldBits |= 16384;
         }
      }

      // Taking the snapshot after all bits are set lets isKeyHeld and firstKeyBit see this press
      // until the frame ends.
      this.keyPressedBits = this.keyHeldBits;
      if (this.keyCounter == 0) {
         this.keyCounter = 1;
      } else {
         ++this.keyCounter;
      }

   }

   @Override
   public final void keyReleased(int keyCode) {
      if (keyCode >= 97 && keyCode <= 122 || keyCode >= 65 && keyCode <= 90) {
         this.keyTyped = true;
      }

      if (keyCode == 9312) {
         this.keyTyped = true;

         String scancode;
         try {
            scancode = System.getProperty("com.nokia.key.scancode");
            keyCode = Integer.parseInt(scancode);
         } catch (NumberFormatException e) {
         }

         keyCode = mapKey(keyCode);
      }

      // Each case clears the bit its press case set; -5 has no slot of its own and clears bit 20,
      // where a press of -5 lands.
      switch(keyCode) {
      case -22:
      case -7:
      case 22:
         this.keyHeldBits &= -262145;
         break;
      case -21:
      case -6:
      case 21:
         this.keyHeldBits &= -131073;
         break;
      case -8:
      case 8:
         this.keyHeldBits &= -524289;
         break;
      case -5:
         this.keyHeldBits &= -1048577;
         break;
      case 35:
      case 74:
      case 106:
         this.keyHeldBits &= -65537;
         break;
      case 42:
      case 85:
      case 117:
         this.keyHeldBits &= -32769;
         break;
      case 48:
      case 77:
      case 109:
         this.keyHeldBits &= -2;
         break;
      case 49:
      case 82:
      case 114:
         this.keyHeldBits &= -3;
         break;
      case 50:
      case 84:
      case 116:
         this.keyHeldBits &= -5;
         break;
      case 51:
      case 89:
      case 121:
         this.keyHeldBits &= -9;
         break;
      case 52:
      case 70:
      case 102:
         this.keyHeldBits &= -17;
         break;
      case 53:
      case 71:
      case 103:
         this.keyHeldBits &= -33;
         break;
      case 54:
      case 72:
      case 104:
         this.keyHeldBits &= -65;
         break;
      case 55:
      case 86:
      case 118:
         this.keyHeldBits &= -129;
         break;
      case 56:
      case 66:
      case 98:
         this.keyHeldBits &= -257;
         break;
      case 57:
      case 78:
      case 110:
         this.keyHeldBits &= -513;
         break;
      default:
         this.keyHeldBits &= -1048577;
      }

      boolean hasSpecialKeys;
      // -1024 covers bits 10 and up; if none of those is set in either mask, no game-action bit
      // can be set and the switch is skipped.
      if ((this.keyHeldBits & -1024) <= 0 && (this.keyPressedBits & -1024) <= 0) {
         hasSpecialKeys = false;
      } else {
         hasSpecialKeys = true;
      }

      if (hasSpecialKeys) {
         switch(keyCode) {
         case 1:
            this.keyHeldBits &= -1025;
            break;
         case 2:
            this.keyHeldBits &= -4097;
            break;
         case 5:
            this.keyHeldBits &= -8193;
            break;
         case 6:
            this.keyHeldBits &= -2049;
            break;
         case 8:
            this.keyHeldBits &= -16385;
         }
      }

   }
   
   @Override
   public final void paintFrame(Graphics c) {
      try {
         if (!this.dynamicSize) {
            this.graphics = c;
            screenWidth = getWidth();
            screenHeight = getHeight();
         } else {
            screenHeight = getHeight();
            screenWidth = getWidth();
            this.graphics = c;
         }

         c.setFont(TextRenderer.getInstance().defaultFont);
         long now = GameScreen.getTime();
         // The step is capped at 120 ms, so a long pause or the first frame (lastFrameTime 0)
         // counts as 120 rather than the real gap.
         frameDelta = (int)(now - lastFrameTime);
         if (frameDelta > 120) {
            frameDelta = 120;
         }

         lastFrameTime = now;
         // The subclass paints first; the Form stack is then drawn on top in altFont, and the
         // default font is restored for the controls and the next frame.
         this.paint(this.graphics);
         if (this.currentScreen != null && updating) {
            this.graphics.setFont(TextRenderer.getInstance().altFont);
            TextRenderer.getInstance().currentFont = TextRenderer.getInstance().altFont;
            this.currentScreen.paintContents(this.graphics, this.painter);
            this.graphics.setFont(TextRenderer.getInstance().defaultFont);
            TextRenderer.getInstance().currentFont = TextRenderer.getInstance().defaultFont;
            // When the top screen is fullscreen, paintOverlay is called again with covered true
            // after the Forms are drawn.
            if (this.getActiveScreen() != null && this.getActiveScreen().isFullscreen()) {
               this.paintOverlay(this.graphics, true);
            }
         }

         this.onAfterPaint(this.graphics);
         // Clearing here limits each press snapshot to the frame in which it arrived.
         this.keyPressedBits = 0;
         // After 120 frames with an open Form that is not modal, Form is made modal and suspended
         // is cleared; with no Form, 120 suspended frames clear suspended. This bounds how long
         // setInputEnabled(false) blocks input.
         if (this.currentScreen != null) {
            if (!Form.isModal()) {
               ++Form.resetCount;
               if (Form.resetCount >= 120) {
                  Form.setModal(true);
                  suspended = false;
               }
            } else {
               Form.resetCount = 0;
            }
         } else if (suspended) {
            ++Form.resetCount;
            if (Form.resetCount >= 120) {
               suspended = false;
            }
         } else {
            Form.resetCount = 0;
         }

         if (this.dynamicSize && (GameScreen.scene == 4 || GameScreen.scene == 7 || GameScreen.scene == 2 || GameScreen.scene == 100)) {
            if (this.currentScreen != null) {
               // Any open Form hides the direction pad.
               menuOpen = false;
            }

            c = this.graphics;
            // controlTouched is cleared at the end of each such frame, so idleCounter counts frames
            // without touch activity.
            if (controlTouched) {
               this.idleCounter = 0;
            } else {
               ++this.idleCounter;
            }

            if (this.menuCloseTimer > 0) {
               --this.menuCloseTimer;
               if (this.menuCloseTimer == 0) {
                  menuOpen = false;
               }
            }

            if (this.panelCloseTimer > 0) {
               --this.panelCloseTimer;
            }

            // With the countdown at 0 the panel slides 10 px per frame; starting from offset 0, it
            // closes on the 16th frame at -160.
            if (this.panelCloseTimer == 0) {
               this.panelOffset -= 10;
            }

            if (this.panelOffset <= -160) {
               this.panelOpen = false;
            }

            int buttonX = screenWidth - 32;
            int iconIndex;
            // Icon 9 is the default, 10 when the entity target is flipped, 11 when an InputField
            // has focus, and 0 when a fullscreen child is open; only values above 8 draw the
            // button.
            if (this.getActiveScreen() != null) {
               iconIndex = !this.getActiveScreen().hasFullscreenChild() ? 9 : 0;
               if (this.getActiveScreen().getFocus() instanceof InputField) {
                  iconIndex = 11;
               }
            } else {
               iconIndex = 9;
               if (EntityManager.target != null && EntityManager.target.flipped) {
                  iconIndex = 10;
               }
            }

            if (iconIndex > 8) {
               drawSprite(c, 2, screenWidth - 40, screenHeight - 40, 0, this.selectedAction == 14, 3);
               drawSprite(c, iconIndex, screenWidth - 40, screenHeight - 40, 0, true, 3);
            }

            if (this.currentScreen == null) {
               // The anchor trails the pointer with 20 px of slack and is kept inside x 60..150
               // and y screenHeight-150..screenHeight-60. For example, anchorX 80 and pointerX 130
               // give 110.
               if (this.pointerMoved && this.dragging) {
                  int value;
                  if (Math.abs(pointerX - this.anchorX) > 20) {
                     value = this.anchorX;
                     if (pointerX - this.anchorX > 0) {
                        value += pointerX - value - 20;
                     } else {
                        value += pointerX - value + 20;
                     }

                     this.anchorX = value;
                     if (this.anchorX > 150 && this.dragging) {
                        this.anchorX = 150;
                     }

                     if (this.anchorX < 60 && this.dragging) {
                        this.anchorX = 60;
                     }
                  }

                  if (Math.abs(pointerY - this.anchorY) > 20) {
                     value = this.anchorY;
                     if (pointerY - this.anchorY > 0) {
                        value += pointerY - value - 20;
                     } else {
                        value += pointerY - value + 20;
                     }

                     this.anchorY = value;
                     if (this.anchorY < screenHeight - 150 && this.dragging) {
                        this.anchorY = screenHeight - 150;
                     }

                     if (this.anchorY > screenHeight - 60 && this.dragging) {
                        this.anchorY = screenHeight - 60;
                     }
                  }
               }

               // The pad moves only while the anchor is in this region; after a release the anchor
               // is -1, which fails the y test, so the pad stays where it was.
               if (this.anchorX <= 150 && this.anchorY >= 150) {
                  this.menuX = this.anchorX;
                  this.menuY = this.anchorY;
               }

               // The pad knob is drawn 20 px off centre in the highlighted direction, and centred
               // for any other selection.
               if (menuOpen && GameScreen.scene != 7) {
                  c.drawImage(controlImages[4], this.menuX, this.menuY, 3);
                  switch(this.selectedAction) {
                  case 10:
                     c.drawImage(controlImages[5], this.menuX, this.menuY - 20, 3);
                     break;
                  case 11:
                     c.drawImage(controlImages[5], this.menuX, this.menuY + 20, 3);
                     break;
                  case 12:
                     c.drawImage(controlImages[5], this.menuX - 20, this.menuY, 3);
                     break;
                  case 13:
                     c.drawImage(controlImages[5], this.menuX + 20, this.menuY, 3);
                     break;
                  default:
                     c.drawImage(controlImages[5], this.menuX, this.menuY, 3);
                  }
               }

               if (this.getActiveScreen() == null && GameScreen.scene == 4) {
                  if (!this.panelOpen) {
                     drawSprite(c, 24, 8, 100, 0, true, 3);
                  }

                  if (this.panelOpen) {
                     drawSprite(c, 2, this.panelOffset + 130, 100, 0, this.selectedAction == 16, 3);
                     drawSprite(c, 8, this.panelOffset + 130, 100, 0, true, 3);
                  }

                  // Page arrows appear only when a next or previous page exists, or always when
                  // pageCount is 4, matching the swipe limits in getPointerAction.
                  if (Player.getInstance().page < Player.getInstance().pageCount - 1 || Player.getInstance().pageCount == 4) {
                     drawSprite(c, 6, screenWidth - 6, screenHeight - 155, Painter.FLIP, true, 3);
                  }

                  if (Player.getInstance().page > 0 || Player.getInstance().pageCount == 4) {
                     drawSprite(c, 6, screenWidth - 155, screenHeight - 6, Painter.FLIP_ROT90, true, 3);
                  }
               }

               if (GameScreen.scene == 4 && this.getActiveScreen() == null) {
                  if (this.panelOpen) {
                     drawSprite(c, 2, this.panelOffset + 60, 100, 0, this.selectedAction == 0, 3);
                     drawSprite(c, 7, this.panelOffset + 60, 100, 0, true, 3);
                  }

                  // The side button sits at screenHeight-210 in scene 4 with no screen open, and
                  // at screenHeight-230 otherwise.
                  drawSprite(c, 2, buttonX, screenHeight - 210, 0, this.selectedAction == 18, 3);
                  drawSprite(c, 12, buttonX, screenHeight - 210, 0, true, 3);
               } else if (this.getActiveScreen() != null || GameScreen.scene == 7) {
                  drawSprite(c, 2, buttonX, screenHeight - 230, 0, this.selectedAction == 18, 3);
                  drawSprite(c, 15, buttonX, screenHeight - 230, 0, true, 3);
               }

               this.graphics.setFont(TextRenderer.getInstance().defaultFont);
               controlTouched = false;
            }
         }
      } catch (Exception e) {
         // An exception during painting is written on screen as white wrapped text, one line every
         // 20 px, with anchor 20 (top-left), and the next frame still runs.
         e.printStackTrace();
         c.setColorRgb(16777215);
         c.setClip(0, 0, 1000, 1000);
         String[] lines = Element.wrapText(e.toString(), screenWidth - 10);

         for(int i = 0; i < lines.length; ++i) {
            c.drawString(lines[i], 0, i * 20, 20);
         }
      }

   }
   
   public final boolean isInputEnabled() {
      // Like isReady, but also closed while uiState is 8.
      return GameScreen.uiState != 8 && !suspended && (this.currentScreen == null || Form.isModal());
   }
   
   public abstract void requestResource(byte kind, String name);
   
   public abstract void paint(Graphics c);
   
   public abstract void updateGame();

	@Override
	public final void accept(Form screen) {
		this.currentScreen = screen;
		if (screen != null) {
			screen.pendingOpen = true;
			screen.setOwner(this);
		}
	}

	public final Form getCurrentScreen() {
		return this.currentScreen;
	}

	public final Form getActiveScreen() {
		return this.currentScreen != null ? this.currentScreen.top() : null;
	}

	/**
	 * Walks from the top screen through getNext, detaching each one and keeping uncannable Forms.
	 * The kept ones are accepted from last to first, so the one nearest the top ends as
	 * currentScreen; for example, with A, B and C where A and C are kept, the order is C then A,
	 * and the root is A.
	 */
	public final void clearStack() {
		Navigable entity = this.getActiveScreen();
		Vector kept = new Vector();
		while (entity != null) {
			if (entity instanceof Form && ((Form) entity).uncannable) {
				kept.addElement(entity);
			}
			entity.accept(null);
			entity = entity.getNext();
		}
		for (int i = kept.size() - 1; i >= 0; --i) {
			this.accept((Form) kept.elementAt(i));
		}
	}

	public final boolean isReady() {
		return !suspended && (this.currentScreen == null || Form.isModal());
	}

	public final Form findChild(String name) {
		return this.currentScreen != null ? this.currentScreen.findInDisplay(name) : null;
	}

	public final Form findScreen(String name) {
		// The root's own name is checked before searching the screens above it.
		return this.currentScreen != null ? (name.equals(this.currentScreen.getName()) ? this.currentScreen : this.currentScreen.findAbove(name)) : null;
	}

	public final void setPainter(Painter painter) {
		this.painter = painter;
	}

	public final void getDragPoint(int[] point) {
		// The array is left unchanged when the pointer hasn't moved.
		if (this.pointerMoved) {
			point[0] = this.dragX;
			point[1] = this.dragY;
		}
	}

	public final boolean isPointerIn(int x0, int y0, int w, int h) {
		// Bounds are exclusive on all four sides, and the answer is false until the pointer has
		// moved.
		return this.pointerMoved ? x0 < this.dragX && this.dragX < x0 + w && y0 < this.dragY && this.dragY < y0 + h : false;
	}

	public final boolean isKeyTyped() {
		return this.keyTyped;
	}

	public final int firstKeyBit() {
		// Gives the lowest bit index set in either mask, so digits (0 to 9) win over game actions;
		// -1 when no key is down.
		for (int i = 0; i < 32; ++i) {
			if (((this.keyHeldBits >> i) & 1) != 0 || ((this.keyPressedBits >> i) & 1) != 0) {
				return i;
			}
		}

		return -1;
	}

	public final int getLastKeyCode() {
		return this.lastKeyCode;
	}

	public final boolean hasKeyInput() {
		return this.keyHeldBits != 0 || this.keyPressedBits != 0;
	}

	public final synchronized String getInputMode() {
		return this.inputMode;
	}

	public final boolean isTextKey() {
		// True for a typed code between 33 and 127 or while any digit bit (mask 1023) is set; this
		// blocks the game-action bits in keyPressed.
		return this.keyTyped && this.lastKeyCode > 32 && this.lastKeyCode < 128 ? true : (this.keyHeldBits & 1023) != 0 || (this.keyPressedBits & 1023) != 0;
	}

	public final void setInputEnabled(boolean allowInput) {
		// Modal state changes only when a Form is open; suspended always follows the argument.
		if (this.currentScreen != null) {
			Form.setModal(allowInput);
		}

		suspended = !allowInput;
	}

	public final void clearKeys() {
		this.keyPressedBits = 0;
		this.keyHeldBits = 0;
	}

	public final boolean isKeyHeld(byte keyBit) {
		// Key repeat: within 400 ms of a press, with a Form open and no new press this frame, a
		// key already reported returns false. A press at 1000 reported once gives false at 1200
		// and true again at 1400.
		if (lastFrameTime - this.keyPressTime < 400L && !this.keyFresh && this.currentScreen != null && this.keyPressedBits == 0) {
			return false;
		} else if (((this.keyPressedBits >>> keyBit) & 1) == 1) {
			this.keyFresh = false;
			return true;
		} else if (((this.keyHeldBits >>> keyBit) & 1) == 1) {
			this.keyFresh = false;
			return true;
		} else {
			return false;
		}
	}

	public final boolean isPressStarted() {
		return this.pressStarted;
	}

	public final boolean isReleased() {
		return this.released;
	}

	public static boolean isSuspended() {
		return suspended;
	}

	@Override
	public final Navigable getNext() {
		// The canvas ends a Navigable chain; it has no successor.
		return null;
	}

	public static void deleteRecordStore(String msg) {
		GameData.deleteRecordStore(msg);
	}
}
