package app.net2;

import app.canvas.Graphics;
import app.canvas.Image;
import app.game.GameData;
import app.game.GameScreen;
import app.render.Drawable;
import app.render.LruCache;
import app.render.QualityConfig;
import app.render.TileView;
import app.ui.GameCanvas;
import app.ui.ImageLibrary;
import app.ui.Painter;
import effect.EffectRegistry;
import effect.EffectTarget;

import java.io.DataInputStream;

/**
 * 角色动画与外观渲染。
 *
 * <p>负责玩家、NPC 与怪物的精灵绘制，按实体类型 ID 区分几种数据来源：
 * 外观分层帧（{@code tileData}/{@code frameTable}）、简化动作帧（{@code tileData1}/{@code frameData}）
 * 以及从流加载的模型（{@link ModelData}）。组合好的精灵放入缓存以便重复绘制。
 */
public final class CharacterSprite extends Drawable implements EffectTarget {

    /** 离屏绘制用的共享图形上下文。 */
    public static Graphics gfx;

    // 动画数据表
    /** 外观图层数据：每个图层 3 个 short [图集坐标, 宽高, 锚点]。 */
    private static short[][] tileData;
    /** 每个图层的图集选择字节。 */
    private static byte[] atlasCodes;
    /** 外观 → 图层索引的查找表。 */
    private static byte[][][] equipTable;
    /** 每个图层对应的外观槽位（组、槽内索引）。 */
    private static byte[] equipSlots;

    /** 简化模型图层数据：[图集坐标, 宽高]。 */
    private static short[][] tileData1;
    /** 简化模型帧数据。 */
    private static short[] frameData;
    /** 按 [状态][朝向] 查找帧组。 */
    public static byte[][] sortTable;
    /** 简化模型的动作索引。 */
    public static short[] motionIndex;

    /** 每帧的图层列表。 */
    public static short[][] frameTable;
    /** 帧组 → frameTable 索引。 */
    public static short[][] frameIndex;
    /** 简化模型动作表：按 [动作][帧] 索引 frameData。 */
    public static short[][] motionTable;
    /**
     * Read only in render's kind 0: while it is false and showArrow is not set, that kind returns
     * before drawing anything.
     */
    private static boolean firstLoad = true;

    /**
     * Owner-less instance through which the static drawIcon and drawEquipped reach the instance
     * methods drawCached and renderFrames; neither of those reads owner, and each such draw
     * overwrites this instance's offsets, position and size through setBounds.
     */
    public static CharacterSprite instance = new CharacterSprite(null);

    /** 预设外观配置表，每项 5 字节。 */
    public static final byte[][] appearancePresets = new byte[][]{
            {0, 0, 0, 0, 0},
            {1, 0, 0, 1, 0},
            {0, 1, 4, 2, 0},
            {1, 2, 8, 3, 0},
            {0, 3, 12, 4, 1},
            {0, 4, 16, 5, 2},
            {0, 5, 20, 6, 3},
            {0, 6, 24, 7, 4},
            {0, 7, 28, 8, 5},
            {2, 0, 0, 9, 6},
            {3, 0, 0, 10, 0},
            {2, 8, 4, 11, 0},
            {3, 9, 8, 12, 0},
            {2, 10, 12, 13, 1},
            {2, 11, 16, 14, 7},
            {2, 12, 20, 15, 3},
            {2, 13, 24, 16, 4},
            {2, 14, 28, 17, 5},
            {4, 0, 0, 18, 0},
            {5, 0, 0, 19, 0},
            {4, 15, 32, 20, 0},
            {5, 16, 36, 21, 0},
            {4, 17, 40, 22, 1},
            {4, 18, 44, 23, 7},
            {4, 19, 48, 24, 7},
            {4, 20, 52, 25, 7},
            {4, 21, 56, 26, 7},
            {6, 0, 0, 27, 0},
            {7, 0, 0, 28, 0},
            {6, 22, 32, 10, 0},
            {7, 23, 36, 29, 0},
            {6, 24, 40, 30, 1},
            {6, 25, 44, 31, 1},
            {6, 26, 48, 32, 1},
            {6, 27, 52, 33, 1},
            {6, 28, 56, 34, 1},
            {8, 0, 0, 35, 0},
            {9, 0, 0, 36, 0},
            {8, 29, 60, 37, 0},
            {9, 30, 64, 38, 0},
            {8, 31, 68, 39, 0},
            {8, 32, 72, 40, 0},
            {8, 33, 76, 41, 0},
            {8, 34, 80, 42, 0},
            {8, 35, 84, 43, 0},
            {10, 0, 0, 37, 0},
            {11, 0, 0, 44, 0},
            {10, 36, 60, 45, 0},
            {11, 37, 64, 46, 0},
            {10, 38, 68, 47, 0},
            {10, 37, 72, 48, 0},
            {10, 39, 76, 49, 0},
            {10, 40, 80, 50, 0},
            {10, 41, 84, 51, 0},
            {12, 0, 0, 52, 0},
            {13, 0, 0, 36, 0},
            {12, 42, 88, 53, 0},
            {13, 43, 92, 54, 0},
            {12, 44, 96, 55, 0},
            {12, 45, 100, 56, 0},
            {12, 46, 104, 57, 0},
            {12, 47, 108, 58, 0},
            {12, 48, 112, 59, 0},
            {14, 0, 0, 60, 0},
            {15, 0, 0, 61, 0},
            {16, 49, 116, 60, 0},
            {17, 50, 120, 62, 0},
            {16, 51, 124, 63, 0},
            {16, 52, -128, 64, 0},
            {16, 53, -124, 65, 0},
            {16, 54, -120, 66, 0},
            {16, 55, -116, 67, 0},
            {0, 56, 0, 0, 0},
            {0, 57, 0, 0, 0},
            {0, 58, 0, 0, 0},
            {0, 59, 0, 0, 0},
            {0, 60, 0, 0, 0},
            {0, 61, 0, 0, 0},
            {0, 62, 0, 0, 0},
            {0, 63, 0, 0, 0},
            {0, 64, 0, 0, 0},
            {0, 65, 0, 0, 0},
            {0, 66, 0, 0, 0},
            {0, 67, 0, 0, 0},
            {0, 68, 0, 0, 0},
            {0, 69, 0, 0, 0},
            {0, 70, 0, 0, 0},
            {0, 71, 0, 0, 0},
            {0, 72, 0, 0, 0},
            {0, 73, 0, 0, 0},
            {0, 74, 0, 0, 0},
            {0, 75, 0, 0, 0},
            {0, 76, 0, 0, 0},
            {0, 77, 0, 0, 0},
            {0, 78, 0, 0, 0},
            {0, 79, 0, 0, 0},
            {0, 80, 0, 0, 0},
            {0, 81, 0, 0, 0},
            {0, 82, 0, 0, 0},
            {0, 83, 0, 0, 0},
            {0, 84, 0, 0, 0},
            {0, 85, 0, 0, 0},
            {0, 86, 0, 0, 0},
            {0, 87, 0, 0, 0},
            {18, 88, 0, 0, 0},
            {0, 89, 0, 0, 0},
            {9, 0, -112, 68, 0},
            {18, 0, -108, 35, 0},
            {19, 0, 116, 69, 1},
            {8, 0, 4, 37, 0},
            {10, 0, 88, 70, 0},
            {9, 0, 60, 71, 0},
            {20, 0, 32, 72, 7},
            {18, 2, 4, 73, 0},
            {18, 1, -112, 74, 0},
            {21, 3, 16, 75, 0},
            {20, 15, 36, 76, 7},
            {9, 2, 60, 77, 0},
            {22, 0, 92, 78, 7},
            {8, 6, 68, 79, 0},
            {23, 90, 96, 80, 1},
            {18, 21, -112, 81, 0},
            {19, 91, 120, 82, 1},
            {18, 15, 8, 83, 0},
            {20, 92, 40, 84, 7},
            {18, 75, -104, 85, 0},
            {18, 24, -104, 86, 0},
            {18, 93, 4, 87, 0},
            {18, 94, 16, 88, 0},
            {18, 36, 16, 89, 0},
            {18, 80, 8, 90, 0},
            {18, 95, 60, 91, 0},
            {10, 6, -100, 92, 0},
            {12, 7, 40, 93, 0},
            {12, 25, -104, 94, 0},
            {21, 12, 8, 95, 0},
            {24, 0, -112, 96, 0},
            {18, 75, 64, 97, 0},
            {24, 12, 8, 98, 0},
            {21, 96, 36, 99, 0},
            {18, 97, 68, 100, 0},
            {21, 98, 40, 101, 0},
            {21, 80, 32, 102, 0},
            {8, 99, 72, 103, 0},
            {21, 1, -112, 104, 0},
            {25, 3, -104, 105, 0},
            {18, 2, 4, 106, 0},
            {21, 100, -96, 107, 0},
            {21, 101, 16, 108, 0},
            {9, 102, 76, 109, 0},
            {21, 103, 36, 110, 0},
            {8, 104, 76, 111, 0},
            {18, 93, 4, 112, 0},
            {21, 105, -92, 113, 0},
            {21, 106, 20, 114, 0},
            {24, 11, 64, 115, 0},
            {19, 107, 8, 116, 0},
            {26, 108, 16, 117, 0},
            {13, 36, 8, 118, 0},
            {8, 102, 72, 119, 0},
            {8, 109, 68, 120, 0},
            {19, 40, 12, 121, 0},
            {19, 110, 12, 122, 0},
            {9, 71, -88, 123, 0},
            {8, 72, 76, 124, 0},
            {16, 111, 44, 125, 0},
            {24, 92, 44, 126, 0},
            {19, 39, 16, 127, 0},
            {24, 24, 20, -128, 0},
            {27, 112, 12, -127, 0},
            {24, 113, -92, -126, 0},
            {18, 114, -84, -125, 0},
            {24, 115, 24, -124, 0},
            {22, 116, 44, -123, 0},
            {23, 117, 44, -122, 0},
            {24, 118, 48, -121, 0},
            {24, 119, 20, -120, 0},
            {4, 113, -84, -119, 0},
            {4, 41, 48, -118, 0},
            {24, 70, 80, -117, 0},
            {28, 89, 52, -116, 0},
            {21, 120, -92, -115, 0},
            {21, 68, 20, -114, 0},
            {21, 46, -84, -113, 0},
            {18, 51, 24, -114, 0},
            {27, 121, -128, -112, 0},
            {6, 67, 32, -111, 0},
            {29, 80, 52, -110, 0},
            {20, 4, 48, -109, 0},
            {27, 15, 36, -108, 0},
            {21, 115, -84, -107, 0},
            {21, 69, 24, -106, 0},
            {30, 105, 80, -105, 0},
            {31, 67, 24, -104, 0},
            {27, 37, 52, -103, 0},
            {24, 122, 52, -102, 0},
            {4, 123, 76, -101, 0},
            {28, 81, 56, -100, 0},
            {19, 34, 108, -99, 0},
            {4, 7, 56, -98, 0},
            {8, 71, 68, -97, 8},
            {8, 67, 72, -96, 8},
            {32, 124, 72, -95, 8},
            {33, 47, -112, -94, 0},
            {34, 125, 16, -93, 0},
            {12, 126, 68, -92, 0},
            {18, 127, 56, -91, 0},
            {8, 69, -96, -96, 8},
            {8, -128, -92, -90, 8},
            {24, 47, 56, -89, 0},
            {35, -127, 80, -88, 8},
            {36, -126, 24, -87, 8},
            {21, -125, 20, -86, 0},
            {37, -124, 72, -85, 0},
            {10, -123, -96, -90, 8},
            {11, -122, 80, -87, 8},
            {10, -121, 24, -84, 8},
            {8, 105, -96, -96, 8},
            {30, 119, 68, -83, 8},
            {8, 60, 48, -82, 8},
            {8, -120, -79, 16, 8},
            {36, -119, 84, -80, 9},
            {1, -118, 124, -79, 0},
            {21, 1, 16, -78, 0},
            {2, 0, 0, 9, 0},
            {18, 0, 0, -77, 0},
            {38, -117, 36, -76, 7},
            {1, -116, 20, -75, 0},
            {39, 0, 0, -74, 7},
            {40, 116, 0, -73, 7},
            {41, 0, 0, -72, 7},
            {42, -115, 0, -71, 7},
            {18, 113, -96, -70, 0},
            {18, 94, -108, -69, 0},
            {40, 21, 8, -68, 0},
            {43, 2, 0, -67, 0},
            {40, 24, -112, -66, 0},
            {21, -114, 100, -65, 7},
            {44, 2, 0, -64, 7},
            {28, 90, 0, -63, 7},
            {18, 12, 0, -62, 0},
            {40, 75, -96, -61, 0},
            {28, 82, 124, -60, 0},
            {45, 7, 0, -59, 0},
            {4, 0, 0, 18, 0},
            {5, 0, 0, 19, 0},
            {20, 107, 40, -58, 0},
            {7, 6, 36, -57, 7},
            {46, 0, 0, -56, 7},
            {40, 127, 48, -55, 0},
            {47, 9, 0, -54, 7},
            {6, 16, 36, -72, 7},
            {48, 68, 0, -71, 7},
            {20, 107, 40, -53, 0},
            {19, 91, 40, -52, 0},
            {5, 90, 40, -51, 0},
            {49, 67, 52, -50, 0},
            {6, -113, 44, -49, 0},
            {7, 33, 44, -48, 0},
            {4, 27, 0, -47, 0},
            {6, 118, 40, -46, 0},
            {50, 125, 0, -45, 7},
            {51, -112, 32, -44, 0},
            {34, -111, 0, -43, 7},
            {6, 41, 44, -42, 7},
            {30, 100, 12, -41, 0},
            {1, -110, 24, -40, 0},
            {40, 100, -96, -39, 0},
            {40, 2, 64, -38, 0},
            {15, 7, 40, -37, 0},
            {12, 80, 32, -36, 0},
            {14, 0, 0, 60, 0},
            {12, 0, 0, 52, 0},
            {12, -109, -124, -35, 7},
            {13, -108, 44, -34, 7},
            {52, 0, 100, -33, 7},
            {41, 69, 0, -32, 7},
            {13, 6, 0, -43, 7},
            {17, 81, 36, -31, 0},
            {13, -107, 40, -52, 0},
            {17, -106, 36, -30, 0},
            {13, 29, 32, -29, 7},
            {13, -105, 40, -28, 7},
            {12, 25, 40, -27, 0},
            {12, 1, 88, -26, 0},
            {13, 2, 88, -25, 0},
            {12, 12, 0, -24, 0},
            {13, 40, 40, -23, 7},
            {10, -104, 96, -22, 0},
            {8, -103, 40, -21, 0},
            {11, 0, 0, 44, 0},
            {8, 0, 0, 35, 0},
            {10, 71, 0, -20, 7},
            {10, 80, -128, -19, 7},
            {8, -102, 68, -21, 0},
            {9, 7, 0, -18, 7},
            {8, 74, 72, -17, 0},
            {9, -101, 120, -16, 7},
            {8, -100, 68, -15, 0},
            {8, 21, 64, -14, 0},
            {8, -99, 72, -13, 0},
            {8, -98, 72, -12, 0},
            {8, -97, 76, -11, 0},
            {8, 71, 68, -10, 0},
            {8, -96, 68, -9, 0},
            {9, 12, 0, -8, 0},
            {8, -95, 72, -7, 0},
            {12, 117, 0, -6, 7},
            {8, -94, 80, -5, 0},
            {13, -93, 0, -4, 7},
            {16, -92, 108, -3, 7},
            {13, 82, 56, -2, 7},
            {53, -91, 84, -1, 0},
            {8, 99, 73, 0, 0},
            {8, 0, 65, 1, 0},
            {18, 127, 57, 2, 0},
            {54, 47, -84, -89, 0},
            {8, 67, 1, 3, 0},
            {53, -91, 24, -1, 0},
            {40, -117, 29, 4, 7},
            {13, -109, 57, 5, 7},
            {0, 90, 0, 0, 0},
            {1, 91, 0, 1, 0},
            {3, 116, 0, 10, 0},
            {2, 117, 0, 9, 6},
            {4, -113, 0, 18, 0},
            {5, -90, 0, 19, 0},
            {6, -89, 0, 27, 0},
            {7, -88, 0, 28, 0},
            {8, 100, 0, 35, 0},
            {9, 113, 0, 36, 0},
            {10, -104, 0, 37, 0},
            {11, 102, 0, 44, 0},
            {12, -87, 0, 52, 0},
            {13, -86, 0, 36, 0},
            {14, 0, 0, 60, 0},
            {15, 0, 0, 61, 0},
            {0, 0, 0, 0, 10},
            {2, 0, -72, 0, 11},
            {1, -85, -76, 0, 4},
            {1, 0, 0, 0, 4},
            {2, -83, -60, 0, 4},
            {10, -82, -55, 9, 4},
            {1, 0, -52, 0, 12},
            {1, 0, -48, 0, 13},
            {1, 0, -68, 0, 14},
            {1, 0, -44, 0, 15}
    };

