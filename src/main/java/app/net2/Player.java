/*
 * Drives the local player's character as a single shared Actor: it turns held keys and screen taps
 * into walking, targeting, talking, attacks and slot actions, and sends the matching packets
 * through GameScreen. Server records come in through loadFromStream, readInit, readMenus and
 * readCameraPan. readMenus fills the static itemTable that canUse, useSlot, paintHud and
 * drawOverlay look up by key, so it has to run before any non-command slot is used or drawn. The
 * cooldowns table maps each slot key to the GameCanvas.lastFrameTime at which it becomes usable
 * again. A use with a cast time sets pendingDuration and status flag 1024, and tick later finishes
 * it through useSlot or packet 2053.
 */
package app.net2;

import app.canvas.Graphics;
import app.game.ChatLog;
import app.game.GameData;
import app.game.GameScreen;
import app.game.PacketCodec;
import app.game.ProtocolHandler;
import app.render.TileView;
import app.ui.Widget;
import app.ui.GameCanvas;
import app.ui.Painter;
import app.ui.TextMetrics;
import effect.EffectRegistry;
import game.world.LevelManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class Player extends Actor {
   /**
    * Name of the item definition used as the plain attack, read by readMenus. canUse limits it
    * only by nextFightTime, extendCooldowns never changes it, and useSlot plays attack animation 2
    * for it.
    */
   private static String basicAttackKey;
   /**
    * Cooldown in ms for command "05", taken from a seconds byte in loadFromStream. It is also the
    * default sweep total in paintHud.
    */
   private static int hpPotionCooldownMs;
   /**
    * Cooldown in ms for command "06", read in the same way as hpPotionCooldownMs.
    */
   private static int mpPotionCooldownMs;
   /**
    * Definitions by name, replaced as a whole by readMenus and set to null by reset for any mode
    * other than 1. getMenuTable is the only reader that checks for null.
    */
   public static ItemTable itemTable;
   /**
    * Written just before packet 1560 is sent by tryNpcTalk and onPointerReleased. It holds the key
    * of the entity that was touched.
    */
   public static long targetId;
   /**
    * Set to 0 by command 5 and 1 by command 6, just before packet 1561.
    */
   public static byte potionType;
   public static boolean showBadge;
   public static byte extraMode;
   /**
    * Built during class initialisation, before the static tables below are assigned. The
    * constructor shown only sets kind, so this order is harmless.
    */
   public static Player instance = getInstance();
   /**
    * Indexed [direction][candidate][x or y]. Directions 0 to 3 are up, down, left and right in
    * screen terms. Candidate 0 is straight ahead. Candidates 1 to 4 are the sideways unit moves
    * that stepDirection uses to slide along walls. stepDirection multiplies each entry by a
    * fixed-point step.
    */
   private static int[][][] moveOffsets =
      new int[][][]{
         {{0, -1}, {-1, 0}, {1, 0}, {-1, 0}, {1, 0}},
         {{0, 1}, {-1, 0}, {1, 0}, {-1, 0}, {1, 0}},
         {{-1, 0}, {0, -1}, {0, 1}, {0, -1}, {0, 1}},
         {{1, 0}, {0, -1}, {0, 1}, {0, -1}, {0, 1}}
   };
   /**
    * Probe points with the same layout as moveOffsets: ahead, one tile diagonally ahead on each
    * side, and two tiles sideways one ahead. stepDirection scales them by 16 px, and
    * moveToFreeSpot doubles them into tile offsets.
    */
   private static int[][][] moveOffsetsWide =
      new int[][][]{
         {{0, -1}, {-1, -1}, {1, -1}, {-2, -1}, {2, -1}},
         {{0, 1}, {-1, 1}, {1, 1}, {-2, 1}, {2, 1}},
         {{-1, 0}, {-1, -1}, {-1, 1}, {-1, -2}, {-1, 2}},
         {{1, 0}, {1, -1}, {1, 1}, {1, -2}, {1, 2}}
      };
   /**
    * findKey subtracts base 10, so these keys give directions 0 to 3.
    */
   private static byte[] directionKeys = new byte[]{10, 11, 12, 13};
   /**
    * findKey subtracts base 1, so keys 1 to 9 give slots 0 to 8. handleSlot ignores any result of
    * 9 or more.
    */
   private static byte[] menuKeys = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 15, 0, 16};
   /**
    * Reach passed to EntityManager.isTargetable by inRange. loadFromStream and readInit overwrite
    * it from a byte.
    */
   public static int range = 30;
   private static String secondaryKey = "";
   /**
    * Screen centres of the four first-page wheel buttons, rewritten on every paintHud and
    * hit-tested by findButton.
    */
   public static int[] buttonX = new int[4];
   public static int[] buttonY = new int[4];
   /**
    * Wheel centre, 25 px past the right and bottom screen edges, so only an arc of the wheel
    * shows. It uses the screen size at class initialisation.
    */
   public static int centerX = GameCanvas.screenWidth + 25;
   public static int centerY = GameCanvas.screenHeight + 25;
   /**
    * Wheel radius in px. onPointerReleased treats taps beyond radius + 30 as world taps.
    */
   private static int radius = 160;
   /**
    * Selects the group of four slots: slot n on this page lives at slots[(page << 2) + n].
    */
   public int page;
   /**
    * Per-frame move in 16.16 fixed-point pixels, added directly to view.posX and posY.
    */
   private int moveDx;
   private int moveDy;
   /**
    * Earliest frame time for the next beginFight or plain attack. Both push it 3000 ms ahead.
    */
   private long nextFightTime;
   /**
    * Slot on the current page last picked by key or tap. It becomes -1 when findButton misses.
    */
   private byte selectedSlot;
   private byte heldDirection;
   /**
    * pendingStart and pendingDuration (ms) time a pending use. drawOverlay turns them into a
    * percentage, and tick ends the use once the duration has passed.
    */
   private long pendingStart;
   private long pendingDuration;
   private byte pendingSlot;
   /**
    * Index into quickSlots of the next skill tried in unattended mode. nextSlot advances it.
    */
   private byte slotCursor;
   /**
    * Quick-slot key of a pending or running use. When it is non-null, currentKey and drawOverlay
    * read it in place of the current page slot.
    */
   private String pendingName;
   /**
    * Camera pan state in pixels. The pan point moves toward the pan target by at most panSpeed per
    * tick, and panSteps supplies each new target.
    */
   private short panSpeed;
   private short panX;
   private short panY;
   private short panTargetX;
   private short panTargetY;
   private boolean panning;
   private int idleTicks;
   public int expCurrent;
   public int expMax;
   public boolean needsRepath;
   public boolean showPrompt;
   public byte firstVolume = 0;
   public byte secondVolume = 0;
   public boolean moveEnabled = true;
   public boolean attackEnabled = true;
   public boolean deadState;
   /**
    * Maps a slot key to a Long frame time; the key is ready once lastFrameTime reaches it. Several
    * readers unbox the entry without a null check, so entries have to be seeded, as resetCooldowns
    * and readMenus do.
    */
   private Hashtable cooldowns = new Hashtable();
   /**
    * Twelve slot keys, four per page. A key starting with "0" is a built-in command whose number
    * follows; the text "null" marks an empty slot.
    */
   public String[] slots = new String[12];
   public String[] extraSlots = new String[9];
   public byte pageCount = 2;
   public byte rows = 2;
   private long lastSync = 0L;
   private boolean hideLabel = false;
   /**
    * Skill keys that updateTarget tries in turn while in unattended mode.
    */
   public String[] quickSlots = new String[4];
   /**
    * Queued short[]{speed, x, y} pan steps filled by readCameraPan and consumed by tick.
    */
   private Vector panSteps = new Vector();
   public boolean active = true;
   public boolean autoWalk = false;
   public Vector deferredPopups = new Vector();
   /**
    * Counts frames of an ongoing fight. handleInput resends the fight packets once it passes 100.
    */
   private short fightTimer = 0;
   boolean inFight = false;
   public long startTime = 0L;
   /**
    * Wheel rotation in degrees. paintHud moves it 30 per frame until a 90-degree page turn
    * completes.
    */
   double angle = 0.0D;
   boolean idleReportPending = false;
   /**
    * Last attack animation state, 2 or 9. attackTarget alternates between them.
    */
   private int attackState = 9;
   /**
    * Frames since the last fight request. Starting at 100 and passing 100 lets beginFight drop a
    * stale request.
    */
   private int fightTicks = 100;
   /**
    * Remapping tables used by findKey under flag 4096: shuffleA for results 0 to 3, shuffleB for
    * results 4 to 8. shuffleKeys rebuilds them.
    */
   private byte[] shuffleA = new byte[]{0, 1, 2, 3};
   private byte[] shuffleB = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
   /**
    * Up to four party members. An empty place is null.
    */
   public Actor[] party = new Actor[4];

   /**
    * Private so that the shared instance is the only Player. kind 5 is the value loadFromStream
    * also uses for a non-negative key.
    */
   private Player() {
      this.kind = 5;
   }

   /**
    * Lazily creates the single instance. No locking is used.
    */
   public static Player getInstance() {
      if(instance == null) {
         instance = new Player();
      }

      return instance;
   }

   /**
    * Returns the shared instance's view. It stays null until loadFromStream creates it, or again
    * after reset with a mode other than 1.
    */
   public static CharacterSprite playerView() {
      if(instance == null) {
         instance = new Player();
      }

      return instance.view;
   }

   public static void ensureInstance() {
      if(instance == null) {
         instance = new Player();
      }

   }

   /**
    * Moves the player one frame in dir (0 to 3) and slides around obstacles. It tries five
    * candidates in order and takes the first whose probe points are walkable. The map scrolls only
    * while the player is away from the level edges. tileRow and tileColumn are then recomputed
    * from the new pixel position.
    */
   private void stepDirection(byte dir) {
      // Makes tick send packet 787 once the animation settles back to idle.
      this.idleReportPending = true;
      // A manual step drops any planned path, so auto-walking does not resume from stale nodes.
      this.pathNodes.removeAllElements();
      this.setDirection(dir);
      // Walking away cancels an outstanding fight request with packet 1285.
      if(this.fightRequested) {
         GameScreen.instance.send(PacketHandler.group, (short)1285, null);
         this.fightRequested = false;
      }

      // State 1 is one of the states tick uses to trigger the portal check.
      this.view.setState((byte)1, this.kind);
      // Fixed-point distance for this frame. Example: a speed byte of 8 gives moveSpeed 80 << 16.
      // With frameDelta 50 ms, step = 5242880 * 50 / 1000 = 262144, which is 4 px.
      int step = this.moveSpeed * GameScreen.frameDelta / 1000;
      boolean canMove;
      // Candidate 0 probes the exact pixel the full step would reach; >> 16 turns fixed point into
      // pixels.
      if(LevelManager.isWalkablePixel(this.view.getX() + (moveOffsetsWide[dir][0][0] * step >> 16), this.view.getY() + (moveOffsetsWide[dir][0][1] * step >> 16))) {
         this.moveDx = moveOffsets[dir][0][0] * step;
         this.moveDy = step * moveOffsets[dir][0][1];
         canMove = true;
      } else if(LevelManager.isWalkablePixel(this.view.getX() + (moveOffsetsWide[dir][1][0] << 4), this.view.getY() + (moveOffsetsWide[dir][1][1] << 4))) {
         this.moveDx = moveOffsets[dir][1][0] * step;
         this.moveDy = step * moveOffsets[dir][1][1];
         canMove = true;
      } else if(LevelManager.isWalkablePixel(this.view.getX() + (moveOffsetsWide[dir][2][0] << 4), this.view.getY() + (moveOffsetsWide[dir][2][1] << 4))) {
         this.moveDx = moveOffsets[dir][2][0] * step;
         this.moveDy = step * moveOffsets[dir][2][1];
         canMove = true;
      } else if(LevelManager.isWalkablePixel(this.view.getX() + (moveOffsetsWide[dir][3][0] << 4), this.view.getY() + (moveOffsetsWide[dir][3][1] << 4))) {
         if(LevelManager.isWalkablePixel(this.view.getX() + (moveOffsets[dir][3][0] * step >> 16), this.view.getY() + (moveOffsets[dir][3][1] * step >> 16))) {
            this.moveDx = moveOffsets[dir][3][0] * step;
            this.moveDy = step * moveOffsets[dir][3][1];
            canMove = true;
         } else {
            canMove = false;
         }
      } else if(LevelManager.isWalkablePixel(this.view.getX() + (moveOffsetsWide[dir][4][0] << 4), this.view.getY() + (moveOffsetsWide[dir][4][1] << 4)) && LevelManager.isWalkablePixel(this.view.getX() + (moveOffsets[dir][4][0] * step >> 16), this.view.getY() + (moveOffsets[dir][4][1] * step >> 16))) {
         this.moveDx = moveOffsets[dir][4][0] * step;
         this.moveDy = step * moveOffsets[dir][4][1];
         canMove = true;
      } else {
         canMove = false;
      }

      // When every candidate is blocked, both deltas are zeroed so no move or scroll happens.
      if(!canMove) {
         this.moveDy = 0;
         this.moveDx = 0;
      }

      if(this.moveDx != 0) {
         // Scrolls only while the player is more than half a screen from both edges. Example:
         // screen 240 and level 800 scroll for 120 < x <= 680. The negated delta moves the view
         // against the player.
         if(this.view.getX() > GameScreen.screenWidth >> 1 && this.view.getX() <= LevelManager.currentLevel.width - (GameScreen.screenWidth >> 1)) {
            LevelManager.map.scrollBy(-this.moveDx, 0);
         }

         this.view.posX += this.moveDx;
      }

      if(this.moveDy != 0) {
         if(this.view.getY() > GameScreen.screenHeight >> 1 && this.view.getY() <= LevelManager.currentLevel.height - (GameScreen.screenHeight >> 1)) {
            LevelManager.map.scrollBy(0, -this.moveDy);
         }

         this.view.posY += this.moveDy;
      }

      // Tiles are 16 px. Setting last and current tile together matters because inPortal reports
      // portals only while these pairs match.
      this.lastTileRow = this.tileRow = (short)(this.view.getY() >> 4);
      this.lastTileColumn = this.tileColumn = (short)(this.view.getX() >> 4);
   }

   // Moves the actor to the first nearby tile that is walkable and not on a portal.
   public static void moveToFreeSpot(Actor actor) {
      // Element 0 of each entry is used as a row offset and element 1 as a column offset, each
      // doubled. Candidates therefore lie up to four tiles away and are tried in table order.
      for(int dir = 0; dir < moveOffsetsWide.length; ++dir) {
         for(int n = 0; n < moveOffsetsWide[dir].length; ++n) {
            if(!inPortal((short)(actor.tileRow + (moveOffsetsWide[dir][n][0] << 1)), (short)(actor.tileColumn + (moveOffsetsWide[dir][n][1] << 1))) && LevelManager.isWalkable((short)(actor.tileColumn + (moveOffsetsWide[dir][n][1] << 1)), (short)(actor.tileRow + (moveOffsetsWide[dir][n][0] << 1)))) {
               // lastX and lastY are saved and restored around spawnAt, so the view's previous
               // position stays as it was.
               int lastX = actor.view.lastX;
               int lastY = actor.view.lastY;
               // Tile coordinates become pixels with << 4.
               actor.spawnAt(actor.tileColumn + (moveOffsetsWide[dir][n][1] << 1) << 4, (moveOffsetsWide[dir][n][0] << 1) + actor.tileRow << 4);
               actor.view.lastX = lastX;
               actor.view.lastY = lastY;
               return;
            }
         }
      }

   }

   /**
    * Plays the next attack animation toward the current target and shows a hit reaction on a party
    * target within reach. It then starts a fight or walks toward a flipped target. The target is
    * assumed non-null at the facing step whenever it is not the player.
    */
   private void attackTarget() {
      // Faces the player and the target toward each other, unless the player has targeted itself.
      if(EntityManager.target != this) {
         faceOpponent(this, EntityManager.target);
         faceOpponent(EntityManager.target, this);
      }

      boolean inRange = inRange();
      // Alternates animation 9 after 2 and 2 after anything else. The bookkeeping that follows
      // runs only when setState accepts the new state, and it resets idleTicks and records
      // startTime.
      if(this.attackState == 2) {
         if(this.view.setState((byte)9, this.kind)) {
            if(EntityManager.target != null && EntityManager.target != this && EntityManager.target.inParty && inRange) {
               EntityManager.target.view.setState((byte)3, EntityManager.target.kind);
            }

            if(inRange && EntityManager.target != null && EntityManager.target != this) {
               this.playAttackEffect();
            }

            this.attackState = 9;
            this.idleTicks = 0;
            getInstance().startTime = GameScreen.getTime();
         }
      } else if(this.view.setState((byte)2, this.kind)) {
         if(EntityManager.target != null && EntityManager.target != this && EntityManager.target.inParty && inRange) {
            EntityManager.target.view.setState((byte)3, EntityManager.target.kind);
         }

         if(inRange && EntityManager.target != null && EntityManager.target != this) {
            this.playAttackEffect();
         }

         this.attackState = 2;
         this.idleTicks = 0;
         getInstance().startTime = GameScreen.getTime();
      }

      // Only a flipped target without status 16 leads to fighting.
      if(EntityManager.target != null && EntityManager.target != this && !EntityManager.target.hasFlag(16) && EntityManager.target.flipped) {
         if(inRange) {
            // beginFight is rate-limited by nextFightTime, which it sets 3000 ms ahead.
            if(this.nextFightTime < GameCanvas.lastFrameTime) {
               this.beginFight();
            }
         } else {
            // Out of reach: the player walks toward the target's tile and marks a repath.
            this.needsRepath = true;
            this.moveToTile(EntityManager.target.tileColumn, EntityManager.target.tileRow);
         }
      }

   }

   /**
    * Talks to a blinking kind-1 entity on the player's tile if there is one. Otherwise it falls
    * back to choosing a target, engaging it, or attacking.
    */
   private void tryNpcTalk() {
      int count = EntityManager.count();
      int idx = 0;

      boolean found;
      while(true) {
         if(idx < count) {
            GameObject obj = EntityManager.getEntity(idx);
            // Skips entities of another kind, on another tile, or not blinking. The cast to
            // BlinkingSprite relies on kind 1 entities being one.
            if(obj.kind != 1 || obj.tileColumn != this.tileColumn || obj.tileRow != this.tileRow || !((BlinkingSprite)obj).isBlinking()) {
               ++idx;
               continue;
            }

            // The first match is reported through targetId and packet 1560, and pending keys are
            // cleared so the press does not repeat.
            targetId = obj.key;
            GameScreen.instance.send(PacketCodec.group, (short)1560, null);
            GameScreen.instance.clearKeys();
            ((BlinkingSprite)obj).startBlink();
            found = true;
            break;
         }

         found = false;
         break;
      }

      // With the player as its own target, chooseTarget runs first, and success ends here.
      // Otherwise tryEngage runs, and only when it returns false does attackTarget follow.
      if(!found && (EntityManager.target != this || !EntityManager.chooseTarget()) && !this.tryEngage()) {
         this.attackTarget();
      }

   }

   /**
    * Handles a non-flipped target other than the player and returns true when it did so. A kind 2
    * target with castSeconds starts a timed cast once in range, or otherwise walks closer. With
    * castSeconds 0 it sends 3073 and locks input. A kind 0 target opens a role menu. It returns
    * false when there is no target, the player is the target, or the target is flipped, and the
    * caller then attacks.
    */
   private final boolean tryEngage() {
      // Clears the dead flag and held keys before anything else, even when false is returned.
      this.setDeadState(false);
      GameScreen.instance.clearKeys();
      if(EntityManager.target != null && EntityManager.target != this) {
         faceOpponent(this, EntityManager.target);
         if(!EntityManager.target.flipped) {
            if(EntityManager.target.kind == 2) {
               if(EntityManager.target.castSeconds > 0) {
                  if(!inRange()) {
                     this.moveToTile(EntityManager.target.tileColumn, EntityManager.target.tileRow);
                     this.needsRepath = true;
                     return true;
                  }

                  this.beginCast();
               } else {
                  GameScreen.instance.send(PacketHandler.group, (short)3073, null);
                  GameScreen.instance.setInputEnabled(false);
                  GameScreen.instance.clearKeys();
               }

               this.fightRequested = false;
               this.needsRepath = false;
               return true;
            }

            if(EntityManager.target.kind == 0) {
               String menuXml;
               // The menu file depends on spriteId: up to 10, up to 20, or above. For example, 15
               // picks RoleMenu20.
               if(this.spriteId <= 10) {
                  menuXml = GameData.readText("/xml/RoleMenu10.xml");
               } else if(this.spriteId <= 20) {
                  menuXml = GameData.readText("/xml/RoleMenu20.xml");
               } else {
                  menuXml = GameData.readText("/xml/RoleMenu30.xml");
               }

               // $makefriend becomes the invite command only when both share colorIndex; otherwise
               // it is removed. $id becomes the target's key, and the resulting text is opened as
               // a screen.
               GameScreen.instance.openStream(Painter.toStream(Painter.replace(Painter.replace(EntityManager.target.colorIndex == this.colorIndex ? Painter.replace(menuXml, "$makefriend", "cmd='x:msg_goodfriend_invite.xml:$id'") : Painter.replace(menuXml, "$makefriend", ""), "$makefriend", "cmd='x:msg_goodfriend_invite.xml:$id'"), "$id", Long.toString(EntityManager.target.key))));
            }

            this.fightRequested = false;
            this.needsRepath = false;
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the first held key in array order, minus base, or -1 when none is held. Under flag
    * 4096 results 0 to 8 are remapped: 0 to 3 through shuffleA, 4 to 8 through shuffleB. Example:
    * key 12 with base 10 gives 2, then shuffleA[2].
    */
   private final byte findKey(byte[] keys, byte base) {
      int length = keys.length;

      for(int i = 0; i < length; ++i) {
         if(GameScreen.instance.isKeyHeld(keys[i])) {
            if(this.hasFlag(4096) && keys[i] - base >= 0 && keys[i] - base < 9) {
               return keys[i] - base > 3?this.shuffleB[keys[i] - base]:this.shuffleA[keys[i] - base];
            }

            return (byte)(keys[i] - base);
         }
      }

      return -1;
   }

   /**
    * Per-frame input handler. It applies one held key by priority, then keeps fight packets
    * refreshed; when the player cannot act, it only settles the idle animation.
    */
   private void handleInput() {
      // In unattended mode targeting and skill use happen on their own each frame.
      if(this.hasFlag(32)) {
         this.updateTarget();
      }

      // As long as canAct() returns the same value both times, this is canAct() together with
      // scene 4.
      if(this.canAct() && (!this.canAct() || GameScreen.scene == 4)) {
         // Priority when several keys are held: direction keys, then key 14 (talk), then key 16
         // (cycle target), then the menu keys unless key 17 is down.
         if(!this.hasFlag(32) && (this.heldDirection = this.findKey(directionKeys, (byte)10)) != -1) {
            // While auto-walking (autoWalk on and moveState not 3), a direction key stops the walk
            // instead: in path mode it asks through exitPath.xml, otherwise abortMove runs.
            if(GameScreen.instance.getCurrentScreen() == null && this.autoWalk && this.moveState != 3) {
               if(GameScreen.pathMode) {
                  GameScreen.instance.openScreen("/xml/exitPath.xml");
               } else {
                  this.abortMove();
               }
            } else {
               this.stepDirection(this.heldDirection);
            }

            // Packet 787 cannot be sent early here; only packet 777 goes out when showPrompt is
            // on.
            if(this.showPrompt) {
               GameScreen.instance.send(PacketHandler.group, (short)777, null);
            }

            // Walking away from a non-flipped target makes the player its own target again.
            if(EntityManager.target != null && !EntityManager.target.flipped) {
               EntityManager.target = this;
            }
         } else if(!this.hasFlag(32) && GameScreen.instance.isKeyHeld((byte)14)) {
            if(GameScreen.instance.getCurrentScreen() == null && this.autoWalk && this.moveState != 3) {
               if(GameScreen.pathMode) {
                  GameScreen.instance.openScreen("/xml/exitPath.xml");
               } else {
                  this.abortMove();
               }
            } else {
               this.tryNpcTalk();
            }
         } else if(!this.hasFlag(32) && GameScreen.instance.isKeyHeld((byte)16)) {
            // Switches to the next target, faces it, and withdraws any outstanding fight request
            // with 1285.
            EntityManager.cycleTarget();
            if(this != EntityManager.target) {
               faceOpponent(this, EntityManager.target);
            }

            if(this.fightRequested) {
               GameScreen.instance.send(PacketHandler.group, (short)1285, null);
               this.fightRequested = false;
            }

            GameScreen.instance.clearKeys();
         } else if(this.hasFlag(32) || !GameScreen.instance.isKeyHeld((byte)17)) {
            if((this.selectedSlot = this.findKey(menuKeys, (byte)1)) != -1) {
               if(!this.hasFlag(32) && this.autoWalk && this.moveState != 3) {
                  if(GameScreen.pathMode) {
                     GameScreen.instance.openScreen("/xml/exitPath.xml");
                  } else {
                     this.abortMove();
                  }

                  GameScreen.instance.clearKeys();
               } else {
                  this.handleSlot(this.selectedSlot);
               }
            } else if(!this.hasFlag(32) && !CharacterSprite.isActionState(this.view.state) && this.lastTileColumn == this.tileColumn && this.lastTileRow == this.tileRow) {
               this.view.setState((byte)0, this.kind);
            }
         }

         // While a fight is requested and running, the fight packets are resent every 101 frames,
         // and fightTicks is reset so beginFight keeps the request.
         if(this.fightRequested) {
            ++this.fightTicks;
            if(this.inFight) {
               ++this.fightTimer;
               if(this.fightTimer > 100) {
                  GameScreen.instance.send(PacketHandler.group, (short)776, null);
                  GameScreen.instance.send(PacketHandler.group, (short)1280, null);
                  this.fightTimer = 0;
                  this.fightRequested = true;
                  this.fightTicks = 0;
               }
            }
         }
      } else if(!CharacterSprite.isActionState(this.view.state) && this.lastTileColumn == this.tileColumn && this.lastTileRow == this.tileRow) {
         this.view.setState((byte)0, this.kind);
      }

   }

   /**
    * Unattended behaviour for one frame. It picks the nearest flipped actor when there is no
    * flipped target, sends a position sync at most every 900 ms, then fights and tries quick-slot
    * skills in reach or walks toward the target out of reach.
    */
   private void updateTarget() {
      if(EntityManager.target == null || !EntityManager.target.flipped) {
         int i = 0;
         // Candidates 10000 px or more away never win, since the starting best is 100000000 (10000
         // squared). Entities with flags 16 are skipped.
         int bestDist = 100000000;

         while(i < EntityManager.entities.size()) {
            GameObject candidate = (GameObject)EntityManager.entities.elementAt(i);
            if(candidate != null && candidate.flipped && candidate instanceof Actor && candidate.flags != 16) {
               // Squared pixel distance avoids a square root. Example: dx 30 and dy 40 give 2500.
               int dist = (this.view.getX() - candidate.view.getX()) * (this.view.getX() - candidate.view.getX()) + (this.view.getY() - candidate.view.getY()) * (this.view.getY() - candidate.view.getY());
               if(dist < bestDist) {
                  EntityManager.target = (Actor)candidate;
                  bestDist = dist;
               }
            }

            ++i;
         }
      }

      // Position sync (776) at most once per 900 ms, and only after the view has moved since its
      // last position.
      if(GameCanvas.lastFrameTime - this.lastSync > 900L && (this.view.getX() != this.view.lastX || this.view.getY() != this.view.lastY)) {
         this.lastSync = GameCanvas.lastFrameTime;
         GameScreen.instance.send(PacketHandler.group, (short)776, null);
      }

      if(EntityManager.target != null && EntityManager.target != this && !this.hasFlag(16) && EntityManager.target.flipped) {
         if(inRange()) {
            faceOpponent(this, EntityManager.target);
            faceOpponent(EntityManager.target, this);
            if(this.nextFightTime < GameCanvas.lastFrameTime) {
               this.beginFight();
            }

            // Checks whether any quick slot holds something other than "null". Each entry is
            // compared with equals, so the entries must be non-null.
            int i = 0;

            boolean found;
            while(true) {
               if(i < this.quickSlots.length) {
                  if(this.quickSlots[i].equals("null")) {
                     ++i;
                     continue;
                  }

                  found = true;
                  break;
               }

               found = false;
               break;
            }

            // Only the skill at slotCursor is tried this frame. A refusal moves the cursor on, so
            // the next frame tries the next skill.
            if(found) {
               if(this.canUse(this.quickSlots[this.slotCursor])) {
                  // canUse has just set pendingDuration. Zero means the skill fires now; otherwise
                  // it becomes a timed use that tick completes.
                  if(this.pendingDuration == 0L) {
                     this.pendingName = this.quickSlots[this.slotCursor];
                     GameScreen.instance.send(PacketHandler.group, (short)1796, null);
                     this.useSlot((byte)0, this.quickSlots[this.slotCursor]);
                     this.cancelPending();
                  } else {
                     this.pendingName = this.quickSlots[this.slotCursor];
                     this.pendingStart = GameScreen.lastFrameTime;
                     this.applyStatusFlag(1024);
                     GameScreen.instance.send(PacketHandler.group, (short)1796, null);
                  }

                  GameScreen.instance.clearKeys();
                  return;
               }

               this.nextSlot();
            }

         } else {
            this.needsRepath = true;
            this.moveToTile(EntityManager.target.tileColumn, EntityManager.target.tileRow);
         }
      }
   }

   /**
    * Advances slotCursor cyclically past null entries and entries that "null" ends with, which
    * includes "null" itself and "". At least one other entry must exist, or the loop never ends.
    */
   private void nextSlot() {
      do {
         ++this.slotCursor;
         if(this.slotCursor == this.quickSlots.length) {
            this.slotCursor = 0;
         }
      } while(this.quickSlots[this.slotCursor] == null || "null".endsWith(this.quickSlots[this.slotCursor]));

   }

   /**
    * True only when the player is visible and active, neither status 1 nor 16 is set, no screen is
    * open, and GameScreen reports ready.
    */
   private boolean canAct() {
      return !this.isVisible()?false:(!this.active?false:!this.hasFlag(1) && !this.hasFlag(16) && GameScreen.instance.getCurrentScreen() == null && GameScreen.instance.isReady());
   }

   /**
    * Runs the action in slot slot of the current page. Command keys ("0" followed by a number) do
    * built-in actions; other keys are skills checked by canUse. Example: page 1 and slot 2 read
    * slots[6]. Slots of 9 or more, slots past the array end, and status 2 do nothing.
    */
   private void handleSlot(byte slot) {
      if(slot < 9 && (this.page << 2) + slot < this.slots.length && !this.hasFlag(2)) {
         String key = this.slots[(this.page << 2) + slot];
         if(key != null && !"null".equals(key)) {
            if(key.startsWith("0")) {
               // The substring spans the whole key, so "05" parses as 5.
               byte command = Byte.parseByte(key.substring(0, key.length()));
               // Commands 5 and 6 are refused with message 215 until their cooldown passes. The
               // entry has to exist in cooldowns for the unboxing.
               if(isTimed(command) && ((Long)this.cooldowns.get(key)).longValue() > GameCanvas.lastFrameTime) {
                  GameScreen.addLogMessage(GameData.getWord(215), 5);
               } else if(!this.hasFlag(32) || command == 19) {
                  switch(command) {
                  case 0:
                     GameScreen.instance.setInputEnabled(false);
                     GameScreen.instance.send(ProtocolHandler.group, (short)788, "bag.xml");
                     GameScreen.instance.clearKeys();
                     break;
                  case 1:
                     GameScreen.instance.setInputEnabled(false);
                     GameScreen.instance.send(PacketHandler.group, (short)770, null);
                     GameScreen.instance.clearKeys();
                     break;
                  case 2:
                     GameScreen.instance.setInputEnabled(false);
                     GameScreen.instance.send(ProtocolHandler.group, (short)788, "questAcceptedMenu.xml");
                     break;
                  case 3:
                     this.tryNpcTalk();
                     break;
                  case 4:
                     GameScreen.instance.setInputEnabled(false);
                     GameScreen.instance.send(ProtocolHandler.group, (short)788, "mailbox.xml");
                     GameScreen.instance.clearKeys();
                     break;
                  case 5:
                     potionType = 0;
                     GameScreen.instance.send(PacketCodec.group, (short)1561, null);
                     GameScreen.instance.clearKeys();
                     break;
                  case 6:
                     potionType = 1;
                     GameScreen.instance.send(PacketCodec.group, (short)1561, null);
                     GameScreen.instance.clearKeys();
                     break;
                  case 7:
                     GameScreen.instance.openChat();
                     GameScreen.instance.clearKeys();
                     break;
                  case 8:
                     // Cycles sceneMode 0 → 1 → 2 → 0 and stores the new value in settings[1].
                     byte nextMode = (byte)((GameObject.sceneMode + 1) % 3);
                     GameScreen.addLogMessage(GameData.settingOptions[1][nextMode], 5);
                     GameScreen.instance.settings[1] = nextMode;
                     GameScreen.instance.send(PacketHandler.group, (short)794, null);
                     GameObject.sceneMode = nextMode;
                     GameScreen.instance.clearKeys();
                     break;
                  case 9:
                     GameScreen.instance.openPartyList();
                     GameScreen.instance.clearKeys();
                     break;
                  case 10:
                     GameScreen.instance.setInputEnabled(false);
                     GameScreen.instance.send(ProtocolHandler.group, (short)788, "goodFriend.xml");
                     GameScreen.instance.clearKeys();
                     break;
                  case 11:
                     GameScreen.instance.requestWorldMap(game.world.LevelManager.mapId);
                     GameScreen.instance.clearKeys();
                     break;
                  case 12:
                     GameScreen.instance.setInputEnabled(false);
                     GameScreen.instance.send(ProtocolHandler.group, (short)788, "lookNpc.xml");
                     GameScreen.instance.clearKeys();
                     break;
                  case 13:
                  case 14:
                  case 15:
                  case 16:
                     if(GameScreen.instance.getCurrentScreen() == null) {
                        // Commands 13 to 16 step in directions 0 to 3, and only when no screen is
                        // open.
                        this.stepDirection((byte)(command - 13));
                     }
                     break;
                  case 17:
                     GameScreen.instance.send(PacketHandler.group, (short)8193, ":");
                     GameScreen.instance.clearKeys();
                     break;
                  case 18:
                     EntityManager.setTarget(this, true);
                     break;
                  // Command 19 toggles unattended mode. With flag 32 set it asks through
                  // exitStay.xml. Otherwise it sends 12546 and 12548 when at least one quick slot
                  // is usable, or shows message 216.
                  case 19:
                     GameScreen.instance.setInputEnabled(false);
                     if(this.hasFlag(32)) {
                        GameScreen.instance.openScreen("/xml/exitStay.xml");
                     } else {
                        boolean hasQuickSlot = false;

                        for(int i = 0; i < this.quickSlots.length; ++i) {
                           if(this.quickSlots[i] != null && !"null".endsWith(this.quickSlots[i])) {
                              hasQuickSlot = true;
                           }
                        }

                        if(hasQuickSlot) {
                           GameScreen.instance.send(PacketHandler.group, (short)12546, null);
                           GameScreen.instance.send(PacketHandler.group, (short)12548, null);
                        } else {
                           GameScreen.addLogMessage(GameData.getWord(216), 5);
                        }
                     }

                     GameScreen.instance.clearKeys();
                  }

                  // The cooldown starts even when the command did nothing. Command 6 uses
                  // mpPotionCooldownMs and command 5 uses hpPotionCooldownMs.
                  if(isTimed(command)) {
                     this.cooldowns.put(key, new Long(GameCanvas.lastFrameTime + (command == 6?mpPotionCooldownMs:hpPotionCooldownMs)));
                  }

               }
            } else if(!this.hasFlag(32) && this.canUse(key)) {
               this.pendingName = null;
               if(this.pendingDuration == 0L) {
                  GameScreen.instance.send(PacketHandler.group, (short)1796, null);
                  this.useSlot(slot, null);
                  this.cancelPending();
               } else {
                  this.pendingSlot = slot;
                  this.pendingStart = GameScreen.lastFrameTime;
                  this.applyStatusFlag(1024);
                  GameScreen.instance.send(PacketHandler.group, (short)1796, null);
               }

               GameScreen.instance.clearKeys();
            }
         }
      }

   }

   /**
    * Commands 5 and 6 are the only ones with a cooldown.
    */
   private static boolean isTimed(byte type) {
      return type == 5 || type == 6;
   }

   /**
    * basicAttackKey skips every other check and is limited only by the shared 3000 ms
    * nextFightTime gap. Any other key must already have an entry in cooldowns, or the unboxing
    * throws.
    */
   private boolean canUse(String key) {
      // A key with no definition, including any key before readMenus has run, cannot be used.
      ObjectDefinition def = (ObjectDefinition)itemTable.cache.get(key);
      if(def == null) {
         return false;
      } else if(!def.name.equals(basicAttackKey)) {
         // The player must be able to act, or be in unattended mode, and the key's cooldown must
         // have passed. The entry must exist for the unboxing.
         if((this.hasFlag(32) || this.canAct()) && ((Long)this.cooldowns.get(key)).longValue() <= GameCanvas.lastFrameTime) {
            // Requirement checks run in a fixed order and report the first failure. Messages are
            // muted under flag 32 so unattended use stays quiet. A rank of -1 means any tier.
            if(def.rank != -1 && this.view.tier != def.rank) {
               if(!this.hasFlag(32)) {
                  GameScreen.addLogMessage(GameData.getWord(214), 5);
               }

               return false;
            } else if(this.dropRate < def.minLevel) {
               if(!this.hasFlag(32)) {
                  GameScreen.addLogMessage(GameData.getWord(213), 5);
               }

               return false;
            } else if(this.stamina < def.maxLevel) {
               if(!this.hasFlag(32)) {
                  GameScreen.addLogMessage(GameData.getWord(212), 5);
               }

               return false;
            } else if(this.skillLevel < def.value) {
               if(!this.hasFlag(32)) {
                  GameScreen.addLogMessage(GameData.getWord(211), 5);
               }

               return false;
            } else if(this.level < def.cost) {
               if(!this.hasFlag(32)) {
                  GameScreen.addLogMessage(GameData.getWord(210), 5);
               }

               return false;
            } else {
               // placement (def.kind) also selects how useSlot places the effect. With placement 0
               // any target is fine. Otherwise targetRule decides: 0 needs a non-flipped target, 1
               // a flipped target, 2 no target at all. Placements 1 and 3 also refuse the player
               // as target. Example: placement 3, rule 0, player targeting itself gives false.
               byte placement = def.kind;
               byte targetRule = def.flags;
               boolean allowed;
               if(placement == 0) {
                  allowed = true;
               } else {
                  switch(targetRule) {
                  case 0:
                     allowed = EntityManager.target != null && !EntityManager.target.flipped && (placement != 1 && placement != 3 || EntityManager.target != this);
                     break;
                  case 1:
                     allowed = EntityManager.target != null && EntityManager.target.flipped;
                     break;
                  case 2:
                     allowed = placement != 1 && placement != 3 || EntityManager.target != this;
                     break;
                  default:
                     allowed = false;
                  }
               }

               if(!allowed) {
                  if(!this.hasFlag(32)) {
                     GameScreen.addLogMessage(GameData.getWord(209), 5);
                  }

                  return false;
               } else {
                  // Every name in options must be present in scheduledEvents. An empty options
                  // array always passes.
                  String[] options = def.options;
                  int idx = 0;

                  boolean allPresent;
                  while(true) {
                     if(idx >= options.length) {
                        allPresent = true;
                        break;
                     }

                     if(this.scheduledEvents == null || !this.scheduledEvents.containsKey(options[idx])) {
                        allPresent = false;
                        break;
                     }

                     ++idx;
                  }

                  if(allPresent) {
                     // Leaves the cast time in pendingDuration, in ms, for the caller to read
                     // right after a true result. Example: castSeconds 2 gives 2000.
                     this.pendingDuration = def.castSeconds * 1000;
                     return true;
                  } else {
                     if(!this.hasFlag(32)) {
                        GameScreen.addLogMessage(GameData.getWord(208), 5);
                     }

                     return false;
                  }
               }
            }
         } else {
            if(!this.hasFlag(32)) {
               GameScreen.addLogMessage(GameData.getWord(215), 5);
            }

            return false;
         }
      } else if(this.nextFightTime < GameCanvas.lastFrameTime) {
         // The plain attack shares the fight gate: at most one every 3000 ms.
         this.nextFightTime = GameCanvas.lastFrameTime + 3000L;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the first of the four buttons whose 60-by-60 box strictly contains the point, or -1.
    */
   private static int findButton(int px, int py) {
      int idx;
      for(idx = 0; idx < buttonX.length; ++idx) {
         if(px > buttonX[idx] - 30 && px < buttonX[idx] + 30 && py > buttonY[idx] - 30 && py < buttonY[idx] + 30) {
            return idx;
         }
      }

      return -1;
   }

   public static Hashtable getMenuTable() {
      // Null before readMenus has run and after reset with a mode other than 1.
      return itemTable == null?null:itemTable.cache;
   }

   /**
    * Reports a portal only while the player is still on the tile it last settled on. Each
    * npcPositions row is read as [column, row, width, height], and both edges are inclusive.
    */
   private static boolean inPortal(short row, short col) {
      if(instance.tileColumn == instance.lastTileColumn && instance.tileRow == instance.lastTileRow && LevelManager.npcPositions != null) {
         byte count = (byte)LevelManager.npcPositions.length;

         for(int i = 0; i < count; ++i) {
            // Example: row {5, 7, 2, 1} covers columns 5 to 7 and rows 7 to 8.
            if(row >= LevelManager.npcPositions[i][1] && row <= LevelManager.npcPositions[i][3] + LevelManager.npcPositions[i][1] && col >= LevelManager.npcPositions[i][0] && col <= LevelManager.npcPositions[i][2] + LevelManager.npcPositions[i][0]) {
               return true;
            }
         }

         return false;
      }

      return false;
   }

   /**
    * Performs a skill: plays its effect, sends 1793, and starts its cooldown. With quickKey null
    * the key comes from the current page slot. Callers pass only keys that canUse accepted, and
    * the definition is used without a null check.
    */
   private void useSlot(byte slot, String quickKey) {
      this.selectedSlot = slot;
      String key;
      if(quickKey == null) {
         key = this.slots[(this.page << 2) + slot];
      } else {
         // In unattended mode the cursor moves on right away, so the next automatic use tries a
         // different skill.
         if(this.hasFlag(32)) {
            this.nextSlot();
         }

         key = quickKey;
      }

      if(this.view != null) {
         ObjectDefinition def = (ObjectDefinition)itemTable.cache.get(key);
         // Effect placement by def.kind: 0 on the player's view, 1 on the target's view, 2 at the
         // player's position, 3 at the target's position, 4 from the player toward the target.
         // Kinds 1, 3 and 4 need a non-null target.
         switch(def.kind) {
         case 0:
            EffectRegistry.startEffectAt(this.view, this.view, -1L, def.effectId, false, this.view.facing, 0);
            break;
         case 1:
            EffectRegistry.startEffectAt(EntityManager.target.view, EntityManager.target.view, -1L, def.effectId, false, this.view.facing, 0);
            break;
         case 2:
            EffectRegistry.startEffect(this.view.getX(), this.view.getY(), -1L, def.effectId, this.view, false, this.view.facing, 0);
            break;
         case 3:
            EffectRegistry.startEffect(EntityManager.target.view.getX(), EntityManager.target.view.getY(), -1L, def.effectId, EntityManager.target.view, false, EntityManager.target.view.facing, 0);
            break;
         case 4:
            EffectRegistry.startEffect(this.view.getX(), this.view.getY(), -1L, def.effectId, EntityManager.target.view, false, this.view.facing, 0);
            break;
         default:
            break;
         }

         GameScreen.instance.send(PacketHandler.group, (short)1793, null);
         if(basicAttackKey.equals(key)) {
            this.view.setState((byte)2, this.kind);
         }

         if(key == null) {
            // sweepSeconds copies the cooldown so the HUD sweep has the right total.
            this.cooldowns.put(this.slots[(this.page << 2) + slot], new Long(GameCanvas.lastFrameTime + def.cooldownSeconds * 1000));
         } else {
            this.pendingName = null;
            // The cooldown ends cooldownSeconds after this frame. Example: 5 s gives lastFrameTime
            // + 5000.
            this.cooldowns.put(key, new Long(GameCanvas.lastFrameTime + def.cooldownSeconds * 1000));
         }

         def.sweepSeconds = def.cooldownSeconds;
         // A positive layer holds every other skill for at least that many seconds.
         if(def.layer > 0) {
            this.extendCooldowns(def.layer);
         }
      }

   }

   /**
    * Command keys and basicAttackKey are left alone. Example: with seconds 3 and 1200 ms left, 1
    * whole second is below 3, so the cooldown becomes 3000 ms and height becomes 3.
    */
   private void extendCooldowns(byte seconds) {
      for(int i = 0; i < this.slots.length; ++i) {
         String key = this.slots[i];
         if(key != null && !"null".equals(key) && !key.equals(basicAttackKey) && !key.startsWith("0")) {
            ObjectDefinition def = (ObjectDefinition)itemTable.cache.get(key);
            // Whole seconds left are rounded down, so 2999 ms counts as 2.
            if(def != null && (((Long)this.cooldowns.get(key)).longValue() - GameCanvas.lastFrameTime) / 1000L < seconds) {
               long left = seconds;
               def.sweepSeconds = (short)left;
               this.cooldowns.put(this.slots[i], new Long(left * 1000L + GameCanvas.lastFrameTime));
            }
         }
      }

   }

   public static boolean inRange() {
      return EntityManager.isTargetable(EntityManager.target, range);
   }

   private static void swap(byte[] keys, int a, int b) {
      byte tmp = keys[a];
      keys[a] = keys[b];
      keys[b] = tmp;
   }

   /**
    * Stops movement and fighting and clears popups and path nodes. Mode 1 keeps view, itemTable,
    * scheduledEvents and deferredPopups. Any other mode drops them, so loadFromStream must rebuild
    * the view and readMenus must run again before slots are used.
    */
   public final void reset(byte mode) {
      this.fightRequested = false;
      this.needsRepath = false;
      this.queuedSteps.removeAllElements();
      this.autoWalk = false;

      for(int i = 0; i < this.popupValues.length; ++i) {
         this.popupValues[i] = Integer.MIN_VALUE;
      }

      this.pathNodes.removeAllElements();
      if(mode != 1) {
         this.deferredPopups.removeAllElements();
         this.view = null;
         itemTable = null;
         this.scheduledEvents = null;
      }

   }

   /**
    * Each limit is a percentage of a base stat; for example facingDir 50 of experience 200 gives
    * level 100. canUse compares the results with a definition's requirements. loadFromStream calls
    * this right after reading both halves.
    */
   public final void recalcLimits() {
      this.level = this.facingDir * this.experience / 100;
      this.dropRate = this.animFrame * this.baseSpeed / 100;
      this.stamina = this.spriteRow * this.defense / 100;
      this.skillLevel = this.animDelay * this.attackPower / 100;
   }

   public final boolean hasMembers() {
      for(int i = 0; i < 4; ++i) {
         if(this.party[i] != null) {
            return true;
         }
      }

      return false;
   }

   public final boolean containsMember(Actor actor) {
      for(int i = 0; i < 4; ++i) {
         if(this.party[i] == actor) {
            return true;
         }
      }

      return false;
   }

   /**
    * Re-enables input, hides and removes every member, and hides the player as well.
    */
   public final void clearParty() {
      GameScreen.instance.setInputEnabled(true);

      for(int i = 0; i < 4; ++i) {
         if(this.party[i] != null) {
            this.party[i].visible = false;
            this.party[i] = null;
         }
      }

      if(this.visible) {
         this.visible = false;
      }

   }

   /**
    * Starts a timed interaction with the target, lasting castSeconds. hideLabel makes tick send
    * 2053 at the end instead of using a slot, and keeps drawOverlay's caption empty.
    */
   public final void beginCast() {
      this.pendingDuration = EntityManager.target.castSeconds * 1000;
      this.pendingStart = GameScreen.lastFrameTime;
      this.applyStatusFlag(1024);
      this.hideLabel = true;
      this.needsRepath = false;
      GameScreen.instance.send(PacketHandler.group, (short)2054, null);
   }

   /**
    * Sends the fight packets 776 and 1280 unless a request is already outstanding without a
    * repath. A request older than 100 frames counts as gone. The 3000 ms gate and the repath flag
    * are updated in every case.
    */
   public final void beginFight() {
      if(this.fightTicks > 100) {
         this.fightRequested = false;
      }

      if(this.fightRequested && (!this.fightRequested || !this.needsRepath)) {
         System.out.println("nofight");
      } else {
         GameScreen.instance.send(PacketHandler.group, (short)776, null);
         GameScreen.instance.send(PacketHandler.group, (short)1280, null);
         this.fightTimer = 0;
         this.inFight = true;
         this.fightRequested = true;
         this.fightTicks = 0;
      }

      this.nextFightTime = GameCanvas.lastFrameTime + 3000L;
      this.needsRepath = false;
   }

   /**
    * Acts only when typeId is -1, which loadFromStream sets. It takes the first of the four names
    * found in itemTable.
    */
   public final void playAttackEffect() {
      if(this.typeId == -1) {
         String[] names = new String[]{"bs0", "gs0", "bm0", "gm0"};
         ObjectDefinition def = null;

         for(int i = 0; i < names.length; ++i) {
            def = (ObjectDefinition)itemTable.cache.get(names[i]);
            if(def != null) {
               break;
            }
         }

         // The target's hitEffectId is set from the definition's frames. Effect id 9 plays at the
         // target with a last argument of 300. Any other id plays from the player toward the
         // target with 1200.
         if(def != null) {
            EntityManager.target.view.hitEffectId = def.frames;
            if(def.effectId == 9) {
               EffectRegistry.startEffect(EntityManager.target.view.getX(), EntityManager.target.view.getY(), -1L, def.effectId, EntityManager.target.view, false, this.view.facing, 300);
               return;
            }

            EffectRegistry.startEffect(this.view.getX(), this.view.getY(), -1L, def.effectId, EntityManager.target.view, false, this.view.facing, 1200);
         }

      }
   }

   /**
    * Uses the quick-slot name when one is pending, otherwise the selected page slot. selectedSlot
    * must not be -1 in that case.
    */
   public final String currentKey() {
      return this.pendingName != null?this.pendingName:this.slots[this.selectedSlot + (this.page << 2)];
   }

   /**
    * Acts only while a timed use runs. It applies status 1048576, shows labels again and returns
    * the animation to idle.
    */
   public final void cancelPending() {
      if(this.hasFlag(1024)) {
         this.applyStatusFlag(1048576);
         this.hideLabel = false;
         this.view.setState((byte)0, this.kind);
      }

   }

   /**
    * Makes every slot key, secondaryKey and every quick slot ready now. It also seeds the entries
    * that handleSlot and canUse unbox.
    */
   public final void resetCooldowns() {
      for(int i = 0; i < this.slots.length; ++i) {
         if(this.slots[i] != null) {
            this.cooldowns.put(this.slots[i], new Long(GameCanvas.lastFrameTime));
         }
      }

      if(!"".equals(secondaryKey)) {
         this.cooldowns.put(secondaryKey, new Long(GameCanvas.lastFrameTime));
      }

      this.resetQuickCooldowns();
   }

   public final void resetQuickCooldowns() {
      for(int i = 0; i < this.quickSlots.length; ++i) {
         if(this.quickSlots[i] != null && !"null".equals(this.quickSlots[i])) {
            this.cooldowns.put(this.quickSlots[i], new Long(GameCanvas.lastFrameTime));
         }
      }

   }

   /**
    * Builds a form with one link per party member. $name is the label, $id is the key and $m is
    * mode. The member marked visible gets pic 38, the others -1. A backtick ends each entry.
    */
   public final String buildMenu(String mode) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("<form pl='fw' w='80' h='100'>");

      for(int i = 0; i < 4; ++i) {
         if(this.party[i] != null) {
            String entry = Painter.replace("<a pic='$pid' pl='min' cmd='r1:$m:$id' oc='disap()'>$name</a>`", "$name", this.party[i].label);
            buffer.append(Painter.replace(Painter.replace(this.party[i].visible?Painter.replace(entry, "$pid", "38"):Painter.replace(entry, "$pid", "-1"), "$id", Long.toString(this.party[i].key)), "$m", mode));
         }
      }

      return buffer.append("</form>").toString();
   }

   @Override
   public final void onPointerDragged(int x, int y) {
      // Drags are tracked only within the 210 px left of centerX. The slot under the pointer is
      // highlighted as tab slot % 4 + 1.
      if(x > centerX - 210 && x < centerX - 210 + 210) {
         this.selectedSlot = (byte)findButton(x, y);
         if(this.selectedSlot >= 0) {
            GameScreen.instance.selectedTab = this.selectedSlot % 4 + 1;
         }
      }

   }

   /**
    * Removes the first member with this id. inParty is cleared only when EntityManager still knows
    * the id.
    */
   public final void removeMember(long id) {
      for(int i = 0; i < 4; ++i) {
         if(this.party[i] != null && this.party[i].key == id) {
            if(EntityManager.findById(id) != null) {
               this.party[i].inParty = false;
            }

            if(this.party[i].visible) {
               this.party[i].visible = false;
            }

            this.party[i] = null;
            break;
         }
      }

   }

   @Override
   public final void paintBackground(Graphics g) {
      super.paintBackground(g);
      // While following a target, a particle is drawn 20 px above the movement point.
      if(this.followingTarget) {
         Widget.spawnParticle(g, this.movementX, this.movementY - 20);
      }

   }

   /**
    * Fills the first empty place. With all four taken the actor is not added and its inParty flag
    * is unchanged.
    */
   public final void addMember(Actor actor) {
      for(int i = 0; i < 4; ++i) {
         if(this.party[i] == null) {
            this.party[i] = actor;
            this.party[i].inParty = true;
            break;
         }
      }

   }

   @Override
   public final void loadFromStream(DataInputStream stream) {
      // Reads the player's full record in a fixed order and rebuilds view, stats, cooldown lengths
      // and camera. An IOException is printed, and fields read before it stay set.
      try {
         if(this.view == null) {
            this.view = new CharacterSprite(this);
         }

         this.view.mounted = false;
         this.lastSync = GameCanvas.lastFrameTime;
         this.expCurrent = stream.readInt();
         this.expMax = stream.readInt();
         this.key = stream.readLong();
         // A negative key gives kind 11 and marks GameScreen as waiting.
         if(this.key < 0L) {
            this.kind = 11;
            GameScreen.instance.waiting = true;
         } else {
            this.kind = 5;
         }

         this.colorIndex = stream.readByte();
         this.frameIndex = stream.readByte();
         this.spriteId = stream.readShort();
         this.label = stream.readUTF();
         this.facingDir = stream.readByte();
         this.animFrame = stream.readByte();
         this.spriteRow = stream.readByte();
         this.animDelay = stream.readByte();
         this.experience = stream.readInt();
         this.baseSpeed = stream.readInt();
         this.defense = stream.readInt();
         this.attackPower = stream.readInt();
         // Must follow the four stat pairs above, which it turns into the limits canUse checks.
         this.recalcLimits();
         this.flags = stream.readInt();
         hpPotionCooldownMs = stream.readByte() * 1000;
         mpPotionCooldownMs = stream.readByte() * 1000;
         // Status flags are stored and also applied through applyStatusFlag.
         this.applyStatusFlag(this.flags);
         // The speed byte times 10 in 16.16 fixed point; 8 gives 80 << 16.
         this.moveSpeed = stream.readByte() * 10 << 16;
         this.view.tier = stream.readByte();
         range = stream.readByte();
         String tiles = stream.readUTF();
         this.appearance = GameData.decodeTriplets(tiles);
         this.payload = GameData.decodeTriplets(tiles);
         instance.clearParty();
         this.view.boundW = (short)CharacterSprite.layeredFrameHeight(0, this.appearance);
         this.view.boundH = (short)CharacterSprite.layeredFrameWidth(0, this.appearance);
         // typeId -1 is the only value for which playAttackEffect acts.
         this.typeId = -1;
         this.labelColor = -1;
         this.view.setState((byte)0, this.kind);
         this.setDirection((byte)1);
         EntityManager.add(this);
         // Places the view at the entry point, resets the map, and centres the camera on the
         // player.
         this.view.setPosition(this.entryX, this.entryY, this.view.boundH, this.view.boundW);
         LevelManager.map.reset();
         LevelManager.centerCamera(this.view.getX() - (GameScreen.screenWidth >> 1), this.view.getY() - (GameScreen.screenHeight >> 1));
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public final void setActive(boolean active) {
      this.active = active;
   }

   public final void setDeadState(boolean dead) {
      this.deadState = dead;
   }

   @Override
   public final void drawOverlay(Graphics g) {
      if(this.hasFlag(1024)) {
         // Percentage of the timed use elapsed. Example: 500 ms of 2000 gives 25. pendingDuration
         // must be non-zero while flag 1024 is set.
         int progress = (int)((GameCanvas.lastFrameTime - this.pendingStart) * 100L / this.pendingDuration);
         int barX = (GameCanvas.screenWidth >> 1) - 50;
         int barY = GameCanvas.screenHeight - 90;
         String caption;
         // The caption is the tooltip of the pending quick skill or the selected slot, and is
         // empty for a cast started by beginCast.
         if(!this.hideLabel) {
            if(this.pendingName != null) {
               caption = ((ObjectDefinition)itemTable.cache.get(this.pendingName)).tooltip;
            } else if(this.selectedSlot >= 0) {
               caption = ((ObjectDefinition)itemTable.cache.get(this.slots[this.selectedSlot + (this.page << 2)])).tooltip;
            } else {
               caption = "";
            }
         } else {
            caption = "";
         }

         Widget.drawProgressBar(g, barX, barY, 100, 12, progress);
         Widget.drawAlignedText(g, caption, GameCanvas.screenWidth >> 1, barY + 3, 2, -1, -16777216, 3);
      }

   }

   /**
    * Returns the player for its own key, otherwise the party member with that key, or null.
    */
   public final Actor findMember(long id) {
      if(id == this.key) {
         return this;
      } else {
         for(int i = 0; i < 4; ++i) {
            if(this.party[i] != null && this.party[i].key == id) {
               return this.party[i];
            }
         }

         return null;
      }
   }

   /**
    * Rebuilds the key remapping used under flag 4096. shuffleA swaps two distinct random places
    * and then the other two, so every direction moves. shuffleB swaps each place from 8 down to 1
    * with one chosen by randomBelow(i). With shuffle false the tables stay as they were.
    */
   public final void shuffleKeys(boolean shuffle) {
      if(shuffle) {
         this.shuffleA = new byte[]{0, 1, 2, 3};
         int first = GameData.randomBelow(4);
         int second = GameData.randomBelow(4);
         // Equal picks are separated by moving one down, or up when it is 0.
         if(first == second) {
            if(first > 0) {
               --first;
            } else {
               ++first;
            }
         }

         swap(this.shuffleA, second, first);
         int other = -1;

         for(int i = 0; i < 4; ++i) {
            if(i != second && i != first) {
               if(other == -1) {
                  other = i;
               } else {
                  swap(this.shuffleA, other, i);
               }
            }
         }

         int i = 9;

         while(--i > 0) {
            int pick = GameData.randomBelow(i);
            byte tmp = this.shuffleB[i];
            this.shuffleB[i] = this.shuffleB[pick];
            this.shuffleB[pick] = tmp;
         }
      }

   }

   /**
    * Sets visible on whichever of the player and its members has this id, and clears it on the
    * rest. buildMenu shows the marked member with pic 38.
    */
   public final void markActive(long id) {
      if(id == this.key) {
         this.visible = true;
      } else {
         this.visible = false;
      }

      for(int i = 0; i < 4; ++i) {
         if(this.party[i] != null) {
            if(this.party[i].key == id) {
               this.party[i].visible = true;
            } else {
               this.party[i].visible = false;
            }
         }
      }

   }

   /**
    * Draws the slot wheel, cooldown sweeps, the experience bar and the stat badge, and handles
    * page turns. Each turn runs three frames of 30 degrees.
    */
   public final void paintHud(Graphics g) {
      boolean turning = false;
      if(GameCanvas.rotateDir == 1) {
         // Turning forward needs another page, except with four pages, which wrap. Example: page 0
         // at angle 0 goes 30, 60, 90, then page becomes 1 and rotateDir clears.
         if(this.page < this.pageCount - 1 || this.pageCount == 4) {
            this.angle += 30.0D;
            turning = true;
         }

         if(this.angle % 90.0D == 0.0D && turning) {
            ++this.page;
            if(this.page >= this.pageCount) {
               this.page = 0;
            }

            GameCanvas.rotateDir = 0;
         }
      } else if(GameCanvas.rotateDir == 2) {
         if(this.page > 0 || this.pageCount == 4) {
            this.angle -= 30.0D;
            turning = true;
         }

         if(this.angle % 90.0D == 0.0D && turning) {
            --this.page;
            if(this.page < 0) {
               this.page = this.pageCount - 1;
            }

            GameCanvas.rotateDir = 0;
         }
      }

      byte menuIndex = 0;

      // Slots are laid out on a circular wheel around (centerX, centerY).
      for(int slot = 0; slot < this.pageCount * 4; ++slot) {
         // A page index past pageCount resets the rotation.
         if(this.page >= this.pageCount) {
            this.angle = 0.0D;
         }

         long remaining;
         boolean cooling;
         if(this.slots[slot] != null && this.cooldowns.containsKey(this.slots[slot])) {
            remaining = ((Long)this.cooldowns.get(this.slots[slot])).longValue() - GameCanvas.lastFrameTime;
            cooling = remaining > 0L;
            // secondaryKey shows as cooling while skillLevel is below attackPower, whatever its
            // timer says.
            if(this.slots[slot].equals(secondaryKey)) {
               cooling = this.skillLevel < this.attackPower;
            }
         } else {
            remaining = 0L;
            cooling = false;
         }

         if(this.slots[slot] != null && !"null".equals(this.slots[slot])) {
            if(!this.slots[slot].startsWith("0")) {
               if(itemTable.cache.containsKey(this.slots[slot])) {
                  ObjectDefinition def = (ObjectDefinition)itemTable.cache.get(this.slots[slot]);
                  // Slot angle in degrees is (slot + 1) * 18 + (slot / 4) * 18 - angle. Example:
                  // slot 4 sits at 108, and after a 90-degree turn it sits at 18, where slot 0
                  // was. The frame variant is 5 while cooling and 4 otherwise.
                  GameScreen.gameData.drawFrame(g, def.iconFrame, centerX - (int)(radius * Math.cos(((slot + 1) * 18.0D + slot / 4 * 18.0D - this.angle) / 180.0D * 3.14D)) - 15, centerY - (int)(radius * Math.sin(((slot + 1) * 18.0D + slot / 4 * 18.0D - this.angle) / 180.0D * 3.14D)) - 15, 0, (cooling?1:0) + 4);
               }
            } else {
               // Digits after the leading "0" index menuEntries, whose column 1 gives the icon
               // frame.
               menuIndex = Byte.parseByte(this.slots[slot].substring(1, this.slots[slot].length()));
               if(menuIndex < GameData.menuEntries.length) {
                  GameScreen.gameData.drawFrame(g, Integer.parseInt(GameData.menuEntries[menuIndex][1]), centerX - (int)(radius * Math.cos(((slot + 1) * 18.0D + slot / 4 * 18.0D - this.angle) / 180.0D * 3.14D)) - 15, centerY - (int)(radius * Math.sin(((slot + 1) * 18.0D + slot / 4 * 18.0D - this.angle) / 180.0D * 3.14D)) - 15, 0, (cooling?1:0) + 4);
               }
            }

            // Total used to scale the sweep: the skill's sweepSeconds, or the potion cooldown for
            // commands 5 and 6.
            long total = hpPotionCooldownMs;
            if(!this.slots[slot].startsWith("0")) {
               if(itemTable.cache.containsKey(this.slots[slot])) {
                  total = ((ObjectDefinition)itemTable.cache.get(this.slots[slot])).sweepSeconds * 1000;
               }
            } else if(isTimed(menuIndex)) {
               if(menuIndex == 6) {
                  total = mpPotionCooldownMs;
               } else {
                  total = hpPotionCooldownMs;
               }
            }

            if(this.cooldowns.containsKey(this.slots[slot]) && total != 0L && remaining > 0L) {
               // Sweep in degrees for the time left. Example: 1500 ms of 3000 gives 180, drawn
               // from 630 - 180 = 450.
               int sweep = (int)(360L * remaining / total);
               g.setColor(-1403587849);
               g.fillArc(centerX - (int)(radius * Math.cos(((slot + 1) * 18.0D + slot / 4 * 18.0D - this.angle) / 180.0D * 3.14D)) - 15, centerY - (int)(radius * Math.sin(((slot + 1) * 18.0D + slot / 4 * 18.0D - this.angle) / 180.0D * 3.14D)) - 15, 30, 30, 630 - sweep, sweep);
               g.setColorRgb(-1403587849);
            }
         }

         GameCanvas.drawSprite(g, 0, centerX - (int)(radius * Math.cos(((slot + 1) * 18.0D + slot / 4 * 18.0D - this.angle) / 180.0D * 3.14D)), centerY - (int)(radius * Math.sin(((slot + 1) * 18.0D + slot / 4 * 18.0D - this.angle) / 180.0D * 3.14D)), 0, GameScreen.instance.selectedTab == slot % 4 + 1, 3);
         // Button centres are saved only for slots 0 to 3 and without the rotation, so taps always
         // hit the first-page positions.
         if(slot < 4) {
            buttonX[slot] = centerX - (int)(radius * Math.cos((slot + 1) * 18.0D / 180.0D * 3.14D));
            buttonY[slot] = centerY - (int)(radius * Math.sin((slot + 1) * 18.0D / 180.0D * 3.14D));
         }
      }

      int panelLeft = ChatLog.panelLeft;
      int bottom = GameCanvas.screenHeight - 10;
      int panelWidth = ChatLog.panelLeft;
      // A zero expMax is replaced by 1, which avoids dividing by zero below.
      if(this.expMax == 0) {
         this.expMax = 1;
         this.expCurrent = 0;
      }

      int barX = panelLeft + 10;
      int barWidth = panelWidth - 20;
      int barY = bottom - 8;
      int filled;
      if(this.expCurrent <= this.expMax) {
         // Widened to long so the product cannot overflow. Example: 250 of 1000 on a 100 px bar
         // fills 25 px.
         filled = (int)((long)this.expCurrent * barWidth / this.expMax);
      } else {
         filled = barWidth;
      }

      g.setColorRgb(16777215);
      g.fillRect(barX, barY - 4, barWidth, 1);
      g.setColorRgb(11184810);
      g.fillRect(barX, barY + 4 + 8, barWidth, 1);
      g.setColor(1056964608);
      g.fillRect(barX, barY - 3, barWidth, 15);
      g.setColor(-1352655083);
      g.fillRect(barX, barY - 3, filled, 2);
      g.setColor(-1346072446);
      g.fillRect(barX, barY - 1, filled, 5);
      g.setColor(-1348651492);
      g.fillRect(barX, barY + 4, filled, 6);
      g.setColor(-1343735808);
      g.fillRect(barX, barY + 10, filled, 2);
      g.setColorRgb(-1343735808);
      GameScreen.gameData.drawFrame(g, 351, barX - 18, barY - 8, 0, 0);
      GameScreen.gameData.drawFrame(g, 351, barX + barX - 38, barY - 8, 2, 0);
      int numberY = 3;
      GameScreen.gameData.drawFrame(g, 261, 110, 3, 0, 0);
      // The badge blinks, hidden on every fourth frame tick, and while it shows the number moves
      // down to y 10.
      if(showBadge && GameScreen.frameTick % 4 != 0) {
         numberY = 10;
         GameScreen.gameData.drawFrame(g, 274, 90, 0, 0, 0);
      }

      GameData.drawNumber(g, GameScreen.instance.statValue, 124, numberY);
   }

   /**
    * Lists members in rows 45 px apart, each with name and portrait. On screens narrower than 320
    * names longer than two characters are cut to two plus "..". Names move down by
    * getEffectLevel() * 11, plus one text line while notices show at a level below 2.
    */
   public final void paintParty(Graphics g) {
      boolean showNotice = GameScreen.noticeList.size() > 0 && GameScreen.noticeLevel < 2;
      byte row = 0;

      for(int i = 0; i < 4; ++i) {
         if(this.party[i] != null) {
            g.setColorRgb(2045931);
            Widget.drawAlignedText(g, this.party[i].label.length() > 2 && GameScreen.screenWidth < 320 ? this.party[i].label.substring(0, 2) + ".." : this.party[i].label, 75, this.getEffectLevel() * 11 + 55 + row * 45 + (showNotice ? TextMetrics.lineHeight + 4 : 0) + 15, 2, -12064006, -16777216, 20);
            GameScreen.drawPortrait(g, this.party[i], 15, row * 45 + 65);
            ++row;
         }
      }

   }

   /**
    * Reads a shorter player record. view must already exist. Any exception, including one from a
    * null view, is swallowed, leaving the fields read so far set.
    */
   public final void readInit(DataInputStream stream) {
      try {
         this.key = stream.readLong();
         this.typeId = stream.readShort();
         this.spriteId = stream.readShort();
         this.label = stream.readUTF();
         this.facingDir = stream.readByte();
         this.moveSpeed = stream.readByte() * 10 << 16;
         range = stream.readByte();
         this.labelColor = stream.readInt();
         // Forces full alpha on the read colour.
         this.labelColor |= 0xff000000;
         this.kind = 5;
         this.view.frame = 0;
         this.view.setState((byte)0, this.kind);
         this.setDirection((byte)1);
         EntityManager.add(this);
      } catch (Exception e) {
      }

   }

   /**
    * Replaces the whole table. After each entry's rank, one byte is read and dropped.
    * basicAttackKey and secondaryKey follow the entries.
    */
   public final void readMenus(DataInputStream stream) {
      try {
         // Readers see an empty table as soon as it is replaced. If a read fails, the entries read
         // so far stay.
         itemTable = new ItemTable();
         short entryCount = stream.readShort();

         for(int i = 0; i < entryCount; ++i) {
            ObjectDefinition def = new ObjectDefinition();
            def.name = stream.readUTF();
            def.tooltip = stream.readUTF();
            def.sound = stream.readUTF();
            def.iconFrame = stream.readShort();
            byte optionCount = stream.readByte();
            def.options = new String[optionCount];

            for(int j = 0; j < optionCount; ++j) {
               def.options[j] = stream.readUTF();
            }

            def.rank = stream.readByte();
            stream.readByte();
            def.kind = stream.readByte();
            def.flags = stream.readByte();
            def.castSeconds = stream.readByte();
            def.cooldownSeconds = stream.readShort();
            def.layer = stream.readByte();
            def.frames = stream.readShort();
            def.effectId = stream.readShort();
            itemTable.cache.put(def.name, def);
         }

         basicAttackKey = stream.readUTF();
         secondaryKey = stream.readUTF();
         // Seeds secondaryKey as ready now when it has no entry yet, so later reads of it have a
         // value.
         if(!"".equals(secondaryKey) && !this.cooldowns.containsKey(secondaryKey)) {
            this.cooldowns.put(secondaryKey, new Long(GameCanvas.lastFrameTime));
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Each step is {speed, x, y} with tiles converted to pixels (tile 5 gives 80). A final step
    * back to the current tile at speed 12 is appended. Setting the pan target to the pan point
    * makes the next tick pop the first step.
    */
   public final void readCameraPan(DataInputStream stream) {
      try {
         byte stepCount = stream.readByte();

         for(int i = 0; i < stepCount; ++i) {
            // Stream order is x, y, speed, each a signed tile byte. The step stores speed first.
            short tileX = stream.readByte();
            short tileY = stream.readByte();
            short stepSpeed = stream.readByte();
            this.panSteps.addElement(new short[]{stepSpeed, (short)(tileX << 4), (short)(tileY << 4)});
         }

         if(stepCount > 0) {
            this.panSteps.addElement(new short[]{12, (short)(instance.tileColumn << 4), (short)(instance.tileRow << 4)});
            this.panning = true;
            // Pan point and target both start at the player's tile, in pixels.
            this.panTargetX = this.panX = (short)(this.tileColumn << 4);
            this.panTargetY = this.panY = (short)(this.tileRow << 4);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * type 0 is "05" with hpPotionCooldownMs, type 1 is "06" with mpPotionCooldownMs, and type 3 is
    * both. Other values are not handled. Only keys already present are touched. refresh restarts
    * the timer; otherwise it becomes ready now.
    */
   public final void setTimedCooldown(byte type, boolean refresh) {
      String[] timedKeys = new String[]{"05", "06"};
      int i;
      int duration;
      // Types 0 and 1 index timedKeys directly, and type 3 handles both keys.
      if(type != 3) {
         duration = type == 0?hpPotionCooldownMs:mpPotionCooldownMs;
         if(this.cooldowns.containsKey(timedKeys[type])) {
            if(refresh) {
               this.cooldowns.put(timedKeys[type], new Long(GameCanvas.lastFrameTime + duration));
            } else {
               this.cooldowns.put(timedKeys[type], new Long(GameCanvas.lastFrameTime));
            }
         }
      } else {
         for(i = 0; i < timedKeys.length; ++i) {
            duration = i == 0?hpPotionCooldownMs:mpPotionCooldownMs;
            if(this.cooldowns.containsKey(timedKeys[i])) {
               if(refresh) {
                  this.cooldowns.put(timedKeys[i], new Long(GameCanvas.lastFrameTime + duration));
               } else {
                  this.cooldowns.put(timedKeys[i], new Long(GameCanvas.lastFrameTime));
               }
            }
         }
      }

   }

   @Override
   public final void onPointerReleased(int x, int y) {
      // Taps act only with no screen open, input enabled, and the player visible, active and able
      // to act.
      if(GameScreen.instance.getCurrentScreen() == null && GameScreen.instance.isInputEnabled() && this.isVisible() && this.canAct() && this.active) {
         // The 64 px top-right corner opens lookNpc.xml, and the 75-by-60 top-left corner sends
         // 770, the same packet as command 1.
         if(x > GameScreen.screenWidth - 64 && y < 64) {
            GameScreen.instance.setInputEnabled(false);
            GameScreen.instance.send(ProtocolHandler.group, (short)788, "lookNpc.xml");
         } else if(x < 75 && y < 60) {
            GameScreen.instance.setInputEnabled(false);
            GameScreen.instance.send(PacketHandler.group, (short)770, null);
         } else {
            // Squared distance from the wheel centre; the loop below takes its root. Example: 2500
            // gives 50.
            int remainder = (centerX - x) * (centerX - x) + (centerY - y) * (centerY - y);
            int distance = 0;

            // Integer square root of the squared distance to the wheel centre.
            for(int bit = 1073741824; bit > 0; bit >>= 2) {
               if(remainder >= distance + bit) {
                  remainder -= distance + bit;
                  distance = (distance >> 1) + bit;
               } else {
                  distance >>= 1;
               }
            }

            // Farther than 190 px from the wheel centre counts as a world tap; nearer taps go to
            // the wheel buttons.
            if(distance > radius + 30) {
               // Screen position becomes a world pixel through TileView's tile origin and its
               // offset within the 16 px tile.
               int worldX = x - (TileView.current.tileCol << 4) - (TileView.current.viewX % 16 - 16);
               int worldY = y - (TileView.current.tileRow << 4) - (TileView.current.viewY % 16 - 16);
               GameObject hit = EntityManager.findEntityAt(worldX, worldY);
               // Empty ground: auto-walking is stopped as with the direction keys, or else a
               // marker effect plays and the player walks to the spot.
               if(hit == null && this.active) {
                  if(this.autoWalk && this.moveState != 3) {
                     if(GameScreen.pathMode) {
                        GameScreen.instance.openScreen("/xml/exitPath.xml");
                     } else {
                        this.abortMove();
                     }
                  } else {
                     EffectRegistry.startEffect(worldX, worldY, -1L, 246, this.view, false, 0, 0);
                     this.setPixelPosition(worldX, worldY);
                     if(this.showPrompt) {
                        GameScreen.instance.send(PacketHandler.group, (short)777, null);
                     }
                  }
               } else if(hit != null && hit.selectable && EntityManager.target != null) {
                  // Tapping the current target engages it, or attacks when tryEngage returns
                  // false. A kind 1 entity is reported with 1560 as in tryNpcTalk. An entity in
                  // sight range becomes the target. Anything else is walked to.
                  if(hit == EntityManager.target) {
                     if(!this.tryEngage()) {
                        faceOpponent(this, (Actor)hit);
                        this.attackTarget();
                     }
                  } else if(hit.kind == 1) {
                     targetId = hit.key;
                     GameScreen.instance.send(PacketCodec.group, (short)1560, null);
                  } else if(EntityManager.isTargetable((Actor)hit, EntityManager.sightRange)) {
                     EntityManager.setTarget((Actor)hit, true);
                     faceOpponent(this, (Actor)hit);
                  } else {
                     this.setPixelPosition(worldX, worldY);
                  }
               }
            } else if(x > centerX - 210 && x < centerX - 210 + 210) {
               this.selectedSlot = (byte)findButton(x, y);
               if(this.selectedSlot >= 0) {
                  GameScreen.instance.selectedTab = -1;
                  this.handleSlot(this.selectedSlot);
               }
            }
         }

      }
   }

   @Override
   public final void tick() {
      // Branches by status, first match only: a timed use (1024), unattended mode (32), the normal
      // states, death (16), then 8192 with a held direction.
      if(this.hasFlag(1024)) {
         // Cast animation, 15 when mounted, otherwise 14.
         this.view.setState(this.view.mounted?(byte)15:(byte)14, this.kind);
         // Once the time is up, a beginCast interaction sends 2053; a slot use runs through
         // useSlot with the saved slot or quick key.
         if(GameCanvas.lastFrameTime - this.pendingStart >= this.pendingDuration) {
            if(this.hideLabel) {
               this.hideLabel = false;
               GameScreen.instance.send(PacketHandler.group, (short)2053, null);
            } else {
               this.useSlot(this.pendingSlot, this.pendingName);
            }

            this.applyStatusFlag(1048576);
         }

         // A touch cancels the cast and is also handled as input in the same frame. isReleased
         // stays set after any earlier tap, so it is not read here.
         if(GameScreen.instance.isPressStarted()) {
            this.cancelPending();
            this.handleInput();
         }

         this.setDeadState(false);
      } else if(this.hasFlag(32)) {
         this.updateTarget();
         // In flag 32 mode, key 0 or any direction key opens the stay-exit prompt instead of
         // acting.
         if(GameScreen.scene == 4 && GameScreen.instance.getCurrentScreen() == null && (GameScreen.instance.isKeyHeld((byte)0) || GameScreen.instance.isKeyHeld((byte)10) || GameScreen.instance.isKeyHeld((byte)11) || GameScreen.instance.isKeyHeld((byte)12) || GameScreen.instance.isKeyHeld((byte)13))) {
            GameScreen.instance.openScreen("/xml/exitStay.xml");
         }

         // In unattended mode menu keys still work, cancelling any pending use first.
         if(GameScreen.instance.getCurrentScreen() == null) {
            byte pressed = this.findKey(menuKeys, (byte)1);
            if(pressed != -1) {
               this.cancelPending();
               this.selectedSlot = pressed;
               this.handleSlot(this.selectedSlot);
            }
         }
      } else if(this.hasFlag(8) || this.hasFlag(4) || this.hasFlag(1048576) || this.hasFlag(2048)) {
         // Key 0 sends 12546, the packet command 19 sends on start.
         if(GameScreen.scene == 4 && GameScreen.instance.getCurrentScreen() == null && GameScreen.instance.isKeyHeld((byte)0)) {
            GameScreen.instance.send(PacketHandler.group, (short)12546, null);
            GameScreen.instance.clearKeys();
         }

         // After more than 15 idle ticks, attackTarget starts its alternation again from animation
         // state 2.
         ++this.idleTicks;
         if(this.idleTicks > 15) {
            this.attackState = 9;
         }

         this.handleInput();
         if(this.panning) {
            // Steps are in pixels. Each tick moves the pan point at most panSpeed along each axis
            // toward the pan target, keeping the sign. Example: panX 100, panTargetX 140, panSpeed
            // 12 gives a step of -12 and panX 112.
            int stepX = this.panX - this.panTargetX;
            int stepY = this.panY - this.panTargetY;
            // Once the pan point reaches its target, the next queued step is taken. With none left
            // panning stops and 792 is sent.
            if(stepX == 0 && stepY == 0) {
               if(this.panSteps != null && !this.panSteps.isEmpty()) {
                  short[] next = (short[])this.panSteps.elementAt(0);
                  this.panSteps.removeElementAt(0);
                  this.panSpeed = next[0];
                  this.panTargetX = next[1];
                  this.panTargetY = next[2];
                  this.panning = true;
               } else {
                  this.panning = false;
                  GameScreen.instance.send(PacketHandler.group, (short)792, null);
               }
            } else {
               if(stepX != 0) {
                  if(Math.abs(stepX) >= this.panSpeed) {
                     stepX = stepX / Math.abs(stepX) * this.panSpeed;
                  }
               } else {
                  stepX = 0;
               }

               if(stepY != 0) {
                  if(Math.abs(stepY) >= this.panSpeed) {
                     stepY = stepY / Math.abs(stepY) * this.panSpeed;
                  }
               } else {
                  stepY = 0;
               }

               // Scrolls only while the pan point is away from the level edges, as stepDirection
               // does for the player.
               if(this.panX > GameScreen.screenWidth >> 1 && this.panX <= LevelManager.currentLevel.width - (GameScreen.screenWidth >> 1)) {
                  LevelManager.map.scrollBy(stepX << 16, 0);
               }

               if(this.panY > GameScreen.screenHeight >> 1 && this.panY <= LevelManager.currentLevel.height - (GameScreen.screenHeight >> 1)) {
                  LevelManager.map.scrollBy(0, stepY << 16);
               }

               this.panX -= stepX;
               this.panY -= stepY;
            }
         }

         // Same 900 ms position sync as in updateTarget.
         if(GameCanvas.lastFrameTime - this.lastSync > 900L) {
            if(this.view.getX() != this.view.lastX || this.view.getY() != this.view.lastY) {
               this.lastSync = GameCanvas.lastFrameTime;
               GameScreen.instance.send(PacketHandler.group, (short)776, null);
            }
         }

         // Entering a portal area while walking or auto-entering stops the walk and sends the
         // enter packets. This happens only when nothing is loading (loadState 0).
         if((GameScreen.autoMoving || this.view.state == 1 || this.view.state == 6 || this.view.state == 19) && !this.hasFlag(32)) {
            if(inPortal(this.tileRow, this.tileColumn) && GameScreen.loadState == 0) {
               this.view.setState((byte)0, this.kind);
               GameScreen.instance.send(PacketHandler.group, (short)768, null);
               GameScreen.instance.send(game.world.PacketHandler.group, (short)513, null);
               GameScreen.instance.setInputEnabled(false);
               GameScreen.autoMoving = false;
               this.pathNodes.removeAllElements();
               GameScreen.instance.clearKeys();
               GameCanvas.menuOpen = false;
               GameCanvas.controlTouched = false;
            }
         }
      } else if(this.hasFlag(16)) {
         if(!this.suppressDeathDialog && GameScreen.instance.findScreen("death") == null) {
            GameScreen.instance.openScreen("/xml/deathatn.xml");
         }

         this.setDeadState(true);
      } else if(this.hasFlag(8192) && (this.heldDirection = this.findKey(directionKeys, (byte)10)) != -1) {
         this.stepDirection(this.heldDirection);
         this.cancelPending();
      }

      // wasHit is set by stepDirection. Packet 787 goes out once, when the animation next settles
      // in an idle state: 0, 5 mounted, or 18, which setState gives for 0 3 s after a fight.
      if(this.idleReportPending && (this.view.state == 0 || this.view.state == 5 || this.view.state == 18)) {
         this.idleReportPending = false;
         GameScreen.instance.send(PacketHandler.group, (short)787, null);
      }

      // The Actor tick runs after the player logic, then the camera is clamped to the level.
      super.tick();
      if(LevelManager.currentLevel != null) {
         // A level narrower than the screen is centred, moving one pixel (65536 in fixed point) at
         // a time. Example: screen 240 and level 200 settle viewX at 20.
         if(LevelManager.currentLevel.width < GameScreen.screenWidth) {
            int offset = GameScreen.screenWidth - LevelManager.currentLevel.width >> 1;

            while(LevelManager.map.viewX > offset) {
               LevelManager.map.scrollBy(-65536, 0);
            }

            while(LevelManager.map.viewX < offset) {
               LevelManager.map.scrollBy(65536, 0);
            }
         } else {
            // Otherwise viewX stays within a 16 px margin. Example: level 800 and screen 240 keep
            // viewX above -576 and no higher than -16.
            while(LevelManager.map.viewX > -16) {
               LevelManager.map.scrollBy(-65536, 0);
            }

            while(LevelManager.map.viewX <= -LevelManager.currentLevel.width + GameScreen.screenWidth - 16) {
               LevelManager.map.scrollBy(65536, 0);
            }
         }

         // The same clamping is applied vertically with the level height.
         if(LevelManager.currentLevel.height < GameScreen.screenHeight) {
            int offset = GameScreen.screenHeight - LevelManager.currentLevel.height >> 1;

            while(LevelManager.map.viewY > offset) {
               LevelManager.map.scrollBy(0, -65536);
            }

            while(LevelManager.map.viewY < offset) {
               LevelManager.map.scrollBy(0, 65536);
            }
         } else {
            while(LevelManager.map.viewY > -16) {
               LevelManager.map.scrollBy(0, -65536);
            }

            while(LevelManager.map.viewY <= -LevelManager.currentLevel.height + GameScreen.screenHeight - 16) {
               LevelManager.map.scrollBy(0, 65536);
            }
         }
      }

   }
}
