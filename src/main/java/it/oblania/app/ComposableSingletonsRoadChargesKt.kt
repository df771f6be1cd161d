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
   * A ComposableLambda passes Kotlin's cast to a function type only at arity 2, as `() -> Unit`
   * slots have it; the RowScope slots hold the plain lambda.
   */
  internal val `lambda$1531594799`: @Composable RowScope.() -> Unit = run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Salva")) }
    content
  }

  internal val `lambda$-1849765376`: @Composable RowScope.() -> Unit = run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }
    content
  }

  internal val `lambda$1238471699`: @Composable () -> Unit = composableLambdaInstance(1238471699, false, run {
    val content: @Composable () -> Unit = { Text(tr("Importo in euro")) }
    content
  }) as @Composable () -> Unit

  internal val `lambda$-1199878090`: @Composable RowScope.() -> Unit = run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Rimuovi")) }
    content
  }

  /**
   * Same label as the earlier Annulla entry, held in a field of its own.
   */
  internal val `lambda$557749048`: @Composable RowScope.() -> Unit = run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }
    content
  }

  internal val `lambda$401663805`: @Composable () -> Unit = composableLambdaInstance(401663805, false, run {
    val content: @Composable () -> Unit = { Text(tr("Rimuovere questa voce?")) }
    content
  }) as @Composable () -> Unit

  internal val `lambda$-1154541359`: @Composable RowScope.() -> Unit = run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Modifica")) }
    content
  }

  internal val `lambda$-331565510`: @Composable RowScope.() -> Unit = run {
    val content: @Composable RowScope.() -> Unit = { Text(tr("Rimuovi")) }
    content
  }
}