    /** 图层旋转/镜像变换，下标为 (镜像 ? 4 : 0) + 旋转。 */
    private static int[] transforms = new int[]{0, Painter.ROT90, Painter.ROT180, Painter.ROT270, Painter.FLIP,
            Painter.FLIP_ROT90, Painter.FLIP_ROT180, Painter.FLIP_ROT270};

    /** 离屏缓冲区，组合后的精灵从中读回像素。 */
    public static Image scratchBuffer;

    /** 读回像素用的临时数组。 */
    public static int[] pixelBuffer;

    // 缓存
    private static LruCache drawCache = new LruCache(200);      // 组合精灵缓存
    static LruCache modelCache = new LruCache(3);           // 从流加载的模型

    // 实例字段
    public int offsetX;
    /**
     * With offsetX, the distance from the top-left world position (posX and posY shifted right by
     * 16) to the sprite's anchor; getX, getY, screenX and screenY add it back. setPosition sets it
     * to height - 5, and setBounds to the negated top of the last drawn image, so an image
     * reaching 70 pixels above the anchor gives 70.
     */
    public int offsetY;
    public boolean hidden = false;
    /**
     * Paths that use drawCache compose the image unflipped and apply Painter.FLIP when this is
     * true, placing it at x - (posX + width) so it stays mirrored about the anchor.
     */
    public boolean facingRight = true; // 为 true 时镜像精灵
    /**
     * Raw direction; facingIndex folds 0, 4 and 7 to column 0 and every other value to column 1
     * before it indexes any table, and tick passes it on to EffectRegistry unchanged.
     */
    public byte facing;
    /**
     * Used as a sortTable row for layered frames and as state * 3 + column into motionIndex or a
     * model's motionByState; setState rewrites it per type range, so it can differ from the state
     * that was requested.
     */
    public byte state;                 // 动画状态
    /**
     * Position in the current motion's frame list; advanceFrame sets it back to 0 once it reaches
     * the list's length, and setState sets 0 on entering an action state.
     */
    public byte frame;                 // 当前帧索引
    /**
     * setState's kind 5 idle swap for the player runs only while this is above 0.
     */
    public byte energy = 5;
    /**
     * Both default to 40 until loadModel measures frame 0 of the type's model.
     */
    public short boundW = 40;
    public short boundH = 40;
    /**
     * advanceFrame returns layered and model sprites to this state when an action loop ends;
     * applyAppearance sets 4 for the blocks starting at 2000, 3000, 4000 and 5000, and 0 for the
     * other blocks it handles.
     */
    public byte variant;               // 怪物外观的默认状态（0 或 4）
    /**
     * Anchor coordinates recorded by setPosition through getX and getY; -1 until setPosition runs.
     */
    public int lastX = -1;
    public int lastY = -1;
    /**
     * Effect id that tick passes to EffectRegistry.startEffectAt.
     */
    public int hitEffectId = -1;
    public String nameText;
    public String titleText;
    public byte tier;
    /**
     * render lifts the body 10 pixels and draws the shadow at screenY instead of 6 above it while
     * this is set; setState swaps states for mounted forms: 3 to 8, 2 to 7, 9 to 10, 11 to 12, and
     * requested 0 and 1 to 5 and 6.
     */
    public boolean mounted;
    public boolean lastFlipped;
    public byte markerIndex;
    public byte renderMode;

    /**
     * Entity being drawn; its typeId chooses the path in render, drawByType, advanceFrame and
     * setState, and its appearance bytes select the layered tiles. It is null for instance.
     */
    private GameObject owner;

    /**
     * Only stores the owner; the tables and the shared scratch buffer come from loadTables and
     * loadTables1.
     */
    public CharacterSprite(GameObject owner) {
        this.owner = owner;
    }

    // 包围盒 & 尺寸查询
    /**
     * 计算简化模型一帧的纵向像素范围。
     *
     * @param animIndex 动画帧索引
     * @return 像素跨度（最大值 − 最小值）
     */
    public static int simpleFrameHeight(int animIndex) {
        int max = -1000;
        // frameData[animIndex] and frameData[animIndex + 1] are start offsets of consecutive
        // frames and each layer takes two shorts, so half their difference is the layer count;
        // offsets 40 and 46 give three layers, read from frameData[10040] to frameData[10045]
        // since layer data sits 10000 past the stored offset.
        int count = (frameData[animIndex + 1] - frameData[animIndex]) / 2;
        int min = 1000;
        for (int i = 0; i < count; i++) {
            // The first short of a layer holds the tileData1 index above its low 6 bits, which
            // carry mirror and rotation as drawCached reads them; the second holds x in its high
            // byte and y in its low byte.
            short tile = (short) (frameData[frameData[animIndex] + 10000 + (i << 1)] >> 6);
            // Height is the low byte of the tile's second entry, read unsigned as 0..255, while y
            // below is read signed.
            int h = tileData1[tile][1] & 0xff;
            byte y = (byte) frameData[frameData[animIndex] + 10000 + (i << 1) + 1];
            if (min > y) {
                min = y;
            }
            if (max < y + h) {
                max = y + h;
            }
        }
        // For layers at y -30 with height 20 and y -12 with height 24, min is -30 and max is 12,
        // giving 42; the byte cast keeps the result within -128..127.
        return (byte) (max - min);
    }

    /**
     * 选择图层所用的图集 ID。
     *
     * @param part 图层索引
     * @param level 外观等级
     * @return 图集 ID
     */
    private static int atlasFor(int part, int level) {
        // atlasCodes values 0–5 select S0_PIC plus that value directly.
        int raw = atlasCodes[part];
        int imageId = ImageLibrary.S0_PIC + (raw & 7);
        // Negative bytes and codes 6 and above pack a level threshold with an atlas: made
        // unsigned, the top five bits are the threshold (31 standing for 36) and the low three the
        // atlas. A level at or above the threshold selects FASHION_PIC. Code 168 (byte -88) gives
        // threshold 21 and atlas bits 0, so level 21 picks FASHION_PIC and level 20 picks S0_PIC.
        // Codes 6 and 7 have threshold 0, so any level of 0 or more picks FASHION_PIC.
        if (raw > 5 || raw < 0) {
            if (raw < 0) {
                raw += 256;
            }
            int threshold = raw >> 3;
            imageId = level >= (threshold == 31 ? 36 : threshold) ? ImageLibrary.FASHION_PIC : (raw & 7) + ImageLibrary.S0_PIC;
        }
        return imageId;
    }

    /**
     * 测量模型帧的纵向像素范围。
     *
     * @param animIndex 动画帧索引
     * @param data 源 ModelData
     * @return 像素跨度（最大值 − 最小值）
     */
    public static int modelFrameHeight(int animIndex, ModelData data) {
        int max = -1000;
        // Model frames use three shorts per layer (tile with flags, x, y), so the offset
        // difference is divided by 3 rather than 2; layer data again sits 10000 past the stored
        // offset.
        int count = (data.frames[animIndex + 1] - data.frames[animIndex]) / 3;
        int min = 1000;
        for (int i = 0; i < count; i++) {
            short tile = (short) (data.frames[data.frames[animIndex] + 10000 + i * 3] >> 6);
            int h = data.tiles[tile][1] & 0xff;
            int y = data.frames[data.frames[animIndex] + 10000 + i * 3 + 2];
            // Both y and the height are brought into 0..255 when their value is negative.
            if (y < 0) {
                y += 256;
            }
            if (h < 0) {
                h += 256;
            }
            if (min > y) {
                min = y;
            }
            if (max < y + h) {
                max = y + h;
            }
        }
        // Returned without the byte cast the simple-frame measures use, so the span is not limited
        // to 127.
        return max - min;
    }

