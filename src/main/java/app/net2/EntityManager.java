/*
 * Keeps one static registry of game objects and one current target, and uses them for hit tests,
 * lookups by key, target selection and minimap drawing. Objects enter through add, which replaces
 * any entry with the same key and stops accepting entries at 200. remove also clears a matching
 * target and takes the object's view out of the current level's drawables. update ticks every
 * object, recomputes its inView flag from screen position and scene mode, then falls back to the
 * player when the target is lost. cycleTarget, selectNearest and chooseTarget read entities and
 * write target, while paint reads the same list to place minimap dots.
 */
package app.net2;

import com.device.graphics.effects.MinimapShade;
import app.game.GameScreen;
import app.canvas.Graphics;
import app.canvas.Image;
import app.render.Drawable;
import app.render.TextRenderer;
import app.ui.GameCanvas;
import app.ui.ImageLibrary;
import app.ui.Painter;
import game.world.LevelManager;

import java.util.Enumeration;
import java.util.Vector;

public final class EntityManager {
    /**
     * The selected actor, or null; setTarget, selectNearest, remove and reset write it, and remove
     * compares it to the removed object by key rather than by identity.
     */
    public static Actor target;
    /**
     * Registered objects in insertion order; list position decides which object wins an
     * overlapping hit test and where cycleTarget resumes, and add holds it to at most 200 entries.
     */
    public static Vector entities = new Vector(10);
    /**
     * Radius passed to isTargetable by cycleTarget, chooseTarget and update; it is compared
     * squared against the squared view distance.
     */
    public static int sightRange = 120;
    /**
     * Minimap pan, recomputed inside paint only on screens wider than 200; the overview image and
     * the entity and party dots are drawn before the recomputation, so they use the value left by
     * the previous paint call.
     */
    private static int mapOffsetX = 0;
    private static int mapOffsetY = 0;

    public static GameObject getEntity(int index) {
        // A negative index is not guarded and reaches Vector.elementAt, which throws for it.
        return index < entities.size() ? (GameObject) entities.elementAt(index) : null;
    }

