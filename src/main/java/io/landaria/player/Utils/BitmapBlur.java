/*
 * Produces a blurred copy of a bitmap, shrinking large images first. blur makes the working copy
 * and prefers the RenderScript intrinsic, falling back to NativeBlurFilter's iterative box blur.
 * The static renderScriptFailed flag records a RenderScript failure, so later calls go straight to
 * the native path.
 */
package io.landaria.player.Utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.facebook.imagepipeline.nativecode.NativeBlurFilter;

import io.landaria.player.App;
import io.landaria.player.Helpers.AppLogger;

public final class BitmapBlur {

    /**
     * The side limit, in pixels, for 160dp; it is set once in the static initializer.
     */
    private static int smallImageSize;
    /**
     * Set after the first RenderScript failure and never cleared, so it lasts for the rest of the
     * process.
     */
    private static boolean renderScriptFailed;

    public static final BitmapBlur INSTANCE;

    private BitmapBlur(){}

    static {
        BitmapBlur instance = new BitmapBlur();
        INSTANCE = instance;
        smallImageSize = ThemeUtils.dpToPx(160);
    }

    /**
     * Bit 4 of mask means isSoft was omitted, so it defaults to true; obj is unused.
     */
    public static Bitmap blur(BitmapBlur instance, Bitmap bitmap, int radius, boolean isSoft, int mask, Object obj) {
        if ((mask & 4) != 0) {
            isSoft = true;
        }
        return instance.blur(bitmap, radius, isSoft);
    }

    public final Bitmap blur(Bitmap bitmap, int radius, boolean isSoft) {
        Bitmap bitmap2;
        android.graphics.Bitmap.Config config;
        boolean isBigger = false;
        // If either side is above the limit, the image is scaled to a limit-by-limit square, which
        // does not keep the aspect ratio.
        if (bitmap.getWidth() > smallImageSize || bitmap.getHeight() > smallImageSize) {
            isBigger = true;
        }
        AppLogger.INSTANCE.verbose("fastblur call, isBigger = " + isBigger + " radius = " + radius);
        if (isBigger) {
            bitmap2 = Bitmap.createScaledBitmap(bitmap, smallImageSize, smallImageSize, false);
        } else {
            // Small images are copied as mutable, using ARGB_8888 when the source has no config,
            // so the caller's bitmap is not blurred in place.
            if (bitmap.getConfig() != null) {
                config = bitmap.getConfig();
            } else {
                config = Bitmap.Config.ARGB_8888;
            }
            bitmap2 = bitmap.copy(config, true);
        }
        // RenderScript runs only above API 17, for soft blurs, before any failure, and for a
        // radius of 25 or less, the intrinsic's largest; every other case uses three box-blur
        // passes.
        if (Build.VERSION.SDK_INT > 17 && isSoft && !renderScriptFailed && radius <= 25) {
            try {
                blurWithRenderScript(bitmap2, radius);
            } catch (Throwable throwable) {
                AppLogger.INSTANCE.error(throwable);
                // After a failure, this call still completes with the native blur, and
                // RenderScript stays off for later calls.
                renderScriptFailed = true;
                NativeBlurFilter.iterativeBoxBlur(bitmap2, 3, radius);
            }
        } else {
            NativeBlurFilter.iterativeBoxBlur(bitmap2, 3, radius);
        }
        return bitmap2;
    }

    @TargetApi(17)
    public final void blurWithRenderScript(Bitmap bitmap, int radius) {
        RenderScript rsScript = null;
        try {
            rsScript = RenderScript.create(App.Companion.getInstance());
            if (rsScript != null) {
                rsScript.setMessageHandler(new RenderScript.RSMessageHandler());
                Allocation input = Allocation.createFromBitmap(rsScript, bitmap,
                        Allocation.MipmapControl.MIPMAP_NONE, 1);
                Allocation allocation = Allocation.createTyped(rsScript, input.getType());
                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rsScript, Element.U8_4(rsScript));
                script.setRadius((float) radius);
                script.setInput(input);
                script.forEach(allocation);
                allocation.copyTo(bitmap);
                input.destroy();
                allocation.destroy();
                script.destroy();
            }

        } catch (Throwable throwable) {
            if (rsScript != null) {
                rsScript.destroy();
            }
            throw throwable;
        }
        // A missing RenderScript context fails here so the caller falls back to the native blur
        rsScript.destroy();
    }
}