    /**
     * 测量外观帧的横向像素范围。
     *
     * @param animIndex 帧索引
     * @param appearance 外观配置
     * @return 像素跨度（最大值 − 最小值）
     */
    public static int layeredFrameWidth(int animIndex, byte[] appearance) {
        int max = -1000;
        // Each frameTable row is pairs of shorts: the layer entry, with the part above the low 4
        // bits that hold mirror and rotation, and its position, with x in the high byte and y in
        // the low byte.
        int count = frameTable[animIndex].length / 2;
        int min = 1000;
        for (int i = 0; i < count; i++) {
            int part = frameTable[animIndex][i << 1] >> 4;
            // An entry whose part shifts to -1 carries no layer and is skipped.
            if (part == -1) continue;
            // The tile comes from a three-step lookup: equipSlots gives the part's group and its
            // index within the group, readField reads the appearance value for that group, and
            // equipTable[group][value][index] gives the tile, where -1 means this appearance shows
            // nothing for the part.
            byte tile = equipTable[equipSlots[part << 1]][readField(appearance, equipSlots[part << 1])][equipSlots[(part << 1) + 1]];
            if (tile == -1) continue;
            // Each tile takes three shorts in tileData[part]: sheet position, size (width high
            // byte, height low) and anchor (x high, y low); the left edge is the position x minus
            // the anchor x, so x -10 with anchor 6 and width 20 spans -16 to 4.
            byte w = (byte) (tileData[part][tile * 3 + 1] >> 8);
            byte xOff = (byte) ((byte) (frameTable[animIndex][(i << 1) + 1] >> 8) - (byte) (tileData[part][tile * 3 + 2] >> 8));
            if (min > xOff) min = xOff;
            if (max < xOff + w) max = xOff + w;
        }
        return max - min;
    }

    /**
     * 查询角色基础精灵的身体高度（用于偏移计算）。
     *
     * @param appearance 外观配置数组
     * @return 身体像素高度，或 0 表示无外观
     */
    public static int bodyHeight(byte[] appearance) {
        // The array's contents are not read; any non-null array gives 50, which drawEquipped adds
        // to y as the body offset.
        if (appearance == null) {
            return 0;
        }
        return 50;
    }

    /**
     * 从外观字节数组读取一个槽位的值；槽位 2、3 共用两个字节（低 10 位与高 6 位）。
     */
    private static int readField(byte[] appearance, int slot) {
        int value;
        // Null and arrays shorter than 5 bytes read 0 for every slot; other slots read a single
        // unsigned byte.
        if (appearance != null && appearance.length >= 5) {
            if (slot != 2 && slot != 3) {
                value = appearance[slot] & 0xff;
            } else {
                // With appearance[2] = 5 and appearance[3] = 42, packed is 1322, so slot 2 reads
                // 1322 & 1023 = 298 and slot 3 reads 1322 >>> 10 = 1.
                int packed = (appearance[2] & 0xff) << 8 | appearance[3] & 0xff;
                value = slot == 2 ? packed & 0x3ff : slot == 3 ? packed >>> 10 : 0;
            }
        } else {
            value = 0;
        }
        return value;
    }

    /**
     * Folds every layer short, then every appearance byte, into one int (seed 5, times 79 per
     * element, overflow wrapping), so the same frame with another appearance gets another
     * drawCache key. Facing is not part of the key, which is why composed images are stored
     * unflipped.
     */
    private static int hashKey(final short[] layers, final byte[] appearance) {
        int key = 5;
        for (int i = 0; i < layers.length; ++i) {
            key = key * 79 + layers[i];
        }
        for (int j = 0; j < appearance.length; ++j) {
            key = key * 79 + appearance[j];
        }
        return key;
    }

    /**
     * 把外观帧画到离屏缓冲区。toCache 为 true 时读回并返回可缓存的精灵，
     * 否则把轮廓作为半高阴影直接画到 graphics 上并返回 null。
     */
    private static CachedSprite drawSprite(final Graphics graphics, final short[] layers, final short[][] tiles, final byte[] appearance, final int x, final int y, boolean flipped, final boolean toCache, final CharacterSprite sprite) {
        // Fills the whole buffer with the colour 16711935; pixels still holding it count as empty
        // in the shadow loop below, and cached images pass through removeMagenta after read-back.
        gfx.setColorRgb(16711935);
        gfx.fillRect(0, 0, 128, 128);
        // One cached image serves both facings, so it is always composed unflipped and callers
        // flip it when drawing.
        if (toCache) {
            flipped = false;
        }
        final int length = layers.length;
        int maxY = -1000;
        int maxX = -1000;
        int minY = 1000;
        int minX = 1000;
        for (int i = 0; i < length; i += 2) {
            // Part index of the layer; entries with a negative part carry no tile.
            final int part = layers[i] >> 4;
            if (part >= 0) {
                byte slotIndex = equipSlots[(part << 1) + 1];
                byte slotGroup = equipSlots[part << 1];
                int field = readField(appearance, slotGroup);
                byte tile;
                // Any exception from this lookup, such as a group value beyond the table, falls
                // back to tile 0 rather than skipping the layer.
                try {
                    tile = equipTable[slotGroup][field][slotIndex];
                } catch (Exception e) {
                    System.out.println("ihh");
                    tile = 0;
                }
                if (tile != -1) {
                    final short entry = layers[i];
                    // Rotation and mirror together index transforms as (mirrored ? 4 : 0) +
                    // rotation.
                    boolean mirrored = (entry & 0xF) >> 3 == 1;
                    byte rotation = (byte) (entry & 0x7);
                    // Size holds width in the high byte and height in the low; anchor holds the
                    // tile's anchor x and y in the same layout, and the layer position holds its x
                    // and y likewise.
                    final short size = tiles[part][tile * 3 + 1];
                    final byte w = (byte) (size >> 8);
                    final byte h = (byte) size;
                    final short anchor = tiles[part][tile * 3 + 2];
                    final byte anchorX = (byte) (anchor >> 8);
                    final byte anchorY = (byte) anchor;
                    final short pos = layers[i + 1];
                    byte px = (byte) (pos >> 8);
                    byte py = (byte) pos;
                    byte spanY;
                    byte spanX;
                    // Rotations 1 and 3 turn the tile a quarter turn, so its on-screen span swaps
                    // width and height.
                    if (rotation != 1 && rotation != 3) {
                        spanY = h;
                        spanX = w;
                    } else {
                        spanY = w;
                        spanX = h;
                    }
                    // Facing right mirrors the layer about the origin: x is negated, the
                    // quarter-turn direction reverses ((4 - r) % 4 turns 1 into 3 and keeps 0 and
                    // 2) and the mirror bit toggles. With toCache set this never runs, since
                    // flipped was cleared above.
                    if (flipped) {
                        px = (byte) (-px);
                        rotation = (byte) ((4 - rotation) % 4);
                        mirrored ^= flipped;
                    }
                    int offY;
                    int offX;
                    // Moves the tile's anchor into its transformed frame so that px - offX and py
                    // - offY give the transformed tile's top-left. Unrotated and unmirrored the
                    // offset is the anchor itself; mirrored at rotation 0 it is measured from the
                    // right, so width 20 with anchor x 6 gives offX 14. Case 0 without the mirror
                    // falls into default.
                    switch (rotation) {
                        case 0:
                            if (mirrored) {
                                offY = anchorY;
                                offX = spanX - anchorX;
                                break;
                            }
                        default:
                            offY = anchorY;
                            offX = anchorX;
                            break;
                        // A quarter turn carries anchor y onto the x axis: offX is the span minus
                        // anchor y, and offY is anchor x, counted from the far edge when mirrored.
                        case 1:
                            offX = spanX - anchorY;
                            if (mirrored) {
                                offY = spanY - anchorX;
                                break;
                            }
                            offY = anchorX;
                            break;
                        // A half turn measures y from the bottom edge and x from the right edge,
                        // except that the mirror brings x back to the anchor itself.
                        case 2:
                            offY = spanY - anchorY;
                            if (!mirrored) {
                                offX = spanX - anchorX;
                                break;
                            }
                            offX = anchorX;
                            break;
                        // Rotation 3 takes offX straight from anchor y, and offY from anchor x
                        // counted from the bottom unless mirrored.
                        case 3:
                            if (!mirrored) {
                                offY = spanY - anchorX;
                                offX = anchorY;
                                break;
                            }
                            offY = anchorX;
                            offX = anchorY;
                            break;
                    }
                    // The sheet entry holds the source x in the high byte, made unsigned, and the
                    // source y in the low byte; getComposite cuts a w by h piece from the image
                    // atlasFor picks.
                    final short sheet = tiles[part][tile * 3];
                    int sheetX = sheet >> 8;
                    if (sheetX < 0) {
                        sheetX += 256;
                    }
                    final Image composite = ImageLibrary.getInstance().getComposite(atlasFor(part, tile), sheetX, sheet & 0xFF, w, h, 0);
                    if (composite != null) {
                        // The sprite origin maps to buffer pixel (64, 80), so layer coordinates
                        // from -64 to 63 across and -80 to 47 down land inside the 128 by 128
                        // buffer; a null composite skips the draw, but the layer still counts
                        // toward the bounds.
                        gfx.drawRegion(composite, 0, 0, w, h, transforms[(mirrored ? 4 : 0) + rotation], px - offX + 64, py - offY + 80);
                    }
                    // Bounds are kept in sprite-local coordinates around the origin and become the
                    // cached image's offset and size.
                    final int left = px - offX;
                    if (minX > left) {
                        minX = left;
                    }
                    if (maxX < left + w) {
                        maxX = left + w;
                    }
                    final int top = py - offY;
                    if (minY > top) {
                        minY = top;
                    }
                    if (maxY < top + h) {
                        maxY = top + h;
                    }
                }
            }
        }
        CachedSprite result;
        if (toCache) {
            final int width = maxX - minX;
            final int height = maxY - minY;
            // A frame that does not fit the buffer is not read back; the method returns null, and
            // its callers then store and draw nothing for that frame.
            if (width < 128 && minX + 64 < 128 && minY + 80 < 128 && height < 128) {
                // Reads the bounding rectangle into the start of pixelBuffer with row length
                // width; bounds of -20..25 across and -70..5 down read a 45 by 75 block from
                // buffer pixel (44, 10).
                scratchBuffer.getPixels(pixelBuffer, 0, width, minX + 64, minY + 80, width, height);
                result = new CachedSprite(minX, minY, ImageLibrary.removeMagenta(pixelBuffer, width, height));
            } else {
                result = null;
            }
        } else {
            // Shadow path: the read width is widened by half the height and the rectangle is
            // clamped to the buffer before reading.
            int height = maxY - minY;
            int srcX = minX + 64;
            int srcY = minY + 80;
            int width = maxX - minX + (height >> 1);
            if (srcX < 0) {
                srcX = 0;
            }
            if (srcY < 0) {
                srcY = 0;
            }
            if (srcX + width > 128) {
                width = 128 - srcX;
            }
            if (srcY + height > 128) {
                height = 128 - srcY;
            }
            // getPixels writes the rectangle starting at this offset, the index a 128-wide row
            // layout would give its top-left.
            final int offset = (srcY << 7) + srcX;
            scratchBuffer.getPixels(pixelBuffer, offset, width, srcX, srcY, width, height);
            final int[] pixels = pixelBuffer;
            int row = 0;
            // 隔行取样，生成半高的阴影轮廓
            for (int j = 0; j < height; j += 2) {
                for (int k = 0; k < width + 1; ++k) {
                    // Pixels whose low 24 bits differ from the fill colour become
                    // Integer.MIN_VALUE and the rest 0, so only the silhouette is kept, at one row
                    // for every two source rows.
                    if ((pixels[j * width + k + offset] & 0xffffff) != 16711935) {
                        pixels[(j >> 1) * width + k + row] = Integer.MIN_VALUE;
                    } else {
                        pixels[(j >> 1) * width + k + row] = 0;
                    }
                }
                ++row;
            }
            // The half-height shadow is lifted by half of the sprite's top: a top of -70 gives
            // shift 35, drawing from y - 35 with the height halved, and x starts at minX minus the
            // same shift.
            final int shift = -minY >> 1;
            graphics.drawRgb(pixels, width, x + (minX - shift), y - shift, width, height >> 1, true);
            result = null;
        }
        // In both paths the recorded bounds are the unflipped ones measured above, even when
        // drawing facing right.
        sprite.setBounds(minX, minY, maxX - minX, maxY - minY);
        return result;
    }

