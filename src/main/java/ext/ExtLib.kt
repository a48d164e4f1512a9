/*
 * Makes a grey copy of a bitmap by drawing it through a zero-saturation colour filter onto a new
 * ARGB_8888 bitmap of the same size.
 */
package ext

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

object ExtLib {
    /**
     * Returns a grey copy of the bitmap, same size.
     */
    @JvmStatic
    fun toGrayscale(bm: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(bm.width, bm.height, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        // Saturation 0 turns each pixel's colour into a grey of its luminance, while alpha passes
        // through as it was.
        paint.colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
        Canvas(out).drawBitmap(bm, 0f, 0f, paint)
        return out
    }
}
