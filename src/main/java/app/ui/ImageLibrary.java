/*
 * Loads sprite sheets and caches them, then turns their frames into Image objects for drawing.
 * loadResources fills the fixed pics slots and reads the UI and NPC frame rectangle tables. It has
 * to run before any lookup, because getImage, buildImage and drawImage all read pics.length. Other
 * sheets arrive as bytes through putPic or ensurePicLoaded. getImage renders a whole frame, while
 * getComposite and drawImage crop a rectangle through buildImage. All three keep their results in
 * the shared imageCache under keys built from their arguments.
 */
package app.ui;

import app.canvas.Graphics;
import app.canvas.Image;
import app.game.GameData;
import app.game.GameScreen;
import app.render.AnimatedSprite;
import app.render.LruCache;
import app.render.SpriteFrames;
import app.render.SpriteLoader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Singleton holding the sprite sheets. Fixed sheets sit in pics by slot, extra ones by index in a
 * five-entry sheetCache, and built images in a 256-entry imageCache.
 */
public final class ImageLibrary {

    /**
     * The one instance, created in the static block and returned by getInstance.
     */
    private static ImageLibrary instance;
    /**
     * Counter the static block uses to hand out slot numbers; it ends at 26, which loadResources
     * uses as the length of pics.
     */
    private static int nextSlot;
    private AnimatedSprite[] pics;
    private LruCache sheetCache;
    /**
     * Width of frame 0 of the sheet in slot 0, set by loadResources; stays 0 if that frame cannot
     * be built.
     */
    private int baseWidth;
    /**
     * Set by the first getComposite call that finds the fashion slot empty, so the resource
     * request goes out once; nothing shown clears it.
     */
    private boolean fashionRequested;

    public static final int UI_PIC;
    public static final int XITONG_PIC;
    public static final int M0_PIC;
    public static final int NPC_PIC;
    public static final int FASHION_PIC;
    private static int PIC_1;
    private static int PIC_2;
    private static int PIC_3;
    private static int PIC_4;
    public static final int PIC_0;
    private static int PIC_5;
    private static int PIC_6;
    private static int PIC_7;
    public static final int PIC_8;
    public static final int SMALL_PIC;
    private static int S4_PIC;
    private static int S3_PIC;
    public static final int S2_PIC;
    private static int S1_PIC;
    public static final int S0_PIC;
    public static final int BUF_PIC;
    public static final int QITA_PIC;
    /**
     * Four shorts per frame, read by loadResources from /image/nimagep.dat in the order x, y,
     * width, height; frame f starts at index f << 2.
     */
    private static short[] npcFrameRects;
    /**
     * Same layout as npcFrameRects, read from /ui/imagep.dat.
     */
    private static short[] uiFrameRects;
    /**
     * Holds one entry, so loadResources decodes only /ui/ui0.png into it.
     */
    public static Image[] uiImages;

    /**
     * Shared by getImage, getComposite and drawImage. Each stores only non-null results, so a
     * failed build is tried again on the next call.
     */
    public LruCache imageCache;

    /**
     * Reads a bundled resource, decompresses it and parses its frames; loadResources calls this
     * once per fixed slot.
     */
    private static AnimatedSprite loadPic(String path) {
        return new AnimatedSprite(SpriteFrames.readFrom(SpriteLoader.decompress(GameData.openResource(path))));
    }

