/*
 * Turns drawables into bitmaps capped at a 144-pixel icon size. Bitmap-backed drawables reuse
 * their own bitmap and are scaled only when taller than the limit. Any other drawable is rendered
 * onto a new 144 by 144 bitmap.
 */
package ygs.appshortcut.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtils {

    private static final int DIMENSION_ICON = 144;

    public static Bitmap scaleBitmap(Bitmap bitmap) {
        // Forces a 144x144 square whatever the input's aspect ratio, with filtering off.
        return Bitmap.createScaledBitmap(bitmap, DIMENSION_ICON, DIMENSION_ICON, false);
    }

    public static Bitmap convertToBitmap(Drawable drawable) {
        Bitmap bitmap,
                newBitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
            // Only the height is checked: a 200-pixel-high bitmap becomes 144x144, while a 96x96
            // one is returned unscaled.
            if (bitmap.getHeight() > DIMENSION_ICON) {
                newBitmap = scaleBitmap(bitmap);
            } else {
                newBitmap = bitmap;
            }
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            // The intrinsic-size bitmap is only the source of the 144x144 copy; the drawable is
            // then drawn onto that copy, stretched to fill the whole canvas.
            newBitmap = scaleBitmap(bitmap);
            Canvas canvas = new Canvas(newBitmap);
            // A transparent fill leaves the icon's transparent parts clear.
            canvas.drawColor(Color.TRANSPARENT);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return newBitmap;
    }
}
