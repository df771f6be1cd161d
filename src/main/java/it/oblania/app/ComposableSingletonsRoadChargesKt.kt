package it.oblania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each field holds one lambda instance, built once when the object loads, so callers pass the same
 * reference on every recomposition instead of allocating a new lambda.
 */
object `ComposableSingletons$RoadChargesLabels` {
  /**
   * The first argument is this lambda's group key and false marks it untracked; the cast narrows
   * the returned ComposableLambda to the function type callers expect.
   */
  internal val `lambda$1531594799`: @Composable RowScope.() -> Unit = composableLambdaInstance(1531594799, false, run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Salva")) }
    content
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$-1849765376`: @Composable RowScope.() -> Unit = composableLambdaInstance(-1849765376, false, run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }
    content
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$1238471699`: @Composable () -> Unit = composableLambdaInstance(1238471699, false, run {
    val content: @Composable () -> Unit = { Text(tr("Importo in euro")) }
    content
  }) as @Composable () -> Unit

  internal val `lambda$-1199878090`: @Composable RowScope.() -> Unit = composableLambdaInstance(-1199878090, false, run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Rimuovi")) }
    content
  }) as @Composable RowScope.() -> Unit

  /**
   * Same label as the earlier Annulla entry, but a separate instance with its own key.
   */
  internal val `lambda$557749048`: @Composable RowScope.() -> Unit = composableLambdaInstance(557749048, false, run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }
    content
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$401663805`: @Composable () -> Unit = composableLambdaInstance(401663805, false, run {
    val content: @Composable () -> Unit = { Text(tr("Rimuovere questa voce?")) }
    content
  }) as @Composable () -> Unit

  internal val `lambda$-1154541359`: @Composable RowScope.() -> Unit = composableLambdaInstance(-1154541359, false, run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Modifica")) }
    content
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$-331565510`: @Composable RowScope.() -> Unit = composableLambdaInstance(-331565510, false, run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Rimuovi")) }
    content
  }) as @Composable RowScope.() -> Unit
}
