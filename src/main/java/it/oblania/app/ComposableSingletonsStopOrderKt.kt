package it.oblania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The label goes through tr inside the lambda, so that call runs each time the lambda composes,
 * not once when the object loads.
 */
object `ComposableSingletons$StopOrderLabels` {
  internal val `lambda$1116481820`: @Composable RowScope.() -> Unit = composableLambdaInstance(1116481820, false, run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Salva ordine")) }
    content
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$-1451747733`: @Composable RowScope.() -> Unit = composableLambdaInstance(-1451747733, false, run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }
    content
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$-1817724368`: @Composable () -> Unit = composableLambdaInstance(-1817724368, false, run {
    val content: @Composable () -> Unit = { Text(tr("Riordina tappe")) }
    content
  }) as @Composable () -> Unit
}