    /**
     * 从流加载一个模型，更新所有匹配实体的包围盒并放入模型缓存。
     *
     * @param typeId 实体类型 ID
     * @param stream 数据输入流
     */
    public static void loadModel(int typeId, DataInputStream stream) {
        // Builds the model from the stream first, then re-measures every entity of this type
        // already in EntityManager.entities.
        final ModelData model = new ModelData(stream);
        int size = EntityManager.entities.size();
        for (int i = 0; i < size; ++i) {
            final GameObject gameObject = (GameObject) EntityManager.entities.elementAt(i);
            if (gameObject.typeId == typeId) {
                // boundW gets the vertical span and boundH the horizontal one, both measured on
                // frame 0 of motion motionByState[1]. setPosition then takes boundH as width and
                // boundW as height.
                gameObject.view.boundW = (short) modelFrameHeight(model.motions[model.motionByState[1]][0], model);
                gameObject.view.boundH = (short) modelFrameWidth(model.motions[model.motionByState[1]][0], model);
                // Effect sprites are also re-placed at their spawn point, so setPosition
                // recomputes their anchor offsets from the new size.
                if (gameObject instanceof EffectSprite) {
                    final EffectSprite s = (EffectSprite) gameObject;
                    gameObject.view.setPosition(s.spawnX, s.spawnY, gameObject.view.boundH, gameObject.view.boundW);
                }
            }
        }
        // modelCache holds 3 models. drawByType and advanceFrame do nothing model-specific
        // for a type whose model is absent.
        modelCache.put(typeId, model);
    }

    /**
     * 按实体类型绘制非玩家实体（影子与本体）。
     */
    private void drawByType(Graphics graphics) {
        // The shadow is skipped under dithering and for types 5500..5999; its offset depends on
        // the range: type 300 draws at (x - 16, y), 600 at (x - 17, y - 11), 1200 at (x - 15, y -
        // 5) and 160000 at (x - 15, y + 10).
        if (!QualityConfig.dithering && (this.owner.typeId < 5500 || this.owner.typeId >= 6000)) {
            if (this.owner.typeId < 1000) {
                if (this.owner.typeId < 500) {
                    graphics.drawImage(ImageLibrary.uiImages[0], this.screenX() - 16, this.screenY(), 0);
                } else {
                    graphics.drawImage(ImageLibrary.uiImages[0], this.screenX() - 17, this.screenY() - 11, 0);
                }
            } else {
                graphics.drawImage(ImageLibrary.uiImages[0], this.screenX() - 15, this.screenY() + ((this.owner.typeId > 150000 && this.owner.typeId < 260000) ? 10 : -5), 0);
            }
        }
        int typeId = this.owner.typeId;
        // Type 260000 draws only the shadow above.
        if (typeId == 260000) {
            return;
        }
        if (this.owner.typeId < 500) {
            // Types below 500 draw their own GameData frame plus frames 279 and 280, jittered by
            // randomBelow(10) across and randomBelow(5) down, chosen afresh on every draw.
            GameScreen.gameData.drawFrame(graphics, this.owner.typeId, this.screenX() - 16, this.screenY() - 16, 0, 0);
            GameScreen.gameData.drawFrame(graphics, 279, GameData.randomBelow(10) + (this.screenX() - 8), GameData.randomBelow(5) + (this.screenY() - 10), 0, 0);
            GameScreen.gameData.drawFrame(graphics, 280, GameData.randomBelow(10) + (this.screenX() - 8), GameData.randomBelow(5) + (this.screenY() - 12), 0, 0);
        } else if (this.owner.typeId >= 500 && this.owner.typeId < 1500) {
            // The two 500-wide blocks share local ids, so types 503 and 1003 both map to 3.
            if (typeId >= 1000) {
                typeId -= 1000;
            } else {
                typeId -= 500;
            }
            // motionIndex holds 15 entries per local id, three facing columns per state: type 1003
            // in state 2 at column 1 reads entry 3 * 15 + 2 * 3 + 1 = 52, and its motion row gives
            // the frame id handed to drawCached.
            this.drawCached(graphics, motionTable[motionIndex[typeId * 15 + this.state * 3 + this.facingIndex(this.facing)]][this.frame], this.screenX(), this.screenY(), this.facingRight);
        } else if (typeId >= 1500 && typeId < 6000 || typeId >= 150000 && typeId < 250000) {
            // sortTable[state][column] picks a frame group, frameIndex[group][frame] picks a
            // frameTable row, and that row lists the layers to compose.
            final short[] layers = frameTable[frameIndex[sortTable[this.state][this.facingIndex(this.facing)]][this.frame]];
            final byte[] appearance = this.owner.appearance;
            final int screenX = this.screenX();
            final int screenY = this.screenY();
            final boolean facingRight = this.facingRight;
            // The key covers layers and appearance only, so every owner sharing a preset reuses
            // one composed image.
            final int key = hashKey(layers, appearance);
            final CachedSprite cached = (CachedSprite) drawCache.get(key);
            if (cached != null) {
                if (facingRight) {
                    // Facing right draws the cached image mirrored, with its right edge at screenX
                    // - posX so it stays symmetric about the anchor: posX -20 with width 45 puts
                    // the left edge at screenX - 25, and the bounds are mirrored to match.
                    graphics.drawRegion(cached.image, 0, 0, cached.image.getWidth(), cached.image.getHeight(), Painter.FLIP, screenX - (cached.posX + cached.image.getWidth()), screenY + cached.posY);
                    this.setBounds(-(cached.posX + cached.image.getWidth()), cached.posY, cached.image.getWidth(), cached.image.getHeight());
                } else {
                    graphics.drawImage(cached.image, cached.posX + screenX, cached.posY + screenY, 20);
                    this.setBounds(cached.posX, cached.posY, cached.image.getWidth(), cached.image.getHeight());
                }
            } else {
                // On a miss the frame is composed off screen first, and drawSprite also sets this
                // sprite's bounds, unflipped. A null result means it did not fit and nothing is
                // drawn this time.
                final CachedSprite composed = drawSprite(graphics, layers, CharacterSprite.tileData, appearance, screenX, screenY, facingRight, true, this);
                if (composed != null) {
                    drawCache.put(key, composed);
                    if (facingRight) {
                        graphics.drawRegion(composed.image, 0, 0, composed.image.getWidth(), composed.image.getHeight(), Painter.FLIP, screenX - (composed.posX + composed.image.getWidth()), screenY + composed.posY);
                    } else {
                        graphics.drawImage(composed.image, composed.posX + screenX, composed.posY + screenY, 20);
                    }
                }
            }
        } else if (typeId >= 270000) {
            final ModelData model = (ModelData) modelCache.get(typeId);
            if (model != null) {
                // Same row rule as the simple motions, state * 3 + column, but through the model's
                // own motionByState and motions tables.
                final short anim = model.motions[model.motionByState[this.state * 3 + this.facingIndex(this.facing)]][this.frame];
                final int screenX = this.screenX();
                final int screenY = this.screenY();
                final boolean facingRight = this.facingRight;
                // Three shorts per layer: tile with flags, then px and py as whole shorts rather
                // than packed bytes.
                final int count = (model.frames[anim + 1] - model.frames[anim]) / 3;
                int maxY = -1000;
                int maxX = -1000;
                int minY = 1000;
                int minX = 1000;
                for (int i = 0; i < count; ++i) {
                    int idx = model.frames[anim] + 10000 + i * 3;
                    final short tile = (short) (model.frames[idx] >> 6);
                    if (tile != -1) {
                        // Mirror is bit 3 and rotation the low three bits of the six flag bits
                        // below the tile index.
                        boolean mirrored = (model.frames[idx] & 0x3F) >> 3 == 1;
                        byte rotation = (byte) (model.frames[idx] & 0x7);
                        short w = (byte) (model.tiles[tile][1] >> 8);
                        short h = (byte) model.tiles[tile][1];
                        short px = model.frames[idx + 1];
                        idx += 2;
                        final short py = model.frames[idx];
                        // Width and height are brought into 0..255 when the byte is negative.
                        if (w < 0) {
                            w += 256;
                        }
                        if (h < 0) {
                            h += 256;
                        }
                        short offY;
                        short offX;
                        if (rotation != 1 && rotation != 3) {
                            offY = h;
                            offX = w;
                        } else {
                            offY = w;
                            offX = h;
                        }
                        // Facing right reverses the quarter turn, negates px through a byte cast
                        // and toggles the mirror, as drawSprite does.
                        if (facingRight) {
                            rotation = (byte) ((4 - rotation) % 4);
                            px = (byte) -px;
                            mirrored ^= facingRight;
                        }
                        // This path uses no anchor: each offset ends up as 0 or the full rotated
                        // span, so rotation 0 mirrored keeps offX = w and the tile spans px - w to
                        // px.
                        switch (rotation) {
                            case 0:
                                if (mirrored) {
                                    offY = 0;
                                    break;
                                }
                                offY = 0;
                                offX = 0;
                                break;
                            case 1:
                                if (mirrored) {
                                    break;
                                }
                                offY = 0;
                                break;
                            case 2:
                                if (!mirrored) {
                                    break;
                                }
                                offX = 0;
                                break;
                            case 3:
                                if (!mirrored) {
                                    offX = 0;
                                    break;
                                }
                                offY = 0;
                                offX = 0;
                                break;
                            default:
                                offY = 0;
                                offX = 0;
                                break;
                        }
                        int sheetX = model.tiles[tile][0] >> 8 & 0xff;
                        if (sheetX < 0) {
                            sheetX += 256;
                        }
                        int sheetY = model.tiles[tile][0] & 0xff;
                        if (sheetY < 0) {
                            sheetY += 256;
                        }
                        // Model tiles come from the image whose id is typeId / 10; type 270351
                        // uses image 27035.
                        final Image composite = ImageLibrary.getInstance().getComposite(this.owner.typeId / 10, sheetX, sheetY, w, h, 0);
                        if (composite != null) {
                            // Model layers go straight to the screen on each draw; model frames
                            // are not put into drawCache.
                            Painter.drawTransformed(graphics, composite, w, h, transforms[(mirrored ? 4 : 0) + rotation], screenX + (px - offX), screenY + (py - offY), 20);
                        }
                        final int left = px - offX;
                        if (minX > left) {
                            minX = left;
                        }
                        if (maxX < left + w) {
                            maxX = left + w;
                        }
                        final int top = py - offY;
                        if (minY > top) {
                            minY = top;
                        }
                        if (maxY < top + h) {
                            maxY = top + h;
                        }
                    }
                }
                // Bounds cover the layers drawn in this call.
                this.setBounds(minX, minY, maxX - minX, maxY - minY);
            }
        }
    }

