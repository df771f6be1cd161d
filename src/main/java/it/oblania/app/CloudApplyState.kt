/*
 * Compose property delegate that reads through to a MutableState and, on each write, sets
 * NomadAutoSync.allowApply from the safe predicate before storing the new value.
 */
package it.oblania.app

import androidx.compose.runtime.MutableState
import kotlin.reflect.KProperty

class CloudApplyState<T>(
    private val state: MutableState<T>,
    private val safe: (T) -> Boolean,
) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = state.value

    operator fun setValue(
        thisRef: Any?,
        property: KProperty<*>,
        value: T,
    ) {
        NomadAutoSync.allowApply = safe(value)
        state.value = value
    }
}
