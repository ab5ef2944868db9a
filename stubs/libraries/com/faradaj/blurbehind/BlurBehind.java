/*
 * Stand-in for the BlurBehind library (not served here). execute draws the activity's window into
 * a bitmap, blurs a scaled-down copy with a box blur and calls back; setBackground puts that
 * blurred picture behind the next activity's content.
 */
package com.faradaj.blurbehind;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * Blurs on the calling thread and calls the listener before execute returns, where the library
 * does this work in the background; a 1080 by 1920 window shrinks to 135 by 240, and each pixel
 * averages up to 25 neighbours, fewer at the edges.
 */
public class BlurBehind {
    private static final int SCALE = 8;
    private static final int RADIUS = 2;
    private static BlurBehind instance;

    private Bitmap blurred;

    public static synchronized BlurBehind getInstance() {
        if (instance == null) {
            instance = new BlurBehind();
        }
        return instance;
    }

    public void execute(Activity activity, OnBlurCompleteListener listener) {
        View decorView = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, decorView.getWidth()), Math.max(1, decorView.getHeight()),
                Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(screen));
        blurred = blur(Bitmap.createScaledBitmap(screen, Math.max(1, screen.getWidth() / SCALE),
                Math.max(1, screen.getHeight() / SCALE), true));
        listener.onBlurComplete();
    }

    public void setBackground(Activity activity) {
        if (blurred != null) {
            activity.getWindow().setBackgroundDrawable(new BitmapDrawable(activity.getResources(), blurred));
        }
    }

    /** Averages each channel over a (2 * RADIUS + 1) square around every pixel. */
    private static Bitmap blur(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        source.getPixels(in, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int dy = -RADIUS; dy <= RADIUS; dy++) {
                    for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                        int sx = x + dx, sy = y + dy;
                        if (sx < 0 || sy < 0 || sx >= width || sy >= height) {
                            continue;
                        }
                        int pixel = in[sy * width + sx];
                        a += pixel >>> 24;
                        r += (pixel >> 16) & 0xff;
                        g += (pixel >> 8) & 0xff;
                        b += pixel & 0xff;
                        count++;
                    }
                }
                out[y * width + x] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, width, 0, 0, width, height);
        return result;
    }
}