    /**
     * 绘制实体类型的静态预览图标。
     */
    public static final void drawIcon(final Graphics graphics, int typeId, final int x, final int y) {
        if (typeId < 500) {
            // Types below 500 draw their GameData frame with the icon origin moved 8 pixels on
            // each axis.
            GameScreen.gameData.drawFrame(graphics, typeId, x + 8, y + 8, 0, 0);
        }
        else if (typeId >= 500 && typeId < 1500) {
            int localId;
            int column;
            if (typeId >= 1000) {
                localId = typeId - 1000;
                // Entry 13 of the type's 15 motionIndex entries is state 4 at facing column 1 (4 *
                // 3 + 1); entry 1 is state 0 at column 1.
                column = 13;
            }
            else {
                localId = typeId - 500;
                column = 1;
            }
            // spanX comes from simpleFrameWidth and spanY from simpleFrameHeight, both on frame 0. The
            // anchor goes half of spanX to the right of x and 2 pixels below the frame height.
            final int spanX = simpleFrameWidth(motionTable[motionIndex[localId * 15 + column]][0]);
            final int spanY = simpleFrameHeight(motionTable[motionIndex[localId * 15 + column]][0]);
            // drawCached is an instance method, so the shared instance draws the icon and takes
            // its bounds.
            instance.drawCached(graphics, motionTable[motionIndex[column + localId * 15]][0], x + (spanX >> 1), y + spanY + 2, false);
        }
        else if (typeId >= 1500 && typeId < 6000 || typeId >= 150000 && typeId < 250000) {
            // Each block's row equals the state setState gives that block for a requested state 0
            // (0, 4, 21, 25, 26, 30, 31, 35, 16, 5 and 4), so the icon shows the pose that entity
            // would take in state 0.
            int row = 0;
            if (typeId >= 1500 && typeId < 2000) {
                row = 0;
            }
            else if (typeId >= 2000 && typeId < 2500) {
                row = 4;
            }
            else if (typeId >= 2500 && typeId < 3000) {
                row = 21;
            }
            else if (typeId >= 3000 && typeId < 3500) {
                row = 25;
            }
            else if (typeId >= 3500 && typeId < 4000) {
                row = 26;
            }
            else if (typeId >= 4000 && typeId < 4500) {
                row = 30;
            }
            else if (typeId >= 4500 && typeId < 5000) {
                row = 31;
            }
            else if (typeId >= 5000 && typeId < 5500) {
                row = 35;
            }
            else if (typeId >= 5500 && typeId < 6000) {
                row = 16;
            }
            else if (typeId >= 150000 && typeId < 200000) {
                row = 5;
            }
            else if (typeId >= 200000 && typeId < 250000) {
                row = 4;
            }
            // Only the first element from presetOf is used; the width is measured on
            // sortTable[row][2], while the height and the drawn frame come from sortTable[row][1].
            final int preset = presetOf(typeId)[0];
            final int spanX = layeredFrameWidth(CharacterSprite.frameIndex[CharacterSprite.sortTable[row][2]][0], CharacterSprite.appearancePresets[preset]);
            // A copy is made so that writing byte 4 below leaves the shared preset row untouched;
            // the width above is measured before that write.
            final byte[] appearance = new byte[CharacterSprite.appearancePresets[preset].length];
            for (int i = 0; i < appearance.length; ++i) {
                appearance[i] = CharacterSprite.appearancePresets[preset][i];
            }
            int spanY = layeredFrameHeight(CharacterSprite.frameIndex[CharacterSprite.sortTable[row][1]][0], appearance);
            if (typeId >= 150000 && typeId < 200000) {
                // Byte 4 takes typeId % 15, so 150017 gives 2; the 150000 block also raises the
                // icon by 30 pixels.
                appearance[4] = (byte)(typeId % 15);
                spanY -= 30;
            }
            else if (typeId >= 5500 && typeId < 6000) {
                appearance[4] = (byte)(typeId % 15);
            }
            // drawAll is true and the frame is unflipped; x is centred by half the measured width.
            instance.renderFrames(graphics, CharacterSprite.frameTable[CharacterSprite.frameIndex[CharacterSprite.sortTable[row][1]][0]], appearance, x + (spanX >> 1), y + spanY, true, false);
        }
    }

    /**
     * 绘制简化模型的一帧，组合结果按帧缓存。
     */
    private void drawCached(Graphics graphics, short frameId, int x, int y, boolean flipped) {
        // Simple-frame images share drawCache with the layered hashKey keys, stored under frameId
        // + 395.
        final int cacheKey = frameId + 395;
        final CachedSprite cached = (CachedSprite) drawCache.get(cacheKey);
        if (cached != null) {
            if (flipped) {
                graphics.drawRegion(cached.image, 0, 0, cached.image.getWidth(), cached.image.getHeight(), Painter.FLIP, x - (cached.posX + cached.image.getWidth()), y + cached.posY);
                this.setBounds(-(cached.posX + cached.image.getWidth()), cached.posY, cached.image.getWidth(), cached.image.getHeight());
            } else {
                graphics.drawImage(cached.image, cached.posX + x, cached.posY + y, 20);
                this.setBounds(cached.posX, cached.posY, cached.image.getWidth(), cached.image.getHeight());
            }
        } else {
            // Same clearing as drawSprite: this method composes into the same shared buffer
            // through gfx.
            gfx.setColorRgb(16711935);
            gfx.fillRect(0, 0, 128, 128);
            // Two shorts per layer, as in simpleFrameHeight.
            int count = frameData[frameId + 1] - frameData[frameId] >> 1;
            int maxY = -1000;
            int maxX = -1000;
            int minY = 1000;
            int minX = 1000;
            for (int i = 0; i < count; i++) {
                // Layer data again sits 10000 past the frame's stored offset, two shorts per
                // layer.
                int idx = frameData[frameId] + 10000 + (i << 1);
                short tile = (short) (frameData[idx] >> 6);
                if (tile != -1) {
                    final boolean mirrored = (frameData[idx] & 0x3F) >> 3 == 1;
                    final byte rotation = (byte) (frameData[idx] & 0x7);
                    final byte w = (byte) (tileData1[tile][1] >> 8);
                    final byte h = (byte) tileData1[tile][1];
                    // px and py are the high and low bytes of the second short, both signed, so a
                    // layer may sit up to 128 pixels left of or above the origin.
                    final byte px = (byte) (frameData[idx + 1] >> 8);
                    idx++;
                    final byte py = (byte) frameData[idx];
                    byte offY;
                    byte offX;
                    if (rotation != 1 && rotation != 3) {
                        offY = h;
                        offX = w;
                    } else {
                        offY = w;
                        offX = h;
                    }
                    // As in drawByType's model path, each offset is 0 or the full rotated span;
                    // unrotated and unmirrored, the tile's top-left sits at (px, py).
                    switch (rotation) {
                        case 0:
                            if (mirrored) {
                                offY = 0;
                                break;
                            }
                            offY = 0;
                            offX = 0;
                            break;
                        case 1:
                            if (mirrored) {
                                break;
                            }
                            offY = 0;
                            break;
                        case 2:
                            if (!mirrored) {
                                break;
                            }
                            offX = 0;
                            break;
                        case 3:
                            if (!mirrored) {
                                offX = 0;
                                break;
                            }
                            offY = 0;
                            offX = 0;
                            break;
                        default:
                            offY = 0;
                            offX = 0;
                            break;
                    }
                    int sheetX = tileData1[tile][0] >> 8;
                    if (sheetX < 0) {
                        sheetX += 256;
                    }
                    // Every simple frame takes its tiles from the M0_PIC image.
                    final Image composite = ImageLibrary.getInstance().getComposite(ImageLibrary.M0_PIC, sheetX, tileData1[tile][0] & 0xFF, w, h, 0);
                    gfx.drawRegion(composite, 0, 0, w, h, transforms[(mirrored ? 4 : 0) + rotation], px - offX + 64, py - offY + 80);
                    int left = px - offX;
                    if (minX > left) minX = left;
                    if (maxX < left + w) maxX = left + w;
                    // Clamping minX and maxX to -64..64 keeps the read-back columns inside the
                    // 128-pixel buffer.
                    if (minX < -64) minX = -64;
                    if (maxX > 64) maxX = 64;
                    int top = py - offY;
                    if (minY > top) minY = top;
                    if (maxY < top + h) maxY = top + h;
                    // Vertical bounds are held to -80..48, the rows the buffer has above and below
                    // origin row 80.
                    if (minY < -80) minY = -80;
                    if (maxY > 48) maxY = 48;
                }
            }
            int width = maxX - minX;
            int height = maxY - minY;
            // Reads the clamped rectangle into pixelBuffer; unlike drawSprite's cache path there
            // is no size test, so every frame is stored.
            scratchBuffer.getPixels(pixelBuffer, 0, width, minX + 64, minY + 80, width, height);
            final CachedSprite sprite = new CachedSprite(minX, minY, ImageLibrary.removeMagenta(pixelBuffer, width, height));
            // Set from the unflipped image even when flipped is true, on this miss path only.
            this.setBounds(minX, minY, maxX - minX, maxY - minY);
            // Cached unflipped and flipped when drawn, as in drawByType.
            drawCache.put(cacheKey, sprite);
            if (flipped) {
                graphics.drawRegion(sprite.image, 0, 0, sprite.image.getWidth(), sprite.image.getHeight(), Painter.FLIP, x - (sprite.posX + sprite.image.getWidth()), y + sprite.posY);
            } else {
                graphics.drawImage(sprite.image, sprite.posX + x, sprite.posY + y, 20);
            }
        }
    }

    /**
     * 绘制装备预览，并按 step 推进预览动画帧。
     */
    public static final void drawEquipped(Graphics graphics, byte[] data, int x, int y, int w, int flip, int step) {
        if (data == null) {
            return;
        }
        // Arrays longer than 10 bytes keep the animation counter in the second-to-last byte,
        // shorter ones in the last; the two bytes before the counter hold frame groups. For a
        // 12-byte array the counter is byte 10 and the groups are bytes 9 and 8.
        int counterAt = data.length - (data.length > 10 ? 2 : 1);
        // The caller's array is changed in place, so it carries the preview's animation from one
        // call to the next.
        data[counterAt] += step;
        short frameId;
        // Counter values of 80 and above select group data[counterAt - 1] and always show its
        // first frame; the counter resets to 80 once counter % 80 reaches the group length. Below
        // 80, the counter is the frame index in group data[counterAt - 2] and restarts at 0.
        if (data[counterAt] >= 80) {
            if (data[counterAt - 1] >= frameIndex.length) data[counterAt - 1] = 0;
            // With a group of length 4 and a counter of 85, 85 % 80 = 5 is not below 4, so the
            // counter goes back to 80.
            if (data[counterAt] % 80 >= frameIndex[data[counterAt - 1]].length) data[counterAt] = 80;
            frameId = frameIndex[data[counterAt - 1]][0];
        } else {
            // An out-of-range group falls back to group 2 here but to group 0 in the branch above.
            if (data[counterAt - 2] >= frameIndex.length) data[counterAt - 2] = 2;
            if (data[counterAt] >= frameIndex[data[counterAt - 2]].length) data[counterAt] = 0;
            frameId = frameIndex[data[counterAt - 2]][data[counterAt]];
        }
        // x is centred in the w-wide box.
        final int drawX = x + (w >> 1);
        int drawY = y + bodyHeight(data);
        if (!QualityConfig.dithering) {
            // The shadow is skipped under dithering, as in render.
            graphics.drawImage(ImageLibrary.uiImages[0], drawX - 17, drawY - 6, 0);
        }
        // flip == 2 selects the flipped drawing.
        instance.renderFrames(graphics, frameTable[frameId], data, drawX, drawY, true, flip == 2);
    }

