/*
 * Checks BitmapUtils.convertToBitmap on three inputs. A 100x145 bitmap is expected back as
 * 144x144. A 300x144 bitmap is expected back as the same object. A 48x48 shape, which is not a
 * bitmap drawable, is expected to be drawn at 144x144.
 */
package ygs.appshortcut.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    @Test
    public void scalesTallBitmapsAndDrawsOtherDrawablesAt144() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Bitmap scaled = BitmapUtils.convertToBitmap(new BitmapDrawable(resources, Bitmap.createBitmap(100, 145, Bitmap.Config.ARGB_8888)));
        assertEquals(144, scaled.getWidth());
        assertEquals(144, scaled.getHeight());

        Bitmap wide = Bitmap.createBitmap(300, 144, Bitmap.Config.ARGB_8888);
        // assertSame requires the very same Bitmap instance, not an equal copy.
        assertSame(wide, BitmapUtils.convertToBitmap(new BitmapDrawable(resources, wide)));

        GradientDrawable shape = new GradientDrawable();
        shape.setSize(48, 48);
        shape.setColor(Color.GREEN);
        Bitmap drawn = BitmapUtils.convertToBitmap(shape);
        assertEquals(144, drawn.getWidth());
        assertEquals(144, drawn.getHeight());
    }
}
