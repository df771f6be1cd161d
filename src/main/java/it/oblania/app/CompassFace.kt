/*
 * Fixed set of six compass faces, each with a display label, preview drawable and background
 * colour.
 */
package it.oblania.app

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

enum class CompassFace(val label: String, @param:DrawableRes val preview: Int, val background: Color) {
    ROTTA("Rotta", R.drawable.compass_preview_1, Color(0xFF061014)),
    CRUSCOTTO("Cruscotto", R.drawable.compass_preview_2, Color(0xFF050B10)),
    FANONE("Fanone", R.drawable.compass_preview_3, Color(0xFF051327)),
    CODA("Coda", R.drawable.compass_preview_4, Color(0xFF070B12)),
    MIGRAZIONE("Migrazione", R.drawable.compass_preview_5, Color(0xFF051E20)),
    NERO_SOLE("Nero Sole", R.drawable.compass_preview_6, Color.Black),
}
