/*
 * Decodes incoming packets of one network group and encodes outgoing payloads for it. handlePacket
 * wraps the bytes in a DataInputStream, discards a leading short, then switches on the packet
 * type. Each case reads its fields in a fixed order and writes them into the shared Player,
 * GameScreen, EntityManager and EffectRegistry state, so the read order must match the sender's
 * layout exactly. Most per-entity cases look an actor up by its long key in EntityManager and fall
 * back to the party list kept by Player. buildBody works the other way, and several of its layouts
 * mirror decoder cases: the volume bytes, settings 13 to 19 and the slot grid.
 */
package app.net2;

import app.game.GameData;
import app.game.GameScreen;
import app.ui.TextMetrics;
import effect.EffectRegistry;
import game.world.LevelManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import net.PacketGroupHandler;

/**
 * Reads and writes the binary payloads of the game's network packets. This
 * singleton decodes incoming packets by type and builds the payloads of
 * outgoing packets.
 * 
 * <p>
 * This handler implements the connection interface. Incoming packets update
 * the player, the other actors, party members, effects and the game screen,
 * covering status, equipment changes, movement actions and various game events.
 * </p>
 * 
 */
public final class PacketHandler implements PacketGroupHandler {

    /**
     * Created on the first getInstance call and reused after that, so every caller shares one
     * handler.
     */
    private static PacketHandler instance;

    /**
     * getGroup returns this value, so changing this public static field changes the group the
     * handler reports.
     */
    public static byte group = 2;

    /**
     * Private constructor to enforce singleton pattern.
     *
     * <p>
     * Initializes a new PacketHandler instance. Since this is a singleton class,
     * users must access it via {@link #getInstance()}.
     * </p>
     *
     */
    private PacketHandler() {
    }

    /**
     * Gets the singleton instance of PacketHandler.
     * 
     * <p>
     * Returns the single instance of PacketHandler, creating it if it doesn't
     * already exist.
     * </p>
     * 
     * 
     * @return the singleton PacketHandler instance
     */
    public static PacketHandler getInstance() {
        if (instance == null) {
            instance = new PacketHandler();
        }
        return instance;
    }