    /**
     * Returns the first object in list order whose view rectangle strictly contains the point, so
     * a point exactly on an edge misses and earlier entries win where rectangles overlap; only
     * objects with a view and inView set are tested.
     */
    public static GameObject findEntityAt(int x, int y) {
        for (int index = 0; index < entities.size(); index++) {
            GameObject gameObject = (GameObject) entities.elementAt(index);
            if (gameObject.view != null && gameObject.inView) {
                Drawable drawable = gameObject.view;
                // View positions are 16.16 fixed point, so shifting right by 16 gives whole
                // pixels; posX 0x000A0000 with width 20 gives left 10 and right 30, which hits x
                // from 11 to 29.
                int left = drawable.posX >> 16;
                int top = drawable.posY >> 16;
                int right = drawable.width + left;
                int bottom = drawable.height + top;
                boolean hit = left < x && top < y && right > x && bottom > y;
                if (hit && gameObject != Player.getInstance()) {
                    // Kind 4 objects are cast to NpcSprite and skipped when their owner is the
                    // player instance, so the scan keeps looking past them.
                    if (gameObject.kind == 4) {
                        if (((NpcSprite) gameObject).owner != Player.instance) {
                            return gameObject;
                        }
                    } else if (hit) {
                        return gameObject;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear scan by key returning the first match; because add removes an existing entry with the
     * same key before appending, it leaves at most one entry per key.
     */
    public static GameObject findById(long key) {
        for (int index = 0; index < entities.size(); index++) {
            GameObject gameObject = (GameObject) entities.elementAt(index);
            if (key == gameObject.key) {
                return gameObject;
            }
        }
        return null;
    }

    public static void reset() {
        // The target is cleared along with the list, so no removed object stays selected.
        target = null;
        entities.removeAllElements();
    }

    /**
     * The minimap is a 64-pixel square at the top right; wider screens use a 6-pixel top and
     * 10-pixel right margin with a 65x65 clip and a filled circle, others use 1-pixel margins, a
     * border rectangle and a shaded fill.
     */
    public static void paint(Graphics graphics) {
        int mapTop;
        int mapLeft;
        if (GameScreen.screenWidth > 200) {
            mapTop = 6;
        } else {
            mapTop = 1;
        }
        if (GameScreen.screenWidth > 200) {
            mapLeft = (GameScreen.screenWidth - 64) - 10;
        } else {
            mapLeft = (GameScreen.screenWidth - 64) - 1;
        }
        // For a 240-pixel screen, mapLeft is 240 - 64 - 10 = 166 and mapTop is 6, so the centre
        // used for panning is (198, 38).
        int centerX = mapLeft + 32;
        int centerY = mapTop + 32;
        if (GameScreen.screenWidth > 200) {
            graphics.setClip(mapLeft, mapTop, 65, 65);
            graphics.setColorRgb(615303);
            graphics.fillArc(mapLeft, mapTop, 65, 65, 0, 360);
        }
        // Centres the level inside the 64-pixel square at the same one-sixteenth scale used for
        // dots; a level 512 wide shrinks to 32, leaving (64 - 32) >> 1 = 16 on each side.
        int originX = ((64 - (LevelManager.currentLevel.width >> 4)) >> 1) + 0;
        int originY = ((64 - (LevelManager.currentLevel.height >> 4)) >> 1) + 0;
        Image image = LevelManager.currentLevel.overviewImage;
        if (GameScreen.screenWidth <= 200) {
            graphics.setColorRgb(16711680);
            graphics.drawRect(mapLeft, mapTop, 64, 64);
            MinimapShade.createFor(graphics).applyColor();
            graphics.fillRect(mapLeft + 1, mapTop + 1, 63, 63);
        } else if (image != null) {
            graphics.drawImage(image, (mapLeft - 1) + mapOffsetX, (mapTop + 1) + mapOffsetY, 20);
        }
        Image icons = ImageLibrary.getInstance().getImage(ImageLibrary.SMALL_PIC, 0, 0);
        int dotX = 0;
        int dotY = 0;
        for (int index = 0; index < entities.size(); index++) {
            GameObject gameObject = (GameObject) entities.elementAt(index);
            if (gameObject != null && gameObject.view != null) {
                // Pixel position plus view offset, divided by 16, plus the centring origin; pixel
                // 160 with offset 0 and origin 16 gives dot 10 + 16 = 26.
                dotX = (((gameObject.view.posX >> 16) + gameObject.view.offsetX) >> 4) + originX;
                dotY = (((gameObject.view.posY >> 16) + gameObject.view.offsetY) >> 4) + originY;
                // skip entities that fall outside the 64x64 minimap
                if (dotX <= 0 || dotY <= 0 || dotX >= 64 || dotY >= 64) {
                    continue;
                }
            } else {
                continue;
            }
            // The two icon conditions cannot both hold, since one needs flipped false and the
            // other flipped true, so each entity gets at most one dot.
            if (gameObject.kind == 2 && !gameObject.flipped) {
                Painter.drawFrame(graphics, icons, 10, 0, 5, 5, 0, dotX + mapLeft + mapOffsetX, dotY + mapTop + mapOffsetY, 3);
            }
            if (gameObject.flipped && gameObject.kind != 1) {
                Painter.drawFrame(graphics, icons, 0, 0, 5, 5, 0, dotX + mapLeft + mapOffsetX, dotY + mapTop + mapOffsetY, 3);
            }
        }
        // Only the four party slots are checked, and a member is drawn only when its turnCounter
        // equals the player's.
        for (int index = 0; index < 4; index++) {
            Actor member = Player.getInstance().party[index];
            if (member != null && member.view != null && member.turnCounter == Player.getInstance().turnCounter) {
                dotX = (((member.view.posX >> 16) + member.view.offsetX) >> 4) + originX;
                dotY = (((member.view.posY >> 16) + member.view.offsetY) >> 4) + originY;
                Painter.drawFrame(graphics, icons, 5, 0, 5, 5, 0, dotX + mapLeft + mapOffsetX, dotY + mapTop + mapOffsetY, 3);
            }
        }
        // dotX and dotY now hold the player's position; without a player view they keep whatever
        // the last loop iteration left, and the arrow below is drawn there.
        if (Player.playerView() != null) {
            dotX = (((Player.playerView().posX >> 16) + Player.playerView().offsetX) >> 4) + originX;
            dotY = (((Player.playerView().posY >> 16) + Player.playerView().offsetY) >> 4) + originY;
        }
        if (Player.getInstance().view != null) {
            int playerTransform = 0;
            // Facing 3, or a negative remainder, keeps transform 0.
            switch (Player.getInstance().view.facing % 4) {
                case 0:
                    playerTransform = Painter.markerTransform0;
                    break;
                case 1:
                    playerTransform = Painter.markerTransform1;
                    break;
                case 2:
                    playerTransform = Painter.markerTransform2;
                    break;
            }
            if (GameScreen.screenWidth > 200) {
                // Pans the map against the player's distance from the centre by 12/32 of that
                // distance; a player dot at 210 with centre 198 gives -(12 * 12) / 32 = -144 / 32
                // = -4, because integer division truncates toward zero.
                mapOffsetX = (-(((dotX + mapLeft) - centerX) * 12)) / 32;
                mapOffsetY = (-(((dotY + mapTop) - centerY) * 12)) / 32;
            }
            Painter.drawFrame(graphics, icons, 7, 5, 8, 7, playerTransform, dotX + mapLeft + mapOffsetX, dotY + mapTop + mapOffsetY, 3);
            if (GameScreen.instance.mapMarkers != null) {
                int length = GameScreen.instance.mapMarkers.length;
                for (int index = 0; index < length; index++) {
                    // Marker coordinates are already at minimap scale, unlike entity positions, so
                    // only the origin and map corner are added; the shift pair leaves ordinary
                    // small values unchanged.
                    int markerX = ((GameScreen.instance.mapMarkers[index][0] << 4) >> 4) + mapLeft + originX;
                    int markerY = ((GameScreen.instance.mapMarkers[index][1] << 4) >> 4) + mapTop + originY;
                    TextRenderer textRenderer = TextRenderer.getInstance();
                    // Types 1 and 2 draw "!" and types 3 and 4 draw "?", each in one of two
                    // colours; the glyph is centred on half its character width and raised 12
                    // pixels, and any other type draws nothing.
                    switch (GameScreen.instance.mapMarkers[index][2]) {
                        case 1:
                            TextRenderer.drawStyledString(graphics, "!", (markerX - (textRenderer.charWidth('!') >> 1)) + mapOffsetX, (markerY - 12) + mapOffsetY, 2, -8355712, -16777216);
                            break;
                        case 2:
                            TextRenderer.drawStyledString(graphics, "!", (markerX - (textRenderer.charWidth('!') >> 1)) + mapOffsetX, (markerY - 12) + mapOffsetY, 2, -256, -16777216);
                            break;
                        case 3:
                            TextRenderer.drawStyledString(graphics, "?", (markerX - (textRenderer.charWidth('?') >> 1)) + mapOffsetX, (markerY - 12) + mapOffsetY, 2, -8355712, -16777216);
                            break;
                        case 4:
                            TextRenderer.drawStyledString(graphics, "?", (markerX - (textRenderer.charWidth('?') >> 1)) + mapOffsetX, (markerY - 12) + mapOffsetY, 2, -256, -16777216);
                            break;
                    }
                }
            }
            short[][] npcPositions = LevelManager.npcPositions;
            // A null position table counts as empty, so the loop simply does not run.
            int npcCount = npcPositions == null ? 0 : npcPositions.length;
            for (int index = 0; index < npcCount; index++) {
                int npcX = ((npcPositions[index][0] << 4) >> 4) + originX;
                int npcY = ((npcPositions[index][1] << 4) >> 4) + originY;
                Painter.drawFrame(graphics, icons, 0, 5, 7, 7, 0, npcX + mapLeft + mapOffsetX, npcY + mapTop + mapOffsetY, 3);
            }
            // Restores the full-screen clip narrowed to the map earlier on wide screens; when the
            // player has no view, this block is skipped and the narrower clip stays set.
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (GameScreen.screenWidth > 200) {
                // Four frames from frame set 248 are placed at x offsets 80 and 40 from the right
                // edge and y 2 and 39, each with its own index.
                GameScreen.gameData.drawFrame(graphics, 248, GameScreen.screenWidth - 80, 2, 0, 0);
                GameScreen.gameData.drawFrame(graphics, 248, GameScreen.screenWidth - 40, 2, 2, 0);
                GameScreen.gameData.drawFrame(graphics, 248, GameScreen.screenWidth - 80, 39, 1, 0);
                GameScreen.gameData.drawFrame(graphics, 248, GameScreen.screenWidth - 40, 39, 3, 0);
            }
        }
    }

    public static void add(GameObject gameObject) {
        // At 200 entries the object is dropped silently, including one that would have replaced an
        // existing key.
        if (entities.size() < 200) {
            if (findById(gameObject.key) != null) {
                // Removing first keeps keys unique and also clears a matching target and removes
                // the old view from the level; the new object goes to the end, so a re-added key
                // changes list order.
                remove(findById(gameObject.key));
            }
            entities.addElement(gameObject);
        }
    }

    /**
     * Ignores null, and ignores a flipped actor carrying flag 16. Clears the player's fightRequested
     * and needsRepath flags.
     */
    public static void setTarget(Actor actor, boolean clearKeys) {
        if (actor == null || (actor.flipped && actor.hasFlag(16))) {
            return;
        }
        // The target is assigned directly, and only the two player flags below are reset alongside
        // it.
        target = actor;
        Player.instance.fightRequested = false;
        Player.instance.needsRepath = false;
        // update passes false here so its fallback leaves input alone, while cycleTarget and
        // chooseTarget pass true.
        if (clearKeys) {
            GameScreen.instance.clearKeys();
        }
    }

    /**
     * Needs a player view, a visible object, not a flipped actor with flag 16, and not kind 10;
     * the object's screen position must lie inside the canvas inclusive of its edges, and its view
     * must be strictly closer than range.
     */
    public static boolean isTargetable(GameObject gameObject, int range) {
        if (Player.getInstance().view == null) {
            return false;
        }
        if (gameObject == null || !gameObject.isVisible()) {
            return false;
        }
        if (gameObject.flipped && (gameObject instanceof Actor) && ((Actor) gameObject).hasFlag(16)) {
            return false;
        }
        int x = gameObject.view.getX() - Player.getInstance().view.getX();
        int y = gameObject.view.getY() - Player.getInstance().view.getY();
        // With range 120, a difference of dx 72 and dy 96 gives 5184 + 9216 = 14400, which equals
        // 120 squared and so fails the strict comparison.
        return gameObject.kind != 10 && gameObject.getX() >= 0 && gameObject.getX() <= GameCanvas.screenWidth && gameObject.getY() >= 0 && gameObject.getY() <= GameCanvas.screenHeight && (x * x) + (y * y) < range * range;
    }

    public static int count() {
        return entities.size();
    }

    public static void remove(GameObject gameObject) {
        // Matching by key also clears the target when a different object carrying the same key is
        // removed.
        if (target != null && target.key == gameObject.key) {
            target = null;
        }
        // Drawable cleanup is skipped when no level or drawable list exists, but the entity is
        // still removed from the list.
        if (LevelManager.currentLevel != null && LevelManager.currentLevel.drawables != null) {
            LevelManager.currentLevel.drawables.remove(gameObject.view);
        }
        entities.removeElement(gameObject);
    }

    /**
     * Scans the whole list once, starting at the current target's slot or at 0 when the target is
     * absent, and wraps with modulo; the target itself is skipped by key, so the next eligible
     * entry after it wins and the target is unchanged when none qualifies.
     */
    public static void cycleTarget() {
        int targetIndex = entities.indexOf(target);
        int start = targetIndex < 0 ? 0 : targetIndex;
        int size = entities.size();
        // With an empty list the loop does not run, so the modulo never divides by zero.
        for (int step = 0; step < size; step++) {
            int index = (start + step) % size;
            GameObject gameObject = (GameObject) entities.elementAt(index);
            if (gameObject != null && gameObject.kind != 1 && (target == null || gameObject.key != target.key)
                    && isTargetable((Actor) gameObject, sightRange)
                    && (gameObject.kind != 4 || ((NpcSprite) gameObject).ownerId != Player.getInstance().key)
                    && gameObject.selectable) {
                setTarget((Actor) gameObject, true);
                break;
            }
        }
    }

    /**
     * Picks the closest unflipped, selectable kind 2 object with the vertical difference doubled;
     * dx 10, dy 10 scores 100 + 400 = 500 and loses to dx 20, dy 0 at 400. It ignores range and
     * writes target directly, so player flags and keys are left as they are, and it returns
     * whether the target changed.
     */
    public static boolean selectNearest() {
        Actor previous = target;
        CharacterSprite characterSprite = Player.getInstance().view;
        int size = entities.size();
        int bestDistance = Integer.MAX_VALUE;
        for (int index = 0; index < size; index++) {
            GameObject gameObject = (GameObject) entities.elementAt(index);
            if (!gameObject.flipped || !(gameObject instanceof Actor) || !((Actor) gameObject).hasFlag(16)) {
                if (gameObject.selectable) {
                    if (gameObject.kind == 2 && !gameObject.flipped) {
                        int x = characterSprite.getX() - gameObject.view.getX();
                        int y = (characterSprite.getY() - gameObject.view.getY()) << 1;
                        int distance = (x * x) + (y * y);
                        if (distance < bestDistance) {
                            target = (Actor) gameObject;
                            bestDistance = distance;
                        }
                    }
                }
            }
        }
        return previous != target;
    }

    /**
     * Gathers selectable, targetable candidates other than the player, kind 1 objects and NPCs
     * owned by the player; an unflipped kind 2 candidate on the player's tile wins outright, the
     * last such one in list order if several share the tile.
     */
    public static boolean chooseTarget() {
        Actor previous = target;
        Player player = Player.getInstance();
        Vector candidates = new Vector();
        int size = entities.size();
        boolean found = false;
        Actor chosen = null;
        for (int index = 0; index < size; index++) {
            GameObject gameObject = (GameObject) entities.elementAt(index);
            if ((!gameObject.flipped || !(gameObject instanceof Actor) || !((Actor) gameObject).hasFlag(16)) && gameObject.selectable && gameObject != player && gameObject.kind != 1 && isTargetable(gameObject, sightRange) && (gameObject.kind != 4 || ((NpcSprite) gameObject).owner != Player.instance)) {
                candidates.addElement(gameObject);
                // an enemy standing on the player's own tile wins outright
                if (gameObject.kind == 2 && !gameObject.flipped && gameObject.tileColumn == player.tileColumn && gameObject.tileRow == player.tileRow) {
                    chosen = (Actor) gameObject;
                    found = true;
                }
            }
        }
        // Otherwise the player's facing picks a cone: 0 keeps candidates with smaller Y, 1 larger
        // Y, 2 smaller X, 3 larger X, and 4 to 7 keep all; any other facing chooses nothing.
        if (!found) {
            switch (player.view.facing) {
                case 0: {
                    int candidateCount = candidates.size();
                    chosen = null;
                    int bestCost = 1000000;
                    for (int index = 0; index < candidateCount; index++) {
                        Actor candidate = (Actor) candidates.elementAt(index);
                        if (candidate.flipped && candidate.hasFlag(16)) {
                            continue;
                        }
                        // Facings 0 and 1 weight sideways distance by 4 and facings 2 and 3 weight
                        // distance along the other axis by 4. Unflipped kind 2 costs triple,
                        // flipped kind 2 double, other unflipped cost times 10 plus 320, and other
                        // flipped objects keep the base cost.
                        int cost = (Math.abs(player.view.getX() - candidate.view.getX()) << 2) + Math.abs(player.view.getY() - candidate.view.getY());
                        if (candidate.kind == 2) {
                            if (!candidate.flipped) {
                                cost *= 3;
                            } else {
                                cost <<= 1;
                            }
                        } else if (!candidate.flipped) {
                            cost = (cost * 10) + 320;
                        }
                        // The strict comparison keeps the earlier candidate on a tie; for facing
                        // 0, an unflipped kind 2 at dx 5, dy 20 costs (20 + 20) * 3 = 120 and
                        // beats a non-kind-2 at dx 0, dy 10 costing 10 * 10 + 320 = 420.
                        if (bestCost > cost && player.view.getY() > candidate.view.getY()) {
                            bestCost = cost;
                            chosen = candidate;
                        }
                    }
                    break;
                }
                case 1: {
                    int candidateCount = candidates.size();
                    chosen = null;
                    int bestCost = 1000000;
                    for (int index = 0; index < candidateCount; index++) {
                        Actor candidate = (Actor) candidates.elementAt(index);
                        if (candidate.flipped && candidate.hasFlag(16)) {
                            continue;
                        }
                        int cost = (Math.abs(player.view.getX() - candidate.view.getX()) << 2) + Math.abs(player.view.getY() - candidate.view.getY());
                        if (candidate.kind == 2) {
                            if (!candidate.flipped) {
                                cost *= 3;
                            } else {
                                cost <<= 1;
                            }
                        } else if (!candidate.flipped) {
                            cost = (cost * 10) + 320;
                        }
                        if (bestCost > cost && player.view.getY() < candidate.view.getY()) {
                            bestCost = cost;
                            chosen = candidate;
                        }
                    }
                    break;
                }
                case 2: {
                    int candidateCount = candidates.size();
                    chosen = null;
                    int bestCost = 1000000;
                    for (int index = 0; index < candidateCount; index++) {
                        Actor candidate = (Actor) candidates.elementAt(index);
                        if (candidate.flipped && candidate.hasFlag(16)) {
                            continue;
                        }
                        int cost = Math.abs(player.view.getX() - candidate.view.getX()) + (Math.abs(player.view.getY() - candidate.view.getY()) << 2);
                        if (candidate.kind == 2) {
                            if (!candidate.flipped) {
                                cost *= 3;
                            } else {
                                cost <<= 1;
                            }
                        } else if (!candidate.flipped) {
                            cost = (cost * 10) + 320;
                        }
                        if (bestCost > cost && player.view.getX() > candidate.view.getX()) {
                            bestCost = cost;
                            chosen = candidate;
                        }
                    }
                    break;
                }
                case 3: {
                    int candidateCount = candidates.size();
                    chosen = null;
                    int bestCost = 1000000;
                    for (int index = 0; index < candidateCount; index++) {
                        Actor candidate = (Actor) candidates.elementAt(index);
                        if (candidate.flipped && candidate.hasFlag(16)) {
                            continue;
                        }
                        int cost = Math.abs(player.view.getX() - candidate.view.getX()) + (Math.abs(player.view.getY() - candidate.view.getY()) << 2);
                        if (candidate.kind == 2) {
                            if (!candidate.flipped) {
                                cost *= 3;
                            } else {
                                cost <<= 1;
                            }
                        } else if (!candidate.flipped) {
                            cost = (cost * 10) + 320;
                        }
                        if (bestCost > cost && player.view.getX() < candidate.view.getX()) {
                            bestCost = cost;
                            chosen = candidate;
                        }
                    }
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7: {
                    int candidateCount = candidates.size();
                    chosen = null;
                    int bestCost = 1000000;
                    for (int index = 0; index < candidateCount; index++) {
                        Actor candidate = (Actor) candidates.elementAt(index);
                        if (candidate.flipped && candidate.hasFlag(16)) {
                            continue;
                        }
                        int cost = Math.abs(player.view.getX() - candidate.view.getX()) + Math.abs(player.view.getY() - candidate.view.getY());
                        if (candidate.kind == 2) {
                            if (!candidate.flipped) {
                                cost *= 3;
                            } else {
                                cost <<= 1;
                            }
                        } else if (!candidate.flipped) {
                            cost = (cost * 10) + 320;
                        }
                        if (bestCost > cost) {
                            bestCost = cost;
                            chosen = candidate;
                        }
                    }
                    break;
                }
                default:
                    chosen = null;
                    break;
            }
        }
        // When nothing qualifies the previous target is kept, or the player when there was none.
        if (chosen == null) {
            chosen = previous == null ? player : previous;
        }
        // With no real previous target the choice is taken at once; otherwise it is considered
        // only while the previous target is unflipped, and a flipped previous target stays
        // selected.
        if (previous == null || previous == player) {
            setTarget(chosen, true);
        } else if (!previous.flipped) {
            // Facings 0 and 1 weight X by 4 and Y by 1, facings 2 and 3 weight X by 1 and Y by 4,
            // and other facings weight both by 4.
            int weightX = 4;
            if (player.view.facing == 2 || player.view.facing == 3) {
                weightX = 1;
            }
            int weightY = 4;
            if (player.view.facing == 0 || player.view.facing == 1) {
                weightY = 1;
            }
            // Switches only when the chosen actor is strictly nearer under these weights; for
            // facing 0, a previous target at dx 10, dy 30 scores 70 and one at dx 0, dy 50 scores
            // 50, so the new one is taken.
            if ((Math.abs(player.view.getX() - previous.view.getX()) * weightX) + (Math.abs(player.view.getY() - previous.view.getY()) * weightY) > (weightX * Math.abs(player.view.getX() - chosen.view.getX())) + (weightY * Math.abs(player.view.getY() - chosen.view.getY()))) {
                setTarget(chosen, true);
            }
        }
        // setTarget may still refuse the chosen actor, so the result compares the field itself
        // rather than chosen.
        return target != previous;
    }

    /**
     * Each object is ticked before its screen position is read, so inView reflects the position
     * after this tick, and anything outside the screen bounds is marked out of view.
     */
    public static void update() {
        for (Enumeration elements = entities.elements(); elements.hasMoreElements(); ) {
            GameObject gameObject = (GameObject) elements.nextElement();
            gameObject.tick();
            if (gameObject.getX() >= 0 && gameObject.getX() <= GameScreen.screenWidth && gameObject.getY() >= 0 && gameObject.getY() <= GameScreen.screenHeight) {
                if (gameObject.kind == 4) {
                    // In scene mode 2, kind 4 objects stay visible only when owned by the player;
                    // in every other mode they are visible on screen.
                    if (GameObject.sceneMode == 2 && ((NpcSprite) gameObject).owner != Player.getInstance()) {
                        gameObject.inView = false;
                    } else {
                        gameObject.inView = true;
                    }
                } else if (gameObject.key != Player.instance.key) {
                    // In scene mode 2 other objects need to be a party member, kind 2 or flipped
                    // to stay visible, while kind 1 objects and every object in other modes remain
                    // visible.
                    if (GameObject.sceneMode == 2 && gameObject.kind != 1) {
                        if (Player.instance.findMember(gameObject.key) != null || gameObject.kind == 2 || gameObject.flipped) {
                            gameObject.inView = true;
                        } else {
                            gameObject.inView = false;
                        }
                    } else if (GameObject.sceneMode != 2) {
                        gameObject.inView = true;
                    } else {
                        gameObject.inView = true;
                    }
                } else if (gameObject.key == Player.instance.key) {
                    gameObject.inView = true;
                }
            } else {
                gameObject.inView = false;
            }
        }
        // A lost or untargetable target falls back to the player, unless findChild("pkg") returns
        // an object.
        if (target == null || !target.isVisible() || !isTargetable(target, sightRange)) {
            if (GameScreen.instance.findChild("pkg") != null) {
                return;
            }
            // The fallback passes false so held keys are left as they are.
            setTarget(Player.getInstance(), false);
        }
    }
}
