/*
 * Holds two RowScope label lambdas for confirming or cancelling a date choice, each a single
 * object reused wherever it is passed.
 */
package it.oblania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$TravelToolsLabels` {
  internal val confirmDateLabel: @Composable RowScope.() -> Unit = { Text(tr("Conferma")) }

  internal val cancelDateLabel: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }
}
