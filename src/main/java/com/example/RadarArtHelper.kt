/*
 * Renders a 600x600 radar-style picture on a Canvas once and hands every later caller the same
 * Bitmap. getRadarArtwork reads the volatile cache without locking, and only when it is empty
 * enters a synchronized block, checks again and calls createRadarBitmap, so concurrent first
 * callers build it at most once. createRadarBitmap paints layers back to front: gradient
 * background, rings, dashed crosshairs and diagonals, sweep wedge, target marker, centre dot and
 * caption. If a drawing step throws, the error is logged and a plain dark bitmap of the same size
 * is returned and cached instead.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.util.Log

/**
 * Draws a radar scan artwork programmatically and caches it after the first call.
 */
object RadarArtHelper {
    private const val TAG = "RadarArtHelper"

    /**
     * Volatile so a bitmap stored inside the lock is visible to threads taking the lock-free fast
     * path in getRadarArtwork.
     */
    @Volatile
    private var cachedRadarBitmap: Bitmap? = null

    fun getRadarArtwork(): Bitmap {
        // Reading the field once into a local makes the null check and the return use the same
        // value.
        val cached = cachedRadarBitmap
        if (cached != null) {
            return cached
        }
        synchronized(this) {
            // A thread that waited on the lock while another built the bitmap finds it set here
            // and skips the rebuild.
            if (cachedRadarBitmap == null) {
                cachedRadarBitmap = createRadarBitmap(600, 600)
            }
            // Non-null here because the branch above assigns it under the same lock, and nothing
            // else clears it.
            return cachedRadarBitmap!!
        }
    }

    /**
     * Positions and radii are fractions of width or height, so the layout scales with size, while
     * stroke widths, dot radii and text size stay in fixed pixels.
     */
    private fun createRadarBitmap(width: Int, height: Int): Bitmap {
        try {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // 1. Draw Deep Space / Radar Dark Background
            val bgPaint = Paint().apply {
                isAntiAlias = true
                // The gradient radius is 0.75 of width, 450 px at 600; the corners sit about 424
                // px from the centre, roughly 0.94 of the way out, so the outermost stop is never
                // fully reached inside the square.
                shader = RadialGradient(
                    width / 2f, height / 2f, width * 0.75f,
                    intArrayOf(
                        Color.rgb(20, 35, 65),  // Center lighter
                        Color.rgb(10, 18, 38),
                        Color.rgb(4, 8, 18)      // Deep Edge
                    ),
                    floatArrayOf(0f, 0.55f, 1f),
                    Shader.TileMode.CLAMP
                )
            }
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

            // 2. Draw Radar Grid Rings
            val ringPaint = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.STROKE
                strokeWidth = 2.5f
                color = Color.argb(90, 14, 165, 233) // Electric Blue Semi-transparent
            }
            val centerX = width / 2f
            val centerY = height / 2f
            // At 600 px wide the rings have radii of 72, 144, 216 and 264 px; the last equals
            // scanRadius below.
            val radii = floatArrayOf(
                width * 0.12f,
                width * 0.24f,
                width * 0.36f,
                width * 0.44f
            )
            for (r in radii) {
                canvas.drawCircle(centerX, centerY, r, ringPaint)
            }

            // 3. Crosshairs Grid (dashed)
            val crossPaint = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.STROKE
                strokeWidth = 1.8f
                color = Color.argb(70, 14, 165, 233)
                pathEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f)
            }
            // The crosshairs run from 6% to 94% of each side, 36 to 564 px at 600, stopping short
            // of the edges.
            canvas.drawLine(width * 0.06f, centerY, width * 0.94f, centerY, crossPaint)
            canvas.drawLine(centerX, height * 0.06f, centerX, height * 0.94f, crossPaint)

            // 4. Diagonals / Sub-grid Crosshairs
            val diagPaint = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.STROKE
                strokeWidth = 1f
                color = Color.argb(40, 14, 165, 233)
                pathEffect = DashPathEffect(floatArrayOf(6f, 12f), 0f)
            }
            // The diagonals run between 18% and 82%, 108 to 492 px at 600, ending about 271 px
            // from the centre, just past the 264 px outer ring.
            canvas.drawLine(width * 0.18f, height * 0.18f, width * 0.82f, height * 0.82f, diagPaint)
            canvas.drawLine(width * 0.18f, height * 0.82f, width * 0.82f, height * 0.18f, diagPaint)

            // 5. Radar Scan Sweep Effect
            val sweepPaint = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.FILL
                // The sweep starts at the positive x axis and goes clockwise. It stays transparent
                // for the first 70% of the turn, then fades up to the brightest blue at 100%, so
                // the bright edge sits just before the start angle and trails off behind it.
                shader = SweepGradient(
                    centerX, centerY,
                    intArrayOf(
                        Color.argb(0, 14, 165, 233),   // Fully transparent
                        Color.argb(0, 14, 165, 233),   // Fully transparent
                        Color.argb(70, 14, 165, 233),  // Electric Blue trailing
                        Color.argb(120, 56, 189, 248)  // Bright light Blue scanning beam
                    ),
                    floatArrayOf(0f, 0.7f, 0.92f, 1f)
                )
            }
            val scanRadius = width * 0.44f
            // Filling the whole circle with the sweep shader tints only the part where alpha is
            // non-zero, leaving the grid under the transparent 70% untouched.
            canvas.drawCircle(centerX, centerY, scanRadius, sweepPaint)

            // 6. Draw Target dot
            val targetX = centerX + width * 0.16f
            val targetY = centerY - height * 0.14f
            
            // Draw target ring
            val targetRingPaint = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.STROKE
                strokeWidth = 3f
                color = Color.argb(180, 52, 211, 153) // Emerald green
            }
            canvas.drawCircle(targetX, targetY, 18f, targetRingPaint)
            
            // Target solid dot
            val targetDotPaint = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.FILL
                color = Color.rgb(52, 211, 153)
            }
            canvas.drawCircle(targetX, targetY, 8f, targetDotPaint)

            // 7. Center dot
            val originPaint = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.FILL
                color = Color.argb(220, 14, 165, 233)
            }
            // Drawn after the sweep fill, so the centre dot sits on top of the wedge.
            canvas.drawCircle(centerX, centerY, 5f, originPaint)

            // 8. Draw Branding text
            val textPaint = Paint().apply {
                isAntiAlias = true
                color = Color.argb(190, 224, 242, 254)
                textSize = 22f
                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                // With CENTER alignment, centerX marks the middle of the string, and the y passed
                // to drawText is the baseline: 92% of height, 552 px at 600.
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText("CELL TRACKER • SATELLITE GPS", centerX, height * 0.92f, textPaint)

            return bitmap
        } catch (e: Exception) {
            // The fallback returned here is what getRadarArtwork caches, so the plain background
            // stays in place for the life of the process.
            Log.e(TAG, "Error generating radar bitmap: ${e.message}", e)
            // Safe fallback solid dark Bitmap
            val fallback = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val c = Canvas(fallback)
            c.drawColor(Color.rgb(15, 23, 42))
            return fallback
        }
    }
}
