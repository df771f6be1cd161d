/*
 * Shows a dialog where the user reorders a list of CamperStop entries by long-pressing a drag
 * handle and dragging, then passes the resulting id order to onSave and closes only if it returns
 * true. The working order lives in the items state; the handle's gesture callbacks set draggedId
 * and track fingerY in the list's viewport coordinates, and each drag movement calls
 * swapUnderFinger to move the dragged stop. A LaunchedEffect keyed on draggedId scrolls the list
 * while the finger is near an edge and repeats the swap after each scroll. Saving and ordinary
 * list scrolling are turned off while a drag is active.
 */
package it.oblania.app

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun StopOrderDialog(stops: List<CamperStop>, onDismiss: () -> Unit, onSave: (List<Long>) -> Boolean) {
    CloudDraftGuard()
    // The order is copied from stops once and kept across recompositions, because remember has no
    // key; a different stops list passed later does not replace the order being edited.
    val items = remember { mutableStateOf(stops) }
    val draggedId = remember { mutableStateOf<Long?>(null) }
    // This value is in the same space as the offsets in visibleItemsInfo. It starts as the item's
    // offset plus the touch y inside the handle, then accumulates each dragAmount.y.
    val fingerY = remember { mutableFloatStateOf(0f) }
    val listState = rememberLazyListState()

    fun swapUnderFinger(id: Long) {
        val from = items.value.indexOfFirst { it.id == id }
        // The dragged item is excluded, so only another visible item whose span contains the
        // finger can become the target.
        val overItem = listState.layoutInfo.visibleItemsInfo.firstOrNull { item ->
            item.key != id && fingerY.floatValue >= item.offset && fingerY.floatValue < item.offset + item.size
        }
        val to = overItem?.index ?: return
        if (from < 0 || to < 0 || to >= items.value.size) return
        val targetInfo = listState.layoutInfo.visibleItemsInfo.first { it.index == to }
        val targetCenter = targetInfo.offset + targetInfo.size / 2f
        // Move the stop only once the finger has crossed the center of the target item
        if (!((to > from && fingerY.floatValue < targetCenter) || (to < from && fingerY.floatValue > targetCenter))) {
            val reordered = items.value.toMutableList()
            // With [A,B,C,D], from=1 and to=3, removing B gives [A,C,D], and inserting at 3 gives
            // [A,C,D,B]. The dragged stop ends up at the target's index.
            reordered.add(to, reordered.removeAt(from))
            items.value = reordered
        }
    }

    // While dragging, scroll the list when the finger is close to its top or bottom edge
    LaunchedEffect(draggedId.value) {
        // Changing the key cancels the previous loop. When the drag ends, draggedId is null, so
        // the new run returns at once and scrolling stops.
        val id = draggedId.value ?: return@LaunchedEffect
        while (true) {
            val layout = listState.layoutInfo
            // The edge bands are 76 px deep. Inside them, the list moves 12 px every 24 ms.
            val safeTop = layout.viewportStartOffset + 76f
            val safeBottom = layout.viewportEndOffset - 76f
            val step = when {
                fingerY.floatValue > safeBottom -> 12f
                fingerY.floatValue < safeTop -> -12f
                else -> 0f
            }
            if (step != 0f) {
                val consumed = listState.scrollBy(step)
                // Scrolling moves items under a finger that is not moving, so the target is
                // checked again only when the list actually scrolled.
                if (consumed != 0f) swapUnderFinger(id)
            }
            delay(24)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { if (onSave(items.value.map { it.id })) onDismiss() }, enabled = draggedId.value == null, content = `ComposableSingletons$StopOrderLabels`.saveOrderLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = `ComposableSingletons$StopOrderLabels`.cancelOrderLabel) },
        title = `ComposableSingletons$StopOrderLabels`.reorderStopsTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(tr("Tieni premuta la maniglia e trascina la tappa. Casa resta il punto di partenza."))
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    userScrollEnabled = draggedId.value == null
                ) {
                    // Keying by stop.id lets each row keep its gesture state when it moves. The
                    // same key is what swapUnderFinger and onDragStart compare against.
                    itemsIndexed(items.value, key = { _, stop -> stop.id }) { index, stop ->
                        val active = draggedId.value == stop.id
                        Row(
                            modifier = Modifier.fillMaxWidth().alpha(if (active) .75f else 1f).padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Icon(Icons.Default.DragHandle, contentDescription = tr("Trascina %1\$s", stop.name), tint = MaterialTheme.colorScheme.primary, modifier = Modifier
                                .pointerInput(stop.id) {
                                    detectDragGesturesAfterLongPress(
                                        onDragStart = { offset ->
                                            draggedId.value = stop.id
                                            val item = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == stop.id }
                                            fingerY.floatValue = (item?.offset ?: 0) + offset.y
                                        },
                                        onDragEnd = { draggedId.value = null },
                                        onDragCancel = { draggedId.value = null },
                                        onDrag = { change, dragAmount ->
                                            change.consume()
                                            fingerY.floatValue += dragAmount.y
                                            swapUnderFinger(stop.id)
                                        }
                                    )
                                }
                                .padding(6.dp))
                            // The position number comes from the row's current index, so it
                            // updates as soon as a swap changes items.
                            Text((index + 1).toString(), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Black)
                            Text(stop.name, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    )
}