    /**
     * 绘制水平翻转的角色预览，以图层 19 的中心为原点。
     */
    public static final void drawPreview(Graphics graphics, byte[] appearance, int x, int y, boolean checkMoveLock) {
        if (appearance == null) {
            // A null appearance uses preset row 136.
            appearance = appearancePresets[136];
        }
        // The preview always draws frameTable row 0.
        final short[] layers = frameTable[0];
        int i = 0;
        final int length = layers.length;
        int centerY;
        int centerX;
        // Finds the first layer of part 19 whose tile is not -1 and takes its tile centre, in
        // unflipped sprite coordinates, as (centerX, centerY); with no such layer both stay 0.
        // Position x 4, anchor x 10 and width 20 give centerX = 4 - 10 + 10 = 4.
        while (true) {
            if (i >= length) {
                centerY = 0;
                centerX = 0;
                break;
            }
            final int part = layers[i] >> 4;
            if (part == 19) {
                byte tile = equipTable[equipSlots[part << 1]][readField(appearance, equipSlots[part << 1])][equipSlots[(part << 1) + 1]];
                if (tile != -1) {
                    final short anchor = tileData[part][tile * 3 + 2];
                    // Steps to the position short of the same pair.
                    i++;
                    final short pos = layers[i];
                    final short size = tileData[part][tile * 3 + 1];
                    centerY = (byte) pos - (byte) anchor + ((byte) size >> 1);
                    centerX = (byte) (pos >> 8) - (byte) (anchor >> 8) + ((byte) (size >> 8) >> 1);
                    break;
                }
            }
            i += 2;
        }
        for (int k = 0; k < length; k += 2) {
            final int part = layers[k] >> 4;
            if (part >= 0) {
                final byte slotIndex = equipSlots[(part << 1) + 1];
                final byte slotGroup = equipSlots[part << 1];
                final int field = readField(appearance, slotGroup);
                final byte tile = equipTable[slotGroup][field][slotIndex];
                // With checkMoveLock set and player movement disabled, group 1 layers are left out.
                if ((!checkMoveLock || Player.getInstance().moveEnabled || slotGroup != 1) && tile != -1) {
                    final short entry = layers[k];
                    // Read before the forced flip; the preview then uses its inverse as the mirror
                    // flag.
                    final boolean original = (entry & 0xF) >> 3 == 1;
                    final byte rotation = (byte) (entry & 0x7);
                    final short size = tileData[part][tile * 3 + 1];
                    final byte w = (byte) (size >> 8);
                    final byte h = (byte) size;
                    final short anchor = tileData[part][tile * 3 + 2];
                    int offX = (byte) (anchor >> 8);
                    final byte anchorY = (byte) anchor;
                    final short pos = layers[k + 1];
                    final byte px = (byte) (pos >> 8);
                    final byte py = (byte) pos;
                    byte spanY;
                    byte spanX;
                    if (rotation != 1 && rotation != 3) {
                        spanY = h;
                        spanX = w;
                    } else {
                        spanY = w;
                        spanX = h;
                    }
                    // 预览始终水平翻转
                    final boolean mirrored = !original;
                    // Same flip as drawSprite with flipped true: x negated and the quarter turn
                    // reversed.
                    final byte flippedX = (byte) (-px);
                    final byte flippedRotation = (byte) ((4 - rotation) % 4);
                    int offY;
                    // Same anchor-to-offset switch as drawSprite, with offX starting as the anchor
                    // x and replaced where a case needs another value.
                    switch (flippedRotation) {
                        case 0:
                            if (mirrored) {
                                offY = anchorY;
                                offX = spanX - offX;
                                break;
                            }
                        default:
                            offY = anchorY;
                            break;
                        case 1: {
                            final int turnedX = spanX - anchorY;
                            if (mirrored) {
                                offY = spanY - offX;
                                offX = turnedX;
                                break;
                            }
                            offY = offX;
                            offX = turnedX;
                            break;
                        }
                        case 2:
                            offY = spanY - anchorY;
                            if (!mirrored) {
                                offX = spanX - offX;
                            }
                            break;
                        case 3:
                            if (!mirrored) {
                                offY = spanY - offX;
                                offX = anchorY;
                                break;
                            }
                            offY = offX;
                            offX = anchorY;
                            break;
                    }
                    // Byte 6 equal to 1 passes 8 instead of 0 as getComposite's last argument;
                    // renderFrames reads byte 5 for its shaded mode instead.
                    boolean shaded = false;
                    if (appearance.length >= 7) {
                        shaded = appearance[6] == 1;
                    }
                    if (!shaded) {
                        final short sheet = tileData[part][tile * 3];
                        int sheetX = sheet >> 8;
                        if (sheetX < 0) {
                            sheetX += 256;
                        }
                        // Each layer is shifted by the part-19 centre found above, relative to (x,
                        // y).
                        Painter.drawTransformed(graphics, ImageLibrary.getInstance().getComposite(atlasFor(part, tile), sheetX, sheet & 0xFF, w, h, 0), w, h, transforms[(mirrored ? 4 : 0) + flippedRotation],
                                flippedX - offX + x - centerX, py - offY + y - centerY, 20);
                    } else {
                        final short sheet = tileData[part][tile * 3];
                        int sheetX = sheet >> 8;
                        if (sheetX < 0) {
                            sheetX += 256;
                        }
                        Painter.drawTransformed(graphics, ImageLibrary.getInstance().getComposite(atlasFor(part, tile), sheetX, sheet & 0xFF, w, h, 8), w, h, transforms[(mirrored ? 4 : 0) + flippedRotation],
                                flippedX - offX + x - centerX, py - offY + y - centerY, 20);
                    }
                }
            }
        }
    }

    /**
     * 判断状态是否为播放完一轮后需要回落的动作状态。
     */
    public static boolean isActionState(byte stateId) {
        // advanceFrame drops back to a resting state after one loop of these states, and setState
        // keeps the current state when both old and new are in this set: 2, 3, 7 to 15, 23, 24,
        // 28, 29, 33 and 34.
        return (stateId >= 7 && stateId <= 15)
                || (stateId == 2)
                || (stateId == 8)
                || (stateId == 3)
                || (stateId == 2)
                || (stateId == 23)
                || (stateId == 24)
                || (stateId == 28)
                || (stateId == 29)
                || (stateId == 33)
                || (stateId == 34);
    }

    /** 朝向映射到动作列：0、4、7 为 0，其余为 1。 */
    private byte facingIndex(byte direction) {
        // For the Player with typeId -1 the column follows the direction alone; any other owner is
        // cast to Actor, whose fixedFacing forces column 0.
        return this.owner instanceof Player && this.owner.typeId == -1 ? direction != 0 && direction != 4 && direction != 7 ? (byte) 1 : (byte) 0
                : ((Actor) this.owner).fixedFacing ? (byte) 0 : direction != 0 && direction != 4 && direction != 7 ? (byte) 1 : (byte) 0;
    }

    /**
     * 测量模型帧的横向像素范围。
     */
    public static int modelFrameWidth(int animIndex, ModelData data) {
        int max = -1000;
        int count = (data.frames[animIndex + 1] - data.frames[animIndex]) / 3;
        int min = 1000;
        for (int i = 0; i < count; i++) {
            short tile = (short) (data.frames[data.frames[animIndex] + 10000 + i * 3] >> 6);
            // Width is the size's high byte and x the second short, both brought into 0..255 when
            // negative.
            int w = data.tiles[tile][1] >> 8;
            int x = data.frames[data.frames[animIndex] + 10000 + i * 3 + 1];
            if (w < 0) {
                w += 256;
            }
            if (x < 0) {
                x += 256;
            }
            if (min > x) {
                min = x;
            }
            if (max < x + w) {
                max = x + w;
            }
        }
        return max - min;
    }

    /**
     * 测量外观帧的纵向像素范围。
     */
    public static int layeredFrameHeight(int animIndex, byte[] appearance) {
        int max = -1000;
        int count = frameTable[animIndex].length / 2;
        int min = 1000;
        for (int i = 0; i < count; i++) {
            // Same pair layout and tile lookup as layeredFrameWidth, using the low bytes for y,
            // height and anchor y.
            int part = frameTable[animIndex][i << 1] >> 4;
            if (part != -1) {
                byte tile = equipTable[equipSlots[part << 1]][readField(appearance, equipSlots[part << 1])][equipSlots[(part << 1) + 1]];
                if (tile != -1) {
                    byte pos = (byte) frameTable[animIndex][(i << 1) + 1];
                    byte h = (byte) tileData[part][tile * 3 + 1];
                    byte top = (byte) (pos - (byte) tileData[part][tile * 3 + 2]);
                    if (min > top) {
                        min = top;
                    }
                    if (max < top + h) {
                        max = top + h;
                    }
                }
            }
        }
        // Byte cast as in simpleFrameHeight; tops -50 with height 30 and -25 with height 40 give
        // min -50, max 15 and a result of 65.
        return (byte) (max - min);
    }

    /** 按绘制结果更新包围盒，并保持实体锚点不动。 */
    private void setBounds(int x, int y, int width, int height) {
        // Keeps the anchor fixed while the image offset changes: with offsetX 20 and a new left
        // edge x = -25, offsetX becomes 25 and posX drops by 5 << 16, so posX >> 16 plus offsetX
        // is unchanged.
        int dx = -x - this.offsetX;
        int dy = -y - this.offsetY;
        this.offsetX = -x;
        this.offsetY = -y;
        this.posX -= dx << 16;
        this.posY -= dy << 16;
        this.width = width;
        this.height = height;
    }

    /**
     * 测量简化模型一帧的横向像素范围。
     */
    public static int simpleFrameWidth(int animIndex) {
        int max = -1000;
        int count = (frameData[animIndex + 1] - frameData[animIndex]) / 2;
        int min = 1000;
        for (int i = 0; i < count; i++) {
            short tile = (short) (frameData[frameData[animIndex] + 10000 + (i << 1)] >> 6);
            int w = tileData1[tile][1] >> 8;
            // x is the high byte of the position short, read signed; the width is the size's high
            // byte.
            int x = (byte) (frameData[frameData[animIndex] + 10000 + (i << 1) + 1] >> 8);
            if (min > x) {
                min = x;
            }
            if (max < x + w) {
                max = x + w;
            }
        }
        return (byte) (max - min);
    }

    public static int toLocalId(int i) {
        // 6012 gives 12.
        return i - 6000;
    }

    /** 由怪物类型 ID 求外观预设下标。 */
    private static int[] presetOf(int typeId) {
        int[] result = new int[2];
        // Each 500-wide block maps to its offset within the block, so 2012 and 2512 both give
        // preset 12.
        if (typeId >= 1500 && typeId < 2000) {
            result[0] = typeId - 1500;
        } else if (typeId >= 2000 && typeId < 2500) {
            result[0] = typeId - 2000;
        } else if (typeId >= 2500 && typeId < 3000) {
            result[0] = typeId - 2500;
        } else if (typeId >= 3000 && typeId < 3500) {
            result[0] = typeId - 3000;
        } else if (typeId >= 3500 && typeId < 4000) {
            result[0] = typeId - 3500;
        } else if (typeId >= 4000 && typeId < 4500) {
            result[0] = typeId - 4000;
        } else if (typeId >= 4500 && typeId < 5000) {
            result[0] = typeId - 4500;
        } else if (typeId >= 5000 && typeId < 5500) {
            result[0] = typeId - 5000;
        } else if (typeId >= 5500 && typeId < 6000) {
            result[0] = typeId - 5500;
        } else if (typeId >= 150000 && typeId < 200000) {
            // The 150000 and 200000 blocks count in hundreds: 150321 gives 1503 and preset 3, and
            // 200450 gives 2004 and preset 4; indices past the table take the last row.
            int hundreds = typeId / 100;
            result[0] = hundreds - 1500 < appearancePresets.length ? hundreds - 1500 : appearancePresets.length - 1;
        } else if (typeId >= 200000 && typeId < 250000) {
            int hundreds = typeId / 100;
            result[0] = hundreds - 2000 < appearancePresets.length ? hundreds - 2000 : appearancePresets.length - 1;
        }
        // The second element is set to 0 in every case.
        result[1] = 0;
        // This final clamp covers the 500-wide blocks, whose offset can reach 499.
        if (result[0] >= appearancePresets.length) {
            result[0] = appearancePresets.length - 1;
        }
        return result;
    }

    /** 加载外观模型数据表（只加载一次）。 */
    public static final void loadTables() {
        // Runs once: a non-null tileData means the tables and buffers exist. The scratch buffer,
        // gfx and pixelBuffer (128 * 128 ints, one per buffer pixel) are created here, so
        // drawSprite and drawCached depend on this call.
        if (tileData == null) {
            scratchBuffer = Image.create(128, 128);
            gfx = scratchBuffer.getGraphics();
            pixelBuffer = new int[128 * 128];
            tileData = GameData.loadTileTable("/tile.dat");
            atlasCodes = GameData.loadSpellTable("/spell.dat");
            frameTable = GameData.loadFrameTable("/frame.dat");
            frameIndex = GameData.loadMotionTable("/motion.dat");
            equipTable = GameData.loadEquipTable("/equip.dat");
            equipSlots = GameData.loadSlotTable("/eg.dat");
            sortTable = GameData.loadSortTable("/sort.dat");
        }
    }

