/*
 * Holds the label lambdas for reordering stops: two with a RowScope receiver for the save and
 * cancel actions, and one plain title, each showing a Text run through tr.
 */
package it.oblania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$StopOrderLabels` {
  internal val saveOrderLabel: @Composable RowScope.() -> Unit = { Text(tr("Salva ordine")) }

  internal val cancelOrderLabel: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }

  internal val reorderStopsTitle: @Composable () -> Unit = { Text(tr("Riordina tappe")) }
}
