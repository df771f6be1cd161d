/*
 * Adapts a stop lambda into a Compose DisposableEffectResult, which runs it when disposed.
 */
package it.oblania.app

import androidx.compose.runtime.DisposableEffectResult

class AccountHostDisposable(
    private val stop: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() = stop()
}
