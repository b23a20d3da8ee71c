/*
 * Wraps an Android Bitmap with a mutability flag that is set only by the factory used. decode,
 * decodeBytes, copyOf and fromArgb give immutable images, and create gives a mutable one. Only a
 * mutable image hands out a Graphics, which draws straight into the same bitmap, so later
 * drawImage calls show what was drawn.
 */
package app.canvas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image over an Android Bitmap, in the manner of a J2ME Image: decoded ones are immutable,
 * created ones are mutable and give a Graphics to draw into.
 */
public final class Image {
    private final Bitmap bitmap;
    /**
     * Checked only by getGraphics; nothing else reads it.
     */
    private final boolean mutable;

    private Image(Bitmap bitmap, boolean mutable) {
        this.bitmap = bitmap;
        this.mutable = mutable;
    }

    /** Decodes an encoded image (PNG) from a stream; a null stream or bad data throws. */
    public static Image decode(InputStream in) throws IOException {
        if (in == null) throw new IOException("no image stream");
        // BitmapFactory returns null instead of throwing on unreadable data, and the check below
        // turns that into an IOException.
        Bitmap b = BitmapFactory.decodeStream(in);
        if (b == null) throw new IOException("image data not decodable");
        return new Image(b, false);
    }

    /** Decodes the first length bytes of data; returns null when they are no image. */
    public static Image decodeBytes(byte[] data, int length) {
        // Reading starts at index 0, and bytes past length are ignored.
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, length);
        return b == null ? null : new Image(b, false);
    }

    /** A mutable, fully transparent ARGB image. */
    public static Image create(int width, int height) {
        // A new ARGB_8888 bitmap starts with every pixel 0.
        return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), true);
    }

    /** An immutable copy of an image. */
    public static Image copyOf(Image source) {
        return new Image(Bitmap.createBitmap(source.bitmap), false);
    }

    /** An image from ARGB pixels; without processAlpha every pixel is taken as opaque. */
    public static Image fromArgb(int[] argb, int width, int height, boolean processAlpha) {
        // With processAlpha the caller's array is used as is. Without it, a separate array is
        // filled, so the caller's pixels are never changed; argb must hold at least width*height
        // values.
        int[] pixels = argb;
        if (!processAlpha) {
            pixels = new int[width * height];
            // 0x00123456 becomes 0xFF123456, and pixels that are already opaque stay the same.
            for (int i = 0; i < pixels.length; i++) pixels[i] = argb[i] | 0xFF000000;
        }
        return new Image(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), false);
    }

    /** A Graphics that draws into this image; only mutable images have one. */
    public Graphics getGraphics() {
        if (!mutable) throw new IllegalStateException("immutable image");
        // Builds a new Canvas and Graphics on every call, each starting with a clip of the whole
        // image.
        return new Graphics(new Canvas(bitmap));
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /** Copies the ARGB pixels of a region into argb, rows scanlength apart from offset. */
    public void getPixels(int[] argb, int offset, int scanlength, int x, int y, int width, int height) {
        // Delegates to Bitmap.getPixels, which throws for a region outside the bitmap or an array
        // too small for it.
        bitmap.getPixels(argb, offset, scanlength, x, y, width, height);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
