/*
 * Tracks one character on the tile map: its pixel sprite (view), tile position, destination, path,
 * status flags, effect events and floating number popups. tick() is the per-frame driver; it picks
 * one of four movement modes from moveState, then resyncs the tile from the sprite's pixel
 * position and advances animation. moveToTile, setPixelPosition and readWaypoints set the
 * destination and mode, and tick consumes pathNodes or the player's queuedSteps to walk there or
 * start a fight. addPopup fills a 10-slot ring that paintOverlay animates and frees. scheduleEvent
 * and cancelScheduledEvent share a packed int format per event name.
 */
package app.net2;

import app.canvas.Graphics;
import app.canvas.Image;
import app.game.GameData;
import app.game.GameScreen;
import app.ui.Widget;
import app.ui.GameCanvas;
import app.ui.ImageLibrary;
import app.ui.TextMetrics;
import effect.EffectInstance;
import effect.EffectRegistry;
import effect.TrigTable;
import game.world.LevelManager;
import game.world.PathNode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class Actor extends GameObject {
    public int labelColor = -1;
    /**
     * Pairs of short[]{tileX, tileY} appended by readWaypoints; tick cases 1 and 3 take them from
     * the front of the player instance's queue.
     */
    public Vector queuedSteps = new Vector();
    /**
     * Set in tick case 1 once the player's last queued step has been pathed; on arrival it is
     * cleared and EntityManager.selectNearest runs.
     */
    private boolean pendingArrival = false;
    /**
     * Long ids of effects started by scheduleEvent; clearEffects passes each to
     * EffectRegistry.removeEffectById.
     */
    public Vector effectTokens = new Vector();
    /**
     * PathNode entries with tiles packed as column * 100 + row. Case 1 consumes from index 0 (legs
     * are added reversed), case 2 from the last index, and paintBackground draws them for the
     * player.
     */
    Vector pathNodes = new Vector();
    /**
     * Popup ring of 10 slots: type, timer in 16.16 pixels, and random angle, indexed the same as
     * popupValues.
     */
    private byte[] popupTypes = new byte[10];
    private int[] popupTimers = new int[10];
    private int[] popupAngles = new int[10];
    /**
     * Next slot to write. It starts at 10, and addPopup reduces it modulo 10 before writing, so
     * the first popup lands in slot 0 and the eleventh overwrites the oldest.
     */
    private int popupIndex = 10;
    /**
     * When true, flag 16 on the player skips opening the death screen.
     */
    public boolean suppressDeathDialog = false;
    /**
     * Recomputed each tick as true when the sprite's Y is greater than destPixelY; setDirection
     * reads it.
     */
    public boolean movingUp = false;
    private byte[] markerIconOffsets = {2, 1, 4, 3};

    /**
     * Marks every popup slot empty with Integer.MIN_VALUE, the value paintOverlay treats as free.
     * Field initializers run before this body, so popupValues is already allocated.
     */
    public Actor() {
        for (int index = 0; index < this.popupValues.length; index++) {
            this.popupValues[index] = Integer.MIN_VALUE;
        }
    }

    /**
     * Set by tick case 3: true while movementX/movementY has not yet reached the target tile's
     * pixel, false when it has.
     */
    public static boolean followingTarget;

    /**
     * Static pixel point that tick case 3 moves toward targetTileX/targetTileY << 4.
     */
    public static int movementX = 0;
    public static int movementY = 0;

    /**
     * Tile that movementX/movementY is heading for; replaced from the player's queuedSteps when
     * reached.
     */
    private static int targetTileX = 0;
    private static int targetTileY = 0;

    /**
     * Value of each popup; Integer.MIN_VALUE means the slot is empty.
     */
    int[] popupValues = new int[10];

    /**
     * Draws one popup at (x, y - height). Types 9 and 10 with value 0 draw nothing, and type 0
     * draws only frame 272. Otherwise each character of the text is drawn left to right, moving x
     * by the image width. Digits, '+' (column 10) and '-' (column 11) come from digit sheet PIC_0
     * + digitFrame, and other characters are skipped.
     */
    private void drawFloatingNumber(Graphics graphics, int x, int y, int height, int value, byte type) {
        if (type != 9 && type != 10 || value != 0) {
            String text;
            // Positive values get a leading '+' except type 8; zero and negatives print as-is,
            // e.g. -25 gives "-25".
            if (value > 0 && type != 8) {
                text = "+" + value;
            } else {
                text = new StringBuilder().append(value).append("").toString();
            }
            int length = text.length();
            // The sheet follows the type (type 3 uses sheet 2), positive values use sheet 7, and
            // anything above 8 (types 10 and 11) falls back to sheet 0.
            int digitFrame = type - 1;
            if (value > 0) {
                digitFrame = 7;
            }
            if (digitFrame > 8) {
                digitFrame = 0;
            }

            int drawY = y - height;

            // For facings 2 and 3, x shifts by half the height, toward the facing side for 2 and
            // away for 3; type 8 is never shifted.
            if (type != 8) {
                if (this.view.facing == 2) {
                    x = (height >> 1) + x;
                } else if (this.view.facing == 3) {
                    x -= height >> 1;
                }
            }

            // Types above 8 get an icon left of the number, frame type + 314 (type 9 gives 323,
            // type 10 gives 324), and type 11 uses 308 instead.
            if (type > 8) {
                short iconId = (short) (type + 322 - 8);
                if (type == 11) {
                    iconId = 308;
                }
                GameScreen.gameData.drawFrame(graphics, iconId, x - GameScreen.gameData.getFrameWidth(iconId) - 13, drawY + 2, 0, 0);
            }
            if (type == 8) {
                GameScreen.gameData.drawFrame(graphics, 289, x - GameScreen.gameData.getFrameWidth(322) - (TextMetrics.cjkWidth << 1), drawY + 2, 0, 0);
            }
            if (type == 0) {
                GameScreen.gameData.drawFrame(graphics, 272, x, drawY, 0, 0);
            } else {
                for (int charIndex = 0; charIndex < length; charIndex++) {
                    char ch = text.charAt(charIndex);
                    int digit = ch - 48;

                    Image digitImage;
                    if (ch == '-') {
                        digitImage = ImageLibrary.getInstance().getImage(ImageLibrary.PIC_0 + digitFrame, 11, 0);
                    } else if (ch == '+') {
                        digitImage = ImageLibrary.getInstance().getImage(ImageLibrary.PIC_0 + digitFrame, 10, 0);
                    } else {
                        if (digit > 9 || digit < 0) {
                            continue;
                        }
                        digitImage = ImageLibrary.getInstance().getImage(ImageLibrary.PIC_0 + digitFrame, digit, 0);
                    }

                    graphics.drawImage(digitImage, x, drawY, 0);
                    x += digitImage.getWidth();
                }
            }
        }
    }

    /**
     * Turns self toward opponent. setDirection first sets facing 0 or 1 from the tile rows, then
     * facingRight is overwritten from the screen X difference. facingRight ends true only when the
     * opponent's X is strictly greater, and both dy2 branches apply that same dx rule. Returns
     * untouched if either actor is null.
     */
    public static void faceOpponent(Actor self, Actor opponent) {
        if (self == null || opponent == null) {
            return;
        }

        int x1 = self.view.getX();
        int y1 = self.view.getY();
        int x2 = opponent.view.getX();
        int y2 = opponent.view.getY();
        int dx = x2 - x1;
        int dy2 = y2 - y1 << 1;

        if (self != null && opponent != null) {
            // Direction 0 when self's tileRow is greater than the opponent's, otherwise 1.
            if (self.tileRow > opponent.tileRow) {
                self.setDirection((byte) 0);
            } else {
                self.setDirection((byte) 1);
            }
        }

        if (dy2 <= 0) {
            if (dx <= 0) {
                self.view.facingRight = false;
            } else {
                self.view.facingRight = true;
            }
        } else if (dy2 >= 0) {
            if (dx <= 0) {
                self.view.facingRight = false;
            } else {
                self.view.facingRight = true;
            }
        }
    }

    /**
     * Advances the sprite one tick along view.facing, using the walking state (1). Facings 0 and 1
     * change posY (minus and plus), 2 and 3 change posX (minus and plus), and 4 to 7 change both
     * by the full amount. Facings outside 0 to 7 do not move.
     */
    private void moveOneStep() {
        // 16.16 fixed-point distance for this tick. Example: moveSpeed 60 << 16 with frameDelta 50
        // ms gives 3 << 16, i.e. 3 pixels.
        int amount = this.moveSpeed * GameScreen.frameDelta / 1000;

        this.view.setState((byte) 1, this.kind);
        // Kinds 5 and 11 take the second branch, which also scrolls the map with the sprite.
        if (this.kind != 5 && this.kind != 11) {
            switch (this.view.facing) {
                case 0:
                    this.view.posY -= amount;
                    break;
                case 1:
                    this.view.posY += amount;
                    break;
                case 2:
                    this.view.posX -= amount;
                    break;
                case 3:
                    this.view.posX += amount;
                    break;
                case 4:
                    this.view.posX -= amount;
                    this.view.posY -= amount;
                    break;
                case 5:
                    this.view.posX += amount;
                    this.view.posY += amount;
                    break;
                case 6:
                    this.view.posX -= amount;
                    this.view.posY += amount;
                    break;
                case 7:
                    this.view.posX += amount;
                    this.view.posY -= amount;
            }
        } else {
            // The followed character scrolls the map while it is away from the map edges.
            int deltaX;
            // Here amount becomes the vertical delta and deltaX the horizontal one, with the same
            // per-facing signs as the branch above.
            switch (this.view.facing) {
                case 0:
                    amount = -amount;
                    deltaX = 0;
                    break;
                case 1:
                    deltaX = 0;
                    break;
                case 2:
                    deltaX = -amount;
                    amount = 0;
                    break;
                case 3:
                    deltaX = amount;
                    amount = 0;
                    break;
                case 4:
                    amount = -amount;
                    deltaX = amount;
                    break;
                case 5:
                    deltaX = amount;
                    break;
                case 6:
                    deltaX = -amount;
                    break;
                case 7:
                    deltaX = amount;
                    amount = -amount;
                    break;
                default:
                    amount = 0;
                    deltaX = 0;
                    break;
            }
            // Scrolls only while the sprite is past half a screen from the near edge and within
            // half a screen of the far edge. Example: screenWidth 240 and level width 800 scroll
            // horizontally for X from 121 to 680.
            if (this.view.getX() > GameScreen.screenWidth >> 1 && this.view.getX() <= LevelManager.currentLevel.width - (GameScreen.screenWidth >> 1)) {
                LevelManager.map.scrollBy(-deltaX, 0);
            }
            if (this.view.getY() > GameScreen.screenHeight >> 1 && this.view.getY() <= LevelManager.currentLevel.height - (GameScreen.screenHeight >> 1)) {
                LevelManager.map.scrollBy(0, -amount);
            }
            this.view.posX += deltaX;
            this.view.posY += amount;
        }
    }

    /**
     * Writes one popup into the ring at popupIndex, then advances the index. The newest entry
     * replaces whatever the slot held, including a popup still showing.
     */
    public final void addPopup(byte type, int value, boolean boost) {
        this.popupIndex %= 10;
        this.popupTypes[this.popupIndex] = type;
        // Boost adds 3 to types below 8 other than 0, so boosted type 2 becomes 5. The check reads
        // the slot just written, which equals type.
        if (boost && type != 0 && this.popupTypes[this.popupIndex] < 8) {
            this.popupTypes[this.popupIndex] += 3;
        }
        this.popupValues[this.popupIndex] = value;
        this.popupTimers[this.popupIndex] = 0;
        // Type 4 starts its timer at -20 instead of 0.
        if (type == 4) {
            this.popupTimers[this.popupIndex] = -20;
        }
        // Type 0 keeps value 1 so the slot never holds the empty marker, whatever value was
        // passed.
        if (type == 0) {
            this.popupValues[this.popupIndex] = 1;
        }
        this.popupIndex++;
    }

    public void onPointerDragged(int width, int height) {
    }

    /**
     * Renders the sprite, highlighted when this is the selected target but not the player. For the
     * player, each remaining path node gets one of four cycling frames (333 + frameTick & 3) at
     * its tile. Example: packedTile 1207 is column 12, row 7, world pixel (192, 112).
     */
    @Override
    public void paintBackground(Graphics graphics) {
        this.view.render(graphics, this.kind, this.flipped, this == EntityManager.target && this != Player.instance);
        if (this == Player.instance && !this.pathNodes.isEmpty()) {
            for (int index = 0; index < this.pathNodes.size(); index++) {
                PathNode node = (PathNode) this.pathNodes.elementAt(index);
                // Tiles are packed as column * 100 + row.
                int row = node.packedTile % 100;
                int column = node.packedTile / 100;
                GameScreen.gameData.drawFrame(graphics, (GameScreen.frameTick & 3) + 333, CharacterSprite.toScreenX(column << 4), CharacterSprite.toScreenY(row << 4), 0, 0);
            }
        }
    }

    public void loadFromStream(DataInputStream stream) {
    }

    /**
     * Registers a named event once per name. When effectId is not -1 and the actor is in the
     * party, an effect is started on the sprite and its token recorded. Otherwise the stored
     * effect id is 20000, which cancelScheduledEvent treats as "no effect to remove". Example:
     * typeCode 3 and effectId 25 store 3 << 16 | 25 = 196633.
     */
    public final void scheduleEvent(String name, short typeCode, short effectId) {
        if (this.scheduledEvents == null) {
            this.scheduledEvents = new Hashtable();
        }
        // A name already present is ignored, so an existing event's effect is never restarted or
        // replaced.
        if (scheduledEvents.containsKey(name)) {
            return;
        }
        if (effectId != -1 && this.inParty) {
            // The effect token is typeCode + effectId + key. cancelScheduledEvent rebuilds the same
            // sum to remove it, and effectTokens keeps it for clearEffects.
            EffectRegistry.startEffectAt(this.view, this.view, typeCode + effectId + this.key, effectId, true, this.view.facing, 0);
            effectTokens.addElement(new Long(typeCode + effectId + this.key));
        } else {
            effectId = 20000;
        }
        // Type code in the high 16 bits, effect id in the low 16 bits.
        this.scheduledEvents.put(name, new Integer(effectId | typeCode << 16));
    }

    /**
     * Row comes first: callers pass pixel Y >> 4 and then pixel X >> 4.
     */
    public final void setTile(short tileY, short tileX) {
        this.tileRow = tileY;
        this.tileColumn = tileX;
    }

    /**
     * True when every bit of flag is already in flags, e.g. flags 0x11 passes hasFlag(16);
     * hasFlag(0) is true for any flags.
     */
    public final boolean hasFlag(int flag) {
        return (flags | flag) == flags;
    }

    public void drawOverlay(Graphics graphics) {
    }

    /**
     * Sets view.facing to |dir| % 8 and decides facingRight. For actors with typeId -1 or at least
     * 1000 (kind 4 excepted), directions 3, 5 and 7 face right and other non-vertical ones face
     * left. Otherwise 3, 4 and 5 face right, and movingUp swaps 2 and 3. Directions 0 and 1 reuse
     * lastFlipped, and only non-vertical directions update it, so turning up or down keeps the
     * last sideways flip.
     */
    public final void setDirection(byte dir) {
        if ((this.typeId == -1 || this.typeId >= 1000) && this.kind != 4) {
            if (dir == 0 || dir == 1) {
                this.view.facingRight = this.view.lastFlipped;
            } else if (dir == 3 || dir == 7 || dir == 5) {
                this.view.facingRight = true;
            } else {
                this.view.facingRight = false;
            }
        } else {
            if (dir == 0 || dir == 1) {
                this.view.facingRight = this.view.lastFlipped;
                // In the else branch, kind 5 facing 0 with a typeId from 0 to 999 takes the
                // opposite of lastFlipped.
                if (this.kind == 5 && dir == 0 && this.typeId != -1 && this.typeId < 1000) {
                    this.view.facingRight = !this.view.lastFlipped;
                }
            } else if (dir == 3 || dir == 5 || dir == 4) {
                this.view.facingRight = true;
            } else {
                this.view.facingRight = false;
            }
            // movingUp swaps the flip for directions 2 and 3 in this branch only.
            if (this.movingUp) {
                if (dir == 3) {
                    this.view.facingRight = false;
                } else if (dir == 2) {
                    this.view.facingRight = true;
                }
            }
        }
        this.view.facing = (byte) (Math.abs(dir) % 8);
        if (dir != 0 && dir != 1) {
            this.view.lastFlipped = this.view.facingRight;
        }
    }

    /**
     * ORs flag into flags and runs the side effect for that flag. Order matters: revival and the
     * 4096 and 1024 handling look at the flags held before the new bit is added.
     */
    public final void applyStatusFlag(int flag) {
        // Flag 16 marks the actor as dead; any other flag revives it.
        if (hasFlag(16) && flag != 16) {
            // Revival wipes every flag before the new one is added. For the player it also clears
            // the screen stack, resets cooldowns, re-enables input and returns the sprite to state
            // 0.
            this.flags = 0;
            if (this.key == Player.getInstance().key) {
                GameScreen.instance.clearStack();
                Player.instance.resetCooldowns();
                GameScreen.instance.setInputEnabled(true);
                this.view.setState((byte) 0, this.kind);
            }
        }
        // Any flag applied while 4096 is set first calls shuffleKeys(false); the 4096 bit itself
        // stays.
        if (hasFlag(4096)) {
            Player.getInstance().shuffleKeys(false);
        }
        if (hasFlag(1024)) {
            // -1025 is every bit except 1024, so bit 1024 survives only when flag is 1024 again.
            this.flags &= -1025;
        }
        this.flags |= flag;
        switch (flag) {
            case 1:
                this.fightRequested = false;
                break;
            case 16:
                // The target falls back to the player, so no dead actor stays selected.
                if (this == EntityManager.target) {
                    EntityManager.setTarget(Player.getInstance(), false);
                }
                // -1048577 is every bit except 1048576, so dying drops that state.
                this.flags &= -1048577;
                this.view.setState((byte) 4, this.kind);
                if (this.key == Player.getInstance().key && !this.suppressDeathDialog) {
                    GameScreen.instance.openScreen("/xml/deathatn.xml");
                    fightRequested = false;
                }
                clearEffects();
                this.view.setState((byte) 4, this.kind);
                view.frame = 0;
                clearEffects();
                break;
            case 1024:
                if (GameScreen.instance.getActiveScreen() == null) {
                    GameScreen.instance.openMenu();
                }
                break;
            case 4096:
                Player.getInstance().shuffleKeys(true);
                break;
            case 1048576:
                // Flag 1048576 restores the sprite's variant state and removes the actor's
                // effects.
                this.view.setState(this.view.variant, this.kind);
                clearEffects();
        }
    }

    public void onPointerReleased(int x, int y) {
    }

    /**
     * Draws the name text above the sprite, at lineHeight + 3 above its top offset, and returns
     * early when that anchor point is off-screen. Kind 2 uses its own colours and an optional
     * marker icon. Kind 4 never gets text, and kind 0 in scene mode 1 only gets it when it is the
     * target or a party member.
     */
    @Override
    public final void paintForeground(Graphics graphics) {
        int screenX = this.view.screenX();
        int color;
        int screenY = this.view.screenY() - this.view.offsetY - TextMetrics.lineHeight - 3;
        if (screenX < 0 || screenX > GameCanvas.screenWidth || screenY < 0 || screenY > GameCanvas.screenHeight) {
            return;
        }
        if (this.kind == 2) {
            if (!this.flipped) {
                if (this.view.markerIndex != 0) {
                    // markerIndex 1 to 4 is mapped through markerIconOffsets to icon offsets 2, 1,
                    // 4, 3 from 274.
                    GameScreen.gameData.drawFrame(graphics, this.markerIconOffsets[this.view.markerIndex - 1] + 274, screenX - 5, screenY - 10 - TextMetrics.lineHeight, 0, 0);
                    color = -19665;
                } else {
                    color = -19665;
                }
            } else {
                // A flipped kind 2 actor uses one colour when flags equals exactly 128 and another
                // otherwise.
                color = this.flags == 128 ? -18760 : -4318939;
            }
            if (GameObject.sceneMode == 1 && this != EntityManager.target || GameObject.sceneMode != 1 || this == EntityManager.target) {
                Widget.drawAlignedText(graphics, this.label, screenX, screenY, 2, color, -1073741824, 17);
            }
            return;
        }
        if (this.kind == 4 || this.kind == 0 && sceneMode == 1 && this != EntityManager.target && !Player.getInstance().containsMember(this)) {
            return;
        }
        if (this.flipped) {
            color = -4318939;
        } else if (this.kind == 2) {
            color = -16711936;
        } else {
            color = -1;
        }
        if (this.kind == 5) {
            // Kind 5 uses one fixed colour for both lines and shows its title only while the
            // player's attackEnabled is set.
            if (!this.title.equals("") && Player.getInstance().attackEnabled) {
                Widget.drawAlignedText(graphics, this.title, screenX, screenY - TextMetrics.lineHeight - 2, 2, -3979303, -1073741824, 17);
            }
            Widget.drawAlignedText(graphics, this.label, screenX, screenY, 2, -3979303, -1073741824, 17);
        } else {
            if (!this.title.equals("")) {
                Widget.drawAlignedText(graphics, this.title, screenX, screenY - TextMetrics.lineHeight - 2, 2, color, -1073741824, 17);
            }
            Widget.drawAlignedText(graphics, this.label, screenX, screenY, 2, color, -1073741824, 17);
        }
        // Kinds 5, 0 and 11 draw titleText and nameText left of the centred label, at half the
        // label width plus half a CJK glyph. nameText moves one more glyph left when titleText is
        // also present.
        if (this.kind == 5 || this.kind == 0 || this.kind == 11) {
            if (this.view.titleText != null) {
                Widget.drawAlignedText(graphics, this.view.titleText, screenX - (TextMetrics.measureString(this.label) >> 1) - (TextMetrics.cjkWidth >> 1), screenY, 2, -16333830, -1073741824, 17);
            }
            if (this.view.nameText != null) {
                Widget.drawAlignedText(graphics, this.view.nameText, this.view.titleText == null ? screenX - (TextMetrics.measureString(this.label) >> 1) - (TextMetrics.cjkWidth >> 1) : screenX - (TextMetrics.measureString(this.label) >> 1) - (TextMetrics.cjkWidth >> 1) - TextMetrics.cjkWidth, screenY, 2, -65422, -1073741824, 17);
            }
        }
    }

    /**
     * Undoes scheduleEvent for one name. For an effect id other than 20000, the registry id is
     * rebuilt as effectId + typeCode + key, e.g. 196633 unpacks to typeCode 3 and effectId 25,
     * giving 28 + key. Unknown names and a never-created table do nothing.
     */
    public final void cancelScheduledEvent(String name) {
        if (this.scheduledEvents != null && this.scheduledEvents.containsKey(name)) {
            // The arithmetic shift recovers the type code, and the short cast recovers the 16-bit
            // effect id written by scheduleEvent.
            int typeCode = ((Integer) this.scheduledEvents.get(name)).intValue() >> 16;
            short effectId = (short) ((Integer) this.scheduledEvents.get(name)).intValue();
            if (effectId != 20000) {
                EffectRegistry.removeEffectById(effectId + typeCode + this.key);
            }
            this.scheduledEvents.remove(name);
        }
    }

    /**
     * Sets the destination tile and the movement mode; a non-walkable tile leaves everything
     * unchanged. The repath flag and the player's pixel target change only when the tile differs
     * from the current one. Kinds 5 and 11 go to path mode 1. Other kinds drop their path and use
     * direct-walk mode 0, which heads for destPixelX/destPixelY.
     */
    public final void moveToTile(short tileX, short tileY) {
        if (!LevelManager.isWalkable(tileX, tileY)) {
            return;
        }
        this.destTileY = tileY;
        this.destTileX = tileX;
        if (this.destTileY != this.tileRow || this.destTileX != this.tileColumn) {
            if (Player.getInstance().key == this.key) {
                Player.getInstance().idleReportPending = true;
                // The player's pixel target is the tile's top-left corner, e.g. tile (5, 3) gives
                // (80, 48).
                this.destPixelX = (short) (tileX << 4);
                this.destPixelY = (short) (tileY << 4);
                if (this.kind == 5) {
                    Player.instance.fightRequested = false;
                }
            }
            this.repathNeeded = true;
        }
        if (this.kind != 5 && this.kind != 11) {
            this.pathNodes.removeAllElements();
            this.moveState = 0;
        } else {
            this.moveState = 1;
        }
    }

    /**
     * Places the sprite, creating it on first use, and derives the tile from the sprite position.
     * For kind 5 the map is reset and the camera set so the sprite is mid-screen. Example: X 400
     * on a 240-wide screen gives camera X 280.
     */
    public final void spawnAt(int x, int y) {
        if (this.view == null) {
            this.view = new CharacterSprite(this);
        }
        this.view.setPosition(x, y, 25, 60);
        setTile((short) (this.view.getY() >> 4), (short) (this.view.getX() >> 4));
        if (this.kind == 5) {
            LevelManager.map.reset();
            LevelManager.centerCamera(this.view.getX() - (GameScreen.screenWidth >> 1), this.view.getY() - (GameScreen.screenHeight >> 1));
        }
    }

    /**
     * Cancels any walk: with the destination equal to the current tile, tick cases 1 and 2 see
     * arrival. With keepDir, a diagonal facing (4 or more) is replaced by GameData.randomBelow(4).
     */
    public final void resetPath(boolean keepDir) {
        this.pathNodes.removeAllElements();
        this.destTileX = this.tileColumn;
        this.destTileY = this.tileRow;
        if (keepDir && this.view.facing >= 4) {
            this.view.facing = (byte) GameData.randomBelow(4);
        }
        this.repathNeeded = false;
    }

    /**
     * The pixel target is stored before the tile move, so it is kept even when moveToTile rejects
     * an unwalkable tile. For the player with a new tile, moveToTile then rounds it to the tile
     * corner, e.g. (37, 50) becomes (32, 48) in tile (2, 3).
     */
    public final void setPixelPosition(int x, int y) {
        this.destPixelX = (short) x;
        this.destPixelY = (short) y;
        moveToTile((short) (x >> 4), (short) (y >> 4));
    }

    /**
     * Animates every popup slot once per frame in ring order. Timers are 16.16 pixels: 15728640 is
     * 240 << 16 per second while rising to 35 << 16 (2293760), and 655360 is 10 << 16 per second
     * afterwards. The slot is freed at 45 << 16. Example at frameDelta 50: 12 pixels per frame,
     * clamped to 35 on the third frame, then 0.5 pixels per frame for 20 frames.
     */
    @Override
    public final void paintOverlay(Graphics graphics) {
        int newSpawn = 0;
        int riseSpeed = 15728640 * GameCanvas.frameDelta / 1000;
        int fadeSpeed = 655360 * GameCanvas.frameDelta / 1000;
        for (byte slot = 0; slot < 10; slot++) {
            int index = (this.popupIndex + 1 + slot) % 10;
            if (this.popupValues[index] != Integer.MIN_VALUE) {
                newSpawn = 0;
                // A timer at or below zero marks a newly added popup, which gets a random
                // direction once.
                if (this.popupTimers[index] <= 0) {
                    newSpawn = 1;
                }
                if (newSpawn != 0) {
                    this.popupAngles[index] = GameData.randomBelow(360);
                }
                int progress;
                if (this.popupTimers[index] < 2293760) {
                    this.popupTimers[index] += riseSpeed;
                    progress = this.popupTimers[index];
                    if (progress >= 2293760) {
                        progress = 2293760;
                        this.popupTimers[index] = 2293760;
                    }
                } else {
                    progress = 2293760;
                    this.popupTimers[index] += fadeSpeed;
                }
                // The popup moves outward along its angle by progress. The products are taken as
                // long so the shift happens before narrowing.
                int offsetY = (int) (((long) TrigTable.cos(this.popupAngles[index]) * progress) >> 32);
                int offsetX = (int) (((long) TrigTable.sin(this.popupAngles[index]) * progress) >> 32);
                if (this.popupTypes[index] != 8) {
                    int baseX = this.view.screenX();
                    int value = this.popupValues[index];
                    byte digitCount = 1;
                    // Finds the number of digits plus one as pow + 1 for the first pow with value
                    // below 10^pow. Example: 25 fails 10 and passes 100, giving 3. Negatives stop
                    // at pow 1 (2), and values of 10^8 or more keep 1.
                    for (int pow = 1; pow <= 8; pow++) {
                        int limit;
                        if (pow == 0) {
                            limit = 1;
                        } else {
                            limit = 10;
                            for (int exponent = 1; exponent < pow; exponent++) {
                                limit *= 10;
                            }
                        }
                        if (value < limit) {
                            digitCount = (byte) (pow + 1);
                            break;
                        }
                    }
                    // Centres the number by shifting left 10 pixels per counted place, one more
                    // for a negative sign; 25 moves 30 pixels left before the angle offset.
                    drawFloatingNumber(graphics, baseX - (value < 0 ? (byte) (digitCount + 1) : digitCount) * 10 + offsetX, this.view.screenY() - 50 + offsetY, 0, this.popupValues[index], this.popupTypes[index]);
                } else {
                    // Type 8 sits at screen centre. y falls by the timer and drawFloatingNumber
                    // subtracts it again as height, so it rises twice as fast, e.g. 70 pixels up
                    // at 35 << 16.
                    drawFloatingNumber(graphics, (GameScreen.screenWidth >> 1) - TextMetrics.cjkWidth, (GameScreen.screenHeight >> 1) - (this.popupTimers[index] >> 16), this.popupTimers[index] >> 16, this.popupValues[index], this.popupTypes[index]);
                }
                if (this.popupTimers[index] >= 2949120) {
                    this.popupValues[index] = Integer.MIN_VALUE;
                    this.popupTimers[index] = 0;
                }
            }
        }
    }

    /**
     * Reads a short count and then count (tileX, tileY) pairs, appending each to queuedSteps. The
     * last pair either cancels the queue when it is the current tile or starts a move there with
     * autoWalk. A count of zero or less reads no pairs, and an IOException leaves the pairs read
     * so far queued.
     */
    public final void readWaypoints(DataInputStream stream) {
        try {
            // A current target that is not flipped is replaced by this actor.
            if (EntityManager.target != null && !EntityManager.target.flipped) {
                EntityManager.target = this;
            }
            short count = stream.readShort();
            this.pathNodes.removeAllElements();
            for (int index = 0; index < count; index++) {
                short tileX = stream.readShort();
                short tileY = stream.readShort();
                this.queuedSteps.addElement(new short[]{tileX, tileY});
                if (index == count - 1) {
                    if (this.tileColumn == tileX && this.tileRow == tileY) {
                        this.queuedSteps.removeAllElements();
                    } else {
                        moveToTile(tileX, tileY);
                        Player.getInstance().autoWalk = true;
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs once per frame. Movement runs only while flag 16 is clear. The tile resync, the death
     * state and the animation step always run, so a dead actor still animates and keeps its tile.
     */
    @Override
    public void tick() {
        if (!hasFlag(16)) {
            // Kinds 5 and 11 always walk in path mode 1, whatever moveToTile chose.
            if (this.kind == 5 || this.kind == 11) {
                this.moveState = 1;
            }
            // moveSpeed and view.posX/posY are 16.16 fixed point. step >> 16 is the pixel
            // distance for this tick.
            int step = this.moveSpeed * GameScreen.frameDelta / 1000;
            if (this.view.getY() - this.destPixelY > 0) {
                this.movingUp = true;
            } else {
                this.movingUp = false;
            }

            switch (this.moveState) {
                // Mode 0 walks straight in pixels along the larger axis only, checking the
                // neighbouring tile in that direction. Example: dxPix -40 and dyPix 10 choose
                // horizontal, facing 3, moving right. When less than one step remains, the anchor
                // snaps to the destination without a walkability check.
                case 0: {
                    int dxPix = this.view.getX() - this.destPixelX;
                    int dyPix = this.view.getY() - this.destPixelY;
                    if (dxPix == 0 && dyPix == 0) {
                        // Arrival restores the variant state unless an action state is playing.
                        if (!CharacterSprite.isActionState(this.view.state)) {
                            this.view.setState(this.view.variant, this.kind);
                        }
                        break;
                    }
                    int horizontal;
                    int vertical;
                    if (Math.abs(dxPix) > Math.abs(dyPix)) {
                        horizontal = 1;
                        vertical = 0;
                    } else {
                        horizontal = 0;
                        vertical = 1;
                    }
                    int moved;
                    if (dxPix == 0 || horizontal == 0) {
                        moved = 0;
                    } else if (Math.abs(dxPix) < step >> 16) {
                        if (dxPix < 0) {
                            setDirection((byte) 3);
                        } else {
                            setDirection((byte) 2);
                        }
                        this.view.posX = this.destPixelX - this.view.offsetX << 16;
                        moved = 1;
                    } else if (dxPix < 0) {
                        if (LevelManager.isWalkable((short) (this.tileColumn + 1), this.tileRow)) {
                            setDirection((byte) 3);
                            moveOneStep();
                            vertical = 0;
                            moved = 1;
                        } else {
                            moved = 0;
                        }
                    } else if (dxPix > 0) {
                        if (LevelManager.isWalkable((short) (this.tileColumn - 1), this.tileRow)) {
                            setDirection((byte) 2);
                            moveOneStep();
                            vertical = 0;
                            moved = 1;
                        } else {
                            moved = 0;
                        }
                    } else {
                        moved = 0;
                    }
                    if (dyPix != 0 && vertical != 0) {
                        if (Math.abs(dyPix) < step >> 16) {
                            if (dyPix < 0) {
                                setDirection((byte) 1);
                            } else {
                                setDirection((byte) 0);
                            }
                            this.view.posY = this.destPixelY - this.view.offsetY << 16;
                            moved = 1;
                        } else if (dyPix < 0) {
                            if (LevelManager.isWalkable(this.tileColumn, (short) (this.tileRow + 1))) {
                                setDirection((byte) 1);
                                moveOneStep();
                                moved = 1;
                            }
                        } else if (dyPix > 0 && LevelManager.isWalkable(this.tileColumn, (short) (this.tileRow - 1))) {
                            setDirection((byte) 0);
                            moveOneStep();
                            moved = 1;
                        }
                    }
                    // Neither axis could move, so the actor switches to path mode 2 and uses the
                    // pathfinder next tick.
                    if (moved == 0) {
                        this.moveState = 2;
                    }
                    break;
                }

                // Mode 1 follows pathNodes from index 0, rebuilding them when repathNeeded is set.
                // Queued player steps are joined leg by leg, each findPath result added reversed
                // so its last element is walked first.
                case 1: {
                    if (this.destTileX == this.tileColumn && this.destTileY == this.tileRow) {
                        GameScreen.autoMoving = false;
                        if (Player.getInstance().key == this.key) {
                            Player.getInstance().autoWalk = false;
                            if (this.pendingArrival) {
                                this.pendingArrival = false;
                                EntityManager.selectNearest();
                            }
                        }
                        this.repathNeeded = false;
                    }
                    if (this.repathNeeded) {
                        if (Player.getInstance().queuedSteps.size() > 0) {
                            short[] current = new short[]{this.tileColumn, this.tileRow};
                            while (Player.getInstance().queuedSteps.size() > 0) {
                                short[] next = (short[]) Player.getInstance().queuedSteps.elementAt(0);
                                Player.getInstance().queuedSteps.removeElementAt(0);
                                // A queued step equal to the running position adds no path leg but
                                // still becomes the new start.
                                if (current[0] != next[0] || current[1] != next[1]) {
                                    Vector path = LevelManager.findPath(current[0], current[1], next[0], next[1], this.kind);
                                    current[0] = next[0];
                                    current[1] = next[1];
                                    for (int index = path.size() - 1; index >= 0; index--) {
                                        this.pathNodes.addElement(path.elementAt(index));
                                    }
                                }
                                if (Player.getInstance().key == this.key && Player.getInstance().queuedSteps.size() == 0) {
                                    this.pendingArrival = true;
                                }
                            }
                        } else {
                            this.pathNodes.removeAllElements();
                            Vector path = LevelManager.findPath(this.tileColumn, this.tileRow, this.destTileX, this.destTileY, this.kind);
                            for (int index = path.size() - 1; index >= 0; index--) {
                                this.pathNodes.addElement(path.elementAt(index));
                            }
                        }
                        this.repathNeeded = false;
                        if (Player.getInstance().key == this.key) {
                            Player.getInstance().idleReportPending = true;
                        }
                    }
                    // This actor walks unless it is the player, of kind 5 or 11, needing a repath
                    // and in range. In that case it casts or fights against the target instead.
                    if (Player.getInstance().key != this.key || (this.kind != 5 && this.kind != 11) || !Player.instance.needsRepath || !Player.inRange()) {
                        int stepCode;
                        if (this.pathNodes.size() > 0) {
                            GameScreen.autoMoving = true;
                            PathNode node = (PathNode) this.pathNodes.elementAt(0);
                            int row = node.packedTile % 100;
                            int column = node.packedTile / 100;
                            // On reaching the head node it is dropped and the next one is aimed
                            // at; with none left the tick ends without a step.
                            if (this.tileRow == row && this.tileColumn == column) {
                                this.pathNodes.removeElementAt(0);
                                if (this.pathNodes.size() <= 0) {
                                    break;
                                }
                                PathNode nextNode = (PathNode) this.pathNodes.elementAt(0);
                                row = nextNode.packedTile % 100;
                                column = nextNode.packedTile / 100;
                            }
                            // Compares own tile to the node's: a node one row and one column
                            // greater is facing 5, row and column less 4, row less and column
                            // greater 7, row greater and column less 6. Same row with column
                            // greater is 3, less is 2; same column with row greater is 1, less is
                            // 0. Any non-adjacent node gives no step.
                            if (this.tileRow == row - 1 && this.tileColumn == column - 1) {
                                setDirection((byte) 5);
                                stepCode = 1;
                            } else if (this.tileRow == row + 1 && this.tileColumn == column + 1) {
                                setDirection((byte) 4);
                                stepCode = 1;
                            } else if (this.tileRow == row + 1 && this.tileColumn == column - 1) {
                                setDirection((byte) 7);
                                stepCode = 1;
                            } else if (this.tileRow == row - 1 && this.tileColumn == column + 1) {
                                setDirection((byte) 6);
                                stepCode = 1;
                            } else if (this.tileRow == row && this.tileColumn == column - 1) {
                                setDirection((byte) 3);
                                stepCode = 1;
                            } else if (this.tileRow == row && this.tileColumn == column + 1) {
                                setDirection((byte) 2);
                                stepCode = 1;
                            } else if (this.tileRow == row - 1 && this.tileColumn == column) {
                                setDirection((byte) 1);
                                stepCode = 1;
                            } else if (this.tileRow == ++row && this.tileColumn == column) {
                                setDirection((byte) 0);
                                stepCode = 1;
                            } else {
                                stepCode = 0;
                            }
                        } else {
                            // With no path left, kinds other than 5 and 11 stop and snap to the
                            // pixel target; kinds 5 and 11 only clear autoMoving.
                            if (this.kind != 5 && this.kind != 11) {
                                this.view.setState((byte) 0, this.kind);
                                // The shift binds looser than the minus, so this is (destPixelX -
                                // offsetX) << 16, with the anchor placed exactly on the
                                // destination pixel.
                                this.view.posX = this.destPixelX - this.view.offsetX << 16;
                                this.view.posY = this.destPixelY - this.view.offsetY << 16;
                            }
                            GameScreen.autoMoving = false;
                            stepCode = 0;
                        }
                        if (stepCode != 0) {
                            moveOneStep();
                        }
                        break;
                    }
                    // castSeconds above zero starts a cast. Otherwise the target turns to face
                    // this actor, attack effects and states are set, the fight begins and the path
                    // is dropped.
                    if (EntityManager.target.castSeconds > 0) {
                        Player.getInstance().beginCast();
                    } else {
                        faceOpponent(EntityManager.target, this);
                        if (EntityManager.target != null && EntityManager.target != this && EntityManager.target.inParty) {
                            EntityManager.target.view.setState((byte) 3, EntityManager.target.kind);
                        }
                        if (EntityManager.target != null && EntityManager.target != this) {
                            Player.instance.playAttackEffect();
                        }
                        Player.instance.view.setState((byte) 2, this.kind);
                        Player.instance.beginFight();
                        this.pathNodes.removeAllElements();
                    }
                    break;
                }

                // Mode 2 walks the findPath vector from its end, recomputed only when repathNeeded
                // is set. Reaching the tile in the destination row and column clears the path.
                case 2: {
                    if (this.destTileX == this.tileColumn && this.destTileY == this.tileRow) {
                        this.pathNodes.removeAllElements();
                        break;
                    }
                    if (this.repathNeeded) {
                        this.pathNodes = LevelManager.findPath(this.tileColumn, this.tileRow, this.destTileX, this.destTileY, this.kind);
                        this.repathNeeded = false;
                    }
                    int stepCode;
                    if (this.pathNodes.size() > 0) {
                        int last = this.pathNodes.size() - 1;
                        PathNode node = (PathNode) this.pathNodes.elementAt(last);
                        int row = node.packedTile % 100;
                        int column = node.packedTile / 100;
                        // Standing on the last node removes it and still steps this tick in the
                        // current facing, since no direction is set.
                        if (this.tileRow == row && this.tileColumn == column) {
                            this.pathNodes.removeElementAt(last);
                            stepCode = 1;
                        } else if (this.tileRow == row - 1 && this.tileColumn == column - 1) {
                            setDirection((byte) 5);
                            stepCode = 1;
                        } else if (this.tileRow == row + 1 && this.tileColumn == column + 1) {
                            setDirection((byte) 4);
                            stepCode = 1;
                        } else if (this.tileRow == row + 1 && this.tileColumn == column - 1) {
                            setDirection((byte) 7);
                            stepCode = 1;
                        } else if (this.tileRow == row - 1 && this.tileColumn == column + 1) {
                            setDirection((byte) 6);
                            stepCode = 1;
                        } else if (this.tileRow == row && this.tileColumn == column - 1) {
                            setDirection((byte) 3);
                            stepCode = 1;
                        } else if (this.tileRow == row && this.tileColumn == column + 1) {
                            setDirection((byte) 2);
                            stepCode = 1;
                        } else if (this.tileRow == row - 1 && this.tileColumn == column) {
                            setDirection((byte) 1);
                            stepCode = 1;
                        } else if (this.tileRow == ++row && this.tileColumn == column) {
                            setDirection((byte) 0);
                            stepCode = 1;
                        } else {
                            stepCode = 0;
                        }
                    } else {
                        this.view.setState((byte) 0, this.kind);
                        this.view.posX = this.destPixelX - this.view.offsetX << 16;
                        this.view.posY = this.destPixelY - this.view.offsetY << 16;
                        stepCode = 0;
                    }
                    if (stepCode != 0) {
                        moveOneStep();
                    }
                    break;
                }

                // Mode 3 moves the static movementX/movementY point, not this sprite. On reaching
                // the target tile, the next target is taken from the player's queuedSteps.
                case 3: {
                    int curTileX = movementX >> 4;
                    int curTileY = movementY >> 4;
                    if (targetTileX == curTileX && targetTileY == curTileY) {
                        followingTarget = false;
                        if (Player.getInstance().queuedSteps != null && Player.getInstance().queuedSteps.size() > 0) {
                            short[] nextStep = (short[]) Player.getInstance().queuedSteps.elementAt(0);
                            Player.getInstance().queuedSteps.removeElementAt(0);
                            targetTileX = nextStep[0];
                            targetTileY = nextStep[1];
                            if (Player.getInstance().queuedSteps.size() == 0) {
                                followingTarget = false;
                            }
                        }
                    }
                    int targetX = targetTileX << 4;
                    int targetY = targetTileY << 4;
                    int dxPix = movementX - targetX;
                    int dyPix = movementY - targetY;
                    int fromX = this.view.getX() - movementX;
                    int fromY = this.view.getY() - movementY;
                    int distSq = fromX * fromX + fromY * fromY;
                    // Step size shrinks with the distance from the actor; too far away means no movement.
                    int stepSize;
                    if (distSq > 6400) {
                        stepSize = 0;
                    } else {
                        // Example: a squared distance of 2400 gives a step of 7, 6400 gives 2, and
                        // anything over 6400 gives 0.
                        stepSize = 10 - distSq / 800;
                        if (stepSize <= 0) {
                            stepSize = 1;
                        }
                    }
                    int arrived;
                    if (dxPix == 0 && dyPix == 0) {
                        arrived = 1;
                    } else {
                        // Each axis moves independently by stepSize, snapping to the target once
                        // the remaining gap is smaller than a step.
                        if (dxPix != 0) {
                            if (Math.abs(dxPix) < stepSize) {
                                movementX = targetX;
                            } else if (dxPix < 0) {
                                movementX += stepSize;
                            } else if (dxPix > 0) {
                                movementX -= stepSize;
                            }
                        }
                        if (dyPix != 0) {
                            if (Math.abs(dyPix) < stepSize) {
                                movementY = targetY;
                            } else if (dyPix < 0) {
                                movementY += stepSize;
                            } else if (dyPix > 0) {
                                movementY -= stepSize;
                            }
                        }
                        arrived = 0;
                    }
                    if (arrived == 0) {
                        followingTarget = true;
                    }
                    break;
                }

            }
        }
        // Pixel >> 4 gives 16-pixel tiles, e.g. sprite (37, 50) is row 3, column 2.
        setTile((short) (this.view.getY() >> 4), (short) (this.view.getX() >> 4));
        // lastTileColumn holds the last tileColumn (x tile) and lastTileRow the last tileRow (y tile).
        if (this.tileColumn != this.lastTileColumn || this.tileRow != this.lastTileRow) {
            this.lastTileColumn = this.tileColumn;
            this.lastTileRow = this.tileRow;
        }
        // A dead actor is held in state 4 even if something else changed its state.
        if (hasFlag(16) && this.view.state != 4) {
            this.view.setState((byte) 4, this.kind);
        }
        // The frame advances one step at most every 80 ms; other ticks call advanceFrame with 0.
        // The subtraction form compares the two times through their difference.
        if (GameCanvas.lastFrameTime - this.nextFrameTime > 0L) {
            this.view.advanceFrame(this.kind, 1);
            this.nextFrameTime = GameCanvas.lastFrameTime + 80L;
        } else {
            this.view.advanceFrame(this.kind, 0);
        }
    }

    /**
     * Returns the sprite's screen X rather than a world or tile coordinate.
     */
    @Override
    public final int getX() {
        return this.view.screenX();
    }

    /**
     * Returns the sprite's screen Y rather than a world or tile coordinate.
     */
    @Override
    public final int getY() {
        return this.view.screenY();
    }

    /**
     * Removes every recorded effect token from the registry. The tokens stay in the vector, so
     * later calls pass the same ids again.
     */
    public final void clearEffects() {
        for (int index = 0; index < this.effectTokens.size(); index++) {
            EffectRegistry.removeEffectById(((Long) this.effectTokens.elementAt(index)).longValue());
        }
    }

    /**
     * Acts only while the player is auto-walking: drops the path, sends message 777 to
     * PacketHandler.group with no payload, and sets the destination to the current tile.
     */
    public final void abortMove() {
        if (Player.getInstance().autoWalk) {
            Player.getInstance().autoWalk = false;
            this.pathNodes.removeAllElements();
            GameScreen.instance.send(PacketHandler.group, (short) 777, null);
            resetPath(false);
        }
    }

    /**
     * Buckets the number of scheduled events: none gives 0, 1 to 4 gives 1, and 5 or more gives 2.
     */
    public final byte getEffectLevel() {
        byte count;
        if (this.scheduledEvents != null) {
            count = (byte) this.scheduledEvents.size();
        } else {
            count = 0;
        }
        return count == 0 ? (byte) 0 : count < 5 ? (byte) 1 : (byte) 2;
    }

    /**
     * Destination tile set by moveToTile and reset by resetPath; tick treats equality with
     * tileColumn/tileRow as arrival.
     */
    public short destTileY;
    public short destTileX;
    /**
     * Pixel target for direct walking in mode 0 and for the snap when a path runs out.
     */
    public short destPixelX;
    public short destPixelY;
    /**
     * Tile recorded at the end of each tick once the resync moves the actor to a different tile.
     */
    public short lastTileRow;
    public short lastTileColumn;
    public boolean visible;
    public boolean inParty;
    public boolean marked;
    public boolean fixedFacing;
    public byte animDelay;
    /**
     * Event name to packed int (typeCode << 16 | effectId), created on the first scheduleEvent.
     */
    public Hashtable scheduledEvents;
    public int turnCounter;
    public boolean fightRequested;
    public byte castSeconds;
    /**
     * Frame time after which the next animation step is due.
     */
    private long nextFrameTime;
    public int experience;
    public int entryX;
    public int entryY;
    /**
     * Movement mode for tick: 0 direct pixel walk, 1 queued path with fight start, 2 pathfinder
     * walk, 3 static follow point.
     */
    public int moveState;
    public int baseSpeed;
    public int attackPower;
    public int defense;
    public int level;
    public int dropRate;
    public int skillLevel;
    public int stamina;
    /**
     * 16.16 fixed-point pixels per second, scaled by frameDelta in tick and moveOneStep.
     */
    public int moveSpeed;
    public byte spriteRow;
    public byte frameIndex;
    public byte colorIndex;
    public byte facingDir;
    public byte animFrame;
    public short spriteId;

    public EffectInstance attachedEffect;

    /**
     * Set by moveToTile when the destination tile changes; cleared once a path is computed, on
     * arrival, or by resetPath.
     */
    private boolean repathNeeded;

}