    /**
     * Crops a width by height rectangle at srcX, srcY out of one frame by drawing with the negated
     * origin, so that point lands at pixel 0,0. Transforms 4 to 7 draw like 0 to 3 and then double
     * the size. Values outside 0 to 8 leave both buffers at zero and yield an all-zero image.
     * Returns null when the sheet is not loaded.
     */
    private Image buildImage(int packedId, int srcX, int srcY, int width, int height, int transform, int alpha) {
        // packedId packs the sheet index in bits 8-23 and the frame in the low 8 bits:
        // (5 << 8) | 3 = 1283 is sheet 5, frame 3. Indices at or past pics.length come from
        // sheetCache.
        int spriteIdx = (packedId >> 8) & 0xffff;
        int frameIdx = packedId & 0xff;
        AnimatedSprite sprite;
        if (spriteIdx < pics.length) {
            sprite = pics[spriteIdx];
        } else {
            sprite = (AnimatedSprite) sheetCache.get(spriteIdx);
        }
        if (sprite == null) return null;
        // An alpha of 0 is replaced by 100, the same value the alpha loop below treats as needing
        // no change.
        if (alpha != 0) {
            sprite.setAlpha((byte) alpha);
        } else {
            sprite.setAlpha((byte) 100);
        }
        int[] pixels = new int[width * height];
        byte[] alphaBuf = new byte[width * height];
        boolean doubled = false;
        switch (transform) {
            case 0: sprite.drawSpriteFrame(pixels, alphaBuf, frameIdx, width, -srcX, -srcY, width, height, 0x20000000, false); break;
            case 1: sprite.drawSpriteFrame(pixels, alphaBuf, frameIdx, width, -srcX, -srcY, width, height, 0x20000000, true); break;
            case 2: sprite.drawSpriteFrame(pixels, alphaBuf, frameIdx, width, -srcX, -srcY, width, height, 0x21F83636, true); break;
            case 3:
                sprite.drawSpriteFrame(pixels, alphaBuf, frameIdx, width, -srcX, -srcY, width, height, 0x21F83636, false);
                int i3 = 0;
                while (i3 < pixels.length) {
                    // Every pixel whose top byte is non-zero becomes the single constant -8355712,
                    // keeping the frame's shape but not its colours.
                    if (pixels[i3] >> 24 != 0) pixels[i3] = -8355712;
                    i3++;
                }
                break;
            case 4: sprite.drawSpriteFrame(pixels, alphaBuf, frameIdx, width, -srcX, -srcY, width, height, 0x20000000, false); doubled = true; break;
            case 5: sprite.drawSpriteFrame(pixels, alphaBuf, frameIdx, width, -srcX, -srcY, width, height, 0x20000000, true); doubled = true; break;
            case 6: sprite.drawSpriteFrame(pixels, alphaBuf, frameIdx, width, -srcX, -srcY, width, height, 0x21F83636, true); doubled = true; break;
            case 7:
                sprite.drawSpriteFrame(pixels, alphaBuf, frameIdx, width, -srcX, -srcY, width, height, 0x21F83636, false);
                int i7 = 0;
                while (i7 < pixels.length) {
                    if (pixels[i7] >> 24 != 0) pixels[i7] = -8355712;
                    i7++;
                }
                doubled = true;
                break;
            case 8: sprite.drawSpriteFrame(pixels, alphaBuf, frameIdx, width, -srcX, -srcY, width, height, 0x10000000, true); break;
        }
        // Move partial alpha values into the top bits of the pixel
        int i = 0;
        while (i < alphaBuf.length) {
            // Entries of 0 or 100 keep the alpha drawn into the pixel. Any other entry replaces
            // the top byte with its low five bits shifted up by 27 and drops the drawn alpha. An
            // entry of 8 gives 8 << 27 = 0x40000000, so the pixel's top byte becomes 0x40.
            if (alphaBuf[i] != 100 && alphaBuf[i] != 0) {
                int stored = pixels[i] & 0xffffff;
                stored |= alphaBuf[i] << 27;
                pixels[i] = stored;
            }
            i++;
        }
        int outW;
        int outH;
        if (doubled) {
            // Scale up 2x: fill even rows, averaging neighbours for odd columns
            int[] scaled = new int[pixels.length << 2];
            // With width 3 and height 2 the result is 6 by 4, and scaled has 24 entries, four
            // times the length of pixels.
            outW = width << 1;
            outH = height << 1;
            int y = 0;
            while (y < outH) {
                int x = 0;
                while (x < outW) {
                    if (x % 2 == 0) {
                        scaled[y * outW + x] = pixels[(x >> 1) + (y >> 1) * width];
                    } else {
                        int idx = (x >> 1) + (y >> 1) * width;
                        // When x is the last output column, idx + 1 would be the first pixel of
                        // the next source row, so the pixel is copied instead of being blended
                        // across the row edge. With width 3, output x = 5 on row 0 maps to idx 2,
                        // and 2 + 1 >= 3 holds.
                        if (idx + 1 >= ((y >> 1) + 1) * width) {
                            scaled[y * outW + x] = pixels[idx];
                        } else {
                            // Alpha, the 0xff00 channel and the 0x00ff00ff pair are averaged as
                            // separate groups, with the gaps between masked channels catching each
                            // sum's carry so one channel cannot spill into the next.
                            int al = (pixels[idx] >> 24) + (pixels[idx + 1] >> 24) >> 1;
                            int r = ((pixels[idx] & 0xff00) + (pixels[idx + 1] & 0xff00) >> 1) & 0xff00;
                            int g = (pixels[idx] & 0xff00ff) + (pixels[idx + 1] & 0xff00ff) >> 1 & 0xff00ff;
                            scaled[y * outW + x] = (al << 24 & 0xff000000) | r | g;
                        }
                    }
                    x++;
                }
                y += 2;
            }
            // Odd rows are the average of the rows above and below
            int y2 = 1;
            while (y2 < outH) {
                int x = 0;
                while (x < outW) {
                    int idx = y2 * outW + x;
                    // The last output row has no row below it, so this check leaves it at the zero
                    // the array started with. For outW 6 and outH 4, row 3 is skipped because idx
                    // + 6 reaches 24.
                    if (idx + outW < scaled.length) {
                        scaled[idx] =
                            ((scaled[idx - outW] >> 24) + (scaled[idx + outW] >> 24) >> 1) << 24 & 0xff000000
                            | (scaled[idx - outW] & 0xff00ff) + (scaled[idx + outW] & 0xff00ff) >> 1 & 0xff00ff
                            | (scaled[idx - outW] & 0xff00) + (scaled[idx + outW] & 0xff00) >> 1 & 0xff00;
                    }
                    x++;
                }
                y2 += 2;
            }
            return Image.fromArgb(scaled, outW, outH, true);
        } else {
            outW = width;
            outH = height;
            return Image.fromArgb(pixels, outW, outH, true);
        }
    }

