/*
 * Keeps one shared instance of each road-charge label lambda, each rendering a single Text whose
 * string first goes through tr, so callers reuse the same lambda object instead of building one
 * per composition.
 */
package it.oblania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$RoadChargesLabels` {
  internal val saveChargeLabel: @Composable RowScope.() -> Unit = { Text(tr("Salva")) }

  internal val cancelEditChargeLabel: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }

  internal val amountLabel: @Composable () -> Unit = { Text(tr("Importo in euro")) }

  internal val confirmRemoveChargeLabel: @Composable RowScope.() -> Unit = { Text(tr("Rimuovi")) }

  /**
   * Same label as the earlier Annulla entry, held in a field of its own.
   */
  internal val cancelRemoveChargeLabel: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }

  /**
   * Takes no RowScope receiver, so it fits slots typed as a plain composable, unlike the RowScope
   * labels.
   */
  internal val removeChargeTitle: @Composable () -> Unit = { Text(tr("Rimuovere questa voce?")) }

  internal val editChargeLabel: @Composable RowScope.() -> Unit = { Text(tr("Modifica")) }

  internal val removeChargeLabel: @Composable RowScope.() -> Unit = { Text(tr("Rimuovi")) }
}