    /**
     * Handles a received packet.
     * 
     * <p>
     * Skips the packet header, then reads the payload according to the packet
     * type and applies it to the game state, including player status, equipment
     * changes, movement actions, effects and party members.
     * </p>
     * 
     * 
     * @param type the packet type
     * @param data the raw binary packet data
     * @throws IOException if reading the packet data fails
     */
    @Override
    public final void handlePacket(short type, byte[] data) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        // packet header, not used here
        dis.readShort();
        // Unknown types fall through without reading anything past the header short, and the
        // streams are still closed at the end.
        switch (type) {
            case 768:
                // Input is enabled only after the player has been loaded from the stream, so input
                // never acts on half-read player state.
                Player.getInstance().loadFromStream(dis);
                GameScreen.instance.setInputEnabled(true);
                break;

            case 769:
                int spawnX = dis.readInt();
                int spawnY = dis.readInt();
                Player.getInstance().spawnAt(spawnX, spawnY);
                break;

            case 770:
                Player.instance.spriteId = dis.readShort();
                Player.instance.expCurrent = dis.readInt();
                Player.instance.expMax = dis.readInt();
                // When a screen is open, only the extraMode counter is advanced. Effect 5 starts
                // on the player's own view only when no screen is open.
                if (GameScreen.instance.getCurrentScreen() != null) {
                    Player.extraMode++;
                } else {
                    EffectRegistry.startEffectAt(Player.playerView(),
                            Player.playerView(), -1, 5, false,
                            Player.playerView().facing, 0);
                }

                break;

            case 771:
                Player.instance.level = dis.readInt();
                Player.instance.dropRate = dis.readInt();
                break;

            case 772:
                Player.instance.expCurrent = dis.readInt();
                break;

            case 773:
                Player.instance.applyStatusFlag(dis.readByte());
                break;

            case 774:
                Player.instance.experience = dis.readInt();
                break;

            case 775:
                Player.instance.baseSpeed = dis.readInt();
                break;

            case 777:
                // Assigned to the static range field, not to the instance, so the value is shared
                // by every use of Player.range.
                Player.range = dis.readByte();
                break;

            case 778:
                int posX = dis.readInt();
                int posY = dis.readInt();
                Player.getInstance().spawnAt(posX, posY);
                break;

            case 779:
                Player.getInstance().readWaypoints(dis);
                GameScreen.instance.setInputEnabled(true);
                break;

            case 780:
                Player.getInstance().abortMove();
                break;

            case 782:
                // Reads exactly seven bytes into settings indices 13 to 19. buildBody type 775
                // writes the same range back in the same order.
                for (int i = 13; i < 20; i++) {
                    GameScreen.instance.settings[i] = dis.readByte();
                }

                break;

            case 783:
                // The row count is a signed byte and drives both array sizes below. A stored page
                // past the new last row is clamped to rowCount - 1, and its angle is reset.
                byte rowCount = dis.readByte();
                if (Player.getInstance().page >= rowCount) {
                    Player.getInstance().page = rowCount - 1;
                    Player.getInstance().angle = 0.0D;
                }

                Player.getInstance().rows = rowCount;
                // Nine entries per row: rowCount 3 gives 27 strings, all read in order below.
                Player.getInstance().extraSlots = new String[Player.getInstance().rows
                        * 9];

                for (int i = 0; i < Player.instance.extraSlots.length; i++) {
                    String slot = dis.readUTF();

                    // An empty slot, or a "0"-prefixed slot whose numeric rest is above 19,
                    // becomes the literal string "null". For example, "021" is replaced, while
                    // "07" and "5" are kept.
                    if (slot.equals("")
                            || (slot.startsWith("0") && (Short.parseShort(slot
                            .substring(1, slot.length())) > 19))) {
                        Player.instance.extraSlots[i] = "null";
                    } else {
                        Player.instance.extraSlots[i] = slot;
                    }
                }

                // pageCount is one more than rowCount, and slots has four entries per page.
                // rowCount 3 gives pageCount 4 and 16 slots.
                Player.getInstance().pageCount = (byte) (rowCount + 1);
                Player.getInstance().slots = new String[Player.getInstance()
                        .pageCount << 2];

                // The first eight slots come straight from extraSlots 0 to 7. This needs rowCount
                // to be at least 1, so that extraSlots has at least nine entries and slots at
                // least eight.
                for (int i = 0; i < 8; i++) {
                    Player.getInstance().slots[i] = Player.getInstance().extraSlots[i];
                }

                // Addition binds tighter than the shift, so the target index is ((i + 1) << 2) +
                // j. With rowCount 3, row 1 copies extraSlots 9 to 12 into slots 8 to 11, and row
                // 2 copies extraSlots 18 to 21 into slots 12 to 15. Columns 4 to 8 of those rows
                // stay only in extraSlots.
                for (int i = 1; i < rowCount; i++) {
                    for (int j = 0; j < 4; j++) {
                        Player.getInstance().slots[(i + 1 << 2)
                                + j] = Player.getInstance().extraSlots[i
                                * 9 + j];
                    }
                }

                Player.instance.resetCooldowns();
                break;

            case 784:
                byte slot = dis.readByte();
                String item = dis.readUTF();
                // An update is applied only when the index is within slots and the item passes the
                // same "0"-prefix filter used by type 783. Rejected updates are ignored instead of
                // being turned into "null".
                if (slot >= 0 && slot < Player.instance.slots.length
                        && (!item.startsWith("0")
                        || (Short.parseShort(item.substring(1, item.length())) <= 19))) {
                    Player.instance.slots[slot] = item;
                }
                break;

            case 785:
                // Reads six bytes into settings indices 4 to 9.
                for (int i = 4; i < 10; i++) {
                    GameScreen.instance.settings[i] = dis.readByte();
                }

                break;

            case 786:
                // Integer division maps a received level to a small step: 50 becomes (50 + 10) /
                // 30 = 2, and any value from 0 to 19 becomes 0. buildBody type 772 maps the steps
                // back as step * 30 - 10, clamped at 0.
                Player.getInstance().firstVolume = (byte) ((dis.readByte() + 10) / 30);
                Player.getInstance().secondVolume = (byte) ((dis.readByte() + 10) / 30);
                break;

            case 787:
                Player.instance.castSeconds = dis.readByte();
                break;

            case 788:
                // The number of strings read equals the length of quickSlots, so the sender must
                // send exactly that many.
                for (int i = 0; i < Player.getInstance().quickSlots.length; i++) {
                    Player.getInstance().quickSlots[i] = dis.readUTF();
                }

                // Unlike type 12547, this reload also resets the quick-slot cooldowns.
                Player.getInstance().resetQuickCooldowns();
                break;

            case 789:
                Player.getInstance().showPrompt = dis.readBoolean();
                break;

            case 790:
                Player.getInstance().readCameraPan(dis);
                break;

            case 791:
                // A received 0 means active, and any other byte means inactive.
                Player.getInstance().setActive(dis.readByte() == 0);
                break;

            case 792:
                LevelManager.currentLevel.setSpriteFrameRange(dis.readShort(),
                        dis.readByte(), dis.readByte());
                break;

            case 793:
                // The action byte is read before the null check, so the stream is consumed the
                // same way whether or not the actor is known.
                long key = dis.readLong();
                Actor subject = (Actor) EntityManager.findById(key);
                byte action = dis.readByte();
                if (subject != null) {
                    // Action 1 applies status flag 16. Any other value applies flag 1048576. For
                    // the local player, suppressDeathDialog is set to match, and type 5888 later
                    // reads it before opening the death screen.
                    if (action == 1) {
                        if (subject.key == Player.getInstance().key) {
                            Player.getInstance().suppressDeathDialog = true;
                        }

                        subject.applyStatusFlag(16);
                    } else {
                        if (subject.key == Player.getInstance().key) {
                            Player.getInstance().suppressDeathDialog = false;
                        }

                        subject.applyStatusFlag(1048576);
                    }
                }
                break;

            case 794:
                key = dis.readLong();
                Actor source = (Actor) EntityManager.findById(key);
                if (source != null) {
                    source.typeId = dis.readShort();
                    // A typeId of -1 restores appearance from payload. Any other id first stores
                    // the current appearance in payload and then applies the id to the view, so a
                    // later -1 can bring the earlier look back.
                    if (source.typeId == -1) {
                        source.appearance = source.payload;
                    } else {
                        source.payload = source.appearance;
                        source.view.applyAppearance(source.typeId);
                    }
                }
                break;

            case 795:
                key = dis.readLong();
                source = (Actor) EntityManager.findById(key);
                // Both keys and the animation byte are read before any check, so a missing actor
                // or view leaves nothing unread.
                Actor target = (Actor) EntityManager.findById(dis.readLong());
                byte anim = dis.readByte();
                if (source != null && source.view != null && target != null) {
                    Actor.faceOpponent(source, target);
                    source.view.setState(anim, source.kind);
                }
                break;

            case 796:
                // A received 0 enables the static flag, and any other byte disables it.
                GameScreen.enabled = dis.readByte() == 0;
                break;

            case 797:
                GameScreen.instance.settings[1] = dis.readByte();
                // Keeps sceneMode equal to settings[1]. buildBody type 794 sends settings[1] only
                // after the two have diverged.
                GameObject.sceneMode = GameScreen.instance.settings[1];
                break;

            case 1024:
                // The first payload byte selects which kind of sprite the rest of the stream
                // describes. Unlisted sub-types read nothing further.
                switch (dis.readByte()) {
                    case 0:
                        LabelSprite labelSprite = new LabelSprite();
                        labelSprite.loadFromStream(dis);
                        // A label sprite is used only when a party member with the same key
                        // already exists. It then replaces that member, keeping its turn counter
                        // and becoming visible if the old member was visible.
                        Actor existing = Player.instance.findMember(labelSprite.key);
                        if (existing != null) {
                            if (existing.visible) {
                                labelSprite.visible = true;
                            }
                            labelSprite.turnCounter = existing.turnCounter;
                            Player.instance.removeMember(labelSprite.key);
                            Player.instance.addMember(labelSprite);
                        }

                        break;

                    case 1:
                        BlinkingSprite bs = new BlinkingSprite();

                        try {
                            if (bs.view == null) {
                                bs.view = new CharacterSprite(bs);
                            }

                            bs.key = dis.readLong();
                            short spriteX = dis.readShort();
                            short spriteY = dis.readShort();
                            bs.flipped = dis.readByte() == 1;
                            bs.label = dis.readUTF();
                            bs.typeId = dis.readShort();
                            // The color travels as a hex string. ORing with -16777216 sets the top
                            // eight bits of the parsed int, so for example "8800" becomes
                            // 0xFF008800.
                            bs.textColor = Integer.parseInt(dis.readUTF(), 16)
                                    | -16777216;
                            bs.view.setPosition(spriteX, spriteY, 16, 16);
                            // Tile coordinates are the pixel position divided by 16 via the shift:
                            // pixel x 100 gives column 6.
                            bs.tileColumn = (short) (bs.view.getX() >> 4);
                            bs.tileRow = (short) (bs.view.getY() >> 4);
                            EntityManager.add(bs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 2:
                    case 5:
                        // Sub-types 2 and 5 share one reader, and the handler keeps no reference
                        // to the resulting sprite.
                        new EffectSprite().loadFromStream(dis);
                        break;

                    case 4:
                        new NpcSprite(dis);
                        break;
                }

                break;

            case 1025:
                key = dis.readLong();
                // The player's own key is never removed. Other actors first drop their effects and
                // any attached effect, so no effect is left pointing at a removed entity.
                if (key != Player.getInstance().key) {
                    GameObject removed = EntityManager.findById(key);
                    if (removed != null) {
                        if (removed instanceof Actor) {
                            ((Actor) removed).clearEffects();
                            if (((Actor) removed).attachedEffect != null) {
                                EffectRegistry.removeEffect(((Actor) removed).attachedEffect);
                            }
                        }
                        EntityManager.remove(removed);
                    }

                }
                break;

            case 1026:
                key = dis.readLong();
                GameObject mover = EntityManager
                        .findById(key);
                short newX;
                short newY;
                if (mover != null) {
                    // World entities of kind 5 are not moved here. Other world entities get a
                    // pixel position set directly, while party members found through the fallback
                    // go through spawnAt instead.
                    if (((Actor) mover).kind != 5) {
                        newX = dis.readShort();
                        newY = dis.readShort();
                        ((Actor) mover).setPixelPosition(newX,
                                newY);
                    }
                } else {
                    mover = Player.instance.findMember(key);
                    if (mover != null) {
                        newX = dis.readShort();
                        newY = dis.readShort();
                        ((Actor) mover).spawnAt(newX, newY);
                    }
                }
                break;

            case 1027:
                key = dis.readLong();
                GameObject entity = EntityManager
                        .findById(key);
                // A world entity gets the new sprite id plus effect 5 on its own view. A party
                // member only gets the sprite id.
                if (entity != null) {
                    ((Actor) entity).spriteId = dis.readShort();
                    EffectRegistry.startEffectAt(((Actor) entity).view,
                            ((Actor) entity).view, -1, 5, false,
                            ((Actor) entity).view.facing, 0);
                } else {
                    entity = Player.instance.findMember(key);
                    if (entity != null) {
                        ((Actor) entity).spriteId = dis.readShort();
                    }
                }
                break;

            case 1028:
                key = dis.readLong();
                Actor actor = (Actor) EntityManager
                        .findById(key);
                if (actor != null) {
                    actor.facingDir = dis.readByte();
                    // facingDir is read for every world actor. The frame and sprite row follow
                    // only for kinds 0 and 5, and kind 5 also carries an animation delay byte.
                    if (actor.kind == 5 || actor.kind == 0) {
                        actor.animFrame = dis.readByte();
                        actor.spriteRow = dis.readByte();
                        if (actor.kind == 5) {
                            actor.animDelay = dis.readByte();
                        }
                    }
                } else {
                    // Party members not present in EntityManager always carry all three fields.
                    actor = Player.instance.findMember(key);
                    if (actor != null) {
                        actor.facingDir = dis.readByte();
                        actor.animFrame = dis.readByte();
                        actor.spriteRow = dis.readByte();
                    }
                }

                // Runs whether the actor was found in the world, in the party or not at all, as
                // long as the key is the local player's.
                if (key == Player.getInstance().key) {
                    Player.getInstance().recalcLimits();
                }
                break;

            case 1029:
                key = dis.readLong();
                actor = (Actor) EntityManager
                        .findById(key);
                if (actor != null) {
                    // Each following byte encodes one flag change: the low bit chooses set or
                    // clear, and the higher bits give the flag index.
                    byte flagCount = dis.readByte();

                    for (byte i = 0; i < flagCount; i++) {
                        // low bit: set or clear; remaining bits: flag index
                        int flagByte = dis.readByte();
                        // The mask limits the index to 0 to 255. A byte of 9 (binary 1001) has its
                        // low bit set and gives index 4.
                        int flagIndex = flagByte >> 1 & 0xff;
                        if ((flagByte | 1) == flagByte) {
                            // Index 1 maps to the value 1 rather than to the shift result, because
                            // 2 << 0 would give 2.
                            if (flagIndex == 1) {
                                actor.applyStatusFlag(flagIndex);
                            } else {
                                // 2 << (index - 1) equals 1 << index, so index 4 applies 16. For
                                // index 0, Java masks the shift count to 31 and the result is 0.
                                actor.applyStatusFlag(2 << flagIndex - 1);
                            }
                        } else if (flagIndex != 1) {
                            // -1 ^ x is the bitwise complement of x, so index 4 with the low bit
                            // clear removes bit value 16 from flags.
                            actor.flags &= -1 ^ 2 << flagIndex - 1;
                        } else {
                            // For index 1, the clear path subtracts one from flags and requests a
                            // repaint instead of masking.
                            actor.flags--;
                            GameScreen.instance.repaint();
                        }
                    }
                }
                break;

            case 1030:
                key = dis.readLong();
                actor = (Actor) EntityManager
                        .findById(key);
                if (actor != null) {
                    actor.experience = dis.readInt();
                }
                break;

            case 1031:
                key = dis.readLong();
                actor = (Actor) EntityManager
                        .findById(key);
                if (actor != null) {
                    actor.baseSpeed = dis.readInt();
                }
                break;

            case 1032:
                key = dis.readLong();
                actor = (Actor) EntityManager
                        .findById(key);
                if (actor != null) {
                    actor.flipped = dis.readByte() == 1;
                }
                break;

            case 1034:
                key = dis.readLong();
                // The trailing byte and string are consumed only when the key resolves to an
                // entity, and their values are not used.
                if ((EffectSprite) EntityManager.findById(key) != null) {
                    dis.readByte();
                    dis.readUTF();
                }
                break;

            case 1035:
                key = dis.readLong();
                actor = (Actor) EntityManager
                        .findById(key);
                if (actor != null && actor.view != null) {
                    actor.view.renderMode = dis.readByte();
                    // Entries decoded as 99 leave the existing appearance value in place. The loop
                    // stops at the shorter of the two arrays, so decoded {3, 99, 7} over {1, 2, 5,
                    // 4} gives {3, 2, 7, 4}.
                    byte[] decoded = GameData
                            .decodeTriplets(dis.readUTF());

                    for (int i = 0; i < decoded.length && i < actor.appearance.length; i++) {
                        if ((decoded[i]) != 99) {
                            actor.appearance[i] = decoded[i];
                        }
                    }
                }
                break;

            case 1036:
                key = dis.readLong();
                actor = (Actor) EntityManager
                        .findById(key);
                if (actor != null && actor.view != null) {
                    actor.view.titleText = dis.readUTF();
                    // An empty title is stored as null rather than as an empty string.
                    if ("".equals(actor.view.titleText)) {
                        actor.view.titleText = null;
                    }
                }
                break;

            case 1037:
                key = dis.readLong();
                actor = (Actor) EntityManager
                        .findById(key);
                if (actor != null && actor.view != null) {
                    actor.view.nameText = dis.readUTF();
                    // As with titles, an empty name is stored as null.
                    if ("".equals(actor.view.nameText)) {
                        actor.view.nameText = null;
                    }
                }
                break;

            case 1038:
                key = dis.readLong();
                actor = (Actor) EntityManager
                        .findById(key);
                if (actor != null) {
                    // Multiplication binds before the shift: a received 3 gives 30 << 16 =
                    // 1966080.
                    actor.moveSpeed = (dis.readByte() * 10 << 16);
                }
                break;

            case 1039:
                // The cast mode comes before the effect key, and one byte after the key is skipped
                // in every mode.
                byte castMode = dis.readByte();
                key = dis.readLong();
                dis.readByte();
                short effectId;
                short effectX;
                short effectY;
                switch (castMode) {
                    case 0:
                        effectId = dis.readShort();
                        effectX = dis.readShort();
                        effectY = dis.readShort();
                        // Mode 0 places the effect at explicit coordinates and anchors it to the
                        // local player's view. A key of -1 passes false as the keyed argument.
                        EffectRegistry.startEffect(effectX, effectY, key,
                                effectId, Player.getInstance().view,
                                key != -1, 0, 0);
                        break;

                    case 1:
                        effectId = dis.readShort();
                        Actor caster = (Actor) EntityManager.findById(dis.readLong());
                        if (caster != null && caster.view != null) {
                            effectX = dis.readShort();
                            effectY = dis.readShort();
                            // hitEffectId is reset on the caster's view just before its effect
                            // starts.
                            caster.view.hitEffectId = -1;
                            EffectRegistry.startEffect(effectX, effectY, key,
                                    effectId, caster.view, key != -1, 0, 0);
                        }
                        break;

                    case 2:
                        effectId = dis.readShort();
                        Actor origin = (Actor) EntityManager.findById(dis.readLong());
                        Actor destination = (Actor) EntityManager.findById(dis.readLong());
                        // Mode 2 needs both endpoints and their views. It runs from the origin to
                        // the destination, using the origin's facing.
                        if (origin != null && origin.view != null && destination != null && destination.view != null) {
                            EffectRegistry.startEffectAt(origin.view,
                                    destination.view, key, effectId, key != -1,
                                    origin.view.facing, 0);
                        }
                        break;

                    case 3:
                    case 4:
                        effectId = dis.readShort();
                        Actor bearer = (Actor) EntityManager.findById(dis.readLong());
                        if (bearer != null && bearer.view != null) {
                            EffectRegistry.startEffectAt(bearer.view,
                                    bearer.view, key, effectId, key != -1,
                                    bearer.view.facing, 0);
                            // Only keyed effects are recorded in the bearer's effectTokens. A key
                            // of -1 starts the effect without keeping a token.
                            if (key != -1) {
                                bearer.effectTokens.addElement(new Long(key));
                            }
                        }
                }
                break;

            case 1041:
                key = dis.readLong();
                actor = (Actor) EntityManager
                        .findById(key);
                if (actor != null) {
                    actor.defense = dis.readInt();
                }
                break;

            case 1043:
                key = dis.readLong();
                EntityManager.findById(key);
                break;

            case 1044:
                key = dis.readLong();
                actor = (Actor) EntityManager
                        .findById(key);
                if (actor != null && actor.view != null) {
                    actor.view.renderMode = dis.readByte();
                    byte[] decoded = GameData
                            .decodeTriplets(dis.readUTF());

                    // Same overlay as type 1035: entries decoded as 99 keep the current appearance
                    // value.
                    for (int i = 0; i < decoded.length && i < actor.appearance.length; i++) {
                        if ((decoded[i]) != 99) {
                            actor.appearance[i] = decoded[i];
                        }
                    }
                }
                break;

            case 1046:
                Player.getInstance().readInit(dis);
                break;

            case 1048:
                key = dis.readLong();
                Actor colored = (Actor) EntityManager
                        .findById(key);
                short colorIndex;
                // The color byte is read only for EffectSprite entities. An index outside the
                // colors array leaves typeId and bounds unchanged.
                if (colored != null && colored instanceof EffectSprite) {
                    colorIndex = dis.readByte();
                    if (colorIndex >= 0
                            && colorIndex < ((EffectSprite) colored).colors.length) {
                        colored.typeId = ((EffectSprite) colored).colors[colorIndex];
                        ((EffectSprite) colored).measureBounds();
                    }
                }
                break;

            case 1049:
                key = dis.readLong();
                entity = EntityManager
                        .findById(key);
                if (entity != null && entity instanceof EffectSprite) {
                    EffectSprite effect = (EffectSprite) entity;

                    // A read failure here is printed and swallowed, so handlePacket still returns
                    // normally.
                    try {
                        effect.spriteId = dis.readShort();
                        effect.facingDir = dis.readByte();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 1050:
                EffectRegistry.removeEffectById(dis.readLong());
                break;

            case 1051:
                key = dis.readLong();
                entity = EntityManager
                        .findById(key);
                if (entity != null) {
                    ((Actor) entity).setDirection(dis.readByte());
                }
                break;

            case 1280:
                key = dis.readLong();
                entity = EntityManager
                        .findById(key);
                // The popup is added with false as the last argument, the player's inFight flag is
                // cleared, and the entity is turned to face the player.
                if (entity != null) {
                    ((Actor) entity).addPopup(dis.readByte(), dis
                            .readInt(), false);
                    Player.getInstance().inFight = false;
                    Actor.faceOpponent((Actor) entity, Player
                            .getInstance());
                }
                break;

            case 1281:
                dis.readLong();
                byte popupType = dis.readByte();
                int amount = dis.readInt();
                // While a screen is open, popup types above 8 are queued as "type:amount" strings,
                // for example "10:25", instead of being shown at once.
                if (GameScreen.instance.getCurrentScreen() != null && popupType > 8) {
                    Player.getInstance().deferredPopups
                            .addElement(new StringBuffer(popupType + ":" + amount));
                } else {
                    Player.instance
                            .addPopup(popupType, amount, true);
                }

                // A negative amount while a screen is open and pendingCharge is set logs word 205
                // on channel 3 and clears the flag, so the message appears once per pending
                // charge.
                if (GameScreen.instance.getCurrentScreen() != null
                        && GameScreen.pendingCharge && amount < 0) {
                    GameScreen.addLogMessage(GameData
                            .getWord(205), 3);
                    GameScreen.pendingCharge = false;
                }
                break;

            case 1282:
                Actor attacker = (Actor) EntityManager.findById(dis.readLong());
                target = (Actor) EntityManager.findById(dis.readLong());
                if (attacker != null && target != null) {
                    Actor.faceOpponent(attacker, target);
                }
                if (attacker != null && attacker.view != null) {
                    // The attacker's view is set to state 2 whether or not the target was found.
                    attacker.view.setState((byte) 2, attacker.kind);
                }

                // Effect 9 is started on a marked target of kind 2, facing the attacker's
                // direction, with 300 as the last argument.
                if (target != null && target.marked && target.kind == 2
                        && attacker != null) {
                    EffectRegistry.startEffectAt(target.view,
                            target.view, -1, 9, false,
                            attacker.view.facing, 300);
                }
                break;

            case 1283:
                // Carries no payload beyond the header. The local player's view enters state 2,
                // and the current target, if any and not the player, enters state 3 and is faced.
                Player.getInstance().view.setState((byte) 2, Player
                        .getInstance().kind);
                if (EntityManager.target != null
                        && EntityManager.target != Player.getInstance()) {
                    EntityManager.target.view.setState((byte) 3,
                            EntityManager.target.kind);
                    Player.getInstance().playAttackEffect();
                    Actor.faceOpponent(Player.getInstance(),
                            EntityManager.target);
                }
                break;

            case 1284:
                Player.getInstance().addPopup(dis.readByte(), dis
                        .readInt(), true);
                break;

            case 1792:
                // Without an item table, input is re-enabled and the method returns before any
                // entry is read.
                if (Player.itemTable == null) {
                    GameScreen.instance.setInputEnabled(true);
                    return;
                }

                // One entry is read per menu-table entry. Each holds a key string and five shorts,
                // and the fourth short is discarded.
                for (int i = 0; i < (Player.getMenuTable().size()); i++) {
                    String menuKey = dis.readUTF();
                    if ((Player.getMenuTable().containsKey(menuKey))) {
                        ObjectDefinition definition = (ObjectDefinition) Player
                                .getMenuTable().get(menuKey);
                        definition.cost = dis.readShort();
                        definition.minLevel = dis.readShort();
                        definition.maxLevel = dis.readShort();
                        dis.readShort();
                        definition.value = dis.readShort();
                    } else {
                        // Unknown keys skip the same 10 bytes, five shorts, so the next key is
                        // read from the right place.
                        dis.skipBytes(10);
                    }
                }
                break;

            case 1793:
                key = dis.readLong();
                long destKey = dis.readLong();
                int effectType = dis.readShort();
                byte mode = dis.readByte();
                // All four fields are read before this check, so returning early leaves nothing
                // unread. The instanceof test also rejects keys that are not found.
                if (!(EntityManager.findById(key) instanceof Actor)
                        || !(EntityManager.findById(destKey) instanceof Actor)) {
                    return;
                }
                Actor src = (Actor) EntityManager.findById(key);
                Actor dst = (Actor) EntityManager.findById(destKey);
                if (src != null && dst != null) {
                    // Modes 0 and 1 attach the effect to the source or the destination view. Modes
                    // 2 and 3 place it at that view's coordinates. Mode 4 places it at the
                    // source's position but anchors it to the destination view.
                    switch (mode) {
                        case 0:
                            EffectRegistry.startEffectAt(src.view,
                                    src.view, -1, effectType,
                                    false, src.view.facing, 0);
                            break;
                        case 1:
                            EffectRegistry.startEffectAt(dst.view, dst.view,
                                    -1, effectType, false,
                                    dst.view.facing, 0);
                            break;
                        case 2:
                            EffectRegistry.startEffect(src.view
                                    .getX(), src.view.getY(), -1,
                                    effectType, src.view, false,
                                    src.view.facing, 0);
                            break;
                        case 3:
                            EffectRegistry.startEffect(dst.view
                                    .getX(), dst.view.getY(), -1, effectType,
                                    dst.view, false, dst.view.facing,
                                    0);
                            break;
                        case 4:
                            EffectRegistry.startEffect(src.view
                                    .getX(), src.view.getY(), -1,
                                    effectType, dst.view, false,
                                    src.view.facing, 0);
                    }
                }
                break;

            case 1794:
                key = dis.readLong();
                entity = EntityManager
                        .findById(key);
                if (entity != null) {
                    ((Actor) entity).scheduleEvent(dis.readUTF(),
                            dis.readShort(), dis.readShort());
                }
                break;

            case 1795:
                key = dis.readLong();
                entity = EntityManager
                        .findById(key);
                if (entity != null) {
                    ((Actor) entity).cancelScheduledEvent(dis
                            .readUTF());
                }
                break;

            case 1796:
                Player.getInstance().readMenus(dis);
                break;

            case 1797:
                Player.getInstance().resetCooldowns();
                break;

            case 2561:
                key = dis.readLong();
                actor = (Actor) EntityManager
                        .findById(key);
                if (actor != null) {
                    // An actor already in the world joins the party unless it is of kind 5 or
                    // already a member. Nothing more is read for it.
                    if (actor.kind != 5
                            && Player.instance.findMember(actor.key) == null) {
                        Player.instance.addMember(actor);
                    }

                } else if (Player.instance.findMember(key) == null) {
                    // An unknown key creates a new actor filled from the stream. For the local
                    // player's own key, no fields are read and nothing is added.
                    actor = new Actor();
                    actor.key = key;
                    if (actor.key != Player.getInstance().key) {
                        actor.label = dis.readUTF();
                        actor.facingDir = dis.readByte();
                        actor.animFrame = dis.readByte();
                        actor.spriteRow = dis.readByte();
                        actor.spriteId = dis.readShort();
                        actor.appearance = GameData.decodeTriplets(dis.readUTF());
                        Player.instance.addMember(actor);
                    }
                }
                break;

            case 2562:
                Player.instance.removeMember(dis.readLong());
                break;

            case 2563:
                Player.instance.clearParty();
                break;

            case 2564:
                Player.instance.markActive(dis.readLong());
                break;

            case 2565:
                Actor member = Player.instance
                        .findMember(dis.readLong());
                if (member != null) {
                    member.turnCounter = dis.readInt();
                }
                break;

            case 3072:
                key = dis.readLong();
                Actor animated = (Actor) EntityManager.findById(key);
                byte viewState = dis.readByte();
                if (animated != null && animated.view != null) {
                    animated.view.state = viewState;
                }
                break;

            case 3073:
                byte entryCount = dis.readByte();
                // Each entry holds three signed bytes, widened to shorts, and the whole array
                // replaces mapMarkers at once.
                short[][] entries = new short[entryCount][3];

                for (int i = 0; i < entryCount; i++) {
                    entries[i][0] = dis.readByte();
                    entries[i][1] = dis.readByte();
                    entries[i][2] = dis.readByte();
                }

                GameScreen.instance.mapMarkers = entries;
                break;

            case 3840:
                dis.readLong();
                break;

            case 5888: {
                key = dis.readLong();
                Actor rider = (Actor) EntityManager.findById(key);
                // A mount id of -1 means dismounting, and any other value is stored in appearance
                // slot 4 as the mount.
                byte mountId = dis.readByte();
                if (rider == null || rider.view == null) {
                    break;
                }
                rider.view.mounted =
                        mountId != -1;
                // 0x3f is the animation index used for the bound height while mounted. Dismounting
                // switches it to 0.
                int animIndex = 0x3f;
                if (!rider.view.mounted) {
                    rider.view
                            .setState((byte) 0, rider.kind);
                    animIndex = 0;
                    rider.appearance[4] = 0;
                    // Effects 7 (dismount) and 6 (mount) start only on the local player's own
                    // view.
                    if (rider.key == Player.getInstance().key) {
                        EffectRegistry.startEffectAt(rider.view,
                                rider.view, -1, 7, false, -1, 0);
                        animIndex = 0;
                    }
                } else {
                    rider.appearance[4] = mountId;
                    rider.view
                            .setState((byte) 5, rider.kind);
                    if (rider.key == Player.getInstance().key) {
                        EffectRegistry.startEffectAt(rider.view,
                                rider.view, -1, 6, false, -1, 0);
                    }
                }

                // For the local player carrying status flag 16, which type 793 applies, input is
                // re-enabled, the current screen gets accept(null), and the death screen opens
                // unless it is suppressed or a screen named "death" is already open.
                if (rider == Player.instance
                        && Player.instance.hasFlag(16)) {
                    GameScreen.instance.setInputEnabled(true);
                    GameScreen.instance.accept(null);
                    if (!Player.getInstance().suppressDeathDialog
                            && GameScreen.instance.findScreen("death") == null) {
                        GameScreen.instance
                                .openScreen("/xml/deathatn.xml");
                    }
                    rider.view
                            .setState((byte) 5, rider.kind);
                }

                // The bound is the layered frame height for the chosen animation plus one text
                // line, truncated to a byte, so sums above 127 wrap.
                rider.view.boundW =
                        (byte) (CharacterSprite.layeredFrameHeight(animIndex, rider.appearance)
                                + TextMetrics.lineHeight);
                break;
            }
            case 8193:
                key = dis.readLong();
                Actor struck = (Actor) EntityManager.findById(key);
                if (struck != null && struck.view != null) {
                    // Effect 249 uses the local player's facing, not the struck actor's.
                    EffectRegistry.startEffectAt(struck.view, struck.view,
                            -1, 249, false,
                            Player.playerView().facing, 0);
                }
                break;

            case 8196:
                key = dis.readLong();
                Actor renamed = (Actor) EntityManager.findById(key);
                if (renamed != null) {
                    renamed.label = dis.readUTF();
                }
                break;

            case 9984:
                key = dis.readLong();
                String caption = dis.readUTF();
                GameObject captioned = EntityManager.findById(key);
                if (captioned != null) {
                    // Applies to any GameObject, not just actors.
                    captioned.title = caption;
                }
                break;

            case 12544:
                GameScreen.instance.loadFromStream(dis);
                break;

            case 12545:
                key = dis.readLong();
                target = (Actor) EntityManager.findById(key);
                // An unknown key keeps the previous target instead of clearing it.
                if (target != null) {
                    EntityManager.target = target;
                }
                break;

            case 12547:
                // Same layout as type 788, but the cooldowns are left as they were.
                for (int i = 0; i < Player.getInstance().quickSlots.length; i++) {
                    Player.getInstance().quickSlots[i] = dis.readUTF();
                }
                break;
        }
        // Closing releases nothing for byte-array streams and does not affect the packet. The
        // early returns in types 1792 and 1793 skip these calls.
        dis.close();
        is.close();
    }

    /**
     * Builds the payload of an outgoing packet.
     *
     * @param type the packet type identifier
     * @return the payload bytes, empty for types that carry no data
     * @throws IOException if writing the payload fails
     */
    @Override
    public final byte[] buildBody(short type) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        switch (type) {
            case 772:
                // Reverses the step mapping of incoming type 786: step 2 becomes 2 * 30 - 10 = 50,
                // and step 0 becomes -10, which the clamp turns into 0.
                dos.writeByte((byte) (Player.instance.firstVolume * 30 - 10 < 0
                        ? 0
                        : Player.instance.firstVolume * 30 - 10));
                dos.writeByte((byte) (Player.instance.secondVolume * 30 - 10 < 0
                        ? 0
                        : Player.instance.secondVolume * 30 - 10));
                break;

            case 775:
                // Writes settings 13 to 19, the same seven bytes that incoming type 782 fills.
                for (int i = 13; i < 20; i++)
                    dos.writeByte(GameScreen.instance.settings[i]);
                break;

            case 776:
                // movement since the last report
                byte deltaX = (byte) (Player.playerView().getX() - Player.playerView().lastX);
                // Casting to byte wraps large moves: a change of 200 pixels is sent as -56, so
                // each report has to cover a move within -128 to 127.
                byte deltaY = (byte) (Player.playerView().getY() - Player.playerView().lastY);
                dos.writeByte(deltaX);
                dos.writeByte(deltaY);
                // Updating the last position right after writing makes the next report cover only
                // the movement since this one.
                Player.playerView().lastX =
                        Player.playerView().getX();
                Player.playerView().lastY =
                        Player.playerView().getY();
                break;

            case 781:
                // Reverses the layout built by incoming type 783: slots 0 to 7 go back to
                // extraSlots 0 to 7, and page i + 1 goes to row i, columns 0 to 3.
                for (int i = 0; i < 8; i++) {
                    Player.getInstance().extraSlots[i] =
                            Player.getInstance().slots[i];
                }

                for (int i = 1; i < Player.getInstance().rows; i++) {
                    for (int j = 0; j < 4; j++) {
                        Player.getInstance().extraSlots[i * 9
                                + j] = Player.getInstance().slots[(i + 1 << 2)
                                + j];
                    }
                }

                // Every extraSlots entry is written, including columns 4 to 8 of later rows, which
                // keep the values last received.
                int slotCount = Player.instance.extraSlots.length;

                for (int i = 0; i < slotCount; i++) {
                    dos.writeUTF(Player.instance.extraSlots[i]);
                }
                break;

            case 787:
                dos.writeByte(Player.playerView().facing);
                break;

            case 794:
                // Sends settings[1] only when it differs from sceneMode. Otherwise the payload is
                // empty.
                if (GameObject.sceneMode != GameScreen.instance.settings[1]) {
                    dos.writeByte(GameScreen.instance.settings[1]);
                }
                break;

            case 1280:
                // With no target, the payload is empty instead of holding a key.
                if (EntityManager.target != null) {
                    dos.writeLong(EntityManager.target.key);
                }
                break;

            case 1793:
                // The current key and the target key are written only together, so the payload is
                // either both or empty.
                if (EntityManager.target != null) {
                    dos.writeUTF(Player.instance.currentKey());
                    dos.writeLong(EntityManager.target.key);
                }
                break;

            case 1796:
                dos.writeUTF(Player.instance.currentKey());
                break;

            case 2053:
                if (EntityManager.target != null) {
                    dos.writeLong(EntityManager.target.key);
                }
                break;

            case 3073:
                if (EntityManager.target != null) {
                    // Input is disabled while the target key is sent. Incoming types 768, 779 and
                    // 1792 (without an item table), and type 5888 for the local player with flag
                    // 16, are the places here that enable it again.
                    GameScreen.instance.setInputEnabled(false);
                    dos.writeLong(EntityManager.target.key);
                }
                break;
        }

        // DataOutputStream writes straight through to the byte-array stream, so the array taken
        // before closing already holds every byte.
        byte[] payload = bos.toByteArray();
        dos.close();
        bos.close();
        return payload;
    }

    @Override
    public final byte getGroup() {
        return group;
    }
}