    /** 加载简化模型数据表（只加载一次）。 */
    public static final void loadTables1() {
        // Guarded by tileData1 on its own, so the simple-motion tables load apart from the layered
        // ones; drawCached, drawIcon and types 500..1499 use them.
        if (tileData1 == null) {
            tileData1 = GameData.loadTileTable1("/tile1.dat");
            frameData = GameData.loadFrameTable1("/frame1.dat");
            motionTable = GameData.loadMotionTable("/motion1.dat");
            motionIndex = GameData.loadSortTable1("/sort1.dat");
        }
    }

    /**
     * hitEffectId 有效时在本精灵上启动特效。
     */
    @Override
    public final void tick() {
        // startEffectAt is called on every tick while hitEffectId is set; -1 stops the calls.
        if (this.hitEffectId != -1) {
            EffectRegistry.startEffectAt(this, this, -1L, this.hitEffectId, false, this.facing, 0);
        }
    }

    /**
     * 推进动画帧；一轮动作播放完时回落到默认状态。
     */
    public final void advanceFrame(final byte kind, final int add) {
        // frame grows before the wrap checks below; kinds not listed only add to it, with no wrap.
        this.frame += add;
        switch (kind) {
            case 0:
            case 5:
            case 11:
                // Owners with typeId 0 or below use the layered tables. Others fall through to the
                // cases below.
                if (this.owner.typeId <= 0) {
                    // At the end of the group frame returns to 0; action states other than 14 and
                    // 15 then go back to state 0, while 14 and 15 keep looping.
                    if (this.frame >= frameIndex[sortTable[this.state][this.facingIndex(this.facing)]].length) {
                        this.frame = 0;
                        if (isActionState(this.state) && this.state != 14 && this.state != 15) {
                            this.setState((byte) 0, kind);
                        }
                    }
                    break;
                }
                // fall through
            case 2:
            case 4:
            case 10:
                // Simple-motion types return to state 0 after an action loop, while the layered
                // and model types below return to variant.
                if (this.owner.typeId >= 500 && this.owner.typeId < 1500) {
                    int localId = this.owner.typeId;
                    if (this.owner.typeId >= 1000) {
                        localId -= 1000;
                    } else {
                        localId -= 500;
                    }
                    // Same row index as drawByType: local id * 15 + state * 3 + facing column.
                    if (this.frame >= motionTable[motionIndex[localId * 15 + this.state * 3 + this.facingIndex(this.facing)]].length) {
                        this.frame = 0;
                        if (isActionState(this.state)) {
                            this.setState((byte) 0, kind);
                        }
                    }
                } else if (this.owner.typeId >= 1500 && this.owner.typeId < 6000 || this.owner.typeId >= 150000 && this.owner.typeId < 250000) {
                    // Layered types wrap at the length of their frame group, and an action loop
                    // returns them to variant.
                    if (this.frame >= frameIndex[sortTable[this.state][this.facingIndex(this.facing)]].length) {
                        this.frame = 0;
                        if (isActionState(this.state)) {
                            this.setState(this.variant, kind);
                        } else if (this.state == 4) {
                            this.frame = 0;
                        }
                    }
                } else if (this.owner.typeId >= 270000) {
                    final ModelData model = (ModelData) modelCache.get(this.owner.typeId);
                    // While the model is absent from modelCache, frame is not checked against
                    // any length.
                    if (model != null && this.frame >= model.motions[model.motionByState[this.state * 3 + this.facingIndex(this.facing)]].length) {
                        this.frame = 0;
                        if (isActionState(this.state)) {
                            this.setState(this.variant, kind);
                        } else if (this.state == 4) {
                            this.frame = 0;
                        }
                    }
                }
                break;
            // Kinds outside the listed ones only add to frame.
            default:
                break;
        }
    }

    /**
     * 设置精灵位置与尺寸，锚点位于底部中央。
     */
    public final void setPosition(final int x, final int y, final int width, final int height) {
        // The anchor sits at the horizontal centre, 5 pixels above the bottom edge: width 40 and
        // height 40 at (100, 200) give offsets 20 and 35 and a top-left of (80, 165).
        this.offsetX = width >> 1;
        this.offsetY = height - 5;
        this.setWorldPosition(x - this.offsetX, y - this.offsetY);
        this.width = width;
        this.height = height;
        // lastX and lastY take the anchor just set, read back through getX and getY.
        this.lastX = this.getX();
        this.lastY = this.getY();
    }

    /**
     * 在屏幕内时绘制精灵，可选在头顶绘制指示箭头。
     */
    public final void render(final Graphics graphics, final byte kind, final boolean altArrow, final boolean showArrow) {
        final int screenX = this.screenX();
        final int screenY = this.screenY();
        // Culling tests the anchor alone, so a sprite whose anchor is off screen is skipped even
        // if part of it would show.
        if (screenX < 0 || screenX > GameCanvas.screenWidth || screenY < 0 || screenY > GameCanvas.screenHeight) {
            return;
        }
        if (showArrow) {
            final int top = this.getScreenY() - 26;
            if (!altArrow) {
                // |frameTick % 6 - 3| runs 3, 2, 1, 0, 1, 2, so the arrow bobs between 31 and 28
                // pixels above getScreenY's value; arrowImages[1] replaces [0] when altArrow is
                // set.
                graphics.drawImage(GameCanvas.arrowImages[0], screenX, top + Math.abs(GameScreen.frameTick % 6 - 3) - 5, 3);
            }
            else {
                graphics.drawImage(GameCanvas.arrowImages[1], screenX, top + Math.abs(GameScreen.frameTick % 6 - 3) - 5, 3);
            }
        }
        // Kinds 0, 5 and 11 draw the typeId -1 owner from layered frames and send any other owner
        // to drawByType; kinds 2, 4 and 10 always use drawByType; any other kind draws only the
        // arrow.
        switch (kind) {
            case 0: {
                // In kind 0 with firstLoad false and no arrow, nothing at all is drawn.
                if (!CharacterSprite.firstLoad && !showArrow) {
                    return;
                }
                if (this.owner.typeId == -1) {
                    if (!QualityConfig.dithering) {
                        // The shadow sits at screenY when mounted and 6 above otherwise, and the
                        // body below is raised 10 pixels when mounted.
                        graphics.drawImage(ImageLibrary.uiImages[0], screenX - 17, this.mounted ? screenY : (screenY - 6), 0);
                    }
                    final short[] layers = frameTable[CharacterSprite.frameIndex[CharacterSprite.sortTable[this.state][this.facingIndex(this.facing)]][this.frame]];
                    this.renderFrames(graphics, layers, this.owner.appearance, this.screenX(), screenY + (this.mounted ? -10 : 0), true, this.facingRight);
                    return;
                }
                break;
            }
            case 2:
            case 10: {
                this.drawByType(graphics);
                return;
            }
            case 4: {
                // Mode 4 always goes to drawByType, whatever the owner.
                break;
            }
            case 5:
            case 11: {
                if (this.owner.typeId == -1) {
                    if (!QualityConfig.dithering) {
                        graphics.drawImage(ImageLibrary.uiImages[0], screenX - 17, this.mounted ? screenY : (screenY - 6), 0);
                    }
                    final short[] layers = frameTable[CharacterSprite.frameIndex[CharacterSprite.sortTable[this.state][this.facingIndex(this.facing)]][this.frame]];
                    // Kinds 5 and 11 differ from kind 0 only in drawAll: group 1 layers are left
                    // out while the player's movement is disabled.
                    this.renderFrames(graphics, layers, this.owner.appearance, this.screenX(), screenY + (this.mounted ? -10 : 0), Player.getInstance().moveEnabled, this.facingRight);
                    return;
                }
                break;
            }
            default: {
                return;
            }
        }
        this.drawByType(graphics);
    }

