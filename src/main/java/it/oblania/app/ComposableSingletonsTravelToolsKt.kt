package it.oblania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Both take a RowScope receiver, so they can only be invoked where one is in scope, such as inside
 * a Row.
 */
object `ComposableSingletons$TravelToolsLabels` {
  internal val `lambda$-1070861121`: @Composable RowScope.() -> Unit = composableLambdaInstance(-1070861121, false, run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Conferma")) }
    content
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$-1777457727`: @Composable RowScope.() -> Unit = composableLambdaInstance(-1777457727, false, run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }
    content
  }) as @Composable RowScope.() -> Unit
}