    /**
     * UI and NPC frames take their size from the frame rectangle tables. Indices from 270000 up
     * build the image, and everything else reports 0.
     */
    public final int getWidth(int picIdx, int frameIdx) {
        // Each frame has four table entries, so frame 3's width is at 2 + 12 = 14.
        if (picIdx == UI_PIC) return uiFrameRects[2 + (frameIdx << 2)];
        if (picIdx == NPC_PIC) return npcFrameRects[2 + (frameIdx << 2)];
        // For picIdx 270000, getImage packs 270000 << 8, and the sheet index it extracts is 270000
        // & 0xffff = 7856, the same key putPic uses, so such sheets come from sheetCache. Building
        // the image just to read its size also caches it.
        if (picIdx >= 270000) {
            Image img = getImage(picIdx, frameIdx, 0);
            if (img == null) return 0;
            return img.getWidth();
        }
        return 0;
    }

    // Tints the non-opaque pixels within 5 px of an opaque pixel
    public static final Image addOutline(Image src, int width, int height) {
        int outlineSize = 5;
        // The padding on each side keeps every neighbour offset in range: the loops run from -5 to
        // 4 around pixels that start at 5, so nidx never leaves the array.
        int newW = width + outlineSize * 2;
        int newH = height + outlineSize * 2;
        int[] pixels = new int[newW * newH];
        // Copies the source into the padded buffer at offset (5, 5), with newW as the scan length;
        // the padding starts as 0.
        src.getPixels(pixels, newW * outlineSize + outlineSize, newW, 0, 0, width, height);
        int y = outlineSize;
        while (y < height + outlineSize) {
            int x = outlineSize;
            while (x < width + outlineSize) {
                int idx = y * newW + x;
                // A top byte of 0xFF reads as -1 after the signed shift, so only fully opaque
                // pixels spread the tint.
                if (pixels[idx] >> 24 == -1) {
                    int dy = -outlineSize;
                    while (dy < outlineSize) {
                        int dx = -outlineSize;
                        while (dx < outlineSize) {
                            int nidx = idx + dy * newW + dx;
                            if (pixels[nidx] >> 24 != -1) {
                                // Each qualifying neighbour has its colour bits ORed with 0xfeed31
                                // and its alpha raised by 83886080, which is 5 << 24, once per
                                // opaque pixel that reaches it. A fully transparent pixel reaches
                                // 0xFF after 51 such visits. It then counts as opaque, and if the
                                // scan has not yet passed it, it spreads the tint further.
                                pixels[nidx] |= 0xfeed31;
                                pixels[nidx] += 83886080;
                            }
                            dx++;
                        }
                        dy++;
                    }
                }
                x++;
            }
            y++;
        }
        return Image.fromArgb(pixels, newW, newH, true);
    }

    /**
     * Changes the caller's array in place and then wraps it. Any pixel among the first width *
     * height whose low 24 bits are 0xff00ff becomes 0, whatever its alpha.
     */
    public static Image removeMagenta(int[] pixels, int width, int height) {
        int i = 0;
        int len = width * height;
        while (i < len) {
            if ((pixels[i] & 0xffffff) == 0xff00ff) {
                pixels[i] = 0;
            }
            i++;
        }
        return Image.fromArgb(pixels, width, height, true);
    }