    /**
     * 绘制一帧外观图层。外观第 6 字节为 1 时逐层直接绘制（可带着色），否则使用组合缓存。
     *
     * @param drawAll 为 false 时跳过第 1 组槽位
     * @param flipped 是否水平翻转
     */
    public final void renderFrames(final Graphics graphics, short[] layers, final byte[] appearance, final int x, final int y, final boolean drawAll, boolean flipped) {
        boolean shaded;
        // Byte 5 equal to 1 selects the per-layer path below; otherwise the frame is composed once
        // and reused from drawCache.
        if (appearance.length >= 6) {
            shaded = appearance[5] == 1;
        } else {
            shaded = false;
        }
        // drawAll has no effect on this cached path; only the per-layer path tests it.
        if (!shaded) {
            final int key = hashKey(layers, appearance);
            final CachedSprite cached = (CachedSprite) CharacterSprite.drawCache.get(key);
            if (cached != null) {
                if (flipped) {
                    graphics.drawRegion(cached.image, 0, 0, cached.image.getWidth(), cached.image.getHeight(), Painter.FLIP, x - (cached.posX + cached.image.getWidth()), y + cached.posY);
                    this.setBounds(-(cached.posX + cached.image.getWidth()), cached.posY, cached.image.getWidth(), cached.image.getHeight());
                }
                else {
                    graphics.drawImage(cached.image, cached.posX + x, cached.posY + y, 20);
                    this.setBounds(cached.posX, cached.posY, cached.image.getWidth(), cached.image.getHeight());
                }
            }
            else {
                final CachedSprite composed = drawSprite(graphics, layers, CharacterSprite.tileData, appearance, x, y, flipped, true, this);
                if (composed != null) {
                    CharacterSprite.drawCache.put(key, composed);
                    if (flipped) {
                        graphics.drawRegion(composed.image, 0, 0, composed.image.getWidth(), composed.image.getHeight(), Painter.FLIP, x - (composed.posX + composed.image.getWidth()), y + composed.posY);
                    }
                    else {
                        graphics.drawImage(composed.image, composed.posX + x, composed.posY + y, 20);
                    }
                }
            }
            return;
        }
        // Under dithering the half-height shadow is drawn first through drawSprite, which also
        // sets bounds that the loop below replaces.
        if (QualityConfig.dithering) {
            drawSprite(graphics, layers, CharacterSprite.tileData, appearance, x, y, flipped, false, this);
        }
        final int length = layers.length;
        int maxY = -1000;
        int maxX = -1000;
        int minY = 1000;
        int minX = 1000;
        for (int i = 0; i < length; i += 2) {
            final int part = layers[i] >> 4;
            if (part >= 0) {
                final byte slotIndex = equipSlots[(part << 1) + 1];
                final byte slotGroup = equipSlots[part << 1];
                final int field = readField(appearance, slotGroup);
                final byte tile = equipTable[slotGroup][field][slotIndex];
                // Group 1 layers are drawn only when drawAll is true.
                if ((drawAll || slotGroup != 1) && tile != -1) {
                    final short entry = layers[i];
                    boolean mirrored = (entry & 0xF) >> 3 == 1;
                    byte rotation = (byte) (entry & 0x7);
                    final short size = tileData[part][tile * 3 + 1];
                    final byte w = (byte) (size >> 8);
                    final byte h = (byte) size;
                    final short anchor = tileData[part][tile * 3 + 2];
                    final byte anchorX = (byte) (anchor >> 8);
                    final byte anchorY = (byte) anchor;
                    final short pos = layers[i + 1];
                    byte px = (byte) (pos >> 8);
                    final byte py = (byte) pos;
                    byte spanY;
                    byte spanX;
                    if (rotation != 1 && rotation != 3) {
                        spanY = h;
                        spanX = w;
                    }
                    else {
                        spanY = w;
                        spanX = h;
                    }
                    if (flipped) {
                        px = (byte) (-px);
                        rotation = (byte) ((4 - rotation) % 4);
                        mirrored ^= flipped;
                    }
                    int offY;
                    int offX;
                    switch (rotation) {
                        case 0:
                            if (mirrored) {
                                offY = anchorY;
                                offX = spanX - anchorX;
                                break;
                            }
                        default:
                            offY = anchorY;
                            offX = anchorX;
                            break;
                        case 1:
                            offX = spanX - anchorY;
                            if (mirrored) {
                                offY = spanY - anchorX;
                                break;
                            }
                            offY = anchorX;
                            break;
                        case 2:
                            offY = spanY - anchorY;
                            if (!mirrored) {
                                offX = spanX - anchorX;
                                break;
                            }
                            offX = anchorX;
                            break;
                        case 3:
                            if (!mirrored) {
                                offY = spanY - anchorX;
                                offX = anchorY;
                                break;
                            }
                            offY = anchorX;
                            offX = anchorY;
                            break;
                    }
                    // shaded is set again for each layer from byte 5, then cleared when the
                    // layer's atlas is not S2_PIC, so those layers draw normally.
                    if (appearance.length >= 6) {
                        shaded = appearance[5] == 1;
                    }
                    // 只有使用着色图集的图层才走着色绘制
                    if (shaded && atlasFor(part, tile) != ImageLibrary.S2_PIC) {
                        shaded = false;
                    }
                    if (!shaded) {
                        final short sheet = tileData[part][tile * 3];
                        int sheetX = sheet >> 8;
                        if (sheetX < 0) {
                            sheetX += 256;
                        }
                        Painter.drawTransformed(graphics, ImageLibrary.getInstance().getComposite(atlasFor(part, tile), sheetX, sheet & 0xFF, w, h, 0), w, h, transforms[(mirrored ? 4 : 0) + rotation],
                                x + (px - offX), y + (py - offY), 20);
                    }
                    else {
                        final short sheet = tileData[part][tile * 3];
                        int sheetX = sheet >> 8;
                        if (sheetX < 0) {
                            sheetX += 256;
                        }
                        // Shaded layers load their composite with last argument 8 and take the
                        // shade from S0_PIC + atlasCodes[part]. That is the raw byte, not the atlas
                        // atlasFor chose.
                        Painter.drawTransformedShaded(graphics, ImageLibrary.getInstance().getComposite(atlasFor(part, tile), sheetX, sheet & 0xFF, w, h, 8),
                                Painter.shadeFor(ImageLibrary.S0_PIC + atlasCodes[part], sheetX, sheet & 0xFF), w, h, transforms[(mirrored ? 4 : 0) + rotation],
                                x + (px - offX), y + (py - offY));
                    }
                    // Bounds cover every drawn layer and are applied once after the loop.
                    final int left = px - offX;
                    if (minX > left) {
                        minX = left;
                    }
                    if (maxX < left + w) {
                        maxX = left + w;
                    }
                    final int top = py - offY;
                    if (minY > top) {
                        minY = top;
                    }
                    if (maxY < top + h) {
                        maxY = top + h;
                    }
                }
            }
        }
        this.setBounds(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * 切换动画状态；两个状态都是动作状态时保持不变并返回 false。
     */
    public final boolean setState(final byte newState, final byte kind) {
        boolean changed;
        // A change from one action state to another is refused, so the current action keeps
        // playing until advanceFrame ends its loop.
        if (isActionState(this.state) && isActionState(newState)) {
            changed = false;
        }
        else {
            this.state = newState;
            if (isActionState(this.state)) {
                // State 3 becomes 8 only while mounted.
                if (this.state == 3) {
                    if (this.mounted) {
                        this.state = 8;
                    }
                }
                else {
                    // For a Player or LabelSprite whose Actor frameIndex is 2, states 2 and 9
                    // become 11 before the mounted swap, which can then turn 11 into 12.
                    if ((this.state == 2 || this.state == 9) && (this.owner instanceof Player || this.owner instanceof LabelSprite) && ((Actor) this.owner).frameIndex == 2) {
                        this.state = 11;
                    }
                    if (this.mounted) {
                        if (this.state == 2) {
                            this.state = 7;
                        }
                        else if (this.state == 9) {
                            this.state = 10;
                        }
                        else if (this.state == 11) {
                            this.state = 12;
                        }
                    }
                }
                // Entering any action state restarts it at frame 0; other states keep the current
                // frame.
                this.frame = 0;
            }
            // Captured before the remaps below; none of them changes mounted.
            final boolean wasMounted = this.mounted;
            // In kinds 2 and 4 layered types replace the state with a row of their own block: type
            // 2600 with new state 1 gets 22 and type 3100 gets 26, types 2000..2499 and
            // 200000..249999 always get 4, and 5500..5999 always 16.
            if ((kind == 2 || kind == 4) && ((this.owner.typeId >= 1500 && this.owner.typeId <= 6000) || (this.owner.typeId >= 150000 && this.owner.typeId < 250000))) {
                if (this.owner.typeId < 1500 || this.owner.typeId >= 2000) {
                    if (this.owner.typeId >= 2000 && this.owner.typeId < 2500) {
                        this.state = 4;
                    }
                    else if (this.owner.typeId >= 2500 && this.owner.typeId < 3000) {
                        this.state = (byte)(newState + 21);
                    }
                    else if (this.owner.typeId >= 3000 && this.owner.typeId < 3500) {
                        this.state = (byte)(newState + 21 + 4);
                    }
                    else if (this.owner.typeId >= 3500 && this.owner.typeId < 4000) {
                        this.state = (byte)(newState + 26);
                    }
                    else if (this.owner.typeId >= 4000 && this.owner.typeId < 4500) {
                        this.state = (byte)(newState + 26 + 4);
                    }
                    else if (this.owner.typeId >= 4500 && this.owner.typeId < 5000) {
                        this.state = (byte)(newState + 31);
                    }
                    else if (this.owner.typeId >= 5000 && this.owner.typeId < 5500) {
                        this.state = (byte)(newState + 31 + 4);
                    }
                    else if (this.owner.typeId >= 5500 && this.owner.typeId < 6000) {
                        this.state = 16;
                    }
                    else if (this.owner.typeId >= 150000 && this.owner.typeId < 200000) {
                        this.state = (byte)(newState + 5);
                    }
                    else if (this.owner.typeId >= 200000 && this.owner.typeId < 250000) {
                        this.state = 4;
                    }
                }
                else {
                    // Types 1500..1999 keep the requested state, replacing any action remap made
                    // above.
                    this.state = newState;
                }
            }
            // In mode 5, for the player with energy above 0, states 2 and 9 stamp startTime from
            // GameScreen.getTime(). Once that value has moved more than 3000 past the stamp,
            // idle states 0 and 1 become 18 and 19.
            if (kind == 5 && this.energy > 0 && this.owner.typeId == -1) {
                if (newState == 2 || newState == 9) {
                    Player.getInstance().startTime = GameScreen.getTime();
                }
                if (GameScreen.getTime() - Player.getInstance().startTime > 3000L) {
                    if (newState == 0) {
                        this.state = 18;
                    }
                    else if (newState == 1) {
                        this.state = 19;
                    }
                }
            }
            // Uses wasMounted, read above: idle 0 and 1 become 5 and 6 while mounted.
            if (wasMounted) {
                if (newState == 0) {
                    this.state = 5;
                }
                else if (newState == 1) {
                    this.state = 6;
                }
            }
            // Simple-motion types owned by a Player or LabelSprite fold the extra states back: 18
            // and 19 to 0 and 1, and 11, 14 and 15 to 2, as applyAppearance also does.
            if (this.owner.typeId >= 500 && this.owner.typeId < 1500 && (this.owner instanceof Player || this.owner instanceof LabelSprite)) {
                if (this.state == 18) {
                    this.state = 0;
                }
                else if (this.state == 19) {
                    this.state = 1;
                }
                else if (this.state == 11 || this.state == 14 || this.state == 15) {
                    this.state = 2;
                }
            }
            changed = true;
        }
        return changed;
    }

    /**
     * 返回精灵锚点的屏幕横坐标（考虑地图滚动）。
     */
    public final int screenX() {
        // tileCol << 4 converts a tile column to pixels at 16 per tile and viewX % 16 - 16 adds
        // the offset within a tile: posX >> 16 = 100, tileCol 2, viewX 37 and offsetX 20 give 100
        // + 32 + (5 - 16) + 20 = 141.
        return (super.posX >> 16) + (TileView.current.tileCol << 4) + (TileView.current.viewX % 16 - 16) + this.offsetX;
    }

    /**
     * 返回锚点的横坐标。
     */
    @Override
    public final int getX() {
        // World anchor x, without the map terms that screenX adds.
        return (super.posX >> 16) + this.offsetX;
    }

    /**
     * 返回锚点的纵坐标。
     */
    @Override
    public final int getY() {
        return (super.posY >> 16) + this.offsetY;
    }

    /**
     * 根据实体类型 ID 设置外观预设与默认状态。
     */
    public final void applyAppearance(final int typeId) {
        // Simple-motion types only fold the player's extra states; the layered blocks set a preset
        // and variant; any other type, 5500..5999 included, leaves the sprite as it was.
        if (typeId >= 500 && typeId < 1500) {
            if ((this.owner instanceof Player || this.owner instanceof LabelSprite)
                    && (this.state == 18)) {
                this.state = 0;
            } else if ((this.owner instanceof Player || this.owner instanceof LabelSprite)
                    && (this.state == 19)) {
                this.state = 1;
            } else if ((this.owner instanceof Player || this.owner instanceof LabelSprite)
                    && (this.state == 11 || this.state == 14 || this.state == 15)) {
                this.state = 2;
            }
        } else if (typeId >= 1500 && typeId < 2000) {
            int preset = typeId - 1500;
            preset = ((preset < appearancePresets.length) ? preset : (appearancePresets.length - 1));
            // Assigns the preset row itself, so a write into this owner's appearance would change
            // that preset for every owner using it.
            this.owner.appearance = appearancePresets[preset];
            this.variant = 0;
        } else if (typeId >= 2000 && typeId < 2500) {
            int preset = typeId - 2000;
            preset = ((preset < appearancePresets.length) ? preset : (appearancePresets.length - 1));
            this.owner.appearance = appearancePresets[preset];
            this.variant = 4;
        } else if (typeId >= 2500 && typeId < 3000) {
            int preset = typeId - 2500;
            preset = ((preset < appearancePresets.length) ? preset : (appearancePresets.length - 1));
            this.owner.appearance = appearancePresets[preset];
            this.variant = 0;
        } else if (typeId >= 3000 && typeId < 3500) {
            int preset = typeId - 3000;
            preset = ((preset < appearancePresets.length) ? preset : (appearancePresets.length - 1));
            this.owner.appearance = appearancePresets[preset];
            this.variant = 4;
        } else if (typeId >= 3500 && typeId < 4000) {
            int preset = typeId - 3500;
            preset = ((preset < appearancePresets.length) ? preset : (appearancePresets.length - 1));
            this.owner.appearance = appearancePresets[preset];
            this.variant = 0;
        } else if (typeId >= 4000 && typeId < 4500) {
            int preset = typeId - 4000;
            preset = ((preset < appearancePresets.length) ? preset : (appearancePresets.length - 1));
            this.owner.appearance = appearancePresets[preset];
            this.variant = 4;
        } else if (typeId >= 4500 && typeId < 5000) {
            int preset = typeId - 4500;
            preset = ((preset < appearancePresets.length) ? preset : (appearancePresets.length - 1));
            this.owner.appearance = appearancePresets[preset];
            this.variant = 0;
        } else if (typeId >= 5000 && typeId < 5500) {
            int preset = typeId - 5000;
            preset = ((preset < appearancePresets.length) ? preset : (appearancePresets.length - 1));
            this.owner.appearance = appearancePresets[preset];
            this.variant = 4;
        } else if (typeId >= 150000 && typeId < 200000) {
            int preset = typeId / 100;
            preset = ((preset - 1500 < appearancePresets.length) ? (preset - 1500) : (appearancePresets.length - 1));
            // Cloned because byte 4 is then set to typeId % 15, which must not reach the shared
            // preset; type 150320 uses preset 3 with byte 4 set to 5.
            this.owner.appearance = appearancePresets[preset].clone();
            this.owner.appearance[4] = (byte) (typeId % 15);
            this.variant = 0;
        } else if (typeId >= 200000 && typeId < 250000) {
            int preset = typeId / 100;
            // Same as the block above: type 200450 uses preset 4 with byte 4 set to 5.
            preset = ((preset - 2000 < appearancePresets.length) ? (preset - 2000) : (appearancePresets.length - 1));
            this.owner.appearance = appearancePresets[preset].clone();
            this.owner.appearance[4] = (byte) (typeId % 15);
            this.variant = 0;
        }
    }

    /**
     * 返回精灵锚点的屏幕纵坐标。
     */
    public final int screenY() {
        // offsetY added to getScreenY's value, mirroring how screenX adds offsetX.
        return this.getScreenY() + this.offsetY;
    }

}
