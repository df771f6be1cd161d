/*
 * Compose effect cleanup that shows the given system bars again and restores their earlier
 * behavior.
 */
package it.oblania.app

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

private class ImmersiveDisposableEffect(
    private val controller: WindowInsetsControllerCompat,
    private val bars: Int,
    private val previous: Int,
    private val awake: Boolean,
    private val wasSet: Boolean,
    private val window: Window,
    private val flag: Int
) : DisposableEffectResult {
    override fun dispose() {
        controller.show(bars)
        controller.systemBarsBehavior = previous
        // Clears the flag only if this effect asked for it and it was not already set.
        if (awake && !wasSet) window.clearFlags(flag)
    }
}
