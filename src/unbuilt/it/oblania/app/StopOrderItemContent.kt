/*
 * Renders one row of the reorderable stop list by picking the stop at the given index and
 * highlighting and raising it when its id matches the dragged id. It then wraps the row in a
 * graphics layer built from drag and list state. The row body is delegated to StopOrderRowContent,
 * which receives the same shared dragged, center and order states.
 */
package it.oblania.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * Contenuto riga (container + grafica + corpo) per l'itemsIndexed della lista fermate.
 */
class StopOrderItemContent(
    private val items: List<CamperStop>,
    private val listState: LazyListState,
    private val draggedState: MutableState<Long?>,
    private val centerState: MutableFloatState,
    private val orderState: MutableState<List<CamperStop>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must fall within items, or the lookup throws IndexOutOfBoundsException.
        val stop = items[index]
        // A null dragged id matches no stop, so in that case no row is drawn as dragging.
        val dragging = draggedState.value == stop.id
        val shape = RoundedCornerShape(10.dp)
        val container =
            if (dragging) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            }
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .zIndex(if (dragging) 1f else 0f)
                    .graphicsLayer(remember(dragging, listState, stop) { StopOrderLayerBlock(dragging, listState, stop, centerState) }),
            shape = shape,
            color = container,
        ) {
            StopOrderRowContent(
                index = index,
                stop = stop,
                listState = listState,
                centerState = centerState,
                draggedState = draggedState,
                orderState = orderState,
            )
        }
    }
}