    public final Image getComposite(int picId, int srcX, int srcY, int width, int height, int transform) {
        // While the fashion sheet is missing, the first call asks GameScreen for it and returns
        // null. Later calls fall through to buildImage, which returns null until setFashionPic
        // fills the slot, and a null result is not cached.
        if (picId == FASHION_PIC && pics[FASHION_PIC] == null && !fashionRequested) {
            GameScreen.instance.requestResource((byte) 0, "fashion");
            fashionRequested = true;
            return null;
        }
        int packedId = picId << 8;
        // Folds every argument into one int by repeated multiplication by 79, wrapping on
        // overflow. The 0x18B offset is the same 395 that drawImage adds.
        int compositeKey = ((((((packedId + 0x18B) * 79 + srcX) * 79 + srcY) * 79 + width) * 79 + height) * 79) + transform;
        Image cached = (Image) imageCache.get(compositeKey);
        if (cached == null) {
            // Passing packedId always crops from frame 0 of sheet picId.
            Image built = buildImage(packedId, srcX, srcY, width, height, transform, 0);
            if (built != null) {
                imageCache.put(compositeKey, built);
                cached = built;
            }
        }
        return cached;
    }

    public final Image getImage(int picIdx, int frameIdx, int transform) {
        // frameIdx fills the low 8 bits, so it must be 0 to 255; a larger value would carry into
        // the sheet index.
        int packedId = (picIdx << 8) + frameIdx;
        // Each transform gets its own key, 827634 apart, so the same frame can be cached once per
        // transform.
        int cacheKey = packedId + 827634 * transform;
        Image image = (Image) imageCache.get(cacheKey);
        if (image == null) {
            int spriteIdx = (packedId >> 8) & 0xffff;
            int frame = packedId & 0xff;
            AnimatedSprite sprite;
            if (spriteIdx < pics.length) {
                sprite = pics[spriteIdx];
            } else {
                sprite = (AnimatedSprite) sheetCache.get(spriteIdx);
            }
            if (sprite == null) {
                image = null;
            } else {
                // Unlike buildImage, this draws the whole sheet-sized canvas from the origin and
                // passes no alpha buffer.
                int w = sprite.width;
                int h = sprite.height;
                int[] pixels = new int[w * h];
                switch (transform) {
                    case 0: sprite.drawSpriteFrame(pixels, null, frame, w, 0, 0, sprite.width, sprite.height, 0x20000000, false); break;
                    case 1: sprite.drawSpriteFrame(pixels, null, frame, w, 0, 0, sprite.width, sprite.height, 0x20000001, true); break;
                    case 2: sprite.drawSpriteFrame(pixels, null, frame, w, 0, 0, sprite.width, sprite.height, 0x21F83636, true); break;
                    case 3:
                        sprite.drawSpriteFrame(pixels, null, frame, w, 0, 0, sprite.width, sprite.height, 0x21F83636, false);
                        int i3 = 0;
                        while (i3 < pixels.length) {
                            if (pixels[i3] >> 24 != 0) pixels[i3] = -8355712;
                            i3++;
                        }
                        break;
                    // Transforms 4 to 7 repeat 0 to 3 without the doubling that buildImage
                    // applies, yet are cached under their own keys.
                    case 4: sprite.drawSpriteFrame(pixels, null, frame, w, 0, 0, sprite.width, sprite.height, 0x20000000, false); break;
                    case 5: sprite.drawSpriteFrame(pixels, null, frame, w, 0, 0, sprite.width, sprite.height, 0x20000001, true); break;
                    case 6: sprite.drawSpriteFrame(pixels, null, frame, w, 0, 0, sprite.width, sprite.height, 0x21F83636, true); break;
                    case 7:
                        sprite.drawSpriteFrame(pixels, null, frame, w, 0, 0, sprite.width, sprite.height, 0x21F83636, false);
                        int i7 = 0;
                        while (i7 < pixels.length) {
                            if (pixels[i7] >> 24 != 0) pixels[i7] = -8355712;
                            i7++;
                        }
                        break;
                    // Any other transform draws like 0.
                    default: sprite.drawSpriteFrame(pixels, null, frame, w, 0, 0, sprite.width, sprite.height, 0x20000000, false); break;
                }
                image = Image.fromArgb(pixels, w, h, true);
            }
            if (image != null) {
                imageCache.put(cacheKey, image);
            }
        }
        return image;
    }

