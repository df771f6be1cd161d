/*
 * Bundles a busy flag with pick and capture callbacks that take strings.
 */
package it.oblania.app

class PhotoActions(
    val busy: Boolean,
    val pick: (String, Boolean) -> Unit,
    val capture: (String) -> Unit
)