    public static ImageLibrary getInstance() {
        return instance;
    }

    /**
     * Sheets go to the five-entry sheetCache under the low 16 bits of idx, the key getImage and
     * buildImage look up; idx must be at least pics.length for them to reach the sheetCache.
     */
    public final void putPic(int idx, byte[] data) {
        sheetCache.put(idx & 0xffff, new AnimatedSprite(SpriteFrames.readFrom(SpriteLoader.decompress(new ByteArrayInputStream(data)))));
    }

    public final int getBaseWidth() {
        return baseWidth;
    }

    public final void drawImage(Graphics g, int picIdx, int frameIdx, int x, int y, int transform, int alpha, int brightness) {
        // The key covers frame, alpha and picIdx but not transform or brightness. drawRegion
        // applies those at draw time, so one cached crop serves every transform.
        int cacheKey = ((frameIdx + 520704 + 395) * 79 + alpha) * 79 + picIdx;
        Image image = (Image) imageCache.get(cacheKey);
        if (image == null) {
            // Only the UI and NPC sheets have rectangle tables; any other picIdx builds nothing
            // and draws nothing.
            if (picIdx == UI_PIC) {
                // Frame f's rectangle is read from entries 4f to 4f + 3 as x, y, width and height,
                // and buildImage crops it with transform 0.
                image = buildImage(UI_PIC << 8, uiFrameRects[frameIdx << 2], uiFrameRects[(frameIdx << 2) + 1], uiFrameRects[(frameIdx << 2) + 2], uiFrameRects[(frameIdx << 2) + 3], 0, alpha);
            } else if (picIdx == NPC_PIC) {
                image = buildImage(NPC_PIC << 8, npcFrameRects[frameIdx << 2], npcFrameRects[(frameIdx << 2) + 1], npcFrameRects[(frameIdx << 2) + 2], npcFrameRects[(frameIdx << 2) + 3], 0, alpha);
            }
            if (image != null) {
                imageCache.put(cacheKey, image);
            }
        }
        if (image != null) {
            Painter.drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, brightness);
        }
    }

    public final int getHeight(int picIdx, int frameIdx) {
        // Same layout as getWidth, with the height one entry later, at 3 + (frameIdx << 2).
        if (picIdx == UI_PIC) return uiFrameRects[3 + (frameIdx << 2)];
        if (picIdx == NPC_PIC) return npcFrameRects[3 + (frameIdx << 2)];
        if (picIdx >= 270000) {
            Image img = getImage(picIdx, frameIdx, 0);
            if (img == null) return 0;
            return img.getHeight();
        }
        return 0;
    }

    public final void setFashionPic(byte[] data) {
        // Fills slot 24, which getComposite waits on and which stays empty until this runs.
        pics[FASHION_PIC] = new AnimatedSprite(SpriteFrames.readFrom(SpriteLoader.decompress(new ByteArrayInputStream(data))));
    }

    // Loads the sprite sheet from stored data if it is not cached yet
    public final boolean ensurePicLoaded(int idx) {
        // The presence check uses the low 16 bits of idx, while the stored-data key below uses the
        // full idx.
        boolean loaded = sheetCache.contains(idx & 0xffff);
        if (!loaded) {
            // Stored data is looked up under "cli" + idx. The result is false when neither the
            // sheetCache nor the store has it.
            byte[] data = GameData.loadBytes("cli" + idx);
            if (data != null) {
                putPic(idx, data);
                loaded = true;
            }
        }
        return loaded;
    }

    /**
     * Private, so the only instance is the one the static block makes; pics stays null until
     * loadResources runs.
     */
    private ImageLibrary() {
        this.sheetCache = new LruCache(5);
        this.fashionRequested = false;
        this.imageCache = new LruCache(256);
    }

    static {
        // Slot numbers of the sprite sheets in pics
        nextSlot = 0;
        nextSlot = 1;
        nextSlot = 2;
        // Slot 0 is left for the sheet loadResources puts there directly, and BUF_PIC takes 1.
        // Counting on from nextSlot 2, QITA_PIC gets 2 and the run ends with PIC_1 at 17.
        BUF_PIC = 1;
        QITA_PIC = nextSlot++;
        S0_PIC = nextSlot++;
        S1_PIC = nextSlot++;
        S2_PIC = nextSlot++;
        S3_PIC = nextSlot++;
        S4_PIC = nextSlot++;
        SMALL_PIC = nextSlot++;
        UI_PIC = nextSlot++;
        PIC_0 = nextSlot++;
        PIC_2 = nextSlot++;
        PIC_4 = nextSlot++;
        PIC_5 = nextSlot++;
        PIC_7 = nextSlot++;
        PIC_6 = nextSlot++;
        PIC_3 = nextSlot++;
        PIC_1 = nextSlot++;
        // Slot 18 is passed over, so PIC_8 is 19 and XITONG_PIC, M0_PIC and NPC_PIC take 20 to 22.
        int k = nextSlot + 1;
        nextSlot = k;
        nextSlot = k + 1;
        PIC_8 = k;
        XITONG_PIC = nextSlot++;
        M0_PIC = nextSlot++;
        NPC_PIC = nextSlot++;
        // Slot 23 is passed over the same way, FASHION_PIC is 24, and the final increment leaves
        // nextSlot at 26.
        k = nextSlot + 1;
        nextSlot = k;
        nextSlot = k + 1;
        FASHION_PIC = k;
        nextSlot++;
        instance = new ImageLibrary();
        uiImages = new Image[1];
    }

    public final void loadResources() {
        // Sized from nextSlot, so slots 18, 23 and 25 are never filled here, and FASHION_PIC's
        // slot waits for setFashionPic.
        pics = new AnimatedSprite[nextSlot];
        pics[0] = loadPic("/image/skillicon.pic");
        pics[BUF_PIC] = loadPic("/image/buf.pic");
        pics[QITA_PIC] = loadPic("/image/qita.pic");
        pics[S0_PIC] = loadPic("/image/s0.pic");
        pics[S1_PIC] = loadPic("/image/s1.pic");
        pics[S2_PIC] = loadPic("/image/s2.pic");
        pics[S3_PIC] = loadPic("/image/s3.pic");
        pics[S4_PIC] = loadPic("/image/s4.pic");
        pics[SMALL_PIC] = loadPic("/image/small.pic");
        pics[UI_PIC] = loadPic("/ui/ui.pic");
        pics[PIC_0] = loadPic("/image/0.pic");
        pics[PIC_2] = loadPic("/image/2.pic");
        pics[PIC_4] = loadPic("/image/4.pic");
        pics[PIC_5] = loadPic("/image/5.pic");
        pics[PIC_7] = loadPic("/image/7.pic");
        pics[PIC_6] = loadPic("/image/6.pic");
        pics[PIC_3] = loadPic("/image/3.pic");
        pics[PIC_1] = loadPic("/image/1.pic");
        pics[PIC_8] = loadPic("/image/8.pic");
        pics[XITONG_PIC] = loadPic("/image/xitong.pic");
        pics[M0_PIC] = loadPic("/image/m0.pic");
        pics[NPC_PIC] = loadPic("/image/npc.pic");
        InputStream is = GameData.openResource("/ui/imagep.dat");
        DataInputStream dis = new DataInputStream(is);
        try {
            // Each file starts with a frame count followed by four bytes per frame, read as
            // unsigned 0 to 255, so every rectangle coordinate and size fits in one byte.
            int count = dis.readInt();
            uiFrameRects = new short[count << 2];
            for (int i = 0; i < (count << 2); i++) {
                int val = dis.readByte();
                // readByte is signed; adding 256 maps -1 back to 255.
                if (val < 0) val += 256;
                uiFrameRects[i] = (short) val;
            }
            dis.close();
            is = GameData.openResource("/image/nimagep.dat");
            dis = new DataInputStream(is);
            count = dis.readInt();
            npcFrameRects = new short[count << 2];
            for (int i = 0; i < (count << 2); i++) {
                int val = dis.readByte();
                if (val < 0) val += 256;
                npcFrameRects[i] = (short) val;
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Frame 0 of the slot 0 sheet sets baseWidth, and building it also caches that image.
        Image base = getImage(0, 0, 0);
        if (base != null) {
            baseWidth = base.getWidth();
            base.getHeight();
        }
        int i = 0;
        try {
            // uiImages has one entry, so only /ui/ui0.png is decoded. A read failure stops the
            // loop and is printed.
            for (i = 0; i < uiImages.length; i++) {
                InputStream uiIs = GameData.openResource("/ui/ui" + i + ".png");
                uiImages[i] = Image.decode(uiIs);
                uiIs.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
